/*
 * Serves device-level data for the user interface and API, and drives the periodic minute, hour
 * and day work of the server. Request methods read the arps, cams, summary and pg_class tables
 * through ros.databaseManager, or read the in-memory device maps in ROS.customerData and
 * ros.customers, then print JSON to the supplied PrintWriter. A sysOID-to-poller-class mapping is
 * loaded from the database in the constructor and kept in memory, and updateSysOIDToSNMPPoller
 * rewrites both copies. run loops once a second: a reporting-only server reloads its device list
 * on a fixed cadence, and a processing server calls doNewMinute, which cascades into doNewHour and
 * doNewDay when those boundaries change. updateSettings turns UI actions into device additions,
 * removals, SNMP credential changes and other per-device settings.
 */
package ros;

import java.io.PrintWriter;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;

import org.apache.commons.codec.binary.Base64;
import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

import ros.servers.CFlowRecord;

public class CDeviceManager implements Runnable {

    private static final Logger log = Logger.getLogger("CDeviceManager");
    /**
     * Owning server object; every database call and customer lookup goes through it, so it must be
     * set before loadPollerClasses runs.
     */
    public ROS ros;
    public long lastClean = 0;
    private long cleanPeriod = 2000;
    /**
     * Boundary markers in epoch milliseconds for the last processed period, minute, hour and day.
     * They start at 0, so the first pass of the run loop sees every boundary as new and runs
     * doNewMinute, doNewHour and doNewDay once.
     */
    private long thisForensicsPeriod = 0;
    private long thisForensicsMinute = 0;
    private long thisForensicsHour = 0;
    private long thisForensicsDay = 0;
    /**
     * Start of the 15-minute slot last handled. The constructor sets it two hours back, and
     * doNewMinute moves it forward each minute.
     */
    private long thisSummary15 = 0;
    boolean allRunOnce = false;

    public void init() {

    }

    /**
     * Returns the raw arps rows matching the user's time window and any device, interface, VLAN,
     * MAC, IP, userid or domain filters in params, with the most recently seen rows first.
     */
    public Vector getDevicesArpList(CUser user, Hashtable params) {
        log.debug("getDevicesArpList");
        return ros.databaseManager.getVectorFromDB("select * from arps " + getWhereClause(user, params) + " order by lastseen desc");
    }

    /**
     * Same as the ARP list, but over the cams table (MAC-to-port entries), also ordered newest
     * lastseen first.
     */
    public Vector getDevicesMacList(CUser user, Hashtable params) {
        log.debug("getDevicesMacList");
        return ros.databaseManager.getVectorFromDB("select * from cams " + getWhereClause(user, params) + " order by lastseen desc");
    }

    /**
     * Builds one JSON object keyed by device address, holding average bits/s and flows/s from
     * interface summaries, SNMP bits/s from interfacestats, and the same figures for the window a
     * week earlier. Devices that also exist in memory get their name, description and SNMP status.
     * The finished object is printed to p as a single string.
     */
    public void getDevicesHistoricsummary(PrintWriter p, JSONObject poIn, CUser user, CTimeWindow tw) {
        JSONObject h = new JSONObject();
        JSONObject devices = new JSONObject();
        h.put("devices", devices);
        //What is the start time of this Historic time segment
        long start = tw.starttime;
        long end = tw.endtime;

        // Window length in milliseconds; the queries divide by tdiff/1000, so the averages are per
        // second of the window.
        long tdiff = end - start;
        h.put("starttime", start);
        h.put("endtime", end);
        h.put("difftime", tdiff);
        String query;
        Vector<Object[]> v;
        JSONObject d;
        // Pass 0 fills the *now fields and pass 1 the *then fields. Both passes write into the
        // same devices object, so a device seen in either window gets a single entry holding both
        // sets of values.
        for (int loop = 0; loop < 2; loop++) {
            if (loop == 1) {
                //do the same for the window one week earlier
                end = end - 86400000 * 7;
                start = start - 86400000 * 7;
                tdiff = end - start;
            }
            //get the interface octet Stats for all devices
            query = "select device,((sum((bytesin+bytesout)*8)::bigint)/" + (tdiff / 1000) + ")::bigint,(sum(flowsin+flowsout)::bigint/" + (tdiff / 1000) + ")::bigint from summaryinterfaces where firstseen>=" + start + " and firstseen<=" + end + " group by device";
            v = ros.databaseManager.getVectorFromDB(query);
            log.debug("Getting " + query);
            for (int i = 0; i < v.size(); i++) {
                Object[] o = v.get(i);
                // The device column arrives as a numeric and is turned into a dotted address
                // string, which is the JSON key. The first sighting creates a record with every
                // counter set to 0, so all fields exist even when a later query has no row for
                // that device.
                if (!devices.has(CROSUtils.inet_btoa((BigDecimal) o[0]))) {
                    //have not seen this device yet
                    d = new JSONObject()
                            .put("ip", CROSUtils.inet_btoa((BigDecimal) o[0]))
                            .put("bitspsnow", 0L)
                            .put("flowsnow", 0L)
                            .put("snmpnow", 0L)
                            .put("bitspsthen", 0L)
                            .put("flowsthen", 0L)
                            .put("snmpthen", 0L)
                            .put("flowsps", 0L);
                    devices.put(CROSUtils.inet_btoa((BigDecimal) o[0]), d);
                } else {
                    d = devices.getJSONObject(CROSUtils.inet_btoa((BigDecimal) o[0]));
                }
                //add this device stat to now
                if (loop == 0) {
                    // The ::bigint casts in the query make these two columns come back as Long,
                    // which the casts here rely on.
                    d.put("bitspsnow", ((Long) o[1]).longValue());
                    d.put("flowsnow", ((Long) o[2]).longValue());
                } else {
                    d.put("bitspsthen", ((Long) o[1]).longValue());
                    d.put("flowsthen", ((Long) o[2]).longValue());
                }

            }
            //get the bps for all devices
            query = "select device,(sum(((bpsin+bpsout)*duration))::bigint)/" + (tdiff / 1000) + " from interfacestats where firstseen>=" + start + " and firstseen<=" + end + " and (bpsin!=0 or bpsout!=0) group by device";
            log.debug("Getting " + query);
            v = ros.databaseManager.getVectorFromDB(query);
            for (int i = 0; i < v.size(); i++) {
                Object[] o = v.get(i);
                if (!devices.has(CROSUtils.inet_btoa((BigDecimal) o[0]))) {
                    //have not seen this device yet
                    d = new JSONObject()
                            .put("ip", CROSUtils.inet_btoa((BigDecimal) o[0]))
                            .put("bitspsnow", 0L)
                            .put("flowsnow", 0L)
                            .put("snmpnow", 0L)
                            .put("bitspsthen", 0L)
                            .put("flowsthen", 0L)
                            .put("snmpthen", 0L)
                            .put("flowsps", 0L);
                    devices.put(CROSUtils.inet_btoa((BigDecimal) o[0]), d);
                } else {
                    d = devices.getJSONObject(CROSUtils.inet_btoa((BigDecimal) o[0]));
                }
                //add this device stat to now
                if (loop == 0) {
                    d.put("snmpnow", ((Long) o[1]).longValue());
                } else {
                    d.put("snmpthen", ((Long) o[1]).longValue());
                }
            }
            //Get hourly netflow received
            Iterator<String> it = devices.keys();
            while (it.hasNext()) {
                String devip = it.next();
                if (ROS.customerData.devices.containsKey(CROSUtils.inet_atob(devip))) {//this device exists
                    d = devices.getJSONObject(devip);
                    //add data for these devices

                    CDevice dev = ROS.customerData.devices.get(CROSUtils.inet_atob(devip));
                    d.put("flowsps", dev.getFlowsPSHourly());
                    //Is this device doing SNMP
                    d.put("name", dev.getName());
                    d.put("sysDescr", dev.getSysDescr());
                    d.put("doSNMP", dev.doSNMP());
                    // When SNMP is not enabled, both SNMP-derived flags are written as false
                    // rather than left missing.
                    if (dev.doSNMP()) {
                        d.put("doSNMPInterfaces", dev.hasCollection("snmp", "SNMP Interface Octets"));
                        d.put("snmpOK", dev.isSnmpOK());
                    } else {
                        d.put("doSNMPInterfaces", false);
                        d.put("snmpOK", false);
                    }
                }

            }
            log.debug("Getting done " + query);
        }

        p.print(h.toString());
    }

    /**
     * SNMP sysObjectID to poller class name. It is filled from snmppollerclassesforsysoid in the
     * constructor and changed only through updateSysOIDToSNMPPoller.
     */
    public HashMap<String, String> sysOIDToPoller = new HashMap<String, String>();

    /**
     * Runs from the constructor after ros is assigned. The first query fills the sysOID mapping;
     * the second collects every known poller class name into snmpPollerClasses for the GUI list
     * and for the check in updateSysOIDToSNMPPoller.
     */
    private void loadPollerClasses() {
        Vector<Object[]> v = ros.databaseManager.getVectorFromDB("select sysoid,pollerclass from snmppollerclassesforsysoid");
        for (Object[] o : v) {
            sysOIDToPoller.put((String) o[0], (String) (o[1]));
        }
        v = ros.databaseManager.getVectorFromDB("select pollerclass from snmppollerclasses");
        for (Object[] o : v) {//build list of poller classes for gui
            snmpPollerClasses.add((String) (o[0]));
        }
    }

    public HashMap<String, String> getSysOIDToPoller() {
        return sysOIDToPoller;
    }

    /**
     * Names of poller classes known to the database. updateSysOIDToSNMPPoller accepts only a class
     * that is in this set.
     */
    public HashSet snmpPollerClasses = new HashSet();

    public HashSet getSnmpPollerClasses() {
        return snmpPollerClasses;
    }

    /**
     * Records that devices with this sysOID should use pollerclass. A class name not in
     * snmpPollerClasses is ignored without any error. Otherwise the in-memory map is updated
     * first, then the database row, and then every matching device is told to pick its SNMP probe
     * again.
     */
    public void updateSysOIDToSNMPPoller(String sysoid, String pollerclass) {

        //Do we have this class
        if (snmpPollerClasses.contains(pollerclass)) {

            sysOIDToPoller.put(sysoid, pollerclass);
            //Now update in DB
            if (ros.databaseManager.getLongFromDB("select count(*)::bigint from snmppollerclassesforsysoid where sysoid=?", new Object[]{sysoid}, 0L) == 0) {
                ros.databaseManager.executePrepared("insert into snmppollerclassesforsysoid (sysoid,pollerclass) values (?,?)", new Object[]{sysoid, pollerclass});
            } else {
                ros.databaseManager.executePrepared("update snmppollerclassesforsysoid set pollerclass=? where sysoid=?", new Object[]{pollerclass, sysoid});
            }

            //Now set all the devices that match this sysOID to be update of which poller they need
            Enumeration<CDevice> e = ROS.customerData.devices.elements();
            while (e.hasMoreElements()) {
                CDevice d = e.nextElement();
                // Devices with no sysOID yet are skipped, so only devices whose reported sysOID
                // equals the one changed get setSNMPProbe.
                if (d.sysOID != null && d.sysOID.equals(sysoid)) {
                    //this device needs this poller
                    d.setSNMPProbe();
                }
            }
        }
    }

    /**
     * Looks up the poller class for a sysOID and falls back to the Cisco probe class name when
     * there is no mapping, logging the miss at debug level.
     */
    public String getOIDPoller(String sysoid) {
        if (sysOIDToPoller.containsKey(sysoid)) {
            return sysOIDToPoller.get(sysoid);
        }
        log.debug("getOIDPoller not found " + sysoid);
        return "ros.snmpprobes.CiscoProbes";
    }

    /**
     * Groups in-memory devices by sysOID for display and skips devices with no sysOID. The first
     * device seen for an ID creates the counter, using that device's sysDescr; each later device
     * with the same ID increments count. The starting count comes from the CDeviceTypeCounter
     * constructor.
     */
    public HashMap getDeviceSysOIDs() {
        HashMap<String, CDeviceTypeCounter> h = new HashMap<String, CDeviceTypeCounter>();
        Enumeration<CDevice> e = ROS.customerData.devices.elements();
        while (e.hasMoreElements()) {
            CDevice d = e.nextElement();
            if (d.sysOID == null) {
                continue;
            }
            if (h.containsKey(d.sysOID)) {
                CDeviceTypeCounter dc = h.get(d.sysOID);
                dc.count++;
            } else {
                h.put(d.sysOID, new CDeviceTypeCounter(d.sysOID, d.sysDescr));
            }
        }

        return h;
    }

    /**
     * Counts distinct (ifindex, ip, mac) ARP entries per device inside the filtered window. Keys
     * are device numbers as BigInteger, and devices with no rows are simply absent from the map.
     */
    public HashMap<BigInteger, Long> getDevicesArps(CUser user, Hashtable params) {
        log.debug("getDevicesArps");
        log.debug(params);
        HashMap<BigInteger, Long> h = new HashMap<BigInteger, Long>();
        Vector<Object[]> v = ros.databaseManager.getVectorFromDB("select device,cast (count(distinct (ifindex,ip,mac))as bigint) from arps " + getWhereClause(user, params) + " group by device");
        for (Object[] o : v) {
            h.put(((BigDecimal) o[0]).toBigInteger(), (Long) o[1]);
        }

        //leave it up to client to fill in the blanks!
        return h;
    }

    /**
     * Counts distinct (mac, ifindex, vlan) CAM entries per device under the same filters. As with
     * the ARP counts, only devices that have rows appear.
     */
    public HashMap<BigInteger, Long> getDevicesCams(CUser user, Hashtable params) {
        HashMap<BigInteger, Long> h = new HashMap<BigInteger, Long>();
        Vector<Object[]> v = ros.databaseManager.getVectorFromDB("select device,cast (count(distinct (mac,ifindex,vlan))as bigint) from cams " + getWhereClause(user, params) + "  group by device");
        for (Object[] o : v) {
            h.put(((BigDecimal) o[0]).toBigInteger(), (Long) o[1]);
        }

        //leave it up to client to fill in the blanks!
        return h;
    }

    /**
     * Assigns ros before loadPollerClasses, because that method queries through
     * ros.databaseManager.
     */
    public CDeviceManager(ROS ros) {
        log.warn("Instantiate");
        this.ros = ros;
        loadPollerClasses();
        long ts = System.currentTimeMillis();
        // Rounds down to a 15-minute boundary and steps back two hours. Example: ts =
        // 1,000,000,000 gives 1,000,000,000 % 900,000 = 100,000, so the boundary is 999,900,000,
        // and minus 7,200,000 leaves 992,700,000.
        ts = ts - (ts % 900000) - 7200000;

        thisSummary15 = ts;

        log.warn("Instantiate done");
    }

    public void addCustomer(int customerid) {
    }

    /**
     * Widens the int address to BigInteger and delegates. The customer argument is not passed on.
     */
    public CDevice getDevice(int customer, int address, int version, long now) {
        return getDevice(customer, BigInteger.valueOf(address), version, now);
    }

    public CDevice getDevice(int address, int version, long now) {
        return ROS.customerData.getDevice(BigInteger.valueOf(address), version, now);
    }

    /**
     * These overloads all resolve against the single ROS.customerData, so any customer argument
     * takes no part in the lookup.
     */
    public CDevice getDevice(int customer, BigInteger add, int version) {
        return ROS.customerData.getDevice(add, version);
    }

    public CDevice getDevice(BigInteger add, int version) {
        return ROS.customerData.getDevice(add, version);
    }

    public CDevice getDevice(int customer, BigInteger add, int version, long now) {
        return ROS.customerData.getDevice(add, version, now);
    }

    /**
     * Adds a device typed into the UI. An address equal to -1 is rejected with a warning. The
     * customer id is used only to obtain the unique device id; the device itself goes into
     * ROS.customerData.
     */
    private void addNewDeviceFromUI(int customerid, BigInteger ip, String snmpcomm) {
        log.warn("addNewDeviceFromUI " + CROSUtils.inet_btoa(ip));
        if (!ip.equals(new BigInteger("-1"))) {
            CCustomerData c = ROS.customerData;
            CDevice dev = c.addDevice(ros.getUniqueDeviceID(customerid, ip), ip, false);
            // An empty community string leaves the device's SNMP settings untouched.
            if (!snmpcomm.isEmpty()) {
                // Stores SNMP v2 settings with the community Base64-encoded from its bytes in the
                // platform default charset, 2 retries and a 5000 timeout.
                dev.setSnmpCommunity(new JSONObject()
                        .put("version", 2)
                        .put("string", Base64.encodeBase64String(snmpcomm.getBytes()))
                        .put("retries", 2)
                        .put("timeout", 5000)
                );
            }
        } else {
            log.warn("addNewDeviceFromUI no valid ip" + CROSUtils.inet_btoa(ip));
        }
    }

    /**
     * Reads poIn's "difs" array, where each entry is either a device address or address_ifindex,
     * and prints a results array of per-device connection JSON. Unknown devices get a stub object
     * of type device, so the output keeps one element per request entry.
     */
    void deviceConnections(PrintWriter p, JSONObject poIn, CTimeWindow tw, CUser thisUser) {
        JSONArray jsa = poIn.getJSONArray("difs");
        p.print("{\"results\":[");
        for (int i = 0; i < jsa.length(); i++) {
            // -1 means no interface was named, and it is passed through to getConnections in that
            // case.
            int ifindex = -1;
            String dif = jsa.getString(i);
            CDevice dev;
            String ip;
            if (dif.contains("_")) {
                String[] d = dif.split("_");
                dev = ROS.customerData.getDevice(d[0]);
                ip = d[0];
                ifindex = Integer.parseInt(d[1]);
            } else {
                dev = ROS.customerData.getDevice(dif);
                ip = dif;
            }
            if (dev == null) {
                p.print("{\"ip\":\"" + ip + "\",\"type\":\"device\"}");
            } else {
                p.print(dev.getConnections(ifindex));
            }
            // A comma follows every element except the last, so the hand-built output stays valid
            // JSON.
            if (i < jsa.length() - 1) {
                p.print(",");
            }
        }
        p.print("]}");
    }

    /**
     * Prints a devices array of interface lists, choosing one mode: the addresses listed in
     * "device", the address_ifindex entries in "interface", or every device of the user's
     * customer. Addresses that are not in that customer's map are skipped without output.
     */
    public void processInterfaceList(PrintWriter p, JSONObject poIn, CTimeWindow tw, CUser thisUser) {
        p.print("{");
        p.print("\"devices\":[");

        // first suppresses the comma before the first printed element; it is only cleared once
        // something has actually been printed.
        boolean first = true;
        if (poIn.has("device") && poIn.getJSONArray("device").length() > 0) {
            JSONArray jsa2 = poIn.getJSONArray("device");
            for (int i = 0; i < jsa2.length(); i++) {
                BigInteger ip = CROSUtils.inet_atob(jsa2.getString(i));
                if (ros.getCustomer(thisUser.getCustomerID()).devices.containsKey(ip)) {
                    if (!first) {
                        p.print(",");
                    } else {
                        first = false;
                    }

                    CDevice d = ros.getCustomer(thisUser.getCustomerID()).devices.get(ip);
                    d.processInterfaceList(p, poIn, thisUser, -1);
                }
            }

        } else if (poIn.has("interface") && poIn.getJSONArray("interface").length() > 0) {
            JSONArray jsa2 = poIn.getJSONArray("interface");
            for (int i = 0; i < jsa2.length(); i++) {
                // Each interface entry must contain an underscore. Without one, da[1] does not
                // exist and an ArrayIndexOutOfBoundsException is thrown.
                String[] da = jsa2.getString(i).split("_");
                BigInteger ip = CROSUtils.inet_atob(da[0]);
                if (ros.getCustomer(thisUser.getCustomerID()).devices.containsKey(ip)) {
                    if (!first) {
                        p.print(",");
                    } else {
                        first = false;
                    }

                    CDevice d = ros.getCustomer(thisUser.getCustomerID()).devices.get(ip);
                    d.processInterfaceList(p, poIn, thisUser, Integer.parseInt(da[1]));
                }
            }
        } else {
            for (CDevice d : ros.getCustomer(thisUser.getCustomerID()).devices.values()) {

                if (!first) {
                    p.print(",");
                } else {
                    first = false;
                }

                d.processInterfaceList(p, poIn, thisUser, -1);
            }
        }
        p.print("]");
        p.print("}");
    }

    /**
     * Same three-way selection as processInterfaceList, but each device prints its own API view.
     * "ids" is checked before "device", so when both are present "ids" wins and "device" is
     * ignored.
     */
    void processAPIGet(PrintWriter p, JSONObject poIn, CUser thisUser) {
        p.print("{");
        p.print("\"devices\":[");
        boolean first = true;
        if (poIn.has("ids") && poIn.getJSONArray("ids").length() > 0) {
            JSONArray jsa2 = poIn.getJSONArray("ids");
            for (int i = 0; i < jsa2.length(); i++) {
                BigInteger ip = CROSUtils.inet_atob(jsa2.getString(i));
                if (ros.getCustomer(thisUser.getCustomerID()).devices.containsKey(ip)) {
                    if (!first) {
                        p.print(",");
                    } else {
                        first = false;
                    }

                    CDevice d = ros.getCustomer(thisUser.getCustomerID()).devices.get(ip);
                    d.processAPIGet(p, poIn, thisUser);
                }
            }
        } else if (poIn.has("device") && poIn.getJSONArray("device").length() > 0) {
            JSONArray jsa2 = poIn.getJSONArray("device");
            for (int i = 0; i < jsa2.length(); i++) {
                BigInteger ip = CROSUtils.inet_atob(jsa2.getString(i));
                if (ros.getCustomer(thisUser.getCustomerID()).devices.containsKey(ip)) {
                    if (!first) {
                        p.print(",");
                    } else {
                        first = false;
                    }

                    CDevice d = ros.getCustomer(thisUser.getCustomerID()).devices.get(ip);
                    d.processAPIGet(p, poIn, thisUser);
                }
            }
        } else {
            for (CDevice d : ros.getCustomer(thisUser.getCustomerID()).devices.values()) {

                if (!first) {
                    p.print(",");
                } else {
                    first = false;
                }

                d.processAPIGet(p, poIn, thisUser);

            }
        }
        p.print("]");
        p.print("}");
    }

    /**
     * Last reload marker computed with CROSUtils.getModTime on a reporting-only server. A value of
     * 0 means no reload has happened yet.
     */
    long multiServerDevicesReloadTime = 0;

    /**
     * Starts the device cleaner on its own thread, optionally runs the throughput test, then loops
     * about once a second until ROS.keepRunning goes false.
     */
    @Override
    public void run() {
        //Launch the CDeviceCleanerThread
        CDeviceCleanerThread cct = new CDeviceCleanerThread(ros);
        Thread t = new Thread(cct);
        t.setName("CDeviceCleanerThread");
        t.start();

        long now;

        //testing only
        now = System.currentTimeMillis();
        if (ROS.testRunTest) {
            testDeviceThroughput(now);
        }

        while (ROS.keepRunning) {
            now = System.currentTimeMillis();
            // Rounds down to the minute. Example: now = 125,500 gives 120,000.
            long thisMinute = now - (now % 60000);
            if (ros.reportingOnlyServer) {
                // A reporting-only server reloads devices whenever the 1,800,000 ms getModTime
                // value differs from the stored marker. On the first pass the marker is set from
                // the 120,000 ms value instead; unless the two results coincide, the next check
                // mismatches, reloads again and stores the 1,800,000 value.
                if (multiServerDevicesReloadTime != CROSUtils.getModTime(thisMinute, 1800000)) {
                    //Are we about to reload
                    if (multiServerDevicesReloadTime == 0) {
                        //First arrival! And am the reporting only server
                        multiServerDevicesReloadTime = CROSUtils.getModTime(thisMinute, 120000);
                    } else {
                        multiServerDevicesReloadTime = CROSUtils.getModTime(thisMinute, 1800000);
                    }

                    loadMultiServerDevices();
                }
            } else {
                //Processing server so do the stats etc
                if (thisForensicsMinute != thisMinute) {
                    doNewMinute(thisMinute);
                }
            }
            // An interrupted sleep is logged and the loop carries on; only ROS.keepRunning ends
            // it.
            try {
                Thread.sleep(1000);
            } catch (InterruptedException ex) {
                java.util.logging.Logger.getLogger(CDeviceManager.class.getName()).log(Level.SEVERE, null, ex);
            }

        }
    }

    /**
     * Per-minute work. Event summaries are brought up to three minutes before this minute,
     * starting one minute after the last summarised point, and then stats are run. Both calls sit
     * outside the try, so an exception from them leaves before thisForensicsMinute moves and
     * propagates to run.
     */
    private void doNewMinute(long thisMinute) {

        ros.databaseManager.updateEventSummaries(ros.lastEventSummary + 60000, thisMinute - 180000);
        //Do Stats
        doStats(thisMinute);

        // Example: thisMinute = 3,660,000 gives 3,660,000 % 900,000 = 60,000, so this15Min is
        // 3,600,000.
        long this15Min = thisMinute - (thisMinute % 900000);
        log.debug("doNewMinute:" + thisMinute + " " + CROSUtils.getDate(thisMinute) + " this15Min:" + CROSUtils.getDate(this15Min) + " thisSummary15:" + CROSUtils.getDate(thisSummary15));
        //Check if hour has elapsed
        long thisHour = thisMinute - (thisMinute % 3600000);
        // An exception from the hourly work is logged and swallowed, so the minute markers below
        // are still advanced and the hour step is not retried every second.
        if (thisHour != thisForensicsHour) {
            try {
                log.debug("mid2 doNewMinute:" + thisMinute + " " + CROSUtils.getDate(thisMinute) + " this15Min:" + CROSUtils.getDate(this15Min) + " thisSummary15:" + CROSUtils.getDate(thisSummary15));
                doNewHour(thisHour);
            } catch (Exception e) {
                log.warn(e, e.fillInStackTrace());
            }
        }
        thisSummary15 = this15Min;
        thisForensicsMinute = thisMinute;
        log.debug("done doNewMinute:" + thisMinute + " " + CROSUtils.getDate(thisMinute) + " this15Min:" + CROSUtils.getDate(this15Min) + " thisSummary15:" + CROSUtils.getDate(thisSummary15));
    }

    /**
     * Prepares summary storage for the new hour and for the hour one summaryReportPeriod ahead, at
     * most once per hour value, then checks for a day change.
     */
    private void doNewHour(long thisHour) {
        log.debug("doNewHour:" + thisHour + " " + CROSUtils.getDate(thisHour));
        //do we need to rotate the summary tables
        if (thisForensicsPeriod != thisHour) {
            //roll summary Tables
            thisForensicsPeriod = thisHour;
            ros.databaseManager.doNewSummaryPeriod(thisHour);
            ros.databaseManager.doNewSummaryPeriod(thisHour + ROS.summaryReportPeriod);

        }

        // Day boundaries are UTC midnights because the modulo works on epoch milliseconds.
        // Example: thisHour = 90,000,000 gives 90,000,000 % 86,400,000 = 3,600,000, so thisDay is
        // 86,400,000.
        long thisDay = thisHour - (thisHour % 86400000);
        if (thisForensicsDay != thisDay) {
            //we have a new day
            doNewDay(thisDay);
        }
        // Both markers are written after the work, so a new day is detected only on the first hour
        // that falls in it.
        thisForensicsDay = thisDay;
        thisForensicsHour = thisHour;

    }

    /**
     * Only logs the start of the new day.
     */
    private void doNewDay(long thisDay) {
        log.debug("doNewDay:" + thisDay + " " + CROSUtils.getDate(thisDay));

    }

    private void doNew15Min(long this15Min) {

    }

    /**
     * Sets the period marker and prepares the same two summary periods that doNewHour prepares on
     * an hour change, but without checking whether the period changed.
     */
    private void doNewForensicsPeriod(long forensicsPeriod) {
        thisForensicsPeriod = forensicsPeriod;
        ros.databaseManager.doNewSummaryPeriod(forensicsPeriod);
        ros.databaseManager.doNewSummaryPeriod(forensicsPeriod + ROS.summaryReportPeriod);
    }

    /**
     * Builds storage-usage JSON for public tables. "treemap" nests table names split on
     * underscores, covering only the `count` largest tables. "all" totals the size of every table
     * by its first name segment and adds each category's share.
     */
    public JSONObject getTableStatsJSON(CUser user, int count) {

        JSONObject jsoret = new JSONObject();
        HashMap<String, Long> jsonall = new HashMap<String, Long>();
        JSONObject jso = new JSONObject();
        jso.put("name", "files");
        jso.put("children", new JSONArray());
        Hashtable<String, List> stats = new Hashtable<String, List>();

        ros.deviceManager.getTableStats(stats, user);
        //Sort the resutls by size
        List<Map.Entry<String, List>> list = new LinkedList<Map.Entry<String, List>>(stats.entrySet());
        Collections.sort(list, new Comparator<Map.Entry<String, List>>() {

            @Override
            //descending order
            public int compare(Map.Entry<String, List> o1, Map.Entry<String, List> o2) {
                return ((Long) o2.getValue().get(0)).compareTo(((Long) o1.getValue().get(0)));
            }
        });

        Iterator<Map.Entry<String, List>> it = list.iterator();
        long totalSize = 0;
        int added = 0;
        while (it.hasNext()) {
            Map.Entry<String, List> e = it.next();
            String key = e.getKey();
            // Removes the 7-character schema prefix so the first segment is the table family.
            if (key.startsWith("public.")) {
                key = key.substring(7);
            }

            try {
                // Known families get a display label, and their timestamp segments are shown as
                // dates. Example: "events_3600000" becomes ["Events", getDate(3600000)]. Other
                // names keep their raw segments.
                String[] d = key.split("_");
                if (d[0].equals("events")) {
                    d[0] = "Events";
                    if (d.length == 2) {
                        d[1] = CROSUtils.getDate(Long.parseLong(d[1]));
                    }
                } else if (d[0].equals("flowsec")) {
                    d[0] = "Flowsec";
                    if (d.length > 1) {
                        d[1] = CROSUtils.getDate(Long.parseLong(d[1]));
                    }
                } else if (d[0].equals("netflow")) {
                    d[0] = "Forensics";
                    if (d.length >= 4) {//replace the device ID with the Device Name
                        // The fourth segment must parse as an int device id. A non-numeric value
                        // or an id with no device throws, and the catch below logs and skips that
                        // table.
                        d[3] = d[3] + "/" + ros.deviceManager.getDevicebyId(Integer.parseInt(d[3])).getDeviceNameDisplay();
                    }
                    if (d.length >= 5) {
                        d[4] = CROSUtils.getDate(Long.parseLong(d[4]));
                    }
                }

                // Category totals take every table, including those past the `count` limit, so
                // totalSize and the percentages cover all tables.
                if (jsonall.containsKey(d[0])) {
                    jsonall.put(d[0], jsonall.get(d[0]) + ((Long) e.getValue().get(0)));
                } else {
                    jsonall.put(d[0], (Long) (e.getValue().get(0)));
                }

                totalSize += (Long) e.getValue().get(0);

                // added is increased after the try, so tables that failed to parse still use up
                // places in the `count` limit.
                if (added < count) {
                    addChildFromArray(jso, d, 0, (Long) e.getValue().get(0));
                }
            } catch (Exception ex) {
                log.warn(ex + "\n" + key, ex.fillInStackTrace());
            }
            added++;
        }

        jsoret.put("treemap", jso);
        jsoret.put("all", new JSONObject()
                .put("name", "files")
                .put("totalSize", totalSize)
                .put("children", alltoArray(jsonall, totalSize))
        );
        return jsoret;
    }

    /**
     * Turns category totals into an array sorted by size, largest first. Each entry's pct is an
     * integer percentage truncated toward zero. Example: 250 KB of 1000 KB gives 25.
     */
    private JSONArray alltoArray(HashMap<String, Long> data, long totalSize) {
        JSONArray children = new JSONArray();
        //Sort the resutls by size
        List<Map.Entry<String, Long>> list = new LinkedList<Map.Entry<String, Long>>(data.entrySet());
        Collections.sort(list, new Comparator<Map.Entry<String, Long>>() {

            @Override
            //descending order
            public int compare(Map.Entry<String, Long> o1, Map.Entry<String, Long> o2) {
                return o2.getValue().compareTo(o1.getValue());
            }
        });
        Iterator<Map.Entry<String, Long>> it = list.iterator();
        while (it.hasNext()) {
            Map.Entry<String, Long> e = it.next();
            children.put(new JSONObject()
                    .put("name", e.getKey())
                    .put("size", e.getValue())
                    .put("pct", (e.getValue() * 100) / totalSize)
            );
        }
        return children;
    }

    /**
     * Walks d from pos, descending into an existing child with the same name or creating one. A
     * new node's display joins segments 0..pos with spaces. Only the node for the last segment
     * gets a size. Example: ["Events","X"] produces an Events node with child X whose display is
     * "Events X".
     */
    private void addChildFromArray(JSONObject jso, String[] d, int pos, long size) {
        JSONArray children = jso.getJSONArray("children");
        boolean found = false;
        for (int i = 0; i < children.length(); i++) {
            JSONObject child = children.getJSONObject(i);
            if (child.getString("name").equals(d[pos])) {
                //get the child
                found = true;
                if (pos < d.length - 1) {
                    addChildFromArray(child, d, pos + 1, size);
                } else {
                    // A leaf that already exists keeps its first size. Because input arrives
                    // largest first, the larger table's size stays when two names map to the same
                    // path.
                    if (!child.has("size")) {
                        child.put("size", size);
                    }
                }
                break;
            }
        }
        if (!found) {
            JSONObject child = new JSONObject();
            child.put("name", d[pos]);
            child.put("display", getNameFromArray(d, 0, pos, " "));
            child.put("children", new JSONArray());
            //Do we put a size in?
            if (pos == d.length - 1) {
                child.put("size", size);
            }
            children.put(child);
            if (pos < d.length - 1) {
                addChildFromArray(child, d, pos + 1, size);
            } else {
                if (!child.has("size")) {
                    child.put("size", size);
                }
            }
        }
    }

    /**
     * Joins d[start] through d[end] inclusive with the delimiter. Example: ["a","b","c"] with 0..1
     * gives "a b".
     */
    String getNameFromArray(String[] d, int start, int end, String delimiter) {
        StringBuilder sb = new StringBuilder();
        for (int i = start; i <= end; i++) {
            sb.append(d[i]);
            if (i < end) {
                sb.append(delimiter);
            }
        }
        return sb.toString();
    }

    /**
     * Uses the text before the first underscore of key as a child name under jso, found or created
     * by getChild, and sets size on that child. A key without an underscore names the child
     * directly. Each step is logged at warn level.
     */
    private void addChildren(JSONObject jso, String key, int start, int end, long size) {
        String thisKey;
        log.warn(jso + " " + key + " " + size);
        thisKey = key;
        if (thisKey.contains("_")) {
            log.warn(jso + " " + key + " " + size);
            String childKey = thisKey.substring(0, key.indexOf("_"));
            JSONObject child = getChild(jso, childKey);
            if (childKey.contains("_")) {
                addChildren(child, childKey.substring(key.indexOf("_") + 1), 0, 0, size);
            } else {
                child.put("size", size);
            }
        } else {
            log.warn(jso + " " + key + " " + size);
            String childKey = thisKey;
            JSONObject child = getChild(jso, childKey);
            child.put("size", size);
        }
        log.warn(jso);
    }

    /**
     * Find-or-create by name among parentObject's children. A created child gets an empty children
     * array and no size.
     */
    public JSONObject getChild(JSONObject parentObject, String childKey) {
        log.warn("getChild:" + parentObject + " " + childKey);
        JSONArray children = parentObject.getJSONArray("children");
        for (int i = 0; i < children.length(); i++) {
            if (children.getJSONObject(i).getString("name").equals(childKey)) {
                return children.getJSONObject(i);
            }
        }
        //we cant find it, so make it!
        JSONObject child = new JSONObject();
        child.put("name", childKey);
        child.put("children", new JSONArray());
        children.put(child);
        return child;
    }

    private void addChild(JSONObject jso, String key) {
    }

    /**
     * Reads every public relation with nonzero size from pg_class, smallest first. Each entry
     * stores [size in KB, row estimate, bytes per row, relfilenode] under "public.name". Example:
     * 2048 KB and 1000 rows give 2,097,152 / 1000 = 2097 bytes per row.
     */
    public void getTableStats(Hashtable<String, List> stats, CUser user) {
        Vector<Object[]> v = ros.databaseManager.getVectorFromDBprepared("SELECT nspname || '.' || relname AS relation,"
                + "(pg_relation_size(C.oid))/(1024) AS size,"
                + "cast(reltuples as bigint) as rowcount,"
                + "cast(relfilenode as bigint) as relfilenode "
                + "FROM pg_class C "
                + "LEFT JOIN pg_namespace N ON (N.oid = C.relnamespace) "
                + " WHERE nspname='public' and pg_relation_size(C.oid)>0 and "
                + " nspname NOT IN ('pg_catalog', 'information_schema') "
                + " ORDER BY pg_relation_size(C.oid);", null);
        for (Object[] o : v) {
            long sizeperrow = 0;
            // A zero or negative row estimate, or a zero KB size, leaves bytes per row at 0, which
            // avoids dividing by zero.
            if (((Long) o[2]) > 0 && ((Long) (o[1])) > 0) {
                sizeperrow = (((Long) (o[1])) * 1024) / ((Long) (o[2]));
            }
            stats.put((String) (o[0]), Arrays.asList(new Long[]{((Long) (o[1])), ((Long) (o[2])), sizeperrow, (Long) (o[3])}));
        }
    }

    /**
     * Returns the device map of the user's customer. An unknown customer gets a new empty map, so
     * lookups in it fail and anything written to it is lost.
     */
    ConcurrentHashMap getDevices(CUser thisUser) {
        if (ros.customers.containsKey(thisUser.getCustomerID())) {
            return ros.customers.get(thisUser.getCustomerID()).devices;
        }
        return new ConcurrentHashMap<BigInteger, CDevice>();
    }

    /**
     * Dispatches a UI settings action. "saveDevicesNew" must be tested before the
     * startsWith("saveDevice") branch, because it also starts with that prefix and would otherwise
     * be treated as a single-device setting.
     */
    public void updateSettings(CUser thisUser, String action, Hashtable params) {
        log.warn("updateSettings:" + action);
        CDevice dev;
        if (action.equals("saveDevicesNew")) {
            // The returned map is not used here; the bulk import adds its devices directly to
            // ROS.customerData.
            getDevices(thisUser);
            String devicestring = CROSUtils.getParamValue(params, "devices", "");
            // CRLF is normalised to LF before splitting. A line is treated as a comment only when
            // # is its very first character, since the trim happens afterwards.
            devicestring = devicestring.replaceAll("\r\n", "\n");
            log.warn("import");
            String[] lines = devicestring.split("\n");
            int count = 0;
            for (int i = 0; i < lines.length; i++) {
                if (!lines[i].startsWith("#")) { //Not a comment line
                    lines[i] = lines[i].trim();
                    String[] d = lines[i].split(",");
                    if (d.length > 2) { //device ip, snmp community then name
                        count++;
                        addBulkDevice(CROSUtils.inet_atob(d[0].trim()), d[1].trim(), d[2].trim());
                    } else if (d.length > 1) {
                        count++;
                        addBulkDevice(CROSUtils.inet_atob(d[0].trim()), d[1].trim());
                    } else if (d.length > 0) {
                        count++;
                        addBulkDevice(CROSUtils.inet_atob(d[0].trim()), "");
                    }
                }
            }
            log.warn("Added " + count + " by import, user:" + thisUser);
        } else if (action.startsWith("saveDevice")) {
            ConcurrentHashMap<BigInteger, CDevice> devices = getDevices(thisUser);
            BigInteger ip = CROSUtils.inet_atob(CROSUtils.getParamValue(params, "device", "-1"));
            // The LLDP action is checked first and adds the peer device whether or not the
            // "device" address is already known.
            if (action.equals("saveDeviceFromLLDP")) {
                //Add the new device
                addNewDeviceFromUI(thisUser.customerData.customerid, CROSUtils.inet_atob(CROSUtils.getParamValue(params, "peerdevice", "-1")), CROSUtils.getParamValue(params, "snmpcommunity", ""));
            } else if (devices.containsKey(ip)) {
                String setting = action.substring(10);
                // SNMP v3 is chosen only when settingVersion is 3. priv and auth are stored as
                // given; pass, user, context and privpass are Base64-encoded. The timeout is 1000,
                // compared with 5000 for v2, and settingSNMPIP defaults to the device address.
                if (setting.equals("snmpCommunity") && CROSUtils.getParamValueInt(params, "settingVersion", -1) == 3) {
                    devices.get(ip).setSnmpCommunity(
                            new JSONObject()
                            .put("version", 3)
                            .put("priv", CROSUtils.getParamValue(params, "settingPriv", ""))
                            .put("auth", CROSUtils.getParamValue(params, "settingAuth", ""))
                            .put("pass", Base64.encodeBase64String(CROSUtils.getParamValue(params, "settingPass", "").getBytes()))
                            .put("user", Base64.encodeBase64String(CROSUtils.getParamValue(params, "settingUser", "").getBytes()))
                            .put("context", Base64.encodeBase64String(CROSUtils.getParamValue(params, "settingContext", "").getBytes()))
                            .put("privpass", Base64.encodeBase64String(CROSUtils.getParamValue(params, "settingPrivPass", "").getBytes()))
                            .put("timeout", 1000)
                            .put("retries", 2)
                            .put("settingSNMPIP", CROSUtils.getParamValue(params, "settingSNMPIP", CROSUtils.inet_btoa(ip)))
                    );
                } else if (setting.equals("snmpCommunity")) {
                    CDevice dev2 = devices.get(ip);
                    dev2.setSnmpCommunity(
                            new JSONObject()
                            .put("version", 2)
                            .put("string", Base64.encodeBase64String(CROSUtils.getParamValue(params, setting, "").getBytes()))
                            .put("retries", 2)
                            .put("timeout", 5000)
                            .put("settingSNMPIP", CROSUtils.getParamValue(params, "settingSNMPIP", dev2.getIP()))
                    );
                } else {
                    // Any other setting is handed to the device as a raw string, with an empty
                    // string when the parameter is missing.
                    devices.get(ip).saveSetting(setting, CROSUtils.getParamValue(params, setting, ""));
                }
            } else {
                //is this to add
                if (action.equals("saveDeviceNew")) {
                    addNewDeviceFromUI(thisUser.customerData.customerid, ip, CROSUtils.getParamValue(params, "snmpcommunity", ""));
                }
                log.warn("No such device:" + CROSUtils.getParamValue(params, "device", "-1"));
            }

        } else if (action.equals("rescanDeviceSNMP")) {
            BigInteger ip = CROSUtils.inet_atob(CROSUtils.getParamValue(params, "device", "-1"));
            ConcurrentHashMap<BigInteger, CDevice> devices = getDevices(thisUser);
            if (devices.containsKey(ip)) {
                devices.get(ip).rescan();
            } else {
                log.warn("No such device:" + CROSUtils.getParamValue(params, "device", "-1"));
            }
        } else if (action.equals("Remove Device")) {
            BigInteger ip = CROSUtils.inet_atob(CROSUtils.getParamValue(params, "device", "-1"));
            ConcurrentHashMap<BigInteger, CDevice> devices = getDevices(thisUser);
            if (devices.containsKey(ip)) {
                devices.get(ip).remove();
            } else {
                log.warn("No such device:" + CROSUtils.getParamValue(params, "device", "-1"));
            }
        } else if (action.equals("saveDeviceForensicsWindow")) {
            BigInteger ip = CROSUtils.inet_atob(CROSUtils.getParamValue(params, "device", "-1"));
            ConcurrentHashMap<BigInteger, CDevice> devices = getDevices(thisUser);
            if (devices.containsKey(ip)) {
                dev = devices.get(ip);
                // A missing forensicsWindow parameter falls back to the device's current window,
                // so the device is saved with the same value.
                dev.saveDeviceForensicsWindow(CROSUtils.getParamValueLong(params, "forensicsWindow", dev.getDeviceForensicsWindow()));
            } else {
                log.warn("No such device:" + CROSUtils.getParamValue(params, "device", "-1"));
            }
        } else {
            log.warn("No such action:" + action);
        }
    }

    private void doStats(long time) {

        ros.doStats(time);
    }

    /**
     * Falls back to the dotted address when the customer is not loaded.
     */
    String getDeviceNameDisplay(BigInteger ip, int customerid) {
        if (ros.customers.containsKey(customerid)) {
            return ros.customers.get(customerid).getDeviceNameDisplay(ip);
        }
        return CROSUtils.inet_btoa(ip);
    }

    /**
     * Without a loaded customer the raw interface id is returned, whatever withDevice is; the VLAN
     * lookup below behaves the same way.
     */
    String getInterfaceNameDisplay(String interfaceid, int customerid, boolean withDevice) {
        if (ros.customers.containsKey(customerid)) {
            return ros.customers.get(customerid).getInterfaceNameDisplay(interfaceid, withDevice);
        }
        if (withDevice) {
            return interfaceid;
        }
        return interfaceid;
    }

    String getVLANNameDisplay(String interfaceid, int customerid, boolean withDevice) {
        if (ros.customers.containsKey(customerid)) {
            return ros.customers.get(customerid).getVLANNameDisplay(interfaceid, withDevice);
        }
        if (withDevice) {
            return interfaceid;
        }
        return interfaceid;
    }

    CDevice getDevice(CUser user, String paramValue) {
        // ros.customers.get yields null for an unknown customer, so the chained call throws in
        // that case.
        return ros.customers.get(user.getCustomerID()).getDevice(paramValue);
    }

    /**
     * Parses "device_ifindex", where the device part is either an IP address or a plain device
     * number (for example "12345_2"). The lookup uses ROS.customerData, so the user argument plays
     * no part. The result is null when the device is not found.
     */
    CInterface getInterface(CUser user, String dif) {
        String[] d = dif.split("_");
        CDevice dev;
        if (CROSUtils.isIP(d[0])) {
            dev = ROS.customerData.getDevice(d[0]);
        } else {
            dev = ROS.customerData.getDevice(new BigDecimal(d[0]).toBigInteger());
        }
        if (dev != null) {
            return dev.getInterface(Integer.parseInt(d[1]));
        }
        return null;
    }

    /**
     * The device leaves the in-memory map first, then its netflow tables and summary, traffic,
     * attribute and devices rows are deleted. Only the interfaces summary, attribute and devices
     * rows are filtered by customer as well.
     */
    void removeDevice(CDevice device) {
        log.warn("Removing device:" + device);
        device.customerData.devices.remove(device.ip);
        //drop the tables for this device.
        ros.databaseManager.removeDeviceNetflowTables(device.uniquedeviceid);
        for (String s : new String[]{"interfaces"}) {
            ros.databaseManager.executePrepared("delete from summary" + s + " where customerid=? and device=?", new Object[]{device.customerData.customerid, device.ip}, true);
        }

        for (String s : new String[]{"traffic", "trafficinterfacein", "trafficinterfaceout"}) {
            ros.databaseManager.executePrepared("delete from summary" + s + " where device=?", new Object[]{device.ip}, true);
        }
        ros.databaseManager.executePrepared("delete from attributevalues_1 where customerid=? and key1=?", new Object[]{device.customerData.customerid, device.ip}, true);
        ros.databaseManager.executePrepared("delete from attributevalues_2 where customerid=? and key1=?", new Object[]{device.customerData.customerid, device.ip}, true);
        ros.databaseManager.executePrepared("delete from attributevalues_3 where customerid=? and key1=?", new Object[]{device.customerData.customerid, device.ip}, true);
        ros.databaseManager.executePrepared("delete from devices where customerid=? and device=?", new Object[]{device.customerData.customerid, device.ip}, true);
    }

    /**
     * Bulk-import add under customer id 0 for the unique device id, with SNMP v2 settings only
     * when a community is given.
     */
    private void addBulkDevice(BigInteger ip, String snmpcomm) {
        //adds a device into the list for measurement
        CDevice dev = ROS.customerData.addDevice(ros.getUniqueDeviceID(0, ip), ip, false);
        if (!snmpcomm.isEmpty()) {
            dev.setSnmpCommunity(new JSONObject()
                    .put("version", 2)
                    .put("string", Base64.encodeBase64String(snmpcomm.getBytes()))
                    .put("retries", 2)
                    .put("timeout", 5000)
            );
        }
    }

    /**
     * Same as the two-argument form, and additionally sets a name passed through
     * CROSUtils.cleanText when one is supplied.
     */
    private void addBulkDevice(BigInteger ip, String snmpcomm, String name) {
        //adds a device into the list for measurement
        CDevice dev = ROS.customerData.addDevice(ros.getUniqueDeviceID(0, ip), ip, false);
        if (!snmpcomm.isEmpty()) {
            dev.setSnmpCommunity(new JSONObject()
                    .put("version", 2)
                    .put("string", Base64.encodeBase64String(snmpcomm.getBytes()))
                    .put("retries", 2)
                    .put("timeout", 5000)
            );
        }
        //Do we have a device NAme
        if (!name.isEmpty()) {
            dev.setName(CROSUtils.cleanText(name));
        }
    }

    /**
     * Runs an SNMP get against a device named in poIn and prints the response with the original
     * request copied in under "request". A missing or unknown device throws
     * UnsupportedOperationException instead of printing anything.
     */
    void snmpget(PrintWriter p, JSONObject poIn, CTimeWindow tw, CUser thisUser) {
        if (poIn.has("device")) {
            String ip = poIn.getString("device");
            if (ROS.customerData.devices.containsKey(CROSUtils.inet_atob(ip))) {
                JSONObject responseData = CSNMPUtils.get(ROS.customerData.devices.get(CROSUtils.inet_atob(ip)), poIn);
                responseData.put("request", poIn);
                p.print(responseData);
            } else {
                throw new UnsupportedOperationException("Not such device:" + ip);
            }

        } else {
            throw new UnsupportedOperationException("Not device supplied.");
        }
    }

    /**
     * SNMP walk counterpart of snmpget, with the same device checks, the same request echo and the
     * same exceptions.
     */
    void snmpwalk(PrintWriter p, JSONObject poIn, CTimeWindow tw, CUser thisUser) {
        if (poIn.has("device")) {
            String ip = poIn.getString("device");
            if (ROS.customerData.devices.containsKey(CROSUtils.inet_atob(ip))) {
                JSONObject responseData = CSNMPUtils.walk(ROS.customerData.devices.get(CROSUtils.inet_atob(ip)), poIn);
                responseData.put("request", poIn);
                p.print(responseData);
            } else {
                throw new UnsupportedOperationException("Not such device:" + ip);
            }

        } else {
            throw new UnsupportedOperationException("Not device supplied.");
        }
    }

    CDevice getDevicebyId(int deviceid) {
        return ROS.customerData.getDevice(deviceid);
    }

    /**
     * Flattens the devices of every customer into one object keyed by unique device id or by
     * address string. If two customers share a key, the one iterated later overwrites the earlier
     * entry.
     */
    public JSONObject getDevices(boolean byID) {
        JSONObject jso = new JSONObject();
        Iterator<CCustomerData> it = ros.customers.values().iterator();
        while (it.hasNext()) {
            CCustomerData c = it.next();
            Iterator<CDevice> elements = c.devices.values().iterator();
            while (elements.hasNext()) {
                CDevice thisDevice = elements.next();
                if (byID) {
                    jso.put(thisDevice.uniquedeviceid + "", thisDevice.toJSONShort());
                } else {
                    jso.put(thisDevice.getIP(), thisDevice.toJSONShort());
                }
            }
        }
        return jso;
    }

    // only plain integers are placed into the query text, anything else never matches
    private static String sqlNumber(String value) {
        // Example: "42" and "-7" are passed through unchanged, while "", "4.2" or "1e3" become
        // null.
        if (value != null && value.matches("-?\\d+")) {
            return value;
        }
        return "null";
    }

    /**
     * Builds the literal WHERE text shared by the ARP and CAM queries. Only rows that lie
     * completely inside the CTimeWindow are kept, and each filter key present in params adds an
     * AND term.
     */
    private String getWhereClause(CUser user, Hashtable params) {
        StringBuilder whereClause;

        whereClause = new StringBuilder("where");
        CTimeWindow tw = new CTimeWindow(user, ros, params);
        whereClause.append(" firstseen>=" + tw.starttime);
        whereClause.append(" and lastseen<=" + tw.endtime);
        // Addresses are converted to their numeric form by inet_atob before being placed in the
        // text; MACs go through macToLong and other values through sqlNumber.
        if (params.containsKey("device")) {
            whereClause.append(" and device=" + CROSUtils.inet_atob(CROSUtils.getParamValue(params, "device", "0")));
        }
        if (params.containsKey("dif")) {
            String[] d = CROSUtils.getParamValue(params, "dif", "").split("_");
            if (d.length == 2) {
                //Is this a device
                if (CROSUtils.isIP(d[0])) {
                    whereClause.append(" and (device=" + CROSUtils.inet_atob(d[0]) + " and ifindex=" + sqlNumber(d[1]) + ")");
                } else {
                    whereClause.append(" and (device=" + sqlNumber(d[0]) + " and ifindex=" + sqlNumber(d[1]) + ")");
                }
            }
        }
        if (params.containsKey("difv")) {
            String[] d = CROSUtils.getParamValue(params, "difv", "").split("_");
            if (d.length == 3) {
                if (CROSUtils.isIP(d[0])) {
                    whereClause.append(" and (device=" + CROSUtils.inet_atob(d[0]) + " and ifindex=" + sqlNumber(d[1]) + " and vlan=" + sqlNumber(d[2]) + ")");

                } else {
                    whereClause.append(" and (device=" + sqlNumber(d[0]) + " and ifindex=" + sqlNumber(d[1]) + " and vlan=" + sqlNumber(d[2]) + ")");
                }
            }
        }
        if (params.containsKey("dv")) {
            String[] d = CROSUtils.getParamValue(params, "dv", "").split("_");
            if (d.length == 2) {
                if (CROSUtils.isIP(d[0])) {
                    whereClause.append(" and (device=" + CROSUtils.inet_atob(d[0]) + " and vlan=" + sqlNumber(d[1]) + ")");

                } else {
                    whereClause.append(" and (device=" + sqlNumber(d[0]) + " and vlan=" + sqlNumber(d[1]) + ")");
                }
            }
        }
        if (params.containsKey("mac")) {
            whereClause.append(" and mac=" + CROSUtils.macToLong(CROSUtils.getParamValue(params, "mac", "0")));
        }
        if (params.containsKey("ip")) {
            whereClause.append(" and ip=" + CROSUtils.inet_atob(CROSUtils.getParamValue(params, "ip", "0")));
        }
        if (params.containsKey("userid")) {
            whereClause.append(" and userid=" + sqlNumber(CROSUtils.getParamValue(params, "userid", "")));
        }
        if (params.containsKey("domain")) {
            whereClause.append(" and domain=" + sqlNumber(CROSUtils.getParamValue(params, "domain", "")));
        }

        log.debug(whereClause.toString());
        return whereClause.toString();
    }

    /**
     * Reloads the shared device list from the database for a reporting-only server.
     */
    private void loadMultiServerDevices() {
        log.debug("loadMultiServerDevices");
        ROS.customerData.loadDevices();
    }

    /**
     * Load test. For each device count and flow rate step it adds that many devices, feeds
     * generated flows for testEachDuration, removes the devices, and records timings into
     * ros.testResults. The results are written to a testResults<millis>.txt file in the working
     * directory. The step positions live in static ROS fields.
     */
    private void testDeviceThroughput(long now) {
        long start = System.currentTimeMillis();
        long fullstart = System.currentTimeMillis();
        JSONArray jsa = new JSONArray();

        ros.testResults.put("testIPStart", ROS.testIPStart);
        ros.testResults.put("testIPEnd", ROS.testIPEnd);
        ros.testResults.put("testFlowsEnd", ROS.testFlowsEnd);
        ros.testResults.put("testFlowsStart", ROS.testFlowsStart);
        ros.testResults.put("testIPSteps", ROS.testIPSteps);
        ros.testResults.put("testFlowsSteps", ROS.testFlowsSteps);
        ros.testResults.put("results", jsa);

        log.warn("TEST_testDeviceThroughput Start");
        // Leaves room for 10,000 ids below Integer.MAX_VALUE (2,147,483,647). deviceStart + i
        // wraps to a negative int once i exceeds 10,000.
        int deviceStart = 2147473647;
        log.warn("TEST_testDeviceThroughput testIPPosition:" + ROS.testIPPosition + " testIPStart:" + ROS.testIPStart + " testIPEnd:" + ROS.testIPEnd + " testIPSteps:" + ROS.testIPSteps);
        for (ROS.testIPPosition = ROS.testIPStart; ROS.testIPPosition < ROS.testIPEnd; ROS.testIPPosition += ROS.testIPSteps) {
            //Create a devices for this step

            for (ROS.testFlowsPosition = ROS.testFlowsStart; ROS.testFlowsPosition < ROS.testFlowsEnd; ROS.testFlowsPosition += ROS.testFlowsSteps) {
                ros.testResults.put("testFlowsPosition", ROS.testFlowsPosition);
                ros.testResults.put("testIPPosition", ROS.testIPPosition);
                log.warn("TEST_testDeviceThroughput testIPPosition:" + ROS.testIPPosition + " testIPStart:" + ROS.testIPStart + " testIPEnd:" + ROS.testIPEnd + " testIPSteps:" + ROS.testIPSteps);
                log.warn("TEST_testDeviceThroughput testIPPosition:" + ROS.testFlowsPosition + " testFlowsStart:" + ROS.testFlowsStart + " testFlowsEnd:" + ROS.testFlowsEnd + " testFlowsSteps:" + ROS.testFlowsSteps);

                JSONArray tests = new JSONArray();
                JSONObject jso = new JSONObject();
                jso.put("testIPPosition", ROS.testIPPosition);
                jso.put("testFlowsPosition", ROS.testFlowsPosition);
                //add the devices
                for (int i = 1; i <= ROS.testIPPosition; i++) {
                    ROS.customerData.addDevice(deviceStart + i, BigInteger.valueOf(i), false);
                }
                tests.put(new JSONObject().put("deviceManager.addDevice", System.currentTimeMillis() - start));
                //generate the flows for this run
                testGenerateFlows(deviceStart, ROS.testIPPosition, ROS.testFlowsPosition, ROS.testEachDuration, tests);
                //delete all the devices for this step

                start = System.currentTimeMillis();
                log.warn("TEST_testDeviceThroughput:" + ros.testResults);

                for (int i = 1; i <= ROS.testIPPosition; i++) {
                    CDevice dev = ROS.customerData.addDevice(deviceStart + 1, BigInteger.valueOf(i), false);
                    removeDevice(dev);
                }

                tests.put(new JSONObject().put("deviceManager.removeDevice", System.currentTimeMillis() - start));
                jso.put("tests", tests);
                jsa.put(jso);
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException ex) {
                    java.util.logging.Logger.getLogger(CDeviceManager.class.getName()).log(Level.SEVERE, null, ex);
                }
            }
        }
        ros.testResults.put("complete", System.currentTimeMillis() - fullstart);
        try {
            // The file is written as UTF-8. Any failure while writing is logged and does not stop
            // the final log line.
            PrintWriter writer = new PrintWriter("testResults" + System.currentTimeMillis() + ".txt", "UTF-8");
            writer.println(ros.testResults.toString());
            writer.close();
        } catch (Exception ex) {
            log.warn(ex, ex.fillInStackTrace());
        }
        log.warn("TEST_testDeviceThroughput End:" + ros.testResults);
    }

    /**
     * Feeds synthetic flows to every test device in turn, throttled to roughly testflows records
     * per second, and returns once iterationDuration has passed. The caller's tests array is also
     * stored under "testGenerateFlows" in testResults, so the timing added at the end appears in
     * both places.
     */
    private void testGenerateFlows(int deviceStart, int testDevices, int testflows, long iterationDuration, JSONArray jso) {
        log.warn("testGenerateFlows deviceStart:" + deviceStart + " testDevices:" + testDevices + " testflows:" + testflows + " iterationDuration:" + iterationDuration);
        long start = System.currentTimeMillis();
        ros.testResults.put("testGenerateFlows", jso);
        int testRecordsCount = 30;
        CFlowRecord[] testRecords = new CFlowRecord[testRecordsCount];
        // Builds 15 request and reply pairs over addresses 1 to 30: 1→2 and 2→1, 3→4 and 4→3, up
        // to 29→30 and 30→29.
        for (int i = 1; i <= testRecordsCount; i += 2) {
            // a flow and its reply
            testRecords[i - 1] = new CFlowRecord();
            testRecords[i - 1].srcadd = BigInteger.valueOf(i);
            testRecords[i - 1].dstadd = BigInteger.valueOf(i + 1);
            testRecords[i] = new CFlowRecord();
            testRecords[i].srcadd = BigInteger.valueOf(i + 1);
            testRecords[i].dstadd = BigInteger.valueOf(i);
        }

        start = System.currentTimeMillis();
        long timer = start;
        int count = 0;
        while (true) {
            for (int i = 1; i <= testDevices; i++) {
                //for each device insert this record
                CDevice dev = ROS.customerData.addDevice(deviceStart + 1, BigInteger.valueOf(i), false);
                for (int t = 0; t < testRecordsCount; t++) {
                    // Each record gets a fresh starttime before it is processed, so the same 30
                    // objects can be reused on every pass.
                    testRecords[t].starttime = System.currentTimeMillis();
                    dev.process(testRecords[t]);
                    //Check if we have done enough and delay if so
                    if (++count > testflows) {
                        long diff = System.currentTimeMillis() - start;
                        if (diff > 1000) {
                            start = System.currentTimeMillis();
                        } else {
                            log.debug("TEST_Sleeping testGenerateFlows:" + (1000 - diff));
                            try {
                                Thread.sleep(1000 - diff);
                            } catch (InterruptedException ex) {
                                java.util.logging.Logger.getLogger(CDeviceManager.class.getName()).log(Level.SEVERE, null, ex);
                            }
                        }
                        if (System.currentTimeMillis() - timer > iterationDuration) {
                            jso.put(new JSONObject().put("deviceManager.testGenerateFlows", System.currentTimeMillis() - timer));
                            log.warn("TEST_testGenerateFlows:" + ros.testResults);
                            return;
                        }
                        count = 0;
                    }
                }
            }
        }
    }

}
