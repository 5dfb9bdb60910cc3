/*
 * Defines a customer's named interface filter. Its settings JSON holds three arrays: "sites"
 * (traffic group ids), "devices" (address strings) and "dif" (address_ifindex strings). update
 * turns these into specifiedInterfaces keys, upserts the row in interfacefilters and compiles
 * specifiedQuery, an SQL fragment that limits rows by device and ifindex. add and remove parse a
 * key, edit one array and call update, so the database row and the query follow every change.
 * toJSON expands the arrays into display objects using the customer's devices and the master
 * traffic groups.
 */
package ros;

import java.math.BigInteger;
import java.util.HashSet;

import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

public class CInterfaceList {
    private final static Logger log=Logger.getLogger ("CInterfaceList");
    public int id;
    public String  display;
    JSONObject settings=new JSONObject();
    CCustomerData cd;
    public String createdBy;
    public long created;
    /**
     * Builds a display map for each array that is present, keyed by the raw array string. Arrays
     * that are absent give no key in the result.
     */
    public JSONObject toJSON() {
        JSONObject ret = new JSONObject();
        if(settings.has("devices")) {
            JSONObject devs=new JSONObject();
            JSONArray a=settings.getJSONArray("devices");
            for(int i=0;i<a.length();i++){
                // Devices are looked up by the inet_atob form of the string. An unknown device
                // gets a placeholder whose ip and display are both the raw string.
                if(cd.devices.containsKey(CROSUtils.inet_atob(a.getString(i)))){
                    devs.put(a.getString(i),cd.getDevice(a.getString(i)).toJSONShort());
                }else{
                    JSONObject jso = new JSONObject();
                    jso.put("ip",a.getString(i));
                    jso.put("display",a.getString(i));
                    devs.put(a.getString(i),jso);
                }
            }
            ret.put("devices",devs);
        }
        if(settings.has("sites")) {
            JSONObject devs=new JSONObject();
            JSONArray a=settings.getJSONArray("sites");

            for(int i=0;i<a.length();i++){
                log.debug("getting sites "+a.getString(i));
                // Integer.parseInt throws NumberFormatException for a site id that is not numeric,
                // which aborts the whole toJSON.
                CTrafficGroup tg=cd.ros.getMasterTrafficGroups().getTrafficGroupByID(Integer.parseInt(a.getString(i)));

                // When the traffic group is unknown, its id is shown as the display name.
                if(tg==null) {
                    JSONObject jso = new JSONObject();
                    jso.put("id",a.getString(i));
                    jso.put("display",a.getString(i) );
                    devs.put(a.getString(i),jso);
                }else {
                    JSONObject jso = new JSONObject();
                    jso.put("id",a.getString(i));
                    jso.put("display",tg.name );
                    devs.put(a.getString(i),jso);
                }
            }
            ret.put("sites",devs);
        }
        if(settings.has("dif")) {
            JSONArray a=settings.getJSONArray("dif");
            JSONObject difs= new JSONObject();
            for(int i=0;i<a.length();i++){
                // Each dif entry must contain an underscore. Otherwise s[1] does not exist and an
                // ArrayIndexOutOfBoundsException is thrown.
                String[] s=a.getString(i).split("_");
                CInterface inter=cd.getInterface(CROSUtils.inet_atob(s[0])+"_"+s[1]);
                if(inter!=null) {
                    JSONObject jso=new JSONObject();
                    jso.put("interface",inter.toJSONShort());
                    if(cd.devices.containsKey(CROSUtils.inet_atob(s[0]))){
                        jso.put("device",cd.getDevice(s[0]).toJSONShort());
                    }else{
                        JSONObject thisdev=new JSONObject();
                        // The placeholder device uses the whole "address_ifindex" string as both
                        // ip and display, not just the address part.
                        thisdev.put("ip",a.getString(i));
                        thisdev.put("display",a.getString(i));
                        jso.put("device",thisdev);
                    }
                    difs.put(s[0]+"_"+s[1],jso);
                }else{
                    // For an unknown interface the entry is still written under "address_ifindex",
                    // carrying the device object.
                    JSONObject jso = new JSONObject();
                    JSONObject thisint = new JSONObject();
                    if(cd.devices.containsKey(CROSUtils.inet_atob(s[0]))){
                        jso.put("device",cd.getDevice(s[0]).toJSONShort());
                    }else{
                        JSONObject thisdev=new JSONObject();
                        thisdev.put("ip",a.getString(i));
                        thisdev.put("display",a.getString(i));
                        jso.put("device",thisdev);
                    }
                    thisint.put("ifAlias",Integer.parseInt(s[1]));
                    thisint.put("ifdescr",Integer.parseInt(s[1]));
                    thisint.put("ifName",Integer.parseInt(s[1]));
                    difs.put(s[0]+"_"+s[1],jso);
                }
            }
            ret.put("dif",difs);
        }

        return ret;
    }
    public String getCreatedBy() {
        return createdBy;
    }
    public long getCreated() {
        return created;
    }

    /**
     * Construction calls update at once, so creating a list always upserts its interfacefilters
     * row and compiles the query. cd and its ros.databaseManager must already be set.
     */
    public CInterfaceList(CCustomerData cd, int id, String display, JSONObject asettings, String createdBy, long created) {
        this.cd=cd;
        this.createdBy=createdBy;
        this.created=created;
        settings=asettings;
        this.id=id;
        this.display=display;
        update();
    }
    public JSONObject getSettings() {
        return settings;
    }
    void update(){
        // The set is rebuilt from scratch and then swapped in, so entries removed from settings
        // also drop out of the query.
        HashSet<String> newspecifiedInterfaces =new HashSet<>();
        if(settings.has("sites")) {
            JSONArray a=settings.getJSONArray("sites");
            for(int i=0;i<a.length();i++){
                // The "__" prefix marks a site: "__7".split("_") gives ["", "", "7"], three parts,
                // which compileSpecified sends to site expansion.
                newspecifiedInterfaces.add("__"+a.getString(i));
            }
        }
        if(settings.has("devices")) {
            JSONArray a=settings.getJSONArray("devices");

            for(int i=0;i<a.length();i++){

                // A device key is only the inet_atob value as a string, with no underscore, so
                // compileSpecified puts it in the device list.
                newspecifiedInterfaces.add(CROSUtils.inet_atob(a.getString(i))+"");
            }
        }
        if(settings.has("dif")) {
            JSONArray a=settings.getJSONArray("dif");

            for(int i=0;i<a.length();i++){

                String[] s=a.getString(i).split("_");
                newspecifiedInterfaces.add(CROSUtils.inet_atob(s[0])+"_"+s[1]);
            }
        }
        specifiedInterfaces=newspecifiedInterfaces;
        // Upsert by id that writes the creation time, creator, display name and settings text.
        if(cd.ros.databaseManager.getLongFromDB("select count(*)::bigint from interfacefilters where id=?",new Object[]{id},0)==0) {
            cd.ros.databaseManager.executePrepared("insert into interfacefilters (id,added,addedby,displayname,settings) values(?,?,?,?,?)",new Object[]{id, created, createdBy,display, settings.toString()});
        }else {
            cd.ros.databaseManager.executePrepared("update interfacefilters set added =?,addedby =?,displayname =?,settings =? where id=?",new Object[]{created,createdBy,display, settings.toString(),id});
        }
        // This runs last so that specifiedQuery matches the set just built.
        compileSpecified();
    }
    HashSet<String> specifiedInterfaces=new HashSet<>();
    public void addSpecifiedInterface(String ip,String ifindex) {
       compileSpecified();
    }
    public void addSpecifiedDevice(String ip) {
       compileSpecified();
    }
    public String specifiedQuery="";
    public int getId() {
        return id;
    }
    public String getDisplay() {
        return display;
    }
    public HashSet<String> getSpecifiedInterfaces() {
        return specifiedInterfaces;
    }
    public String getSpecifiedQuery(){
        return specifiedQuery;
    }
    /**
     * Expands one traffic group into the two lists. Each device whose index set is empty or
     * contains -1 goes into the device list. Any other device contributes one quoted
     * 'device_ifindex' per index; device 5 with {1,2} adds '5_1','5_2'. An unknown group, or one
     * with no devices, adds nothing.
     */
    private void addSiteDeviceAndInterfaces(StringBuilder newSpecifiedQueryInterface,StringBuilder newSpecifiedQueryDevices,String string){
        log.debug("addSiteDeviceAndInterfaces");
        // parseInt throws if the site id is not numeric.
        CTrafficGroup tg=cd.ros.getMasterTrafficGroups().getTrafficGroupByID(Integer.parseInt(string));
        if(tg!=null && !tg.devices.isEmpty()) {
            java.math.BigInteger[] l=tg.devices.keySet().toArray(new BigInteger[0]);
            for(int i=0;i<l.length;i++){
                HashSet<Integer> t=tg.devices.get(l[i]);
                // an empty set or -1 means the whole device
                if(t.isEmpty()||t.contains(-1)){
                    if(newSpecifiedQueryDevices.length()==0){
                        newSpecifiedQueryDevices.append(""+l[i]);
                    }else{
                        newSpecifiedQueryDevices.append(","+l[i]);
                    }
                }else {
                    java.lang.Integer[] a = t.toArray(new Integer[t.size()]);
                    for (int j = 0; j < a.length; j++) {
                        if (newSpecifiedQueryInterface.length() == 0) {
                            newSpecifiedQueryInterface.append("'" + l[i] + "_" + a[j] + "'");
                        } else {
                            newSpecifiedQueryInterface.append(",'" + l[i] + "_" + a[j] + "'");
                        }
                    }
                }
            }
        }
        log.debug("addSiteDeviceAndInterfaces newSpecifiedQueryInterface:"+newSpecifiedQueryInterface);
        log.debug("addSiteDeviceAndInterfaces newSpecifiedQueryDevices:"+newSpecifiedQueryDevices);
    }
    /**
     * Turns specifiedInterfaces into specifiedQuery. For the set {"12", "12_3"} the result is "
     * and ( device||'_'||ifindex in ('12_3')  or device in (12) ) ". An empty set gives "". The
     * leading " and" means the fragment is appended to an existing WHERE clause.
     */
    void compileSpecified(){
        StringBuilder newQuery=new StringBuilder();
        StringBuilder newSpecifiedQueryInterface=new StringBuilder();
        StringBuilder newSpecifiedQueryDevices=new StringBuilder();

        // HashSet order is not fixed, so the order inside each list can vary between runs; the SQL
        // meaning does not change.
        for(String s :specifiedInterfaces){
            if(s.contains("_")){
                // split drops trailing empty parts. Keys with other than two or three parts add
                // nothing.
                String[] d=s.split("_");
                // "__<site>" splits into three parts, "<device>_<ifindex>" into two
                if(d.length==3) {
                    addSiteDeviceAndInterfaces(newSpecifiedQueryInterface,newSpecifiedQueryDevices,d[2]);
                }else if(d.length==2) {
                    // Doubling single quotes keeps the whole key inside one SQL string literal.
                    String quoted = s.replace("'", "''");
                    if (newSpecifiedQueryInterface.length() == 0) {
                        newSpecifiedQueryInterface.append("'" + quoted + "'");
                    } else {
                        newSpecifiedQueryInterface.append(",'" + quoted + "'");
                    }
                }

             }else{
                 if(newSpecifiedQueryDevices.length()==0){
                     // Device keys are appended unquoted, as the numbers produced by inet_atob.
                     newSpecifiedQueryDevices.append(""+s);
                 }else{
                     newSpecifiedQueryDevices.append(","+s);
                 }
            }
        }
        if(newSpecifiedQueryDevices.length()>0 || newSpecifiedQueryInterface.length()>0  ) {
            newQuery.append (" and (");


                if(newSpecifiedQueryInterface.length()>0){
                    newQuery.append(" device||'_'||ifindex in (");
                    newQuery.append(newSpecifiedQueryInterface.toString());
                    newQuery.append(") ");
                }



                if(newSpecifiedQueryDevices.length()>0){
                    // The "or" lets a row match either a listed interface or any interface of a
                    // listed device.
                    if(newSpecifiedQueryInterface.length()>0){
                        newQuery.append(" or device in (");
                    }else{
                        newQuery.append(" device in (");
                    }
                    newQuery.append(newSpecifiedQueryDevices.toString());
                    newQuery.append(") ");
                }

            newQuery.append(") ");

            specifiedQuery = newQuery.toString();
        }else{
            specifiedQuery="";
        }
        log.debug("compileSpecified "+specifiedQuery);
     }
    /**
     * Recompiles on every call, so changes to traffic group membership show up even when settings
     * are unchanged.
     */
    public String query(){
         compileSpecified();
         return specifiedQuery;
    }
    /**
     * Routes a key to the matching array. "__7" adds site 7, "addr_-1" adds the whole device addr,
     * "addr_3" adds interface "addr_3", and a key with no underscore adds a device. "addr_" splits
     * to one part, so the full string "addr_" is added as a device.
     */
    void add(String paramValue, boolean loading) {
        if(paramValue.contains("_")){
            String[] s = paramValue.split("_");
            if(s.length==3){
                addSite(s[2]);
            }else if(s.length==2){
                if(s[1].equals("-1")){
                    addDevice(s[0]);
                }else{
                    addInterface(paramValue);
                }
            }else if(s.length==1) {
                addDevice(paramValue );
            }
        }else {
            addDevice(paramValue);
        }
        return;
    }
    /**
     * Mirrors add. A two-part key ending in -1 removes the device and then also tries to remove a
     * dif entry equal to the full key.
     */
    void remove(String paramValue, boolean loading) {
        if(paramValue.contains("_")){
            String[] s = paramValue.split("_");
            if(s.length==3){
                removeSite(s[2]);
            }else if(s.length==2){
                if(s[1].equals("-1")){
                    removeDevice(s[0]);
                }
                removeInterface(paramValue);
            }else if(s.length==1) {
                removeDevice(paramValue);
            }
        }else {
            removeDevice(paramValue);
        }
        return ;
    }
    /**
     * Removes only the first equal entry and then calls update. If nothing matches, no update runs
     * and the database is not touched.
     */
    private void removeSite(String string) {
        log.debug("removeSite "+string);
        if(settings.has("sites")) {
            JSONArray sites = settings.getJSONArray("sites");
            for (int i = 0; i < sites.length(); i++) {
                if(sites.getString(i).equals(string)){
                    sites.remove(i);
                    log.debug("remove  sites " + string);
                    update();
                    return;
                }
            }
        }
    }
    /**
     * The array is created if it is missing. A duplicate returns before update, so nothing is
     * saved; a new id is appended and persisted by update.
     */
    private void addSite(String string) {
        if(!settings.has("sites")) {
            settings.put("sites",new JSONArray());
        }
        JSONArray sites = settings.getJSONArray("sites");
        for(int i=0;i<sites.length();i++){
            if(sites.getString(i).equals(string)){
                log.debug("Already Have This Site "+string);
                return;
            }
        }
        sites.put(string);
        update();
    }
    /**
     * Same first-match rule as removeSite, applied to the raw device strings stored in "devices".
     */
    private void removeDevice(String paramValue) {
        if(settings.has("devices")) {
            JSONArray devices = settings.getJSONArray("devices");
            for (int i = 0; i < devices.length(); i++) {
                if(devices.getString(i).equals(paramValue)){
                    devices.remove(i);
                    log.debug("remove  Device " + paramValue);
                    update();
                    return;
                }
            }
        }
    }
    /**
     * Matches the full "address_ifindex" string exactly as stored.
     */
    private void removeInterface(String paramValue) {
        if(settings.has("dif")) {
            JSONArray arr = settings.getJSONArray("dif");
            for (int i = 0; i < arr.length(); i++) {
                if(arr.getString(i).equals(paramValue)){
                    log.debug("remove  Interface " + paramValue);
                    arr.remove(i);
                    update();
                    return ;
                }
            }
        }
    }
    /**
     * Duplicates are compared as raw strings, so two spellings of the same address are both kept.
     */
    private void addDevice(String paramValue) {
        if(!settings.has("devices")) {
            settings.put("devices",new JSONArray());
        }
        JSONArray devices = settings.getJSONArray("devices");
        for(int i=0;i<devices.length();i++){
            if(devices.getString(i).equals(paramValue)){
                log.debug("Already Have This Device "+paramValue);
                return;
            }
        }
        devices.put(paramValue);
         update();
    }
    /**
     * Stores the full "address_ifindex" string. update converts it to the numeric key when it
     * rebuilds the set.
     */
    private void addInterface(String paramValue) {
        if(!settings.has("dif")) {
            settings.put("dif",new JSONArray());
        }
        JSONArray arr = settings.getJSONArray("dif");
        for(int i=0;i<arr.length();i++){
            if(arr.getString(i).equals(paramValue)){
                log.debug("Already Have This Interface "+paramValue);
                return ;
            }
        }
         arr.put(paramValue);
         update();
         return ;
    }

}
