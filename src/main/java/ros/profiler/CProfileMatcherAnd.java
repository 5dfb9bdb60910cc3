/*
 * Combines child flow-object rules into one rule that matches a flow record only when every child
 * matches, and inverts the result when negate is set. The child list and the comma-separated id
 * string in value are kept in step. The constructor resolves the ids in value through populate,
 * while add, removeField and updateValue rewrite value from the list. Other methods report whether
 * an id is referenced here or elsewhere for the customer, and delete child rows from the
 * flowobjects table.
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

public class CProfileMatcherAnd extends CProfileBase {
	private static Logger log = Logger.getLogger(CProfileMatcherAnd.class.getSimpleName());
	/**
	 * Child rules in the order they are evaluated; populate replaces this list as a whole.
	 */
	ArrayList<CProfileBase> list=new ArrayList<CProfileBase>();
	CCustomerData customerData;

	public CProfileMatcherAnd(Hashtable<Integer, CProfileBase> objectList,CCustomerData customerData,int id,String name, String description, String value, boolean negate) {
		super(id, 900, name, description, negate,value);
		this.customerData=customerData;
		// Runs after super and the field initializers, so value is set and list exists. Ids not
		// found in objectList are dropped, and the count that populate returns for them is ignored
		// here.
		populate(objectList);
	}

	public boolean isUsing(int id) {
		for (CProfileBase rule : list) {
			if (rule.id==id){
				return true;
			}
			// Children of type 899 or 898 are searched recursively, so an id nested inside them
			// counts as used. Children of other types are only compared by their own id.
			if (rule.type==899 && rule.isUsing(id)){
				return true;
			}
			if (rule.type==898 && rule.isUsing(id)){
				return true;
			}
		}
		return false;
	}
	/**
	 * Unlike the one-argument form, this never compares direct child ids. With isand false only
	 * 899 children are searched, and with isand true only 898 children.
	 */
	public boolean isUsing(int id,boolean isand) {
		for (CProfileBase rule : list) {
			if (!isand && rule.type==899 && rule.isUsing(id)){
				return true;
			}
			if (isand && rule.type==898 && rule.isUsing(id)){
				return true;
			}
		}
		return false;
	}
	

	public String toString(){
		return "id:"+id+" type:"+type+" name:"+name+" description:"+description+" negate:"+negate+ " value:"+value+" list:"+list.size()+"\t";
	}
	
	public void updateValue(){
		rebuildValue();
	}

	public void removeChildren(CDatabaseManager databaseManager){
		for (CProfileBase entry:list){
			// Children of type 900 are skipped, so nested matchers of that type keep their rows.
			if (entry.type<900){
				databaseManager.executePrepared("delete from flowobjects where customerid=? and id=?", new Object[] {customerData.customerid,entry.id});
			}
		}
	}
	
	/**
	 * Returns true only if no defined application, no profiler and no type-900 flow object refers
	 * to this id.
	 */
	public boolean notInUse(){
		if (customerData.usedInDefinedApplications(id)){
			return false;
		}
		//check profilers
		for (CProfiler entry:customerData.profilers){
			if (entry.isUsingFlowObjectAllowed(id)){
				return false;
			}
			if (entry.isUsingFlowObjectEntry(id)){
				return false;
			}
		}
		for (CProfileBase flowObjectEntry:customerData.flowObjects.values()){
			if (flowObjectEntry.type==900){
				if (flowObjectEntry.isUsing(id)){
					return false;
				}
			}
		}
		return true;
	}
	
	public boolean hasRule(final int id) {
		for (CProfileBase rule : list) {
			if (rule.id==id){
				return true;
			}
		}
		return false;
	}
	
	public void add(CProfileBase inner) {
		// A duplicate id is not added again, but value is still rebuilt from the list, so value
		// matches the list either way. Example: value "3" plus id 7 gives "3,7".
		if (!hasRule(inner.id)){
			list.add(inner);
			if (value.isEmpty()){
				value=""+inner.id;
			}else{
				value+=","+inner.id;
			}
			log.debug("new add:"+inner+" has:"+value);
		}else{
			log.debug("existing add:"+inner+" has:"+value);
			rebuildValue();
		}
	}
	
	public int getRuleCount() {
		return list.size();
	}
	public ArrayList<CProfileBase> getList() {
		return list;
	}

	/**
	 * Stops at the first child that fails. An empty list counts as a match, so hits rises and
	 * true^negate is returned.
	 */
	public boolean match(CFlowRecord data) {
		checked++;
		for (CProfileBase rule : list) {
			boolean result=rule.match(data);
			if (result==false){
				return false^negate;
			}	
		}	
		hits++;
		return true^negate;
	}
	
	public int populate(Hashtable<Integer, CProfileBase> objectList){
		int countOfNull=0;
		final ArrayList<CProfileBase> anew=new ArrayList<CProfileBase>();
		String[] d=value.split(",");
		ArrayList<CProfileBase> old=list;
		// Example: value "4,,9" with only 4 in objectList gives list [4], logs one empty token and
		// returns 1. An empty value splits into one empty token.
		for (String s:d){
			if (s.length()>0){
				// A non-numeric token makes parseInt throw before list is replaced, so the old
				// list stays.
				CProfileBase subObject=objectList.get(Integer.parseInt(s));
				if (subObject==null){
					countOfNull++;
				}else{
					anew.add(subObject);
				}
			}else{
				log.warn("populate empty:"+this+" "+s);
			}
		}
		list=anew;
		// The previous list object is emptied, so a caller still holding it from getList sees no
		// rules.
		old.clear();
		old=null;
		return countOfNull;
	}

	public String getValueDisplay(int type) {
		for (CProfileBase entry:list){
			if (entry.type==type){
				// Returns the display of the first child with the requested type; an empty string
				// is returned when no child has that type.
				return entry.getValueDisplay(type);
			}
		}
		return "";
	}

	public String getValueDisplay() {
		StringBuilder sb=new StringBuilder();
		for (CProfileBase entry:list){
			// Each child becomes a span of its id and its own display, followed by a space.
			sb.append("<span>"+entry.getId()+":"+entry.getValueDisplay(entry.type)+"</span> ");
		}
		return sb.toString();
	}

	//remove profile and flowobject from db
	public void removeField(Integer profileType) {
		for (Iterator<CProfileBase> iterator =list.iterator();iterator.hasNext();){
			CProfileBase entry=iterator.next();
			if (entry==null){
				log.debug("isnull removeField:"+profileType+" "+list.size());
			}else{
				// Only the first child of the given type is removed; its row is deleted and value
				// is rebuilt before returning.
				if (entry.type==profileType){
					log.debug("before removeField:"+profileType+" "+entry+" "+this+" "+list.size());
					iterator.remove();
					CCustomerData.ros.databaseManager.executePrepared("delete from flowobjects where customerid=? and id=?", new Object[] {customerData.customerid,entry.id});
					rebuildValue();
					log.debug("after removeField:"+profileType+" "+entry+" "+this+" "+list.size());
					return;
				}
			}
		}
	}

	public CProfileBase getExisting(Integer type) {
		for (CProfileBase entry:list){
			if (entry.type==type){
				return entry;
			}
		}
		return null;
	}

	private void rebuildValue() {
		String thisValue="";
		for (CProfileBase entry:list){
			// Example: children with ids 3 and 7 give "3,7"; an empty list gives an empty string.
			if (thisValue.length()==0){
				thisValue+=""+entry.id;
			}else{
				thisValue+=","+entry.id;
			}
		}
		value=thisValue;
	}

}
