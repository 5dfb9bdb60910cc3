package ros;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;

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
import org.json.JSONArray;
import org.json.JSONObject;
import org.snmp4j.smi.OID;

import ros.Applications.CStandardApplications;
import ros.eventRunners.CEventRunnerManager;
import ros.reports.CReportDefinition;
import ros.reports.CReports;
import ros.servers.CFlowRecord;

/* 
 * All the devices and other details for a specific customer are stored in a CCustomerData object.
 */
public class CCustomerData {

    public int maxAllowedSeenIPs = 300000;
    // This ConcurrentHashMap contains all the devices we have found
    public ConcurrentHashMap<BigInteger, CDevice> devices;
    public int customerid;
    // All the MAC addresses we have seen
    public ConcurrentHashMap<Long, CMACAddress> allMACs;
    // All the IPs addresses we have seen
    public ConcurrentHashMap<BigInteger, CIPAddress> allIPs;
    // Categories for Tags, once for IP Addresses and once for MACs
    public static ConcurrentHashMap<Integer, ConcurrentHashMap<Integer, CAttribCategory>> categories = new ConcurrentHashMap<Integer, ConcurrentHashMap<Integer, CAttribCategory>>();

    public CStandardApplications standardApplications;
    public static ROS ros;
    private static final Logger log = Logger.getLogger("CCustomerData");
    // Cache for DNS lookups
    public CDNSCache dnsCache;
    public CEventRunnerManager eventRunnerManager;
    public ConcurrentHashMap<Integer, String> fwEventCodesToAppIDsByID;
    public long lastClean;
    public long allowedIPSWindow;
    public long minAllowedIPSWindow;
    long checkCleanIPsDiff;
    public Vector<CDefinedApplication> definedApplications;

    String getDeviceNameDisplay(BigInteger ip) {
        if (devices.containsKey(ip) && !devices.get(ip).getDeviceNameDisplay().isEmpty()) {
            return devices.get(ip).getDeviceNameDisplay();
        }
        return CROSUtils.inet_btoa(ip);
    }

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

    public static NamingEnumeration getLDAPAnswer(String[] returnedAtts, String searchFilter, int scope, Hashtable ldapparams) throws NamingException {
        NamingEnumeration<SearchResult> answer = null;
        // Masked password for logging
        String passshow = "";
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
        if (integer < 0) {
            for (CDefinedApplication p : definedApplications) {
                if (p.id == integer) {
                    return p.name;
                }
            }
        }
        if (integer > 16777215) {
            return fwEventCodesToAppIDsByID.getOrDefault(integer, "Unknown:" + integer);
        }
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

    CIPAddress addIPAddress(BigInteger device, int ifindex, BigInteger seenip, long now) {
        if (allIPs.containsKey(seenip) == false) {
            CIPAddress thisIP = new CIPAddress(seenip, now);
            allIPs.put(seenip, thisIP);
            CDevice dev = devices.get(device);
            if (dev != null && CEventRunnerManager.hasTrigger[8]) {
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

    CMACAddress.CMACSeenEntry addArp(BigInteger seenip, CDevice device, int vlan, int index, CMACAddress mac, long time) {
        // Do this to make sure statistics update
        addIPAddress(device.ip, index, seenip, time).updateL3(device.ip, index, mac.macAddress, time);
        return mac.hasBeenSeenOnL3(customerid, device.ip, seenip, index, time, ros.databaseManager, false);
    }

    public long getCheckCleanIPsDiff() {
        return checkCleanIPsDiff;
    }

    public void checkCleanIPs(long now) {
        checkCleanIPsDiff = System.currentTimeMillis() - lastClean;
        int removing = 0;
        log.debug("checkCleanIPs allIPs.size():" + allIPs.size() + " maxAllowedSeenIPs:" + maxAllowedSeenIPs);
        try {
            // Shrink the window until enough IPs are removed; if the minimum window is reached, allow more IPs
            while (allIPs.size() > maxAllowedSeenIPs) {
                checkCleanIPsDiff = (long) (checkCleanIPsDiff * .9);
                Iterator<Map.Entry<BigInteger, CIPAddress>> it = allIPs.entrySet().iterator();
                while (it.hasNext()) {
                    Map.Entry<BigInteger, CIPAddress> e = it.next();
                    if (e.getValue().toRemove(now - checkCleanIPsDiff)) {
                        removing++;
                        it.remove();
                    }
                }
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

    public JSONObject getMACAddressJSON(long macAddress) {
        if (allMACs.containsKey(macAddress)) {
            return (allMACs.get(macAddress)).toJSON(categories.get(4), this);
        } else {
            return null;
        }
    }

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
}
