/*
 * Keeps a table of network audits keyed by a name built from device, ip and mask. The table is
 * loaded from the networkaudits table when the object is built, and the database is written on
 * each add and each result update. Each entry is a JSON object holding settings, latest results
 * and a scheduled time. As a Runnable, it checks the table every ten seconds and hands each due
 * audit to the event runner as a Network Audit trigger. It stamps the audit as scheduled so it is
 * not handed over again within the hour.
 */
package ros;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;

import org.apache.log4j.Logger;
import org.json.JSONObject;

public class CAuditManager implements Runnable{
    private static final Logger log = Logger.getLogger("CAuditManager");
    ROS ros;
    public CAuditManager(ROS ros){
        this.ros=ros;
          // Loading here needs ros.databaseManager to be ready already. Each loaded row starts
          // with scheduled 0, so run treats it as due at once.
          loadNetworkAudits();
    }
    /**
     * Maps an audit name to its JSON entry. The map is concurrent so run can iterate it while
     * other calls add or change entries.
     */
    public ConcurrentHashMap<String, JSONObject> networkAudits=new ConcurrentHashMap<>();
    public ConcurrentHashMap<String, JSONObject> getNetworkAudits() {
        return networkAudits;
    }
    private void loadNetworkAudits(){
            // Columns come back in select order: name, settings text, then latest results text.
            // Both texts must be valid JSON or the constructor throws.
            Vector<Object[]> v=ros.databaseManager.getVectorFromDBprepared("select name,settings,latestresults from networkaudits",null);
            log.warn("loadNetworkAudits "+v.size());
            for(Object[] o:v){
                     networkAudits.put((String)o[0],new JSONObject()
                             .put("scheduled",0)
                             .put("settings", new JSONObject((String)o[1]))
                             .put("latestresults",new JSONObject((String)o[2])));
            }

    }
    /**
     * Only logs unless params hold Audit Script, mask and ip. The device key is optional and only
     * changes the name.
     */
    public void addAuditScript(Hashtable params,CUser thisUser){

        if(params.containsKey("Audit Script") && params.containsKey("mask") && params.containsKey("ip")){
            String name=makeName(params);
            // Adding a name that already exists replaces its settings and sets lastrun and
            // scheduled to zero. That makes run pick it up on its next pass instead of waiting out
            // the hour.
            if(networkAudits.containsKey(name)){
                JSONObject toput=networkAudits.get(name);
                toput.put("settings",
                        getSettings(thisUser,name,CROSUtils.getParamValue(params,"Audit Script","No Audit")));
                    toput.put("lastrun",0);
                    toput.put("scheduled",0);
                     ros.databaseManager.executePrepared("update networkaudits set settings=? where name=?", new Object[]{toput.getJSONObject("settings").toString(), name});
                    log.warn("Existing network audit "+name);
            }else{
                log.warn("New network audit "+name);
                // A new entry starts with empty latest results, and that empty object is stored as
                // the first latestresults column.
                JSONObject toput= new JSONObject();
                        toput.put("settings",
                        getSettings(thisUser,name,CROSUtils.getParamValue(params,"Audit Script","No Audit")));
                        toput.put("latestresults", new JSONObject());
                    networkAudits.put(name,toput);
                toput.put("name",name);
                    ros.databaseManager.executePrepared("insert into networkaudits (name,settings,latestresults) values (?,?,?)", new Object[]{name,
                    toput.getJSONObject("settings").toString(),
                    toput.getJSONObject("latestresults").toString()});
                toput.put("scheduled",0);
            }
        }else{
            log.warn("Not enough params");
        }
    }
    /**
     * The settings record the script, the adding user's email, the time added in milliseconds and
     * the audit name.
     */
    private JSONObject getSettings(CUser thisUser,String name,String script){
        return new JSONObject().
                put("Audit Script",script)
                .put("user",thisUser.email)
                .put("Added",System.currentTimeMillis())
                .put("name",name);
    }
    private String makeName(String device,String ip,String mask){
          return device+"/"+ip+"/"+mask;
  }
    private String makeName(Hashtable params){
        if(params.containsKey("device"))
               return CROSUtils.getParamValue(params,"device","127.0.0.1")+"/"+
                CROSUtils.getParamValue(params,"ip","127.0.0.1")+"/"+
                      CROSUtils.getParamValue(params,"mask","255.255.255.255");
        return CROSUtils.getParamValue(params,"ip","127.0.0.1")+"/"+
                      CROSUtils.getParamValue(params,"mask","255.255.255.255");
  }
    /**
     * Unknown names are ignored. For a known name the data is kept in memory under latest and
     * written to the latestresults column.
     */
    public void setData(String name,JSONObject data){
        if(networkAudits.containsKey(name)){
                networkAudits.get(name).put("latest",data);
                    ros.databaseManager.executePrepared("update networkaudits set latestresults=? where name=?", new Object[]{data.toString(), name});
        }
    }
    public JSONObject get(String device,String ip,String mask){
        return networkAudits.get(makeName(device,ip,mask));
    }
    /**
     * One hour in milliseconds: 60*60*1000 = 3,600,000.
     */
    long allowedTime=60*60*1000l;
    public void run(){
    // Looked up once, before the loop; this throws if no Network Audit trigger type is registered.
    int triggertype = ROS.triggertypesByName.get("Network Audit").intValue();
    // The try wraps each whole pass. An exception from any entry ends that pass and is logged,
    // then the loop sleeps ten seconds and runs again while keepRunning holds.
    while (ROS.keepRunning) try {
        Enumeration<JSONObject> e=networkAudits.elements();
        long now=System.currentTimeMillis();
        while(e.hasMoreElements()){
            JSONObject el=e.nextElement();
            // An audit is due when its script is not No Audit, it was handed over more than an
            // hour ago, and it has no lastrun within the hour. Example: scheduled 1,000,000 and
            // now 4,700,000 differ by 3,700,000, which is above 3,600,000, so it runs.
            if(!el.getJSONObject("settings").getString("Audit Script").equals("No Audit") && now-el.getLong("scheduled")>allowedTime &&
                    (!el.has("lastrun") || now-el.getLong("lastrun")>allowedTime)){
                log.debug("Running el"+el.toString());
                // Stamped before the handover, so later ten-second passes skip it for an hour
                // whatever the trigger does.
                el.put("scheduled",now);
                // The entry object held in the map is passed, not a new one built from it.
                ROS.customerData.eventRunnerManager.addTrigger(
                         now ,
                         triggertype,
                         el);
            }

        }


        try {
            Thread.sleep(10000);
        } catch (Exception ex) {
            java.util.logging.Logger.getLogger(CAuditManager.class.getName()).log(Level.SEVERE, null, ex);
        }
    } catch(Exception e){
        log.warn(e,e.fillInStackTrace());
        try {
            Thread.sleep(10000);
        } catch (Exception ex) {
            java.util.logging.Logger.getLogger(CAuditManager.class.getName()).log(Level.SEVERE, null, ex);
        }
    }



    }
}
