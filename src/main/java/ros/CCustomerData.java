package ros;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

import ros.Applications.CStandardApplications;
import ros.servers.CFlowRecord;

public class CCustomerData
{
        

    private static final Logger log = Logger.getLogger("CCustomerData"); 
    public ConcurrentHashMap<Integer, String> fwExitCodes;
    public ConcurrentHashMap<Integer, String> fwEventCodes;
    int allowedFPRClients = 400;
    public long sentMails = 0;
    public long getSentMails() {
        return sentMails;
    }

    public ROS getRos() {
        return ros_2;
    }

    
    void userSearchIP(CUser thisUser, BigInteger search, JSONArray v) {
        if (usersToIP.containsKey(search)) {
            v.put(new JSONObject().put("type", "userToIP").put("search", search).put("user", usersToIP.get(search).toJSON()));
        }
    }
    
        
    public ConcurrentHashMap<Integer, CInterfaceList> interfaceLists = new ConcurrentHashMap<>();
    
    public CDatabaseManager getDatabaseManager() {
        return ros_2.databaseManager;
    }

    public CDeviceManager getDeviceManager() {
        return ros_2.deviceManager;
    }

    public void userSearch(CUser thisUser, String search, JSONArray v) {
        
        
        
        for (Map.Entry<String, CUserSeen> i : allUsers.entrySet())
        {
            CUserSeen u=i.getValue();
            // Users with no stringArray are skipped. The name in element 0 is lowercased, but the
            // search text is not, so callers must pass lowercase text for this part of the match.
            if (u.stringArray!=null && (u.stringArray[0].toLowerCase().contains(search) || u.search(search,false)))
            {
                v.put(new JSONObject().put("type", "user").put("search", search).put("user", u.toJSON(this)));
                
            }
        }

        for (Map.Entry<BigInteger, CUserToIP> i : usersToIP.entrySet()) {
            CUserToIP u=i.getValue();
            // Bindings with no seen user are skipped.
            if (u.seenuser!=null) {
                                  
                if (u.seenuser.stringArray[0].toLowerCase().contains(search))
                {
                    v.put(new JSONObject().put("type", "userToIP").put("search", search).put("user", u.toJSON()));
                }
 

            }
        }

    }
    
    

    public void userSearchARP(CUser thisUser, String search, JSONArray v, CTimeWindow tw) {
        StringBuilder whereClause = new StringBuilder("where");
        whereClause.append(" firstseen>=" + tw.getSearchStartime());
        whereClause.append(" and lastseen<=" + tw.endtime);

        
       // The search text is lowercased and wrapped in % for a substring LIKE match. Both
       // placeholders get the same value so the text can match either userid or domain. The time
       // bounds are concatenated straight into the SQL from the CTimeWindow.
       Vector ress=ros_2.databaseManager.getVectorFromDBprepared("select device,ip,mac,userid,domain,ifindex,min(firstseen),max(lastseen) from arps " + whereClause + " and (userid like ? or domain like ?) group by device,ip,mac,userid,domain,ifindex",new Object[]{"%"+search.toLowerCase()+"%","%"+search.toLowerCase()+"%"});
        for (int i=0;i<ress.size();i++) {
            Object[] o=(Object[]) ress.elementAt(i);               
                BigInteger ip=((BigDecimal) o[1]).toBigInteger();
                BigInteger deviceip=((BigDecimal) o[0]).toBigInteger();
                // This userToIP object is built first. Whenever the IP is nonzero it is thrown
                // away and replaced by the "arp" object below, so it is only put into the result
                // for rows whose IP is zero.
                JSONObject jso=new JSONObject();
                jso.put("ip", CROSUtils.inet_btoa(ip));
                jso.put("firstseen", ((Long) o[6]).longValue());
                jso.put("lastseen", ((Long) o[7]).longValue());                       
                jso.put("name", (String) o[3]);
                jso.put("domain", (String) o[4]);
                jso.put("type", "userToIP");
                
                if (!ip.equals(BigInteger.ZERO)) {                   
                    jso=new JSONObject().put("type", "arp").put("search", search);
                    jso.put("ip", CROSUtils.inet_btoa(ip));
                    jso.put("l3mac", CROSUtils.longToMac((long) o[2]));
                    // User and domain are added only when the row carries a non-empty user id.
                    if (o[3]!=null && ((String) o[3]).length()>0) {
                        jso.put("user", (String) o[3]);
                        jso.put("domain", (String) o[4]);
                    }
                    jso.put("l3macvendor", CROSUtils.getMacVendor((long) o[2]));
                    // A zero device address means the row has no device, so the l3device and
                    // l3ifindex fields are left out.
                    if (!deviceip.equals(BigInteger.ZERO)) {
                        if (devices.containsKey(deviceip)) {
                            CDevice dev = devices.get(deviceip);
                            jso.put("l3device", dev.toJSONShort());
                            // The interface index is looked up on the known device. If that device
                            // lacks the interface, only the raw ifindex is sent.
                            if (dev.interfaces.containsKey(((Number) o[5]).intValue())) {
                                jso.put("l3ifindex", dev.interfaces.get(((Number) o[5]).intValue()).toJSON(false));
                            } else {
                                jso.put("l3ifindex", new JSONObject().put("ifindex", ((Number) o[5]).intValue()));
                            }
                        } else {
                            jso.put("l3ifindex", new JSONObject().put("ifindex", ((Number) o[5]).intValue()));
                            jso.put("l3device", new JSONObject().put("ip", CROSUtils.inet_btoa(deviceip)));
                        }
                                        
                    }                    
                }
                v.put(jso);                              

        }
    }

    public int getAllowedFPRClients() {
        return allowedFPRClients;
    }

    public ConcurrentHashMap<Integer, String> getFwExitCodes() {
        return fwExitCodes;
    }

    public String getServerID() {
        return (String) ros_2.runningargs.get("serverid");
    }

    public CClusterManager getServerClusterManager() {
        return ros_2.clusterManager;
    }

    public ConcurrentHashMap<Integer, String> getFwEventCodes() {
        return fwEventCodes;
    }

    public ConcurrentHashMap getDedupes() {
        return ROS.flowSec.dupes;
    }

    /**
     * This array is index-aligned with fields_user_display.
     */
    public static String[] fields_user = {    "syslog_ip", "syslog_user", "syslog_userdomain","syslog_device"};
    public static String[] fields_user_display = {    "IP", "User", "Domain","Device"};
    /**
     * This array is index-aligned with fields_session_display. Adding, removing or reordering an
     * entry here needs the same change there.
     */
    public static String[] fields_session = {
        "syslog_srcip",
        "syslog_dstip",
        "syslog_srcport",
        "syslog_dstport",
        "syslog_user",
        "syslog_duration",
        "syslog_bytes",
        "syslog_srcbytes",
        "syslog_dstbytes",
        
        
        "syslog_pkts",
        "syslog_srcpkts",
        "syslog_dstpkts",


        "syslog_srcint",
        "syslog_dstint",
        "syslog_protonum",
        "syslog_protoname",
        "syslog_url",
        "syslog_eventtype",
        "syslog_exittype",
        "syslog_userdomain",
        "syslog_device",
        "syslog_nexthop",
        "syslog_srcas",
        "syslog_dstas",
        "syslog_fpr",
        "syslog_appname"
    };

    public static String[] fields_session_display = {
        "Src IP",
        "Dst IP",
        "Src Port",
        "Dst Port",
        "User",
        "Duration",
        "Bytes",
        "Src Bytes",
        "Dst Bytes",
        
        
        "Packets",
        "Src Packets",
        "Dst Packets",



        
        "Src Interface",
        "Dst Interface",
        "Protocol Number",
        "Protocol Name",
        "URL",
        "Event Type",
        "Exit Type",
        "Domain",
        "Device",
        "Next Hop",
        "Src AS",
        "Dst AS",
        "FPR",
        "Application Name"
        
    };

    
       
   
 public ConcurrentHashMap<BigInteger, CUserToIP> getUsersToIP() {
        return usersToIP;
    }

    public ConcurrentHashMap<String, CUserSeen> getAllUsers() {
        return allUsers;
    }
    
    void cleanOldData(long start) {
        int count=0;
        
        
        
        // Counts each entry it removes. The reduce seeds with count, which is 0 here, so the
        // result is the number of usersToIP entries for which tooOld(start) was true. Removing by
        // key while streaming the map's entry set is allowed because ConcurrentHashMap iterators
        // are weakly consistent and never throw ConcurrentModificationException.
        count=usersToIP.entrySet().stream().filter((i) -> 
                (i.getValue().tooOld(start))).map((i) -> {
            usersToIP.remove(i.getKey());
            return i;
        }).map((_item) -> 1).reduce(count, Integer::sum);
        
        
        log.debug("cleanOldData usersToIP:"+count);        
    }



    /**
     * These are hash codes of the field names, so a field can be matched by its int value. Keep
     * each name identical to its entry in fields_session and fields_user.
     */
    public static int syslog_ip="syslog_ip".hashCode();
    public static int syslog_user="syslog_user".hashCode();
    public static int syslog_userdomain="syslog_userdomain".hashCode();
    public static int syslog_srcip="syslog_srcip".hashCode();
    public static int syslog_dstip="syslog_dstip".hashCode();
    public static int syslog_srcport="syslog_srcport".hashCode();
    public static int syslog_dstport="syslog_dstport".hashCode();
    public static int syslog_duration="syslog_duration".hashCode();
    public static int syslog_bytes="syslog_bytes".hashCode();
    public static int syslog_srcbytes="syslog_srcbytes".hashCode();
    public static int syslog_dstbytes="syslog_dstbytes".hashCode();
    public static int syslog_pkts="syslog_pkts".hashCode();
    public static int syslog_srcpkts="syslog_srcpkts".hashCode();
    public static int syslog_dstpkts="syslog_dstpkts".hashCode();
    public static int syslog_srcint="syslog_srcint".hashCode();
    public static int syslog_dstint="syslog_dstint".hashCode();
    public static int syslog_protonum="syslog_protonum".hashCode();
    public static int syslog_appname="syslog_appname".hashCode();
    
    public static int syslog_protoname="syslog_protoname".hashCode();
    public static int syslog_url="syslog_url".hashCode();
    public static int syslog_eventtype="syslog_eventtype".hashCode();
    public static int syslog_exittype="syslog_exittype".hashCode();
    public static int syslog_device="syslog_device".hashCode();
    public static int syslog_nexthop="syslog_nexthop".hashCode();
    public static int syslog_srcas="syslog_srcas".hashCode();
    public static int syslog_dstas="syslog_dstas".hashCode();
    public static int syslog_fpr="syslog_fpr".hashCode();

    
    
    CSyslogParserRules allParserRules = new CSyslogParserRules();
    CSyslogParserDefaultRules defaultParserRules;
    CSyslogDeviceParsers deviceParsers = new CSyslogDeviceParsers();
    
    /**
     * The default forensics window is 4 hours: 1000*60*60*4 = 14,400,000 ms.
     * getForensicsWindow(address) uses the device's own window instead when the address is a known
     * device.
     */
    public long aforensicsWindow = 1000 * 60 * 60 * 4;
    public int maxAllowedSeenIPs = 300000;
    public int syslog_forensics_storage = 10000;
    public boolean syslog_forensics_JSON = false;
      public ConcurrentHashMap<BigInteger, CUserToIP> usersToIP = new ConcurrentHashMap<>();
    
    public ConcurrentHashMap<String, CUserSeen> allUsers = new ConcurrentHashMap<>();

    /**
     * The check-then-put is not atomic. Two threads asking for the same new user can each create a
     * CUserSeen, and the later put wins.
     */
    public CUserSeen getUserSeen(String user, long time) {
        if (!allUsers.containsKey(user)) {
            CUserSeen s = new CUserSeen(user, time, time);
            allUsers.put(user, s);
            return s;
        }
        return allUsers.get(user);
    }

    /**
     * Returns 1 when the source address has a user binding, 2 when the destination does, and 0 for
     * neither. The source is checked first and wins when both have a binding. The code is returned
     * even when the bound user is too old to be copied onto the record.
     */
    int getSeenUser(CFlowRecord flowRecord) {
        if (usersToIP.containsKey(flowRecord.srcadd)) {
            CUserSeen s=usersToIP.get(flowRecord.srcadd).seenuser;
           
            // A stale binding still counts as a match for the return code, but the record's user
            // and domain stay unchanged.
            if (!s.tooOld(flowRecord.now ))
            {
               flowRecord.user = s.stringArray[0].toLowerCase();
               flowRecord.domain = s.stringArray[1].toLowerCase();
            }
            

            return 1;
        }
        if (usersToIP.containsKey(flowRecord.dstadd)) {
            CUserSeen s=usersToIP.get(flowRecord.dstadd).seenuser;
            if (!s.tooOld(flowRecord.now ))
            {
               flowRecord.user = s.stringArray[0].toLowerCase();
               flowRecord.domain = s.stringArray[1].toLowerCase();
            }
            return 2;

        }
        return 0;
    }

    public String getServerName() {
        return ros_2.serverName;
    }

    public String getTimeFormat() {
        return ROS.timeformat;
    }

    public String getTimezone() {
        return ROS.timezone;
    }

    public boolean getIpOnLogin() {
        return ros_2.ipOnLogin;
    }

    public String getSyslogServer() {
        return ros_2.syslogSender.syslogServer;
    }

    public CSyslogSender getsyslogSender() {
        return ros_2.syslogSender;

    }

    public boolean getMonitorDiskEnabled() {
        return ros_2.monitorDiskEnabled;
    }

    public boolean getAutoTunePostgresEnabled() {
        return ros_2.autoTunePostgresEnabled;
    }

    public boolean getDscpSummariesEnabled() {
        return ros_2.dscpSummariesEnabled;
    }

    public boolean getAllowUnlogged() {
        return ROS.allowUnlogged;
    }
    public String getMonitorDiskDrive() {
        return ROS.monitorDiskDrive;
    }

    public int getMonitorDiskSpace() {
        return ros_2.monitorDiskSpace;
    }

    public int getDeviceDiskSpace() {
        return ros_2.deviceDiskSpace;
    }

    /**
     * The key is the server address and port joined by "_". The value is {total clients, number of
     * devices monitoring that server:port}. For example, two devices watching the same server port
     * with 3 and 5 clients give {8, 2}.
     */
    public HashMap<String, Integer[]> getFPRServers() {
        HashMap<String, Integer[]> h = new HashMap<>();
        
        devices.values().forEach((dev) -> {
            dev.getMonitoredServers().values().forEach((s) -> {
                s.getPorts().values().forEach((p) -> {
                    String key = s.getIpAddressH()+"_"+p.port;
                    if (!h.containsKey(key)) {
                        h.put(key, new Integer[]{p.clients.size(), 1});

                    } else {
                        Integer[] i = h.get(key);
                        i[0] = i[0] + p.clients.size();
                        i[1]++;
                    }
                });

            });
        });
        return h;
    }


    public int getDeviceDiskSpaceDuration() {
        return ros_2.deviceDiskSpaceDuration;
    }

    public int getDeviceDiskSpaceDurationMax() {
        return ros_2.deviceDiskSpaceDurationMax;
    }

    public int getIpDiskSpaceDuration() {
        return ros_2.ipDiskSpaceDuration;
    }

    public boolean addUserToIP(CDevice device, BigInteger ip, String user, String domain, long time) {
        return addUserToIP(device,ip,user,domain,time,true);
    }

    public boolean addUserToIP(CDevice device, BigInteger ip, String user, String domain, long time, boolean updateSeentime) {

        
        // Null user or domain, or an empty user, records nothing and returns false. An empty
        // domain is accepted.
        if (user==null || domain==null) return false;        
        if (user.isEmpty()) return false;
        
        // The user and domain are joined with "___" to form the allUsers key. The check below
        // compares the stored seenuser.user against this combined key, not against the bare user
        // name.
        String key=user+"___"+domain;

        CUserSeen seenuser = getUserSeen(key, time);
        seenuser.update(time, ip);
        if (!usersToIP.containsKey(ip)) {
            usersToIP.put(ip, new CUserToIP(seenuser, time));
            return true;
        }
        // The IP already maps to a different user+domain key, so the old binding is replaced with
        // a fresh CUserToIP for the new user. The method returns true so the caller treats this as
        // a change.
        if (!usersToIP.get(ip).seenuser.user.equals(key)) {
            usersToIP.put(ip, new CUserToIP(seenuser, time));
            return true;
        }
                        // When updateSeentime is false, the last-seen time is left alone, but the
                        // two-hour savetime check below still runs.
                        if (updateSeentime) usersToIP.get(ip).seentime = time;
        // Returns true at most once every two hours for an unchanged binding: 1000*60*60*2 =
        // 7,200,000 ms. For example, if savetime is 0 and time is 7,200,001, savetime becomes
        // 7,200,001 and true is returned. Calls inside the window return false.
        if (usersToIP.get(ip).savetime < time - (1000 * 60 * 60 * 2)) {
            usersToIP.get(ip).savetime = time;
            return true;
        }
        return false;
    }

    public String getProxyUser() {
        return ros_2.proxyUser;
    }

    public int getProxyPort() {
        return ros_2.proxyPort;
    }

    public String getProxyServer() {
        return ros_2.proxyServer;
    }

    public String getProxyPassword() {
        return ros_2.proxyPassword;
    }

    public long getForensicsWindow() {
        return aforensicsWindow;
    }

    public int getMaxAllowedSeenIPs() {
        return maxAllowedSeenIPs;
    }
    
    public static final Vector<CMail> mailQueue = new Vector(10);

    public long getForensicsWindow(BigInteger address) {
        if (devices.containsKey(address)) {
            return devices.get(address).getDeviceForensicsWindow();
        }
        return aforensicsWindow;
    }

    public ConcurrentHashMap<Long,CServerSubnets> serverSubnets = new ConcurrentHashMap<>();

    public ConcurrentHashMap<Long, CServerSubnets> getServerSubnets() {
        return serverSubnets;
    }

    public ConcurrentHashMap<BigInteger,CIPAddress> getAllIPs() {
        return allIPs;
    }
    /**
     * Counts how many known IP addresses each device has been seen with. Each seenDevices entry
     * adds one to the count for its device address.
     */
    public HashMap getDevicesIPs() {
        HashMap<BigInteger,Long> h=new HashMap<>();
        for (CIPAddress thisip:allIPs.values()) { 
            for (CIPAddress.CIPSeenEntry thisentry:thisip.seenDevices.values()) {
                if (h.containsKey(thisentry.deviceip)) {
                    h.put(((BigInteger) thisentry.deviceip), (Long) (h.get(thisentry.deviceip))+1);                   
                } else {
                    h.put(((BigInteger) thisentry.deviceip), 1L);
                }                
            }
        }
        return h;
    }

    public ConcurrentHashMap<Integer, String> cosNames=new ConcurrentHashMap();
    public ConcurrentHashMap<Integer, String> dscpNames=new ConcurrentHashMap();
    public ConcurrentHashMap<Integer, String> precedenceNames=new ConcurrentHashMap();
    public HashMap tempStorage;

    public ConcurrentHashMap<BigInteger, CDevice> devices;
    public int customerid;
    public ConcurrentHashMap<Long, CMACAddress> allMACs;
    public ConcurrentHashMap<BigInteger, CIPAddress> allIPs;
    public ConcurrentHashMap<BigInteger, CCAM> allcams;
    long windowOldestSeen;
    

    public ConcurrentHashMap<Integer, String> getCosNames() {
        return cosNames;
    }

    public ConcurrentHashMap<Integer, String> getDscpNames() {
        return dscpNames;
    }
        
    // type 2: IP precedence, type 1: DSCP, otherwise CoS
    public String getCOS(int value,int type) {
        // Unknown precedence and DSCP values get the "Unknown:" prefix. An unknown CoS value shows
        // only the number and its bits.
        if (type==2) {
            return precedenceNames.getOrDefault(value, "Unknown:"+value+" "+getIntBits(value));
        } else if (type==1) {
            return dscpNames.getOrDefault(value, "Unknown:"+value+" "+getIntBits(value));
        } else
        {
            return cosNames.getOrDefault(value, ""+value+" "+getIntBits(value));
        }
    }

    /**
     * Renders the low 8 bits of value as binary, most significant bit first. For example, 46
     * becomes "00101110". Higher bits are ignored, so 256 becomes "00000000".
     */
    public static String getIntBits(int value) {
   StringBuilder ret=new StringBuilder(); 
     for(int i=7;i>=0;i--)
     {
         if( (value&(1<<i))!=0)
         {
             ret.append("1");
         }else
         {
             ret.append("0");
         }
     }
    return  ret.toString();
    }        
    
    public int getAllowedSeenIPs() {
        return maxAllowedSeenIPs;
    }

    /**
     * Returns an empty list when vendorName is absent. Otherwise it returns every MAC whose vendor
     * lookup exactly equals the given name.
     */
    public List<CMACAddress> getMACSForVendors(Hashtable params) {
        List<CMACAddress> list = new ArrayList<>();
        String matcher = null;
        if (params.containsKey("vendorName")) {
            matcher = CROSUtils.getParamValue(params, "vendorName", "");
        }
        if (matcher == null) {
            log.warn("No vendorName supplied");
            return list;
        }
        for (Long m : allMACs.keySet()) {
            String thismac = CROSUtils.getMacVendor(m.longValue());
            if (matcher.equals(thismac)) {
                list.add(allMACs.get(m));
            }
        }
        return list;
    }

    /**
     * Counts MACs per vendor, sorted so the largest count comes first. With vendorName set, only
     * that vendor is counted, giving at most one entry.
     */
    public List<Map.Entry<String,Integer>> getMACVendors(Hashtable params) {
       String matcher = null;
       
        if (params.containsKey("vendorName")) {
            matcher = CROSUtils.getParamValue(params, "vendorName", "");
        }        
        HashMap<String,Integer> h=new HashMap<>();
        for (Long m : allMACs.keySet()) {
            String thismac = CROSUtils.getMacVendor(m.longValue());
                            if (matcher != null && !matcher.equals(thismac)) {continue;}          
            if (h.containsKey(thismac))
            {
                h.put(thismac,h.get(thismac)+1);
            }else
            {
                h.put(thismac,1);
            }
        }
        
        List<Map.Entry<String, Integer>> list = new ArrayList<>(h.entrySet());


        Collections.sort(list, (Map.Entry<String, Integer> o1, Map.Entry<String, Integer> o2) -> (o2.getValue()).compareTo(o1.getValue()));
        

        
        return list;
    }
    
    
    public static ConcurrentHashMap<Integer, ConcurrentHashMap<Integer, CAttribCategory>> categories = new ConcurrentHashMap<>();
    public static ConcurrentHashMap<Integer, ConcurrentHashMap<String, CAttribCategory>> categoriesByName = new ConcurrentHashMap<>();

    public CStandardApplications standardApplications;
    public static ROS ros_2;

    /**
     * Only attribute types -1 and 5 search the IP table. Every other type returns an empty list,
     * and category is not used.
     */
    public ArrayList searchAttribs(int attribtype, int category, String searchFor, boolean exact) {
        log.debug("searchAttribs  search:" + searchFor + " exact:" + exact);

        ArrayList res = new ArrayList<>();

        if (attribtype == -1 || attribtype == 5) {
            allIPs.forEach((key, value) -> {
                if (value.search(searchFor, exact)) {
                    res.add(value);
                }
            });
        }

        return res;
    }
    
    public CMACAddress getMACAddress(String macAddress)
    {
        return getMACAddress(CROSUtils.macToLong(macAddress),false);
        
    }
    
    public CIPAddress getIPAddress(String address)
    {
        return allIPs.get(CROSUtils.inet_atob(address));
        
    }
    
}
