/*
 * Combines child flow objects so that a flow record matches only when every child matches, and
 * negate flips the result. The children are held twice: as object references in list, and as a
 * comma-separated id string in the inherited value field. populate turns value into references by
 * looking each id up in a table. add, removeField and rebuildValue keep value in step with list
 * after edits. removeChildren and removeField delete child rows from the flowobjects table for the
 * owning customer. notInUse checks applications, profilers and type 900 objects before this object
 * may be dropped.
 */
package ros.profiler;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;

import org.apache.log4j.Logger;

import ros.CCustomerData;
import ros.CDatabaseManager;
import ros.CProfiler;
import ros.servers.CFlowRecord;

/*
Object to AND a number of objects.
*/
public class CProfileMatcherSubObjectAND extends CProfileBase {
    private static Logger log = Logger.getLogger("CProfileMatcherSubObjectAND");

    /**
     * Child objects in value order. populate replaces this list as a whole and clears the previous
     * one, so a caller still holding an earlier getList result ends up with an empty list.
     */
    ArrayList<CProfileBase> list = new ArrayList<CProfileBase>();
    CCustomerData customerData;

    public CProfileMatcherSubObjectAND(Hashtable<Integer,CProfileBase> flowObjectsNew, CCustomerData customerData,  int id, String name, String description, String value,boolean negate) {
        // 898 is passed as this object's type code. The constructor then resolves value into list,
        // so value must already hold the child id string.
        super(id, 898, name, description,negate, value);
        this.customerData=customerData;
        populate(flowObjectsNew);
     }





    @Override
    public boolean isUsing(int thisid) {
        for (CProfileBase entry : list) {
            if (entry.id == thisid) {
                return true;
            }
        }
        return false;
    }


    public void updateValue() {
        rebuildValue();
    }



    public void removeChildren(CDatabaseManager databaseManager) {
        for (CProfileBase entry : list) {
            // Only children whose type is below 900 have their rows deleted; children typed 900 or
            // above are left in the database.
            if(entry.type<900)
                databaseManager.executePrepared("delete from flowobjects where customerid=? and id=?",new Object[]{customerData.customerid,entry.id});       
        }
    }
    /*
    Check to see if we can remove the object and still have profilers functional
    */
    public boolean notInUse() {
        // Returns false at the first user found: a defined application, a profiler using this id
        // as an allowed or entry flow object, or a type 900 flow object whose isUsing reports this
        // id.
        if(customerData.usedInDefinedApplications(id))
            return false;

        for (CProfiler entry : customerData.profilers) {
            if(entry.isUsingFlowObjectAllowed(id))
                return false;
            if(entry.isUsingFlowObjectEntry(id))
                return false;
        }
        for (CProfileBase entry : customerData.flowObjects.values()) {
            if(entry.type!=900)
                continue;
            if(entry.isUsing(id))
                return false;
        }
        return true;
    }

    public boolean hasRule(int anid) {
        for (CProfileBase entry : list) {
            if (entry.id == anid) 
                return true;
        }
        return false;
    }

    public void add(CProfileBase entry){
        // A new id is appended to both list and value, so value "5,7" plus entry 9 becomes
        // "5,7,9". An id already present leaves list unchanged and only rebuilds value from list.
        if(!hasRule(entry.id)){
            list.add(entry);
            if (value.isEmpty()) 
                value=""+entry.id;
            else
                value=value+","+entry.id;
            log.debug("new add:"+entry + " has:"+value );
        }
        else{
            log.debug("existing add:"+entry + " has:"+value );
            rebuildValue();
        }
    }

    public int getRuleCount() {
        return list.size();
    }

    public ArrayList<CProfileBase> getList() {
        return list;
    }


    public boolean match(CFlowRecord flowRecord) {
        checked++;
        // Stops at the first child that fails, so later children are not evaluated and hits is not
        // counted. An empty list skips the loop and counts as a match, and XOR with negate inverts
        // either outcome.
        for (CProfileBase entry : list) {
            if(entry.match(flowRecord)==false)
                return false ^ negate;
        }
        hits++;
        return true ^ negate;
    }
    /*
    returns the count of object we are missing in our list which we were suppose to link to! Meaning the object has been deleted.
    */
    public int populate(Hashtable<Integer,CProfileBase> flowObjectsNew){
        int countOfNull=0;
        ArrayList<CProfileBase> anew=new ArrayList<CProfileBase>();



        // An empty piece, such as the middle of "3,,8", is only logged. An id missing from the
        // table is counted rather than added, so "3,4" with only 3 known gives a one-entry list
        // and returns 1. A non-numeric piece makes parseInt throw.
        String[]d=value.split(",");
        ArrayList<CProfileBase> old=list;
        for(String s:d){
            if(s.length()>0){
                log.warn("populate:"+this+" "+s);
                CProfileBase subObject=flowObjectsNew.get(Integer.parseInt(s));
                if(subObject==null)
                    countOfNull++;
                else
                    anew.add(subObject);
            }
            else{
                log.warn("populate empty:"+this+" "+s);
            }
        }

        log.warn("populate :"+this+" countOfNull:"+countOfNull);
        // The new list is installed before the old one is cleared, so list never points at the
        // emptied one.
        list=anew;

        old.clear();
        old=null;


        return countOfNull;
    }

    @Override
    public String getValueDisplay(int type) {
        StringBuilder sb=new StringBuilder();

        // Entries are joined with no separator, so ids 3 and 4 named a and b give "3:a4:b".
        for (CProfileBase entry : list) {
            sb.append(entry.id+":"+entry.name);
        }

        return sb.toString();
    }


    public String getValueDisplay() {
        StringBuilder sb=new StringBuilder();

        for (CProfileBase entry : list) {
            // Each child becomes an HTML span followed by a space, for display.
            sb.append("<span>"+entry.getId()+":"+entry.getName()+"</span> ");
        }

        return sb.toString();
    }

    public String toString() {
        return "id:" + id 
            + " type:" + type
            + " name:" + name
            + " description:" + description
            + " negate:" + negate
            + " value:" + value
            + " list:" + list.size()
            + "\t";
    } 

    public void removeField(Integer atype) {
        Iterator<CProfileBase> iterator = list.iterator();
        // Removes only the first child whose type equals atype, deletes that child's row through
        // the shared database manager, rewrites value and returns. If no child matches, nothing
        // changes. atype is unboxed for the comparison, so a null argument throws.
        while (iterator.hasNext()) {
            CProfileBase entry = iterator.next(); 
            if(entry.type==atype){
                 log.debug("before removeField:"+atype + " " + entry+ " " + this+ " " + list.size());
                iterator.remove();
                CCustomerData.ros.databaseManager.executePrepared("delete from flowobjects where customerid=? and id=?",new Object[]{customerData.customerid,entry.id});
                rebuildValue();
                log.debug("after removeField:"+atype + " " + entry+ " " + this+ " " + list.size());
                return;
                }
            }
        }
        

    /**
     * Returns the first child of the given type, or null if there is none.
     */
    public CProfileBase getExisting(Integer atype) {
        for (CProfileBase entry : list) {
            if(entry.type==atype){
                 return entry;
            }
        }
        return null;
    }

    /**
     * Rejoins the ids in list, in order, with commas: children 5 and 9 give "5,9", and an empty
     * list gives an empty string.
     */
    private void rebuildValue(){

            String thisValue="";
            for(CProfileBase entry:list){
                if(thisValue.length()==0){
                    thisValue=thisValue+ entry.id;
                }
                else
                    thisValue=thisValue+","+ entry.id;
            }
            value=thisValue;
    }
}
