/*
 * Keeps one customer's live network model (devices, MACs, IPs, users seen on IPs, flow objects,
 * profilers, syslog parser rules) in concurrent maps and keeps it in step with database tables.
 * The constructor seeds code tables, creates per-customer tables and then loads each part in a
 * fixed order before it starts the event runner and syslog parser threads. Flow and syslog
 * processing call in to resolve devices, users, application ids and profilers, and raise events
 * that addDNSToEventAndSubmit routes to the event runner, the syslog sender, mail and saved
 * tables. Settings screens call the add, remove and save handlers, which write the database and
 * update the in-memory maps. Several fields are shared beyond one instance: ros, categories,
 * categoriesByName and mailQueue are static, and setValues writes process-wide ROS fields, so each
 * constructor call and each applied setting affects every customer.
 */
package ros;
// MERGED: the 13 pieces of this class (CCustomerData.2 ... 13) now stand here as one.

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;

import javax.naming.Context;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.InitialLdapContext;
import javax.naming.ldap.LdapContext;

import org.apache.log4j.Logger;
import org.apache.logging.log4j.LogManager;
import org.json.JSONArray;
import org.json.JSONObject;
import org.snmp4j.smi.OID;

import ros.Applications.CStandardApplications;
import ros.eventRunners.CEventRunnerManager;
import ros.kinetica.CKineticaTarget;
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
import ros.reports.CReportDefinition;
import ros.reports.CReports;
import ros.servers.CFlowRecord;
import ros.servers.CNetflow;
import ros.servers.CNetflowIPFIX;
import ros.servers.CNetflowV1;
import ros.servers.CNetflowV2;
import ros.servers.CNetflowV5;
import ros.servers.CNetflowV7;
import ros.servers.CNetflowV9_2;
import ros.servers.CSFlowV5;
import ros.servers.CServiceNetflow;
import ros.servers.CServiceNetflowTCP;
import ros.viavi.CKafkaTarget;

/**
 * All the devices and other details for a specific customer are stored in a CCustomerData object.
 *
 * Per-customer in-memory model: devices keyed by BigInteger address, MACs keyed by long, IPs keyed
 * by BigInteger, plus profilers and event runner scripts. Category maps are static, so they are
 * shared by every instance and indexed by attribute type.
 *
 * Per-customer runtime state: parser rules, seen users, IPs, MACs and devices, mail settings and
 * the syslog exceptions, plus the handlers behind the settings screens.
 *
 * Holds one customer's settings and applies keyed configuration values. Many keys write into
 * static ROS fields or the shared ros instance, so they affect the whole process, not just this
 * object.
 */
public class CCustomerData
{
        

    /**
     * Uses the org.apache.log4j API; the logginglevel setting in setValues changes levels through
     * the log4j 2 core context instead, and getLoggingLevel reads them back through this older
     * API.
     */
    private static final Logger log = Logger.getLogger("CCustomerData"); 
    /**
     * Maps a numeric code to firewall exit text. The constructor seeds it, loadFWHash adds the
     * rows of fwextcode, and addFWExit adds new texts keyed by their String hash code.
     */
    public ConcurrentHashMap<Integer, String> fwExitCodes;
    /**
     * Maps a numeric code to firewall event text. The constructor seeds codes 0 to 5, loadFWHash
     * adds the rows of fwevent, and addFWEvent adds new texts keyed by their String hash code.
     */
    public ConcurrentHashMap<Integer, String> fwEventCodes;
    /**
     * Starts at 400 and is replaced by the fprClients setting in setValues.
     */
    int allowedFPRClients = 400;
    /**
     * Raised by processMail for each drained entry, by sendMail and testMailSettings after a send
     * returns, and by systemAlert when it queues an alert. An alert is therefore counted once when
     * queued and again when processMail drains it.
     */
    public long sentMails = 0;
    public long getSentMails() {
        return sentMails;
    }

    /**
     * Returns the static ROS instance, which every customer shares and which the most recent
     * constructor call assigned.
     */
    public ROS getRos() {
        return ros;
    }

    
    /**
     * Looks the address up as an exact key in usersToIP and adds at most one userToIP entry, and
     * only when a user is currently mapped to that address.
     */
    void userSearchIP(CUser thisUser, BigInteger search, JSONArray v) {
        if (usersToIP.containsKey(search)) {
            v.put(new JSONObject().put("type", "userToIP").put("search", search).put("user", usersToIP.get(search).toJSON()));
        }
    }
    
        
    /**
     * Keyed by list id. The constructor replaces this map, puts the built-in list with id 1 and
     * then the lists from loadInterfaceFilters.
     */
    public ConcurrentHashMap<Integer, CInterfaceList> interfaceLists = new ConcurrentHashMap<>();
    
    /**
     * Reaches the shared database manager through the static ros, like most database work in this
     * class.
     */
    public CDatabaseManager getDatabaseManager() {
        return ros.databaseManager;
    }

    public CDeviceManager getDeviceManager() {
        return ros.deviceManager;
    }

    /**
     * Gathers two kinds of hits: seen users, whose first string or own search() matches, and
     * current IP-to-user mappings, whose user name matches. Names are lower-cased before the
     * contains test but the search text is not, so a caller must pass lower-case text to match on
     * the name. A user mapped to an IP can appear under both kinds.
     */
    public void userSearch(CUser thisUser, String search, JSONArray v) {
        
        
        
        for (Map.Entry<String, CUserSeen> i : allUsers.entrySet())
        {
            CUserSeen u=i.getValue();
            // stringArray[0] holds the user name; entries without a stringArray are skipped before
            // any index is taken.
            if (u.stringArray!=null && (u.stringArray[0].toLowerCase().contains(search) || u.search(search,false)))
            {
                v.put(new JSONObject().put("type", "user").put("search", search).put("user", u.toJSON(this)));
                
            }
        }

        // Walks the IP-to-user mappings so the result also shows which address each user currently
        // holds.
        for (Map.Entry<BigInteger, CUserToIP> i : usersToIP.entrySet()) {
            CUserToIP u=i.getValue();
            if (u.seenuser!=null) {
                                  
                if (u.seenuser.stringArray[0].toLowerCase().contains(search))
                {
                    v.put(new JSONObject().put("type", "userToIP").put("search", search).put("user", u.toJSON()));
                }
 

            }
        }

    }
    
    

    /**
     * Queries the arps table for the time window and matches the search text as %text% against
     * userid and domain with bound parameters. Rows are grouped by device, ip, mac, user, domain
     * and ifindex, keeping the earliest firstseen and the latest lastseen. Columns: 0 device, 1
     * ip, 2 mac, 3 user, 4 domain, 5 ifindex, 6 first seen, 7 last seen.
     */
    public void userSearchARP(CUser thisUser, String search, JSONArray v, CTimeWindow tw) {
        // The window bounds are written into the text from the CTimeWindow numbers, while the
        // search text goes in as bound parameters.
        StringBuilder whereClause = new StringBuilder("where");
        whereClause.append(" firstseen>=" + tw.getSearchStartime());
        whereClause.append(" and lastseen<=" + tw.endtime);

        
       Vector ress=ros.databaseManager.getVectorFromDBprepared("select device,ip,mac,userid,domain,ifindex,min(firstseen),max(lastseen) from arps " + whereClause + " and (userid like ? or domain like ?) group by device,ip,mac,userid,domain,ifindex",new Object[]{"%"+search.toLowerCase()+"%","%"+search.toLowerCase()+"%"});
        for (int i=0;i<ress.size();i++) {
            Object[] o=(Object[]) ress.elementAt(i);               
                BigInteger ip=((BigDecimal) o[1]).toBigInteger();
                BigInteger deviceip=((BigDecimal) o[0]).toBigInteger();
                // This userToIP object is what gets added only when the row's ip is zero; for any
                // other ip it is replaced below by an arp object.
                JSONObject jso=new JSONObject();
                jso.put("ip", CROSUtils.inet_btoa(ip));
                jso.put("firstseen", ((Long) o[6]).longValue());
                jso.put("lastseen", ((Long) o[7]).longValue());                       
                jso.put("name", (String) o[3]);
                jso.put("domain", (String) o[4]);
                jso.put("type", "userToIP");
                
                // A zero ip means the row has no layer-3 address, so no arp entry is built for it.
                if (!ip.equals(BigInteger.ZERO)) {                   
                    jso=new JSONObject().put("type", "arp").put("search", search);
                    jso.put("ip", CROSUtils.inet_btoa(ip));
                    jso.put("l3mac", CROSUtils.longToMac((long) o[2]));
                    // User and domain are added to the arp entry only when a non-empty user name
                    // was recorded.
                    if (o[3]!=null && ((String) o[3]).length()>0) {
                        jso.put("user", (String) o[3]);
                        jso.put("domain", (String) o[4]);
                    }
                    jso.put("l3macvendor", CROSUtils.getMacVendor((long) o[2]));
                    // A zero device address means no layer-3 device was recorded, so no device or
                    // interface details are added.
                    if (!deviceip.equals(BigInteger.ZERO)) {
                        if (devices.containsKey(deviceip)) {
                            CDevice dev = devices.get(deviceip);
                            jso.put("l3device", dev.toJSONShort());
                            // A known device with a known interface gives the interface's full
                            // JSON; otherwise only the bare ifindex number is sent.
                            if (dev.interfaces.containsKey(((Number) o[5]).intValue())) {
                                jso.put("l3ifindex", dev.interfaces.get(((Number) o[5]).intValue()).toJSON(false));
                            } else {
                                jso.put("l3ifindex", new JSONObject().put("ifindex", ((Number) o[5]).intValue()));
                            }
                        } else {
                            // For a device this customer does not hold, only its dotted address
                            // and the ifindex are sent.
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
        // Reads the serverid entry from the process's running arguments; it is null when that
        // argument was never set.
        return (String) ros.runningargs.get("serverid");
    }

    public CClusterManager getServerClusterManager() {
        return ros.clusterManager;
    }

    public ConcurrentHashMap<Integer, String> getFwEventCodes() {
        return fwEventCodes;
    }

    /**
     * Hands out the shared duplicate map held by ROS.flowSec itself, not a copy, so a caller's
     * changes affect flow deduplication.
     */
    public ConcurrentHashMap getDedupes() {
        return ROS.flowSec.dupes;
    }

    /**
     * Field keys for user syslog matchers (type 1); fields_user_display holds their labels in the
     * same order, so the two arrays must stay aligned index by index.
     */
    public static String[] fields_user = {    "syslog_ip", "syslog_user", "syslog_userdomain","syslog_device"};
    public static String[] fields_user_display = {    "IP", "User", "Domain","Device"};
    /**
     * Field keys for session syslog matchers. fields_session_display holds their labels at the
     * same index; both hold 26 entries and must be edited together.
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

    /**
     * Labels for fields_session, index for index; "Src IP" labels syslog_srcip, and so on through
     * "Application Name" for syslog_appname.
     */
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
    
    /**
     * Streams every IP-to-user entry and removes those whose tooOld(start) is true. Each removed
     * entry is mapped to 1 and summed, so count ends as the number removed. ConcurrentHashMap
     * iteration is weakly consistent, so removing during the stream does not throw.
     */
    void cleanOldData(long start) {
        int count=0;
        
        
        
        count=usersToIP.entrySet().stream().filter((i) -> 
                (i.getValue().tooOld(start))).map((i) -> {
            usersToIP.remove(i.getKey());
            return i;
        }).map((_item) -> 1).reduce(count, Integer::sum);
        
        
        // Only the removal count is logged; nothing is written to the database here.
        log.debug("cleanOldData usersToIP:"+count);        
    }



    /**
     * Each of these ints equals the String hash code of the field name it is named after, so an
     * int taken from a field name's hashCode() can be compared with them without comparing
     * strings. They are public, static and not final.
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
    
    /**
     * Same scheme as the fields above: the value is "syslog_protoname".hashCode(), and so on for
     * the fields that follow.
     */
    public static int syslog_protoname="syslog_protoname".hashCode();
    public static int syslog_url="syslog_url".hashCode();
    public static int syslog_eventtype="syslog_eventtype".hashCode();
    public static int syslog_exittype="syslog_exittype".hashCode();
    public static int syslog_device="syslog_device".hashCode();
    public static int syslog_nexthop="syslog_nexthop".hashCode();
    public static int syslog_srcas="syslog_srcas".hashCode();
    public static int syslog_dstas="syslog_dstas".hashCode();
    public static int syslog_fpr="syslog_fpr".hashCode();

    
    
    /**
     * Holds every matcher loaded from syslogprocessors. loadDefaultParseRules looks ids up here,
     * and the remove and add handlers keep it in step with that table.
     */
    CSyslogParserRules allParserRules = new CSyslogParserRules();
    /**
     * Built in loadAllParserRules from the ids in syslogprocessorsdefault in rank order; the
     * syslog parser threads receive this object when they are created.
     */
    CSyslogParserDefaultRules defaultParserRules;
    /**
     * Created empty here.
     */
    CSyslogDeviceParsers deviceParsers = new CSyslogDeviceParsers();
    
    /**
     * The default forensics window is 4 hours: 1000*60*60*4 = 14,400,000 ms.
     * getForensicsWindow(address) uses the device's own window instead when the address is a known
     * device.
     * Four hours in milliseconds: 4 × 60 × 60 × 1000 = 14,400,000.
     */
    public long aforensicsWindow = 1000 * 60 * 60 * 4;
    /**
     * Starts at 300,000. It is also the initial capacity given to allIPs and allcams in the
     * constructor, the maxAllowedSeenIPs setting replaces it, and checkCleanIPs raises it by 10%
     * when pruning reaches its minimum window.
     */
    public int maxAllowedSeenIPs = 300000;
    /**
     * Storage size handed to the forensics syslog target when startSyslog creates one. The setting
     * replaces it, and an empty setting gives 1000 rather than this 10,000 start value.
     */
    public int syslog_forensics_storage = 10000;
    /**
     * JSON flag handed to the forensics syslog target; only the exact text "true" in any case
     * turns it on.
     */
    public boolean syslog_forensics_JSON = false;
      //this stores identified user logons
      public ConcurrentHashMap<BigInteger, CUserToIP> usersToIP = new ConcurrentHashMap<>();
    
    /**
     * Keyed by "user___domain", the same composite key that addUserToIP builds and the attribute
     * helpers rebuild from their two key parts.
     */
    public ConcurrentHashMap<String, CUserSeen> allUsers = new ConcurrentHashMap<>();

    /**
     * Returns the existing entry unchanged, with time ignored; only a new entry takes time as both
     * its first and last seen.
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
     * Returns 1 when the source address has a mapped user, 2 when only the destination has one, 0
     * otherwise. The source is checked first, so when both ends are mapped only the source user is
     * applied. The user and domain are copied, lower-cased, only when the mapping is not too old
     * for flowRecord.now, yet 1 or 2 is still returned for an old mapping.
     */
    int getSeenUser(CFlowRecord flowRecord) {
        if (usersToIP.containsKey(flowRecord.srcadd)) {
            CUserSeen s=usersToIP.get(flowRecord.srcadd).seenuser;
           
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

    /**
     * This getter and those that follow read fields of the shared ros instance or of the static
     * ROS class, so they return process-wide values, not per-customer ones.
     */
    public String getServerName() {
        return ros.serverName;
    }

    public String getTimeFormat() {
        return ROS.timeformat;
    }

    public String getTimezone() {
        return ROS.timezone;
    }

    public boolean getIpOnLogin() {
        return ros.ipOnLogin;
    }

    public String getSyslogServer() {
        return ros.syslogSender.syslogServer;
    }

    public CSyslogSender getsyslogSender() {
        return ros.syslogSender;

    }

    public boolean getMonitorDiskEnabled() {
        return ros.monitorDiskEnabled;
    }

    public boolean getAutoTunePostgresEnabled() {
        return ros.autoTunePostgresEnabled;
    }

    public boolean getDscpSummariesEnabled() {
        return ros.dscpSummariesEnabled;
    }

    public boolean getAllowUnlogged() {
        return ROS.allowUnlogged;
    }
    public String getMonitorDiskDrive() {
        return ROS.monitorDiskDrive;
    }

    public int getMonitorDiskSpace() {
        return ros.monitorDiskSpace;
    }

    public int getDeviceDiskSpace() {
        return ros.deviceDiskSpace;
    }

    /**
     * Adds up monitored server ports across all devices. The key is the server's getIpAddressH
     * text, an underscore and the port; the value holds the total client count and the number of
     * devices reporting that server and port. Two devices reporting the same server on port 443
     * with 3 and 4 clients give [7, 2].
     */
    public HashMap<String, Integer[]> getFPRServers() {
        HashMap<String, Integer[]> h = new HashMap<>();
        
        devices.values().forEach((dev) -> {
            dev.getMonitoredServers().values().forEach((s) -> {
                s.getPorts().values().forEach((p) -> {
                    // The server text and port together form the key, so the same server seen by
                    // several devices collapses into one entry.
                    String key = s.getIpAddressH()+"_"+p.port;
                    if (!h.containsKey(key)) {
                        h.put(key, new Integer[]{p.clients.size(), 1});

                    } else {
                        // The array in the map is changed in place, so no second put is needed.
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
        return ros.deviceDiskSpaceDuration;
    }

    public int getDeviceDiskSpaceDurationMax() {
        return ros.deviceDiskSpaceDurationMax;
    }

    public int getIpDiskSpaceDuration() {
        return ros.ipDiskSpaceDuration;
    }

    /**
     * Same as the six-argument form with updateSeentime true.
     */
    public boolean addUserToIP(CDevice device, BigInteger ip, String user, String domain, long time) {
        return addUserToIP(device,ip,user,domain,time,true);
    }

    /**
     * Returns true when the mapping is new, when the address moved to a different user, or when
     * the last save is more than two hours old. Returns false for a null user or domain, an empty
     * user, or the same user inside two hours. The seen-user record is updated before any of these
     * checks, so its times and IP move even when false is returned. An empty domain is accepted.
     */
    public boolean addUserToIP(CDevice device, BigInteger ip, String user, String domain, long time, boolean updateSeentime) {

        
        if (user==null || domain==null) return false;        
        if (user.isEmpty()) return false;
        
        // Builds the composite key, so user "user1" in domain "dom1" is stored as "user1___dom1".
        String key=user+"___"+domain;

        CUserSeen seenuser = getUserSeen(key, time);
        seenuser.update(time, ip);
        if (!usersToIP.containsKey(ip)) {
            usersToIP.put(ip, new CUserToIP(seenuser, time));
            return true;
        }
        // CUserSeen.user holds the composite key because getUserSeen creates entries from it, so
        // this compares user and domain together.
        if (!usersToIP.get(ip).seenuser.user.equals(key)) {
            usersToIP.put(ip, new CUserToIP(seenuser, time));
            return true;
        }
                        // Callers passing false refresh the mapping without moving its seentime.
                        if (updateSeentime) usersToIP.get(ip).seentime = time;
        // 1000*60*60*2 = 7,200,000 ms. With a save at 10:00, the same user again at 11:30 returns
        // false, and at 12:01 returns true and moves savetime to 12:01.
        if (usersToIP.get(ip).savetime < time - (1000 * 60 * 60 * 2)) {
            usersToIP.get(ip).savetime = time;
            return true;
        }
        return false;
    }

    public String getProxyUser() {
        return ros.proxyUser;
    }

    public int getProxyPort() {
        return ros.proxyPort;
    }

    public String getProxyServer() {
        return ros.proxyServer;
    }

    public String getProxyPassword() {
        return ros.proxyPassword;
    }

    public long getForensicsWindow() {
        return aforensicsWindow;
    }

    public int getMaxAllowedSeenIPs() {
        return maxAllowedSeenIPs;
    }
    
    /**
     * The mail queue is static, so every instance shares one queue. Vector's own synchronization
     * guards single operations, but not compound steps.
     * Static, so one queue is shared by every customer instance. It is drained by processMail
     * using this instance's mail settings.
     */
    public static final Vector<CMail> mailQueue = new Vector<CMail>(10);

    public long getForensicsWindow(BigInteger address) {
        if (devices.containsKey(address)) {
            return devices.get(address).getDeviceForensicsWindow();
        }
        return aforensicsWindow;
    }

    /**
     * Keyed by a long id; init() has the database manager load this customer's server subnets.
     */
    public ConcurrentHashMap<Long,CServerSubnets> serverSubnets = new ConcurrentHashMap<>();

    public ConcurrentHashMap<Long, CServerSubnets> getServerSubnets() {
        return serverSubnets;
    }

    public ConcurrentHashMap<BigInteger,CIPAddress> getAllIPs() {
        return allIPs;
    }
    /**
     * Counts, for each device address, how many seen-IP entries point at it across all known IPs.
     * IP A seen through devices D1 and D2 and IP B seen through D1 give {D1: 2, D2: 1}.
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

    /**
     * Class-of-service names used by getCOS when type is neither 1 nor 2; the shown code creates
     * it empty.
     */
    public ConcurrentHashMap<Integer, String> cosNames=new ConcurrentHashMap();
    /**
     * DSCP names used by getCOS for type 1; the constructor seeds the standard code points and
     * each dscp_<n> setting overwrites entry n.
     */
    public ConcurrentHashMap<Integer, String> dscpNames = new ConcurrentHashMap<>( );
    /**
     * IP precedence names 0 to 7 used by getCOS for type 2; the constructor replaces this map and
     * seeds it.
     */
    public ConcurrentHashMap<Integer, String> precedenceNames=new ConcurrentHashMap();
	/**
	 * Raw HashMap with no synchronization of its own; the constructor replaces it with a new empty
	 * one.
	 */
	public HashMap tempStorage = new HashMap();

    // Dataserver Stored
    // This ConcurrentHashMap contains all the devices we have found
    public ConcurrentHashMap<BigInteger, CDevice> devices; // a map of devices by address
    /**
     * Numeric customer id. It is part of table names such as allmaclocations_<id> and a bound
     * value in most queries here.
     */
    public int customerid;
    // All the MAC addresses we have seen
    public ConcurrentHashMap<Long, CMACAddress> allMACs;
    // All the IPs addresses we have seen
    public ConcurrentHashMap<BigInteger, CIPAddress> allIPs; // a map of ips
    /**
     * Created in the constructor with capacity maxAllowedSeenIPs and load factor 0.9.
     */
    public ConcurrentHashMap<BigInteger, CCAM> allcams;
    /**
     * Set by the constructor to one week before construction time.
     */
    long windowOldestSeen;
    

    public ConcurrentHashMap<Integer, String> getCosNames() {
        return cosNames;
    }

    public ConcurrentHashMap<Integer, String> getDscpNames() {
        return dscpNames;
    }
        
    // type 2: IP precedence, type 1: DSCP, otherwise CoS
    public String getCOS(int value,int type) {
        // getCOS(46, 1) gives "EF 46". An unnamed DSCP value such as 9 gives "Unknown:9 00001001".
        // The CoS branch falls back to "value bits" with no "Unknown:" prefix, so an unnamed 3
        // gives "3 00000011".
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
     * Renders only the lowest 8 bits, most significant first, and ignores higher bits: 46 gives
     * "00101110", and 300 (256 + 44) gives "00101100".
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
    
    /**
     * Returns the same field as getMaxAllowedSeenIPs.
     */
    public int getAllowedSeenIPs() {
        return maxAllowedSeenIPs;
    }

    /**
     * Needs a vendorName parameter and returns an empty list with a warning when it is absent.
     * Each MAC's vendor text from CROSUtils.getMacVendor must equal the parameter exactly, so
     * every MAC is scanned once.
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
     * Counts MACs per vendor text, optionally only for one named vendor, and returns the counts
     * sorted from most to fewest. Entries with equal counts keep HashMap order. Three MACs of
     * vendor X and one of vendor Y give [X=3, Y=1].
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


        // The comparator compares o2 with o1, which gives descending order by count.
        Collections.sort(list, (Map.Entry<String, Integer> o1, Map.Entry<String, Integer> o2) -> (o2.getValue()).compareTo(o1.getValue()));
        

        
        return list;
    }
    
    
    /**
     * Outer key is the attribute type index (0 to attributetypes.length-1), inner key is the
     * category id. Attribute loading relies on type 1 for devices, 2 for interfaces, 4 for MACs, 5
     * for IPs and 6 for users.
     */
    // Categories for Tags, once for IP Addresses and once for MACs
    public static ConcurrentHashMap<Integer, ConcurrentHashMap<Integer, CAttribCategory>> categories = new ConcurrentHashMap<>();
    /**
     * Same categories indexed by name per attribute type; a second category with the same name in
     * one type replaces the first here.
     */
    public static ConcurrentHashMap<Integer, ConcurrentHashMap<String, CAttribCategory>> categoriesByName = new ConcurrentHashMap<>();

    /**
     * Created in the constructor after flow objects and defined applications are loaded; getAppID
     * and getApplicationName rely on its applicationNames map.
     */
    public CStandardApplications standardApplications;

    /**
     * Only IP addresses are searched, and only when attribtype is -1 or 5; any other type returns
     * an empty list.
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
    
    /**
     * Goes through getMACAddress(long, false), so a MAC that is not yet known is created, may
     * raise a New MAC trigger and is written to the database.
     */
    public CMACAddress getMACAddress(String macAddress)
    {
        return getMACAddress(CROSUtils.macToLong(macAddress),false);
        
    }
    
    /**
     * A pure lookup: unlike getMACAddress(String), an unknown address returns null and nothing is
     * created.
     */
    public CIPAddress getIPAddress(String address)
    {
        return allIPs.get(CROSUtils.inet_atob(address));
        
    }

	/**
	 * Shared by every instance; each constructor call assigns it, and the static LDAP helpers use
	 * it as well.
	 */
	public static ROS ros;
	
	/**
	 * Creates and stores the MAC when it is missing. When not loading, it also raises the New MAC
	 * trigger if hasTrigger[9] is set and hands an insert for allmaclocations_<customerid> to the
	 * prepared runner. Loaders pass true so that rebuilding state from the database raises no
	 * events and writes no rows.
	 */
	public CMACAddress getMACAddress(long mac, boolean loading) {
		if (!allMACs.containsKey(mac)) {
			CMACAddress thismac = new CMACAddress(mac);
			allMACs.put(mac, thismac);
			long now = System.currentTimeMillis();
			if (!loading) {
				if (eventRunnerManager.hasTrigger[9])
					eventRunnerManager.addTrigger(now, ROS.triggertypesByName.get("New MAC"), new JSONObject().put("time", now)
						.put("timeH", CROSUtils.getDate(now)).put("mac", mac).put("macAddress", CROSUtils.longToMac(mac)));
				// The new row carries zeros for device, interface, ip and vlan fields and now as
				// both lastseen and firstseen; it is handed to preparedRunner.addPrepared rather
				// than run with executePrepared.
				ros.databaseManager.preparedRunner
						.addPrepared(
								"insert into allmaclocations_" + customerid + " (customerid,device,devicel2,ifindexl2,lastseenl2,mac,ip,vlan,ifindex,lastseen,firstseen) "
										+ "values (?,?,?,?,?,?,?,?,?,?,?)",
								new Object[] { customerid, 0, 0, 0, 0, mac, 0, 0, 0, (now), (now) });
			}
			return thismac;
		}

		return allMACs.get(mac);
	}

	/**
	 * Acts only when the IP is known and holds exactly this value in the category. The in-memory
	 * attribute is removed first and then the matching row of attributevalues_5 is deleted.
	 */
	private void removeIPAttrib(BigInteger ip,CAttribCategory category,String value) {
		if(! allIPs.containsKey(ip))
			return;
		CIPAddress thisip = allIPs.get(ip); 
		if(thisip.searchExact(category,value)) { 
			thisip.removeAttrib(category, value);
			log.debug(customerid+"\t"+category.id+"\t"+value+"\t"+0+"\t"+ip);
			ros.databaseManager.executePrepared(
					"delete from attributevalues_5 where customerid=? and key1=? and  attribcategory=? and  attribvalue=?",
					new Object[] { customerid, ip, category.id, value });
		}
	}

	/**
	 * Same as removeIPAttrib but for devices and the attributevalues_1 table; an unknown device
	 * does nothing.
	 */
	private void removeDeviceAttrib(BigInteger ip,CAttribCategory category,String value) {
		if(! devices.containsKey(ip))
			return;
		CDevice thisip = devices.get(ip); 
		if(thisip.searchExact(category,value)) { 
			thisip.removeAttrib(category, value);
			log.debug(customerid+"\t"+category+"\t"+value+"\t"+0+"\t"+ip);
			ros.databaseManager.executePrepared(
					"delete from attributevalues_1 where customerid=? and key1=? and  attribcategory=? and  attribvalue=?",
					new Object[] { customerid, ip, category.id, value });
		}
	}

	/**
	 * Interface variant: key2 in attributevalues_2 is the interface index, and the interface comes
	 * from the device's getInterface(index).
	 */
	private void removeInterfaceAttrib(BigInteger ip,int index,CAttribCategory category,String value) {
		if(! devices.containsKey(ip))
			return;
		CDevice thisip = devices.get(ip); 
		CInterface ifindex = thisip.getInterface(index);
		if(ifindex.searchExact(category,value)) { 
			ifindex.removeAttrib(category, value);
			log.debug(customerid+"\t"+category.id+"\t"+value+"\t"+0+"\t"+ip+"\t"+index);
			ros.databaseManager.executePrepared(
					"delete from attributevalues_2 where customerid=? and key1=? and key2=? and  attribcategory=? and  attribvalue=?",
					new Object[] { customerid, ip, index, category.id, value });
		}
	}

	/**
	 * User variant: the in-memory key joins user and domain with "___", while attributevalues_6
	 * keeps them in key1 and key2.
	 */
	private void removeUserAttrib(String key1,String key2,CAttribCategory category,String value) {
		if(! allUsers.containsKey(key1 +"___"+ key2))
			return;
		CUserSeen seenuser = allUsers.get(key1 +"___"+ key2); 
		if(seenuser.searchExact(category,value)) { 
			seenuser.removeAttrib(category, value);
			log.debug(customerid+"\t"+category.id+"\t"+value+"\t"+0+"\t"+key1+"\t"+key2);
			ros.databaseManager.executePrepared(
					"delete from attributevalues_6 where customerid=? and key1=? and key2=? and  attribcategory=? and  attribvalue=?",
					new Object[] { customerid, key1, key2, category.id, value });
		}
	}
	/**
	 * MAC variant using attributevalues_4. It fetches the MAC through getMACAddress(mac, false),
	 * so an unknown MAC is created, triggered and inserted before the value check.
	 */
	private void removeAttrib(long mac,CAttribCategory category,String value) {
		CMACAddress thismac = getMACAddress(mac,false);
		if(thismac.searchExact(category,value)) { 
			thismac.removeAttrib(category, value);
			log.debug(customerid+"\t"+category.id+"\t"+value+"\t"+0+"\t"+mac);
			ros.databaseManager.executePrepared(
					"delete from attributevalues_4 where customerid=? and key1=? and  attribcategory=? and  attribvalue=?",
					new Object[] { customerid, mac, category.id, value });
		}
	}

	/**
	 * MAC 0 is refused. When the value is not yet present, the database rows for this category and
	 * MAC are deleted, the attribute is added in memory, and a tab-separated row is appended to
	 * the buffered attributevalues_4 table. A refused append raises a system alert through
	 * ROS.customerData.
	 */
	public void addAttrib(long mac,CAttribCategory category,String value) {
		if(mac==0){
			log.warn("Can't addAttrib on 0 entry");
			return;
			}
		CMACAddress thismac = getMACAddress(mac,false);
		if(! thismac.searchExact(category,value)) {
			// Clears every stored value for this MAC in this category before the new row is
			// buffered; the IP, device, interface and user variants do not run this delete here
			// and only pass the statement to addAttrib.
			ros.databaseManager.executePrepared("delete from attributevalues_4"
					+ " where attribcategory=? and key1=?",new Object[] { category.id, mac });
			thismac.addAttrib(category, value,
					"delete from attributevalues_4 where attribcategory=? and key1=?",
					new Object[] { category.id, mac }, ros);
			log.debug(customerid+"\t"+category+"\t"+value+"\t"+0+"\t"+mac);
			// Row layout is customerid, category id, value, 0, key. A MAC 5 tagged with value "x"
			// in category 3 for customer 0 becomes "0\t3\tx\t0\t5\n".
			if(!ros.databaseManager.getSavedTable( "attributevalues_4", null, true, 0)
					.myvector.addLimited((customerid + "\t" + category.id + "\t" + value + "\t" + 0 + "\t" + mac+"\n").getBytes()))
					ROS.customerData.systemAlert("Dropping rows on table attributevalues_4");
	}
	}

		/**
		 * Same as the four-argument form with replace false.
		 */
		public void addIPAttrib(BigInteger ip,CAttribCategory category,String value) {
			addIPAttrib(ip,category,value,false);
		}
	/**
	 * Zero is refused. Unlike the device, interface and user variants, an unknown IP is created
	 * here so it can carry the attribute. The value is added only when not already present, and
	 * the row is appended to the buffered attributevalues_5 table.
	 */
	public void addIPAttrib(BigInteger ip,CAttribCategory category,String value,boolean replace) {
		if(ip.equals(BigInteger.ZERO)){
			log.warn("Can't addAttrib on 0 entry " + replace);
			return;
		}
		CIPAddress thisip;
		if(! allIPs.containsKey(ip)) {
			thisip = new CIPAddress(ip);
			allIPs.put(ip, thisip);
		} else
		 thisip = allIPs.get(ip); 
		if(! thisip.searchExact(category,value)) {
			thisip.addAttrib(category, value,"delete from attributevalues_5 where attribcategory=? and key1=?",new Object[]{category.id,ip},ros);
			
			if(!ros.databaseManager.getSavedTable( "attributevalues_5", null, true, 0)
					.myvector.addLimited((customerid + "\t" + category.id + "\t" + value + "\t" + 0 + "\t" + ip+"\n").getBytes()))
					ROS.customerData.systemAlert("Dropping rows on table attributevalues_5");
		}
	}

	/**
	 * Only an existing device gets the attribute; an unknown address is ignored without a warning.
	 */
	public void addDeviceAttrib(BigInteger ip,CAttribCategory category,String value) {
		if(ip.equals(BigInteger.ZERO)){
			log.warn("Can't addAttrib on 0 entry");
			return;
		}
		if(devices.containsKey(ip)){ 
			CDevice thisip = devices.get(ip); 
		if(! thisip.searchExact(category,value)){
			thisip.addAttrib(category, value,"delete from attributevalues_1 where attribcategory=? and key1=?",new Object[]{category.id, ip},ros);
		log.debug(customerid+"\t"+category.id+"\t"+value+"\t"+0+"\t"+ip);
		if(!ros.databaseManager.getSavedTable( "attributevalues_1", null, true, 0)
				.myvector.addLimited((customerid + "\t" + category.id + "\t" + value + "\t" + 0 + "\t" + ip+"\n").getBytes()))
				ROS.customerData.systemAlert("Dropping rows on table attributevalues_1");
		}}
	}
	/**
	 * Only an existing device is used; the interface comes from getInterface(index), and the
	 * buffered row carries the index as a sixth column.
	 */
	public void addInterfaceAttrib(BigInteger ip, int index,CAttribCategory category,String value) {
		if(ip.equals(BigInteger.ZERO)){
			log.warn("Can't addAttrib on 0 entry");
			return;
		}
		if(devices.containsKey(ip)){ 
			CDevice thisip = devices.get(ip); 
			CInterface ifindex = thisip.getInterface(index);
		if(! ifindex.searchExact(category,value)){
			ifindex.addAttrib(category, value,"delete from attributevalues_2 where attribcategory=? and key1=? and key2=?",new Object[]{category.id, ip,index},ros);
		log.debug(customerid+"\t"+category.id+"\t"+value+"\t"+0+"\t"+ip+"\t"+index);
		if(!ros.databaseManager.getSavedTable( "attributevalues_2", null, true, 0)
				.myvector.addLimited((customerid + "\t" + category.id + "\t" + value + "\t" + 0 + "\t" + ip + "\t" + index+"\n").getBytes()))
				ROS.customerData.systemAlert("Dropping rows on table attributevalues_2");
		}}
	}
	/**
	 * Needs the user already present under "key1___key2"; unlike the other add helpers there is no
	 * zero check.
	 */
	public void addUserAttrib(String key1,String key2,CAttribCategory category,String value) {
		if(allUsers.containsKey(key1 +"___"+ key2)){ 
			CUserSeen thisip = allUsers.get(key1 +"___"+ key2);
		if(! thisip.searchExact(category,value)){
			thisip.addAttrib(category, value,"delete from attributevalues_6 where attribcategory=? and key1=? and key2=?",new Object[]{category.id, key1,key2},ros);
		log.debug(customerid+"\t"+category.id+"\t"+value+"\t"+0+"\t"+key1+"\t"+key2);
		if(!ros.databaseManager.getSavedTable( "attributevalues_6", null, true, 0)
				.myvector.addLimited((customerid + "\t" + category.id + "\t" + value + "\t" + 0 + "\t" + key1 + "\t" + key2+"\n").getBytes()))
					ROS.customerData.systemAlert("Dropping rows on table attributevalues_6");
		}}
	}
	

	/**
	 * Linear scan of all server subnets. The first one whose match(add, port) is true is returned,
	 * in map iteration order; null means none matched.
	 */
	CServerSubnets getServerSubnet(BigInteger add, int port) {
		for (Map.Entry<Long, CServerSubnets> e : serverSubnets.entrySet()) {
			CServerSubnets subnet = e.getValue();
			if (subnet.match(add, port))
				return subnet;
		}
		return null;
	}

	public ConcurrentHashMap<Long, CMACAddress> getAllMACs() {
		return allMACs;
	}

	/**
	 * Groups MACs by vendor name, trying every prefix length in CROSUtils.macVendorsprefixed from
	 * the largest key down. A MAC that matches at several lengths is counted once for each match.
	 * A MAC that matches none is counted under its own first six hex digits, rendered by
	 * longToMac.
	 */
	public HashMap<String, Long> getAllMACsGrouped() {
		HashMap<String, Long> newh = new HashMap<String, Long>();
		Enumeration<Long> e = allMACs.keys();
		while (e.hasMoreElements()) {
			boolean found = false;
			long thisMac = e.nextElement().longValue();
			for (int i : CROSUtils.macVendorsprefixed.descendingKeySet()) {
				HashMap<Long, String> h = CROSUtils.macVendorsprefixed.get(i);
				// value is 16 raised to the number of hex digits to drop, so mac - mac % value
				// keeps the first i of 12 hex digits. For i = 6, value = 16,777,216, and
				// 0x001A2B3C4D5E becomes 0x001A2B000000.
				long value = (long) Math.pow(16, 12 - i);
				if (h.containsKey(thisMac - thisMac % value)) {
					found = true;
					String name = h.get(thisMac - thisMac % value);
					if (newh.containsKey(name))
						newh.put(name, newh.get(name) + 1);
					else
						newh.put(name, 1l);
				}

			}
			if (!found) {
				String name = CROSUtils.longToMac(thisMac - thisMac % ((long) Math.pow(16, 6)));

				if (newh.containsKey(name))
					newh.put(name, newh.get(name) + 1);
				else
					newh.put(name, 1l);
			}

		}

		return newh;
	}

	public ConcurrentHashMap<BigInteger, CDevice> getDevices() {
		return devices;
	}
	

	public CStandardApplications getStandardApplications() {
		return standardApplications;
	}

	public Hashtable<String, Hashtable<Integer, String>> getCustomerSettings() {
		return customerSettings;
	}

	public CDNSCache getDnsCache() {
		return dnsCache;
	}

	/**
	 * Setting key mapped to a table of database row id and stored text. Keys such as snmpsettings
	 * hold several rows; single-value keys hold one.
	 */
	public Hashtable<String, Hashtable<Integer, String>> customerSettings;

	// Cache for DNS lookups
	public CDNSCache dnsCache;

	/**
	 * Created in the constructor after the data loads and run on its own thread. Until then it is
	 * null, which is why the loaders avoid paths that raise triggers.
	 */
	public CEventRunnerManager eventRunnerManager;
	/**
	 * Firewall application name to generated id; fwEventCodesToAppIDsByID holds the reverse, and
	 * addFWEventToAppid keeps the two in step.
	 */
	public ConcurrentHashMap<String, Integer> fwEventCodesToAppIDs;
	public ConcurrentHashMap<Integer, String> fwEventCodesToAppIDsByID;
	
	/**
	 * Last generated firewall application id; loadFWHash sets it to the largest stored id.
	 */
	AtomicInteger FWEventToAppid;
	
	public AtomicInteger getFWEventToAppid(){return FWEventToAppid;}
	
	public ConcurrentHashMap<String, Integer> getFwEventCodesToAppIDs() {
		return fwEventCodesToAppIDs;
	}

	public ConcurrentHashMap<Integer, String> getFwEventCodesToAppIDsByID() {
		return fwEventCodesToAppIDsByID;
	}

	
	/**
	 * Returns the existing id for a known name; otherwise it takes the next counter value, stores
	 * both directions and hands an insert for fwextcodestoappids to the prepared runner. Ids start
	 * at 16,777,216, one above 255*65536 + 65535 = 16,777,215, the largest protocol-and-port id,
	 * so getApplicationName can tell the two apart.
	 */
	public int addFWEventToAppid(String name){
		if(! fwEventCodesToAppIDs.containsKey(name))
			{
			int a= FWEventToAppid.incrementAndGet();
			// first generated id starts at 16777216
			if(a==1)
				{a=16777216;FWEventToAppid.set(a);}
			// Both maps are written so that name to id (here) and id to name (getApplicationName)
			// agree.
			fwEventCodesToAppIDs.put(name, a);	
			fwEventCodesToAppIDsByID.put(a,name);
			ros.databaseManager.preparedRunner.addPrepared("insert into fwextcodestoappids  (id,display) values (?,?)", new Object[]{a,name});
			return a;
		} 
		return fwEventCodesToAppIDs.get(name);
	}
	
	/**
	 * Loads this customer's event and exit code texts, then the firewall application ids. The
	 * application ids are read in ascending order so the counter ends at the largest id, and a
	 * name "None" with id 0 is added to the name map only.
	 */
	private void loadFWHash() {
		log.warn("loadFWHash");
		Vector v = ros.databaseManager.getVectorFromDBprepared("select id,display from fwevent where customerid=?",new Object[]{customerid});
		for(int i=0;i<v.size();i++){
			Object[] o = (Object[]) v.elementAt(i);
			fwEventCodes.put(((Number)o[0]).intValue(), (String)o[1]);
		}
		log.warn("loadFWHash done "+v.size()+" fwevent");
		v = ros.databaseManager.getVectorFromDBprepared("select id,display from fwextcode where customerid=?",new Object[]{customerid});
		for(int i=0;i<v.size();i++){
			Object[] o = (Object[]) v.elementAt(i);
			fwExitCodes.put(((Number)o[0]).intValue(), (String)o[1]);
		}
		log.warn("loadFWHash done "+v.size()+" fwevent");

		// Deletes stored ids outside 0 to 33,554,431 (2^25 - 1) before loading; this delete is not
		// limited to one customer.
		ros.databaseManager.executePrepared("delete from fwextcodestoappids where id<0 or id > ?", new Object[]{33554431 } );
		v = ros.databaseManager.getVectorFromDBprepared("select id,display from fwextcodestoappids order by id asc",null);
		for(int i=0;i<v.size();i++){
			Object[] o = (Object[]) v.elementAt(i);
			fwEventCodesToAppIDs.put((String)o[1], ((Number)o[0]).intValue());
			fwEventCodesToAppIDsByID.put(((Number)o[0]).intValue(), (String)o[1]);
			// Set on every row; with ascending order the last row leaves the counter at the
			// maximum, and an empty table leaves it at 0, so the first new id becomes 16,777,216.
			FWEventToAppid.set(((Number)o[0]).intValue());
		}
		fwEventCodesToAppIDs.put("None", 0);

		log.warn("loadFWHash done "+v.size()+" fwextcodestoappids");

	}
	/**
	 * Reverse lookup by exact text with a linear scan; returns -1 when no code has that text.
	 */
	public int getFwEventCodes(String string) {
		for (Map.Entry<Integer, String> e:fwEventCodes.entrySet()){
			if(e.getValue().equals(string))
				return e.getKey();
		}
		return -1;
	}
	/**
	 * Same reverse lookup for exit codes; -1 when absent.
	 */
	public int getFwExitCodes(String string) {
		for (Map.Entry<Integer, String> e:fwExitCodes.entrySet()){
			if(e.getValue().equals(string))
				return e.getKey();
		}
		return -1;
	}
	
	public String toString(){
	
		return "CCustomerData:"+customerid;
		
	}
	
	
	// Email settings
	boolean mailEnabled;
	/**
	 * These mail fields are set by setValues from the mail* keys; the constructor defaults are
	 * disabled, empty strings and port 25.
	 */
	String mailFrom;
	String mailTo;
	boolean mailTLS;
	String mailUser;
	String mailPass;
	String mailServer;
	int mailPort;
	
	/**
	 * Time from which checkCleanIPs measures the window of IPs to keep; set to construction time
	 * and moved back by each pruning pass.
	 */
	public long lastClean = System.currentTimeMillis();
	public long allowedIPSWindow = 900000; // 15 minutes
	/**
	 * Floor for the pruning window in checkCleanIPs: 60,000 ms, one minute.
	 */
	public long minAllowedIPSWindow = 60000;
	/**
	 * Window last used by checkCleanIPs, exposed through getCheckCleanIPsDiff.
	 */
	long checkCleanIPsDiff = 0;
	
	/**
	 * Order is rank order. profile() tries profilers front to back and the first whose entry
	 * matches decides, so the swap and move methods change matching and save the new positions as
	 * ranks.
	 */
	public Vector <CProfiler> profilers;
	/**
	 * Defined applications have negative ids; getApplicationName resolves a negative id by
	 * scanning this list.
	 */
	public Vector<CDefinedApplication> definedApplications;

	// profiling matchers
	public Hashtable <Integer, CProfileBase> flowObjects;

	/**
	 * named data stores, created on first access
	 */
	public HashMap <String, HashMap>DataStores;
	
	
	/**
	 * Handed by reference to every syslog parser thread, so it is cleared in place rather than
	 * replaced.
	 */
	public Vector<CSyslogException> syslogExceptions;
    /**
     * Set to 0 here and in the constructor.
     */
    int syslogpos = 0;
	
	/**
	 * Alert text mapped to the time it was last queued; systemAlert uses it to send the same text
	 * at most once every four hours. It is a plain HashMap.
	 */
	HashMap<String,Long> alertedTimes;


	/**
	 * Order matters here. ros is assigned before the loaders because each reaches the database
	 * through it. Tables are created before loadMACs reads allmaclocations_<id>. Categories load
	 * before attributes because loadAttributes looks categories up by type. Flow objects load
	 * before defined applications, which skip rows whose flow object is missing. Parser rules load
	 * after the syslog exception list exists, because the threads receive it.
	 */
	CCustomerData(int customerid,ROS rosServer){
		// Replaces the map created by the field initializer and seeds IP precedence names 0 to 7.
		precedenceNames = new ConcurrentHashMap<Integer, String>();
		precedenceNames.put(0,"Routine 0");
		precedenceNames.put(1,"Priority 1");
		precedenceNames.put(2,"Immediate 2");
		precedenceNames.put(3,"Flash 3");
		precedenceNames.put(4,"Flash Override 4");
		precedenceNames.put(5,"Critical 5");
		precedenceNames.put(6,"Internetwork Control 6");
		precedenceNames.put(7,"Network Control 7");

		// Seeds standard DSCP names keyed by their code point, such as 46 for EF; any dscp_<n>
		// setting applied later overwrites entry n.
		dscpNames = new ConcurrentHashMap<Integer, String>();
		dscpNames.put(0,"BE 0");
		dscpNames.put(8,"CS1 8");
		dscpNames.put(10,"AF11 10");
		dscpNames.put(12,"AF12 12");
		dscpNames.put(14,"AF13 14");
		dscpNames.put(16,"CS2 16");
		dscpNames.put(18,"AF21 18");
		dscpNames.put(20,"AF22 20");
		dscpNames.put(22,"AF23 22");
		dscpNames.put(24,"CS3 24");
		dscpNames.put(26,"AF31 26");
		dscpNames.put(28,"AF32 28");
		dscpNames.put(30,"AF33 30");
		dscpNames.put(32,"CS4 32");
		dscpNames.put(34,"AF41 34");
		dscpNames.put(36,"AF42 36");
		dscpNames.put(38,"AF43 38");
		dscpNames.put(40,"CS5 40");
		dscpNames.put(46,"EF 46");
		dscpNames.put(48,"CS6 48");
		dscpNames.put(56,"CS7 56");

		tempStorage = new HashMap();
		devices = new ConcurrentHashMap<BigInteger,CDevice>();
		allMACs = new ConcurrentHashMap<Long,CMACAddress>();
		// Sized from maxAllowedSeenIPs before any setting is applied, so the 300,000 start value
		// sets the initial capacity.
		allIPs = new ConcurrentHashMap<BigInteger,CIPAddress>(maxAllowedSeenIPs);
		allcams = new ConcurrentHashMap<BigInteger,CCAM>(maxAllowedSeenIPs, 0.9F);
		windowOldestSeen = System.currentTimeMillis()-604800000; // 1 week
		customerSettings = new Hashtable<String,Hashtable<Integer,String>>();
		fwExitCodes=new ConcurrentHashMap<Integer, String>();
		fwEventCodes=new ConcurrentHashMap<Integer, String>();
		fwEventCodesToAppIDs=new ConcurrentHashMap<String, Integer>();
		fwEventCodesToAppIDsByID=new ConcurrentHashMap<Integer, String>();
		FWEventToAppid = new AtomicInteger();

		mailEnabled=false;
		mailFrom = "";
		mailTo="";
		mailTLS=false;
		mailUser="";
		mailPass="";
		mailServer="";
		mailPort=25;
		
		// Repeats the field initializers: 15*60*1000 = 900,000 ms and 1*60*1000 = 60,000 ms.
		lastClean = System.currentTimeMillis();
		allowedIPSWindow = 15*60*1000; // 15 minutes
		minAllowedIPSWindow = 1*60*1000;
		
		checkCleanIPsDiff = 0;
		
		interfaceLists = new ConcurrentHashMap<Integer,CInterfaceList>();

		profilers = new Vector<CProfiler>();
		definedApplications = new Vector<CDefinedApplication>();
		flowObjects = new Hashtable<Integer,CProfileBase>();
				
		DataStores = new HashMap<String,HashMap>();

		syslogExceptions = new Vector<CSyslogException>();
		
		syslogpos = 0;
		
		alertedTimes = new HashMap<String,Long>();
		
		log.debug("New CCustomerData:"+customerid);
		this.customerid = customerid;
		// Assigns the static field, so every instance, including ones built earlier, now uses this
		// ROS instance.
		ros = rosServer;
		
		// Code 0 is "None"; 1001 to 1004 are flow-denied reasons, and 2001 to 2106 are connection
		// teardown reasons in a fixed order.
		fwExitCodes.put(0, "None");
		// FW exit codes
		fwExitCodes.put(1001, "Flow Denied In ACL");
		fwExitCodes.put(1002, "Flow Denied Out ACL");
		fwExitCodes.put(1003, "Flow Denied To Device");
		fwExitCodes.put(1004, "Flow Denied No Syn");
		fwExitCodes.put(2001, "tunnel-torn-down");
		fwExitCodes.put(2002, "no-ipv6-ipsec");
		fwExitCodes.put(2003, "tunnel-pending");
		fwExitCodes.put(2004, "need-ike");
		fwExitCodes.put(2005, "vpn-handle-error");
		fwExitCodes.put(2006, "vpn-handle-not-found");
		fwExitCodes.put(2007, "ipsec-spoof-detect");
		fwExitCodes.put(2008, "svc-spoof-detect");
		fwExitCodes.put(2009, "svc-failover");
		fwExitCodes.put(2010, "svc-replacement-conn");
		fwExitCodes.put(2011, "ipsec-selector-failure");
		fwExitCodes.put(2012, "vpn-context-expired");
		fwExitCodes.put(2013, "vpn-lock-error");
		fwExitCodes.put(2014, "vpn-reclassify_failed");
		fwExitCodes.put(2015, "out-of-memory");
		fwExitCodes.put(2016, "parent-closed");
		fwExitCodes.put(2017, "closed-by-inspection");
		fwExitCodes.put(2018, "fo-primary-closed");
		fwExitCodes.put(2019, "fo-standby");
		fwExitCodes.put(2020, "fo_rep_err");
		fwExitCodes.put(2021, "loopback");
		fwExitCodes.put(2022, "acl-drop");
		fwExitCodes.put(2023, "pinhole-timeout");
		fwExitCodes.put(2024, "host-removed");
		fwExitCodes.put(2025, "xlate-removed");
		fwExitCodes.put(2026, "connection-timeout");
		fwExitCodes.put(2027, "conn-limit-exceeded");
		fwExitCodes.put(2028, "tcp-fins");
		fwExitCodes.put(2029, "syn-timeout");
		fwExitCodes.put(2030, "fin-timeout");
		fwExitCodes.put(2031, "reset-in");
		fwExitCodes.put(2032, "reset-out");
		fwExitCodes.put(2033, "reset-appliance");
		fwExitCodes.put(2034, "recurse");
		fwExitCodes.put(2035, "tcp-intecept-no-response");
		fwExitCodes.put(2036, "tcp-intercept-unexpected");
		fwExitCodes.put(2037, "tcpnorm-rexmit-bad");
		fwExitCodes.put(2038, "tcpnorm-win-variation");
		fwExitCodes.put(2039, "tcpnorm-invalid-syn");
		fwExitCodes.put(2040, "mcast-intrf-removed");
		fwExitCodes.put(2041, "mcast-entry-removed");
		fwExitCodes.put(2042, "tcp-intercept-kill");
		fwExitCodes.put(2043, "audit-failure");
		fwExitCodes.put(2044, "cxsc-request");
		fwExitCodes.put(2045, "cxsc-fail-close");
		fwExitCodes.put(2046, "reset-by-cx");
		fwExitCodes.put(2047, "ips-request");
		fwExitCodes.put(2048, "ips-fail-close");
		fwExitCodes.put(2049, "ips-license-disabled-fail-close");
		fwExitCodes.put(2050, "reinject-punt");
		fwExitCodes.put(2051, "shunned");
		fwExitCodes.put(2052, "host-limit");
		fwExitCodes.put(2053, "nat-failed");
		fwExitCodes.put(2054, "nat-rpf-failed");
		fwExitCodes.put(2055, "inspect-fail");
		fwExitCodes.put(2056, "no-inspect");
		fwExitCodes.put(2057, "reset-by-ips");
		fwExitCodes.put(2058, "flow-reclaimed");
		fwExitCodes.put(2059, "non_tcp_syn");
		fwExitCodes.put(2060, "rm-xlate-limit");
		fwExitCodes.put(2061, "rm-host-limit");
		fwExitCodes.put(2062, "rm-inspect-rate-limit");
		fwExitCodes.put(2063, "tcpmod-connect-clash");
		fwExitCodes.put(2064, "ssm-app-request");
		fwExitCodes.put(2065, "ssm-app-fail");
		fwExitCodes.put(2066, "ssm-app-incompetent");
		fwExitCodes.put(2067, "ssl-bad-record-detect");
		fwExitCodes.put(2068, "ssl-handshake-failed");
		fwExitCodes.put(2069, "dtls-hello-close");
		fwExitCodes.put(2070, "ssl-malloc-error");
		fwExitCodes.put(2071, "ctm-crypto-request-error");
		fwExitCodes.put(2072, "ssl-record-decrypt-error");
		fwExitCodes.put(2073, "np-socket-conn-not-accepted");
		fwExitCodes.put(2074, "np-socket-failure");
		fwExitCodes.put(2075, "np-socket-relay-failure");
		fwExitCodes.put(2076, "np-socket-data-move-failure");
		fwExitCodes.put(2077, "np-socket-new-conn-failure");
		fwExitCodes.put(2078, "np-socket-transport-closed");
		fwExitCodes.put(2079, "np-socket-block-conv-failure");
		fwExitCodes.put(2080, "ssl-received-close-alert");
		fwExitCodes.put(2081, "children-limit");
		fwExitCodes.put(2082, "tracer-flow");
		fwExitCodes.put(2083, "sp-looping-address");
		fwExitCodes.put(2084, "no-adjacency");
		fwExitCodes.put(2085, "np-midpath-service-failure");
		fwExitCodes.put(2086, "np-midpath-cp-event-failure");
		fwExitCodes.put(2087, "np-context-removed");
		fwExitCodes.put(2088, "fover-idle-timeout");
		fwExitCodes.put(2089, "dynamic-filter");
		fwExitCodes.put(2090, "route-change");
		fwExitCodes.put(2091, "svc-selector-failure");
		fwExitCodes.put(2092, "svc-conn-timer-cb-fail");
		fwExitCodes.put(2093, "svc-udp-conn-timer-cb-fail");
		fwExitCodes.put(2094, "nat64/46-conversion-fail");
		fwExitCodes.put(2095, "cluster-cflow-clu-closed");
		fwExitCodes.put(2096, "cluster-cflow-clu-timeout");
		fwExitCodes.put(2097, "cluster-redirect");
		fwExitCodes.put(2098, "cluster-drop-on-slave");
		fwExitCodes.put(2099, "cluster-director-change");
		fwExitCodes.put(2100, "cluster-mcast-owner-change");
		fwExitCodes.put(2101, "cluster-convert-to-dirbak");
		fwExitCodes.put(2102, "inspect-scansafe-server-not-reachable");
		fwExitCodes.put(2103, "cluster-director-closed");
		fwExitCodes.put(2104, "cluster-pinhole-master-change");
		fwExitCodes.put(2105, "cluster-parent-owner-left");
		fwExitCodes.put(2106, "cluster-ctp-punt-channel-missing");
		// Firewall event codes 0 to 5; loadFWHash can add to or overwrite them from the fwevent
		// table.
		fwEventCodes.put(0, "None");
		fwEventCodes.put(1, "Flow Created");
		fwEventCodes.put(2, "Flow Deleted");
		fwEventCodes.put(3, "Flow Denied");
		fwEventCodes.put(4, "Flow Alert");
		fwEventCodes.put(5, "Flow Updated");

		// Stored codes are loaded after seeding, so a stored text for the same code replaces the
		// seeded one.
		loadFWHash();
		dnsCache = new CDNSCache(ros);
		createTables();
		// Prepared vectors must exist before anything hands rows to them; getMACAddress hands its
		// inserts to the runner under the allmaclocations_<id> name.
		ros.databaseManager.preparedRunner.createPreparedVector("alliplocations__"+customerid);
		ros.databaseManager.preparedRunner.createPreparedVector("allmaclocations_"+customerid);
		loadCustomerSettings();
		loadCategories();
		// MACs load before devices. loadMACs calls addIPAddress, which raises a New IP trigger
		// only for a known device; with no devices loaded yet that branch never reaches
		// eventRunnerManager, which is still null.
		loadMACs();
		loadDevices();
		loadSeenUsers();
		loadSeenIPS();
		loadAttributes();
		loadFlowObjects();
		loadDefinedApplication();
		// Built after flow objects and defined applications are loaded.
		standardApplications = new CStandardApplications(this);
		
		eventRunnerManager = new CEventRunnerManager(this);
		// The manager is initialized before its thread starts; addDevice, getMACAddress and
		// addIPAddress consult it once construction is done.
		eventRunnerManager.init();
		Thread er = new Thread(eventRunnerManager);
		er.setName("eventRunnerManager"+customerid);
		er.start();

		loadProfilers();
		loadAllParserRules();
		// The parser threads started by loadAllParserRules already hold this list, so it is
		// cleared in place and not replaced.
		syslogExceptions.clear();
		
		// Built-in list id 1 covers all interfaces; a stored filter with id 1 loaded next would
		// replace it in the map.
		CInterfaceList allil = new CInterfaceList(this,1,"All Interfaces",new JSONObject(),"script",System.currentTimeMillis());
		interfaceLists.put(allil.id, allil);
		
		loadInterfaceFilters();
		
	}

	public ConcurrentHashMap<Integer,CInterfaceList> getInterfaceLists(){
		return interfaceLists;
	}


	/**
	 * Creates, stores and returns a device for an unknown address; a known address returns the
	 * stored device. When not loading, a New Device event is raised only after the first 600,000
	 * ms (ten minutes) since ros.startTime, and the device is saved in both cases. Loaders pass
	 * true so that rebuilding from the database neither raises events nor saves.
	 */
	CDevice addDevice(int uniqueid,BigInteger add,boolean loading){
		if(!devices.containsKey(add)){
			long now = 0;
			log.warn("Adding new device uniqueid:"+uniqueid+" add:"+CROSUtils.inet_btoa(add)+" loading:"+loading);
			CDevice dev = new CDevice(this,uniqueid,add);
			devices.put(add,dev);
			now = CROSUtils.now();
			if(!loading){

				if(now-ros.startTime>600000){
					JSONObject fd = new JSONObject();
					fd.put("Eventer",CROSUtils.inet_btoa(add));
					fd.put("eventname","New Device");
					// The event goes through ROS.customerData, not this instance. On Postgres the
					// table name gets the start of the events window: with a window of 3,600,000
					// and now = 7,250,000 the table is events_7200000. The row prefix carries
					// event type -201, source type 0 and the device address, and the suffix sets
					// confidence and severity to 100.
					ROS.customerData.addDNSToEventAndSubmit(now,ROS.triggertypesByName.get("New Device"),fd,"events"+(ROS.isPostgres?"_"+(now-(now%ROS.eventsWindow)):"")+"(customerid,device,firstseen,eventtype,eventsrctype,eventsrc,message,datatype,data,datasource,category,confidence,severity,target)",null,false,ROS.eventsWindow,"0\t"+add+"\t"+now+"\t"+(-201)+"\t"+(0)+"\t"+CROSUtils.inet_btoa(add)+"\tNew Device "+CROSUtils.inet_btoa(add)+"\t1\t","\t"+CROSUtils.inet_btoa(add)+"\t"+CROSUtils.inet_btoa(add)+"\t"+(100)+"\t"+(100)+"\t"+CROSUtils.inet_btoa(add)+"\n");
				}

				dev.save();
			}

			return dev;
		}
		return devices.get(add);
	}

	/**
	 * Finds a device by a linear scan over all devices, so the cost grows with the device count.
	 * Returns null when no device has that id.
	 */
	public CDevice getDevice(int uniqueid){
		CDevice device = null;
		Iterator<CDevice> elements = devices.values().iterator();
		while (elements.hasNext()){
			device = elements.next();
			if(device.uniquedeviceid==uniqueid){
				return device;
			}
		}
		return null;
	}

	/**
	 * Unlike getDevice(BigInteger), this never returns null: a missing device is created with an
	 * id from ros.getUniqueDeviceID.
	 */
	public CDevice getDevice(BigInteger add,int version){
		if(!devices.containsKey(add)){
			// addDevice raises the New Device event
			return addDevice(ros.getUniqueDeviceID(this.customerid, add),add,false);
		}
		return devices.get(add);
	}

	/**
	 * Makes sure the device exists, records the flow export version at now, and returns whatever
	 * addNetflowVersion returns.
	 */
	CDevice getDevice(BigInteger add,int version,long now){
		return getDevice(add,version).addNetflowVersion(version, now);
	}
	
	/**
	 * Rows come ordered by mac and then newest lastseen first, and each row overwrites the MAC's
	 * fields. The fields therefore end with the values of the MAC's last row in that order, while
	 * hasBeenSeenOnL3 is called for every row so each location is recorded. Rows with a zero IP do
	 * not create an IP entry.
	 */
	private void loadMACs(){
		Vector v = ros.databaseManager.getVectorFromDBprepared("select device,mac,ip,vlan,ifindex,lastseen,devicel2,ifindexl2,lastseenl2,firstseen from allmaclocations_"+customerid+" where customerid=? order by mac,lastseen desc",new Object[]{customerid});
		CMACAddress mac;
		long now = System.currentTimeMillis();
		for(int i=0;i<v.size();i++){
			Object[] o = (Object[])v.elementAt(i);
			// Passes loading = true so that rebuilding MACs from the table raises no trigger and
			// inserts no row.
			mac = getMACAddress((Long)o[1],true);
			mac.lastSeenip = ((BigDecimal)o[2]).toBigInteger();
			mac.lastSeenL3Device = ((BigDecimal)o[0]).toBigInteger();
			mac.lastSeenL3Time=(Long)o[5];
			mac.lastSeenL2Device = ((BigDecimal)o[6]).toBigInteger();
			mac.lastSeenL2Time=(Long)o[8];
			mac.lastSeenL3Ifindex = ((Number)o[4]).intValue();
			mac.lastSeenL2Ifindex = ((Number)o[7]).intValue();
			mac.firstseen = (Long)o[9];
			mac.vlan = ((Number)o[3]).intValue();
			// The last argument is true, the loading flag, so this replay of a stored location is
			// not written back.
			mac.hasBeenSeenOnL3(customerid,mac.lastSeenL3Device, mac.lastSeenip, mac.lastSeenL3Ifindex, mac.lastSeenL3Time,ros.databaseManager,true);
			allMACs.put(mac.macAddress, mac);
			if(mac.lastSeenip.compareTo(BigInteger.ZERO)!=0){
				// The IP's lastSeen is set to load time now, while updateL3 receives the stored
				// layer-3 time.
				CIPAddress thisip = addIPAddress(mac.lastSeenL3Device,mac.lastSeenL3Ifindex,mac.lastSeenip,now);
				thisip.updateL3(mac.lastSeenL3Device,mac.lastSeenL3Ifindex,mac.macAddress,mac.lastSeenL3Time);
			}
		}
		log.warn("loaded "+v.size()+" macs for customer "+customerid);
	}



    /**
     * Each row is handled in its own try, so one bad row is logged and the rest still load.
     * Devices are added with loading = true, then name, SNMP community JSON, sysDescr, sysOID and
     * sysName are filled and interfaces loaded.
     */
    public final void loadDevices() {
        log.warn("loadDevices");

        Vector v = ros.databaseManager.getVectorFromDBprepared("select uniquedeviceid,device,display,snmpcommunity,snmpversion,snmpretries,snmptimeout,sysdescr,sysobjectid,sysname from devices where customerid=?", new Object[]{
            customerid
        });
        for (int i = 0; i < v.size(); i++) {
            try {
                Object row[] = (Object[]) v.elementAt(i);

                CDevice d = addDevice(((Number) row[0]).intValue(), ((BigDecimal) row[1]).toBigInteger(), true);
                if (row[2] != null) {
                    d.name = CROSUtils.cleanText((String) row[2]);
                }

                // A community text of two characters or fewer, such as "{}", is skipped and leaves
                // the device's default.
                if (row[3] != null && row[3] != null && ((String) row[3]).length() > 2) {
                    d.snmpCommunity = new JSONObject((String) row[3]);

                }
                if (row[7] != null) {
                    d.sysDescr = CROSUtils.cleanText((String) row[7]);

                }
                // Setting the system OID also runs setSNMPProbe, so the probe follows the stored
                // OID.
                if (row[8] != null) {
                    d.sysOID = (String) row[8];
                    d.setSNMPProbe();
                }
                if (row[9] != null) {
                    d.sysName = CROSUtils.cleanText((String) row[9]);

                }
                d.loadInterfaces();
            } catch (Exception e) {
                log.warn(e, e.fillInStackTrace());
            }
        }

    }

    /**
     * Reads users first seen in the last two days (1000*60*60*24*2 = 172,800,000 ms) and keeps one
     * row per user and domain. Each row restores the seen user, maps its IP to it and records that
     * IP as current. If two users share an IP, the later row wins the mapping.
     */
    private void loadSeenUsers() {
        log.warn("loadSeenUsers");
        Vector v;

        // only users first seen within the last two days
        if (ROS.isPostgres) {
            // DISTINCT ON with lastseen descending keeps, for each user and domain, the row with
            // the latest lastseen.
            v = ros.databaseManager.getVectorFromDBprepared("select distinct on (userid,domain) userid,domain,lastseen ,ip from arps  where firstseen > (" + (System.currentTimeMillis() - (1000 * 60 * 60 * 24 * 2)) + ") and  customerid=? order by userid,domain,lastseen desc", new Object[]{
                customerid
            });

        } else {
            v = ros.databaseManager.getVectorFromDBprepared("select distinct (userid,domain) userid,domain,lastseen ,ip from arps  where firstseen > (" + (System.currentTimeMillis() - (1000 * 60 * 60 * 24 * 2)) + ") and  customerid=? order by userid,domain,lastseen desc", new Object[]{
                customerid
            });

        }

        for (int i = 0; i < v.size(); i++) {
            Object row[] = (Object[]) v.elementAt(i);
            try {

                // Rows without user or domain are skipped, since the composite key needs both.
                if (row[0] != null && row[1] != null) {
                    CUserSeen d = getUserSeen(((String) row[0]) + "___" + ((String) row[1]), (Long) row[2]);

                    usersToIP.put(((BigDecimal) row[3]).toBigInteger(), new CUserToIP(d, (Long) row[2]));

                    d.currentIP = ((BigDecimal) row[3]).toBigInteger();
                }
            } catch (Exception e) {
                log.warn(e, e.fillInStackTrace());
            }

        }
    }

    /**
     * Applies each stored setting through setValues and caches it by row id; rebuilds and saves
     * every stored forensics report; then starts or refreshes the Kafka, ZeroMQ and forensics
     * syslog outputs. addSetting and addSettingSingle call it again after inserting, so each
     * insert re-applies every setting and re-checks those outputs.
     */
    private void loadCustomerSettings() {
        Vector v = ros.databaseManager.getVectorFromDBprepared("select id,key,settings from customersettings where customerid=?", new Object[]{
            customerid
        });

        for (int i = 0; i < v.size(); i++) {
            Object row[] = (Object[]) v.elementAt(i);
            int id = ((Number) row[0]).intValue();
            String key = (String) row[1];
            String value = (String) row[2];

            // Applied before caching, so a value that fails to parse is still cached even though
            // setValues kept the old field.
            setValues(key, value);
            Hashtable<Integer, String> h = getSettingsHash(key);
            h.put(id, value);

        }
        v = ros.databaseManager.getVectorFromDBprepared("select customerid,name,tablequery,reporttablesortfield,graphquery,graphkeyfield,graphvaluefield,graphtimefield from forensicsreports where customerid=?", new Object[]{
            customerid
        });

        for (int i = 0; i < v.size(); i++) {
            Object row[] = (Object[]) v.elementAt(i);
            int id = ((Number) row[0]).intValue();
            String name = (String) row[1];
            String tablequery = (String) row[2];
            String reporttablesortfield = (String) row[3];
            String graphquery = (String) row[4];
            String graphkeyfield = (String) row[5];
            String graphvaluefield = (String) row[6];
            String graphtimefield = (String) row[7];

            String keyFields[];

            // A graph key field "src__dst" gives keys ["src", "dst"]; an empty one gives no keys.
            if (!graphkeyfield.isEmpty()) {
                keyFields = graphkeyfield.split("__");
            } else {
                keyFields = new String[0];
            }

            log.warn("Start");
            log.warn(ros);
            log.warn(ros.reports);
            log.warn(name);

            log.warn(4);
            log.warn(2);
            log.warn("end");

            CReports reports = ros.reports;
            // Built with the same constructor arguments that addForensicsReports uses, then saved
            // and registered on the shared reports object.
            CReportDefinition report = new CReportDefinition(reports, name, new int[]{
                4
            }, 1000L, 2);

            report.setGraph(graphquery, keyFields, graphvaluefield, graphtimefield);

            report.setTable(tablequery, reporttablesortfield, true);

            report.userReport = true;

            report.save(customerid);

            ros.reports.addReport(report);

        }

        // Runs after all settings rows are applied, so startSyslog sees the storage size and JSON
        // flag that setValues just set.
        startKafka();
        startZeroMQ();
        startSyslog();

    }

    /**
     * Reads the zeromq_ rows straight from the database into static ROS fields and notes whether
     * any changed. When changed, or when no endpoint exists, the current endpoint is stopped and a
     * new one started if brokers are set. A broker value without a colon becomes a bind on every
     * address, so "5556" becomes "*:5556", while a value with a colon is kept as given.
     */
    public void startZeroMQ() {
        boolean changed = false;

        Vector v = ros.databaseManager.getVectorFromDBprepared("select id,key,settings from customersettings where customerid=? and key like ('zeromq_%')", new Object[]{
            customerid
        });
        log.debug("Loading ZeroMQ:" + v.size());
        for (int i = 0; i < v.size(); i++) {
            Object row[] = (Object[]) v.elementAt(i);
            int id = ((Number) row[0]).intValue();
            String key = (String) row[1];
            String value = (String) row[2];

            if (key.equals("zeromq_topic_name")) {
                if (!ROS.ZEROMQ_TOPIC_NAME.equals(value)) {
                    changed = true;
                }
                ROS.ZEROMQ_TOPIC_NAME = value;
            } else if (key.equals("zeromq_brokers")) {

                // An empty broker value is stored without setting changed, so on its own it does
                // not stop a running endpoint.
                if (value.isEmpty()) {
                    ROS.ZEROMQ_BROKERS = value;
                } else if (value.contains(":")) {
                    if (!ROS.ZEROMQ_BROKERS.equals(value)) {
                        changed = true;
                    }
                    ROS.ZEROMQ_BROKERS = value;
                } else {
                    if (!ROS.ZEROMQ_BROKERS.equals("*:" + value)) {
                        changed = true;
                    }
                    ROS.ZEROMQ_BROKERS = "*:" + value;
                }
            } else if (key.equals("zeromq_truststore")) {
                if (!ROS.ZEROMQ_TRUSTSTORE.equals(value)) {
                    changed = true;
                }
                ROS.ZEROMQ_TRUSTSTORE = value;
            } else if (key.equals("zeromq_truststorepass")) {
                if (!ROS.ZEROMQ_TRUSTSTOREPASS.equals(value)) {
                    changed = true;
                }
                ROS.ZEROMQ_TRUSTSTOREPASS = value;
            }
        }
        // A running endpoint is kept when none of the values differ from the static fields.
        if (ros.zeromqEndpoint != null && !changed) {
            log.debug("No Change");
        } else {
            if (ros.zeromqEndpoint != null) {
                log.debug("ros.zeromqEndpoint != null");
                ros.zeromqEndpoint.stop();
                int count = 0;
                // Polls every 100 ms and logs on every tenth poll, about once per second; the loop
                // has no upper bound and waits until running turns false.
                while (ros.zeromqEndpoint.running) {
                    if (count % 10 == 0) {
                        log.debug("Waiting to stop ros.zeromqEndpoint.running:" + ros.zeromqEndpoint.running + " ros.zeromqEndpoint.running:" + ros.zeromqEndpoint.running + " ros.zeromqEndpoint.keeprunning:" + ros.zeromqEndpoint.keeprunning + " ros.zeromqEndpoint.socket:" + ros.zeromqEndpoint.socket);
                    }
                    count++;
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException ex) {
                        java.util.logging.Logger.getLogger(CCustomerData.class.getName()).log(Level.SEVERE, null, ex);
                    }
                }
                ros.zeromqEndpoint = null;
            } else {
                log.debug("ros.zeromqEndpoint == null");
            }
            // With an empty broker value no endpoint is started, and the reference set to null
            // above stays null.
            if (!ROS.ZEROMQ_BROKERS.isEmpty()) {
                ros.zeromqEndpoint = new CZeromqEndpoint(ros);
                ros.zeromqEndpoint.self = new Thread(ros.zeromqEndpoint);
                ros.zeromqEndpoint.self.setName("zeromqEndpoint");
                ros.zeromqEndpoint.self.start();
            }
        }

    }

    /**
     * Copies the kafka_ rows into static ROS fields and notes changes. A non-empty topic name
     * turns KAFKA_RAWFLOW on. configure() runs when something changed or Kafka is not yet
     * configured, and only when at least one kafka_ row exists.
     */
    public void startKafka() {
        Vector v = ros.databaseManager.getVectorFromDBprepared("select id,key,settings from customersettings where customerid=? and key like ('kafka_%')", new Object[]{
            customerid
        });
        log.debug("Loading kafka:" + v.size());

        boolean changed = false;
        for (int i = 0; i < v.size(); i++) {
            Object row[] = (Object[]) v.elementAt(i);
            int id = ((Number) row[0]).intValue();
            String key = (String) row[1];
            String value = (String) row[2];

            if (key.equals("kafka_group_id_config")) {
                if (!ROS.KAFKA_GROUP_ID_CONFIG.equals(value)) {
                    changed = true;
                }

                ROS.KAFKA_GROUP_ID_CONFIG = value;
            } else if (key.equals("kafka_topic_name")) {
                if (!ROS.KAFKA_TOPIC_NAME.equals(value)) {
                    changed = true;
                }
                ROS.KAFKA_RAWFLOW = !value.isEmpty();
                ROS.KAFKA_TOPIC_NAME = value;
            } else if (key.equals("kafka_brokers")) {
                if (!ROS.KAFKA_BROKERS.equals(value)) {
                    changed = true;
                }
                ROS.KAFKA_BROKERS = value;
            } else if (key.equals("kafka_truststore")) {
                if (!ROS.KAFKA_TRUSTSTORE.equals(value)) {
                    changed = true;
                }
                ROS.KAFKA_TRUSTSTORE = value;
            } else if (key.equals("kafka_truststorepass")) {
                if (!ROS.KAFKA_TRUSTSTOREPASS.equals(value)) {
                    changed = true;
                }
                ROS.KAFKA_TRUSTSTOREPASS = value;

            }
        }
        log.warn("CKafka Changed:" + changed + " configured:" + ROS.KAFKA_CONFIGURED);
        if ((changed||!ROS.KAFKA_CONFIGURED) && v.size() > 0) {
            CKafkaTarget.configure();
        }
    }

    /**
     * Copies the two rows matched by the query's key prefix into static ROS fields and calls the
     * target's configure() when any row exists. It has no change tracking, and
     * loadCustomerSettings does not call it.
     */
    public void startKinetica() {
        Vector v = ros.databaseManager.getVectorFromDBprepared("select id,key,settings from customersettings where customerid=? and key like ('kinetica_%')", new Object[]{
            customerid
        });
        log.debug("Loading Kinetica:" + v.size());

        for (int i = 0; i < v.size(); i++) {
            Object row[] = (Object[]) v.elementAt(i);
            int id = ((Number) row[0]).intValue();
            String key = (String) row[1];
            String value = (String) row[2];

            if (key.equals("kinetica_url")) {
                ROS.KINETICA_URL = value;
            }
            if (key.equals("kinetica_tablename")) {
                ROS.KINETICA_TABLENAME = value;
            }
        }

        if (v.size() > 0) {
            CKineticaTarget.configure();
        }
    }

    /**
     * Handles the syslog_forensics_server row. An empty value clears the static reference without
     * calling stop; a first value creates and starts the target thread; a different address calls
     * the static stop and starts a new target; the same address leaves it running. The target's
     * stats are cleared after each row while it exists.
     */
    public void startSyslog() {
        Vector v = ros.databaseManager.getVectorFromDBprepared("select id,key,settings from customersettings where customerid=? and key like ('syslog_forensics_%')", new Object[]{
            customerid
        });
        log.debug("Loading syslog_forensics:" + v.size());
        for (int i = 0; i < v.size(); i++) {
            Object row[] = (Object[]) v.elementAt(i);
            int id = ((Number) row[0]).intValue();
            String key = (String) row[1];
            String value = (String) row[2];
            log.debug("Loading syslog_forensics:" + id + " " + key + " " + value);

            if (key.equals("syslog_forensics_server")) {
                if (value.length() == 0) {
                    ROS.syslogForensicsServer = null;

                } else if (ROS.syslogForensicsServer == null) {
                    //start it
                    ROS.syslogForensicsServer = new CSyslogTargetForensics(value, syslog_forensics_storage, syslog_forensics_JSON);
                    Thread t = new Thread(ROS.syslogForensicsServer);
                    t.setName("CSyslogTargetForensics");
                    t.start();
                } else {
                    if (ROS.syslogForensicsServer.addressString.equals(value)) {
                        //do nothing
                    } else {
                        CSyslogTargetForensics.stop();
                        ROS.syslogForensicsServer = new CSyslogTargetForensics(value, syslog_forensics_storage, syslog_forensics_JSON);
                        Thread t = new Thread(ROS.syslogForensicsServer);
                        t.setName("CSyslogTargetForensics");
                        t.start();
                    }
                }
            }
            if (ROS.syslogForensicsServer != null) {
                ROS.syslogForensicsServer.clearStats();
            }
            log.debug(" ros.syslogForensicsServer:" + ROS.syslogForensicsServer);
        }
        if (v.size() > 0) {

        }
    }

    /**
     * Each stored snmpsettings text is parsed as a JSON object, so a malformed row throws
     * JSONException to the caller; with no rows the array is empty.
     */
    public JSONArray getSNMPCommunities() {
        JSONArray jsa = new JSONArray();
        if (customerSettings.containsKey("snmpsettings")) {
            Hashtable<Integer, String> h = getSettingsHash("snmpsettings");
            Iterator<String> it = h.values().iterator();
            while (it.hasNext()) {
                String s = it.next();
                jsa.put(new JSONObject(s));
            }

        } else {
            log.debug("no customer snmpsettings");

        }
        return jsa;
    }

    /**
     * Creates and registers an empty table the first time a key is asked for, so a lookup through
     * here also adds the key; callers that only test for a setting check customerSettings first.
     */
    public Hashtable<Integer, String> getSettingsHash(String key) {
        Hashtable<Integer, String> h;
        if (!customerSettings.containsKey(key)) {
            h = new Hashtable<>();

            customerSettings.put(key, h);
        } else {
            h = customerSettings.get(key);

        }
        return h;
    }

    /**
     * Returns the first value that Hashtable iteration yields, so for a key with several rows
     * which one comes back is not defined; a missing key or empty table gives defaultValue.
     */
    public String getSettingSingle(String key, String defaultValue) {
        if (customerSettings.containsKey(key)) {
            Hashtable<Integer, String> h = getSettingsHash(key);

            if (h.size() > 0) {
                //only 1 setting per counter
                return h.entrySet().iterator().next().getValue();
            }

        }
        return defaultValue;
    }

    /**
     * Always inserts a new row, which suits multi-row keys such as snmpsettings, then reloads
     * every setting. With loading true nothing is written or applied.
     */
    public void addSetting(String key, String value, boolean loading) {
        if (!loading) {
            ros.databaseManager.executePrepared("insert into customersettings (key,settings,customerid) values (?,?,?)", new Object[]{
                key,
                value,
                customerid
            });
            loadCustomerSettings();
        }

    }

    /**
     * For a key that already has a value, an equal value returns at once, and a different one is
     * applied with setValues, cached and written with an update of every row of that key for this
     * customer. Otherwise, unless loading, a new row is inserted and all settings reload. The
     * update path calls only setValues, so keys that setValues does not handle, such as the
     * zeromq_ and kafka_ keys, take effect only at the next reload.
     */
    public void addSettingSingle(String key, String value, boolean loading) {
        if (customerSettings.containsKey(key)) {
            Hashtable<Integer, String> h = getSettingsHash(key);

            if (h.size() > 0) {
                //only 1 setting per counter
                Map.Entry<Integer, String> e = h.entrySet().iterator().next();
                if (e.getValue().equals(value)) {
                    return; // don't bother as we haven't changed anything
                } else {
                    setValues(key, value);
                    h.put(e.getKey(), value);
                    ros.databaseManager.executePrepared("update customersettings set settings=? where key=? and customerid=?", new Object[]{
                        value,
                        key,
                        customerid
                    });
                    return;
                }
            }

        }

        if (!loading) {
            ros.databaseManager.executePrepared("insert into customersettings (key,settings,customerid) values (?,?,?)", new Object[]{
                key,
                value,
                customerid
            });
            loadCustomerSettings();
        }

    }


    /**
     * Dispatches on the key text; unknown keys are ignored. A NumberFormatException anywhere is
     * logged by the outer catch and leaves the targeted field at its old value. Any other
     * exception reaches the caller. The log line shows "Hidden" when the key contains "pass" in
     * any case or the value contains lower-case "pass".
     */
    public void setValues( String key, String value )
    {
        log.debug( "Setting:" + key + ":" + ( key.toLowerCase( ).indexOf( "pass" ) > -1 || value.indexOf( "pass" ) > -1 ? "Hidden" : value ) );
        try
        {
            if ( key.equals( "forensicsWindow" ) )
            {
                // Value in milliseconds; 14400000 keeps the four-hour default.
                aforensicsWindow = Long.parseLong( value );
            }
            else if ( key.startsWith( "netflowEventStoreType_" ) )
            {
                // The part after the first underscore names the event type, so
                // "netflowEventStoreType_X" gives "X"; only the text "true" in any case turns
                // storing on, and an unknown type is logged and ignored.
                String t = key.split( "_" )[1];
                int index = Arrays.asList( CNetflowV9_2.eventTypes ).indexOf( t );
                if ( index > -1 )
                {
                    log.warn( "Setting Netflow Event Type Store " + t + " " + value );
                    CNetflowV9_2.eventTypesStore[index] = value.toLowerCase( ).equals( "true" ) ? true : false;
                }
                else
                {

                    log.warn( "No such Netflow Event Type Store " + key + " " + t );
                }
            }
            else if ( key.startsWith( "netflowEventScriptType_" ) )
            {
                // Same scheme as the store flags, but it sets whether scripts run for that event
                // type.
                String t = key.split( "_" )[1];
                int index = Arrays.asList( CNetflowV9_2.eventTypes ).indexOf( t );
                if ( index > -1 )
                {
                    log.warn( "Setting Netflow Event Type Script " + t + " " + value );
                    CNetflowV9_2.eventTypesScript[index] = value.toLowerCase( ).equals( "true" ) ? true : false;
                }
                else
                {
                    log.warn( "No such Netflow Event Type Script " + key + " " + t );
                }
            }
            else if ( key.equals( "maxAllowedSeenIPs" ) )
            {
                maxAllowedSeenIPs = Integer.parseInt( value );
            }
            else if ( key.equals( "syslog_forensics_storage" ) )
            {
                // An empty value counts as 1000.
                if ( value.equals( "" ) )
                    value = "1000";
                syslog_forensics_storage = Integer.parseInt( value );
            }
            else if ( key.equals( "syslog_forensics_JSON" ) )
            {
                syslog_forensics_JSON = value.toLowerCase( ).equals( "true" );
            }
            else if ( key.startsWith( "dscp_" ) )
            {
                try
                {
                    // The number after "dscp_" is the code point, so "dscp_46" renames entry 46; a
                    // key with no number is logged here and does not reach the outer catch.
                    int k = Integer.parseInt( key.replace( "dscp_", "" ) );
                    dscpNames.put( k, value );
                }
                catch ( NumberFormatException e )
                {
                    log.warn( e, e.fillInStackTrace( ) );
                }
            }
            else if ( key.equals( "duplicateCacheSize" ) )
            {
                ROS.duplicateCacheSize = Integer.parseInt( value );
            }
            else if ( key.equals( "duplicateStoreForensics" ) )
            {
                ROS.duplicateStoreForensics = value.toLowerCase( ).equals( "true" );
            }
            else if ( key.equals( "duplicateIgnoreSummaries" ) )
            {
                ROS.duplicateIgnoreSummaries = value.toLowerCase( ).equals( "true" );
            }
            else if ( key.equals( "serverDiscoveryConfigured" ) )
            {
                ROS.serverDiscoveryConfigured = value.toLowerCase( ).equals( "true" );
            }

            // interface event latch settings are accepted but not applied here
            else if ( key.equals( "interfaceEventSetting_latchAlarmThreshold" ) )
            {

            }
            else if ( key.equals( "interfaceEventSetting_latchClearThreshold" ) )
            {

            }
            else if ( key.equals( "interfaceEventSetting_latchAlarmValue" ) )
            {
            }
            else if ( key.equals( "interfaceEventSetting_latchClearValue" ) )
            {
            }

            else if ( key.equals( "serverDiscoveryServers" ) )
            {
                ROS.serverDiscoveryServers = Integer.parseInt( value );
            }
            else if ( key.equals( "snmpTimeout" ) )
            {
                ROS.snmpTimeout = Integer.parseInt( value );
            }
            else if ( key.equals( "allowPostFlowValues" ) )
            {
                ROS.allowPostFlowValues = Integer.parseInt( value );
            }
            else if ( key.equals( "populateAppIDFromFWEvent" ) )
            {
                ROS.populateAppIDFromFWEvent = value.toLowerCase( ).equals( "true" );
            }
            else if ( key.equals( "fprClients" ) )
            {
                allowedFPRClients = Integer.parseInt( value );
            }
            else if ( key.equals( "tcptestportthreads" ) )
            {
                ros.tcpTestPortThreads = Integer.parseInt( value );
            }
            else if ( key.equals( "tcptestdevicethreads" ) )
            {
                ros.tcpTestDeviceThreads = Integer.parseInt( value );
            }

            else if ( key.equals( "tcptestports" ) )
            {
                ros.tcpTestPorts = value;
            }
            else if ( key.equals( "tcptestports" ) )
            {
                ros.tcpTestPorts = value;
            }

            else if ( key.equals( "capacitysthresholds" ) )
            {
                // Spaces are removed and exactly three comma-separated numbers are needed: "10,
                // 50, 80" sets the bands to 10, 50 and 80. Any other count is logged and the bands
                // stay as they were; a bad number partway leaves the earlier bands already set.
                String[] s = value.replaceAll( " ", "" ).split( "," );
                if ( s.length != 3 )
                {
                    log.warn( "Wrong number of params for capacity " + value + " " + s.length );
                }
                else
                {
                    CCapacityPlanning.thresholdBands[0] = ( Long.parseLong( s[0] ) );
                    CCapacityPlanning.thresholdBands[1] = ( Long.parseLong( s[1] ) );
                    CCapacityPlanning.thresholdBands[2] = ( Long.parseLong( s[2] ) );
                }
            }
            else if ( key.equals( "kinetica_tablename" ) )
            {
                ROS.KINETICA_TABLENAME = value;
            }
            else if ( key.equals( "kinetica_url" ) )
            {
                ROS.KINETICA_URL = value;
            }
            else if ( key.equals( "devicethreads" ) )
            {
                ros.devicethreads = Integer.parseInt( value );
            }

            else if ( key.equals( "snmpinterfacelimit" ) )
            {
                ros.snmpinterfacelimit = Integer.parseInt( value );
            }
            else if ( key.equals( "snmpinterfaceperiod" ) )
            {
                // The default collector is rebuilt right away so the new period takes effect.
                ROS.snmpinterfaceperiod = Long.parseLong( value );
                ROS.defaultCollector = ROS.collector( true );
            }
            else if ( key.equals( "syslogCacheSize" ) )
            {
                // Empty values in this and the following cache and expiry settings fall back to
                // the number written in each branch.
                if ( value.equals( "" ) )
                    value = "10000";
                ros.syslogCacheSize = Long.parseLong( value );
            }
            else if ( key.equals( "syslogExpireDuration" ) )
            {
                if ( value.equals( "" ) )
                    value = "300000";
                ros.syslogExpireDuration = Long.parseLong( value );
            }
            else if ( key.equals( "PTCCacheSize" ) )
            {
                if ( value.equals( "" ) )
                    value = "10000";
                ros.PTCCacheSize = Long.parseLong( value );
            }
            else if ( key.equals( "PTCSendCacheSize" ) )
            {
                if ( value.equals( "" ) )
                    value = "1000000";
                ROS.PTCSendCacheSize = Long.parseLong( value );
            }
            else if ( key.equals( "PTCExpireDuration" ) )
            {
                if ( value.equals( "" ) )
                    value = "300000";
                ros.PTCExpireDuration = Long.parseLong( value );
            }
            else if ( key.equals( "ZEROMQExpireDuration" ) )
            {
                if ( value.equals( "" ) )
                    value = "300000";
                ros.ZEROMQExpireDuration = Long.parseLong( value );
            }
            else if ( key.equals( "ZEROMQCacheSize" ) )
            {
                if ( value.equals( "" ) )
                    value = "10000";
                ros.ZEROMQCacheSize = Long.parseLong( value );
                // Values below 1000 are raised to 1000, so "500" gives 1000.
                if ( ros.ZEROMQCacheSize < 1000 )
                {
                    ros.ZEROMQCacheSize = 1000;
                }
            }
            else if ( key.equals( "ZEROMQExpireMessageDuration" ) )
            {
                if ( value.equals( "" ) )
                    value = "5000";
                ros.ZEROMQExpireMessageDuration = Long.parseLong( value );
            }
            else if ( key.equals( "ZEROMQExpireMessageFlows" ) )
            {
                if ( value.equals( "" ) )
                    value = "75000";
                ros.ZEROMQExpireMessageFlows = Long.parseLong( value );
                // Values above 100,000 are capped at 100,000.
                if ( ros.ZEROMQExpireMessageFlows > 100000 )
                {
                    ros.ZEROMQExpireMessageFlows = 100000;
                }
            }
            else if ( key.equals( "ZEROMQExpireMessageLocation" ) )
            {
                ros.ZEROMQExpireMessageLocation = value;
            }
            else if ( key.equals( "ZEROMQExpireMessagePeriod" ) )
            {
                if ( value.equals( "" ) )
                    value = "60000";
                ros.ZEROMQExpireMessagePeriod = Long.parseLong( value );
            }

            else if ( key.equals( "tcptestporttimeout" ) )
            {
                ros.tcpTestPortTimeout = Long.parseLong( value );
            }
            else if ( key.equals( "ipAddressThreshold" ) )
            {
                ROS.ipAddressThreshold = Integer.parseInt( value );
            }
            else if ( key.equals( "doTableRollup" ) )
            {
                ROS.doTableRollup = Long.parseLong( value );
            }

            else if ( key.equals( "doTableRollupTableSpace" ) )
            {
                // The value is trimmed; a non-empty path has its folders created and a tablespace
                // created there, with single quotes doubled so that a path a'b is written as
                // 'a''b'.
                ROS.doTableRollupTableSpace = value.trim( );
                if ( !ROS.doTableRollupTableSpace.isEmpty( ) )
                {
                    CROSUtils.createFolders( "netflowhistoric tablespace", ROS.doTableRollupTableSpace );
                    ros.databaseManager.executePrepared( "create tablespace netflowhistoric location '" + ROS.doTableRollupTableSpace.replace( "'", "''" ) + "';", ( Object[][] ) null );
                }

            }
            else if ( key.equals( "websessionTimeout" ) )
            {
                ROS.websessionTimeout = Long.parseLong( value );
            }

            else if ( key.equals( "allowExternalWebCalls" ) )
            {
                ROS.allowExternalWebCalls = value.toLowerCase( ).equals( "true" );
            }
            else if ( key.equals( "compressionLevel" ) )
            {
                // A value that fails to parse is logged and compression level 1 is used instead.
                int i = 1;
                try
                {
                    i = Integer.parseInt( value );
                }
                catch ( Exception e )
                {
                    log.warn( e, e.fillInStackTrace( ) );
                }

                ROS.compressionLevel = i;
            }

            else if ( key.equals( "threadsPerReceiver" ) )
            {
                // Resizes processors on every netflow receiver. "Netflow TCP" is tested first
                // because those type names also start with "Netflow".
                ROS.netflowThreadModder = Integer.parseInt( value );
                ros.servers.values( ).forEach( server ->
                {
                    if ( server.type.startsWith( "Netflow TCP" ) )
                    {
                        ( ( CServiceNetflowTCP ) server ).resizeProcessors( );
                    }
                    else if ( server.type.startsWith( "Netflow" ) )
                    {
                        ( ( CServiceNetflow ) server ).resizeProcessors( );
                    }
                } );
            }

            else if ( key.equals( "threadsSyslogPerReceiver" ) )
            {
                // Parser threads are rebuilt only when the thread count actually changes.
                boolean recreate = ROS.syslogThreadModder != Integer.parseInt( value );
                ROS.syslogThreadModder = Integer.parseInt( value );
                if ( recreate )
                {
                    createSyslogParserThreads( );
                }
            }
            else if ( key.equals( "portCountThreshold" ) )
            {
                ROS.portCountThreshold = Integer.parseInt( value );
            }
            else if ( key.equals( "serverName" ) )
            {
                ros.serverName = value;
            }
            else if ( key.equals( "systemtheme" ) )
            {
                ROS.theme = value;
            }
            else if ( key.equals( "timeformat" ) )
            {
            }
            else if ( key.equals( "timezone" ) )
            {
                ROS.timezone = value;
            }
            else if ( key.equals( "serverRole" ) )
            {
                ros.serverRole = value;
                // Only the exact role text "Reporting Server" makes this a reporting-only server.
                ros.reportingOnlyServer = value.equals( "Reporting Server" );
            }
            else if ( key.equals( "ipOnlogIn" ) )
            {
                ros.ipOnLogin = value.toLowerCase( ).equals( "true" );
            }
            else if ( key.equals( "syslogServer" ) )
            {
                // The syslog sender parses the target itself through updateSyslog.
                ros.syslogSender.updateSyslog( value );
            }
            else if ( key.equals( "syslogEnabledBlackListSrc" ) )
            {
                ros.syslogSender.syslogEnabledBlackListSrc = value.toLowerCase( ).equals( "true" );
            }
            else if ( key.equals( "syslogEnabledBlackListDst" ) )
            {
                ros.syslogSender.syslogEnabledBlackListDst = value.toLowerCase( ).equals( "true" );
            }
            else if ( key.equals( "syslogEnabledDeviceRestartsSendingFlows" ) )
            {
                ros.syslogSender.syslogEnabledDeviceRestartsSendingFlows = value.toLowerCase( ).equals( "true" );
            }
            else if ( key.equals( "syslogEnabledDeviceStopsSendingFlows" ) )
            {
                ros.syslogSender.syslogEnabledDeviceStopsSendingFlows = value.toLowerCase( ).equals( "true" );
            }
            else if ( key.equals( "syslogEnabledSynDstNetworkAndPortSweep" ) )
            {
                ros.syslogSender.syslogEnabledSynDstNetworkAndPortSweep = value.toLowerCase( ).equals( "true" );
            }
            else if ( key.equals( "syslogEnabledSynDstPortSweep" ) )
            {
                ros.syslogSender.syslogEnabledSynDstPortSweep = value.toLowerCase( ).equals( "true" );
            }
            else if ( key.equals( "syslogEnabledSynDstUnreachableServer" ) )
            {
                ros.syslogSender.syslogEnabledSynDstUnreachableServer = value.toLowerCase( ).equals( "true" );
            }
            else if ( key.equals( "syslogEnabledSynSrcNetworkAndPortSweep" ) )
            {
                ros.syslogSender.syslogEnabledSynSrcNetworkAndPortSweep = value.toLowerCase( ).equals( "true" );
            }
            else if ( key.equals( "syslogEnabledSynSrcPort" ) )
            {
                ros.syslogSender.syslogEnabledSynSrcPort = value.toLowerCase( ).equals( "true" );
            }
            else if ( key.equals( "syslogEnabledSynSrcNetworkSweep" ) )
            {
                ros.syslogSender.syslogEnabledSynSrcNetworkSweep = value.toLowerCase( ).equals( "true" );
            }
            else if ( key.equals( "syslogEnabledProfile" ) )
            {
                ros.syslogSender.syslogEnabledProfile = value.toLowerCase( ).equals( "true" );
            }
            else if ( key.equals( "mailEnabledBlackListSrc" ) )
            {
                ros.syslogSender.mailEnabledBlackListSrc = value.toLowerCase( ).equals( "true" );
            }
            else if ( key.equals( "mailEnabledBlackListDst" ) )
            {
                ros.syslogSender.mailEnabledBlackListDst = value.toLowerCase( ).equals( "true" );
            }

            else if ( key.equals( "syslogEnabledInterfaceUsageCleared" ) )
            {
                ros.syslogSender.syslogEnabledInterfaceUsageCleared = value.toLowerCase( ).equals( "true" );
            }

            else if ( key.equals( "syslogEnabledInterfaceUsageTriggered" ) )
            {
                ros.syslogSender.syslogEnabledInterfaceUsageTriggered = value.toLowerCase( ).equals( "true" );
            }
            else if ( key.equals( "mailEnabledInterfaceUsageTriggered" ) )
            {
                ros.syslogSender.mailEnabledInterfaceUsageTriggered = value.toLowerCase( ).equals( "true" );
            }
            else if ( key.equals( "mailEnabledInterfaceUsageCleared" ) )
            {
                ros.syslogSender.mailEnabledInterfaceUsageCleared = value.toLowerCase( ).equals( "true" );
            }
           

            else if ( key.equals( "mailEnabledSynDstNetworkAndPortSweep" ) )
            {
                ros.syslogSender.mailEnabledSynDstNetworkAndPortSweep = value.toLowerCase( ).equals( "true" );
            }
            else if ( key.equals( "mailEnabledSynDstPortSweep" ) )
            {
                ros.syslogSender.mailEnabledSynDstPortSweep = value.toLowerCase( ).equals( "true" );
            }
            else if ( key.equals( "mailEnabledSynDstUnreachableServer" ) )
            {
                ros.syslogSender.mailEnabledSynDstUnreachableServer = value.toLowerCase( ).equals( "true" );
            }
            else if ( key.equals( "mailEnabledSynSrcNetworkAndPortSweep" ) )
            {
                ros.syslogSender.mailEnabledSynSrcNetworkAndPortSweep = value.toLowerCase( ).equals( "true" );
            }
            else if ( key.equals( "mailEnabledSynSrcPort" ) )
            {
                ros.syslogSender.mailEnabledSynSrcPort = value.toLowerCase( ).equals( "true" );
            }
            else if ( key.equals( "mailEnabledSynSrcNetworkSweep" ) )
            {
                ros.syslogSender.mailEnabledSynSrcNetworkSweep = value.toLowerCase( ).equals( "true" );
            }
            else if ( key.equals( "mailEnabledProfile" ) )
            {
                ros.syslogSender.mailEnabledProfile = value.toLowerCase( ).equals( "true" );
            }

            else if ( key.equals( "mailEnabledDeviceRestartsSendingFlows" ) )
            {
                ros.syslogSender.mailEnabledDeviceRestartsSendingFlows = value.toLowerCase( ).equals( "true" );
            }
            else if ( key.equals( "mailEnabledDeviceStopsSendingFlows" ) )
            {
                ros.syslogSender.mailEnabledDeviceStopsSendingFlows = value.toLowerCase( ).equals( "true" );
            }

            else if ( key.equals( "mailEnabled" ) )
            {
                // Boolean.parseBoolean treats "true" in any case as true and every other text,
                // including empty, as false.
                mailEnabled = Boolean.parseBoolean( value );
            }

            else if ( key.equals( "mailFrom" ) )
            {
                mailFrom = value;
            }

            else if ( key.equals( "mailTo" ) )
            {
                mailTo = value;
            }

            else if ( key.equals( "mailTLS" ) )
            {
                mailTLS = Boolean.parseBoolean( value );
            }

            else if ( key.equals( "mailUser" ) )
            {
                mailUser = value;
            }

            else if ( key.equals( "mailPass" ) )
            {
                mailPass = value;
            }

            else if ( key.equals( "mailServer" ) )
            {
                mailServer = value;
            }

            else if ( key.equals( "mailPort" ) )
            {
                mailPort = Integer.parseInt( value );
            }

            else if ( key.equals( "logginglevel" ) )
            {
                // Sets the level of the root logger config (name "") in the log4j 2 context and
                // pushes it to all loggers. The same level is kept in ROS.loggingLevel. An
                // unrecognised value changes nothing beyond the printed line.
                System.out.println( "Logging " + value );
                Logger.getRootLogger( );
                org.apache.logging.log4j.core.LoggerContext ctx = ( org.apache.logging.log4j.core.LoggerContext ) LogManager.getContext( false );
                org.apache.logging.log4j.core.config.Configuration config = ctx.getConfiguration( );
                org.apache.logging.log4j.core.config.LoggerConfig loggerConfig = config.getLoggerConfig( "" );

                if ( "debug".equalsIgnoreCase( value ) )
                {
                    loggerConfig.setLevel( org.apache.logging.log4j.Level.DEBUG );
                    ctx.updateLoggers( );
                    ROS.loggingLevel = org.apache.logging.log4j.Level.DEBUG;
                }
                else if ( "info".equalsIgnoreCase( value ) )
                {
                    loggerConfig.setLevel( org.apache.logging.log4j.Level.INFO );
                    ctx.updateLoggers( );
                    ROS.loggingLevel = org.apache.logging.log4j.Level.INFO;
                }
                else if ( "error".equalsIgnoreCase( value ) )
                {
                    loggerConfig.setLevel( org.apache.logging.log4j.Level.ERROR );
                    ctx.updateLoggers( );
                    ROS.loggingLevel = org.apache.logging.log4j.Level.ERROR;
                }
                else if ( "fatal".equalsIgnoreCase( value ) )
                {
                    loggerConfig.setLevel( org.apache.logging.log4j.Level.FATAL );
                    ctx.updateLoggers( );
                    ROS.loggingLevel = org.apache.logging.log4j.Level.FATAL;
                }
                else if ( "warn".equalsIgnoreCase( value ) )
                {
                    loggerConfig.setLevel( org.apache.logging.log4j.Level.WARN );
                    ctx.updateLoggers( );
                    ROS.loggingLevel = org.apache.logging.log4j.Level.WARN;
                }
            }
            else if ( key.equals( "proxyServer" ) )
            {
                ros.proxyServer = value;
            }
            else if ( key.equals( "proxyUser" ) )
            {
                ros.proxyUser = value;
            }
            else if ( key.equals( "proxyPassword" ) )
            {
                ros.proxyPassword = value;
            }
            else if ( key.equals( "proxyPort" ) )
            {
                ros.proxyPort = Integer.parseInt( value );
            }
        }
        catch ( NumberFormatException e )
        {
            log.warn( e,e.fillInStackTrace());
        }
    }

    /**
     * Returns the static queue itself, shared by every customer instance.
     */
    public static Vector<CMail> getMailQueue( )
    {
        return mailQueue;
    }

    public long getMailQueueSize( )
    {
        return mailQueue.size( );
    }

    public boolean isMailEnabled( )
    {
        return mailEnabled;
    }

    public String getMailFrom( )
    {
        return mailFrom;
    }

    public String getMailTo( )
    {
        return mailTo;
    }

    public boolean isMailTLS( )
    {
        return mailTLS;
    }

    public String getMailUser( )
    {
        return mailUser;
    }

    public String getMailPass( )
    {
        return mailPass;
    }

    public String getMailServer( )
    {
        return mailServer;
    }

    public int getMailPort( )
    {
        return mailPort;
    }

    /**
     * Deletes the database row and drops it from the cache; setValues is not run, so the applied
     * field keeps its value until something sets it again.
     */
    public void removeSetting( String key, int settingid, boolean loading )
    {
        ros.databaseManager.executePrepared( "delete from  customersettings where key=? and customerid=? and id=?", new Object[]{ key, customerid, settingid } );
        getSettingsHash( key ).remove( settingid );
    }


    /**
     * Falls back to the dotted address when the device is unknown or its display name is empty.
     */
    String getDeviceNameDisplay(BigInteger ip) {
        if (devices.containsKey(ip) && !devices.get(ip).getDeviceNameDisplay().isEmpty()) {
            return devices.get(ip).getDeviceNameDisplay();
        }
        return CROSUtils.inet_btoa(ip);
    }

    /**
     * An unknown device gives an empty JSON object rather than null.
     */
    JSONObject getInterfaceJSON(BigInteger device, int ifindex) {
        if (devices.containsKey(device)) {
            return devices.get(device).getInterface(ifindex).toJSON();
        }
        return new JSONObject();
    }

    public java.util.concurrent.ConcurrentHashMap getInterfaces(CDevice device) {
        return device.interfaces;
    }

    public CInterface getInterface(CDevice device, int ifindex) {
        return device.interfaces.get(ifindex);
    }

    String getInterfaceNameDisplay(String interfaceid, boolean withDevice) {
        String[] d = interfaceid.split("_");
        if (!CROSUtils.isIP(d[0])) {
            d[0] = CROSUtils.inet_btoa(BigInteger.valueOf(Long.parseLong(d[0])));
        }
        // Seems that sometimes this contains the IP address deviceNameip_ifindex and sometimes just ip_ifindex
        if (d.length == 2) {
            if (devices.containsKey(CROSUtils.inet_atob(d[0]))) {
                return devices.get(CROSUtils.inet_atob(d[0])).getInterfaceNameDisplay(Integer.parseInt(d[1]), withDevice);
            } else if (withDevice) {
                return d[0] + "/" + d[1] + "";
            } else {
                return d[1] + "";
            }
        } else {
            return interfaceid + "";
        }
    }

    /**
     * Same parsing as getInterfaceNameDisplay, but asks the device for its VLAN display name.
     */
    String getVLANNameDisplay(String interfaceid, boolean withDevice) {
        String[] d = interfaceid.split("_");
        if (!CROSUtils.isIP(d[0])) {
            d[0] = CROSUtils.inet_btoa(BigInteger.valueOf(Long.parseLong(d[0])));
        }
        // Seems that sometimes this contains the IP address deviceNameip_ifindex and sometimes just ip_ifindex
        if (d.length == 2) {
            if (devices.containsKey(CROSUtils.inet_atob(d[0]))) {
                return devices.get(CROSUtils.inet_atob(d[0])).getVLANNameDisplay(Integer.parseInt(d[1]), withDevice);
            } else if (withDevice) {
                return d[0] + "/" + d[1] + "";
            } else {
                return d[1] + "";
            }
        } else {
            return interfaceid + "";
        }
    }

    /**
     * Accepts dotted text or a decimal number; the number is turned into dotted text and back so
     * it matches the map key. Text that is neither throws NumberFormatException.
     */
    public CDevice getDevice(String paramValue) {
        if (CROSUtils.isIP(paramValue)) {
            return devices.get(CROSUtils.inet_atob(paramValue));
        }
        return devices.get(CROSUtils.inet_atob(CROSUtils.inet_btoa(BigInteger.valueOf(Long.parseLong(paramValue)))));
    }

    public CDevice getDevice(BigInteger paramValue) {
        return devices.get(paramValue);
    }

    public void emptyDNSCache() {
        dnsCache.cache.clear();
    }

    /**
     * A null device gives adefault without any query; otherwise the device's SNMP address, port
     * and community are used.
     */
    public Long querySNMPNumber(CDevice device, String oid, long adefault) {
        if (device != null) {
            return CSNMPUtils.getLong(device.getSNMPIP(), device.getSNMPPort(), device.getSnmpCommunity(), new OID(oid), adefault);
        } else {
            return adefault;
        }
    }

    public String querySNMPText(CDevice device, String oid, String adefault) {
        if (device != null) {
            return CSNMPUtils.getText(device.getSNMPIP(), device.getSNMPPort(), device.getSnmpCommunity(), new OID(oid), adefault);
        } else {
            return adefault;
        }
    }

    /**
     * A null device gives null here, not an empty list.
     */
    public List querySNMPTable(CDevice device, String[] soids, String indexed) {
        if (device != null) {
            return CSNMPUtils.getTable(device, getOIDS(soids), indexed);
        } else {
            return null;
        }
    }

    public List querySNMPTable(CDevice device, String[] oid) {
        return querySNMPTable(device, oid, null);
    }

    /**
     * Queries an address given directly, without a device; retries and timeout go to CSNMPUtils
     * unchanged.
     */
    public Long querySNMPNumber(String ip, int port, int version, int retries, int timeout, String community, String oid, long adefault) {
        return CSNMPUtils.getLong(ip, port, version, retries, timeout, community, new OID(oid), adefault);
    }

    public String querySNMPText(String ip, int port, int version, int retries, int timeout, String community, String oid, String adefault) {
        return CSNMPUtils.getText(ip, port, version, retries, timeout, community, new OID(oid), adefault);
    }

    public List querySNMPTable(String ip, int port, int version, int retries, int timeout, String community, String[] oids) {
        return querySNMPTable(ip, port, version, retries, timeout, community, oids, null);
    }

    public List querySNMPTable(String ip, int port, int version, int retries, int timeout, String community, String[] soids, String indexed) {
        return CSNMPUtils.getTable(ip, port, version, retries, timeout, community, getOIDS(soids), indexed);
    }

    /**
     * Converts each dotted OID text into an OID object, keeping the order.
     */
    public OID[] getOIDS(String[] soids) {
        OID[] oids = new OID[soids.length];
        for (int i = 0; i < soids.length; i++) {
            oids[i] = new OID(soids[i]);
        }
        return oids;
    }

    public ArrayList getLDAP(String attibs, String searchFilter) {
        return getLDAP(attibs, searchFilter, new Hashtable());
    }

    /**
     * The attribute list is split on commas without trimming, so "cn, mail" asks for "cn" and "
     * mail". Results are searched over the whole subtree, and each match's Attributes are
     * collected. A NamingException is logged and whatever was gathered so far is returned.
     */
    public static ArrayList getLDAP(String attibs, String searchFilter, Hashtable ldapparams) {
        ArrayList v = new ArrayList();
        String[] returnedAtts = attibs.split(",");
        NamingEnumeration<SearchResult> answer = null;
        try {
            answer = getLDAPAnswer(returnedAtts, searchFilter, SearchControls.SUBTREE_SCOPE, ldapparams);
            if (answer != null) {
                while (answer.hasMoreElements()) {
                    SearchResult sr = answer.next();
                    Attributes attrs = sr.getAttributes();
                    v.add(attrs);
                    Attribute attr = attrs.get("distinguishedName");
                    // Attributes are dumped only when debug logging is on.
                    if (log.isDebugEnabled()) {
                        dumpAttributes(attrs);
                        log.warn("attr:" + attr);
                    }
                }
            }
        } catch (NamingException ex) {
            log.warn(ex);
        }
        return v;
    }

    /**
     * Logs each attribute, one line per value for multi-valued ones; a naming error is logged and
     * ends the dump.
     */
    private static void dumpAttributes(Attributes attrs) {
        if (attrs != null) {
            try {
                NamingEnumeration namingenum = attrs.getAll();
                while (namingenum.hasMore()) {
                    Attribute attr = (Attribute) namingenum.next();
                    if (attr.size() == 1) {
                        log.debug("LDAP Attribute:" + attr.getID() + " value:" + attr.get());
                    } else {
                        for (NamingEnumeration n = attr.getAll(); n.hasMoreElements();) {
                            String val = (String) n.nextElement();
                            log.debug("LDAP Attribute:" + attr.getID() + " value:" + val);
                        }
                    }
                }
                namingenum.close();
            } catch (NamingException ex) {
                log.warn(ex, ex.fillInStackTrace());
            }
        } else {
            log.debug("Attributes are null");
        }
    }

    /**
     * Builds the JNDI environment from ros.ldapServer: pooled connections, user@domain as
     * principal, the password as credentials, and extra parameters copied only when they are
     * Integer, String, Boolean or Long. It then searches under ROS.LDAPUserDN. The context is
     * closed before the enumeration is returned.
     */
    public static NamingEnumeration getLDAPAnswer(String[] returnedAtts, String searchFilter, int scope, Hashtable ldapparams) throws NamingException {
        NamingEnumeration<SearchResult> answer = null;
        // Masked password for logging
        String passshow = "";
        // Builds one asterisk per password character so the log shows the length but not the
        // password.
        for (int i = 0; i < ros.ldapServer.pass.length(); i++) {
            passshow += "*";
        }
        log.debug("LDAP " + ros.ldapServer.getServer() + " " + ROS.LDAPUserDN + " " + ROS.LDAPGroupDN + " " + ros.ldapServer.domain + " " + ros.ldapServer.userid + " " + passshow);
        SearchControls searchCtls = new SearchControls();
        searchCtls.setReturningAttributes(returnedAtts);
        searchCtls.setSearchScope(scope);
        Hashtable env = new Hashtable();
        env.put("com.sun.jndi.ldap.connect.pool", "true");
        env.put(Context.SECURITY_PRINCIPAL, ros.ldapServer.userid + "@" + ros.ldapServer.domain);
        env.put(Context.SECURITY_CREDENTIALS, ros.ldapServer.pass);
        for (Enumeration e = ldapparams.keys(); e.hasMoreElements();) {
            String key = (String) e.nextElement();
            Object value = ldapparams.get(key);
            // Values of other types are silently left out of the environment.
            if (value.getClass() == Integer.class) {
                env.put(key, (Integer) ldapparams.get(key));
            } else if (value.getClass() == String.class) {
                env.put(key, (String) ldapparams.get(key));
            } else if (value.getClass() == Boolean.class) {
                env.put(key, (Boolean) ldapparams.get(key));
            } else if (value.getClass() == Long.class) {
                env.put(key, (Long) ldapparams.get(key));
            }
        }
        env.put("com.sun.jndi.ldap.connect.pool.authentication", "DIGEST-MD5");
        if (ros.ldapServer.getServer().toLowerCase().startsWith("ldap://")) {
            env.put(Context.PROVIDER_URL, ros.ldapServer.getServer());
        } else {
            env.put(Context.PROVIDER_URL, "ldap://" + ros.ldapServer.getServer());
        }
        env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
        LdapContext ctxGC = null;
        ctxGC = new InitialLdapContext(env, null);
        answer = ctxGC.search(ROS.LDAPUserDN, searchFilter, searchCtls);
        if (ctxGC != null) {
            ctxGC.close();
        }
        return answer;
    }

    /**
     * Builds a user report from request parameters, falling back to "noname", empty queries and a
     * table sorted by firstseen; key fields are split on "__". The report is saved for this
     * customer and registered on the shared reports object.
     */
    public void addForensicsReports(Hashtable params) {
        String[] keyFields;
        if (!CROSUtils.getParamValue(params, "reportkeyfield", "").isEmpty()) {
            keyFields = CROSUtils.getParamValue(params, "reportkeyfield", "").split("__");
        } else {
            keyFields = new String[0];
        }
        log.warn("keyFields len:" + keyFields.length);
        for (String s : keyFields) {
            log.warn("keyFields:" + s);
        }
        CReportDefinition report = new CReportDefinition(ros.reports, CROSUtils.getParamValue(params, "reportname", "noname"), new int[]{4}, 1000, 2);
        report.setGraph(CROSUtils.getParamValue(params, "reportgraphquery", ""), keyFields, CROSUtils.getParamValue(params, "reportvaluefield", ""), CROSUtils.getParamValue(params, "reporttimefield", ""));
        report.setTable(CROSUtils.getParamValue(params, "reporttablequery", ""), CROSUtils.getParamValue(params, "reporttablesortfield", "firstseen"), true);
        report.userReport = true;
        report.save(this.customerid);
        ros.reports.addReport(report);
    }

    /**
     * All fields are required in the JSON. Unlike the Hashtable form, an empty graphKeyfield
     * splits into one empty key, because "".split("__") returns [""].
     */
    public void addForensicsReports(JSONObject jso) {
        String[] keyFields = jso.getString("graphKeyfield").split("__");
        log.warn("keyFields len:" + keyFields.length);
        for (String s : keyFields) {
            log.warn("keyFields:" + s);
        }
        CReportDefinition report = new CReportDefinition(ros.reports, jso.getString("name"), new int[]{4}, 1000, 2);
        report.setGraph(jso.getString("graphQuery"), keyFields, jso.getString("graphValueField"), jso.getString("graphTimeField"));
        report.setTable(jso.getString("tableQuery"), jso.getString("tableInitialOrderByField"), jso.getBoolean("tableInitialSortDesc"));
        report.userReport = true;
        report.save(this.customerid);
        ros.reports.addReport(report);
    }

    /**
     * Only a report with that exact name is removed from memory and deleted for this customer; an
     * unknown name does nothing.
     */
    public void removeForensicsReports(Hashtable params) {
        String reportname = CROSUtils.getParamValue(params, "reportname", "noname");
        if (ros.reports.reports.containsKey(reportname)) {
            CReportDefinition report = ros.reports.reports.get(reportname);
            ros.reports.reports.remove(reportname);
            report.delete(this.customerid);
            report = null;
        }
    }

    // Get a consistent application ID based on the lowest port unless the highest port is a well know port e.g. DNS is numerically higher than Win2K
    public int getAppID(CDevice device, CFlowRecord flowRecord) {
        // The id is port + protocol * 65536, so UDP (17) port 53 gives 1,114,165. A named source
        // port wins over a named destination port and sets server to 1 (2 for the destination).
        // With neither named the lower port is used and server is left alone, so TCP 51000 to 443
        // gives 6*65536 + 443 = 393,659.
        if (standardApplications.applicationNames.containsKey(flowRecord.srcport + (flowRecord.proto * 65536))) {
            flowRecord.server = 1;
            return flowRecord.srcport + (flowRecord.proto * 65536);
        } else if (standardApplications.applicationNames.containsKey(flowRecord.dstport + (flowRecord.proto * 65536))) {
            flowRecord.server = 2;
            return flowRecord.dstport + (flowRecord.proto * 65536);
        } else if (flowRecord.srcport <= flowRecord.dstport) {
            return flowRecord.srcport + (flowRecord.proto * 65536);
        } else {
            return flowRecord.dstport + (flowRecord.proto * 65536);
        }
    }

    public String getApplicationName(Integer integer) {
        return getApplicationName(integer, true);
    }

    // Get a name for this application from this customer's standardApplications hashtable, falling back to the one of customer 0
    public String getApplicationName(Integer integer, boolean withport) {
        // Negative ids are defined applications found by a linear scan; an id not in the list
        // falls through to the decoding below.
        if (integer < 0) {
            for (CDefinedApplication p : definedApplications) {
                if (p.id == integer) {
                    return p.name;
                }
            }
        }
        // Ids above 16,777,215 are generated firewall application ids, shown by name or as
        // "Unknown:<id>".
        if (integer > 16777215) {
            return fwEventCodesToAppIDsByID.getOrDefault(integer, "Unknown:" + integer);
        }
        // For 1,114,165: protocol = 1,114,165 / 65536 = 17, protocolMultiplied = 1,114,112, port =
        // 53.
        int protocol = integer / 65536;
        int protocolMultiplied = (integer - (integer % 65536));
        int port = integer - protocolMultiplied;
        // check if this is a standard application - e.g. DNS 17*65536 + 53
        if (standardApplications.applicationNames.containsKey(integer)) {
            if (withport) {
                return standardApplications.applicationNames.get(integer) + " " + CROSUtils.getProtocolName(protocol) + "/" + port;
            } else {
                return standardApplications.applicationNames.get(integer);
            }
        } else if (customerid != 0 && ros.getCustomer(0).standardApplications.applicationNames.containsKey(integer)) {
            if (withport) {
                return ros.getCustomer(0).standardApplications.applicationNames.get(integer) + " " + CROSUtils.getProtocolName(protocol) + "/" + port;
            } else {
                return ros.getCustomer(0).standardApplications.applicationNames.get(integer);
            }
        } else {
            return CROSUtils.getProtocolName(protocol) + "/" + port;
        }
    }

    /**
     * A new address is created and stored; an existing one only has lastSeen moved to now.
     */
    CIPAddress addIPAddress(BigInteger device, int ifindex, BigInteger seenip, long now) {
        if (allIPs.containsKey(seenip) == false) {
            CIPAddress thisIP = new CIPAddress(seenip, now);
            allIPs.put(seenip, thisIP);
            CDevice dev = devices.get(device);
            // The New IP trigger needs a known device and hasTrigger[8]; during loadMACs no
            // devices exist yet, so this never reaches the event runner manager before the
            // constructor creates it.
            if (dev != null && eventRunnerManager.hasTrigger[8]) {
                JSONObject jso = dev.toJSONShort();
                eventRunnerManager.addTrigger(now, ROS.triggertypesByName.get("New IP"), jso.put("time", now).put("timeH", CROSUtils.getDate(now)).put("ip", seenip).put("ipAddress", CROSUtils.inet_btoa(seenip)).put("ifindex", ifindex).put("ifdisplay", dev.getInterfaceNameDisplay(ifindex, false)));
            }
            return thisIP;
        } else {
            CIPAddress thisIP = allIPs.get(seenip);
            thisIP.lastSeen = now;
            return thisIP;
        }
    }

    /**
     * Returns the seen entry from hasBeenSeenOnL3 with loading false, so the location is recorded
     * as live data.
     */
    CMACAddress.CMACSeenEntry addArp(BigInteger seenip, CDevice device, int vlan, int index, CMACAddress mac, long time) {
        // Do this to make sure statistics update
        addIPAddress(device.ip, index, seenip, time).updateL3(device.ip, index, mac.macAddress, time);
        return mac.hasBeenSeenOnL3(customerid, device.ip, seenip, index, time, ros.databaseManager, false);
    }

    public long getCheckCleanIPsDiff() {
        return checkCleanIPsDiff;
    }

    /**
     * Starts from the time since the last clean and, while too many IPs remain, shrinks that
     * window to 90% and removes IPs that toRemove() reports as older than now minus the window.
     * When the window reaches minAllowedIPSWindow it stops and raises maxAllowedSeenIPs by 10%
     * instead. Any exception is logged and ends the pruning.
     */
    public void checkCleanIPs(long now) {
        checkCleanIPsDiff = System.currentTimeMillis() - lastClean;
        int removing = 0;
        log.debug("checkCleanIPs allIPs.size():" + allIPs.size() + " maxAllowedSeenIPs:" + maxAllowedSeenIPs);
        try {
            // Shrink the window until enough IPs are removed; if the minimum window is reached, allow more IPs
            while (allIPs.size() > maxAllowedSeenIPs) {
                // The window shrinks before the first pass. With 1,200,000 ms since the last clean
                // it goes 1,080,000, 972,000 and so on, and on pass 29 it reaches about 56,500,
                // below 60,000; maxAllowedSeenIPs then goes from 300,000 to 330,000.
                checkCleanIPsDiff = (long) (checkCleanIPsDiff * .9);
                Iterator<Map.Entry<BigInteger, CIPAddress>> it = allIPs.entrySet().iterator();
                while (it.hasNext()) {
                    Map.Entry<BigInteger, CIPAddress> e = it.next();
                    if (e.getValue().toRemove(now - checkCleanIPsDiff)) {
                        removing++;
                        it.remove();
                    }
                }
                // lastClean moves only when a pass runs, so the next call again measures from the
                // last window used.
                lastClean = now - checkCleanIPsDiff;
                if (checkCleanIPsDiff <= minAllowedIPSWindow) {
                    maxAllowedSeenIPs = (int) (maxAllowedSeenIPs * 1.1);
                    break;
                }
            }
        } catch (Exception e) {
            log.warn(e, e.fillInStackTrace());
        }
        log.debug("checkCleanIPs allIPs.size():" + allIPs.size() + " diff:" + checkCleanIPsDiff + " maxAllowedSeenIPs:" + maxAllowedSeenIPs + " allowedIPSWindow:" + allowedIPSWindow + " removed:" + removing + " in " + (System.currentTimeMillis() - now));
    }

    /**
     * Delegates to standardApplications.add with false as the third argument.
     */
    public void saveStdApplicationName(int paramValueInt, String paramValue) {
        standardApplications.add(paramValueInt, paramValue, false);
    }

    public void removeStdApplicationName(int paramValueInt) {
        standardApplications.removeStdApplicationName(paramValueInt);
    }

    public void addStdApplicationName(int protocol, int port, String name) {
        standardApplications.addStdApplicationName(protocol, port, name);
    }

    public JSONObject getMACAddressJSON(String macAddress) {
        return getMACAddressJSON(CROSUtils.macToLong(macAddress));
    }

    /**
     * An unknown MAC gives null here and is not created, unlike getMACAddress(String).
     */
    public JSONObject getMACAddressJSON(long macAddress) {
        if (allMACs.containsKey(macAddress)) {
            return (allMACs.get(macAddress)).toJSON(categories.get(4), this);
        } else {
            return null;
        }
    }

    /**
     * Appends matches in a fixed order: IPs (rendered with the type 5 categories), MACs (type 4
     * categories), then devices wrapped as type "device".
     */
    void searchTags(String search, JSONArray v, boolean exact) {
        log.debug("searchTags  search:" + search + " exact:" + exact);
        Enumeration<CIPAddress> e = allIPs.elements();
        while (e.hasMoreElements()) {
            CIPAddress thisip = e.nextElement();
            if (thisip.search(search, exact)) {
                log.debug("Searching " + thisip + " search:" + search + " exact:" + exact);
                v.put(thisip.toJSON(categories.get(5)));
            }
        }
        Enumeration<CMACAddress> e1 = allMACs.elements();
        while (e1.hasMoreElements()) {
            CMACAddress thisel = e1.nextElement();
            if (thisel.search(search, exact)) {
                log.debug("Searching " + thisel + " search:" + search + " exact:" + exact);
                v.put(thisel.toJSON(categories.get(4), this));
            }
        }
        log.debug("Searching on devices" + devices.size());
        Enumeration<CDevice> de = devices.elements();
        while (de.hasMoreElements()) {
            CDevice thisel = de.nextElement();
            if (thisel.search(search, exact)) {
                log.debug("Searching " + thisel + " search:" + search + " exact:" + exact);
                v.put(new JSONObject().put("type", "device").put("search", search).put("device", thisel.toJSON()));
                log.debug(v.toString());
            }
        }
    }


    /**
     * The search text must be an IP address, because it is turned into the numeric ip bound in the
     * query; firstseen must lie at or after the start and before the end of the window. One row
     * can add two entries: a userToIP entry when a user name was recorded and an arp entry when
     * the ip is non-zero.
     */
    void searchARP(CUser thisUser, String search, JSONArray v, CTimeWindow tw) {
        Vector<Object[]> ress = ros.databaseManager.getVectorFromDBprepared(

                "select device,ip,mac,userid,domain,ifindex,min(firstseen),max(lastseen) from arps where firstseen>=? and firstseen<? and ip = ?  group by device,ip,mac,userid,domain,ifindex",new Object[]{tw.getSearchStartime(),tw.getEndtime(),CROSUtils.inet_atob(search)}
        );
        log.debug("arp:select device,ip,mac,userid,domain,ifindex,min(firstseen),max(lastseen) from arps where firstseen>=" + tw.getSearchStartime() + " and firstseen<" + tw.getEndtime() + " and ip = " + CROSUtils.inet_atob(search) + "  group by device,ip,mac,userid,domain,ifindex count:"+ress.size());

        ress.forEach(o -> {
            BigInteger ip = ((BigDecimal) o[1]).toBigInteger();
            BigInteger deviceip = ((BigDecimal) o[0]).toBigInteger();
            if (((String) o[3])!= null && ((String) o[3]).length() > 0) {
                JSONObject jso = new JSONObject();
                jso.put("ip", CROSUtils.inet_btoa(ip));
                jso.put("firstseen", ((Long) o[6]).longValue());
                jso.put("lastseen", ((Long) o[7]).longValue());
                jso.put("name", (String) o[3]);
                jso.put("domain", (String) o[4]);
                jso.put("type", "userToIP");
                jso.put("starttime", tw.getSearchStartime());
                jso.put("endtime", tw.getEndtime());
                v.put(new JSONObject().put("type", "userToIP").put("search", search).put("user", jso));
            }
            if (!ip.equals(BigInteger.ZERO)) {
                JSONObject jso = new JSONObject().put("type", "arp").put("search", search);
                jso.put("starttime", tw.getSearchStartime());
                jso.put("endtime", tw.getEndtime());
                jso.put("ip", CROSUtils.inet_btoa(ip));
                jso.put("l3mac", CROSUtils.longToMac(((Long) o[2]).longValue()));
                if (((String) o[3])!= null && ((String) o[3]).length() > 0)
                {
                    jso.put("user", (String)o[3]);
                    jso.put("domain", (String)o[4]);
                }
                jso.put("l3macvendor", CROSUtils.getMacVendor(((Long) o[2]).longValue()));
                if (!deviceip.equals(BigInteger.ZERO)) {
                    if (devices.containsKey(deviceip)) {
                        CDevice dev = devices.get(deviceip);
                        jso.put("l3device", dev.toJSONShort());
                        if (dev.interfaces.containsKey(((Number) o[5]).intValue()))
                            jso.put("l3ifindex", dev.interfaces.get(((Number) o[5]).intValue()).toJSON(false));
                        else
                            jso.put("l3ifindex", new JSONObject().put("ifindex", ((Number) o[5]).intValue()));
                    }
                    else {
                        jso.put("l3ifindex", new JSONObject().put("ifindex", ((Number) o[5]).intValue()));
                        jso.put("l3device", new JSONObject().put("ip", CROSUtils.inet_btoa(deviceip)));
                    }
                }
                v.put(jso);
            }
        });
    }

    /**
     * Returns at once when macToLong gives 0. Otherwise it reports the newest arps row for each
     * device, ifindex and ip that carried this MAC in the window, then adds every in-memory IP
     * whose last layer-3 MAC is this MAC. An address found both ways is listed twice.
     */
    void searchARPForMAC(String search, JSONArray v, CTimeWindow tw) {
        long macAddress = CROSUtils.macToLong(search);
        if (macAddress == 0)
                return;
        // row_number() partitioned by device, ifindex, mac and ip, ordered by lastseen descending,
        // with r = 1 keeps only the newest row of each group.
        Vector<Object[]> entries = ros.databaseManager.getVectorFromDBprepared(
                "select device,ifindex,lastseen,mac,ip from (SELECT *, row_number() over (partition by device,ifindex,mac,ip order by lastseen desc) r FROM arps a  where firstseen>=? and firstseen<? and mac=?) b WHERE r=1 ",new Object[]{tw.getSearchStartime(),tw.getEndtime(),macAddress}
        );
        log.debug("searchARPForMAC select device,ifindex,lastseen,mac,ip from (SELECT *, row_number() over (partition by device,ifindex,mac,ip order by lastseen desc) r FROM arps a  where firstseen>="
                        +tw.getSearchStartime()
                        +" and firstseen<"
                        +tw.getEndtime()
                        +" and mac="+macAddress
                        +") b WHERE r=1 "
                        + "count:"+entries.size());

        for (Object[] o : entries) {
            BigInteger l3device = ((BigDecimal) o[0]).toBigInteger();
            JSONObject jso = new JSONObject().put("type", "arp").put("search", search);
            jso.put("ip", CROSUtils.inet_btoa(((BigDecimal) o[4]).toBigInteger()));
            jso.put("l3mac", CROSUtils.longToMac(macAddress));
            jso.put("l3macvendor", CROSUtils.getMacVendor(macAddress));
            jso.put("starttime", tw.getSearchStartime());
            jso.put("endtime", tw.getEndtime());
            if (l3device != null && !l3device.equals(BigInteger.ZERO)) {
                if (devices.containsKey(l3device)) {
                    CDevice dev = devices.get(l3device);
                    jso.put("l3device", dev.toJSONShort());
                    if (dev.interfaces.containsKey(((Number) o[1]).intValue()))
                        jso.put("l3ifindex", dev.interfaces.get(((Number) o[1]).intValue()).toJSON(false));
                    else
                        jso.put("l3ifindex", new JSONObject().put("ifindex", ((Number) o[1]).intValue()));
                }
                else {
                    jso.put("l3ifindex", new JSONObject().put("ifindex", ((Number) o[1]).intValue()));
                    jso.put("l3device", new JSONObject().put("ip", CROSUtils.inet_btoa(l3device)));
                }
            }
            v.put(jso);
        }

        for (CIPAddress thisip : allIPs.values()) {
            if (thisip.lastSeenL3MAC == macAddress) {
                JSONObject jso = new JSONObject().put("type", "arp").put("search", search);
                jso.put("ip", thisip.toH());
                jso.put("l3mac", CROSUtils.longToMac(thisip.lastSeenL3MAC));
                jso.put("l3macvendor", CROSUtils.getMacVendor(thisip.lastSeenL3MAC));
                if (thisip.lastSeenL3Device != null && !thisip.lastSeenL3Device.equals(BigInteger.ZERO)) {
                    if (devices.containsKey(thisip.lastSeenL3Device)) {
                        CDevice dev = devices.get(thisip.lastSeenL3Device);
                        jso.put("l3device", dev.toJSONShort());
                        if (dev.interfaces.containsKey(thisip.lastSeenL3Int))
                            jso.put("l3ifindex", dev.interfaces.get(thisip.lastSeenL3Int).toJSON(false));
                        else
                            jso.put("l3ifindex", new JSONObject().put("ifindex", thisip.lastSeenL3Int));
                    }
                    else {
                        jso.put("l3ifindex", new JSONObject().put("ifindex", thisip.lastSeenL3Int));
                        jso.put("l3device", new JSONObject().put("ip", CROSUtils.inet_btoa(thisip.lastSeenL3Device)));
                    }
                }
                v.put(jso);
            }
        }
    }

    /**
     * Reports the newest cams row for each device, vlan, ifindex and MAC in the window, with
     * device and interface details when the device is known; there is no early return for an
     * unparsable MAC here.
     */
    void searchCAM(String search, JSONArray v, CTimeWindow tw) {
        long macAddress = CROSUtils.macToLong(search);

        Vector<Object[]> entries = ros.databaseManager.getVectorFromDBprepared(
                "select device,vlan,ifindex,lastseen,mac from (SELECT *, row_number() over (partition by device,vlan,ifindex,mac order by lastseen desc) r FROM cams a  where firstseen>=? and firstseen<? and mac=?) b WHERE r=1 ",new Object[]{tw.getSearchStartime(),tw.getEndtime(),macAddress}
        );
        log.debug("searchCAM:select device,vlan,ifindex,lastseen,mac from (SELECT *, row_number() over (partition by device,vlan,ifindex,mac order by lastseen desc) r FROM cams a  where firstseen>="
                +tw.getSearchStartime()
                +" and firstseen<"
                +tw.getEndtime()
                +" and mac="+macAddress
                +") b WHERE r=1 "
                + "count:"+entries.size());

        for (Object[] o : entries) {
            JSONObject jso = new JSONObject().put("type", "cam").put("search", search);
            jso.put("mac", CROSUtils.longToMac(macAddress));
            jso.put("macvendor", CROSUtils.getMacVendor(macAddress));
            jso.put("starttime", tw.getSearchStartime());
            jso.put("endtime", tw.getEndtime());
            if (devices.containsKey(((BigDecimal) o[0]).toBigInteger())) {

                CDevice dev = devices.get(((BigDecimal) o[0]).toBigInteger());
                jso.put("l2device", dev.toJSONShort());
                jso.put("l2vlan", new JSONObject().put("vlanid", ((Number) o[1]).intValue()));
                if (dev.interfaces.containsKey(((Number) o[2]).intValue()))
                    jso.put("l2ifindex", dev.interfaces.get(((Number) o[2]).intValue()).toJSON(false));
                else
                    jso.put("l2ifindex", new JSONObject().put("ifindex", ((Number) o[2]).intValue()));
            }
            else {
                jso.put("l2ifindex", new JSONObject().put("ifindex", ((Number) o[2]).intValue()));
                jso.put("l2vlan", new JSONObject().put("vlanid", ((Number) o[1]).intValue()));
                jso.put("l2device", new JSONObject().put("ip", CROSUtils.inet_btoa(((BigDecimal) o[0]).toBigInteger())));
            }
            v.put(jso);
        }
    }

    public void logProfilers() {
        for (int i = 0; i < profilers.size(); i++) {
            log.debug("Profile:" + i + " " + profilers.get(i));
        }
    }

    /**
     * Writes each profiler's position in the list as its rank, so list order and stored rank agree
     * after any reorder.
     */
    public void saveProfilers() {
        for (int i = 0; i < profilers.size(); i++) {
            log.debug("saveProfilers:" + i + " " + profilers.get(i));
            ros.databaseManager.executePrepared("update profilers set rank=? where id=? ", new Object[]{i, profilers.get(i).id});
        }
    }

    /**
     * Swaps the profiler with the one before it and saves all ranks: [A, B, C] raising C gives [A,
     * C, B]. The first profiler or an unknown id changes nothing.
     */
    public void swapRaiseProfiler(int id) {
        log.debug("swapRaiseProfiler before");
        logProfilers();
        for (int i = 0; i < profilers.size(); i++) {
            if (profilers.get(i).id == id) {
                log.debug("swapRaiseProfiler found:" + i + " profilers.get(i):" + profilers.get(i) + " id:" + id);
                if (i > 0) {
                    Collections.swap(profilers, i, i - 1);
                    logProfilers();
                    saveProfilers();
                    return;
                }
            }
        }
        log.debug("swapRaiseProfiler after");
        logProfilers();

    }

    /**
     * Swaps the profiler with the one after it and saves all ranks: [A, B, C] lowering A gives [B,
     * A, C]. The last profiler or an unknown id changes nothing.
     */
    public void swapLowerProfiler(int id) {
        log.debug("swapLowerProfiler before");
        logProfilers();
        for (int i = 0; i < profilers.size(); i++) {
            if (profilers.get(i).id == id) {
                log.debug("swapLowerProfiler found:" + i + " profilers.get(i):" + profilers.get(i) + " id:" + id);
                if (i < profilers.size() - 1) {
                    Collections.swap(profilers, i + 1, i);
                    logProfilers();
                    saveProfilers();
                    return;
                }
            }
        }
        log.debug("swapLowerProfiler after");
        logProfilers();
    }

    public void raiseProfile(int paramValueInt) {
        swapRaiseProfiler(paramValueInt);
    }

    public void lowerProfile(int paramValueInt) {
        swapLowerProfiler(paramValueInt);
    }

    /**
     * Moves the profiler to the front and shifts the others down: [A, B, C] with C to the top
     * gives [C, A, B].
     */
    public void raiseProfileToTop(int paramValueInt) {
        log.debug("raiseProfileToTop before");
        logProfilers();
        for (int i = 0; i < profilers.size(); i++) {
            if (profilers.get(i).id == paramValueInt) {
                log.debug("raiseProfileToTop found:" + i + " profilers.get(i):" + profilers.get(i) + " id:" + paramValueInt);
                if (i > 0) {
                    CProfiler p = profilers.remove(i);
                    profilers.add(0, p);
                    logProfilers();
                    saveProfilers();
                    return;
                }
            }
        }
        log.debug("raiseProfileToTop after");
        logProfilers();

    }

    /**
     * Moves the profiler to the end and shifts the others up: [A, B, C] with A to the bottom gives
     * [B, C, A].
     */
    public void lowerProfileToBottom(int paramValueInt) {
        log.debug("lowerProfileToBottom before");
        logProfilers();
        for (int i = 0; i < profilers.size(); i++) {
            if (profilers.get(i).id == paramValueInt) {
                log.debug("lowerProfileToBottom found:" + i + " profilers.get(i):" + profilers.get(i) + " id:" + paramValueInt);
                if (i < profilers.size() - 1) {
                    CProfiler p = profilers.remove(i);
                    profilers.add(p);
                    logProfilers();
                    saveProfilers();
                    return;
                }
            }
        }
        log.debug("lowerProfileToBottom after");
        logProfilers();
    }

    public Vector<CDefinedApplication> getDefinedApplications() {
        return definedApplications;
    }
    /**
     * Profilers are tried in list order and the first entry profile that matches decides. The
     * source address joins the profiler's clients while it holds fewer than 32. If the flow also
     * matches the allowed profiles the hit counters rise and the profiler is returned; otherwise
     * the flow is stored as an exception and null is returned. Null therefore means either no
     * match or an exception.
     */
    CProfiler profile(CFlowRecord flowRecord) {
        for (CProfiler profiler : profilers) {
            for (CProfileBase p : profiler.entryProfiles) {
                if (p.match(flowRecord)) {
                    if (profiler.clients.size() < 32)
                        profiler.clients.add(flowRecord.srcadd);
                    if (profiler.matchAllowedProfiles(flowRecord)) {
                        profiler.hits++;
                        profiler.hitspersist++;
                        return profiler;
                    } else {
                        profiler.addException(flowRecord);
                        return null;

                    }
                }
            }
        }
        return null;
    }



    /**
     * Needs the "Settings, Profiling" role, or returns null. With flowObjectID the existing AND
     * object is edited, and -1 there is refused; without it a new id is taken. Each of the 18
     * field parameters is then applied to a child matcher: an empty or missing field removes it,
     * an existing child has its value replaced, and a new child is created and stored. The AND
     * object's value is recomputed and stored last.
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

            String name = CROSUtils.getParamValue(params, "profileObjectName", "" + id);
            String description = CROSUtils.getParamValue(params, "profileObjectDescr", "");

            CProfileMatcherAnd p;
            if (isnew)
            {
                p = new CProfileMatcherAnd(flowObjects, this, id, name, description, "", false);
            }
            else
            {
                // The stored object is cast to CProfileMatcherAnd, so editing an id that holds
                // another matcher type throws ClassCastException.
                p = (CProfileMatcherAnd)flowObjects.get(id);

                p.name = name;
                p.description = description;
            }
            // Only the text "true" sets negate; anything else, including no value, clears it.
            p.negate = CROSUtils.getParamValues(params, "profileObjectNegate", "").equals("true");


            CProfileBase toAdd=null;

            for (String s : new String[]{"profileObjectDevice", "profileObjectProtocol", "profileObjectMACSrc", "profileObjectMACDst", "profileObjectMAC", "profileObjectAdd", "profileObjectAddSrc", "profileObjectAddDst", "profileObjectPort", "profileObjectPortSrc", "profileObjectPortDst", "profileObjectAppID", "profileObjectTG", "profileObjectTGSrc", "profileObjectTGDst", "profileObjectSubObjectAND", "profileObjectSubObjectOR", "profileObjectTOS"})
            {
                toAdd = null;
                
                        
                log.debug( "toAdd.value "+p+" "+CROSUtils.getParamValues(params, s, "")+" "+toAdd+" "+s);

                if (params.containsKey(s) && CROSUtils.getParamValue(params, s, "").length() > 0)
                {
                    // Reuses the child that already fills this field, looked up by the field's
                    // type through CProfileBase.InputIDToType.
                    toAdd = p.getExisting(CProfileBase.InputIDToType.get(s));
                        log.debug( "toAdd.value "+p+" "+CROSUtils.getParamValues(params, s, "")+" "+toAdd+" "+s);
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
                            // Application and traffic-group fields read getParamValues instead of
                            // getParamValue.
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
                            // Sub-object references are joined with commas, so values ["12", "15"]
                            // become "12,15".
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
                            p.removeField(CProfileBase.InputIDToType.get(s));
                        }
                        else
                        {
                            log.debug( "toAdd!=null "+p+" "+CROSUtils.getParamValue(params, s, "")+" "+toAdd);
                        }
                    }
                    else
                    {
                        // For an existing sub-object child the new reference list is set and then
                        // resolved against flowObjects straight away.
                        if (s.equals("profileObjectSubObjectOR"))
                        {
                            StringBuilder sb = new StringBuilder();
                            
                            log.debug( "toAdd.value "+p+" value:"+CROSUtils.getParamValues(params, s, ""));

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
                    p.removeField(CProfileBase.InputIDToType.get(s));
                }
                // Each new or edited child is written to the database and attached to the AND
                // object before the AND object itself is written.
                if (toAdd != null)
                {
                        log.debug( "toAdd != null "+p+" "+toAdd);
                    p.add(addFlowObject(flowObjects, toAdd, false));
                }
                else
                {
                        log.debug( "toAdd == null "+p+" "+toAdd);
                }

            }

            log.debug( "addFlowObject:"+p);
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
         * Counts only type 900 objects, the AND containers that addProfileObject builds.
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
     * Same as the three-argument form with loading false.
     */
    private CProfileBase addFlowObject(Hashtable<Integer, CProfileBase> flowObjectsNew, CProfileBase thisone)
    {
        return addFlowObject(flowObjectsNew, thisone, false);

    }

    /**
     * A new id is stored and, unless loading, inserted into flowobjects. A known id replaces the
     * stored object and is always updated in the database, even while loading.
     */
    private CProfileBase addFlowObject(Hashtable<Integer, CProfileBase> flowObjectsNew, CProfileBase thisone,boolean loading)
    {
        log.debug( "addFlowObject:"+thisone);
        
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
     * Maps the stored type code to its matcher class: 1 to 12 for address, port, protocol, MAC,
     * device and TOS matchers, 801 and 810 to 812 for application and traffic-group matchers, 898
     * and 899 for AND and OR sub-object groups, and 900 for the AND container. Any other code is
     * skipped without a log line.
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
                addFlowObject(flowObjectsNew, new CProfileMatcherSubObjectAND(flowObjectsNew, this, id, name, descr, value, negate), loading);
                break;
            case 899:
                addFlowObject(flowObjectsNew, new CProfileMatcherSubObjectOR(flowObjectsNew, this, id, name, descr, value, negate), loading);
                break;
            case 900:
                CProfileMatcherAnd p = new CProfileMatcherAnd(flowObjectsNew, this, id, name, descr, value, negate);
                addFlowObject(flowObjectsNew, p, loading);
                break;
        }

    }

    /**
     * Builds the objects into a fresh table and lets compileRules resolve references and swap it
     * in, so flowObjects is never seen half-loaded.
     */
    private void loadFlowObjects()
    {
        Hashtable<Integer, CProfileBase> flowObjectsNew = new Hashtable<Integer, CProfileBase>();

        Vector rows = ros.databaseManager.getVectorFromDBprepared("select id,name,descr,type,value,negate from flowobjects where customerid=? order by id asc", new Object[]
                {
                    customerid
                });

        for (int i = 0; i < rows.size(); i++)
        {
            Object row[] = (Object[])rows.elementAt(i);

            int id = ((Number)row[0]).intValue();
            String name = (String)row[1];
            String descr = (String)row[2];
            int type = ((Number)row[3]).intValue();
            String value = (String)row[4];
            boolean negate=((Boolean)row[5]).booleanValue();
            
            log.debug("loadFlowObjects id:" + id + " key:" + name + " value"+value);

            addSpecificFlowObject(flowObjectsNew, type, id, name, descr, value,negate, true);
        }
        compileRules(flowObjectsNew);


    }


	/**
	 * Needs the "Settings, Profiling" role. It acts only when the parsed flowObjectID is below -1
	 * and present. The object's children are then removed through the database manager and its
	 * flowobjects row is deleted.
	 */
	public void removeProfileObject(CUser thisUser,Hashtable params) {
		if(!thisUser.hasRole("Settings, Profiling"))return;

		if (CROSUtils.getParamValueInt(params, "flowObjectID", -1)<-1
				&& flowObjects.containsKey(CROSUtils.getParamValueInt(params, "flowObjectID", -1))
		) {
			CProfileBase entry=flowObjects.get(CROSUtils.getParamValueInt(params, "flowObjectID", -1));
			if (entry != null) {
				flowObjects.remove(CROSUtils.getParamValueInt(params, "flowObjectID", -1));

				entry.removeChildren(ros.databaseManager);
				ros.databaseManager
						.executePrepared(
								"delete from flowobjects where customerid=? and id=?",
								new Object[]{customerid,
								CROSUtils.getParamValueInt(params, "flowObjectID",
										-1)});

				flowObjects.remove(CROSUtils.getParamValueInt(params, "flowObjectID", -1));
			}
		}
	}
	/**
	 * Each pass asks every group and container object to resolve its references; populate returns
	 * the number still unresolved. Once a pass finds none, the new table replaces flowObjects in
	 * one assignment.
	 */
	private void compileRules(Hashtable<Integer, CProfileBase> flowObjectsNew)  {
		int runcount=0;
		int countOfNull = 0;
		// repeat until all sub-object references resolve, giving up after 1000 passes
		do{
			// A reference to an object that has not been resolved yet can settle on a later pass,
			// so the count is rebuilt on every pass.
			countOfNull = 0;

			Enumeration<CProfileBase> e = flowObjectsNew.elements();
			while (e.hasMoreElements()) {
				CProfileBase p = e.nextElement();
				switch(p.type){
				case 898 :
					countOfNull+=((CProfileMatcherSubObjectAND)p).populate(flowObjectsNew);
					break;
				case 899 :
					countOfNull+=((CProfileMatcherSubObjectOR)p).populate(flowObjectsNew);
					break;
				case 900:
					countOfNull+=((CProfileMatcherAnd)p).populate(flowObjectsNew);
					break;
				}
				log.debug(p);
			}
			runcount++;
			log.debug("compileRules countOfNull:"+countOfNull);
		}while(countOfNull>0
				&&runcount<1000
				);
		// If 1000 passes end with references still unresolved, the in-memory rules become an empty
		// table while the database rows stay.
		if(runcount<1000){
			this.flowObjects=	flowObjectsNew;
		}else{
			this.flowObjects=	new	Hashtable<Integer, CProfileBase>();
			log.warn("New Rules havent taken,resetting rules");
		}
	}
	/**
	 * Rows come by rank descending and then id ascending; a row whose flow object is not loaded is
	 * skipped, which is why flow objects must load first.
	 */
	private void loadDefinedApplication() {
		Vector rows=
				ros.databaseManager
				.getVectorFromDBprepared(
						"select id,rank,flowobject,name,descr from definedapplications where customerid=? order by rank desc,id asc",
						new Object[]{customerid});
		for (int i = 0; i < rows.size(); i++) {
			Object[] row = (Object[]) rows.elementAt(i);
			int id = ((Number) row[0]).intValue();
			int rank = ((Number)row[1]).intValue();
			int flowObjectID  = ((Number)row[2]).intValue();
			String name = (String)row[3];
			String descr =  (String)row[4];
			if(flowObjects.containsKey(flowObjectID)){
				CDefinedApplication da=new CDefinedApplication(this,id,rank,flowObjects.get(flowObjectID),name,descr);
				definedApplications.add(da);
			}
		}
	}

	/**
	 * Needs the "Settings, Profiling" role. With definedApplicationID the existing entry's name,
	 * description and flow object are replaced (its rank is kept); without it a new entry is
	 * created with the given rank, -1 by default. The flow object is null when its id is unknown.
	 */
	public void addDefinedApplication(CUser thisUser, Hashtable params) {
		if(!thisUser.hasRole("Settings, Profiling"))return;
		boolean isnew = true;
		int rank = CROSUtils.getParamValueInt(params, "definedApplicationRank", -1);

		int id;
		if (params.containsKey("definedApplicationID")) {
			id = CROSUtils.getParamValueInt(params,
					"definedApplicationID", -1);
			if (id == -1) {
				log.warn("no valid id");
				return;
			}
			isnew = false;
		} else {
			id = ros.databaseManager.getNewUniqueID();
		}
		String name = CROSUtils.getParamValue(params, "definedApplicationName", id+"");
		String description = CROSUtils.getParamValue(params, "definedApplicationDescr", "");
		CProfileBase flowObject=flowObjects.get(CROSUtils.getParamValueInt(params, "definedApplicationFlowObject", -1));

		CDefinedApplication p;
		if (isnew) {
			p = new CDefinedApplication(this,id, rank, flowObject, name,description);
			definedApplications.add(p);
		} else {
			p = getDefinedApplicationintString(id);
			p.name=name;
			p.description=description;
			p.profile=flowObject;
		}
		p.save(ros.databaseManager);

	}
	/**
	 * Linear search by id; null when absent.
	 */
	public CDefinedApplication getDefinedApplicationintString(int thisid) {
		for (CDefinedApplication p : definedApplications)
			if (p.id == thisid)
				return p;
		return null;
	}

	/**
	 * Needs the "Settings, Profiling" role and acts only when the parsed id is below -1. It also
	 * removes the flow object named by the flowObjectID parameter, which defaults to -1, before
	 * dropping the entry and its row.
	 */
	public void removeDefinedApplication(CUser thisUser,Hashtable params) {
		if(!thisUser.hasRole("Settings, Profiling"))return;
		if (CROSUtils.getParamValueInt(params, "definedApplicationID", -1)<-1){
			CDefinedApplication entry=getDefinedApplicationintString(CROSUtils.getParamValueInt(params, "definedApplicationID", -1));
			if (entry != null) {
				flowObjects.remove(CROSUtils.getParamValueInt(params, "flowObjectID", -1));

				definedApplications.remove(entry);

				ros.databaseManager
				.executePrepared(
						"delete from definedapplications where customerid=? and id=?",
						new Object[]{customerid,
						entry.id});
			}
		}
	}

	/**
	 * Only event type -20 (profiler exception) is handled. The JSON is built from the flow record
	 * and routed as a Profile Exception trigger. The row goes to the events table for the window
	 * holding the flow's start time, with location columns for both ends appended.
	 */
	void addEventforProfiler(CProfiler aThis, int eventTypes,
			CFlowRecord flowRecord,String profilename) {
		switch(eventTypes){
		case -20:
			JSONObject fd =flowRecord
			.toJSON()
			.put("time", flowRecord.now)
			.put("timeH", CROSUtils.getDateLong(flowRecord.now));

			fd.put("Eventer", CROSUtils.inet_btoa(flowRecord.srcadd));
			fd.put("Profile", profilename);
			fd.put("eventname", "Profiler Exception");
			fd.put("Application", getApplicationName(flowRecord.appid));

			addDNSToEventAndSubmit(
					flowRecord.now,
					ros.triggertypesByName.get("Profile Exception"),
					fd,
					"events"
							+(ROS.isPostgres? "_"+(flowRecord.starttime-(flowRecord.starttime%ROS.eventsWindow)):"")
							+"(customerid,device,firstseen,eventtype,eventsrctype,eventsrc,message,datatype,data,datasource,category,confidence,severity,target,country_src,division_src,latit_src,longd_src,country_dst,division_dst,latit_dst,longd_dst)"
							, null,
							false,
							ROS.eventsWindow,
							customerid
							+"\t"+flowRecord.device.ip
							+"\t"+flowRecord.starttime
							+"\t"+eventTypes
							+"\t"+8
							+"\t"+CROSUtils.inet_btoa(flowRecord.srcadd)
							+"\t"+"Profiler Exception "+aThis.name+"("+aThis.id+")"
							+"\t1\t",
							"\tProfiler\t"+profilename
							+"\t"+100
							+"\t"+100

							+"\t"+CROSUtils.inet_btoa(flowRecord.dstadd)
							+ros.getLocationString(flowRecord.srcadd)
							+ros.getLocationString(flowRecord.dstadd)
							+"\n"
		)
		;
		break;
		}
	}
	/**
	 * Routes one event to up to four places: the event runner when a script listens to the
	 * trigger, the syslog sender when syslog is on and that trigger's syslog flag is set, mail
	 * when ROS.customerData has mail on and the trigger's mail flag is set, and the saved table as
	 * prefd + JSON + postfd. A refused append raises a system alert.
	 */
	public void addDNSToEventAndSubmit(long now,Integer triggertype, JSONObject fd,
			String savedTableName,String createStatement,
			boolean unlimited,long maxAge,String prefd,String postfd) {


		if(eventRunnerManager.hasTrigger[triggertype]){
			eventRunnerManager.addTrigger(now,triggertype, fd);
		}

		// Trigger numbers map to flags: 10 and 11 blacklist source and destination, 12 profile, 14
		// to 19 the SYN sweep and unreachable checks, 24 and 25 device restarts and stops sending
		// flows, 35 and 36 interface usage triggered and cleared; other numbers are not sent by
		// syslog.
		if(ros.syslogSender.syslogEnabled&&null!=triggertype)
		switch(triggertype){
			case 11:
				if(ros.syslogSender.syslogEnabledBlackListDst){
					ros.syslogSender.send(fd.toString());
				}
				break;
			case 10:
				if(ros.syslogSender.syslogEnabledBlackListSrc){
					ros.syslogSender.send(fd.toString());
				}
				break;
			case 12:
				if(ros.syslogSender.syslogEnabledProfile){
					ros.syslogSender.send(fd.toString());
				}
				break;

			case 14:
				if(ros.syslogSender.syslogEnabledSynSrcNetworkSweep){
					ros.syslogSender.send(fd.toString());
				}
				break;
			case 15:
				if(ros.syslogSender.syslogEnabledSynSrcPort){
					ros.syslogSender.send(fd.toString());
				}
				break;
			case 16:
				if(ros.syslogSender.syslogEnabledSynSrcNetworkAndPortSweep){
					ros.syslogSender.send(fd.toString());
				}
				break;
			case 17:
				if(ros.syslogSender.syslogEnabledSynDstUnreachableServer){
					ros.syslogSender.send(fd.toString());
				}
				break;

			case 18:
				if(ros.syslogSender.syslogEnabledSynDstPortSweep){
					ros.syslogSender.send(fd.toString());
				}
				break;
			case 19:
				if(ros.syslogSender.syslogEnabledSynDstNetworkAndPortSweep){
					ros.syslogSender.send(fd.toString());
				}
				break;

			case 24:
				if(ros.syslogSender.syslogEnabledDeviceRestartsSendingFlows){
					ros.syslogSender.send(fd.toString());
				}
				break;
			case 25:
				if(ros.syslogSender.syslogEnabledDeviceStopsSendingFlows){
					ros.syslogSender.send(fd.toString());
				}
				break;
			case 35:
				if(ros.syslogSender.syslogEnabledInterfaceUsageTriggered){
					ros.syslogSender.send(fd.toString());
				}
				break;
			case 36:
				if(ros.syslogSender.syslogEnabledInterfaceUsageCleared){
					ros.syslogSender.send(fd.toString());
				}
				break;


			}



		// The mail switch reads the mail flag of the static ROS.customerData, not this instance,
		// and uses the same trigger-to-flag table as syslog.
		if(ROS.customerData.mailEnabled  )
			switch(triggertype){
			case 11:
				if(ros.syslogSender.mailEnabledBlackListDst){
					ros.syslogSender.sendMail(fd);
				}
				break;
			case 10:
				if(ros.syslogSender.mailEnabledBlackListSrc){
					ros.syslogSender.sendMail(fd);
				}
				break;
			case 12:
				if(ros.syslogSender.mailEnabledProfile){
					ros.syslogSender.sendMail(fd);
				}
				break;

			case 14:
				if(ros.syslogSender.mailEnabledSynSrcNetworkSweep){
					ros.syslogSender.sendMail(fd);
				}
				break;
			case 15:
				if(ros.syslogSender.mailEnabledSynSrcPort){
					ros.syslogSender.sendMail(fd);
				}
				break;
			case 16:
				if(ros.syslogSender.mailEnabledSynSrcNetworkAndPortSweep){
					ros.syslogSender.sendMail(fd);
				}
				break;
			case 17:
				if(ros.syslogSender.mailEnabledSynDstUnreachableServer){
					ros.syslogSender.sendMail(fd);
				}
				break;

			case 18:
				if(ros.syslogSender.mailEnabledSynDstPortSweep){
					ros.syslogSender.sendMail(fd);
				}
				break;
			case 19:
				if(ros.syslogSender.mailEnabledSynDstNetworkAndPortSweep){
					ros.syslogSender.sendMail(fd);
				}
				break;

			case 24:
				if(ros.syslogSender.mailEnabledDeviceRestartsSendingFlows){
					ros.syslogSender.sendMail(fd);
				}
				break;
			case 25:
				if(ros.syslogSender.mailEnabledDeviceStopsSendingFlows){
					ros.syslogSender.sendMail(fd);
				}
				break;
			case 35:
				if(ros.syslogSender.mailEnabledInterfaceUsageTriggered){
					ros.syslogSender.sendMail(fd);
				}
				break;


			case 36:
				if(ros.syslogSender.mailEnabledInterfaceUsageCleared){
					ros.syslogSender.sendMail(fd);
				}
				break;


			}

		// The row is prefd, then the event JSON, then postfd, so the JSON fills the data column
		// between the fixed leading and trailing columns.
		if (
				!ros.databaseManager
				.getSavedTable(
						savedTableName,
						createStatement,
						unlimited,
						maxAge)
						.myvector
						.addLimited((	prefd
								+fd.toString()
								+postfd
						).getBytes())

		) {
			ROS.customerData.systemAlert(
					"Dropping rows on table "
							+ savedTableName);

		}

	}
	/**
	 * Runs only when a script listens to this trigger type. Every regex group from 0 (the whole
	 * match) to groupCount() becomes a field_<n> entry, followed by time and readable time.
	 */
	void addEventSyslog(int type,CSyslogMatcherUser matcher) {
		if(eventRunnerManager.hasTrigger[type]){
			long now=System.currentTimeMillis();
			JSONObject data = new JSONObject();
			JSONArray jas=new JSONArray();
			for(int i=0;i<=matcher.m.groupCount();i++){
				jas.put(new JSONObject().put("field_"+i,matcher.m.group(i)));
			}
			data.put("fields",jas);
			eventRunnerManager.addTrigger(now,type, data
					.put("time", now)
					.put("timeH", CROSUtils.getDateLong(now))
					)
					;

		}
	}

	/**
	 * Handles -12 (destination on a blacklist) and -11 (source on a blacklist). It raises that
	 * blacklist's hit count, builds the event from the flow and the subscription, and submits it
	 * to the events table of the flow's start window. Any exception is logged with the event type
	 * and the flow JSON and not passed on.
	 */
	void addEvent(int eventTypes,
			CFlowRecord flowRecord) {

		try{
			switch (eventTypes) {
			case -12:
				CBlacklistSubscription blacklist2 = ros
				.getBlacklistName(flowRecord.dstadd);
		blacklist2.hits++;
		JSONObject fd =flowRecord
		.toJSON()
		.put("time", flowRecord.now)
		.put("timeH", CROSUtils.getDateLong(flowRecord.now));

		fd.put("Eventer", CROSUtils.inet_btoa(flowRecord.dstadd));
		fd.put("Black List Type", "Destination");
		fd.put("Black List", blacklist2.url);
		fd.put("Severity", blacklist2.severity);
		fd.put("Confidence", blacklist2.confidence);
		fd.put("Category", blacklist2.display);
		fd.put("eventname", "Black List Dst");
		fd.put("Application", getApplicationName(flowRecord.appid));

		addDNSToEventAndSubmit(
				flowRecord.now,
				ros.triggertypesByName.get("Black List Dst"),
				fd,
				"events"
				+(ROS.isPostgres? "_"+(flowRecord.starttime-(flowRecord.starttime%ROS.eventsWindow)):"")
				+"(customerid,device,firstseen,eventtype,eventsrctype,eventsrc,message,datatype,data,datasource,category,confidence,severity,target,country_src,division_src,latit_src,longd_src,country_dst,division_dst,latit_dst,longd_dst)"
				, null,
				false,
				ROS.eventsWindow,
				customerid
				+"\t"+flowRecord.device.ip
				+"\t"+flowRecord.starttime
				+"\t"+eventTypes
				+"\t"+8
				+"\t"+CROSUtils.inet_btoa(flowRecord.dstadd)
				+"\t"+"Black List Dst Hit("+blacklist2.display+") "
				+ CROSUtils.inet_btoa(flowRecord.srcadd)
				+"->"+CROSUtils.inet_btoa(flowRecord.dstadd)
				+ "\t1\t",
				"\t"+blacklist2.url
				+"\t"+blacklist2.display
				+"\t"+blacklist2.confidence
				+"\t"+blacklist2.severity

				+"\t"+CROSUtils.inet_btoa(flowRecord.srcadd)
				+ros.getLocationString(flowRecord.srcadd)
				+ros.getLocationString(flowRecord.dstadd)
				+"\n"
		)
		;
		break;
			case -11:
				CBlacklistSubscription blacklist = ros
				.getBlacklistName(flowRecord.srcadd);
		blacklist.hits++;
		JSONObject fd2 =flowRecord
		.toJSON()
		.put("time", flowRecord.now)
		.put("timeH", CROSUtils.getDateLong(flowRecord.now));

		fd2.put("Eventer", CROSUtils.inet_btoa(flowRecord.srcadd));
		fd2.put("Black List", blacklist.url);
		fd2.put("Severity", blacklist.severity);
		fd2.put("Confidence", blacklist.confidence);
		fd2.put("Category", blacklist.display);
		fd2.put("Black List Type", "Source");
		fd2.put("Application", getApplicationName(flowRecord.appid));

		fd2.put("eventname", "Black List Src");

		addDNSToEventAndSubmit(
				flowRecord.now,
				ros.triggertypesByName.get("Black List Src"),
				fd2,
				"events"
				+(ROS.isPostgres? "_"+(flowRecord.starttime-(flowRecord.starttime%ROS.eventsWindow)):"")
				+"(customerid,device,firstseen,eventtype,eventsrctype,eventsrc,message,datatype,data,datasource,category,confidence,severity,target,country_src,division_src,latit_src,longd_src,country_dst,division_dst,latit_dst,longd_dst)"
				, null
				,false,
				ROS.eventsWindow,
				customerid
				+"\t"+flowRecord.device.ip
				+"\t"+flowRecord.starttime
				+"\t"+eventTypes
				+"\t"+8
				+"\t"+CROSUtils.inet_btoa(flowRecord.srcadd)
				+"\t"+"Black List Src Hit("+blacklist.display+") "
				+ CROSUtils.inet_btoa(flowRecord.srcadd)
				+"->"+CROSUtils.inet_btoa(flowRecord.dstadd)
				+ "\t1\t",
				"\t"+blacklist.url
				+"\t"+blacklist.display
				+"\t"+blacklist.confidence
				+"\t"+blacklist.severity

				+"\t"+CROSUtils.inet_btoa(flowRecord.dstadd)
				+ros.getLocationString(flowRecord.srcadd)
				+ros.getLocationString(flowRecord.dstadd)
				+"\n"
		)
		;
		break;
			}
		}catch(Exception e){
			log.warn(e+"\n"
					+eventTypes+"\n"
					+flowRecord.toJSON()
					,e.fillInStackTrace()
			);
		}
	}
	/**
	 * profilerid 1, the default, creates a new profiler with rank 9999 appended at the end of the
	 * list; any other id updates that profiler, and an unknown id does nothing. Alert flags are on
	 * only for the value 1.
	 */
	public void addProfiler(Hashtable params) {
		int id=CROSUtils.getParamValueInt(params,"profilerid",1);
		String name=CROSUtils.getParamValue(params,"profilername",
				"").trim();
		String description=CROSUtils.getParamValue(params,"profilerdescription",
				"").trim();
		String entries[]=(String[])params.get("profilerentry");
		String allowed[]=(String[])params.get("profilerallowed");
		int alertEntry=CROSUtils.getParamValueInt(params,"alertEntry",0);
		int alertExit=CROSUtils.getParamValueInt(params,"alertExit",0);
		if(id==1){
			CProfiler p=new CProfiler(this,ros.databaseManager.getNewUniqueID(),
					9999,
					name,description,
					(alertEntry==1),
					(alertExit==1)
			);
			p.updateEntry(CROSUtils.toIntArray(entries));
			p.updateAllowed(CROSUtils.toIntArray(allowed));
			p.save();
			profilers.add(p);
		}else{
			CProfiler p=getProfiler(CROSUtils.getParamValueInt(params,"profilerid",1));
			if(p!=null){
				p.update(name,description,
						(alertEntry==1),
						(alertExit==1));
				p.updateEntry(CROSUtils.toIntArray(entries));
				p.updateAllowed(CROSUtils.toIntArray(allowed));
				p.save();
			}
		}
	}


    /**
     * Rows come by rank ascending and then id descending; each profiler loads its entry and
     * allowed lists before joining the list.
     */
    private void loadProfilers() {
        Vector v = ros.databaseManager.getVectorFromDBprepared("select id,rank,name,descr,alertentry,alertexit from profilers where customerid=? order by rank asc,id desc", new Object[]{customerid});
        for ( int i = 0; i < v.size(); i++ ) {
            Object[] o = ( Object[] ) v.elementAt( i );
            int id = ( ( Number ) o[ 0 ] ).intValue();
            int rank = ( ( Number ) o[ 1 ] ).intValue();
            String name = ( ( String ) o[ 2 ] ).trim();
            String description = ( ( String ) o[ 3 ] ).trim();
            boolean alertonentry = ( ( Boolean ) o[ 4 ] ).booleanValue();
            boolean alertonexit = ( ( Boolean ) o[ 5 ] ).booleanValue();
            CProfiler p = new CProfiler( this, id, rank, name, description, alertonentry, alertonexit );
            p.loadEntryAndAllowed();
            profilers.add( p );
        }
    }

    /**
     * Clears the exceptions, clients and hits of the profiler; hitspersist is left as it is.
     */
    public void clearExceptions( Hashtable params ) {
        CProfiler p = getProfiler( CROSUtils.getParamValueInt( params, "profilerid", 1 ) );
        if ( p != null ) {
            p.clearExceptions();
            p.clients.clear();
            p.hits = 0;
        }
    }

    /**
     * Only ids below 1 are searched, so the default 1 removes nothing; the first match is taken
     * out of the list and then removes itself.
     */
    public void removeProfiler( Hashtable paramValue ) {
        Iterator<CProfiler> it = profilers.iterator();
        int findid = CROSUtils.getParamValueInt( paramValue, "profilerid", 1 );
        if ( findid < 1 ) {
            while ( it.hasNext() ) {
                CProfiler pb = it.next();
                if ( pb.id == findid ) {
                    it.remove();
                    pb.remove();
                    return;
                }
            }
        }
    }

    /**
     * Not called by the constructor; the owner runs it afterwards to load server subnets and
     * update space savers.
     */
    void init() {
        log.warn( "startup loadServerSubnets" );
        ros.databaseManager.loadServerSubnets( customerid );
        log.warn( "startup updateSpaceSavers" );

        ros.databaseManager.updateSpaceSavers();

    }

    /**
     * editrunnerscript takes the place of runnerscript when present; a given scriptid is reused,
     * otherwise a new id is taken. The caller's email and the current time go with the script.
     */
    public void addEventRunnerScript( Hashtable params, CUser thisUser ) {
        String script = CROSUtils.getParamValue( params, "runnerscript", "" );
        if ( params.containsKey( "editrunnerscript" ) ) {
            script = CROSUtils.getParamValue( params, "editrunnerscript", "" );
        }
        String name = CROSUtils.getParamValue( params, "runnername", "" );
        String descr = CROSUtils.getParamValue( params, "runnerdescr", "" );
        int triggerType = CROSUtils.getParamValueInt( params, "runnertrigger", -1 );
        int scriptid;
        if ( params.containsKey( "scriptid" ) ) {
            scriptid = CROSUtils.getParamValueInt( params, "scriptid", -1 );
        } else {
            scriptid = ros.databaseManager.getNewUniqueID();
        }
        eventRunnerManager.addScript( scriptid, name, descr, script, false, thisUser.email, System.currentTimeMillis(), triggerType );
    }

    public CEventRunnerManager getEventRunnerManager() {
        return eventRunnerManager;
    }

    public void removeEventRunnerScript( Hashtable paramvalue, CUser thisUser ) {
        if ( paramvalue.containsKey( "scriptid" ) ) {
            eventRunnerManager.removeEventRunnerScript( CROSUtils.getParamValueInt( paramvalue, "scriptid", 0 ), thisUser.email );
        }
    }

    public void clearEventRunnerScript( Hashtable paramvalue, CUser thisUser ) {
        if ( paramvalue.containsKey( "scriptid" ) ) {
            eventRunnerManager.clearEventRunnerScript( CROSUtils.getParamValueInt( paramvalue, "scriptid", 0 ), thisUser.email );
        }
    }


    /**
     * Creates a named store on first use and returns the same map after that; the maps themselves
     * are not synchronized.
     */
    public HashMap getDataStore( String key ) {
        if ( !DataStores.containsKey( key ) ) {
            DataStores.put( key, new HashMap() );
        }
        return DataStores.get( key );
    }

    /**
     * Returns 0 during the first 60,000 ms after start, then the sum of every device's
     * flowsPerSecond().
     */
    public long flowsPerSecondAll() {
        if ( ( System.currentTimeMillis() - ros.startTime ) < 60000 ) {
            return 0;
        }
        long total = 0;
        Iterator<CDevice> elements = devices.values().iterator();
        while ( elements.hasNext() ) {
            total = total + elements.next().flowsPerSecond();
        }
        return total;
    }

    public long flowsPerSecondAllHour() {
        if ( ( System.currentTimeMillis() - ros.startTime ) < 60000 ) {
            return 0;
        }
        long total = 0;
        Iterator<CDevice> elements = devices.values().iterator();
        while ( elements.hasNext() ) {
            total = total + elements.next().flowsHourlyAverage();
        }
        return total;
    }

    public void emptyFlowTotals() {
        Iterator<CDevice> elements = devices.values().iterator();
        while ( elements.hasNext() ) {
            elements.next().emptyFlowTotals();
        }

    }

    public ConcurrentHashMap<Integer,ConcurrentHashMap<Integer,CAttribCategory>> getCategories() {
        return categories;
    }

    /**
     * Adds a "Function" category for IPs (type 5) when this customer has none. It then replaces
     * both static category maps for every attribute type and refills them from this customer's
     * rows, so categories loaded by any other instance are dropped. A row with an attribute type
     * outside the known range is logged and skipped.
     */
    private void loadCategories() {
        long l = ros.databaseManager.getLongFromDB( "select count(*) from attributecategories where customerid=" + customerid, 0L );
        if ( l == 0 ) {
            ros.databaseManager.executePrepared( "insert into attributecategories(customerid,attribtype,categoryname,isunique,lifetime,choices,url) values(" + customerid + ",5,'Function',true,0,'','')", (Object[][]) null);
        }
        for ( int i = 0; i < CDatabaseManager.attributetypes.length; i++ ) {
            categories.put( i, new ConcurrentHashMap<Integer,CAttribCategory>() );
            categoriesByName.put( i, new ConcurrentHashMap<String,CAttribCategory>() );
        }

        Vector<Object[]> v = ros.databaseManager.getVectorFromDBKW2( "select id,customerid,attribtype,categoryname,isunique,lifetime,choices,url from attributecategories where customerid=" + customerid );
        log.warn( "Loading loadCategories :" + v.size() );
        for ( Object[] o: v ) {
            try {
                CAttribCategory cat = new CAttribCategory( ( ( Number ) o[ 0 ] ).intValue(), ( ( Number ) o[ 1 ] ).intValue(), ( ( Number ) o[ 2 ] ).intValue(), ( String ) o[ 3 ], ( ( Boolean ) o[ 4 ] ).booleanValue(), ( ( Long ) o[ 5 ] ).longValue(), ( String ) o[ 6 ], ( String ) o[ 7 ] );
                categories.get( ( ( Number ) o[ 2 ] ).intValue() ).put( ( ( Number ) o[ 0 ] ).intValue(), cat );
                categoriesByName.get( ( ( Number ) o[ 2 ] ).intValue() ).put( ( String ) o[ 3 ], cat );
            } catch ( Exception e ) {
                log.warn( e, e.fillInStackTrace() );
            }
        }
        log.warn( "Loading loadCategories done" );
    }

    /**
     * Loads up to 100,000 rows of searchips, newest first, whose firstseen is at or after
     * getModTime of one hour ago with a one-hour step, creating IPs as needed and adding each
     * row's seen entry.
     */
    private void loadSeenIPS() {
        log.warn( "Loading loadSeenIPS " );
        Vector<Object[]> v = ros.databaseManager.getVectorFromDBKW2( "select ip,firstseen,device,ifindex,flows,userid from searchips where firstseen>=" + CROSUtils.getModTime( System.currentTimeMillis() - ( 3600 * 1000 ), 3600 * 1000 ) + " order by firstseen desc limit 100000" );
        log.warn( "Loading loadSeenIPS ip:" + v.size() );
        for ( Object[] o: v ) {
            try {
                BigInteger ip = ( ( BigDecimal ) o[ 0 ] ).toBigInteger();
                CIPAddress thisIP;
                if ( allIPs.containsKey( ip ) ) {
                    thisIP = allIPs.get( ip );
                } else {
                    thisIP = new CIPAddress( ip );
                    allIPs.put( ip, thisIP );
                }
                thisIP.addLoadedSeen( ( Long ) o[ 1 ], ( ( BigDecimal ) o[ 2 ] ).toBigInteger(), ( ( Number ) o[ 3 ] ).intValue(), ( Long ) o[ 4 ], ( String ) o[ 5 ] );
            } catch ( Exception e ) {
                log.warn( e, e.fillInStackTrace() );
            }
        }

    }

    /**
     * Rebuilds attributes from one table per type: 5 for IPs (created if missing), 4 for MACs
     * (created directly, with no trigger), 1 for devices (unknown ones logged), 2 for interfaces
     * (unknown devices skipped) and 6 for users (created with the current time). Null delete
     * statement and ros arguments keep these loads from writing back.
     */
    private void loadAttributes() {
        Vector<Object[]> v = ros.databaseManager.getVectorFromDBKW2( "select key1,attribcategory,attribvalue from attributevalues_5 where customerid=" + customerid );
        log.warn( "Loading loadAttributes ip:" + v.size() );
        for ( Object[] o: v ) {
            try {
                BigInteger ip = ( ( BigDecimal ) o[ 0 ] ).toBigInteger();
                CIPAddress thisIP;
                if ( allIPs.containsKey( ip ) ) {
                    thisIP = allIPs.get( ip );
                } else {
                    thisIP = new CIPAddress( ip );
                    allIPs.put( ip, thisIP );
                }
                thisIP.addAttrib( categories.get( 5 ).get( ( ( Number ) o[ 1 ] ).intValue() ), ( String ) o[ 2 ],null,null,null );
            } catch ( Exception e ) {
                log.warn( e, e.fillInStackTrace() );
            }
        }
                log.warn( "Loading loadAttributes ips:" + v.size() + " done" );

                v = ros.databaseManager.getVectorFromDBKW2( "select key1,attribcategory,attribvalue from attributevalues_4 where customerid=" + customerid );
                log.warn( "Loading loadAttributes macs:" + v.size() );
                for ( Object[] o: v ) {

                    CMACAddress thisMAC;
                    if ( allMACs.containsKey( ( ( Long ) o[ 0 ] ) ) ) {
                        thisMAC = allMACs.get( ( ( Long ) o[ 0 ] ) );
                    } else {
                        thisMAC = new CMACAddress( ( ( Long ) o[ 0 ] ) );
                        allMACs.put( ( ( Long ) o[ 0 ] ), thisMAC );
                    }
                    thisMAC.addAttrib( categories.get( 4 ).get( ( ( Number ) o[ 1 ] ).intValue() ), ( String ) o[ 2 ],null,null,null );
                }
                log.warn( "Loading loadAttributes macs:" + v.size() + " done" );



                v = ros.databaseManager.getVectorFromDBKW2( "select key1,attribcategory,attribvalue from attributevalues_1 where customerid=" + customerid );
                log.warn( "Loading loadAttributes device:" + v.size() );
                for ( Object[] o: v ) {
                    BigInteger ip = ( ( BigDecimal ) o[ 0 ] ).toBigInteger();
                    if ( devices.containsKey( ip ) ) {
                        CDevice thisIP = devices.get( ip );
                        thisIP.addAttrib( categories.get( 1 ).get( ( ( Number ) o[ 1 ] ).intValue() ), ( String ) o[ 2 ] ,null,null,null);
                    } else {
                        log.warn( "Trying to add attrib to unknown device+" + ip );
                    }
                }
                log.warn( "Loading loadAttributes device:" + v.size() + " done" );




                v = ros.databaseManager.getVectorFromDBKW2( "select key1,key2,attribcategory,attribvalue from attributevalues_2 where customerid=" + customerid );
                log.warn( "Loading loadAttributes interface:" + v.size() );
                for ( Object[] o: v ) {
                    try {
                        if ( o[ 0 ] != null && o[ 1 ] != null ) {
                            CDevice dev = getDevice( ( ( BigDecimal ) o[ 0 ] ).toBigInteger() );
                            if ( dev != null ) {
                                CInterface ifindex = dev.getInterface( ( ( Number ) o[ 1 ] ).intValue() );

                                ifindex.addAttrib( categories.get( 2 ).get( ( ( Number ) o[ 2 ] ).intValue() ), ( String ) o[ 3 ] ,null,null,null);

                            }
                        }
                    } catch ( Exception e ) {
                        log.warn( e, e.fillInStackTrace() );
                    }
                }
                v = ros.databaseManager.getVectorFromDBKW2( "select key1,key2,attribcategory,attribvalue from attributevalues_6 where customerid=" + customerid );
                log.warn( "Loading loadAttributes user:" + v.size() );
                for ( Object[] o: v ) {
                    try {
                        if ( o[ 0 ] != null && o[ 1 ] != null ) {
                            CUserSeen seen = getUserSeen( ( String ) o[ 0 ] + "___" + ( String ) o[ 1 ], System.currentTimeMillis() );
                            seen.addAttrib( categories.get( 6 ).get( ( ( Number ) o[ 2 ] ).intValue() ), ( String ) o[ 3 ] ,null,null,null);
                        }
                    } catch ( Exception e ) {
                        log.warn( e, e.fillInStackTrace() );
                    }

                }
            }

    /**
     * Creates this customer's MAC location table and, on Postgres, an IP location table that
     * inherits alliplocations, an index on mac and a dropped replace rule. Timed cam and arp
     * tables are then prepared for now and for now + 86,400,000 ms, one day ahead.
     */
    private void createTables() {
        if ( ROS.isPostgres ) {
            ros.databaseManager.executePrepared( "create table alliplocations_" + customerid + " () inherits (alliplocations) ",(Object[][]) null );
        }
        ros.databaseManager.executePrepared( "create table allmaclocations_" + customerid + " (customerid integer,device numeric(39),mac bigint,ip numeric(39), vlan integer,ifindex int,lastseen bigint,devicel2 numeric(39),ifindexl2 integer,lastseenl2 bigint,firstseen bigint)",(Object[][]) null );
        if ( ROS.isPostgres ) {
            ros.databaseManager.executePrepared( "CREATE index keys_allmaclocations_ on allmaclocations_" + customerid + " using btree(mac);",(Object[][]) null,true);
        }

        if ( ROS.isPostgres ) {
            ros.databaseManager.executePrepared( "drop RULE if exists \"replace_alliplocations_" + customerid + "\" on  alliplocations_" + customerid,(Object[][]) null );
        }

        ros.databaseManager.createTimedCamArps(System.currentTimeMillis(),customerid );
        ros.databaseManager.createTimedCamArps(System.currentTimeMillis()+(1000*3600*24),customerid);
    }

    /**
     * Inserts a unique category with lifetime 0 and reloads the static maps.
     */
    public void addCategory( String newcategory, int attribtype ) {
        ros.databaseManager.executePrepared( "insert into attributecategories(customerid,attribtype,categoryname,isunique,lifetime,choices,url) values(?,?,?,true,0,'','')", new Object[]{customerid,attribtype,newcategory} );
        loadCategories();
    }

    /**
     * With categoryid only the name is updated; otherwise a new category of the given attribute
     * type is inserted. The maps reload either way.
     */
    public void addCategory( Hashtable params, CUser thisUser ) {
        if ( params.containsKey( "categoryid" ) ) {
            ros.databaseManager.executePrepared( "update attributecategories set categoryname=? where customerid=? and id=?", new Object[]{CROSUtils.getParamValue( params, "category", "" ),customerid,CROSUtils.getParamValueInt( params, "categoryid", -1 )} );
        } else {
            ros.databaseManager.executePrepared( "insert into attributecategories(customerid,attribtype,categoryname,isunique,lifetime,choices,url) values(?,?,?,true,0,'','')", new Object[]{customerid,CROSUtils.getParamValueInt( params, "attribtype", -1 ),CROSUtils.getParamValue( params, "category", "" )} );
        }
        loadCategories();

    }



    /**
     * The key may be dotted text or a decimal number; the category id must exist among IP
     * categories.
     */
    public void addIPAttribute( String key, int category, String attrib ) {
        if ( category == -1 || !categories.get( 5 ).containsKey( category ) ) {
            log.warn( "No valid category:" + category + " " + attrib );
            return;
        }
        CAttribCategory thiscat = categories.get( 5 ).get( category );
        if ( CROSUtils.isIP( key ) ) {
            addIPAttrib( CROSUtils.inet_atob( key ),thiscat,  attrib );
        } else {
            addIPAttrib( new BigDecimal( key ).toBigInteger(), thiscat, attrib );
        }

    }

    public void addIPAttribute( String key, String category, String attrib ) {
        addIPAttribute( key, category, attrib, false );
    }

    /**
     * The category is found by name and created if missing through getAddCategory.
     */
    public void addIPAttribute( String key, String category, String attrib, boolean replace ) {
        int categoryid = getAddCategory( 5, category );
        CAttribCategory thiscat = categories.get( 5 ).get( categoryid );
        if ( thiscat == null ) {
            log.warn( "No valid category:" + category + " " + attrib );
            return;
        }
        if ( CROSUtils.isIP( key ) ) {
            addIPAttrib( CROSUtils.inet_atob( key ), thiscat, attrib, replace );
        } else {
            addIPAttrib( new BigDecimal( key ).toBigInteger(), thiscat, attrib, replace );
        }

    }

    /**
     * The key here must be dotted address text.
     */
    public void removeIPAttribute( String key, int category, String attribute ) {
        log.warn( "Removing attribute " + attribute + " from " + category + " for:" + key );
        if ( !categories.get( 5 ).containsKey( category ) ) {
            log.warn( "No valid category:" + category + " " + attribute );
            return;
        }
        removeIPAttrib( CROSUtils.inet_atob( key ),categories.get( 5 ).get( category ), attribute );
    }


    public void removeDeviceAttribute( String key, int category, String attribute ) {
        log.warn( "Removing attribute " + attribute + " from " + category + " for:" + key );
        if ( !categories.get( 1 ).containsKey( category ) ) {
            log.warn( "No valid category:" + category + " " + attribute );
            return;
        }
        removeDeviceAttrib( CROSUtils.inet_atob( key ),categories.get( 1 ).get( category ), attribute );
    }

    /**
     * The device key may be dotted text or a decimal number; the index is parsed as an int and
     * throws NumberFormatException on other text.
     */
    public void removeInterfaceAttribute( String key, String index, int category, String attribute ) {
        log.warn( "Removing attribute " + attribute + " from " + category + " for:" + key + "_" + index );
        if ( !categories.get( 2 ).containsKey( category ) ) {
            log.warn( "No valid category:" + category + " " + attribute );
            return;
        }
        if ( CROSUtils.isIP( key ) ) {
            removeInterfaceAttrib( CROSUtils.inet_atob( key ),Integer.parseInt( index ),categories.get( 2 ).get( category ), attribute );
        } else {
            removeInterfaceAttrib( new BigDecimal( key ).toBigInteger(),Integer.parseInt( index ),categories.get( 2 ).get( category ), attribute );
        }
    }

    public void removeUserAttribute( String key, String key2, int category, String attribute ) {
        log.warn( "Removing attribute " + attribute + " from " + category + " for:" + key + "_" + key2 );
        if ( !categories.get( 6 ).containsKey( category ) ) {
            log.warn( "No valid category:" + category + " " + attribute );
            return;
        }
        removeUserAttrib( key,key2,categories.get( 6 ).get( category ), attribute );
    }



    /**
     * Finds or creates the MAC category by name; -1 from getAddCategory means the id could not be
     * read back.
     */
    public void addMACAttribute( String key, String category, String attrib ) {
        int categoryid = getAddCategory( 4, category );
        if ( categoryid == -1 ) {
            log.warn( "No valid category:" + category + " " + attrib );
            return;
        }
        addAttrib( CROSUtils.macToLong( key ), categories.get( 4 ).get( categoryid ), attrib );
    }

    public void addMACAttribute( String key, int category, String attrib ) {
        if ( !categories.get( 4 ).containsKey( category ) ) {
            log.warn( "No valid category:" + category + " " + attrib );
            return;
        }
        addAttrib( CROSUtils.macToLong( key ), categories.get( 4 ).get( category ), attrib );
    }

    public void addDeviceAttribute( String device, int category, String attrib ) {
        if ( !categories.get( 1 ).containsKey( category ) ) {
            log.warn( "No valid category:" + category + " " + attrib );
            return;
        }
        addDeviceAttribute( device, categories.get( 1 ).get( category ), attrib );
    }

    public void addDeviceAttribute( String device, String category, String attrib ) {
        int categoryid = getAddCategory( 1, category );
        addDeviceAttribute( device, categories.get( 1 ).get( categoryid ), attrib );

    }

    /**
     * For dotted key text the second call finds the value already present through searchExact and
     * writes nothing more.
     */
    public void addDeviceAttribute( String key, CAttribCategory category, String attrib ) {
        addDeviceAttrib( CROSUtils.inet_atob( key ), category, attrib );

        if ( CROSUtils.isIP( key ) ) {
            addDeviceAttrib( CROSUtils.inet_atob( key ), category, attrib );
        } else {
            addDeviceAttrib( new BigDecimal( key ).toBigInteger(), category, attrib );
        }

    }

    /**
     * The device key may be dotted text or a decimal number, and the interface index comes as
     * text.
     */
    public void addInterfaceAttribute( String key1, String key2, int category, String attrib ) {
        ConcurrentHashMap cat = categories.get( 2 );
        if ( !cat.containsKey( category ) ) {
            log.warn( "No valid category:" + category + " " + attrib );
            return;
        }
        if ( CROSUtils.isIP( key1 ) ) {
            addInterfaceAttrib( CROSUtils.inet_atob( key1 ), Integer.parseInt( key2 ), categories.get( 2 ).get( category ), attrib );
        } else {
            addInterfaceAttrib( new BigDecimal( key1 ).toBigInteger(), Integer.parseInt( key2 ), categories.get( 2 ).get( category ), attrib );
        }
    }

    public void addUserAttribute( String key1, String key2, int category, String attrib ) {
        if ( !categories.get( 6 ).containsKey( category ) ) {
            log.warn( "No valid category:" + category + " " + attrib );
            return;
        }
        addUserAttrib( key1,key2,categories.get( 6 ).get( category ), attrib );
    }

    public void removeMACAttribute( String key, int category, String attribute ) {
        log.warn( "Removing attribute " + attribute + " from " + category + " for:" + key );
        if ( !categories.get( 4 ).containsKey( category ) ) {
            log.warn( "No valid category:" + category + " " + attribute );
            return;
        }
        removeAttrib( CROSUtils.macToLong( key ), categories.get( 4 ).get( category ), attribute );
    }

    /**
     * All four proxy keys are written, with "" for any parameter left out.
     */
    public void saveProxySettings( Hashtable params, CUser thisUser ) {
        for ( String s: new String[]{"proxyServer","proxyUser","proxyPassword","proxyPort"} ) {
            addSettingSingle( s, CROSUtils.getParamValue( params, s, "" ), false );
        }
    }


    /**
     * Only the keys present in the request are written. An existing key is updated through
     * setValues, which has no zeromq_ branch, so the endpoint picks up the change at the next
     * loadCustomerSettings; a new key is inserted and triggers that reload at once.
     */
    public void saveZEROSettings(Hashtable params, CUser thisUser) {
        for (String s : new String[]{"zeromq_topic_name", "zeromq_brokers", "zeromq_truststore", "zeromq_truststorepass"}) {
            if (params.containsKey(s)) {
                addSettingSingle(s, CROSUtils.getParamValue(params, s, ""), false);
            }
        }
    }

    /**
     * Same pattern for kafka_ keys: a new key reloads settings and reruns startKafka, an update
     * only rewrites the stored value.
     */
    public void saveKafkaSettings(Hashtable params, CUser thisUser) {
        for (String s : new String[]{"kafka_topic_name", "kafka_group_id_config", "kafka_brokers", "kafka_truststore", "kafka_truststorepass"}) {
            if (params.containsKey(s)) {
                addSettingSingle(s, CROSUtils.getParamValue(params, s, ""), false);
            }
        }
    }

    /**
     * Writes only present keys; setValues copies both values to static ROS fields but does not
     * reconfigure the target.
     */
    public void saveKineticaSettings(Hashtable params, CUser thisUser) {
        for (String s : new String[]{"kinetica_url", "kinetica_tablename"}) {
            if (params.containsKey(s)) {
                addSettingSingle(s, CROSUtils.getParamValue(params, s, ""), false);
            }
        }
    }

    /**
     * The forensics server key is always written, with "" when absent; startSyslog then treats an
     * empty value as no server.
     */
    public void saveSyslogSettings(Hashtable params, CUser thisUser) {
        for (String s : new String[]{"syslog_forensics_server"}) {
            addSettingSingle(s, CROSUtils.getParamValue(params, s, ""), false);
        }
    }

    /**
     * Screen message level 0 reports success and 3 failure, judged by CHomeCaller.doHTTPTest().
     */
    public void testProxySettings(PrintWriter p, Hashtable params, CUser thisUser) {
        if (new CHomeCaller(ros).doHTTPTest()) {
            thisUser.addScreenMessage(new CScreenMessage("Test Success", 0));
        } else {
            thisUser.addScreenMessage(new CScreenMessage("Test Failed", 3));
        }
    }
    
    /**
     * All eight mail keys are written, with "" for absent ones; an empty mailPort fails to parse
     * in setValues and the old port stays.
     */
    public void saveMailSettings(Hashtable params, CUser thisUser) {
        for (String s : new String[]{"mailEnabled", "mailFrom", "mailTo", "mailTLS", "mailUser", "mailPass", "mailServer", "mailPort"}) {
            addSettingSingle(s, CROSUtils.getParamValue(params, s, ""), false);
        }
    }

    public void saveLogSettings(PrintWriter p, Hashtable params, CUser thisUser) {
        if (params.containsKey("logginglevel")) {
            addSettingSingle("logginglevel", CROSUtils.getParamValue(params, "logginglevel", "WARN"), false);
        }
    }

    /**
     * Sends one test mail at once with the current settings; sentMails rises only when send
     * returns without throwing, whatever it returns.
     */
    public void testMailSettings(PrintWriter p, Hashtable params, CUser thisUser) {
        CMail mail = new CMail(mailTo, "Test Mail", "Test message text");
        boolean sent = false;
        String message = "";
        try {
            sent = mail.send(mailServer, mailPort, mailFrom, mailTLS, mailUser, mailPass);
            sentMails++;
        } catch (Exception e) {
            message = e.getMessage();
        }
        if (sent) {
            thisUser.addScreenMessage(new CScreenMessage("Test mail success", 0));
        } else {
            thisUser.addScreenMessage(new CScreenMessage("Test mail failed, see log for detail", 3));
        }
    }

    /**
     * Drains the shared queue from the head using this instance's settings. With mail off, entries
     * are removed and counted without being sent. An exception stops the drain and leaves the
     * failing mail at the head for the next call.
     */
    public void processMail() {
        int count = mailQueue.size();
        if (count == 0) {
            return;
        }
        long start = System.currentTimeMillis();
        int processed = 0;
        try {
            while (mailQueue.size() > 0) {
                processed++;
                if (mailEnabled) {
                    mailQueue.elementAt(0).send(mailServer, mailPort, mailFrom, mailTLS, mailUser, mailPass);
                }
                sentMails++;
                mailQueue.remove(0);
            }
        } catch (Exception e) {
            log.warn(e, e.fillInStackTrace());
        }
        if ((processed > 0) && log.isDebugEnabled()) {
            log.debug("Processed " + processed + " mails in " + (System.currentTimeMillis() - start));
        }
    }

    /**
     * Queues a mail to the configured recipient and returns the queue size, or -1 when mail is
     * off.
     */
    public int addmail(String subject, String message) {
        if (mailEnabled) {
            try {
                mailQueue.add(new CMail(mailTo, subject, message));
            } catch (Exception e) {
                log.warn(e, e.fillInStackTrace());
            }
            return mailQueue.size();
        } else {
            return -1;
        }
    }

    /**
     * Same as addmail(subject, message) but with its own recipient.
     */
    public int addmail(String mailTo, String subject, String message) {
        if (mailEnabled) {
            try {
                mailQueue.add(new CMail(mailTo, subject, message));
            } catch (Exception e) {
                log.warn(e, e.fillInStackTrace());
            }
            return mailQueue.size();
        } else {
            return -1;
        }
    }

    /**
     * Sends at once instead of queueing; false means mail is off, sending failed, or send returned
     * false.
     */
    public boolean sendMail(String subject, String message) {
        if (mailEnabled) {
            CMail mail = new CMail(mailTo, subject, message);
            boolean sent = false;
            try {
                sent = mail.send(mailServer, mailPort, mailFrom, mailTLS, mailUser, mailPass);
                sentMails++;
            } catch (Exception e) {
                message = e.getMessage();
            }
            return sent;
        }
        return false;
    }

    public boolean sendMail(String thismailTo, String subject, String message) {
        if (mailEnabled) {
            CMail mail = new CMail(thismailTo, subject, message);
            boolean sent = false;
            try {
                sent = mail.send(mailServer, mailPort, mailFrom, mailTLS, mailUser, mailPass);
                sentMails++;
            } catch (Exception e) {
                message = e.getMessage();
            }
            return sent;
        } else {
            return false;
        }

    }

    /**
     * Reads the root level through the log4j 1 API.
     */
    public String getLoggingLevel() {
        return Logger.getRootLogger().getLevel().toString();
    }

    /**
     * Counts per-customer structures and sums every device's flowsPerSecond() into totalFlowsS.
     */
    JSONObject getCallHomeStats() {
        JSONObject jso = new JSONObject();
        jso.put("id", customerid);
        jso.put("macAddresses", allMACs.size());
        jso.put("ipAddresses", allIPs.size());
        jso.put("allowedSeenIPs", maxAllowedSeenIPs);
        jso.put("dnsCache", dnsCache.cache.size());
        jso.put("usersSeen", allUsers.size());
        jso.put("usersToIP", usersToIP.size());
        jso.put("eventCodes", fwEventCodes.size());
        jso.put("exitCodes", fwExitCodes.size());
        jso.put("interfaces", getInterfaceCount());
        jso.put("devices", devices.size());
        JSONArray deviceret = new JSONArray();
        long totalflowss = 0;

        for (CDevice d : devices.values()) {
            totalflowss += d.flowsPerSecond();
            deviceret.put(d.getCallHomeStats());
        }
        jso.put("totalFlowsS", totalflowss);
        return jso;
    }

    public Vector<CSyslogException> getSyslogExceptions() {
        return syslogExceptions;
    }

    public CSyslogParserRules getAllParserRules() {
        return allParserRules;
    }

    public CSyslogParserDefaultRules getDefaultParserRules() {
        return defaultParserRules;
    }

    public CSyslogDeviceParsers getDeviceParsers() {
        return deviceParsers;
    }

    /**
     * Every message goes to ROS.syslogParsers[0].
     */
    public void processSyslog(int address, long time, BigInteger srcIP, int srcport, byte[] buffer, String string) {
        ROS.syslogParsers[0].processSyslog(time, srcIP, srcport, buffer, string);
    }

    public CSyslogParsers[] getSyslogThreads() {
        return ROS.syslogParsers;
    }

    /**
     * Rules load before the default list because the default list refers to rules by id; the
     * parser threads are created last, with the finished default list.
     */
    public final void loadAllParserRules() {
        defaultParserRules = new CSyslogParserDefaultRules(this);
        Vector<Object[]> v = ros.databaseManager.getVectorFromDBKW2("select id, type,name,description,testdata,pattern,tolowercase,fieldsjsa from syslogprocessors where customerid=" + customerid);
        log.warn("Loading loadAllParserRules size:" + v.size());
        for (Object[] o : v) {
            try {
                CSyslogMatcher matcher = new CSyslogMatcher(((Number) o[0]).intValue(), ((Number) o[1]).intValue(), (String) o[2],
                        (String) o[3], (String) o[4], (String) o[5], (Boolean) o[6], new JSONArray((String) o[7]));
                allParserRules.add(matcher);
            } catch (Exception e) {
                log.warn(e, e.fillInStackTrace());
            }
        }
        loadDefaultParseRules();
        createSyslogParserThreads();
    }

    /**
     * Old parsers are told to stop through keepRunning and their slots cleared. A new array of
     * ROS.syslogThreadModder parsers is built and each thread started, and the array is published
     * only after all have started. Every parser shares defaultParserRules and syslogExceptions.
     */
    public void createSyslogParserThreads() {
        log.warn("createSyslogParserThreads " + ROS.syslogThreadModder);
        if (ROS.syslogParsers != null) {
            for (int i = 0; i < ROS.syslogParsers.length; i++) {
                ROS.syslogParsers[i].keepRunning = false;
                ROS.syslogParsers[i] = null;
            }
        }
        CSyslogParsers[] r = new CSyslogParsers[ROS.syslogThreadModder];
        for (int i = 0; i < ROS.syslogThreadModder; i++) {
            r[i] = new CSyslogParsers(i, defaultParserRules, syslogExceptions);
            Thread t = new Thread(r[i]);
            t.setName("Syslog Parser " + i);
            t.start();
        }
        ROS.syslogParsers = r;
    }

    /**
     * Default rules are added in stored rank order; an id with no matching rule is logged and
     * skipped.
     */
    private void loadDefaultParseRules() {
        Vector<Object[]> v = ros.databaseManager.getVectorFromDBKW2("select id from syslogprocessorsdefault where customerid=" + customerid + " order by rank asc");
        log.warn("Loading loadDefaultParseRules size:" + v.size());
        for (Object[] o : v) {
            try {
                CSyslogMatcher m = allParserRules.getMatcher(((Number) o[0]).intValue());
                if (m != null) {
                    defaultParserRules.add(new CSyslogMatcherUser(m));
                } else {
                    log.warn("Trying to load a default non existent matcher :" + ((Number) o[0]).intValue());
                }
            } catch (Exception e) {
                log.warn(e, e.fillInStackTrace());
            }
        }
    }

    /**
     * Writes the key store to a new file named roskeystore.jks_<millis> and points the
     * keyStoreLocation running parameter at it only when storing and closing both succeed; earlier
     * files are left on disk.
     */
    public void saveKeyStore(KeyStore ks) {
        OutputStream writeStream = null;
        boolean ok = true;
        String newKeystore = ros.runningargs.get("resourceLocation") + File.separator + "prepos" + File.separator + "roskeystore.jks_" + System.currentTimeMillis();
        try {
            writeStream = new FileOutputStream(newKeystore);
            try {
                ks.store(writeStream, ros.getRunningArg("keyStorePassword", "KEYSTORE_PASSWORD").toCharArray());
            } catch (Exception ex) {
                ok = false;
                log.warn(ex, ex.fillInStackTrace());
            } finally {
                try {
                    writeStream.close();
                } catch (IOException ex) {
                    ok = false;
                    log.warn(ex, ex.fillInStackTrace());
                }
            }
        } catch (FileNotFoundException ex) {
            ok = false;
            java.util.logging.Logger.getLogger(CCustomerData.class.getName()).log(Level.SEVERE, null, ex);
        } finally {
            if (writeStream != null) {
                try {
                    writeStream.close();
                } catch (IOException ex) {
                    java.util.logging.Logger.getLogger(CCustomerData.class.getName()).log(Level.SEVERE, null, ex);
                }
            }
        }
        if (ok) {
            ros.addRunningParam("keyStoreLocation", newKeystore, false);
            log.warn("Saving to new keystore " + newKeystore);
        } else {
            log.warn("Not saving to new keystore " + newKeystore);
        }
    }

    /**
     * Deletes the alias when present, reports the result, and writes the changed store to a new
     * file through saveKeyStore.
     */
    public void removeCertificateAlias(PrintWriter p, Hashtable params, CUser thisUser) {
        if (params.containsKey("alias")) {
            try {
                String alias = CROSUtils.getParamValue(params, "alias", "");
                KeyStore ks = getKeyStore();
                if (ks.containsAlias(alias)) {
                    ks.deleteEntry(alias);
                    thisUser.addScreenMessage(new CScreenMessage("Removal of " + alias + " Successful", 0));
                    saveKeyStore(ks);
                } else {
                    thisUser.addScreenMessage(new CScreenMessage("Removal of " + alias + " Failed", 3));
                }
            } catch (Exception ex) {
                log.warn(ex, ex.fillInStackTrace());
                thisUser.addScreenMessage(new CScreenMessage("KeyStoreException Error:" + ex.fillInStackTrace(), 3));
            }
        }
    }

    /**
     * Loads the store from keyStoreLocation, or from roskeystore.jks under the resource location,
     * with the password from the running arguments; any listed failure is logged and null is
     * returned.
     */
    public KeyStore getKeyStore() {
        KeyStore keystore = null;
        File file
                = new File(ros.getRunningArg("keyStoreLocation",
                        ros.runningargs.get("resourceLocation") + File.separator + "prepos" + File.separator + "roskeystore.jks"));
        try {
            FileInputStream is = new FileInputStream(file);
            keystore = KeyStore.getInstance(KeyStore.getDefaultType());
            String password = ros.getRunningArg("keyStorePassword", "KEYSTORE_PASSWORD");
            keystore.load(is, password.toCharArray());
            return keystore;
        } catch (FileNotFoundException ex) {
            log.warn(ex, ex.fillInStackTrace());
        } catch (KeyStoreException ex) {
            log.warn(ex, ex.fillInStackTrace());
        } catch (IOException ex) {
            log.warn(ex, ex.fillInStackTrace());
        } catch (NoSuchAlgorithmException ex) {
            log.warn(ex, ex.fillInStackTrace());
        } catch (CertificateException ex) {
            log.warn(ex, ex.fillInStackTrace());
        }
        return null;
    }

    /**
     * The id parameter is passed to Vector.remove(int), so it is a position in the list, not a
     * stored id; a position out of range throws.
     */
    public void syslogRemoveExcpetion(PrintWriter p, Hashtable params, CUser thisUser) {
        if (params.containsKey("id")) {
            syslogExceptions.remove(CROSUtils.getParamValueInt(params, "id", 0));
        } else {
            log.debug("No supplied id");
        }
    }

    public void syslogRemoveAllExcpetion(PrintWriter p, Hashtable params, CUser thisUser) {
        syslogExceptions.clear();
    }

    /**
     * Linear search over all rules by id; null when absent.
     */
    public CSyslogMatcher syslogGetPattern(int id) {
        for (CSyslogMatcher matcher : allParserRules.matchers) {
            if (matcher.id == id) {
                return matcher;
            }
        }
        return null;
    }

    /**
     * The id is a position in syslogExceptions. The new type 0 rule has empty name and pattern,
     * uses the trimmed unmatched line as its test data, and is saved and added to all rules.
     */
    public void syslogNewPatternFromExcpetion(PrintWriter p, Hashtable params, CUser thisUser) {
        if (params.containsKey("id")) {
            CSyslogException ex = syslogExceptions.get(CROSUtils.getParamValueInt(params, "id", 0));
            // New matcher whose test data is the unmatched syslog line
            CSyslogMatcher matcher = new CSyslogMatcher(ros.databaseManager.getNewUniqueID(), 0, "", "", ex.exception.trim(), "", false,
                    new JSONArray()
            );
            matcher.save(ros.databaseManager, customerid);
            allParserRules.add(matcher);
        } else {
            log.debug("No supplied ID.");
        }

    }

    /**
     * Refuses an id already in the default list (message level 2) or an unknown rule (level 3).
     * Otherwise it inserts a row at the end rank unless one exists, appends the rule and saves
     * every rank.
     */
    public void addDefaultSyslogParser(PrintWriter p, Hashtable params, CUser thisUser) {
        int parserid = CROSUtils.getParamValueInt(params, "parserid", 0);
        if (parserid != 0) {
            CSyslogMatcher m = allParserRules.getMatcher(parserid);
            CSyslogMatcherUser existing = defaultParserRules.getMatcher(parserid);
            if (existing != null) {
                thisUser.addScreenMessage(new CScreenMessage("Parser already exists: " + existing.matcher.name + " " + existing.id, 2));
                return;
            }
            if (m == null) {
                thisUser.addScreenMessage(new CScreenMessage("Parser does not exist: " + parserid, 3));
            } else {
                if (ros.databaseManager.getLongFromDB("select count(*)::bigint from syslogprocessorsdefault where id =? and customerid =? ", new Object[]{m.id, customerid}, 0L) == 0L) {
                    ros.databaseManager.executePrepared("insert into syslogprocessorsdefault (id,customerid,rank) values (?,?,?)", new Object[]{m.id, customerid, defaultParserRules.matchers.size()});
                }
                defaultParserRules.add(new CSyslogMatcherUser(m));
                thisUser.addScreenMessage(new CScreenMessage("Syslog parser added.", 0));
                saveSyslogDefaultParserRank();
            }
        } else {
            log.warn("No parser supplied");
            thisUser.addScreenMessage(new CScreenMessage("No parser supplied.", 3));
        }
    }

    /**
     * Updates name, description, pattern and type from the request, falling back to the current
     * values. Every non-empty syslog_field_<n> parameter becomes {fieldid: n, fieldvalue}, so
     * "syslog_field_3" gives fieldid 3. A key whose third part is not a number throws
     * NumberFormatException.
     */
    public void syslogSavePattern(PrintWriter p, Hashtable params, CUser thisUser) {
        if (params.containsKey("syslogeditid")) {
            CSyslogMatcher matcher = syslogGetPattern(CROSUtils.getParamValueInt(params, "syslogeditid", 0));
            if (matcher != null) {
                matcher.name = CROSUtils.getParamValue(params, "syslogPatternName", matcher.name);
                matcher.description = CROSUtils.getParamValue(params, "syslogPatternDescription", matcher.description);
                matcher.pattern = CROSUtils.getParamValue(params, "syslogPattern", matcher.pattern);
                matcher.type = CROSUtils.getParamValueInt(params, "syslogPatternType", matcher.type);
                String fields[] = fields_session;
                if (matcher.type == 1) {
                    fields = fields_user;
                }
                JSONArray jsa = new JSONArray();
                Enumeration<String> e = params.keys();
                while (e.hasMoreElements()) {
                    String key = e.nextElement();
                    if (key.startsWith("syslog_field_")) {
                        String[] ids = key.split("_");
                        int i = Integer.parseInt(ids[2]);
                        if (CROSUtils.getParamValue(params, key, "").length() > 0) {
                            jsa.put(new JSONObject().put("fieldid", i).put("fieldvalue", CROSUtils.getParamValue(params, key, "")));
                        }
                    }
                }
                matcher.updateSyslogFieldMatcher(jsa);
                matcher.save(ros.databaseManager, customerid);
            }
        } else {
            log.debug("No supplied id");
        }
    }

    public void removeDefaultSyslogParser(PrintWriter p, Hashtable params, CUser thisUser) {
        int parserid = CROSUtils.getParamValueInt(params, "parserid", 0);
        removeDefaultSyslogParser(p, parserid, thisUser);
    }

    /**
     * Id 0 does nothing; an id not in the default list is reported with level 2.
     */
    public void removeDefaultSyslogParser(PrintWriter p, int parserid, CUser thisUser) {
        if (parserid != 0) {
            CSyslogMatcherUser existing = defaultParserRules.getMatcher(parserid);
            if (existing == null) {
                thisUser.addScreenMessage(new CScreenMessage("No Such Default Syslog Parser " + parserid, 2));
            } else {
                ros.databaseManager.executePrepared("delete from  syslogprocessorsdefault where id=? and customerid=?", new Object[]{existing.id, customerid});
                defaultParserRules.remove(existing.id);
                thisUser.addScreenMessage(new CScreenMessage("Default Syslog Parser Removed", 0));
            }
        }
    }


	
	
	/**
	 * Id 0 does nothing; an unknown rule is reported, otherwise its row is deleted and it leaves
	 * the rule set.
	 */
	public void removeAllSyslogParser(final PrintWriter p, int parserid, final CUser thisUser) {

		if (parserid != 0) {

			final CSyslogMatcher existing = this.allParserRules.getMatcher(parserid);
			if (existing == null) {
				thisUser.addScreenMessage(new CScreenMessage("No Such Parser " + parserid, 2));
				return;
			}
			ros.databaseManager.executePrepared("delete from  syslogprocessors where id=? and customerid=?", new Object[] { existing.id, this.customerid });
			this.allParserRules.remove(existing.id);
			thisUser.addScreenMessage(new CScreenMessage("All Syslog Parser Removed", 0));
		}
	}
	/**
	 * Removes the rule from the default list before removing the rule itself, so the default list
	 * does not keep a rule that is gone.
	 */
	public void removeAllSyslogParser(final PrintWriter p, final Hashtable params, final CUser thisUser) {

		final int parserid = CROSUtils.getParamValueInt(params, "parserid", 0);
		this.removeDefaultSyslogParser(p, parserid,thisUser);
		this.removeAllSyslogParser(p, parserid,thisUser);
	}


	public void clearSyslogParserCounters(final PrintWriter p, final Hashtable params, final CUser thisUser) {

		for (final CSyslogMatcherUser u:this.defaultParserRules.matchers) {
			u.clearCounters();
		}
	}
	
	/**
	 * The String hash code is the code. A new text is stored and an insert is handed to the
	 * prepared runner with customerid, code and text by position. If another text already holds
	 * that hash, the earlier text is kept and the same code is returned.
	 */
	public int addFWEvent( String tempForFlowRecord)
	{
		int h = tempForFlowRecord.hashCode();
		if (!this.fwEventCodes.containsKey(h))
		{
			this.fwEventCodes.put(h, tempForFlowRecord);
			ros.databaseManager.preparedRunner.addPrepared("insert into fwevent  values (?,?,?)", 
							new Object[]{customerid,h,tempForFlowRecord});

		}
		return h;
	}
	
	/**
	 * Same scheme as addFWEvent for exit texts and the fwextcode table.
	 */
	public int addFWExit( String tempForFlowRecord)
	{
		int h = tempForFlowRecord.hashCode();
		if (!this.fwExitCodes.containsKey(h))
		{
			this.fwExitCodes.put(h, tempForFlowRecord);
			ros.databaseManager.preparedRunner.addPrepared("insert into fwextcode  values (?,?,?)", 
					new Object[]{customerid,h,tempForFlowRecord});
		}
		return h;
	}
	
	
	/**
	 * Makes each stored rank equal the entry's position, updating only rows that do not already
	 * have that rank.
	 */
	private void saveSyslogDefaultParserRank() {
		log.debug("saveSyslogDefaultParserRank");
		for (int i=0;i<this.defaultParserRules.matchers.size();i++) {
			final CSyslogMatcherUser m= this.defaultParserRules.matchers.elementAt(i);
			if (ros.databaseManager.getLongFromDB("select count(*)::bigint from syslogprocessorsdefault where id=? and customerid=? and rank=?", new Object[]{m.id,this.customerid,i},0L)==0L) {
				ros.databaseManager.executePrepared("update syslogprocessorsdefault set rank=? where id=? and customerid=?", new Object[]{i,m.id,this.customerid});
			}
		}
	}
	
	/**
	 * Swaps the parser with the one before it; the first entry does not move.
	 */
	public void promoteDefaultSyslogParser(final PrintWriter p, final Hashtable params, final CUser thisUser) {
		final int parserid = CROSUtils.getParamValueInt(params, "parserid", 0);
		if (parserid != 0) { //don't swap the default one
			for (int i=0;i<this.defaultParserRules.matchers.size();i++) {
				if (i>0 && this.defaultParserRules.matchers.elementAt(i).id==parserid) {
					Collections.swap(this.defaultParserRules.matchers, i-1, i);
					saveSyslogDefaultParserRank();
					return;
				}
			}
		}
	}
	/**
	 * Swaps the parser with the last one instead of shifting: [A, B, C, D] with B sent down gives
	 * [A, D, C, B].
	 */
	public void demoteBottomDefaultSyslogParser(final PrintWriter p, final Hashtable params, final CUser thisUser) {
		final int parserid = CROSUtils.getParamValueInt(params, "parserid", 0);
		if (parserid != 0) { //don't swap the default one

			for (int i=0;i<this.defaultParserRules.matchers.size();i++) {
				if (i<this.defaultParserRules.matchers.size()-1 && this.defaultParserRules.matchers.elementAt(i).id==parserid) {
					Collections.swap(this.defaultParserRules.matchers, this.defaultParserRules.matchers.size()-1, i );
					saveSyslogDefaultParserRank();

					return;
				}
			}

		}
	}
	/**
	 * Swaps the parser with the first one instead of shifting: [A, B, C, D] with C sent up gives
	 * [C, B, A, D].
	 */
	public void promoteTopDefaultSyslogParser(final PrintWriter p, final Hashtable params, final CUser thisUser) {
		final int parserid = CROSUtils.getParamValueInt(params, "parserid", 0);
		if (parserid != 0) { //don't swap the default one
			for (int i=0;i<this.defaultParserRules.matchers.size();i++) {
				if (i>0 && this.defaultParserRules.matchers.elementAt(i).id==parserid) {
					Collections.swap(this.defaultParserRules.matchers, 0, i );
					saveSyslogDefaultParserRank();
					return;
				}
			}
		}
	}
	/**
	 * Swaps the parser with the one after it; the last entry does not move.
	 */
	public void demoteDefaultSyslogParser(final PrintWriter p, final Hashtable params, final CUser thisUser) {
		final int parserid = CROSUtils.getParamValueInt(params, "parserid", 0);
		if (parserid != 0) { //don't swap the default one
			for (int i=0;i<this.defaultParserRules.matchers.size();i++) {
				if (i<this.defaultParserRules.matchers.size()-1 && this.defaultParserRules.matchers.elementAt(i).id==parserid) {
					Collections.swap(this.defaultParserRules.matchers, i+1, i );
					saveSyslogDefaultParserRank();
					return;
				}
			}
		}
	}


	/**
	 * Sums the interface map sizes of every device.
	 */
	public long getInterfaceCount() {
		long total=0;
		final Iterator<CDevice> elements = this.devices.values().iterator();
		while (elements.hasNext()) {
			final CDevice tempdsc =elements.next();
			total+=tempdsc.interfaces.size();
		}
		return total;
	}
	



	/**
	 * Only keys present in the request are stored, as running parameters rather than customer
	 * settings; named table drops are then cleared.
	 */
	public void saveStorageSettings(final Hashtable params, final CUser thisUser) {
		String s;
		String[] deviceKeys={"archiveLocation","archiveEnabledNetflow","allowUnlogged","dscpSummariesEnabled","autoTunePostgresEnabled","deviceDiskSpaceDurationMax","deviceDiskSpaceDuration","ipDiskSpaceDuration","deviceDiskSpace","monitorDiskSpace","monitorDiskDrive","monitorDiskEnabled","forensicsCacheSize","forensicsCacheAge","allowedSavedTableSize","eventstorageduration","createindex","forensicsIndexs","doTableRollup","doTableRollupTableSpace","arpstorageduration","camstorageduration","summaryeventsstorageduration","dbcursorsize","summaryinterfacesstorageduration","syslogParserBufferEntries","syslogParserBufferPoolSize"};
		for (String element : deviceKeys)
			if (params.containsKey(s=new String(element)))
				ros.addRunningParam(s, CROSUtils.getParamValue(params, s, ""), false);

		ros.databaseManager.clearNamedTablesDrops();
	}
	
	
	/**
	 * An hour value of 0 is ignored; otherwise every device runs its hourly work.
	 */
	public void doHourly(final long thisHour, long period) {
		if (thisHour==0) {
			return;
		}
		final Iterator<CDevice> elements = this.devices.values().iterator();
		while (elements.hasNext()) {
			final CDevice d = elements.next();
			d.doHourly(thisHour, period);
		}
	}

	
	/**
	 * Returns the mapped user's own array, not a copy: user name at 0 and domain at 1, or ["", ""]
	 * when the address has no user.
	 */
	public String[] getUserForIP(BigInteger ip) {
		if (usersToIP.containsKey(ip)) {
			CUserToIP u=usersToIP.get(ip);
			return u.seenuser.stringArray;
		}
		else {
			return new String[]{"",""};
		}
	}



	/**
	 * A missing scriptid becomes Integer.MAX_VALUE here and in the pause, unpause and stop
	 * handlers below.
	 */
	public void runEventRunnerScript(Hashtable params,CUser thisUser) {
		
		this.eventRunnerManager.runOneOff(CROSUtils.getParamValueInt(params, "scriptid", Integer.MAX_VALUE));
	}
	public void unPauseEventRunnerScript(Hashtable params,CUser thisUser) {
		
		this.eventRunnerManager.UnPause(CROSUtils.getParamValueInt(params, "scriptid", Integer.MAX_VALUE));
	}
	public void pauseEventRunnerScript(Hashtable params,CUser thisUser) {
		
		this.eventRunnerManager.pause(CROSUtils.getParamValueInt(params, "scriptid", Integer.MAX_VALUE));
	}
	public void stopEventRunnerScript(Hashtable params,CUser thisUser) {
		
		this.eventRunnerManager.stopScript(CROSUtils.getParamValueInt(params, "scriptid", Integer.MAX_VALUE));
	}





	
	
	/**
	 * Looks the name up among the static categories of this type and returns its id. When missing,
	 * the category is inserted, the maps are reloaded, and the id is read back by type and name;
	 * -1 means it could not be read.
	 */
	private int getAddCategory(int attribtype, String category)
	{
		ConcurrentHashMap cat = CCustomerData.categories.get(attribtype);
		for(Iterator<Map.Entry<Integer, CAttribCategory>> it=cat.entrySet().iterator(); it.hasNext(); ) {
	        Map.Entry<Integer, CAttribCategory> e=it.next();
	        if (e.getValue().categoryname.equals(category))
	        {
	        	return e.getKey();
	        }
			
		}
		
		this.addCategory(category, attribtype);
		loadCategories();
		return ros.databaseManager.getIntFromDB("select id from attributecategories where attribtype=? and categoryname=?", new Object[]{attribtype,category},-1);
	}




	/**
	 * Does nothing unless the IP had a layer-3 MAC in the last 30 minutes. Otherwise it appends a
	 * row to the arps table, which on Postgres is the _0_<period start> table, kept for at most
	 * 86,400,000 ms. The row is "0", device, ip, mac, user, domain, 0, and the time twice.
	 */
	public void saveUserARP(BigInteger device, final BigInteger ip, final String user,
			final String domain, String key, final long time) {
		final long mac=getMACForIP(ip,time);
		if (mac==0)
			return;
		if (!ros.databaseManager.getSavedTable("arps"+(ROS.isPostgres?"_0_"+CROSUtils.getModTime(time, ROS.ARPStoragePeriod):""), null,false, 60*60*24*1000l).myvector.addLimited(("0"+"\t"+device+"\t"+ip+"\t"+mac+"\t"+user+"\t"+domain+"\t"+
				0+"\t"+time+"\t"+time+"\n").getBytes()))
			ROS.customerData.systemAlert("Dropping rows on table arps"+(ROS.isPostgres?"_0_"+CROSUtils.getModTime(time, ROS.ARPStoragePeriod):""));
	}

	
	/**
	 * The 30-minute bound, 1,800,000 ms, includes its edge: a MAC seen exactly that long before
	 * now still counts.
	 */
	private long getMACForIP(BigInteger ip, long now) {
		if (this.allIPs.containsKey(ip)) {
			
			CIPAddress aip=this.allIPs.get(ip);
			
			if (aip.lastSeenL3time>=now-(60*30*1000)) {//if not seen in last 30 mins don't use
				return aip.lastSeenL3MAC;
			}
		}
		return 0;
	}

	/**
	 * Takes "decimal device address_ifindex", such as "3232235777_5". Dotted address text fails
	 * BigInteger parsing and throws, unlike getInterfaceNameDisplay. Null means an unknown device
	 * or interface or a key without two parts.
	 */
	CInterface getInterface(String key)
	{
		String[] parts=key.split("_");
		
		if (parts.length==2)
		{
			BigInteger deviceip=new BigInteger(parts[0]);
			
			if (this.devices.containsKey(deviceip))
			{
				CDevice device=this.devices.get(deviceip);
				
				if (device.interfaces.containsKey(Integer.parseInt(parts[1])))
				{
					return device.interfaces.get(Integer.parseInt(parts[1]));
				}
			}
		}
		
		return null;
	}

	
void searchLLDP(CUser thisUser, String search, JSONArray v)
{
	// if this looks like an IP address then search for it as an IP, otherwise as plain text

	if (CROSUtils.isIP(search))
	{
		// Each device searches its own LLDP neighbours for the address.
		Enumeration<CDevice> e=devices.elements();
		while (e.hasMoreElements())
		{
			CDevice d=e.nextElement();
			if (d!=null)
				d.searchLLDPForIP(search, v);
		}
	}
	else
	{
		Enumeration<CDevice> e=devices.elements();
		while (e.hasMoreElements())
		{
			CDevice d=e.nextElement();
			if (d!=null)
				d.searchLLDPForNonIP(search, v);
		}
	}

}

void getConfigurationForDefinedApplication(JSONObject request)
{
	
}

/**
 * Lists every protocol number and name under "NamedProtocols".
 */
void getConfigurationForNamedProtocols(JSONObject response)
{
	Iterator<Map.Entry<Integer, String>> i = CROSUtils.protocolNames.entrySet().iterator();
	 
	JSONArray jsa=new JSONArray();
	 
	 while (i.hasNext()) {
	 Map.Entry<Integer, String> entry = i.next();
	 jsa.put(
			 new JSONObject()
			 .put("id", entry.getKey())
			 .put("value", entry.getValue())
			 
			 );
	
	 }
	 response.put("NamedProtocols", jsa);
	
}

void setConfigurationForNamedProtocols(JSONArray data, JSONObject response)
{
	for (int i=0; i< data.length(); i++)
	{
		JSONObject jso=data.getJSONObject(i);
		int id=jso.getInt("id");
		
		if (CROSUtils.protocolNames.containsKey(id) && !CROSUtils.protocolNames.get(id).equals(jso.getString("value")))
		{
			
		}
		
}
}

/**
 * Lists every named application id under "Named Ports".
 */
void getConfigurationForNamedPorts(JSONObject response)
{
	Iterator<Map.Entry<Integer, String>> i = standardApplications.applicationNames.entrySet().iterator();
	 
	JSONArray jsa=new JSONArray();
	 
	 while (i.hasNext()) {
	 Map.Entry<Integer, String> entry = i.next();
	 jsa.put(
			 new JSONObject()
			 .put("id", entry.getKey())
			 .put("value", entry.getValue())
			 
			 );
	
	 }
	 response.put("Named Ports", jsa);
	
}

/**
 * Adds or renames each received id through standardApplications.add; ids missing from the data are
 * kept.
 */
void setConfigurationForNamedPorts(JSONArray data, JSONObject response)
{
	for (int i=0; i< data.length(); i++)
	{
		JSONObject jso=data.getJSONObject(i);
		int id=jso.getInt("id");
		
		if (this.standardApplications.applicationNames.containsKey(id))
		{
			log.debug(this.standardApplications.applicationNames.get(id));
			if (!this.standardApplications.applicationNames.get(id).equals(jso.getString("value")))
			{
				log.debug(this.standardApplications.applicationNames.get(id));
				this.standardApplications.add(id, jso.getString("value"), false);
			}
		}
		else
		{
			log.debug("New");
			this.standardApplications.add(id, jso.getString("value"), false);
		}
	}
	
}

/**
 * Lists flow objects sorted by id with the fields needed to rebuild them in
 * setConfigurationForFlowObjects.
 */
void getConfigurationForFlowObjects(JSONObject response)
{
	ArrayList<Map.Entry<Integer, CProfileBase>> l = new ArrayList<Map.Entry<Integer,CProfileBase>>(flowObjects.entrySet());
	Collections.sort(l, new Comparator<Map.Entry<Integer, CProfileBase>>() {
		public int compare(Map.Entry<Integer, CProfileBase> o1, Map.Entry<Integer, CProfileBase> o2) {
			return (o1.getKey().compareTo(o2.getKey()));
		}});
	 Iterator<Map.Entry<Integer, CProfileBase>> i = l.iterator();
	 
	JSONArray jsa=new JSONArray();
	 
	 while (i.hasNext()) {
	 Map.Entry<Integer, CProfileBase> entry = i.next();
	 jsa.put(
			 new JSONObject()
			 .put("id", entry.getKey())
			 .put("name", entry.getValue().name)
			 .put("description", entry.getValue().description)
			 .put("type", entry.getValue().type)
			 .put("value", entry.getValue().value)
			 .put("negate", entry.getValue().negate)
			 );
	
	 }
	 log.debug(jsa);
	 response.put("Flow Objects", jsa);
	
}

/**
 * Empties the whole flowobjects table first, with no customer filter. It then builds and inserts
 * every received object into a fresh table and compiles it. If the JSON fails partway the table
 * holds only the rows inserted so far; if compiling gives up the in-memory rules are empty.
 */
void setConfigurationForFlowObjects(JSONArray data, JSONObject response)
{
	ros.databaseManager.executePrepared("truncate flowobjects ", (Object[][]) null);
	Hashtable<Integer,CProfileBase> flowObjectsNew = new Hashtable<Integer,CProfileBase>();
	for (int i=0; i< data.length(); i++)
	{
		JSONObject jso=data.getJSONObject(i);
		int id=jso.getInt("id");
		log.debug("ID"+id);
		String name = jso.getString("name");
		String descr = jso.getString("description");
		int type = jso.getInt("type");
		String value = jso.getString("value");
		boolean negate = jso.getBoolean("negate");
		log.debug("setConfigurationForFlowObjects id:" + id + " key:" + name + " value:" + value + " type:" +type );
		
		addSpecificFlowObject(flowObjectsNew, type, id, name, descr, value, negate, false);
	}
	compileRules(flowObjectsNew);
	
}

/**
 * Each defined application must have a profile, because its profile id is read.
 */
void getConfigurationForDefinedApplications(JSONObject response)
{
	JSONArray jsa=new JSONArray();
	for (CDefinedApplication entry : definedApplications)
	 {
		 jsa.put(
				 new JSONObject()
				 .put("id", entry.id)
				 .put("name", entry.name)
				 .put("description", entry.description)
				 .put("profileid", entry.profile.id)
				 .put("rank", entry.rank));
	 }
	 log.debug(jsa);
	 response.put("Defined Applications", jsa);
	
}

/**
 * True when any defined application uses the flow object with this id as its profile.
 */
public boolean usedInDefinedApplications(int id)
{
	for (CDefinedApplication entry : definedApplications)
	 {
		if (entry.profile.id==id)
		{
			return true;
		}
	 }
	return false;
	
}

/**
 * Creates entries for unknown ids, with rank and profile set only then, and updates name and
 * description of existing ones. A second pass removes entries whose id is not in the data and
 * deletes their rows.
 */
void setConfigurationForDefinedApplications(JSONArray data, JSONObject response)
{
	// iterate across all the entries we receive
	
	for (int i=0; i< data.length(); i++)
	{
		JSONObject jso=data.getJSONObject(i);
		int id=jso.getInt("id");
		log.debug("ID"+id);
		String name = jso.getString("name");
		String descr = jso.getString("description");
		int rank = jso.getInt("rank");
		
		//first find the record and add it if it doesn't exist
		int profileid = jso.getInt("profileid");
		
		CDefinedApplication da = getDefinedApplication( id);
		if (da == null) {
					
			da = new CDefinedApplication(this, id, rank, flowObjects.get(profileid), name, descr);  
					
			definedApplications.add(da);
			da.save(ros.databaseManager);
		}
		else
		{
			if (  da.name.equals(name)==false || da.description.equals(descr)==false  )
			{
				da.name = name;
				da.description = descr;
				da.save(ros.databaseManager);
			}
		}
	}	

	// now remove the existing ones that are no longer in the received data
	Iterator<CDefinedApplication> iter = definedApplications.iterator();
	
	while (iter.hasNext())
	{
		CDefinedApplication entry = iter.next();
		boolean found = false;
	
		for (int i=0; i< data.length(); i++)
		{
			JSONObject jso=data.getJSONObject(i);
			int id=jso.getInt("id");
			
			if (entry.id == id)
			{
				found = true;
			}
		}
		if (found==false)
		{
			iter.remove();
			ros.databaseManager.executePrepared("delete from definedapplications where id=?", new Object[]{entry.id});
		}
	}
}

/**
 * Linear search by id; null when absent.
 */
CDefinedApplication getDefinedApplication(int id) {
	for (CDefinedApplication entry : definedApplications) {
		if (entry.id==id) {
			return entry;
		}
	}
	return null;
	
}

/**
 * Creates profilers for unknown ids and rewrites existing ones when any field, entry list or
 * allowed list differs. A second pass removes profilers whose id is not in the data and deletes
 * their rows.
 */
void setConfigurationForProfiles(JSONArray data, JSONObject response)
{
	
	for (int i=0; i< data.length(); i++)
	{
		JSONObject jso=data.getJSONObject(i);
		
		int id=jso.getInt("id");
		log.debug("ID"+id);
		String name = jso.getString("name");
		String descr = jso.getString("description");
		int rank = jso.getInt("rank");
		boolean alertentry = jso.getBoolean("alertentry");
		boolean alertexit  = jso.getBoolean("alertexit");
		JSONArray entries = jso.getJSONArray("entry");
		JSONArray allowed = jso.getJSONArray("allowed");
		
		//first find the record and add it if it doesn't exist
		
		CProfiler p = getProfiler(id);
		if (p == null) {
			log.warn("setConfigurationForProfiles new");
			p = new CProfiler(  this, id, rank, name, descr,alertentry,alertexit);
			p.updateEntries(entries);
			p.updateAllows(allowed);
			p.save();
			
			log.warn("setConfigurationForProfiles new " + p);
			profilers.add(p);
		}
		else
		{
			if (  p.sameAllowed(allowed)==false || p.sameEntry(entries)==false ||
					 p.name.equals(name)==false || p.description.equals(descr)==false ||
					 p.alertentry!=alertentry || p.alertexit!=alertexit || p.rank != rank )
			{
				p.name = name;
				p.description = descr;
				p.alertentry=alertentry;
				p.alertexit=alertexit;
				p.rank=rank;
				
				log.warn("setConfigurationForProfiles update " + p);
				p.updateEntries(entries);
				p.updateAllows(allowed);
				p.save();
				log.warn("setConfigurationForProfiles update " + p);
			}
		}
		
	}
	
	// now remove the existing ones that are no longer in the received data
	Iterator<CProfiler> iter = profilers.iterator();
	
	while (iter.hasNext())
	{
		CProfiler entry = iter.next();
		boolean found = false;
	
		for (int i=0; i< data.length(); i++)
		{
			JSONObject jso=data.getJSONObject(i);
			int id=jso.getInt("id");
			
			if (entry.id == id)
			{
				found = true;
			}
		}
		if (found==false)
		{
			iter.remove();
			ros.databaseManager.executePrepared("delete from profilers where id=?", new Object[]{entry.id});
		}
	}
	
	
}


    /**
     * Lists every profiler's full JSON in list order under "Profiles".
     */
    void getConfigurationForProfiles(JSONObject response) {

        JSONArray jsa = new JSONArray();
        for (CProfiler entry : this.profilers) {
            jsa.put(entry.toJSON());
        }

        log.debug(jsa);
        response.put("Profiles", jsa);
    }

    /**
     * Starts a new thread for each call to write profiling stats for modTime.
     */
    public void saveProfilingStats(long modTime) {
        Runnable r = new MyProfilingReporter(this, modTime);
        new Thread(r).start();
    }

    /**
     * Keyed by profiler id as text, with each profiler's short JSON.
     */
    public JSONObject getProfilersJSON() {
        JSONObject jsa = new JSONObject();
        for (CProfiler entry : this.profilers) {
            jsa.put(entry.id + "", entry.toJSONShort());
        }

        return jsa;
    }

    /**
     * Queues the alert to this instance's mailTo whether or not mail is on; processMail later
     * drops it unsent when mail is off.
     */
    public void systemAlert(String alertmessage) {
        try {
            //if it has never been sent, or at least 4 hours ago, send a new warning.
            if (!alertedTimes.containsKey(alertmessage) || (alertedTimes.get(alertmessage) < System.currentTimeMillis() - 4 * 60 * 60 * 1000L)) {
                // 4 * 60 * 60 * 1000 = 14,400,000 ms. An alert queued at 08:00 is not queued again
                // with the same text before 12:00.
                alertedTimes.put(alertmessage, System.currentTimeMillis());
                mailQueue.add(new CMail(mailTo, "Valletia System Alert", alertmessage));
                sentMails++;
            }
        } catch (Exception e) {
            log.warn(e, e.fillInStackTrace());
            log.warn(mailTo);
            log.warn(mailQueue);
            log.warn(alertedTimes);
            log.warn(alertmessage);
        }
    }

    /**
     * Resets every timing counter on every device to 0.
     */
    public void clearTimedStats() {
        CDevice device = null;
        Iterator<CDevice> elements = devices.values().iterator();
        while (elements.hasNext()) {
            device = elements.next();
            device.statstimerAppid = 0;
            device.statstimerDup = 0;
            device.statstimerIP = 0;
            device.statstimerTG = 0;
            device.statstimerFPR = 0;
            device.statstimerBL = 0;
            device.statstimerSyn = 0;
            device.statstimerProfiler = 0;
            device.statstimerStore = 0;
            device.statstimerUser = 0;
        }
    }

    /**
     * Buckets summary rows by firstseen - firstseen % modder. With a modder of 300,000, firstseen
     * 1,000,123,456 falls into bucket 999,900,000. Device, server and port filters take only the
     * first element of each request array.
     */
    public JSONObject getFPRSummary(JSONObject request, CTimeWindow tw) {

        StringBuilder sb = new StringBuilder("select device,server,port, firstseen-(firstseen%" + tw.getModder() + ") as afirstseen,min(min)::int as minresponse,avg(avg)::int as avgresponse,max(max)::int as maxresponse,min(clients)::int as minclients,avg(clients)::int as avgclients,max(clients)::int as maxclients, min(flows)::int as minflows,avg(flows)::int as avgflows,max(flows)::int as maxflows from summaryfpr where  ");
        sb.append(" firstseen>=?");
        sb.append(" and firstseen<? ");
        log.debug("processInterfaces:" + request + " " + sb);
        ArrayList<Object> pre = new ArrayList<>();
        pre.add(tw.starttime);
        pre.add(tw.endtime);
        if (request.has("device")) {
            sb.append(" and device=?");
            pre.add(CROSUtils.inet_atob(request.getJSONArray("device").getString(0)));
        }

        if (request.has("server")) {
            sb.append(" and server=?");
            pre.add(CROSUtils.inet_atob(request.getJSONArray("server").getString(0)));
        }
        if (request.has("port")) {
            sb.append(" and port=?");
            pre.add(Integer.parseInt(request.getJSONArray("port").getString(0)));
        }

        log.debug("getFPRsummary:" + request + " " + sb);
        sb.append(" group by device,server,port,afirstseen order by device,server,port,afirstseen asc");
        return ros.databaseManager.getJsonArrayResults(this, sb.toString(), pre.toArray(), -1, -1);
    }

    /**
     * Same bucketing as getFPRSummary, but grouped by server and port only, with no device filter.
     */
    public JSONObject getFPRSummarySingle(JSONObject request, CTimeWindow tw) {

        StringBuilder sb = new StringBuilder("select server,port, firstseen-(firstseen%" + tw.getModder() + ") as afirstseen,min(min)::int as minresponse,avg(avg)::int as avgresponse,max(max)::int as maxresponse,min(clients)::int as minclients,avg(clients)::int as avgclients,max(clients)::int as maxclients, min(flows)::int as minflows,avg(flows)::int as avgflows,max(flows)::int as maxflows from summaryfpr where  ");
        sb.append(" firstseen>=?");
        sb.append(" and firstseen<? ");
        log.debug("processInterfaces:" + request + " " + sb);
        ArrayList<Object> pre = new ArrayList<>();
        pre.add(tw.starttime);
        pre.add(tw.endtime);

        if (request.has("server")) {
            sb.append(" and server=?");
            pre.add(CROSUtils.inet_atob(request.getJSONArray("server").getString(0)));
        }
        if (request.has("port")) {
            sb.append(" and port=?");
            pre.add(Integer.parseInt(request.getJSONArray("port").getString(0)));
        }

        log.debug("getFPRsummary:" + request + " " + sb);
        sb.append(" group by server,port,afirstseen order by server,port,afirstseen asc");
        return ros.databaseManager.getJsonArrayResults(this, sb.toString(), pre.toArray(), -1, -1);
    }

    /**
     * The time bounds and the converted filter values are written straight into the SQL text, with
     * every element of each request array used. Results nest device address, then server address,
     * then port.
     */
    public JSONObject getFPROverview(JSONObject request, CTimeWindow tw) {
        StringBuilder sb = new StringBuilder("select device,server,port,min(min)::int,avg(avg)::int,max(max)::int,max(clients)::int, max(flows)::int from summaryfpr where  ");
        sb.append(" firstseen>=" + tw.starttime);
        sb.append(" and firstseen<=" + tw.endtime);
        log.debug("processInterfaces:" + request + " " + sb);
        if (request.has("device")) {
            sb.append(" and device in(");
            JSONArray jsa = request.getJSONArray("device");
            for (int i = 0; i < jsa.length(); i++) {
                sb.append(CROSUtils.inet_atob(jsa.getString(i)));
                if (i < jsa.length() - 1) {
                    sb.append(",");
                }
            }
            sb.append(")");
            log.debug("processFPROverview:" + request + " " + sb);
        }

        if (request.has("server")) {
            sb.append(" and server in(");
            JSONArray jsa = request.getJSONArray("server");
            for (int i = 0; i < jsa.length(); i++) {
                sb.append(CROSUtils.inet_atob(jsa.getString(i)));
                if (i < jsa.length() - 1) {
                    sb.append(",");
                }
            }
            sb.append(")");
            log.debug("processFPROverview:" + request + " " + sb);
        }

        if (request.has("port")) {
            sb.append(" and port in(");
            JSONArray jsa = request.getJSONArray("port");
            for (int i = 0; i < jsa.length(); i++) {
                sb.append(jsa.getInt(i));
                if (i < jsa.length() - 1) {
                    sb.append(",");
                }
            }
            sb.append(")");
            log.debug("processFPROverview:" + request + " " + sb);
        }

        sb.append(" group by device,server,port order by device,server,port");
        log.debug("processFPROverview Where:" + sb.toString());
        log.debug("processFPROverview Where:" + request);
        Vector v = ros.databaseManager.getVectorFromDBKW2(sb.toString());

        JSONObject d = new JSONObject();
        for (int i = 0; i < v.size(); i++) {

            Object[] o = (Object[]) v.elementAt(i);
            BigInteger dip = ((BigDecimal) o[0]).toBigInteger();
            String deviceip = CROSUtils.inet_btoa(dip);
            BigInteger sip = ((BigDecimal) o[1]).toBigInteger();
            String serverip = CROSUtils.inet_btoa(sip);
            int port = ((Number) o[2]).intValue();
            JSONObject thisDevice;
            if (!d.has(deviceip)) {
                thisDevice = new JSONObject()
                        .put("ipAddress", deviceip)
                        .put("ip", dip)
                        .put("servers", new JSONObject());
                d.put(deviceip, thisDevice);
            } else {
                thisDevice = d.getJSONObject(deviceip);
            }

            JSONObject thisServer;
            if (!thisDevice.getJSONObject("servers").has(serverip)) {
                thisServer = new JSONObject()
                        .put("ipAddress", serverip)
                        .put("ip", sip)
                        .put("ports", new JSONObject());
                thisDevice.getJSONObject("servers").put(serverip, thisServer);
            } else {
                thisServer = thisDevice.getJSONObject("servers").getJSONObject(serverip);
            }

            // The query already groups by device, server and port, so each port appears once; a
            // repeat would be skipped.
            if (!thisServer.getJSONObject("ports").has(port + "")) {
                JSONObject thisPort = new JSONObject()
                        .put("port", port)
                        .put("min", ((Number) o[3]).intValue())
                        .put("avg", ((Number) o[4]).intValue())
                        .put("max", ((Number) o[5]).intValue())
                        .put("maxclients", ((Number) o[6]).intValue())
                        .put("maxflows", ((Number) o[7]).intValue());
                thisServer.getJSONObject("ports").put(port + "", thisPort);
            }
        }
        return d;
    }

    /**
     * An unknown list id is ignored, and any exception is logged rather than passed on.
     */
    public void updateInterfaceListAdd(int paramValueInt, String paramValue, boolean loading) {
        try {
            log.debug("updateInterfaceListAdd:" + paramValueInt);
            if (interfaceLists.containsKey(paramValueInt)) {

                interfaceLists.get(paramValueInt).add(paramValue, loading);
            }
        } catch (Exception e) {
            log.warn(e, e.fillInStackTrace());
        }
    }

    /**
     * Site entries are stored with a "__" prefix, so traffic group 7 becomes "__7".
     */
    public void updateInterfaceListAddSite(int paramValueInt, int tgid, boolean loading) {
        try {
            log.debug("updateInterfaceListAddSite:" + paramValueInt + " " + tgid);
            if (interfaceLists.containsKey(paramValueInt)) {

                interfaceLists.get(paramValueInt).add("__" + tgid, loading);
            }
        } catch (Exception e) {
            log.warn(e, e.fillInStackTrace());
        }
    }

    public void updateInterfaceListRemove(int paramValueInt, String paramValue, boolean loading) {
        try {
            log.debug("updateInterfaceListRemove:" + paramValueInt);
            if (interfaceLists.containsKey(paramValueInt)) {

                interfaceLists.get(paramValueInt).remove(paramValue, loading);
            }
        } catch (Exception e) {
            log.warn(e, e.fillInStackTrace());
        }
    }

    /**
     * The "__" prefix is added again here, so callers pass the bare site id.
     */
    public void updateInterfaceListRemoveSite(int paramValueInt, String paramValue, boolean loading) {
        try {
            log.debug("updateInterfaceListRemoveSite:" + paramValueInt);
            if (interfaceLists.containsKey(paramValueInt)) {

                interfaceLists.get(paramValueInt).remove("__" + paramValue, loading);
            }
        } catch (Exception e) {
            log.warn(e, e.fillInStackTrace());
        }
    }

    /**
     * Reads every stored filter; a row with id 1 replaces the built-in All Interfaces list in the
     * map.
     */
    private void loadInterfaceFilters() {
        Object[] o;
        Vector ress = ros.databaseManager.getVectorFromDBprepared("select id,added,addedby,displayname,settings from interfacefilters", null);
        for (int i = 0; i < ress.size(); i++) {
            o = (Object[]) ress.elementAt(i);
            CInterfaceList flowdevicesinterfaces = new CInterfaceList(
                    this,
                    ((Number) o[0]).intValue(),
                    (String) o[3],
                    new JSONObject((String) o[4]),
                    (String) o[2],
                    (Long) o[1]);
            interfaceLists.put(flowdevicesinterfaces.id, flowdevicesinterfaces);
        }
    }

    /**
     * Creates the list with a new id, empty settings, the caller's email and the current time, and
     * adds it to the map.
     */
    public void addInterfaceList(String displayName, CUser user) {
        CInterfaceList flowdevicesinterfaces = new CInterfaceList(
                this,
                ros.databaseManager.getNewUniqueID(),
                displayName,
                new JSONObject("{}"),
                user.email,
                System.currentTimeMillis());
        interfaceLists.put(flowdevicesinterfaces.id, flowdevicesinterfaces);
    }

    /**
     * Deletes the stored row and the map entry only when the id is known.
     */
    public void removeInterfaceList(int listid) {
        if (interfaceLists.containsKey(listid)) {
            ros.databaseManager.executePrepared("delete from interfacefilters where id=?", new Object[]{listid});
            interfaceLists.remove(listid);
        }
    }

    /**
     * Needs both version and ip. The address is turned into an int with inet_atoi; when it is not
     * yet ignored for that version it is added to CNetflow.ignore and stored in netflowignores.
     */
    public void ignoreDeviceFromProcessingThread(CUser thisUser, Hashtable params) {
        log.debug("ignoreDeviceFromProcessingThread " + CROSUtils.getParamValueInt(params, "version", 0) + " " + CROSUtils.inet_atoi(CROSUtils.getParamValue(params, "ip", "0.0.0.0")) + " " + CNetflow.ignore[CROSUtils.getParamValueInt(params, "version", 0)].contains(CROSUtils.inet_atoi(CROSUtils.getParamValue(params, "ip", "0.0.0.0"))));
        if (params.containsKey("version") && params.containsKey("ip")) {
            if (!CNetflow.ignore[CROSUtils.getParamValueInt(params, "version", 0)].contains(CROSUtils.inet_atoi(CROSUtils.getParamValue(params, "ip", "0.0.0.0")))) {
                CNetflow.ignore[CROSUtils.getParamValueInt(params, "version", 0)].add(CROSUtils.inet_atoi(CROSUtils.getParamValue(params, "ip", "0.0.0.0")));
                ros.databaseManager.executePrepared("insert  into netflowignores (version,ip) values (?,?)", new Object[]{CROSUtils.getParamValueInt(params, "version", 0), CROSUtils.inet_atoi(CROSUtils.getParamValue(params, "ip", "0.0.0.0"))});
            }
        } else {
            log.warn("Not enough parameters");
        }

    }

    /**
     * Reverses ignoreDeviceFromProcessingThread: the address leaves the ignore set for that
     * version and its row is deleted.
     */
    public void unignoreDeviceFromProcessingThread(CUser thisUser, Hashtable params) {
        log.debug("unignoreDeviceFromProcessingThread " + CROSUtils.getParamValueInt(params, "version", 0) + " " + CROSUtils.inet_atoi(CROSUtils.getParamValue(params, "ip", "0.0.0.0")) + " " + CNetflow.ignore[CROSUtils.getParamValueInt(params, "version", 0)].contains(CROSUtils.inet_atoi(CROSUtils.getParamValue(params, "ip", "0.0.0.0"))));
        if (params.containsKey("version") && params.containsKey("ip")) {

            if (CNetflow.ignore[CROSUtils.getParamValueInt(params, "version", 0)].contains(CROSUtils.inet_atoi(CROSUtils.getParamValue(params, "ip", "0.0.0.0")))) {
                CNetflow.ignore[CROSUtils.getParamValueInt(params, "version", 0)].remove(CROSUtils.inet_atoi(CROSUtils.getParamValue(params, "ip", "0.0.0.0")));
                ros.databaseManager.executePrepared("delete from netflowignores where version=? and ip=?", new Object[]{CROSUtils.getParamValueInt(params, "version", 0), CROSUtils.inet_atoi(CROSUtils.getParamValue(params, "ip", "0.0.0.0"))});
            }
        } else {
            log.warn("Not enough parameters");
        }

    }

    public void resetDeviceProcessingThread(CUser thisUser, Hashtable params) {
        if (params.containsKey("version") && params.containsKey("port") && params.containsKey("thread")) {

            ros.servers.values().forEach((server) -> {
                int tempport = -1;
                if (server.port.contains(":")) {
                    String temp[] = server.port.split(":");
                    tempport = Integer.parseInt(temp[1]);
                } else {
                    tempport = Integer.parseInt(server.port);
                }

                if (tempport == CROSUtils.getParamValueInt(params, "port", -1)) {

                    switch (CROSUtils.getParamValueInt(params, "version", -1)) {
                        case 1:
                            // The slot is set to null before stop() runs, so nothing new is handed
                            // to the stopping processor through the array.
                            if (server.getProcessorssv1()[CROSUtils.getParamValueInt(params, "thread", -1)] != null) {
                                CNetflowV1 t = server.getProcessorssv1()[CROSUtils.getParamValueInt(params, "thread", -1)];
                                server.getProcessorssv1()[CROSUtils.getParamValueInt(params, "thread", -1)] = null;
                                t.stop();
                            }
                            break;
                        case 2:
                            if (server.getProcessorssv2()[CROSUtils.getParamValueInt(params, "thread", -1)] != null) {
                                CNetflowV2 t = server.getProcessorssv2()[CROSUtils.getParamValueInt(params, "thread", -1)];
                                server.getProcessorssv2()[CROSUtils.getParamValueInt(params, "thread", -1)] = null;
                                t.stop();
                            }
                            break;
                        case 5:
                            if (server.getProcessorssv5()[CROSUtils.getParamValueInt(params, "thread", -1)] != null) {
                                CNetflowV5 t = server.getProcessorssv5()[CROSUtils.getParamValueInt(params, "thread", -1)];
                                server.getProcessorssv5()[CROSUtils.getParamValueInt(params, "thread", -1)] = null;
                                t.stop();
                            }
                            break;
                        case 7:
                            if (server.getProcessorssv7()[CROSUtils.getParamValueInt(params, "thread", -1)] != null) {
                                CNetflowV7 t = server.getProcessorssv7()[CROSUtils.getParamValueInt(params, "thread", -1)];
                                server.getProcessorssv7()[CROSUtils.getParamValueInt(params, "thread", -1)] = null;
                                t.stop();
                            }
                            break;
                        case 9:
                            if (server.getProcessorssv9()[CROSUtils.getParamValueInt(params, "thread", -1)] != null) {
                                CNetflowV9_2 t = server.getProcessorssv9()[CROSUtils.getParamValueInt(params, "thread", -1)];
                                server.getProcessorssv9()[CROSUtils.getParamValueInt(params, "thread", -1)] = null;
                                t.stop();
                            }
                            break;
                        case 10:
                            if (server.getProcessorsvIPFIX()[CROSUtils.getParamValueInt(params, "thread", -1)] != null) {
                                CNetflowIPFIX t = server.getProcessorsvIPFIX()[CROSUtils.getParamValueInt(params, "thread", -1)];
                                server.getProcessorsvIPFIX()[CROSUtils.getParamValueInt(params, "thread", -1)] = null;
                                t.stop();
                            }
                            break;
                        case 15:
                            if (server.getProcessorssflowV5()[CROSUtils.getParamValueInt(params, "thread", -1)] != null) {
                                CSFlowV5 t = server.getProcessorssflowV5()[CROSUtils.getParamValueInt(params, "thread", -1)];
                                server.getProcessorssflowV5()[CROSUtils.getParamValueInt(params, "thread", -1)] = null;
                                t.stop();
                            }
                            break;
                        default:
                            break;
                    }
                }
            });
        }
    }

}
