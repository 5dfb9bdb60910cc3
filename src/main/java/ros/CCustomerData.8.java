package ros;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import org.apache.log4j.Logger;
import ros.profiler.CProfileBase;
import ros.profiler.CProfileMatcherAdd;
import ros.profiler.CProfileMatcherAddDst;
import ros.profiler.CProfileMatcherAddSrc;
import ros.profiler.CProfileMatcherAnd;
import ros.profiler.CProfileMatcherAppID;
import ros.profiler.CProfileMatcherDevice;
import ros.profiler.CProfileMatcherMAC;
import ros.profiler.CProfileMatcherMACDst;
import ros.profiler.CProfileMatcherMACSrc;
import ros.profiler.CProfileMatcherPort;
import ros.profiler.CProfileMatcherPortDst;
import ros.profiler.CProfileMatcherPortSrc;
import ros.profiler.CProfileMatcherProtocol;
import ros.profiler.CProfileMatcherSubObjectAND;
import ros.profiler.CProfileMatcherSubObjectOR;
import ros.profiler.CProfileMatcherTG;
import ros.profiler.CProfileMatcherTGDst;
import ros.profiler.CProfileMatcherTGSrc;
import ros.profiler.CProfileMatcherTOS;

public class CCustomerData
{
    public int customerid;
    
    public static ROS ros;

    private static final Logger log = Logger.getLogger( "CCustomerData" );

    public Vector<CProfiler> profilers;

    // profiling matchers
    public Hashtable<Integer, CProfileBase> flowObjects;


    /**
     * Creates or edits an AND profile object from request parameters. Without the "Settings,
     * Profiling" role nothing is changed and null is returned. A "flowObjectID" parameter selects
     * edit mode; without it, a fresh unique id is drawn and a new object is created.
     */
    public CProfileBase addProfileObject(CUser thisUser, Hashtable params)
    {
        if (thisUser.hasRole("Settings, Profiling"))
        {

            boolean isnew = true;

            int id;
            if (params.containsKey("flowObjectID"))
            {
                id = CROSUtils.getParamValueInt(params, "flowObjectID", -1);
                // A present but unparsable or missing "flowObjectID" falls back to -1, which
                // aborts the whole request before anything is touched.
                if (id == -1)
                {
                    log.warn("no valid id");
                    return null;
                }
                isnew = false;
            }
            else
            {
                id = ros.databaseManager.getNewUniqueID();
            }

            // The name defaults to the id as text, e.g. id 42 gives the name "42".
            String name = CROSUtils.getParamValue(params, "profileObjectName", "" + id);
            String description = CROSUtils.getParamValue(params, "profileObjectDescr", "");

            CProfileMatcherAnd p;
            if (isnew)
            {
                p = new CProfileMatcherAnd(flowObjects, this, id, name, description, "", false);
            }
            else
            {
                // In edit mode the id must already map to a CProfileMatcherAnd in flowObjects. Any
                // other entry fails the cast, and an absent one fails on the next line.
                p = (CProfileMatcherAnd)flowObjects.get(id);

                p.name = name;
                p.description = description;
            }
            // Negation is set only by the exact string "true". Any other value, or an absent
            // parameter, clears it, so an edit always resets the flag.
            p.negate = CROSUtils.getParamValues(params, "profileObjectNegate", "").equals("true");


            CProfileBase toAdd=null;

            // Every field key is visited on every call. A key that is absent or empty removes that
            // field type from p, so an edit must resend every field it wants to keep.
            for (String s : new String[]{"profileObjectDevice", "profileObjectProtocol", "profileObjectMACSrc", "profileObjectMACDst", "profileObjectMAC", "profileObjectAdd", "profileObjectAddSrc", "profileObjectAddDst", "profileObjectPort", "profileObjectPortSrc", "profileObjectPortDst", "profileObjectAppID", "profileObjectTG", "profileObjectTGSrc", "profileObjectTGDst", "profileObjectSubObjectAND", "profileObjectSubObjectOR", "profileObjectTOS"})
            {
                // Reset per key so a matcher from the previous key is never added again under this
                // one.
                toAdd = null;
                
                        
                log.debug( "toAdd.value "+p+" "+CROSUtils.getParamValues(params, s, "")+" "+toAdd+" "+s);

                if (params.containsKey(s) && CROSUtils.getParamValue(params, s, "").length() > 0)
                {
                    // An existing child of the same type is updated in place and keeps its id. A
                    // new child with a new id is built only when p has none.
                    toAdd = p.getExisting(CProfileBase.InputIDToType.get(s));
                        log.debug( "toAdd.value "+p+" "+CROSUtils.getParamValues(params, s, "")+" "+toAdd+" "+s);
                    // The child inherits the parent's name and description. Its id comes from the
                    // same unique-id source as the parent.
                    if (toAdd == null)
                    {
                        log.debug( "toAdd.value "+p+" "+CROSUtils.getParamValues(params, s, "")+" "+toAdd+" "+s);
                        if (s.equals("profileObjectAdd"))
                        {
                            toAdd = new CProfileMatcherAdd(ros.databaseManager.getNewUniqueID(), name, description, CROSUtils.getParamValue(params, s, ""), false);
                            log.debug( "toAdd.value "+p+" "+CROSUtils.getParamValue(params, s, "")+" "+toAdd);
                        }
                        else if (s.equals("profileObjectAddSrc"))
                        {
                            toAdd = new CProfileMatcherAddSrc(ros.databaseManager.getNewUniqueID(), name, description, CROSUtils.getParamValue(params, s, ""), false);
                            log.debug( "toAdd.value "+p+" "+CROSUtils.getParamValue(params, s, "")+" "+toAdd);
                        }
                        else if (s.equals("profileObjectAddDst"))
                        {
                            toAdd = new CProfileMatcherAddDst(ros.databaseManager.getNewUniqueID(), name, description, CROSUtils.getParamValue(params, s, ""), false);
                            log.debug( "toAdd.value "+p+" "+CROSUtils.getParamValue(params, s, "")+" "+toAdd);
                        }
                        else if (s.equals("profileObjectPort"))
                        {
                            toAdd = new CProfileMatcherPort(ros.databaseManager.getNewUniqueID(), name, description, CROSUtils.getParamValue(params, s, ""), false);
                            log.debug( "toAdd.value "+p+" "+CROSUtils.getParamValue(params, s, "")+" "+toAdd);
                        }
                        else if (s.equals("profileObjectDevice"))
                        {
                            toAdd = new CProfileMatcherDevice(ros.databaseManager.getNewUniqueID(), name, description, CROSUtils.getParamValue(params, s, ""), false);
                            log.debug( "toAdd.value "+p+" "+CROSUtils.getParamValue(params, s, "")+" "+toAdd);
                        }
                        else if (s.equals("profileObjectProtocol"))
                        {
                            toAdd = new CProfileMatcherProtocol(ros.databaseManager.getNewUniqueID(), name, description, CROSUtils.getParamValue(params, s, ""), false);
                            log.debug( "toAdd.value "+p+" "+CROSUtils.getParamValue(params, s, "")+" "+toAdd);
                        }
                        else if (s.equals("profileObjectTOS"))
                        {
                            toAdd = new CProfileMatcherTOS(ros.databaseManager.getNewUniqueID(), name, description, CROSUtils.getParamValue(params, s, ""), false);
                            log.debug( "toAdd.value "+p+" "+CROSUtils.getParamValue(params, s, "")+" "+toAdd);
                        }
                        else if (s.equals("profileObjectMACSrc"))
                        {
                            toAdd = new CProfileMatcherMACSrc(ros.databaseManager.getNewUniqueID(), name, description, CROSUtils.getParamValue(params, s, ""), false);
                            log.debug( "toAdd.value "+p+" "+CROSUtils.getParamValue(params, s, "")+" "+toAdd);
                        }
                        else if (s.equals("profileObjectMACDst"))
                        {
                            toAdd = new CProfileMatcherMACDst(ros.databaseManager.getNewUniqueID(), name, description, CROSUtils.getParamValue(params, s, ""), false);
                            log.debug( "toAdd.value "+p+" "+CROSUtils.getParamValue(params, s, "")+" "+toAdd);
                        }
                        else if (s.equals("profileObjectMAC"))
                        {
                            toAdd = new CProfileMatcherMAC(ros.databaseManager.getNewUniqueID(), name, description, CROSUtils.getParamValue(params, s, ""), false);
                            log.debug( "toAdd.value "+p+" "+CROSUtils.getParamValue(params, s, "")+" "+toAdd);
                        }
                        else if (s.equals("profileObjectPortSrc"))
                        {
                            toAdd = new CProfileMatcherPortSrc(ros.databaseManager.getNewUniqueID(), name, description, CROSUtils.getParamValue(params, s, ""), false);
                            log.debug( "toAdd.value "+p+" "+CROSUtils.getParamValue(params, s, "")+" "+toAdd);
                        }
                        else if (s.equals("profileObjectPortDst"))
                        {
                            toAdd = new CProfileMatcherPortDst(ros.databaseManager.getNewUniqueID(), name, description, CROSUtils.getParamValue(params, s, ""), false);
                            log.debug( "toAdd.value "+p+" "+CROSUtils.getParamValue(params, s, "")+" "+toAdd);
                        }
                        else if (s.equals("profileObjectAppID"))
                        {
                            // AppID and the TG variants read all submitted values through
                            // getParamValues, while the other matcher types read a single value
                            // through getParamValue.
                            toAdd = new CProfileMatcherAppID(ros.databaseManager.getNewUniqueID(), name, description, CROSUtils.getParamValues(params, s, ""), false);
                            log.debug( "toAdd.value "+p+" "+CROSUtils.getParamValues(params, s, "")+" "+toAdd);
                        }
                        else if (s.equals("profileObjectTG"))
                        {
                            toAdd = new CProfileMatcherTG(ros.databaseManager.getNewUniqueID(), name, description, CROSUtils.getParamValues(params, s, ""), false);
                            log.debug( "toAdd.value "+p+" "+CROSUtils.getParamValues(params, s, "")+" "+toAdd);
                        }
                        else if (s.equals("profileObjectTGSrc"))
                        {
                            toAdd = new CProfileMatcherTGSrc(ros.databaseManager.getNewUniqueID(), name, description, CROSUtils.getParamValues(params, s, ""), false);
                            log.debug( "toAdd.value "+p+" "+CROSUtils.getParamValues(params, s, "")+" "+toAdd);
                        }
                        else if (s.equals("profileObjectTGDst"))
                        {
                            toAdd = new CProfileMatcherTGDst(ros.databaseManager.getNewUniqueID(), name, description, CROSUtils.getParamValues(params, s, ""), false);
                            log.debug( "toAdd.value "+p+" "+CROSUtils.getParamValues(params, s, "")+" "+toAdd);
                        }
                        else if (s.equals("profileObjectSubObjectOR"))
                        {

                            StringBuilder sb = new StringBuilder();
                            // The selected sub-objects are joined with commas, e.g. {"5", "7",
                            // "9"} becomes "5,7,9". The value is expected to be a String[] here; a
                            // single String would fail the cast.
                            String[] values = (String[])((String[])params.get(s));
                            for (String part : values)
                            {
                                if (sb.length() == 0)
                                {
                                    sb.append(part);
                                }
                                else
                                {
                                    sb.append("," + part);
                                }
                            }
                            // Sub-object matchers receive flowObjects and this customer so they
                            // can resolve the listed ids.
                            toAdd = new CProfileMatcherSubObjectOR(flowObjects, this, ros.databaseManager.getNewUniqueID(), name, description, sb.toString(), false);
                            log.debug( "toAdd.value "+p+" "+CROSUtils.getParamValue(params, s, "")+" "+toAdd);

                        }
                        else if (s.equals("profileObjectSubObjectAND"))
                        {
                            StringBuilder sb = new StringBuilder();
                            String[] values = (String[])((String[])params.get(s));
                            for (String part : values)
                            {
                                if (sb.length() == 0)
                                {
                                    sb.append(part);
                                }
                                else
                                {
                                    sb.append("," + part);
                                }
                            }
                            toAdd = new CProfileMatcherSubObjectAND(flowObjects, this, ros.databaseManager.getNewUniqueID(), name, description, sb.toString(), false);
                            log.debug( "toAdd.value "+p+" "+CROSUtils.getParamValue(params, s, "")+" "+toAdd);

                        }
                        if (toAdd == null)
                        {
                            log.debug( "toAdd == null"+p);
                            // Reached only if no branch matched the key. The field type is then
                            // dropped from p rather than left stale.
                            p.removeField(CProfileBase.InputIDToType.get(s));
                        }
                        else
                        {
                            log.debug( "toAdd!=null "+p+" "+CROSUtils.getParamValue(params, s, "")+" "+toAdd);
                        }
                    }
                    else
                    {
                        if (s.equals("profileObjectSubObjectOR"))
                        {
                            StringBuilder sb = new StringBuilder();
                            
                            log.debug( "toAdd.value "+p+" value:"+CROSUtils.getParamValues(params, s, ""));

                            // For sub-objects the raw value is assigned directly, and populate
                            // then rebuilds the referenced members from flowObjects. Populate must
                            // follow the assignment, or the old members stay.
                            toAdd.value = CROSUtils.getParamValues(params, s, "");
                            ((CProfileMatcherSubObjectOR)toAdd).populate(flowObjects);
                        }
                            
                        else    if (s.equals("profileObjectSubObjectAND"))
                        {
                            log.debug( "toAdd.value "+p+" value:"+CROSUtils.getParamValues(params, s, ""));
                            toAdd.value = CROSUtils.getParamValues(params, s, "");
                            ((CProfileMatcherSubObjectAND)toAdd).populate(flowObjects);
                        }
                        else    if (!s.equals("profileObjectNegate"))
                                {
                            if (s.equals("profileObjectAppID"))
                            {
                            log.debug( "toAdd.value "+p+" value:"+CROSUtils.getParamValues(params, s, ""));
                                    toAdd.setValue(CROSUtils.getParamValues(params, s, ""));
                            }
                            else if (s.equals("profileObjectTG"))
                            {
                                log.debug( "toAdd.value "+p+" value:"+CROSUtils.getParamValues(params, s, ""));
                                toAdd.setValue(CROSUtils.getParamValues(params, s, ""));
                            }
                            else if (s.equals("profileObjectTGSrc"))
                            {
                                log.debug( "toAdd.value "+p+" value:"+CROSUtils.getParamValues(params, s, ""));
                                toAdd.setValue(CROSUtils.getParamValues(params, s, ""));
                            }
                            else if (s.equals("profileObjectTGDst"))
                            {
                                log.debug( "toAdd.value "+p+" value:"+CROSUtils.getParamValues(params, s, ""));
                                toAdd.setValue(CROSUtils.getParamValues(params, s, ""));
                            }
                            else
                            {
                                log.debug( "toAdd.value "+p+" value:"+CROSUtils.getParamValue(params, s, ""));
                                toAdd.setValue(CROSUtils.getParamValue(params, s, ""));
                            }

                        }
                    }
                }
                else
                {
                        log.debug(" p.removeField "+p+" "+s+" "+CProfileBase.InputIDToType.get(s));
                    // An empty or absent field removes any existing matcher of that type from p.
                    p.removeField(CProfileBase.InputIDToType.get(s));
                }
                if (toAdd != null)
                {
                        log.debug( "toAdd != null "+p+" "+toAdd);
                    // Each child is stored, inserted if its id is new and updated otherwise,
                    // before being attached to p. This way the parent never refers to an unsaved
                    // child.
                    p.add(addFlowObject(flowObjects, toAdd, false));
                }
                else
                {
                        log.debug( "toAdd == null "+p+" "+toAdd);
                }

            }

            log.debug( "addFlowObject:"+p);
            // The parent's value is recomputed from its children before it is stored. Saving first
            // would persist a value that does not match the attached children.
            p.updateValue();
            return addFlowObject(flowObjects, p);
      
        }
        else
        {
            return null;
        }
    }
    
    public Vector<CProfiler> getProfilers()
    {
        return profilers;
    }
    
    /**
     * Linear scan over the profilers; returns the first with a matching id, or null when none
     * matches.
     */
    public CProfiler getProfiler(int pid)
    {
        for (CProfiler p:profilers)
        {
            if (p.id == pid)
                return p;
        }
        return null;
    }
    
    public Hashtable<Integer, CProfileBase> getFlowObjects()
    {
        return flowObjects;
    }

        /**
         * Counts only entries of type 900, which addSpecificFlowObject builds as
         * CProfileMatcherAnd.
         */
        public int getFlowObjectsAndCount()
    {
        int count=0;
        
        for (Enumeration<CProfileBase> elements = flowObjects.elements();elements.hasMoreElements();)
        {
            if (elements.nextElement().type==900)
                count++;
        }
        return count;
    }

    /**
     * Non-loading form: new ids are always written to the database.
     */
    private CProfileBase addFlowObject(Hashtable<Integer, CProfileBase> flowObjectsNew, CProfileBase thisone)
    {
        return addFlowObject(flowObjectsNew, thisone, false);

    }

    /**
     * Puts the object into the given table by id, replacing any entry with the same id. An unknown
     * id is inserted into the database unless loading is true. A known id is always written as an
     * update, even while loading.
     */
    private CProfileBase addFlowObject(Hashtable<Integer, CProfileBase> flowObjectsNew, CProfileBase thisone,boolean loading)
    {
        log.debug( "addFlowObject:"+thisone);
        
        // The insert/update choice depends on the in-memory table, not on the database. An id
        // present in the table is never inserted again.
        if (!flowObjectsNew.containsKey(thisone.id)) 
        {
        log.debug( "addFlowObject:"+thisone);
            flowObjectsNew.put(thisone.id, thisone);

            if (!loading)
            {
        log.debug( "addFlowObject:"+thisone);
                ros.databaseManager.executePrepared("insert into flowobjects (customerid,id,name,descr,type,value,negate) values (?,?,?,?,?,?,?)", new Object[]
                        {
                            customerid,
                            thisone.id,
                            thisone.name, 
                            thisone.description, 
                            thisone.type, 
                            thisone.value, 
                            thisone.negate
                        });
            }
        }
        else
        {
        log.debug( "addFlowObject:"+thisone);
            flowObjectsNew.put(thisone.id, thisone);
            ros.databaseManager.executePrepared("update flowobjects set name=?,descr=?,type=?,value=?,negate=? where customerid=? and id=?", new Object[]
                    {thisone.name, 
                        thisone.description, 
                        thisone.type, 
                        thisone.value,
                        thisone.negate,
                        customerid,
                        thisone.id
                    });
        }
        return thisone;
    }

    /**
     * Maps a stored type code to its matcher class. Codes not listed fall through the switch, so
     * such rows are skipped without error or log.
     */
    private void addSpecificFlowObject(Hashtable<Integer, CProfileBase> flowObjectsNew, int type, int id, String name, String descr, String value, boolean negate, boolean loading)
    {
        switch (type)
        {
            case 1:
                addFlowObject(flowObjectsNew, new CProfileMatcherAddSrc(id, name, descr, value, negate), loading);
                break;
            case 2:
                addFlowObject(flowObjectsNew, new CProfileMatcherAddDst(id, name, descr, value, negate), loading);
                break;
            case 3:
                addFlowObject(flowObjectsNew, new CProfileMatcherAdd(id, name, descr, value, negate), loading);
                break;
            case 4:
                addFlowObject(flowObjectsNew, new CProfileMatcherPortSrc(id, name, descr, value, negate), loading);
                break;
            case 5:
                addFlowObject(flowObjectsNew, new CProfileMatcherPortDst(id, name, descr, value, negate), loading);
                break;
            case 6:
                addFlowObject(flowObjectsNew, new CProfileMatcherPort(id, name, descr, value, negate), loading);
                break;
            case 7:
                addFlowObject(flowObjectsNew, new CProfileMatcherProtocol(id, name, descr, value, negate), loading);
                break;
            case 8:
                addFlowObject(flowObjectsNew, new CProfileMatcherMACSrc(id, name, descr, value, negate), loading);
                break;
            case 9:
                addFlowObject(flowObjectsNew, new CProfileMatcherMACDst(id, name, descr, value, negate), loading);
                break;
            case 10:
                addFlowObject(flowObjectsNew, new CProfileMatcherMAC(id, name, descr, value, negate), loading);
                break;
            case 11:
                addFlowObject(flowObjectsNew, new CProfileMatcherDevice(id, name, descr, value, negate), loading);
                break;
            case 12:
                addFlowObject(flowObjectsNew, new CProfileMatcherTOS(id, name, descr, value, negate), loading);
                break;
            case 801:
                addFlowObject(flowObjectsNew, new CProfileMatcherAppID(id, name, descr, value, negate), loading);
                break;
            case 810:
                addFlowObject(flowObjectsNew, new CProfileMatcherTGSrc(id, name, descr, value, negate), loading);
                break;
            case 811:
                addFlowObject(flowObjectsNew, new CProfileMatcherTGDst(id, name, descr, value, negate), loading);
                break;
            case 812:
                addFlowObject(flowObjectsNew, new CProfileMatcherTG(id, name, descr, value, negate), loading);
                break;
            case 898:
                // Sub-object and AND matchers are built against the table being filled, so they
                // can only see objects already added to it.
                addFlowObject(flowObjectsNew, new CProfileMatcherSubObjectAND(flowObjectsNew, this, id, name, descr, value, negate), loading);
                break;
            case 899:
                addFlowObject(flowObjectsNew, new CProfileMatcherSubObjectOR(flowObjectsNew, this, id, name, descr, value, negate), loading);
                break;
            case 900:
                // Type 900 is the AND container that addProfileObject creates;
                // getFlowObjectsAndCount counts this code.
                CProfileMatcherAnd p = new CProfileMatcherAnd(flowObjectsNew, this, id, name, descr, value, negate);
                addFlowObject(flowObjectsNew, p, loading);
                break;
        }

    }

    /**
     * Rebuilds this customer's matchers from the database into a new table. Loading is true, so
     * new ids are not written back. The table is then passed to compileRules.
     */
    private void loadFlowObjects()
    {
        Hashtable<Integer, CProfileBase> flowObjectsNew = new Hashtable<Integer, CProfileBase>();

        // Rows come in ascending id order, so objects created earlier, which have lower ids, are
        // added before later ones that may refer to them.
        Vector rows = ros.databaseManager.getVectorFromDBprepared("select id,name,descr,type,value,negate from flowobjects where customerid=? order by id asc", new Object[]
                {
                    customerid
                });

        for (int i = 0; i < rows.size(); i++)
        {
            // Column positions follow the select list: id, name, descr, type, value, negate. A
            // null negate column would fail the unboxing.
            Object row[] = (Object[])rows.elementAt(i);

            int id = ((Number)row[0]).intValue();
            String name = (String)row[1];
            String descr = (String)row[2];
            int type = ((Number)row[3]).intValue();
            String value = (String)row[4];
            boolean negate=((Boolean)row[5]).booleanValue();
            
            log.debug("loadFlowObjects id:" + id + " key:" + name + " value"+value);

            // Unknown type codes are skipped inside addSpecificFlowObject rather than failing the
            // load.
            addSpecificFlowObject(flowObjectsNew, type, id, name, descr, value,negate, true);
        }
        compileRules(flowObjectsNew);


    }




}
