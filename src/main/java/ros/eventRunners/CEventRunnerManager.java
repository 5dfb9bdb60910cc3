/*
 * Runs one customer's event scripts and drives their time-based triggers. init loads scripts from
 * the eventrunners table through addScript, which gives each script its own started thread and
 * stores it in scripts, keyed by id. hasTrigger records which trigger types any loaded script
 * uses, so the scheduler skips types that no script listens to. run loops every 100 ms until
 * ROS.keepRunning is false: it rescans the eventscripts folder once a second into
 * fileSystemScripts and fires a periodic trigger whenever a time bucket changes. UI and REST entry
 * points reach scripts through addTrigger, pause, stopScript and the add and remove methods, and
 * the last two refresh hasTrigger.
 */
package ros.eventRunners;

import java.io.File;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;

import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

import ros.CCustomerData;
import ros.CDeviceManager;
import ros.CROSUtils;
import ros.CUser;
import ros.ROS;

public class CEventRunnerManager implements Runnable {
    public ConcurrentHashMap<Integer,CEventRunnerScript> getScripts(){return scripts;}
    public HashMap getScriptManagerMemory(){return scriptManagerMemory;}

    private static final Logger log = Logger.getLogger("CEventRunnerManager");

    public ConcurrentHashMap<Integer, CEventRunnerScript> scripts = new ConcurrentHashMap<Integer, CEventRunnerScript>();

    public ConcurrentHashMap<String, CEventFile> getFileSystemScripts() {
        return fileSystemScripts;
    }

    /**
     * Gives one element per tracked file, in the map's iteration order, which is neither sorted
     * nor stable across changes.
     */
    public JSONArray getFileSystemScriptsJSON() {
	JSONArray jsa=new JSONArray();
	Iterator<Map.Entry<String, CEventFile>> it=fileSystemScripts.entrySet().iterator();
	while(it.hasNext()){
	    Map.Entry<String, CEventFile> entry=it.next();
	    jsa.put(entry.getValue().toJSON());
	}
        return jsa;
    }

    public ConcurrentHashMap<String, CEventFile> fileSystemScripts = new ConcurrentHashMap<String, CEventFile>();
    CCustomerData customerData;
    ROS ros;

    public CEventRunnerManager(CCustomerData customerData) {
        this.customerData = customerData;
        this.ros=CCustomerData.ros;
        log.warn("Starting CEventRunnerManager");
    }

    /**
     * The listing is recursive and includes directories, which are skipped here. A new file is
     * stamped through update, and a known one goes through check; either way lastSeen becomes now.
     * The per-file catch logs a failure and lets the scan go on with the next file.
     */
    private void checkFileSystemScripts(long now){
        List l=listFolders(CCustomerData.ros.runningargs.get("resourceLocation")+File.separator+"prepos"+File.separator+"eventscripts"+File.separator);
        Iterator<File> it=l.iterator();
        while(it.hasNext()){
            File f=it.next();
            if(f.isFile()) {
                try {
                    if(!fileSystemScripts.containsKey(f.getPath())){
                        CEventFile ef=new CEventFile(f);
                        ef.update(now);
                        fileSystemScripts.put(f.getPath(), ef);
                    }else{
                        fileSystemScripts.get(f.getPath()).check(f,now);
                    }
                } catch (Exception e) {
                    log.warn(e, e.fillInStackTrace());
                }
            }
        }
        cleanFileSystemScripts(now);
    }

    /**
     * Only entries missed by the scan that just ran have lastSeen older than now. Example: a file
     * deleted after the scan at 5000 ms keeps lastSeen 5000, the scan at 6000 ms skips it, and
     * 5000 < 6000 destroys it and removes it through the iterator.
     */
    private void cleanFileSystemScripts(long now){
        Iterator<Map.Entry<String, CEventFile>> it=fileSystemScripts.entrySet().iterator();
        while(it.hasNext()){
            Map.Entry<String, CEventFile> entry=it.next();
            if(entry.getValue().lastSeen<now){
                entry.getValue().destroy();
                it.remove();
            }
        }
    }

    public HashMap scriptManagerMemory = new HashMap();
    /**
     * Each bucket starts at the value for construction time, so the first Daily, Hourly and
     * similar trigger fires at the next period boundary, not at startup.
     */
    public long thisDay=CROSUtils.getModTime(System.currentTimeMillis(),86400000L);
    public long thisHour=CROSUtils.getModTime(System.currentTimeMillis(), 3600000L);
    long this15min= CROSUtils.getModTime(System.currentTimeMillis(), 900000L);
    long this5min= CROSUtils.getModTime(System.currentTimeMillis(), CROSUtils.minute5MS);
    public long this1min= CROSUtils.getModTime(System.currentTimeMillis(), 60000L);
    long this10seconds=CROSUtils.getModTime(System.currentTimeMillis(), 10000L);
    long thissecond=CROSUtils.getModTime(System.currentTimeMillis(), 1000L);

    /**
     * Scans every value and compares ids instead of doing a key lookup, so every script whose id
     * matches gets the oneoff trigger.
     */
    public void runOneOff(int scriptid){
        Enumeration<CEventRunnerScript> e= scripts.elements();
        while(e.hasMoreElements()){
            CEventRunnerScript v=e.nextElement();
            if(v.id==scriptid) {
                v.addTrigger(new JSONObject().put("oneoff",true));
            }
        }
    }
    public void pause(int scriptid){
        Enumeration<CEventRunnerScript> e= scripts.elements();
        while(e.hasMoreElements()){
            CEventRunnerScript v=e.nextElement();
            if(v.id==scriptid) {
                v.pause();
            }
        }
    }
    public void UnPause(int scriptid){
        Enumeration<CEventRunnerScript> e= scripts.elements();
        while(e.hasMoreElements()){
            CEventRunnerScript v=e.nextElement();
            if(v.id==scriptid) {
                v.UnPause();
            }
        }
    }
    /**
     * The trigger starts as oneoff=true, then every request parameter is copied in as a string. A
     * parameter named oneoff would therefore replace the boolean with its string value. An unknown
     * script id returns an empty string and queues nothing.
     */
    public String processEventRunnerFromUI(CUser user, Hashtable params) {
        if(scripts.containsKey(CROSUtils.getParamValueInt(params, "scriptid", 1))){
            CEventRunnerScript v=scripts.get(CROSUtils.getParamValueInt(params, "scriptid", 1));
            JSONObject jso=new JSONObject().put("oneoff",true);
            Iterator<String> it=params.keySet().iterator();
            while (it.hasNext()){
                String key=it.next();
                jso.put(key, CROSUtils.getParamValue(params, key, ""));
            }
            return v.addTrigger(jso);
        }else{
            return "";
        }
    }

    public void stopScript(int scriptid) {
        Enumeration<CEventRunnerScript> e= scripts.elements();
        while(e.hasMoreElements()){
            CEventRunnerScript v=e.nextElement();
            if(v.id==scriptid) {
                v.stopRunning();
            }
        }
    }

    @Override
    public void run() {
        // mkdir creates only the last path element, so the folder above it must already exist.
        File theFolder = new File(CCustomerData.ros.runningargs.get("resourceLocation")+File.separator+"prepos"+File.separator+"eventscripts"+File.separator);
        if(!theFolder.exists()) {
            log.debug("creating  "+theFolder.getName());
            try {
                theFolder.mkdir();
            } catch(SecurityException se){
                log.warn(se+"\n "+theFolder.getName(),se.fillInStackTrace());
            }
        }else{
            log.warn(" not creating existing directory: "+theFolder.getName());
        }
        while (ROS.keepRunning) {
            long now=System.currentTimeMillis();
            // Runs once each time the one-second bucket changes. The 100 ms sleep below makes the
            // loop notice each change roughly on time.
            if(thissecond!=CROSUtils.getModTime(now, 1000L)) {
                thissecond=CROSUtils.getModTime(now, 1000L);
                try {
                    checkFileSystemScripts(now);
                } catch (Exception ex) {
                    log.warn(ex, ex.fillInStackTrace());
                }
            }
            if(this10seconds!=CROSUtils.getModTime(now, 10000L)) {
                this10seconds=CROSUtils.getModTime(now, 10000L);
                // The flag is checked at a fixed index before the trigger type is looked up by
                // name, so no scan of scripts happens for an unused type.
                if (hasTrigger[37]) {
                    addTrigger(now, ROS.triggertypesByName.get("10 Seconds"), new JSONObject().put("time", now).put("timeH", CROSUtils.getDate(this10seconds)));
                }
            }
            // Longer periods are nested. The 5-minute bucket is compared only when a new minute
            // starts, the 15-minute bucket only when the 5-minute one changed, and so on up to
            // Daily. Example: at a boundary that is also a new hour, one pass fires 1 Minute, 5
            // Minute, 15 Minute and Hourly in that order, where the flags allow. Each bucket is
            // updated whether or not its trigger fires.
            if(CROSUtils.getModTime(now, 60000L)!=this1min) {
                // Computed once, so every trigger fired in this pass carries the same readable
                // time.
                String timeNow= CROSUtils.getDate(now);
                if (hasTrigger[5]) {
                    addTrigger(now, ROS.triggertypesByName.get("1 Minute"), new JSONObject().put("time", now).put("timeH", timeNow));
                }
                // Saves profiling stats once per new minute, whether or not any script uses a
                // minute trigger.
                launchPerminute(CROSUtils.getModTime(now, 60000L));
                this1min=CROSUtils.getModTime(now, 60000L);
                if(CROSUtils.getModTime(now, CROSUtils.minute5MS)!=this5min) {
                    if (hasTrigger[4]) {
                        addTrigger(now, ROS.triggertypesByName.get("5 Minute"), new JSONObject().put("time", now).put("timeH", timeNow));
                    }
                    this5min=CROSUtils.getModTime(now, CROSUtils.minute5MS);
                    if(CROSUtils.getModTime(now, 900000L)!=this15min) {
                        if (hasTrigger[3]) {
                            addTrigger(now, ROS.triggertypesByName.get("15 Minute"), new JSONObject().put("time", now).put("timeH", timeNow));
                        }
                        this15min=CROSUtils.getModTime(now, 900000L);
                        if(CROSUtils.getModTime(now, 3600000L)!=thisHour) {
                            if (hasTrigger[2]) {
                                addTrigger(now, ROS.triggertypesByName.get("Hourly"), new JSONObject().put("time", now).put("timeH", timeNow));
                            }
                            thisHour=CROSUtils.getModTime(now, 3600000L);
                            if(CROSUtils.getModTime(now, 86400000L)!=thisDay) {
                                if (hasTrigger[1]) {
                                    addTrigger(now, ROS.triggertypesByName.get("Daily"), new JSONObject().put("time", now).put("timeH", timeNow));
                                }
                                thisDay=CROSUtils.getModTime(now, 86400000L);
                            }
                        }
                    }
                }
            }
            // Called on every pass of the loop, about ten times a second, outside any period
            // check.
            customerData.processMail();
            try {
                Thread.sleep(100L);
            } catch (InterruptedException ex) {
                java.util.logging.Logger.getLogger(CDeviceManager.class.getName()).log(Level.SEVERE, null, ex);
            }
        }

    }
    /**
     * Returns files and directories together. The top-level entries come first, followed by each
     * subdirectory's full contents in listing order.
     */
    public List<File> listFolders(String folder) {
        File directory = new File(folder);

        // get all the files from a directory
        List<File> resultList = new ArrayList<File>();
        File[] fList = directory.listFiles();
        resultList.addAll(Arrays.asList(fList));
        for (File file : fList) {
            if (!file.isFile() && file.isDirectory()) {
                resultList.addAll(listFolders(file.getAbsolutePath()));
            }
        }
        return resultList;
    }
    public void init() {
        log.warn("init CEventRunnerManager");
        load();
        log.warn("init CEventRunnerManager done");
    }

    /**
     * An id of -1 is rejected. A known id is updated in place, and an unknown id gets a new script
     * with its own named, started thread. loading is true when called from load, and it controls
     * whether the result is written back.
     */
    public void addScript(int scriptid, String name, String descr, String script,boolean loading, String creator, long updated, int triggerType){
        if(scriptid==-1){
            log.warn("Cannot add script with id-1"+this);
        }else
        if(scripts.containsKey(scriptid)){
            CEventRunnerScript scr=scripts.get(scriptid);
            boolean changed=scr.update(name, descr, script, creator, updated, triggerType);
            // UI edits always save. During loading, an existing script is saved only if update
            // reported a change.
            if(!loading || changed){
                scr.save();
            }
        }else{
            CEventRunnerScript scr=new CEventRunnerScript(this, scriptid, name, descr, script, creator, updated, triggerType);
            scripts.put(scr.id, scr);
            log.warn("Starting script:"+scriptid);
            scr.thread=new Thread(scr);
            scr.thread.setName("script:"+scriptid+" "+name);
            scr.thread.start();
            if(!loading) {//save it if it comes from the UI, loading from DB obviously does not need to be saved
                scr.save();
            }
        }
        // Runs on every path, including a rejected -1, so hasTrigger always reflects the current
        // script set afterwards.
        updateTriggerAvailability();
    }

    private void load() {
        // The select order must match the casts below: id, name, descr, script, userid, created,
        // triggertype.
        Vector<Object[]> v=ros.databaseManager.getVectorFromDBKW2("select id,name,descr,script,userid,created,triggertype from eventrunners where customerid="+customerData.customerid);
        for(Object[] o:v){
            // created is cast straight to Long, so the database layer must return that exact type,
            // while the numeric id and trigger type accept any Number.
            addScript(((Number)o[0]).intValue(), (String)o[1], (String)o[2], (String)o[3],true, (String)o[4], (Long)o[5], ((Number)o[6]).intValue());
        }
    }

    public void clearEventRunnerScript(int scriptid, String email) {
        // An unknown id does nothing. The email argument plays no part in the result.
        if(scripts.containsKey(scriptid)){
            scripts.get(scriptid).clearErrorsAndCounters();
        }
    }
    public void removeEventRunnerScript(int scriptid, String creator) {
        if(scripts.containsKey(scriptid)){
            CEventRunnerScript scr=scripts.get(scriptid);
            // The script leaves the map before remove() runs, so dispatch loops that start after
            // this line no longer reach it.
            scripts.remove(scriptid);
            log.warn("Removing script:"+scriptid+" "+creator+ " "+scr);
            scr.remove();
            scr=null;
        }else{
            log.warn("Not Removing unknown script:"+scriptid+" "+creator);
        }
        updateTriggerAvailability();
    }
    /**
     * Per manager; each manager's updateTriggerAvailability resets it from its own scripts only.
     */
    public final boolean[] hasTrigger=new boolean[ROS.triggertypes.length];
    {
        for(int i=0;i<hasTrigger.length;i++){
            hasTrigger[i]=false;
        }
    }

    /**
     * The new flags are built in a separate array and then copied. A flag never passes through
     * false while it is being recomputed, and it drops only when no remaining script uses that
     * type. A triggerType of -1 or less means the script has no trigger type. synchronized keeps
     * refreshes from concurrent add and remove calls from interleaving.
     */
    private synchronized void updateTriggerAvailability() {
        StringBuilder sbb=new StringBuilder("Before");
        for(int i=0;i<hasTrigger.length;i++){
            sbb.append(i+":"+ROS.triggertypes[i]+" "+hasTrigger[i]+"\t");
        }
        log.debug(sbb.toString());
        boolean[] next=new boolean[hasTrigger.length];
        Enumeration<CEventRunnerScript> e= scripts.elements();
        while(e.hasMoreElements()){
            CEventRunnerScript v=e.nextElement();
            if(v.triggerType> -1){
                next[v.triggerType] =true;
            }
        }
        for(int i=0;i<hasTrigger.length;i++){
            hasTrigger[i]=next[i];
        }
        StringBuilder sb=new StringBuilder("After :");
        for(int i=0;i<hasTrigger.length;i++){
            sb.append(i+":"+ROS.triggertypes[i]+" "+hasTrigger[i]+"\t");
        }
        log.debug(sb.toString());
    }

    /**
     * triggerType must be a valid index into hasTrigger. Each matching script gets its own copy,
     * parsed from the JSON text, so changes one script makes to its trigger never reach another.
     */
    public void addTrigger(long now, int triggerType,JSONObject jso){
        if(hasTrigger[triggerType]) {
            Enumeration<CEventRunnerScript> e= scripts.elements();
            while(e.hasMoreElements()){
                CEventRunnerScript v=e.nextElement();
                if(v.triggerType== triggerType) {
                    v.addTrigger(new JSONObject(jso.toString()));
                }
            }
        }
    }

    String functions(){
        return "";
    }
    private void launchPerminute(long modTime) {
        customerData.saveProfilingStats(modTime);
    }
    /**
     * scriptid takes precedence over scriptname, and the request object itself is queued, not a
     * copy. By name, only the first matching script in iteration order is triggered. If no name
     * matches, nothing is written to the writer. Replies use single-quoted, JSON-like text.
     */
    public void processRest(PrintWriter writer, JSONObject request) {
        log.debug(request);

        if(request.has("scriptid")){
            if(scripts.containsKey(request.getInt("scriptid"))){
                scripts.get(request.getInt("scriptid")).addTrigger(request);
                writer.println("{'returnCode':'success','message':'request submitted'}");
            }else{
                writer.println("{'errors':'NoSuchScriptID','returnCode':'error','scriptid':"+request.getInt("scriptid")+"}");
            }

        }else if(request.has("scriptname")){
            Enumeration<CEventRunnerScript> e= scripts.elements();
            while(e.hasMoreElements()){
                CEventRunnerScript v=e.nextElement();
                if(v.name.equals(request.getString("scriptname"))){
                    v.addTrigger(request);
                    writer.println("{'returnCode':'success','message':'request submitted'}");
                    return;
                }
            }

        } else{
            writer.println("{'errors':'NoScriptIDOrName','returnCode':'error'}");
        }
    }

}
