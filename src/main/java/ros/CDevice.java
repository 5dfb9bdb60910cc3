/*
 * Models one network device that both exports flow records and is polled over SNMP. Each decoded
 * flow enters process(), which drops or marks duplicates, attaches a user, records IP and MAC
 * sightings, marks traffic groups and monitored servers, and assigns an application id. It then
 * checks blacklists, profiles the flow and watches TCP SYNs. store() feeds the top-N trackers,
 * server discovery, three aggregation caches (syslog records, FlatBuffers records for
 * zeromqEndpoint, Kafka records), the per-window forensics row buffer and the per-minute DSCP and
 * interface summaries. On the SNMP side, run() calls doSNMPSettings, which finds a community and
 * runs each collection whose pollperiod has passed, as recorded in collectorLastSaved. Many fields
 * are per-call scratch space, so process(), store() and the flush methods must not run at the same
 * time for one device.
 */
package ros;

import ValleTia.Data.GFRecord;

import com.google.flatbuffers.FlatBufferBuilder;

import java.io.PrintWriter;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map.Entry;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Future;

import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

import ros.kinetica.CKineticaTarget;
import ros.servers.CFlowRecord;
import ros.servers.CNetFlowTemplate;
import ros.snmpprobes.CSNMPProbeBase;
import ros.snmpprobes.CiscoProbes;
import ros.viavi.CKafkaTarget;

/**
 * Inherits attribute tags from CAttribSearch (attribType 1 is set in the constructor and matches
 * the category used in toJSON). Runnable, so one SNMP polling pass can be run as a queued task.
 */
public class CDevice extends CAttribSearch implements Runnable {

    /**
     * syslogForensicsSent counts records emitted to the syslog forensics server and
     * syslogForensicsFlows counts the flows folded into them; getSplunkReduction compares the two.
     */
    public long syslogForensicsSent = 0;
    public long syslogForensicsFlows = 0;
    public long PTCForensicsSent = 0;
    public long ZEROMQForensicsSent = 0;
    /**
     * Incremented in store() each time the forensics table buffer refuses a row. ROS.dbdrops is
     * the matching global count.
     */
    public long dbdrops = 0;
    public long resetflows = 0;

    public long getResetflows() {
        return resetflows;
    }

    public HashMap<Integer, Long[]> interfaceCapacityStats = new HashMap<>();

    public long getDbdrops() {
        return dbdrops;
    }

    public boolean getDoSeenUser() {
        return doSeenUser;
    }

    /**
     * Gates the hasBeenSeenOn calls in process(). The "doSeenUser" setting sets it true only when
     * the value reads "true", ignoring case.
     */
    public boolean doSeenUser = true;

    /**
     * Polling can target a different address from the flow exporter. A non-empty "settingSNMPIP"
     * in the community JSON wins; otherwise the device's own dotted address is used.
     */
    public String getSNMPIP() {
        if (snmpCommunity != null && snmpCommunity.has("settingSNMPIP")
                && !snmpCommunity.getString("settingSNMPIP").isEmpty()) {
            return snmpCommunity.getString("settingSNMPIP");
        }
        return getIP();
    }

    JSONObject SNMPProfile = null;

    public long getPTCForensicsSent() {
        return PTCForensicsSent;
    }

    public long getSyslogForensicsSent() {
        return syslogForensicsSent;
    }

    /**
     * Keyed by server address. Each entry holds the ports being watched. Entries are created by
     * addMonitoredServer (directly or via checkServerSubnets) and pruned by removeMonitoredServer
     * when their last port goes.
     */
    public final HashMap<BigInteger, CMonitoredServer> monitoredServers = new HashMap<>();
    /**
     * -1 means no per-device window is set, so getDeviceForensicsWindow falls back to the
     * customer's window.
     */
    private long forensicsWindow = -1;
    public boolean useNSEL = false;
    public long sampleRate = 1;
    public long systStart;
    /**
     * lldpEntries is keyed by each entry's getKey(). arps is keyed by "ip_mac_ifindex" strings
     * built in addArp, mapping to the last time seen; getConnections splits these keys apart
     * again.
     */
    public ConcurrentHashMap<String, CLLDPEntryBase> lldpEntries = new ConcurrentHashMap<>();
    public ConcurrentHashMap<String, Long> arps = new ConcurrentHashMap<>();
    public long droppedReceiver;

    /**
     * Scans a snapshot array of the interfaces and stops at the first one holding any interface
     * address.
     */
    public boolean hasInterfaceIPS() {
        for (CInterface anint : interfaces.values().toArray(new CInterface[0])) {
            if (anint.interfaceIPs.size() > 0) {
                return true;
            }
        }
        return false;
    }

    public long getDroppedReceiver() {
        return droppedReceiver;
    }

    public ConcurrentHashMap<String, Long> getArps() {
        return arps;
    }

    public ConcurrentHashMap<String, CLLDPEntryBase> getLldpEntries() {
        return lldpEntries;
    }

    /**
     * Per VLAN, maps the key found in bridgePortNumbers to an ifindex held as a string. The two
     * maps are chained by getIfIndexFromCAM.
     */
    public ConcurrentHashMap<Integer, ConcurrentHashMap<String, String>> bridgePortNumbersToIFIndex = new ConcurrentHashMap<>();

    public ConcurrentHashMap<Integer, ConcurrentHashMap<String, String>> getBridgePortNumbersToIFIndex() {
        return bridgePortNumbersToIFIndex;
    }

    public ConcurrentHashMap<Integer, ConcurrentHashMap<String, String>> bridgePortNumbers = new ConcurrentHashMap<>();
    /**
     * Keyed by the id the caller passes to addCAM. clearOldCams drops entries by lastSeen.
     */
    public ConcurrentHashMap<String, CCAM> allCams = new ConcurrentHashMap<>();
    /**
     * appid to the id returned by customerData.addFWEvent, filled by addNBARAppIDForFWEvent and
     * read by getAppIDNBAROptions (0 when absent).
     */
    public HashMap<Long, Integer> nbarappids = new HashMap<>();

    public HashMap<Long, Integer> getNbarappids() {
        return nbarappids;
    }

    public boolean hashNBAROptions = false;

    public ConcurrentHashMap<Integer, ConcurrentHashMap<String, String>> getBridgePortNumbers() {
        return bridgePortNumbers;
    }

    public long getStatstimerServerDiscovery() {
        return statstimerServerDiscovery;
    }

    public long getStatstimerServerKafka() {
        return statstimerServerKafka;
    }

    public long getStatstimerServerZeroMQ() {
        return statstimerServerZeroMQ;
    }

    public long getStatstimerServerSyslog() {
        return statstimerServerSyslog;
    }

    public long getStatstimerSpaceSaverTG() {
        return statstimerSpaceSaverTG;
    }

    public ConcurrentHashMap<Integer, CVLAN> getVlans() {
        return vlans;
    }

    /**
     * The timers are nanosecond totals, added up stage by stage in process() and store(). "total"
     * is the sum of the terms written in the expression, so a new timer has to be added both as
     * its own key and to that sum.
     */
    public JSONObject getStatsJSON() {
        JSONObject jso = new JSONObject();
        jso.put("statstimerAppid", statstimerAppid);
        jso.put("statstimerDup", statstimerDup);
        jso.put("statstimerIP", statstimerIP);
        jso.put("statstimerTG", statstimerTG);
        jso.put("statstimerFPR", statstimerFPR);
        jso.put("statstimerBL", statstimerBL);
        jso.put("statstimerSpaceSaver", statstimerSpaceSaver);
        jso.put("statstimerSyn", statstimerSyn);
        jso.put("statstimerProfiler", statstimerProfiler);
        jso.put("statstimerStore", statstimerStore);
        jso.put("statstimerUser", statstimerUser);
        jso.put("statstimerServerKafka", statstimerServerKafka);
        jso.put("statstimerServerSyslog", statstimerServerSyslog);
        jso.put("statstimerServerDiscovery", statstimerServerDiscovery);
        jso.put("statstimerSpaceSaver", statstimerSpaceSaver);
        jso.put("statstimerSummary", statstimerSummary);
        jso.put("statstimerServerZeroMQ", statstimerServerZeroMQ);
        jso.put("statstimerSpaceSaverTG", statstimerSpaceSaverTG);
        jso.put("total", statstimerSummary + statstimerServerZeroMQ + statstimerSpaceSaverTG + statstimerAppid + statstimerDup + statstimerIP + statstimerTG + statstimerFPR + statstimerBL + statstimerSpaceSaver + statstimerSyn + statstimerProfiler + statstimerStore + statstimerUser + statstimerServerKafka + statstimerServerSyslog + statstimerSpaceSaver);
        return jso;
    }

    public long getStatstimerAppid() {
        return statstimerAppid;
    }

    public long getStatstimerDup() {
        return statstimerDup;
    }

    public long getStatstimerIP() {
        return statstimerIP;
    }

    public long getStatstimerTG() {
        return statstimerTG;
    }

    public long getStatstimerFPR() {
        return statstimerFPR;
    }

    public long getStatstimerBL() {
        return statstimerBL;
    }

    public long getStatstimerSyn() {
        return statstimerSyn;
    }

    public long getStatstimerProfiler() {
        return statstimerProfiler;
    }

    public long getStatstimerStore() {
        return statstimerStore;
    }

    public long getStatstimerUser() {
        return statstimerUser;
    }

    public ConcurrentHashMap<String, CCAM> getAllCams() {
        return allCams;
    }

    /**
     * Linear scan using CInterface.matchName. The first match wins, and ConcurrentHashMap
     * iteration order is unspecified, so two interfaces sharing a name give either index. Returns
     * -1 when nothing matches.
     */
    public int getIfIndexFromName(String name) {
        Iterator<Entry<Integer, CInterface>> it = interfaces.entrySet().iterator();
        while (it.hasNext()) {
            Entry<Integer, CInterface> entry = it.next();
            if (entry.getValue().matchName(name)) {
                return entry.getValue().ifindex;
            }
        }

        return -1;
    }

    /**
     * Two-step lookup: (vlanID, bridgeport) gives an intermediate key in bridgePortNumbers, and
     * that key gives the ifindex string in bridgePortNumbersToIFIndex. If either step is missing
     * the result is -1; a non-numeric ifindex string throws NumberFormatException.
     */
    public int getIfIndexFromCAM(int vlanID, String bridgeport) {
        int returnVal = -1;

        if (bridgePortNumbers.containsKey(vlanID) && bridgePortNumbers.get(vlanID).containsKey(bridgeport)) {
            String foundbridgeport = bridgePortNumbers.get(vlanID).get(bridgeport);
            if (bridgePortNumbersToIFIndex.containsKey(vlanID) && bridgePortNumbersToIFIndex.get(vlanID).containsKey(foundbridgeport)) {
                String ifindex = bridgePortNumbersToIFIndex.get(vlanID).get(foundbridgeport);
                returnVal = Integer.parseInt(ifindex);
            }
        }

        return returnVal;
    }

    public long getSampleRate() {
        return sampleRate;
    }

    public HashMap<BigInteger, CMonitoredServer> getMonitoredServers() {
        return monitoredServers;
    }

    /**
     * Returns the caller's default instead of null when the key was never recorded with addStat.
     */
    public long getStat(String id, long adefault) {
        if (stats.containsKey(id)) {
            return stats.get(id);
        }
        return adefault;
    }

    HashMap<String, Long> stats = new HashMap<>();
    public CCustomerData customerData;
    HashMap<Integer, CInterfaceSummary> interfaceSummaries = new HashMap<>();
    private static final Logger log = Logger.getLogger("CDevice");

    /**
     * Device address as a BigInteger. It is the key for every devices, settings and interface row
     * in the database, and it is formatted with inet_btoa for display.
     */
    public BigInteger ip;
    /**
     * Flows counted since the last checkFlowsBeingReceived call, which turns the count into a rate
     * slot and zeroes it. process() adds one per record, or two when a reverse direction is split
     * off.
     */
    long flowCount = 0;
    public long totalFlows = 0;
    /**
     * Besides naming tables, picks the Kafka target bucket (modulo 3) and the CKineticaTarget
     * bucket (modulo 4).
     */
    int uniquedeviceid;

    public long getTotalFlows() {
        return totalFlows;
    }
    /**
     * Netflow version to the start of the latest forensics window whose tables have been created.
     * addNetflowVersion keeps it one window ahead.
     */
    public HashMap<Integer, Long> netflowVersion = new HashMap<>();

    public long lastTemplateUpdatedTime = 0;
    public long V9sysStartTime = 0;

    public HashMap<Long, CNetFlowTemplate> optionsdecoders = new HashMap<>();

    public HashMap<Long, CNetFlowTemplate> getOptionsdecoders() {
        return optionsdecoders;
    }

    public HashMap<Long, CNetFlowTemplate> v10decoders = new HashMap<>();
    public HashMap<Long, CNetFlowTemplate> v9decoders = new HashMap<>();
    public HashMap<Long, CNetFlowTemplate> nseldecoders = new HashMap<>();

    public boolean netflowV1 = false;
    public boolean netflowV7 = false;
    public boolean netflowV5 = false;
    public boolean sflow = false;

    public String getSysDescr() {
        return sysDescr;
    }

    public long getSysUpTime() {
        return sysUpTime;
    }

    public boolean isNetflowV1() {
        return netflowV1;
    }

    public boolean isNetflowV7() {
        return netflowV7;
    }

    public boolean isNetflowV5() {
        return netflowV5;
    }

    public boolean isSflow() {
        return sflow;
    }

    public boolean isSyslog() {
        return syslog;
    }
    public boolean syslog = false;

    public String name = "";
    public JSONObject snmpCommunity = new JSONObject();
    public Hashtable<Long, Object[]> NSELStarts = new Hashtable<>();

    public HashMap<Long, CNetFlowTemplate> getNseldecoders() {
        return nseldecoders;
    }

    public long firstFlow = 0;

    public long getFirstFlow() {
        return firstFlow;
    }

    public long sysUpTime;

    public long getFlowCount() {
        return flowCount;
    }

    /**
     * Accepts a dotted address and converts it with inet_atob before delegating.
     */
    public void addMonitoredServer(String string, int port) {
        addMonitoredServer(CROSUtils.inet_atob(string), port);
    }

    /**
     * The first port for an address creates the CMonitoredServer; later ports are added to the
     * same entry.
     */
    public void addMonitoredServer(BigInteger ip, int port) {
        CMonitoredServer ms;
        if (!monitoredServers.containsKey(ip)) {
            ms = new CMonitoredServer(ip, this);
            monitoredServers.put(ip, ms);
        } else {
            ms = monitoredServers.get(ip);
        }

        ms.addPort(port);

    }

    /**
     * A server matches when its address ANDed with the subnet mask equals the subnet's matching
     * address. Only the given port is removed, and a server disappears once it has no ports left.
     * it.remove() is used because removing through the map while iterating a HashMap throws
     * ConcurrentModificationException.
     */
    public void removeMonitoredServer(CServerSubnets ss, int port) {
        Iterator<Entry<BigInteger, CMonitoredServer>> it = monitoredServers.entrySet().iterator();
        while (it.hasNext()) {
            Entry<BigInteger, CMonitoredServer> entry = it.next();
            if (entry.getKey().and(ss.subnetmask).equals(ss.matchingAddress)) {
                if (entry.getValue().ports.containsKey(port)) {
                    entry.getValue().ports.remove(port);
                    if (entry.getValue().ports.isEmpty()) {
                        it.remove();
                    }
                }
            }
        }
    }

    public HashMap<Long, CNetFlowTemplate> getV9decoders() {
        return v9decoders;
    }

    public String sysLocation = "";

    public String getSysLocation() {
        return sysLocation;
    }
    public String sysName = "";
    public String sysDescr = "";
    public String sysOID = "";
    public boolean isRunning = false;
    public long queueWaitStart, queueWaitTime;
    public Future thisFuture;
    public long lastPollDuration;
    public ConcurrentHashMap<Integer, CInterface> interfaces = new ConcurrentHashMap<>();
    public ConcurrentHashMap<Integer, CVLAN> vlans = new ConcurrentHashMap<>();
    public boolean snmpOK = false;
    private long lastSNMPCommunityFind = 0;

    /**
     * Clears snmpOK, the community-search timestamp, every per-collection timestamp and
     * lastFullRun. The following doSNMPSettings call therefore searches for a community at once
     * and treats every collection as due. It runs on the caller's thread.
     */
    void rescan() {
        snmpOK = false;
        lastSNMPCommunityFind = 0;
        collectorLastSaved.clear();
        lastFullRun = 0;
        getcollector();
        doSNMPSettings(System.currentTimeMillis());

    }

    public long getPeriodPolledSNMPCAM() {
        return ROS.periodPolledSNMPCAM;
    }
    public long lastDSPCheck = 0;
    CDeviceStoragePeriod dsp;
    long lastFlowCount;

    public String getLastDSPCheckK() {
        return CROSUtils.getDate(lastDSPCheck);
    }

    /**
     * Runs the storage-period check at most every 30 minutes. The timestamp is advanced before the
     * check, so a check that throws is only logged and is not retried until the next 30-minute
     * mark.
     */
    public void checkDSP(long now) {
        if (now - lastDSPCheck > 30 * 60 * 1000) {
            log.debug("checkDSP " + this);
            lastDSPCheck = now;
            try {
                dsp.check(now);
            } catch (Exception e) {
                log.warn(e, e.fillInStackTrace());
            }

        }
    }

    /**
     * Time flows were last confirmed arriving. It starts at construction time, so the 5-minute
     * silence test cannot fire before flows were first seen.
     */
    long lastFlowMinute = System.currentTimeMillis();
    boolean flowsSeen = false;
    /**
     * Set once the "stops sending" event has been raised, so that event is not repeated each call,
     * and used to decide when a restart event is due.
     */
    boolean flowloss = false;
    /**
     * Ring of 60 rate slots, one per checkFlowsBeingReceived call. flowRatesPos is the next slot
     * to write, and flowRatesWrapped becomes true after the first full lap.
     */
    public long[] flowRates = new long[60];
    public int flowRatesPos = 0;
    public boolean flowRatesWrapped = false;

    public long[] getFlowRates() {
        return flowRates;
    }

    public int getFlowRatesPos() {
        return flowRatesPos;
    }

    /**
     * Closes one counting period. Once flows have been seen, a zero count with more than five
     * minutes since lastFlowMinute raises a single "stops sending" event. A later non-zero count
     * raises a "restarts" event only if that loss was flagged and the previous period counted
     * zero. Each period's count is then stored as count/60 in the ring and flowCount restarts at
     * zero. Returns the hourly average, or 0 before any flow.
     */
    public long checkFlowsBeingReceived(long now) {
        if (flowsSeen) {
            if (flowCount == 0) {
                if (!flowloss
                        && lastFlowMinute < now - CROSUtils.minute5MS) {

                    // The event row is tab-separated in the column order named in the table
                    // string. The stop and restart events differ only in their event type code and
                    // message.
                    JSONObject fd = new JSONObject();
                    fd.put("Eventer", CROSUtils.inet_btoa(ip));
                    fd.put("eventname", "Device Stops Sending Flows");
                    customerData.addDNSToEventAndSubmit(now, ROS.triggertypesByName.get("Device Stops Sending Flows"),
                            fd,
                            "events" + (ROS.isPostgres ? "_" + (now - (now % ROS.eventsWindow)) : "") + "(customerid,device,firstseen,eventtype,eventsrctype,eventsrc,message,datatype,data,datasource,category,confidence,severity,target)",
                            null, false, ROS.eventsWindow, "0\t" + ip + "\t" + now + "\t" + -151
                            + "\t" + 0
                            + "\t" + CROSUtils.inet_btoa(ip)
                            + "\tDevice Stops Sending Flows " + CROSUtils.inet_btoa(ip)
                            + "\t" + 1 + "\t",
                            "\t" + CROSUtils.inet_btoa(ip) + "\t" + CROSUtils.inet_btoa(ip) + "\t" + 100 + "\t" + 100 + "\t" + CROSUtils.inet_btoa(ip) + "\n");

                    log.warn(getDeviceNameDisplay() + " " + now + " checkFlowsBeingReceived another flows stopped "
                            + " was:" + lastFlowCount + " " + now + flowCount + " lastFlowMinute:" + lastFlowMinute);

                    flowloss = true;

                }
            } else {

                // Any non-zero period clears the loss flag and refreshes lastFlowMinute, even when
                // no restart event is raised.
                if (flowloss && lastFlowCount == 0) {
                    log.debug("checkFlowsBeingReceived:" + now + " " + this + " flowsSeen:" + flowsSeen + " flowCount:" + flowCount + " lastFlowCount:" + lastFlowCount + " lastFlowMinute:" + lastFlowMinute);
                    JSONObject fd = new JSONObject();
                    fd.put("Eventer", CROSUtils.inet_btoa(ip));
                    fd.put("eventname", "Device Restarts Sending Flows");
                    customerData.addDNSToEventAndSubmit(now, ROS.triggertypesByName.get("Device Restarts Sending Flows"),
                            fd,
                            "events" + (ROS.isPostgres ? "_" + (now - (now % ROS.eventsWindow)) : "") + "(customerid,device,firstseen,eventtype,eventsrctype,eventsrc,message,datatype,data,datasource,category,confidence,severity,target)",
                            null, false, ROS.eventsWindow, "0\t" + ip + "\t" + now + "\t" + -150
                            + "\t" + 0
                            + "\t" + CROSUtils.inet_btoa(ip)
                            + "\tDevice Restarts Sending Flows " + CROSUtils.inet_btoa(ip)
                            + "\t" + 1 + "\t",
                            "\t" + CROSUtils.inet_btoa(ip) + "\t" + CROSUtils.inet_btoa(ip) + "\t" + 100 + "\t" + 100 + "\t" + CROSUtils.inet_btoa(ip) + "\n");
                    log.warn(getDeviceNameDisplay() + " " + now + " checkFlowsBeingReceived "
                            + " flows returned "
                            + " was:" + lastFlowCount + " now:" + flowCount + " lastFlowMinute:" + lastFlowMinute);

                }
                flowloss = false;
                lastFlowMinute = now;
            }
        } else if (flowCount > 0) {

            flowsSeen = true;
            lastFlowMinute = now;
        }

        if (flowsSeen) {
            lastFlowCount = flowCount;
            // Example: 6000 flows in the period store 100 in the current slot.
            flowRates[flowRatesPos] = (long) Math.ceil(lastFlowCount / 60);

            flowRatesPos++;
            // After slot 59 the position returns to 0 and the ring is marked wrapped, so every
            // later average covers all 60 slots.
            if (flowRatesPos > 59) {
                flowRatesWrapped = true;
                flowRatesPos = 0;
            }
            flowCount = 0;
            flowsPSHourly = flowsHourlyAverage();
        } else {
            flowsPSHourly = 0;
        }
        return flowsPSHourly;

    }

    public boolean isFlowsSeen() {
        return flowsSeen;
    }
    public long flowsPSHourly = 0;

    public long getFlowsPSHourly() {
        return flowsPSHourly;
    }

    /**
     * Reads the most recently written slot, which is slot 59 when the position has just wrapped to
     * 0, and divides that stored value by 60 again.
     */
    public long flowsLastMinuteAverage() {

        if (flowRatesPos == 0) {
            return (long) Math.ceil(flowRates[59] / 60);

        } else {
            return (long) Math.ceil(flowRates[flowRatesPos - 1] / 60);

        }

    }

    /**
     * Before the first wrap only the filled slots count: slots 100, 200 and 300 with position 3
     * give 200. After the wrap, all 60 slots are summed and divided by 60. Returns 0 when nothing
     * has been written.
     */
    public long flowsHourlyAverage() {
        long total = 0;
        if (flowRatesWrapped) {

            for (int i = 0; i < 60; i++) {

                total += flowRates[i];
            }
            return (long) Math.ceil(total / 60);
        } else {
            if (flowRatesPos == 0) {
                return 0;
            }
            for (int i = 0; i < flowRatesPos; i++) {

                total += flowRates[i];
            }
            return (long) Math.ceil(total / flowRatesPos);

        }

    }

    /**
     * Returns the rates oldest first. Nothing written gives a single zero. A position of 0 after a
     * wrap returns the internal array itself, since it is already in order. Before a wrap, the
     * first position+1 slots are copied, including the slot about to be written. Otherwise the
     * ring is rotated: with position 2 the result is slots 2..59 followed by 0 and 1.
     */
    public long[] getFlowRatesOrdered() {
        if (flowRatesPos == 0 && !flowRatesWrapped) {
            return new long[1];
        } else if (flowRatesPos == 0) {

            return flowRates;
        } else if (!flowRatesWrapped) {

            long[] ret = new long[flowRatesPos + 1];
            int thispos = 0;
            for (int i = 0; i < ret.length; i++) {
                ret[thispos] = flowRates[i];
                thispos++;
            }

            return ret;
        } else {

            long[] ret = new long[60];
            int thispos = 0;
            for (int i = flowRatesPos; i < 60; i++) {
                ret[thispos] = flowRates[i];
                thispos++;
            }
            for (int i = 0; i < flowRatesPos; i++) {
                ret[thispos] = flowRates[i];
                thispos++;

            }

            return ret;

        }

    }

    public CDeviceStoragePeriod getDsp() {
        return dsp;
    }

    public boolean isSnmpOK() {
        return snmpOK;
    }

    /**
     * Same map as the interfaces field, returned as a raw type.
     */
    public ConcurrentHashMap interfaces() {
        return interfaces;
    }

    /**
     * Labels and values are concatenated with no separator between entries. getSnmpRetries and
     * getSnmpVersion throw JSONException when the community lacks those keys.
     */
    public String snmpInfo() {
        StringBuilder sb = new StringBuilder();
        sb.append("sysDescr:").append(sysDescr);
        sb.append("sysOID:").append(sysOID);
        sb.append("sysLocation:").append(sysLocation);
        sb.append("sysUpTime:").append(sysUpTime);
        sb.append("snmpRetries:").append(getSnmpRetries());
        sb.append("snmpTimeout:").append(getSnmpTimeout());
        sb.append("snmpVersion:").append(getSnmpVersion());
        sb.append("sysName:").append(sysName);
        return sb.toString();
    }

    /**
     * org.json getInt throws JSONException when "retries" is missing or not numeric, so callers
     * need a populated community object.
     */
    public int getSnmpRetries() {
        return snmpCommunity.getInt("retries");
    }

    public void setSnmpRetries(int snmpRetries) {

        this.snmpCommunity.put("retries", snmpRetries);
    }

    /**
     * Reads the global ROS.snmpTimeout. setSnmpTimeout writes "timeout" into the community JSON
     * instead, and that value is not read here.
     */
    public int getSnmpTimeout() {
        return ROS.snmpTimeout;
    }

    public void setSnmpTimeout(int snmpTimeout) {
        this.snmpCommunity.put("timeout", snmpTimeout);
    }

    public int getSnmpVersion() {
        return snmpCommunity.getInt("version");
    }

    public JSONObject getSnmpCommunity() {
        return snmpCommunity;
    }

    /**
     * A request for version 3 is ignored entirely. Any other version is written into the community
     * JSON and saved, matched on the device address alone.
     */
    public void setSnmpVersion(int snmpVersion) {
        if (snmpVersion != 3) {
            this.snmpCommunity.put("version", snmpVersion);
            CCustomerData.ros.databaseManager.executePrepared("update devices set snmpcommunity=? where device=? ", new Object[]{
                snmpCommunity.toString(),
                ip});

        }
    }

    public void setSnmpCommunity(JSONObject snmpCommunity) {
        // the community settings hold credentials, so they stay out of the log
        log.debug("Updating snmp community:" + this);
        // Replaces the object outright, so keys held only by the old object, such as "retries" or
        // "settingSNMPIP", are lost unless the new one carries them. The row is matched on
        // customer and device.
        this.snmpCommunity = snmpCommunity;
        CCustomerData.ros.databaseManager.executePrepared("update devices set snmpcommunity=? where customerid=? and device=?", new Object[]{
            snmpCommunity.toString(),
            customerData.customerid,
            ip});
    }

    public int getUniquedeviceid() {
        return uniquedeviceid;
    }

    public String getSysName() {
        return sysName;
    }

    public String getSysOID() {
        return sysOID;
    }
    public int storeForensics = 0;

    public int getStoreForensics() {
        return storeForensics;
    }

    /**
     * Precedence: the explicit display name, then sysName, then the customer DNS cache entry
     * (taken whether or not it resolved), and finally the empty name. The ".domain.local" suffix
     * is stripped from whichever is chosen.
     */
    public String getName() {
        if (name.length() == 0) {
            if (!sysName.isEmpty()) {
                return sysName.replace(".domain.local", "");
            }
            if (customerData.dnsCache.cache.containsKey(getIP())) {
                return customerData.dnsCache.cache.get(getIP()).name.replace(".domain.local", "");
            }
        }
        return name.replace(".domain.local", "");
    }

    /**
     * The name is cleaned before comparing, so the database is written only when the cleaned value
     * actually changes.
     */
    public void setName(String name) {
        name = CROSUtils.cleanText(name);
        if (!this.name.equals(name)) {
            this.name = name;
            CCustomerData.ros.databaseManager.executePrepared("update devices set display=? where customerid=? and device=?", new Object[]{
                name,
                customerData.customerid,
                ip});
        }
    }

    public java.util.Vector<byte[]> homeworldtosend = new java.util.Vector<>();

    /**
     * Device-wide top-N trackers of source address, destination address, application id and
     * traffic-group pair. They are fed in store() for every stored flow, including duplicates kept
     * for forensics.
     */
    public CKSpaceSaving spaceSaverSourceIP;
    public CKSpaceSaving spaceSaverDstIP;
    public CKSpaceSaving spaceSaverAppID;
    public CKSpaceSaving spaceSaverTGPairs;

    public CKSpaceSaving getSpaceSaverTGPairs() {
        return spaceSaverTGPairs;
    }

    public CKSpaceSaving getSpaceSaverSourceIP() {
        return spaceSaverSourceIP;
    }

    public CKSpaceSaving getSpaceSaverDstIP() {
        return spaceSaverDstIP;
    }

    public CKSpaceSaving getSpaceSaverAppID() {
        return spaceSaverAppID;
    }

    public CKafkaTarget kafkaTarget;

    /**
     * The order matters. dsp must exist and ip must be set before loadSettings, because loaded
     * settings write dsp.gigsallowed and query by ip. The Kafka target is shared by every device
     * in the same bucket, for example ids 4, 7 and 10 all use bucket 1, and the first device in a
     * bucket starts its sender thread.
     */
    CDevice(CCustomerData customerData, int uniquedeviceid, BigInteger add) {
        splunkCacheSize = CCustomerData.ros.syslogCacheSize;
        splunkExpireDuration = CCustomerData.ros.syslogExpireDuration;

        // one shared Kafka producer per device bucket
        if (!ROS.kafkaEndpoints.containsKey(uniquedeviceid % 3)) {
            kafkaTarget = new CKafkaTarget(uniquedeviceid % 3);
            ROS.kafkaEndpoints.put(uniquedeviceid % 3, kafkaTarget);
            Thread t = new Thread(kafkaTarget);
            t.setName("kafkaTarget:" + uniquedeviceid % 3);
            t.start();
            log.debug("Created new KafkaProducer for:" + uniquedeviceid % 3 + " " + uniquedeviceid + " " + CROSUtils.inet_btoa(add));
        } else {
            log.debug("Using existing KafkaProducer for:" + uniquedeviceid % 3 + " " + uniquedeviceid + " " + CROSUtils.inet_btoa(add));
            kafkaTarget = ROS.kafkaEndpoints.get(uniquedeviceid % 3);
        }

        // The de-duplicator must exist before any flow reaches process(). Its capacity comes from
        // the global duplicate cache size.
        dupChecker = new CKCircularArraylistDeduper(this, ROS.duplicateCacheSize);
        // Traffic-group definitions are global and shared by every device, not copied per device.
        trafficGroups = ROS.masterTrafficGroups;
        attribType = 1;
        this.customerData = customerData;
        this.uniquedeviceid = uniquedeviceid;
        dsp = new CDeviceStoragePeriod(this);
        // The L suffix makes the multiplication long: 30 days gives 2,592,000,000 ms, which is
        // beyond int range.
        dsp.duration = CCustomerData.ros.deviceDiskSpaceDuration * 86400000L;

        ip = add;
        loadSettings();

        spaceSaverSourceIP = new CKSpaceSaving(this, 20, 10, 8);
        spaceSaverDstIP = new CKSpaceSaving(this, 20, 10, 12);
        spaceSaverAppID = new CKSpaceSaving(this, 20, 10, 95);
        spaceSaverTGPairs = new CKSpaceSaving(this, 20, 10, 10000);

    }

    public HashMap<Long, CNetFlowTemplate> getV10decoders() {
        return v10decoders;
    }

    @Override
    public String toString() {
        return toIP() + " " + getSNMPIP() + " " + ip + " v10decoders:" + v10decoders.size() + " v9decoders:" + v9decoders.size() + " nseldecoders:" + nseldecoders.size() + " " + sysName + " " + sysOID;
    }

    /**
     * Only one side is registered per flow. If the source matches a server subnet, the destination
     * is not checked. The flow that triggers registration is not itself counted as a server
     * record.
     */
    private void checkServerSubnets(BigInteger srcadd, int srcport, BigInteger dstadd, int dstport) {
        CServerSubnets serversubnet;
        serversubnet = customerData.getServerSubnet(srcadd, srcport);
        if (serversubnet != null) {
            addMonitoredServer(srcadd, srcport);
        } else {
            serversubnet = customerData.getServerSubnet(dstadd, dstport);
            if (serversubnet != null) {
                addMonitoredServer(dstadd, dstport);
            }
        }
    }

    /**
     * Scratch fields reused by every process() call, which is why calls for one device cannot
     * overlap.
     */
    CProfiler profiler = null;
    long lastseentime;
    CIPAddress srcip;
    CIPAddress dstip;
    CTrafficGroups trafficGroups;
    ArrayList sourceTrafficGroups;
    ArrayList destTrafficGroups;
    long thisonektimediff;

    /**
     * Reusable text buffers. kafkaSendString serves the Kafka flush and sbf the syslog records;
     * each is emptied with setLength(0) after a record is handed off.
     */
    StringBuffer kafkaSendString = new StringBuffer();
    StringBuilder sbf = new StringBuilder();

    /**
     * Based on lastFlowCount, the count of the last closed period, so it stays 0 until
     * checkFlowsBeingReceived has run with flows.
     */
    public long flowsPerSecond() {

        return (long) Math.ceil(lastFlowCount / 60);

    }
    public long duplicates = 0;

    public long getDuplicates() {
        return duplicates;
    }
    public static String emptyString = "";
    /**
     * put() returns false when the record matches one already in the circular cache.
     */
    CKCircularArraylistDeduper dupChecker;
    boolean isduplicate;
    /**
     * statstimernow1 and statstimernow2 alternate as stage boundaries, so each stage's time is the
     * difference between the two latest readings.
     */
    long statstimernow1, statstimernow2, statstimerAppid, statstimerDup,
            statstimerIP, statstimerTG, statstimerFPR, statstimerBL, statstimerServerDiscovery, statstimerSummary;
    long statstimerServerKafka, statstimerServerSyslog, statstimerServerZeroMQ,
            statstimerSpaceSaver, statstimerSpaceSaverTG, statstimerSyn, statstimerProfiler, statstimerStore, statstimerUser;

    public long getStatstimerSummary() {
        return statstimerSummary;
    }
    CTrafficGroup foundsrctg = null;
    CTrafficGroup founddsttg = null;
    long markcount=0;
    boolean saveUserArp = false;
    int seenuserassource = 0;
    int serverip;

    /**
     * Runs the per-flow analysis steps in order and ends with store(). Later steps depend on
     * earlier ones: app id assignment uses the marked record, SYN monitoring only runs when no
     * blacklist posture was set, and the posture and appid written here end up in the stored row.
     */
    public void process(CFlowRecord flowRecord) {
        // Counting happens before de-duplication, so duplicates still count toward the flow rate
        // and totals.
        flowCount++;
        totalFlows++;
        saveUserArp = false;
        seenuserassource = 0;

        // Negative durations are clamped so lastseentime can never fall before the start time.
        if (flowRecord.duration < 0) {
            flowRecord.duration = 0;
        }

        statstimernow1 = System.nanoTime();

        // A duplicate is counted. It is dropped here unless duplicateStoreForensics is on, in
        // which case it continues with isduplicate set; store() uses that flag to decide whether
        // summaries see it.
        if (!dupChecker.put(flowRecord)) {
            duplicates++;
            if (!ROS.duplicateStoreForensics) {
                return;
            }
            isduplicate = true;
        } else {
            isduplicate = false;
        }
        // Must be set before the helpers below, which read flowRecord.device.
        flowRecord.device = this;
        // Recorded once. It is reset only by emptyFlowTotals.
        if (firstFlow == 0) {
            firstFlow = flowRecord.now;
        }
        flowRecord.posture = 0;
        statstimernow2 = System.nanoTime();

        statstimerDup += statstimernow2 - statstimernow1;

        lastseentime = flowRecord.starttime + flowRecord.duration;

        // A forced user is bound to the source address unconditionally, and the result decides
        // whether the user/ARP pair is saved further down.
        if (flowRecord.forceAAUser) {

            saveUserArp = customerData.addUserToIP(flowRecord.device, flowRecord.srcadd, flowRecord.user, flowRecord.domain, flowRecord.now, true);
        } else {
            // With no user on the record, user and domain are blanked and getSeenUser returns a
            // code. That code decides below which side of the flow the user belongs to.
            if (!flowRecord.userset || flowRecord.user.isEmpty()) {

                flowRecord.user = emptyString;
                flowRecord.domain = emptyString;

                seenuserassource = customerData.getSeenUser(flowRecord);

            }
            //if this has been seenuserassource as none and doesn't have a user
            if (((seenuserassource <= 0 && flowRecord.user.isEmpty())) || flowRecord.user.equals("unknown")) {

                // A non-positive code with no user, or the literal "unknown", leaves the flow
                // without a user.
                flowRecord.user = emptyString;
                flowRecord.domain = emptyString;
            } else {

                // Only code 1 takes action here, binding the user to the source address. The other
                // listed codes fall through unchanged; code 2 is acted on in the seen-user block
                // below.
                switch (seenuserassource) {
                    case 1:
                        //make source ip the user ip
                        saveUserArp = customerData.addUserToIP(flowRecord.device, flowRecord.srcadd, flowRecord.user, flowRecord.domain, flowRecord.now, seenuserassource == 0);
                        break;
                    case -2:
                        break;

                    case -1:
                        break;
                    case 3:
                        break;
                    case 4:
                        break;
                    case 6:

                        break;
                    case 2:

                        break;
                }
            }
        }
        // Each endpoint is recorded against the interface it used, with lastseentime (start plus
        // duration) as its sighting time.
        srcip = customerData.addIPAddress(flowRecord.device.ip, flowRecord.inif, flowRecord.srcadd, lastseentime);
        dstip = customerData.addIPAddress(flowRecord.device.ip, flowRecord.outif, flowRecord.dstadd, lastseentime);
        statstimernow1 = System.nanoTime();
        statstimerIP += statstimernow1 - statstimernow2;

        // Decides which endpoint carries the user. Codes below 2 put it on the source, code 2 puts
        // it on the destination, and higher codes record no sightings at all.
        if (doSeenUser) {
            if (seenuserassource < 2) {

                srcip.hasBeenSeenOn(flowRecord, flowRecord.user, flowRecord.domain, flowRecord.inif, srcip.lastSeen, CCustomerData.ros.databaseManager);

                dstip.hasBeenSeenOn(flowRecord, emptyString, emptyString, flowRecord.outif, dstip.lastSeen, CCustomerData.ros.databaseManager);
            } else if (seenuserassource == 2) {
                dstip.hasBeenSeenOn(flowRecord, flowRecord.user, flowRecord.domain, flowRecord.outif, dstip.lastSeen, CCustomerData.ros.databaseManager);
                srcip.hasBeenSeenOn(flowRecord, emptyString, emptyString, flowRecord.inif, srcip.lastSeen, CCustomerData.ros.databaseManager);
            }
        }
        // A zero MAC means unknown. It is filled from the layer-3 MAC last seen on that IP, so the
        // stored row can carry one.
        if (flowRecord.macsrc == 0) {
            if (srcip.lastSeenL3MAC != 0) {
                flowRecord.macsrc = srcip.lastSeenL3MAC;
            }
        }
        if (flowRecord.macdst == 0) {
            if (dstip.lastSeenL3MAC != 0) {
                flowRecord.macdst = dstip.lastSeenL3MAC;
            }
        }
        // Egress flows save the user against the source address and other flows against the
        // destination.
        if (saveUserArp) {
            if (flowRecord.egress) {

                customerData.saveUserARP(flowRecord.device.ip, flowRecord.srcadd, flowRecord.user, flowRecord.domain, flowRecord.user + "___" + flowRecord.domain, flowRecord.now);

            } else {
                customerData.saveUserARP(flowRecord.device.ip, flowRecord.dstadd, flowRecord.user, flowRecord.domain, flowRecord.user + "___" + flowRecord.domain, flowRecord.now);
            }
        }
        statstimernow2 = System.nanoTime();
        statstimerUser += statstimernow2 - statstimernow1;

        // Marks twice, once for the source side and once for the destination side. Each call
        // returns the matching group or null, and the result feeds the group top-N trackers below.
        foundsrctg = trafficGroups.mark(this, flowRecord, true);
        founddsttg = trafficGroups.mark(this, flowRecord, false);

        statstimernow1 = System.nanoTime();

        statstimerTG += statstimernow1 - statstimernow2;

        // Only TCP flows with the SYN bit (0x02) set, or UDP flows (protocol 17), reach server
        // monitoring, so each TCP connection is considered once at its opening packet. The value
        // from the monitored server is kept in flowRecord.spare.
        if ((flowRecord.flags & 2) == 2 || flowRecord.proto == 17) {

            //if the src ip is in the list of servers that we need to monitor
            if (monitoredServers.containsKey(flowRecord.srcadd)) {
                flowRecord.spare = monitoredServers.get(flowRecord.srcadd).addSourceRecord(ip, flowRecord);
            } else if (monitoredServers.containsKey(flowRecord.dstadd)) {
                flowRecord.spare = monitoredServers.get(flowRecord.dstadd).addDestRecord(ip, flowRecord);
            } else {
                checkServerSubnets(flowRecord.srcadd, flowRecord.srcport, flowRecord.dstadd, flowRecord.dstport);
            }
        }

        statstimernow2 = System.nanoTime();

        statstimerFPR += statstimernow2 - statstimernow1;
        // Must follow traffic-group marking and precede the blacklist and profiler steps, since
        // those and the stored row read flowRecord.appid.
        flowRecord.appid = getAppID(flowRecord);

        statstimernow1 = System.nanoTime();
        statstimerAppid += statstimernow1 - statstimernow2;

        // The source is checked first, so a flow raises at most one blacklist event: posture -11
        // for a listed source, -12 for a listed destination. Either endpoint being whitelisted
        // suppresses it.
        if (CCustomerData.ros.allBlacklists.containsKey(flowRecord.srcadd)) {
            if (!whiteListHit(flowRecord.device, flowRecord.srcadd)
                    && !whiteListHit(flowRecord.device, flowRecord.dstadd)) {

                flowRecord.posture = -11;
                customerData.addEvent(-11, flowRecord);
            }
        } else if (CCustomerData.ros.allBlacklists.containsKey(flowRecord.dstadd)) {
            if (!whiteListHit(flowRecord.device, flowRecord.dstadd)
                    && !whiteListHit(flowRecord.device, flowRecord.srcadd)) {
                flowRecord.posture = -12;
                customerData.addEvent(-12, flowRecord);
            }
        }

        statstimernow2 = System.nanoTime();
        statstimerBL += statstimernow2 - statstimernow1;

        // The matched groups' own trackers receive the same source, destination and application
        // counts as the device-wide trackers in store().
        if (foundsrctg != null) {
            foundsrctg.spaceSaverSourceIP.offer(flowRecord.srcadd, flowRecord.bytes, flowRecord.packets, flowRecord.now);
            foundsrctg.spaceSaverDstIP.offer(flowRecord.dstadd, flowRecord.bytes, flowRecord.packets, flowRecord.now);
            foundsrctg.spaceSaverAppID.offer(BigInteger.valueOf(flowRecord.appid), flowRecord.bytes, flowRecord.packets, flowRecord.now);
        }

        if (founddsttg != null) {
            founddsttg.spaceSaverSourceIP.offer(flowRecord.srcadd, flowRecord.bytes, flowRecord.packets, flowRecord.now);
            founddsttg.spaceSaverDstIP.offer(flowRecord.dstadd, flowRecord.bytes, flowRecord.packets, flowRecord.now);
            founddsttg.spaceSaverAppID.offer(BigInteger.valueOf(flowRecord.appid), flowRecord.bytes, flowRecord.packets, flowRecord.now);
        }
        statstimernow1 = System.nanoTime();
        statstimerSpaceSaverTG += statstimernow1 - statstimernow2;
        // Profiling runs after posture and appid are final, so the profiler sees them.
        profiler = customerData.profile(flowRecord);
        statstimernow2 = System.nanoTime();
        statstimerProfiler += statstimernow2 - statstimernow1;
        // Requires flags exactly equal to 2, meaning a bare SYN with no other TCP flag, on TCP
        // (protocol 6) with no blacklist posture set.
        if (flowRecord.flags == 2 && flowRecord.posture == 0 && flowRecord.proto == 6) {

            if (!whiteListHit(flowRecord.device, flowRecord.srcadd) //do not check whitelisted
                    && !whiteListHit(flowRecord.device, flowRecord.dstadd)) {

                CCustomerData.ros.synMonitor.updateSyn(flowRecord);
            }
        }
        statstimernow1 = System.nanoTime();

        statstimerSyn += statstimernow1 - statstimernow2;

        // bidirectional records also carry the reverse direction, which is stored as its own flow
        if ((flowRecord.bytes_reverse > 0 || flowRecord.packets_reverse > 0)) {

            // The reverse direction counts as an extra flow toward the device's rate.
            flowCount++;

            // Every directional field is swapped. customerid and engineid are swapped too, because
            // store() packs them as an ordered pair for spaceSaverTGPairs. The reverse record
            // keeps the forward appid and posture and is not run through the blacklist, profiler
            // or server steps.
            CFlowRecord flowRecordReverse = flowRecord.getClone();
            flowRecordReverse.customerid = flowRecord.engineid;
            flowRecordReverse.engineid = flowRecord.customerid;
            flowRecordReverse.srcadd = flowRecord.dstadd;
            flowRecordReverse.dstadd = flowRecord.srcadd;
            flowRecordReverse.srcas = flowRecord.dstas;
            flowRecordReverse.dstas = flowRecord.srcas;
            flowRecordReverse.srcport = flowRecord.dstport;
            flowRecordReverse.dstport = flowRecord.srcport;
            flowRecordReverse.inif = flowRecord.outif;
            flowRecordReverse.outif = flowRecord.inif;
            flowRecordReverse.macsrc = flowRecord.macdst;
            flowRecordReverse.macdst = flowRecord.macsrc;
            // The clone's counters become the reverse counters, so the forward and reverse rows
            // each carry only their own direction.
            flowRecordReverse.bytes = flowRecord.bytes_reverse;
            flowRecordReverse.packets = flowRecord.packets_reverse;
            statstimernow2 = System.nanoTime();
            foundsrctg = trafficGroups.mark(this, flowRecordReverse, true);
            founddsttg = trafficGroups.mark(this, flowRecordReverse, false);

            if (foundsrctg != null) {
                foundsrctg.spaceSaverSourceIP.offer(flowRecordReverse.srcadd, flowRecordReverse.bytes, flowRecordReverse.packets, flowRecordReverse.now);
                foundsrctg.spaceSaverDstIP.offer(flowRecordReverse.dstadd, flowRecordReverse.bytes, flowRecordReverse.packets, flowRecordReverse.now);
                foundsrctg.spaceSaverAppID.offer(BigInteger.valueOf(flowRecordReverse.appid), flowRecordReverse.bytes, flowRecordReverse.packets, flowRecordReverse.now);
            }
            if (founddsttg != null) {
                founddsttg.spaceSaverSourceIP.offer(flowRecordReverse.srcadd, flowRecordReverse.bytes, flowRecordReverse.packets, flowRecordReverse.now);
                founddsttg.spaceSaverDstIP.offer(flowRecordReverse.dstadd, flowRecordReverse.bytes, flowRecordReverse.packets, flowRecordReverse.now);
                founddsttg.spaceSaverAppID.offer(BigInteger.valueOf(flowRecordReverse.appid), flowRecordReverse.bytes, flowRecordReverse.packets, flowRecordReverse.now);
            }
            statstimernow1 = System.nanoTime();

            statstimerSpaceSaverTG += statstimernow1 - statstimernow2;

            // The reverse row is stored before the forward one, and both share the forward
            // record's duplicate flag.
            store(flowRecordReverse, isduplicate);
        }

        store(flowRecord, isduplicate);
    }

    public long getStatstimerSpaceSaver() {
        return statstimerSpaceSaver;
    }

    /**
     * Called when forensics is disabled (storeForensics -2), so rate tracking starts again from
     * scratch: flowsSeen false means the next non-zero period re-arms the stop detector.
     */
    void emptyFlowTotals() {

        firstFlow = 0;
        flowCount = 0;
        droppedReceiver = 0;
        flowsSeen = false;
        flowCount = 0;
    }

    /**
     * Full device description. "attributes" appears only when tags are set.
     */
    public JSONObject toJSON() {
        JSONObject jso = new JSONObject();

        jso.put("ip", CROSUtils.inet_btoa(ip));
        jso.put("display", getDeviceNameDisplay());
        jso.put("sysName", getSysName());

        jso.put("sysDescr", getSysDescr());
        jso.put("sysOID", getSysOID());
        jso.put("sysLocation", getSysLocation());
        jso.put("type", "device");
        jso.put("flowCount", flowCount);
        if (attribs != null && attribs.length > 0) {
            jso.put("attributes", toJSONTags(CCustomerData.categories.get(1)));
        }
        jso.put("visual", visual);

        return jso;
    }

    /**
     * Compact form embedded in search results, trigger payloads and CAM/LLDP lookups.
     */
    public JSONObject toJSONShort() {
        JSONObject jso = new JSONObject();
        jso.put("id", uniquedeviceid);
        jso.put("ip", toIP());
        jso.put("display", getDeviceNameDisplay());
        jso.put("flowCount", flowCount);
        jso.put("type", "device");

        if (attribs != null && attribs.length > 0) {
            jso.put("attributes", toJSONTags(CCustomerData.categories.get(1)));
        }

        return jso;
    }

    /**
     * Prints toJSON regardless of the request or user.
     */
    void processAPIGet(PrintWriter p, JSONObject request, CUser thisUser) {
        p.print(toJSON().toString());
    }

    void clean(long thisMinute, long cleanPeriod) {
    }

    /**
     * Reused by getDateSyslog. Calendar is mutable, so concurrent calls would overwrite each
     * other's time.
     */
    final Calendar calendar = Calendar.getInstance();

    public String getDateSyslog(long t) {
        calendar.setTimeInMillis(t);
        return CROSUtils.formatterSyslog.format(calendar.getTime());

    }

    public final HashMap<BigInteger, CServerCounter> srcServers = new HashMap<>();

    public HashMap<BigInteger, CServerCounter> getSrcServers() {
        return srcServers;
    }

    public HashMap<BigInteger, CServerCounter> getDstServers() {
        return dstServers;
    }

    public final HashMap<BigInteger, CServerCounter> dstServers = new HashMap<>();
    /**
     * Top-N counters of endpoints seen in flows. An endpoint is keyed by address and
     * (protocol*65536 + port), and findServer compares their counts to decide which side is the
     * server.
     */
    CKSpaceSavingServers serverDiscoverySrc = new CKSpaceSavingServers(ROS.serverDiscoveryServers, 10);

    public CKSpaceSavingServers getServerDiscoverySrc() {
        return serverDiscoverySrc;
    }
    CKSpaceSavingServers serverDiscoveryDst = new CKSpaceSavingServers(ROS.serverDiscoveryServers, 10);

    public CKSpaceSavingServers getServerDiscoveryDst() {
        return serverDiscoveryDst;
    }

    long serverSrcFlows, serverDstFlows;
    CKSpaceSavingServerComposite tmpsrccr, tmpdstcr;

    //returns 0 for unknown, 1 for source and 2 for destination
    public int findServer(CKSpaceSavingServerComposite src, CKSpaceSavingServerComposite dst, long now) {

        // Each endpoint is offered to its side's tracker, and the side with the larger returned
        // count is taken as the server: source 40 against destination 3 gives 1. Equal counts,
        // including both zero, give 0, leaving store() to fall back on port rules.
        serverSrcFlows = serverDiscoverySrc.offer(src, now);
        serverDstFlows = serverDiscoveryDst.offer(dst, now);

        if (serverSrcFlows == serverDstFlows) {
            return 0;
        }
        return serverSrcFlows > serverDstFlows ? 1 : 2;

    }

    /**
     * Each aggregate is stored as both key and value, so get() with a freshly built probe record
     * returns the stored aggregate to update.
     */
    public HashMap<CCompositeFlowRecordPTC, CCompositeFlowRecordPTC> thisCompositeFlowCachePTC = new HashMap<>(32, .75f);
    public HashMap<CCompositeFlowRecordZeroMQ, CCompositeFlowRecordZeroMQ> thisCompositeFlowCacheZeroMQ = new HashMap<>(32, .75f);
    public HashMap<CFLowCacheSplunk, CFLowCacheSplunk> thisCompositeFlowCacheSplunk = new HashMap<>(32, .75f);
    /**
     * Assigned the same map object as the live syslog cache after each flush. It is a reference,
     * not a snapshot.
     */
    public HashMap<CFLowCacheSplunk, CFLowCacheSplunk> oldCompositeFlowCacheSplunk;

    public HashMap<CFLowCacheSplunk, CFLowCacheSplunk> getOldCompositeFlowCacheSplunk() {
        return oldCompositeFlowCacheSplunk;
    }

    /**
     * Cumulative since construction and shared by the Kafka and ZeroMQ flushes, so the reduction
     * percentages derived from them cover both caches together.
     */
    long acount = 0;
    long removed = 0;
    Entry<CCompositeFlowRecordPTC, CCompositeFlowRecordPTC> ptcentry;
    CCompositeFlowRecordPTC ptct;
    Iterator<Entry<CCompositeFlowRecordPTC, CCompositeFlowRecordPTC>> ptcit;

    /**
     * Sends every aggregate that started before time: it is formatted into kafkaSendString, queued
     * on the shared Kafka target for ROS.KAFKA_TOPIC_NAME, and removed. The buffer is emptied
     * after each record because getRecord appends to it. The reduction is 100*(1 - records/flows):
     * 50 records covering 200 flows give 75. With both counters zero the float expression is NaN,
     * and the int cast yields 0.
     */
    private void sendPTCFlowCache(HashMap<CCompositeFlowRecordPTC, CCompositeFlowRecordPTC> h, long time) {
        PTCExpiredEntries = h.size();
        PTCExpiredCount = 0;

        ptcit = h.entrySet().iterator();
        while (ptcit.hasNext()) {
            ptcentry = ptcit.next();
            ptct = ptcentry.getValue();
            if (ptct.startTime < time) {
                removed++;
                acount += ptct.flows1to2 + ptct.flows2to1;
                PTCForensicsSent++;
                kafkaTarget.sent++;

                ptct.getRecord(kafkaSendString, ip);
                kafkaTarget.addToSend(new ProducerRecord<String, byte[]>(ROS.KAFKA_TOPIC_NAME, kafkaSendString.toString().getBytes()));
                kafkaSendString.setLength(0);
                ptcit.remove();

            }
        }

        PTCReduction = (int) (100 * (1 - ((float) removed / (float) acount)));
        PTCExpiredCount = acount;
    }
    /**
     * One builder reused for every record. clear() after each record resets it, so offsets from
     * one record are never mixed into the next.
     */
    FlatBufferBuilder builder = new FlatBufferBuilder(0);
    int dev_ipOffset, client_addrOffset, server_addrOffset, userOffset, domainOffset, urlOffset, fweventOffset, fwextcodeOffset, appnameOffset,
            thisrecoffsetid;
    long sendtimethreshold;
    CFLowCacheSplunk t;
    Entry<CCompositeFlowRecordZeroMQ, CCompositeFlowRecordZeroMQ> zmq_entry;
    CCompositeFlowRecordZeroMQ zmq_t;
    Iterator<Entry<CCompositeFlowRecordZeroMQ, CCompositeFlowRecordZeroMQ>> zmq_it;

    /**
     * Serialises every aggregate that started before the cut-off CROSUtils.getModTime(now, window)
     * and hands it, with its start time, to zeromqEndpoint. If the live cache is still over the
     * size limit afterwards, it recurses with half the window: 8000 becomes 4000, 2000, then 1000.
     * From there each call doubles the global limit until the cache fits. The doubled limit is
     * never lowered here, so it stays raised for every device.
     */
    private void sendZEROMQFlowCache(HashMap<CCompositeFlowRecordZeroMQ, CCompositeFlowRecordZeroMQ> h, long now, long window, int source) {
        // A window of 1 s or less doubles the global ZeroMQ cache limit, so the recursion below
        // stops growing the send rate and lets the limit catch up.
        if (window <= 1000) {
            // Example: a limit of 5000 becomes 10000 and stays there.
            CCustomerData.ros.ZEROMQCacheSize *= 2;
        }

        sendtimethreshold = CROSUtils.getModTime(now, window);

        zmq_it = h.entrySet().iterator();
        while (zmq_it.hasNext()) {
            zmq_entry = zmq_it.next();
            zmq_t = zmq_entry.getValue();
            if (zmq_t.startTime < sendtimethreshold) {
                try {
                    removed++;
                    acount += zmq_t.flows1to2 + zmq_t.flows2to1;
                    ZEROMQForensicsSent++;
                    // FlatBuffers needs vectors and strings created before the table that refers
                    // to them, so all offsets are built before createGFRecord.
                    dev_ipOffset = builder.createByteVector(zmq_t.device.toByteArray());
                    client_addrOffset = builder.createByteVector(zmq_t.clientadd.toByteArray());
                    server_addrOffset = builder.createByteVector(zmq_t.serveradd.toByteArray());

                    userOffset = builder.createString(zmq_t.user);
                    domainOffset = builder.createString(zmq_t.domain);
                    urlOffset = builder.createString(zmq_t.url);
                    fweventOffset = builder.createString(zmq_t.fwevent);
                    fwextcodeOffset = builder.createString(zmq_t.fwextcode);
                    appnameOffset = builder.createString(zmq_t.appname);

                    // The argument order must follow the GFRecord schema field order. recordid is
                    // a counter on the shared endpoint, advanced once per record across all
                    // devices.
                    thisrecoffsetid = GFRecord.createGFRecord(builder,
                            CCustomerData.ros.zeromqEndpoint.recordid++,
                            dev_ipOffset,
                            client_addrOffset,
                            server_addrOffset,
                            zmq_t.inif,
                            zmq_t.outif,
                            zmq_t.packets1to2,
                            zmq_t.bytes1to2,
                            zmq_t.duration1to2,
                            zmq_t.packets2to1,
                            zmq_t.bytes2to1,
                            zmq_t.duration2to1,
                            zmq_t.port,
                            zmq_t.flags,
                            zmq_t.proto,
                            zmq_t.tos,
                            userOffset,
                            domainOffset,
                            zmq_t.macsrc,
                            zmq_t.macdst,
                            zmq_t.response1to2,
                            zmq_t.responseCount1to2,
                            zmq_t.flows1to2,
                            zmq_t.response2to1,
                            zmq_t.responseCount2to1,
                            zmq_t.flows2to1,
                            urlOffset,
                            fweventOffset,
                            fwextcodeOffset,
                            zmq_t.startTime,
                            zmq_t.truestartTime,
                            zmq_t.endTime,
                            zmq_t.srcas,
                            zmq_t.dstas,
                            appnameOffset);

                    builder.finish(thisrecoffsetid);

                    byte[][] btoSend = new byte[2][];
                    // sizedByteArray copies out just the finished record. The second element
                    // carries startTime as bytes from CROSUtils.longToByte, next to the payload.
                    btoSend[0] = builder.sizedByteArray();
                    btoSend[1] = CROSUtils.longToByte(zmq_t.startTime);

                    CCustomerData.ros.zeromqEndpoint.addToSend(btoSend, sendtimethreshold);

                } catch (Exception e) {
                    log.warn(e, e.fillInStackTrace());

                }

                // Clearing and removal happen even when serialising threw, so a record that fails
                // to build is logged and dropped rather than retried.
                builder.clear();
                zmq_it.remove();

            }
        }
        // Same formula and NaN behaviour as the Kafka reduction, over the shared cumulative
        // counters.
        ZEROMQReduction = (int) (100 * (1 - ((float) removed / (float) acount)));
        ZEROMQExpiredCount = acount;
        if (thisCompositeFlowCacheZeroMQ.size() > CCustomerData.ros.ZEROMQCacheSize) {
            sendZEROMQFlowCache(thisCompositeFlowCacheZeroMQ, now, window > 1000 ? window / 2 : window, 3);
        }

    }

    public int getZEROMQReduction() {
        return ZEROMQReduction;
    }

    /**
     * Builds one JSON object per aggregate by hand and queues it on the syslog forensics server
     * with addLimited. APP is looked up by protocol*65536 + port: TCP 443 gives 6*65536 + 443 =
     * 393659. PERIOD reports the global syslog expiry duration.
     */
    public void sendSyslogRecordJSON(CFLowCacheSplunk t) {

        sbf.append("{\"DVC_IP\":\"");
        sbf.append(CROSUtils.inet_btoa(ip));
        sbf.append("\"");

        sbf.append(",\"SRC\":\"");
        sbf.append(CROSUtils.inet_btoa(t.srcadd));
        sbf.append("\"");

        sbf.append(",\"DEST\":\"");
        sbf.append(CROSUtils.inet_btoa(t.dstadd));
        sbf.append("\"");

        sbf.append(",\"PKTS\":");
        sbf.append((t.packets));

        sbf.append(",\"BYTES\":");
        sbf.append((t.bytes));

        sbf.append(",\"DST_PORT\":");
        sbf.append((t.port));

        sbf.append(",\"PROTOCOL\":\"");
        sbf.append(CROSUtils.getProtocolName(t.proto));
        sbf.append("\"");

        sbf.append(",\"APP\":\"");
        sbf.append(customerData.getApplicationName(t.proto * (0X10000) + t.port));
        sbf.append("\"");

        sbf.append(",\"SRC_MAC\":\"");
        sbf.append(CROSUtils.longToMac(t.macsrc));
        sbf.append("\"");

        sbf.append(",\"DST_MAC\":\"");
        sbf.append(CROSUtils.longToMac(t.macdst));
        sbf.append("\"");

        sbf.append(",\"DURATION_SUM\":");
        sbf.append((t.duration));

        sbf.append(",\"PERIOD\":");
        sbf.append((CCustomerData.ros.syslogExpireDuration));

        sbf.append(",\"RESPONSE_SUM\":");
        sbf.append((t.response));

        sbf.append(",\"RESPONSE_COUNT\":");
        sbf.append((t.responseCount));

        sbf.append(",\"FLOW_COUNT\":");
        sbf.append((t.flows));

        sbf.append(",\"USER\":\"");
        sbf.append(t.user);
        sbf.append("\"");

        sbf.append(",\"DOMAIN\":\"");
        sbf.append(t.domain);
        sbf.append("\"");

        sbf.append(",\"TGSRC\":\"");
        sbf.append(t.tgsrc);
        sbf.append("\"");

        sbf.append(",\"TGDST\":\"");
        sbf.append(t.tgdest);
        sbf.append("\"");

        sbf.append(",\"FWEVENT\":\"");
        sbf.append(t.fwevent);
        sbf.append("\"");

        sbf.append(",\"FWEXT\":\"");
        sbf.append(t.fwext);
        sbf.append("\"");

        sbf.append(",\"FLAGS\":");
        sbf.append((t.flags));

        sbf.append(",\"TOS\":");
        sbf.append((t.tos));

        sbf.append("}");

        ROS.syslogForensicsServer.myvector.addLimited(sbf.toString());
        sbf.setLength(0);
    }

    /**
     * Same fields as the JSON form, as space-separated KEY=value pairs prefixed by the start time
     * from getDateSyslog and ending in a newline. Text fields are quoted.
     */
    public void sendSyslogRecordText(CFLowCacheSplunk t) {
        sbf.append(getDateSyslog(t.startTime));
        sbf.append(" ");
        sbf.append("DVC_IP=");
        sbf.append(CROSUtils.inet_btoa(ip));
        sbf.append(" ");

        sbf.append("SRC=");
        sbf.append(CROSUtils.inet_btoa(t.srcadd));
        sbf.append(" ");
        sbf.append("DEST=");
        sbf.append(CROSUtils.inet_btoa(t.dstadd));
        sbf.append(" ");
        sbf.append("PKTS=");
        sbf.append((t.packets));
        sbf.append(" ");
        sbf.append("BYTES=");
        sbf.append((t.bytes));
        sbf.append(" ");
        sbf.append("DST_PORT=");
        sbf.append((t.port));
        sbf.append(" ");
        sbf.append("PROTOCOL=");
        sbf.append(CROSUtils.getProtocolName(t.proto));
        sbf.append(" ");
        sbf.append("APP=\"");
        sbf.append(customerData.getApplicationName(t.proto * (0X10000) + t.port));
        sbf.append("\"");
        sbf.append(" ");
        sbf.append("SRC_MAC=");
        sbf.append(CROSUtils.longToMac(t.macsrc));
        sbf.append(" ");
        sbf.append("DST_MAC=");
        sbf.append(CROSUtils.longToMac(t.macdst));
        sbf.append(" ");
        sbf.append("DURATION_SUM=");
        sbf.append((t.duration));
        sbf.append(" ");
        sbf.append("PERIOD=");
        sbf.append((CCustomerData.ros.syslogExpireDuration));
        sbf.append(" ");

        sbf.append("RESPONSE_SUM=");
        sbf.append((t.response));
        sbf.append(" ");

        sbf.append("RESPONSE_COUNT=");
        sbf.append((t.responseCount));
        sbf.append(" ");

        sbf.append("FLOW_COUNT=");
        sbf.append((t.flows));
        sbf.append(" ");

        sbf.append("USER=\"");
        sbf.append(t.user);
        sbf.append("\" ");

        sbf.append("DOMAIN=\"");
        sbf.append(t.domain);
        sbf.append("\" ");

        sbf.append("TGSRC=\"");
        sbf.append(t.tgsrc);
        sbf.append("\" ");

        sbf.append("TGDST=\"");
        sbf.append(t.tgdest);
        sbf.append("\" ");

        sbf.append("FWEVENT=\"");
        sbf.append(t.fwevent);
        sbf.append("\" ");

        sbf.append("FWEXT=\"");
        sbf.append(t.fwext);
        sbf.append("\" ");

        sbf.append("FLAGS=");
        sbf.append((t.flags));
        sbf.append(" ");
        sbf.append("TOS=");
        sbf.append((t.tos));
        sbf.append("\n");
        ROS.syslogForensicsServer.myvector.addLimited(sbf.toString());
        sbf.setLength(0);

    }

    /**
     * Emits and removes every aggregate that started before time, in JSON or text according to the
     * server's doJSON setting. It then moves the cut-off 30 s later and repeats while the live
     * syslog cache is still above splunkCacheSize. When called from store(), the cut-off is now
     * minus splunkExpireDuration, so an oversized cache is trimmed in 30 s steps, up to the
     * present if needed. splunkExpiredCount receives the number of flows emitted.
     */
    public void sendSplunkFlowCache(HashMap<CFLowCacheSplunk, CFLowCacheSplunk> h, long time) {
        splunkExpiredEntries = h.size();
        splunkExpiredCount = 0;

        long acount = 0;
        // keep moving the cut-off forward until the cache is back under its size limit
        do {
            if (ROS.syslogForensicsServer.doJSON) {
                Iterator<Entry<CFLowCacheSplunk, CFLowCacheSplunk>> it = h.entrySet().iterator();
                while (it.hasNext()) {
                    Entry<CFLowCacheSplunk, CFLowCacheSplunk> entry = it.next();
                    t = entry.getValue();
                    if (t.startTime < time) {

                        acount += t.flows;
                        syslogForensicsSent++;
                        syslogForensicsFlows += t.flows;

                        sendSyslogRecordJSON(t);

                        it.remove();
                    }
                }
            } else {
                Iterator<Entry<CFLowCacheSplunk, CFLowCacheSplunk>> it = h.entrySet().iterator();
                while (it.hasNext()) {
                    Entry<CFLowCacheSplunk, CFLowCacheSplunk> entry = it.next();
                    t = entry.getValue();
                    if (t.startTime < time) {

                        acount += t.flows;
                        syslogForensicsSent++;
                        syslogForensicsFlows += t.flows;

                        sendSyslogRecordText(t);

                        it.remove();
                    }
                }

            }

            // Each extra pass releases the next 30 s of aggregates. Once the cut-off passes every
            // start time the map is empty and the loop ends.
            time += 30000;

        } while (thisCompositeFlowCacheSplunk.size() > splunkCacheSize);

        splunkExpiredCount = acount;
    }
    /**
     * Expiry clocks start at construction, so the first time-based flush of each cache comes one
     * full expiry period after the device is created.
     */
    public long lastSplunkExpire = System.currentTimeMillis();
    public long lastPTCExpire = System.currentTimeMillis();
    public long lastZeroMQExpire = System.currentTimeMillis();
    CCompositeFlowRecordPTC tmpcomposite;
    CCompositeFlowRecordZeroMQ tmpcompositeZMQ;
    CFLowCacheSplunk flowCahceSplunk, flowCahceSplunkTemp;

    public long getZEROMQForensicsSent() {
        return ZEROMQForensicsSent;
    }

    public long getZEROMQExpireWindow() {
        return ZEROMQExpireWindow;
    }

    public long getZEROMQExpiredEntries() {
        return ZEROMQExpiredEntries;
    }

    public long getZEROMQExpiredCount() {
        return ZEROMQExpiredCount;
    }

    public long getLastPTCExpire() {
        return lastPTCExpire;
    }
    public long splunkExpireWindow = 0;

    public long getSplunkExpireWindow() {
        return splunkExpireWindow;
    }
    public long splunkExpiredEntries = 0;
    public long splunkExpiredCount = 0;

    public long getSplunkExpiredEntries() {
        return splunkExpiredEntries;
    }
    /**
     * Forensics tables for which a drop alert has already been raised. Cleared by doHourly, so
     * each table alerts at most once an hour.
     */
    HashSet<String> Alerted = new HashSet<>();

    public long getSplunkExpiredCount() {
        return splunkExpiredCount;
    }

    /**
     * Percentage of flows saved by aggregation: 25 records covering 100 flows give 75. Returns 0
     * until both counters are non-zero.
     */
    public int getSplunkReduction() {
        if (syslogForensicsFlows == 0 || syslogForensicsSent == 0) {
            return 0;
        } else {
            return 100 - (int) ((100 * syslogForensicsSent) / syslogForensicsFlows);
        }
    }

    public long getSyslogForensicsFlows() {
        return syslogForensicsFlows;
    }
    /**
     * Defaults only. The constructor replaces both with the global syslog cache size and expiry
     * duration.
     */
    public long splunkCacheSize = 10000;
    public long splunkExpireDuration = 5 * 60 * 1000l;
    public long PTCExpireWindow = 0;
    public long PTCExpiredEntries = 0;
    public long PTCExpiredCount = 0;
    public int PTCReduction = 0;
    public long ZEROMQExpireWindow = 0;
    public long ZEROMQExpiredEntries = 0;
    public long ZEROMQExpiredCount = 0;
    public int ZEROMQReduction = 0;

    long statstimernow3, statstimernow4;

    public int getPTCReduction() {
        return PTCReduction;
    }

    public long getPTCCacheSize() {
        return CCustomerData.ros.PTCCacheSize;
    }

    public long getPTCExpireDuration() {
        return CCustomerData.ros.PTCExpireDuration;
    }

    public long getPTCExpireWindow() {
        return PTCExpireWindow;
    }

    public long getPTCExpiredEntries() {
        return PTCExpiredEntries;
    }

    public long getPTCExpiredCount() {
        return PTCExpiredCount;
    }
    public long maxZMQCacheSize = 0;

    public long getMaxZMQCacheSize() {
        return maxZMQCacheSize;
    }
    /**
     * Reused row buffer, emptied at the start of each forensic row.
     */
    StringBuilder forStorage = new StringBuilder(1500);
    int pos = 0;
    /**
     * Stays "netflow" unless Postgres is in use, in which case each row names its window's table.
     */
    String thisTable = "netflow";

    /**
     * Handles each stored row. It feeds the device and interface top-N trackers, works out which
     * side is the server, merges the flow into the syslog, ZeroMQ and Kafka caches (each flushed
     * by time or size), buffers the tab-separated forensic row, deduplicates into the global
     * flowSec structure and updates the minute summaries. Each stage adds its elapsed nanoseconds
     * to its own timer.
     */
    public void store(CFlowRecord flowRecord, boolean duplicate) {

        statstimernow3 = System.nanoTime();
        spaceSaverSourceIP.offer(flowRecord.srcadd, flowRecord.bytes, flowRecord.packets, flowRecord.now);
        spaceSaverDstIP.offer(flowRecord.dstadd, flowRecord.bytes, flowRecord.packets, flowRecord.now);
        spaceSaverAppID.offer(BigInteger.valueOf(flowRecord.appid), flowRecord.bytes, flowRecord.packets, flowRecord.now);
        // customerid goes in the high 32 bits and engineid in the low 32 bits; the mask stops a
        // negative engineid from filling the high bits. Example: 3 and 7 give 3*4294967296 + 7 =
        // 12884901895.
        spaceSaverTGPairs.offer(BigInteger.valueOf(((long) flowRecord.customerid << 32) | (flowRecord.engineid & 0XFFFFFFFFL)), flowRecord.bytes, flowRecord.packets, flowRecord.now);

        updateInterfaceSavers(flowRecord);

        statstimernow4 = System.nanoTime();

        statstimerSpaceSaver += statstimernow4 - statstimernow3;

        try {
            // The server side is worked out only when at least one consumer of flowRecord.server
            // is configured. Otherwise the field keeps whatever the record carried.
            if (ROS.serverDiscoveryConfigured
                    || ROS.KAFKA_CONFIGURED
                    || ROS.syslogForensicsServer != null || CCustomerData.ros.zeromqEndpoint != null) {
                // Endpoints are keyed as protocol*65536 + port, the same composite used by server
                // discovery and the application-name lookup.
                tmpsrccr = new CKSpaceSavingServerComposite(flowRecord.srcadd, flowRecord.srcport + flowRecord.proto * 0X10000);
                tmpdstcr = new CKSpaceSavingServerComposite(flowRecord.dstadd, flowRecord.dstport + flowRecord.proto * 0X10000);
                flowRecord.server = findServer(tmpsrccr, tmpdstcr, flowRecord.now);
                // Fallback when discovery ties. A source port below 1024 makes the source the
                // server, then a destination port below 1024, then a known application on the
                // source, then on the destination, and otherwise the destination. Example: 51514
                // to 443 gives 2.
                if (flowRecord.server == 0) {
                    if (flowRecord.srcport < 1024) {
                        flowRecord.server = 1;
                    } else if (flowRecord.dstport < 1024) {
                        flowRecord.server = 2;
                    } else if (customerData.standardApplications.applicationNames.containsKey(tmpsrccr.port)) {
                        flowRecord.server = 1;
                    } else if (customerData.standardApplications.applicationNames.containsKey(tmpdstcr.port)) {
                        flowRecord.server = 2;
                    } else {
                        flowRecord.server = 2;
                    }
                }
            }
        } catch (Exception e) {
            log.warn(e, e.fillInStackTrace());
            log.warn("tmpsrccr:" + tmpsrccr);
            log.warn("tmpdstcr:" + tmpdstcr);
            log.warn("flowRecord.server:" + flowRecord.server);
            log.warn("flowRecord.srcport:" + flowRecord.srcport);
            log.warn("flowRecord.dstport:" + flowRecord.dstport);
            log.warn("flowRecord.server:" + flowRecord.server);

            log.warn("ros.zeromqEndpoint:" + CCustomerData.ros.zeromqEndpoint);
            log.warn("ROS.serverDiscoveryConfigured:" + ROS.serverDiscoveryConfigured);
            log.warn(" ROS.KAFKA_CONFIGURED :" + ROS.KAFKA_CONFIGURED);
            log.warn("ROS.syslogForensicsServer:" + ROS.syslogForensicsServer);
            log.warn("customerData.standardApplications.applicationNames:" + customerData.standardApplications);
            log.warn("customerData.standardApplications.applicationNames:" + customerData.standardApplications.applicationNames);
            log.warn("pos " + pos);
        }

        statstimernow3 = System.nanoTime();

        statstimerServerDiscovery += statstimernow3 - statstimernow4;

        if (ROS.syslogForensicsServer != null) {
            try {
                // The expiry test runs only on every 100th counted flow and only when the cache
                // holds something. It fires when the expiry period has passed or the cache exceeds
                // its size. Everything that started more than splunkExpireDuration ago is flushed.
                if (flowCount % 100 == 0 && (!thisCompositeFlowCacheSplunk.isEmpty()) && (flowRecord.now - lastSplunkExpire > splunkExpireDuration || thisCompositeFlowCacheSplunk.size() > splunkCacheSize)) {
                    splunkExpireWindow = flowRecord.now - lastSplunkExpire;

                    sendSplunkFlowCache(thisCompositeFlowCacheSplunk, flowRecord.now - splunkExpireDuration);

                    lastSplunkExpire = flowRecord.now;
                    oldCompositeFlowCacheSplunk = thisCompositeFlowCacheSplunk;
                }

                // A flow whose key is already cached is merged when the cached aggregate's endTime
                // is after this flow's start. Otherwise the old aggregate is emitted immediately
                // and replaced. remove() comes before put() because HashMap.put on an equal key
                // keeps the old key object, and the new aggregate must be both key and value.
                flowCahceSplunk = new CFLowCacheSplunk(flowRecord);
                if (!thisCompositeFlowCacheSplunk.containsKey(flowCahceSplunk)) {
                    thisCompositeFlowCacheSplunk.put(flowCahceSplunk, flowCahceSplunk);
                    flowCahceSplunk.update(flowRecord.bytes, flowRecord.packets, flowRecord.duration, flowRecord.spare);
                } else {
                    flowCahceSplunkTemp = thisCompositeFlowCacheSplunk.get(flowCahceSplunk);
                    if (flowCahceSplunkTemp.endTime > flowRecord.starttime) {
                        flowCahceSplunkTemp.update(flowRecord.bytes, flowRecord.packets, flowRecord.duration, flowRecord.spare);
                    } else {
                        syslogForensicsSent++;
                        syslogForensicsFlows += flowCahceSplunkTemp.flows;
                        if (ROS.syslogForensicsServer.doJSON) {
                            sendSyslogRecordJSON(flowCahceSplunkTemp);
                        } else {
                            sendSyslogRecordText(flowCahceSplunkTemp);
                        }

                        thisCompositeFlowCacheSplunk.remove(flowCahceSplunkTemp);
                        thisCompositeFlowCacheSplunk.put(flowCahceSplunk, flowCahceSplunk);
                        flowCahceSplunk.update(flowRecord.bytes, flowRecord.packets, flowRecord.duration, flowRecord.spare);

                    }

                }
            } catch (Exception e) {
                log.warn(e, e.fillInStackTrace());
            }
        }
        statstimernow4 = System.nanoTime();

        statstimerServerSyslog += statstimernow4 - statstimernow3;

        if ((CCustomerData.ros.zeromqEndpoint != null)) {
            // Triggered by the expiry period passing or the cache exceeding the global limit. The
            // high-water mark is taken before flushing, so it records the largest size reached.
            if ((flowRecord.now - lastZeroMQExpire > CCustomerData.ros.ZEROMQExpireDuration || thisCompositeFlowCacheZeroMQ.size() > CCustomerData.ros.ZEROMQCacheSize)) {
                if (maxZMQCacheSize < thisCompositeFlowCacheZeroMQ.size()) {
                    maxZMQCacheSize = thisCompositeFlowCacheZeroMQ.size();
                }
                ZEROMQExpireWindow = flowRecord.now - lastZeroMQExpire;
                try {
                    // The last argument is 1 for a time-triggered flush and 2 for a size-triggered
                    // one.
                    sendZEROMQFlowCache(thisCompositeFlowCacheZeroMQ, flowRecord.now, CCustomerData.ros.ZEROMQExpireDuration, (flowRecord.now - lastZeroMQExpire > CCustomerData.ros.ZEROMQExpireDuration) ? 1 : 2);
                } catch (Exception e) {
                    log.warn(e, e.fillInStackTrace());
                }
                lastZeroMQExpire = flowRecord.now;

            }
            // The new record is merged into its aggregate after any flush, so it always lands in
            // the cache for the next round. A failing update is logged and the flow's contribution
            // is lost.
            tmpcompositeZMQ = new CCompositeFlowRecordZeroMQ(flowRecord);

            if (!thisCompositeFlowCacheZeroMQ.containsKey(tmpcompositeZMQ)) {
                thisCompositeFlowCacheZeroMQ.put(tmpcompositeZMQ, tmpcompositeZMQ);
                try {
                    tmpcompositeZMQ.update(flowRecord);
                } catch (Exception e) {
                    log.warn(e, e.fillInStackTrace());
                }
            } else {
                tmpcompositeZMQ = thisCompositeFlowCacheZeroMQ.get(tmpcompositeZMQ);
                try {
                    tmpcompositeZMQ.update(flowRecord);
                } catch (Exception e) {
                    log.warn(e, e.fillInStackTrace());
                }
            }
        }
        statstimernow3 = System.nanoTime();

        statstimerServerZeroMQ += statstimernow3 - statstimernow4;

        statstimernow4 = System.nanoTime();
        // Only used when Kafka raw-flow export is enabled. The flush cut-off is
        // CROSUtils.getModTime(now, PTCExpireDuration) rather than now minus the duration.
        if (ROS.KAFKA_CONFIGURED && ROS.KAFKA_RAWFLOW) {
            try {
                if (thisCompositeFlowCachePTC.size() > 0 && (flowRecord.now - lastPTCExpire > CCustomerData.ros.PTCExpireDuration || thisCompositeFlowCachePTC.size() > CCustomerData.ros.PTCCacheSize)) {
                    PTCExpireWindow = flowRecord.now - lastPTCExpire;
                    sendPTCFlowCache(thisCompositeFlowCachePTC, CROSUtils.getModTime(flowRecord.now, CCustomerData.ros.PTCExpireDuration));
                    lastPTCExpire = flowRecord.now;
                }
                tmpcomposite = new CCompositeFlowRecordPTC(flowRecord);
                if (!thisCompositeFlowCachePTC.containsKey(tmpcomposite)) {
                    thisCompositeFlowCachePTC.put(tmpcomposite, tmpcomposite);
                    tmpcomposite.update(flowRecord);
                } else {
                    tmpcomposite = thisCompositeFlowCachePTC.get(tmpcomposite);
                    tmpcomposite.update(flowRecord);
                }
            } catch (Exception e) {
                log.warn(e, e.fillInStackTrace());
            }
        }
        statstimernow3 = System.nanoTime();
        statstimerServerKafka += statstimernow3 - statstimernow4;

        // egress flows are marked in the tos column
        if (flowRecord.egress) {
            // 0x100 lies above the 8-bit ToS byte, so it cannot clash with real ToS bits. It is
            // set after the caches were filled, so only the forensic row and the minute summaries
            // see it, and it stays below the outif bits of the DSCP key.
            flowRecord.tos |= 0x100;
        }
        // Negative settings store no forensic rows; disableForensics uses -2.
        if (storeForensics > -1) {
            // The tab-separated fields must stay in the forensics table's column order, with a
            // newline closing the row.
            forStorage.setLength(0);
            forStorage.append(flowRecord.customerid).append("\t");
            forStorage.append(ip).append("\t");
            forStorage.append(flowRecord.engineid).append("\t");
            forStorage.append(flowRecord.srcadd).append("\t");
            forStorage.append(flowRecord.dstadd).append("\t");
            forStorage.append(flowRecord.nexthop).append("\t");
            forStorage.append(flowRecord.inif).append("\t");
            forStorage.append(flowRecord.outif).append("\t");
            forStorage.append(flowRecord.packets).append("\t");
            forStorage.append(flowRecord.bytes).append("\t");
            forStorage.append(flowRecord.starttime).append("\t");
            forStorage.append(flowRecord.duration).append("\t");
            forStorage.append(flowRecord.srcport).append("\t");
            forStorage.append(flowRecord.dstport).append("\t");
            forStorage.append(flowRecord.flags).append("\t");
            forStorage.append(flowRecord.proto).append("\t");
            forStorage.append(flowRecord.tos).append("\t");
            forStorage.append(flowRecord.appid).append("\t");
            forStorage.append(flowRecord.srcas).append("\t");
            forStorage.append(flowRecord.dstas).append("\t");
            forStorage.append(flowRecord.user).append("\t");
            forStorage.append(flowRecord.domain).append("\t");
            forStorage.append(flowRecord.macsrc).append("\t");
            forStorage.append(flowRecord.macdst).append("\t");
            forStorage.append(flowRecord.posture).append("\t");
            forStorage.append(flowRecord.spare).append("\t");
            forStorage.append(flowRecord.url).append("\t");
            forStorage.append(flowRecord.fwextcode).append("\t");
            forStorage.append(flowRecord.fwevent).append("\t");
            forStorage.append(flowRecord.meta.toString()).append("\n");
            // Table per version, device and window, for example netflowrt_0_9_12_7200000_3600000
            // for a 3,600,000 ms window and a start time of 7,250,000 ms (rounded down to
            // 7,200,000).
            if (ROS.isPostgres) {
                thisTable = "netflowrt_0_" + flowRecord.version + "_" + uniquedeviceid + "_"
                        + (flowRecord.starttime - flowRecord.starttime % getDeviceForensicsWindow()) + "_"
                        + getDeviceForensicsWindow();
            }
            // addLimited returns false when the table's buffer is full. The row is then dropped
            // and counted for the device and globally.
            if (!CCustomerData.ros.databaseManager.getSavedTable(thisTable, null, false, getDeviceForensicsWindow()).myvector
                    .addLimited(forStorage.toString().getBytes())) {
                dbdrops++;
                ROS.dbdrops++;
                String droppedTable = "netflowrt_0_" + flowRecord.version + "_" + uniquedeviceid + "_"
                        + (flowRecord.starttime - flowRecord.starttime % getDeviceForensicsWindow()) + "_"
                        + getDeviceForensicsWindow();
                // alert once per table, and not during the first two minutes after start
                if (System.currentTimeMillis() - CCustomerData.ros.startTime > 120000 && !Alerted.contains(droppedTable)) {
                    Alerted.add(droppedTable);
                    log.warn("Dropping " + droppedTable);
                    ROS.customerData.systemAlert("Dropping flows on table " + droppedTable);
                }
            }
            // Addresses wider than 32 bits are written as "0" in the short address columns, while
            // their full text forms follow at the end. Rows are spread over four CKineticaTarget
            // buckets by device id.
            if (ROS.KINETICA_CONFIGURED) {
                Object[] o = {flowRecord.customerid, CROSUtils.inet_atoi(CROSUtils.inet_btoa(ip)),
                    CROSUtils.inet_btoa(ip), flowRecord.engineid,
                    flowRecord.srcadd.bitLength() < 33 ? CROSUtils.inet_btoa(flowRecord.srcadd) : "0",
                    flowRecord.dstadd.bitLength() < 33 ? CROSUtils.inet_btoa(flowRecord.dstadd) : "0",
                    flowRecord.nexthop.bitLength() < 33 ? CROSUtils.inet_btoa(flowRecord.nexthop) : "0",
                    flowRecord.inif, flowRecord.outif, flowRecord.packets, flowRecord.bytes, flowRecord.starttime,
                    flowRecord.duration, flowRecord.srcport, flowRecord.dstport, flowRecord.flags, flowRecord.proto,
                    flowRecord.tos, flowRecord.appid, flowRecord.srcas, flowRecord.dstas, flowRecord.user,
                    flowRecord.domain, flowRecord.macsrc, flowRecord.macdst, flowRecord.posture, flowRecord.spare,
                    flowRecord.url, flowRecord.fwextcode, flowRecord.fwevent, flowRecord.meta.toString(),
                    CROSUtils.inet_btoa(flowRecord.srcadd), CROSUtils.inet_btoa(flowRecord.dstadd),
                    CROSUtils.inet_btoa(flowRecord.nexthop)};
                CKineticaTarget.addFlows(uniquedeviceid % 4, o);
            }
        }
        // flowsec keeps each address pair once, from the device that reports it first (flowsec_<hour>)
        synchronized (ROS.flowSec) {
            // flowSec is global and shared by every device, so access is serialised on it.
            ROS.flowSec.dedup(flowRecord);
        }
        statstimernow4 = System.nanoTime();
        statstimerStore += statstimernow4 - statstimernow3;
        // Duplicates reach the summaries only when duplicateIgnoreSummaries is off. The minute is
        // the start time rounded down: 125,000 ms gives 120,000.
        if (duplicate) {
            if (!ROS.duplicateIgnoreSummaries) {
                updateSummaries(flowRecord.now, flowRecord.starttime - flowRecord.starttime % 60000, flowRecord);
            }
        } else {
            updateSummaries(flowRecord.now, flowRecord.starttime - flowRecord.starttime % 60000, flowRecord);
        }
        statstimernow3 = System.nanoTime();
        statstimerSummary += statstimernow3 - statstimernow4;
    }

    public HashMap<CCompositeFlowRecordZeroMQ, CCompositeFlowRecordZeroMQ> getThisCompositeFlowCacheZeroMQ() {
        return thisCompositeFlowCacheZeroMQ;
    }

    public HashMap<CCompositeFlowRecordPTC, CCompositeFlowRecordPTC> getThisCompositeFlowCachePTC() {
        return thisCompositeFlowCachePTC;
    }

    public HashMap<CFLowCacheSplunk, CFLowCacheSplunk> getThisCompositeFlowCacheSplunk() {
        return thisCompositeFlowCacheSplunk;
    }

    public long getSplunkExpireDuration() {
        return splunkExpireDuration;
    }

    public long getSplunkCacheSize() {
        return splunkCacheSize;
    }

    /**
     * dscpsummary is keyed by the packed inif/outif/tos key. interfacesForSumamries maps ifindex
     * to minute start to the summary for that minute.
     */
    HashMap<Long, CDSCPSummary> dscpsummary = new HashMap<>();
    HashMap<Integer, HashMap<Long, CInterfaceSummary>> interfacesForSumamries = new HashMap<>();
    long toooldcounter = 0;
    /**
     * Start of the minute whose DSCP totals are currently being gathered.
     */
    long lastDSCPsummary = CROSUtils.getModTime(System.currentTimeMillis(), 60000);
    CDSCPSummary dscpsummarytemp;
    long dscpkey;
    CInterfaceSummary thissummaryin;
    HashMap<Long, CInterfaceSummary> inInterfaces;
    CInterfaceSummary thissummaryout;
    HashMap<Long, CInterfaceSummary> outInterfaces;

    /**
     * Called when a newer minute first appears. Entries with no flows since the last save are
     * removed; the rest are inserted (into a per-period table under Postgres) and cleared for the
     * new minute, so active keys keep their objects.
     */
    private void saveDSCP(long thisflowsminute) {
        Iterator<CDSCPSummary> it = dscpsummary.values().iterator();
        while (it.hasNext()) {
            CDSCPSummary val = it.next();
            if (val.flows == 0) {
                it.remove();
                continue;
            }
            CCustomerData.ros.databaseManager.preparedRunner.addPrepared("insert into summarydscp"
                    + (ROS.isPostgres ? "_" + CROSUtils.getModTime(val.time, ROS.summaryReportPeriod) : "")
                    + " values(?,?,?,?,?,?,?,?) ",
                    new Object[]{ip, val.time, val.inif, val.outif, val.tos, val.bytes, val.pkts, val.flows});
            val.clear(thisflowsminute);
        }
        lastDSCPsummary = thisflowsminute;
    }

    /**
     * Saves and removes every minute bucket at or before the cutoff. Removal happens before
     * saving, so a save that throws still leaves the bucket gone.
     */
    private void saveOldSummaries(HashMap<Long, CInterfaceSummary> summaries, long cutoff) {
        Iterator<Entry<Long, CInterfaceSummary>> it = summaries.entrySet().iterator();
        while (it.hasNext()) {
            Entry<Long, CInterfaceSummary> entry = it.next();
            if (entry.getKey() <= cutoff) {
                CInterfaceSummary oldsummary = entry.getValue();
                it.remove();
                oldsummary.save(CCustomerData.ros.databaseManager);
            }
        }
    }

    /**
     * Updates the DSCP totals and the per-minute in/out totals of both interfaces. Example key:
     * inif 5, outif 7, tos 0x20 gives 5<<32 | 7<<16 | 32 = 21475295264. DSCP totals are recorded
     * even for flows too old for the interface summaries.
     */
    private void updateSummaries(long now, long thisflowsminute, CFlowRecord flowRecord) {
        // key layout: inif in the upper 32 bits, outif above the tos bits
        dscpkey = (long) flowRecord.inif << 32;
        dscpkey |= (long) flowRecord.outif << 16;
        dscpkey |= (long) flowRecord.tos;
        // A flow from a later minute closes the DSCP minute before being added, so DSCP minutes
        // follow arrival order rather than each flow's own start time.
        if (thisflowsminute > lastDSCPsummary) {
            saveDSCP(thisflowsminute);
        }
        if (!dscpsummary.containsKey(dscpkey)) {
            dscpsummarytemp = new CDSCPSummary(flowRecord, thisflowsminute);
            dscpsummary.put(dscpkey, dscpsummarytemp);
        } else {
            dscpsummarytemp = dscpsummary.get(dscpkey);
            dscpsummarytemp.update(flowRecord);
        }
        // interface summaries ignore flows older than two minutes
        if (thisflowsminute < now - 120000) {
            // Too-old flows are logged only on every 1000th occurrence to limit log volume.
            if (toooldcounter % 1000 == 0) {
                log.debug("Too old " + toIP() + " " + thisflowsminute + " " + now + " "
                        + CROSUtils.getDateLong(thisflowsminute));
            }
            toooldcounter++;
            return;
        }
        // Flows stamped in the future are counted in the current minute instead.
        if (thisflowsminute > now) {
            thisflowsminute = CROSUtils.getModTime(now, 60000);
        }
        // The first flow seen on an ifindex creates its minute map. The same structure serves both
        // directions, and the in and out updates choose the counters.
        if (!interfacesForSumamries.containsKey(flowRecord.inif)) {
            inInterfaces = new HashMap<>();
            interfacesForSumamries.put(flowRecord.inif, inInterfaces);
        } else {
            inInterfaces = interfacesForSumamries.get(flowRecord.inif);
        }
        if (!inInterfaces.containsKey(thisflowsminute)) {
            thissummaryin = new CInterfaceSummary(this, flowRecord.inif, thisflowsminute);
            inInterfaces.put(thisflowsminute, thissummaryin);
            // Opening the bucket for minute M saves and drops every bucket for M minus 3 minutes
            // or older. Example: opening 12:05 flushes 12:02 and earlier, so up to three minutes
            // stay open for late flows.
            saveOldSummaries(inInterfaces, thisflowsminute - 180000);
        } else {
            thissummaryin = inInterfaces.get(thisflowsminute);
        }
        // The in-side update takes the whole record, while the out-side update takes only packets
        // and bytes.
        thissummaryin.updateIn(flowRecord);
        if (!interfacesForSumamries.containsKey(flowRecord.outif)) {
            outInterfaces = new HashMap<>();
            interfacesForSumamries.put(flowRecord.outif, outInterfaces);
        } else {
            outInterfaces = interfacesForSumamries.get(flowRecord.outif);
        }
        if (!outInterfaces.containsKey(thisflowsminute)) {
            thissummaryout = new CInterfaceSummary(this, flowRecord.outif, thisflowsminute);
            outInterfaces.put(thisflowsminute, thissummaryout);
            saveOldSummaries(outInterfaces, thisflowsminute - 180000);
        } else {
            thissummaryout = outInterfaces.get(thisflowsminute);
        }
        thissummaryout.updateOut(flowRecord.packets, flowRecord.bytes);
    }

    public HashMap<Integer, CInterfaceSummary> getInterfaceSummaries() {
        return interfaceSummaries;
    }

    /**
     * Customer-defined applications are tried in list order and the first matching profile wins,
     * even over an appid the exporter supplied. A non-zero existing appid is kept next. Only a
     * zero appid falls back to the customer-level lookup.
     */
    public int getAppID(CFlowRecord flowRecord) {
        for (CDefinedApplication p : customerData.definedApplications) {
            if (p.profile.match(flowRecord)) {
                return p.id;
            }
        }
        if (flowRecord.appid == 0) {
            return customerData.getAppID(this, flowRecord);
        }
        return flowRecord.appid;
    }

    /**
     * Keeps tables ready for the current window and the next. With a 3,600,000 ms window at
     * 7,250,000 ms, the first call creates 7,200,000 and 10,800,000 and records 10,800,000.
     * Further calls in that window do nothing. The first call in the next window (t = 10,800,000)
     * creates 14,400,000.
     */
    public CDevice addNetflowVersion(int version, long now) {
        long t = now - now % getDeviceForensicsWindow();
        if (!netflowVersion.containsKey(version)) {
            netflowVersion.put(version, 0L);
            log.debug("addNetflowVersion:" + version + " " + now + " netflow_0_" + version + "_" + uniquedeviceid + "_"
                    + t + "_" + getDeviceForensicsWindow() + " " + this);
            CCustomerData.ros.databaseManager.createTimedForensics(t, getDeviceForensicsWindow(),
                    customerData.customerid, uniquedeviceid, ip, version);
            netflowVersion.put(version, t);
        }
        // make sure the table for the next window exists as well
        if (netflowVersion.get(version) != t + getDeviceForensicsWindow()) {
            log.debug("addNetflowVersion:" + version + " " + now + " " + this);
            CCustomerData.ros.databaseManager.createTimedForensics(t + getDeviceForensicsWindow(),
                    getDeviceForensicsWindow(), customerData.customerid, uniquedeviceid, ip, version);
            netflowVersion.put(version, t + getDeviceForensicsWindow());
        }
        return this;
    }

    public String toIP() {
        return CROSUtils.inet_btoa(ip);
    }

    /**
     * Inserts the device row only when no row exists for this address. The check does not look at
     * the customer id.
     */
    void save() {
        if (CCustomerData.ros.databaseManager.getLongFromDB("select count(*)::bigint from devices where device=?",
                new Object[]{ip}, 0L) == 0) {
            CCustomerData.ros.databaseManager.executePrepared("insert into devices (customerid,uniquedeviceid,device,ip) values ("
                    + customerData.customerid + "," + uniquedeviceid + "," + ip + ",'" + CROSUtils.inet_btoa(ip) + "')",
                    (Object[][]) null);
        }
    }

    /**
     * Columns are read by position from the select list. Admin and oper status start at -1, and
     * loading=true stops each interface being written straight back.
     */
    public void loadInterfaces() {
        Vector v = CCustomerData.ros.databaseManager.getVectorFromDBKW2("select ifindex,ifip,ifmask,name,alias,descr,fixedname,type,speedin,speedout,physaddress,manualspeed,manualalias,manualname,manualdesc,interfacealarmprofile from deviceinterfaces where customerid="
                + customerData.customerid + " and device=" + ip);
        log.warn("Loading " + v.size() + " interfaces for " + this);
        for (int i = 0; i < v.size(); i++) {
            Object[] o = (Object[]) v.elementAt(i);
            addInterfaceFromDB(((Long) o[0]).intValue(), (String) o[5], (String) o[4], (String) o[3],
                    ((Number) o[7]).intValue(), -1, -1, (Long) o[8], (Long) o[9], (Long) o[10], (Boolean) o[11],
                    (Boolean) o[12], (Boolean) o[13], (Boolean) o[14], 0, ((Number) o[15]).intValue(), true);
        }
        log.warn("Loading " + v.size() + " interfaces done for " + this);
    }

    /**
     * Always installs a fresh CInterface, replacing any existing object for that index. Each
     * setter's int result is summed, and the interface is saved only outside loading and when
     * something changed.
     */
    void addInterfaceFromDB(int tifIndex, String tifDescr, String tifAlias, String tifName, int tifType,
            int tifAdminStatus, int tifOperStatus, long tifSpeedIn, long tifSpeedOut, long tifPhysAddress,
            boolean manualspeed, boolean manualalias, boolean manualname, boolean manualdesc, long tifLastChange,
            int interfaceAlarmProfile, boolean loading) {
        CInterface inter = new CInterface(this, tifIndex);
        interfaces.put(tifIndex, inter);
        int changed = inter.setIfAlias(tifAlias, false);
        changed += inter.setIfName(tifName, false);
        changed += inter.setIfDescr(tifDescr, false);
        changed += inter.setIfType(tifType);
        changed += inter.setIfAdminStatus(tifAdminStatus);
        changed += inter.setIfOperStatus(tifOperStatus);
        changed += inter.setIfSpeedIn(tifSpeedIn, false);
        changed += inter.setIfSpeedOut(tifSpeedOut, false);
        changed += inter.setIfPhysAddress(tifPhysAddress);
        changed += inter.setIfManualSpeed(manualspeed);
        changed += inter.setIfManualAlias(manualalias);
        changed += inter.setIfManualName(manualname);
        changed += inter.setIfManualDesc(manualdesc);
        changed += inter.setInterfaceAlarmProfile(interfaceAlarmProfile);
        if (!loading && changed > 0) {
            inter.save(1);
        }
    }

    /**
     * getInterface creates and saves an unseen index first. Manually set alias, name, description
     * and speed are left alone. Only the type, status and physical address results count toward
     * changed, so updates limited to text or speed never trigger save(2) here.
     */
    public void addInterfaceFromSNMP(int tifIndex, String tifDescr, String tifAlias, String tifName, int tifType,
            int tifAdminStatus, int tifOperStatus, long tifSpeedIn, long tifSpeedOut, long tifPhysAddress,
            long tifLastChange, boolean loading) {
        CInterface inter = getInterface(tifIndex);
        int changed = inter.setIfType(tifType);
        // manually set values are not overwritten by polled ones
        if (!inter.manualalias) {
            inter.setIfAlias(tifAlias, true);
        }
        if (!inter.manualname) {
            inter.setIfName(tifName, true);
        }
        if (!inter.manualdesc) {
            inter.setIfDescr(tifDescr, true);
        }
        changed += inter.setIfAdminStatus(tifAdminStatus);
        changed += inter.setIfOperStatus(tifOperStatus);
        if (!inter.manualspeed) {
            inter.setIfSpeedIn(tifSpeedIn, true);
            inter.setIfSpeedOut(tifSpeedOut, true);
        }
        changed += inter.setIfPhysAddress(tifPhysAddress);
        if (!loading && changed > 0) {
            inter.save(2);
        }
    }

    public String getIP() {
        return CROSUtils.inet_btoa(ip);
    }

    /**
     * Fixed at the standard SNMP agent port.
     */
    int getSNMPPort() {
        return 161;
    }

    void setsysDescr(String toString) {
        sysDescr = CROSUtils.cleanText(toString);
    }

    void setsysName(String toString) {
        sysName = CROSUtils.cleanText(toString);
    }

    void getsysUpTime(long toLong) {
        sysUpTime = toLong;
    }

    /**
     * A new sysOID may call for a different probe class, so the probe is re-selected each time it
     * is set.
     */
    void setsysObjectid(String toString) {
        sysOID = toString;
        setSNMPProbe();
    }

    void setsysLocation(String toString) {
        sysLocation = CROSUtils.cleanText(toString);
    }

    /**
     * saveStats asks for a device-row update on the next pass; statsLastSaved enforces the hourly
     * refresh.
     */
    boolean saveStats = true;
    long statsLastSaved = 0;
    /**
     * null means no collection profile is set, and getcollector then picks a global default.
     */
    public JSONObject collector = null;
    /**
     * Collection key to the time it last ran. It is the throttle for every collection, and rescan
     * clears it.
     */
    public HashMap<String, Long> collectorLastSaved = new HashMap<>();

    /**
     * The "collections" array holds CCollectionEntry objects, not JSON objects, so its elements
     * are cast directly.
     */
    public boolean doSNMP() {
        JSONArray a = getcollector().getJSONArray("collections");
        for (int i = 0; i < a.length(); i++) {
            CCollectionEntry thisc = (CCollectionEntry) a.get(i);
            if (thisc.type.equals("snmp")) {
                return true;
            }
        }
        return false;
    }

    public boolean hasCollection(String type, String name) {
        JSONArray a = getcollector().getJSONArray("collections");
        for (int i = 0; i < a.length(); i++) {
            CCollectionEntry thisc = (CCollectionEntry) a.get(i);
            if (thisc.name.equals(name) && thisc.type.equals(type)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Without a profile, a device that has sent flows and has fewer interfaces than the configured
     * limit gets the default collector. Otherwise it gets noIfStats.
     */
    public JSONObject getcollector() {
        if (collector == null) {
            if (flowsSeen && interfaces.size() < CCustomerData.ros.snmpinterfacelimit) {
                return ROS.defaultCollector;
            }
            return ROS.noIfStats;
        }
        return collector;
    }

    /**
     * Runs every interface collection that is due. An entry is skipped while its last run is at or
     * after now minus pollperiod, so with 300,000 and a last run at 1,000,000 it runs again only
     * after 1,300,000. The timestamp is written before the probe call, so a failing probe still
     * waits a full period. Returns the elapsed milliseconds.
     */
    long checkInterfacecollections(long now) {
        JSONArray a = getcollector().getJSONArray("collections");
        long start = System.currentTimeMillis();
        for (int i = 0; i < a.length(); i++) {
            CCollectionEntry thisc = (CCollectionEntry) a.get(i);
            if (thisc.type.equals("snmp")) {
                switch (thisc.calling) {
                    case "getIfOctets":
                        if (collectorLastSaved.containsKey(thisc.key)
                                && collectorLastSaved.get(thisc.key) >= now - thisc.pollperiod) {
                            break;
                        }
                        collectorLastSaved.put(thisc.key, now);
                        getIfOctets(now, thisc);
                        break;
                    case "getIfPackets":
                        if (collectorLastSaved.containsKey(thisc.key)
                                && collectorLastSaved.get(thisc.key) >= now - thisc.pollperiod) {
                            break;
                        }
                        collectorLastSaved.put(thisc.key, now);
                        getIfPackets(now, thisc);
                        break;
                    case "getIfErrors":
                        if (collectorLastSaved.containsKey(thisc.key)
                                && collectorLastSaved.get(thisc.key) >= now - thisc.pollperiod) {
                            break;
                        }
                        collectorLastSaved.put(thisc.key, now);
                        getIfErrors(now, thisc);
                        break;
                    case "getIfState":
                        if (collectorLastSaved.containsKey(thisc.key)
                                && collectorLastSaved.get(thisc.key) >= now - thisc.pollperiod) {
                            break;
                        }
                        collectorLastSaved.put(thisc.key, now);
                        // Interface rows are written right after the state poll, so each row pairs
                        // the latest state with the rate counters gathered earlier.
                        getIfState(now, thisc);
                        saveSNMPInterfaceStats(now);
                        break;
                    default:
                        break;
                }
            }
        }
        return System.currentTimeMillis() - start;
    }

    /**
     * Does nothing for a zero address or when the collector has no SNMP entries. Entries use the
     * same pollperiod throttle as the interface collections.
     */
    public void doSNMPSettings(long now) {
        if (!ip.equals(BigInteger.ZERO) && doSNMP()) {
            boolean laststate = snmpOK;
            // look for a working community at most once an hour
            if ((!snmpOK || snmpCommunity == null || snmpCommunity.length() == 0)
                    && lastSNMPCommunityFind < now - 3600000) {
                // The search is expected to set snmpOK and the community when it finds a working
                // one.
                lastSNMPCommunityFind = now;
                log.debug("findCommunity doSNMPSettings:" + this);
                CSNMPUtils.findCommunity(this, customerData.getSNMPCommunities());
            }
            // A change in reachability forces the device row to be updated this pass.
            if (laststate != snmpOK) {
                saveStats = true;
            }
            if (snmpOK) {
                CRunTimer timer = new CRunTimer("SNMP Response:" + getIP());
                JSONArray a = getcollector().getJSONArray("collections");
                long start = System.currentTimeMillis();
                for (int i = 0; i < a.length(); i++) {
                    // Called once per entry. Later calls in the same pass find keys stamped with
                    // the same now and skip, so each interface collection runs at most once per
                    // pass.
                    long ifcoll = checkInterfacecollections(now);
                    if (ifcoll > 0) {
                        timer.time("done :checkInterfacecollections:" + ifcoll);
                    }
                    CCollectionEntry thisc = (CCollectionEntry) a.get(i);
                    if (thisc.type.equals("snmp")) {
                        switch (thisc.calling) {
                            case "getSystemDetails":
                                if (collectorLastSaved.containsKey(thisc.key)
                                        && collectorLastSaved.get(thisc.key) >= now - thisc.pollperiod) {
                                    break;
                                }
                                collectorLastSaved.put(thisc.key, now);
                                timer.time("before :getSystemDetails");
                                CSNMPUtils.getSystemDetails(this);
                                timer.time("after :getSystemDetails");
                                saveStats = true;
                                break;
                            case "getInterfaceDetails":
                                if (collectorLastSaved.containsKey(thisc.key)
                                        && collectorLastSaved.get(thisc.key) >= now - thisc.pollperiod) {
                                    break;
                                }
                                collectorLastSaved.put(thisc.key, now);
                                timer.time("before :getInterfaceDetails");
                                // The interface walk's result replaces snmpOK, so a failed walk
                                // turns polling off until a later community search succeeds.
                                snmpOK = CSNMPUtils.getInterfaceDetails(this);
                                timer.time("after :getInterfaceDetails");
                                break;
                            case "getInterfaceIPs":
                                if (collectorLastSaved.containsKey(thisc.key)
                                        && collectorLastSaved.get(thisc.key) >= now - thisc.pollperiod) {
                                    break;
                                }
                                collectorLastSaved.put(thisc.key, now);
                                timer.time("before :getInterfaceIPs");
                                CSNMPUtils.getInterfaceIPs(this);
                                timer.time("after :getInterfaceIPs");
                                saveStats = true;
                                break;
                            case "getIPNetToMedia":
                                if (collectorLastSaved.containsKey(thisc.key)
                                        && collectorLastSaved.get(thisc.key) >= now - thisc.pollperiod) {
                                    break;
                                }
                                collectorLastSaved.put(thisc.key, now);
                                timer.time("before :getIPNetToMedia");
                                CSNMPUtils.getIPNetToMedia(this, now);
                                timer.time("after :getIPNetToMedia");
                                break;
                            case "getARP":
                                if (collectorLastSaved.containsKey(thisc.key)
                                        && collectorLastSaved.get(thisc.key) >= now - thisc.pollperiod) {
                                    break;
                                }
                                collectorLastSaved.put(thisc.key, now);
                                timer.time("before :getARP");
                                getARP(now);
                                timer.time("after :getARP:" + arps.size());
                                saveStats = true;
                                break;
                            case "getCompleteCAM":
                                if (collectorLastSaved.containsKey(thisc.key)
                                        && collectorLastSaved.get(thisc.key) >= now - thisc.pollperiod) {
                                    break;
                                }
                                collectorLastSaved.put(thisc.key, now);
                                timer.time("before :getCompleteCAM");
                                getCompleteCAM(now);
                                timer.time("after :getCompleteCAM:");
                                break;
                            case "getVLANs":
                                if (collectorLastSaved.containsKey(thisc.key)
                                        && collectorLastSaved.get(thisc.key) >= now - thisc.pollperiod) {
                                    break;
                                }
                                collectorLastSaved.put(thisc.key, now);
                                timer.time("before :getVLANs");
                                getVLANs(now);
                                timer.time("after :getVLANs:" + vlans.size());
                                break;
                            case "getLLDP":
                                if (collectorLastSaved.containsKey(thisc.key)
                                        && collectorLastSaved.get(thisc.key) >= now - thisc.pollperiod) {
                                    break;
                                }
                                collectorLastSaved.put(thisc.key, now);
                                timer.time("before :getLLDP");
                                CCustomerData.ros.lldpManager.getLLDP(this);
                                timer.time("after :getLLDP:" + lldpEntries.size());
                                break;
                            default:
                                break;
                        }
                    }
                }
                log.debug(timer.end("total:" + (System.currentTimeMillis() - start)));
            }
            // The device row is refreshed when something changed or at least once an hour.
            if (saveStats || System.currentTimeMillis() - statsLastSaved > 3600000) {
                updateStats();
                saveStats = false;
                statsLastSaved = System.currentTimeMillis();
            }
        }
    }

    /**
     * One polling pass. queueWaitTime measures the time since queueWaitStart, which the queuing
     * side sets, and lastPollDuration records how long the pass took.
     */
    @Override
    public void run() {
        isRunning = true;
        long now = System.currentTimeMillis();
        queueWaitTime = now - queueWaitStart;
        getcollector();
        doSNMPSettings(now);
        isRunning = false;
        lastPollDuration = System.currentTimeMillis() - now;
    }

    public long getLastPollDuration() {
        return lastPollDuration;
    }

    public String getLastPollDurationH() {
        return CROSUtils.getTimeDiff(lastPollDuration);
    }

    public String getLastPolledSNMPDetailsH() {
        return CROSUtils.getDate(collectorLastSaved.getOrDefault("", sampleRate));
    }

    public long lastFullRun = 0;

    /**
     * Checked at most every 30 s. The stamp is set even when the answer is false. Returns true
     * when any collection never ran or last ran more than its pollperiod ago, using the same
     * boundary as the throttle.
     */
    public boolean poll(long now) {
        if (lastFullRun > now - 30000) {
            return false;
        }
        lastFullRun = now;
        JSONArray a = getcollector().getJSONArray("collections");
        for (int i = 0; i < a.length(); i++) {
            CCollectionEntry thisc = (CCollectionEntry) a.get(i);
            if (!collectorLastSaved.containsKey(thisc.key)
                    || collectorLastSaved.get(thisc.key) < now - thisc.pollperiod) {
                return true;
            }
        }
        return false;
    }

    /**
     * A non-empty name gives "name (address)". Otherwise a resolved DNS name is used, and failing
     * that the bare address.
     */
    public String getDeviceNameDisplay() {
        if (getName().length() == 0) {
            if (customerData.dnsCache.cache.containsKey(CROSUtils.inet_btoa(ip))
                    && customerData.dnsCache.cache.get(CROSUtils.inet_btoa(ip)).resolved) {
                return customerData.dnsCache.cache.get(CROSUtils.inet_btoa(ip)).name.replace(".domain.local", "");
            }
            return CROSUtils.inet_btoa(ip);
        }
        return getName() + " (" + CROSUtils.inet_btoa(ip) + ")";
    }

    public boolean hasMonitoredServer(String aserverip) {
        return monitoredServers.containsKey(CROSUtils.inet_atob(aserverip));
    }

    public CMonitoredServer getMonitoredServer(String aserverip) {
        return monitoredServers.get(CROSUtils.inet_atob(aserverip));
    }

    /**
     * With no name match, the string's hashCode stands in as the index. It can be negative and may
     * collide with a real index.
     */
    public int getInterfaceIndexByNames(String test) {
        for (CInterface it : interfaces.values()) {
            if (it.matchName(test)) {
                return it.ifindex;
            }
        }
        return test.hashCode();
    }

    public CInterface getInterfaceByNames(String names) {
        Iterator<Entry<Integer, CInterface>> it = interfaces.entrySet().iterator();
        while (it.hasNext()) {
            Entry<Integer, CInterface> entry = it.next();
            if (entry.getValue().matchName(names)) {
                return entry.getValue();
            }
        }
        return null;
    }

    public String getInterfaceNameDisplay(int parseInt, boolean withDevice) {
        if (interfaces.containsKey(parseInt)) {
            CInterface inter = interfaces.get(parseInt);
            if (withDevice) {
                return getDeviceNameDisplay() + "/" + inter.getDisplayName();
            }
            return inter.getDisplayName();
        }
        if (withDevice) {
            return getDeviceNameDisplay() + "/" + parseInt;
        }
        return "" + parseInt;
    }

    public String getVLANNameDisplay(int parseInt, boolean withDevice) {
        if (vlans.containsKey(parseInt)) {
            CVLAN inter = vlans.get(parseInt);
            if (withDevice) {
                return getDeviceNameDisplay() + "/" + inter.getDisplayName();
            }
            return inter.getDisplayName();
        }
        if (withDevice) {
            return getDeviceNameDisplay() + "/" + parseInt;
        }
        return "" + parseInt;
    }

    public String getInterfaceNameDisplayWithDevice(int parseInt) {
        if (interfaces.containsKey(parseInt)) {
            CInterface inter = interfaces.get(parseInt);
            return getDeviceNameDisplay() + "/" + inter.getDisplayName();
        }
        return getDeviceNameDisplay() + "/" + parseInt;
    }

    /**
     * An unseen index from syslog is created with the given name as alias, name and description.
     * Unlike getInterface, it is not saved here.
     */
    public CInterface getInterfaceFromSyslog(int tifIndex, String name) {
        if (interfaces.containsKey(tifIndex)) {
            return interfaces.get(tifIndex);
        }
        CInterface inter = new CInterface(this, tifIndex);
        interfaces.put(tifIndex, inter);
        if (!inter.manualalias) {
            inter.setIfAlias(name, true);
        }
        if (!inter.manualname) {
            inter.setIfName(name, true);
        }
        if (!inter.manualdesc) {
            inter.setIfDescr(name, true);
        }
        return inter;
    }

    public CInterface getExistingInterface(String tifIndex) {
        return getExistingInterface(Integer.parseInt(tifIndex));
    }

    public CInterface getExistingInterface(int tifIndex) {
        if (interfaces.containsKey(tifIndex)) {
            return interfaces.get(tifIndex);
        }
        return null;
    }

    /**
     * Creates and saves an interface the first time an index is referenced, for example by a
     * flow's inif or outif.
     */
    public CInterface getInterface(int tifIndex) {
        if (interfaces.containsKey(tifIndex)) {
            return interfaces.get(tifIndex);
        }
        CInterface inter = new CInterface(this, tifIndex);
        interfaces.put(tifIndex, inter);
        inter.save(3);
        return inter;
    }

    public BigInteger getIp() {
        return ip;
    }

    public BigDecimal getIpBD() {
        return new BigDecimal(ip);
    }

    /**
     * Settings are applied with loading=true, so nothing is written back. The visual layout
     * defaults to an empty object when the device row has none.
     */
    private void loadSettings() {
        Vector v = CCustomerData.ros.databaseManager.getVectorFromDBKW2("select key,settings from customerdevicesettings where customerid="
                + customerData.customerid + " and device=" + ip);
        for (int i = 0; i < v.size(); i++) {
            Object[] o = (Object[]) v.elementAt(i);
            setDeviceSettings((String) o[0], (String) o[1], true);
        }
        visual = new JSONObject(CCustomerData.ros.databaseManager.getStringFromDB("select visual from devices where device="
                + ip, "{}"));
    }

    public void saveVisual() {
        CCustomerData.ros.databaseManager.executePrepared("update devices set visual=? where device=?",
                new Object[]{visual.toString(), ip});
    }

    public JSONObject visual = new JSONObject();
    String arpkey;

    public JSONObject getVisual() {
        return visual;
    }

    public HashMap<String, Long> getStats() {
        return stats;
    }

    public void addStat(String key, long value) {
        stats.put(key, value);
    }

    /**
     * Falls back to the customer's window while no per-device window is set.
     */
    public long getDeviceForensicsWindow() {
        if (forensicsWindow == -1) {
            return customerData.getForensicsWindow();
        }
        return forensicsWindow;
    }

    /**
     * Keeps the MAC's VLAN and the CAM entry's VLAN in step, whichever one is known. The MAC's
     * layer-2 location is saved when the interface has fewer than 5 CAM entries or the MAC has no
     * location, and at most once every 4 hours (14,400,000 ms). A new entry appends a row. A known
     * entry updates its row's lastseen if it was first seen in the current storage window, and
     * otherwise starts a new row with firstSeen now.
     */
    public void addCAM(MyVector saveVector, String id, CCAM thisCam, long now, long thisTimewindow,
            int interfaceCamCount) {
        CMACAddress thisMAC = customerData.getMACAddress(thisCam.mac, false);
        if (thisCam.vlanid != 0) {
            thisMAC.vlan = thisCam.vlanid;
        } else {
            thisCam.vlanid = thisMAC.vlan;
        }
        if ((interfaceCamCount < 5 || thisMAC.lastSeenL2Device == null
                || thisMAC.lastSeenL2Device.equals(BigInteger.ZERO)) && now - thisMAC.lastl2saved > 14400000) {
            thisMAC.lastSeenL2Device = ip;
            thisMAC.lastSeenL2Ifindex = thisCam.ifindex;
            thisMAC.lastSeenL2Time = now;
            thisMAC.saveL2(customerData.customerid, CCustomerData.ros.databaseManager);
        }
        if (!allCams.containsKey(id)) {
            allCams.put(id, thisCam);
            if (!saveVector.addLimited(("0\t" + ip + "\t" + thisCam.mac + "\t" + thisCam.vlanid + "\t" + thisCam.ifindex
                    + "\t" + now + "\t" + now + "\n").getBytes())) {
                ROS.customerData.systemAlert("Dropping rows on table cams");
            }
        } else {
            CCAM thisone = allCams.get(id);
            thisone.touch(now);
            if (CROSUtils.getModTime(thisone.firstSeen, ROS.CAMStoragePeriod) == thisTimewindow) {
                CCustomerData.ros.databaseManager.preparedRunner.addPrepared("update cams"
                        + (ROS.isPostgres ? "_0_" + thisTimewindow : "")
                        + " set lastseen=? where mac=? and vlan=? and ifindex=? and device=?  and firstseen=?",
                        new Object[]{now, thisone.mac, thisone.vlanid, thisone.ifindex, ip, thisone.firstSeen});
            } else {
                thisone.firstSeen = now;
                if (!saveVector.addLimited(("0\t" + ip + "\t" + thisone.mac + "\t" + thisone.vlanid + "\t"
                        + thisone.ifindex + "\t" + thisone.firstSeen + "\t" + thisone.lastSeen + "\n").getBytes())) {
                    ROS.customerData.systemAlert("Dropping rows on table cams");
                }
            }
        }
    }

    /**
     * The "All ARP" trigger fires on every sighting. "New ARP" fires only when the ip_mac_ifindex
     * key is new. Both fire only if their trigger slot is enabled. The key's time is refreshed
     * either way, and the customer-level sighting entry is returned.
     */
    public CMACAddress.CMACSeenEntry addArp(int index, long mac, BigInteger seenip, long time) {
        CMACAddress thisMAC = customerData.getMACAddress(mac, false);
        arpkey = seenip + "_" + mac + "_" + index;
        if (customerData.eventRunnerManager.hasTrigger[23]) {
            JSONObject jso = toJSONShort();
            customerData.eventRunnerManager.addTrigger(time, ROS.triggertypesByName.get("All ARP").intValue(),
                    jso.put("time", time).put("timeH", CROSUtils.getDate(time)).put("mac", mac)
                    .put("macAddress", CROSUtils.longToMac(mac)).put("seenIP", seenip)
                    .put("seenIPAddress", CROSUtils.inet_btoa(seenip)).put("ifindex", index)
                    .put("ifdisplay", getInterfaceNameDisplay(index, false)));
        }
        if (arps.containsKey(arpkey)) {
            arps.put(arpkey, time);
        } else {
            if (customerData.eventRunnerManager.hasTrigger[22]) {
                JSONObject jso = toJSONShort();
                customerData.eventRunnerManager.addTrigger(time, ROS.triggertypesByName.get("New ARP").intValue(),
                        jso.put("time", time).put("timeH", CROSUtils.getDate(time)).put("mac", mac)
                        .put("macAddress", CROSUtils.longToMac(mac)).put("seenIP", seenip)
                        .put("seenIPAddress", CROSUtils.inet_btoa(seenip)).put("ifindex", index)
                        .put("ifdisplay", getInterfaceNameDisplay(index, false)));
            }
            arps.put(arpkey, time);
        }
        return customerData.addArp(seenip, this, 0, index, thisMAC, time);
    }

    void remove() {
        CCustomerData.ros.deviceManager.removeDevice(this);
    }

    private void setUser(CFlowRecord flowRecord) {
    }

    private void showInterfaceSummaryRemaining(String string, HashMap<Long, CInterfaceSummary> summary) {
        if (summary.size() > 2) {
            summary.entrySet()
                    .forEach(entry -> log.debug("showInterfaceSummaryRemaining:" + string + " "
                    + entry.getValue().ifindex + " " + entry.getKey() + " " + CROSUtils.getDate(entry.getValue().time)
                    + " " + entry.getValue().time + " " + entry.getValue().bytesin + " " + entry.getValue().bytesout));
        }
    }

    /**
     * Saves only when the window differs from the effective one, so the customer default is not
     * copied into every device's settings.
     */
    void saveDeviceForensicsWindow(long forensicsWindow) {
        if (getDeviceForensicsWindow() != forensicsWindow) {
            setDeviceSettings("forensicsWindow", forensicsWindow + "", false);
        }
    }

    /**
     * Outside loading, the setting row is inserted or updated depending on a count query, and the
     * value is then applied. Numeric settings throw NumberFormatException on malformed values.
     * storeForensics -2 also resets the flow totals. A new forensicsWindow creates version-5
     * tables for the current and next windows when flows were counted in this period: 3,600,000 at
     * 7,250,000 ms gives tables at 7,200,000 and 10,800,000.
     */
    public void setDeviceSettings(String key, String value, boolean loading) {
        if (!loading) {
            if (CCustomerData.ros.databaseManager.getLongFromDB("select count(*)::bigint from customerdevicesettings where customerid=? and device=? and key=?",
                    new Object[]{customerData.customerid, ip, key}, 0L) == 0) {
                CCustomerData.ros.databaseManager.executePrepared("insert into customerdevicesettings (customerid,device,key,settings) values (?,?,?,?)",
                        new Object[]{customerData.customerid, ip, key, value});
            } else {
                CCustomerData.ros.databaseManager.executePrepared("update customerdevicesettings set settings=? where customerid=? and device=? and key=?",
                        new Object[]{value, customerData.customerid, ip, key});
            }
        }
        switch (key) {
            case "allowedseenips":
                log.warn("Saving device setting " + key + " " + value + " " + this);
                break;
            case "alloweddiskstorage":
                dsp.gigsallowed = Integer.parseInt(value);
                log.warn("Saving device setting " + key + " " + value + " " + this);
                break;
            case "collectionProfile":
                collector = customerData.getRos().getCollector(this, value);
                log.warn("Saving device setting " + key + " " + value + " " + this);
                break;
            case "storeForensics":
                storeForensics = Integer.parseInt(value);
                disabledReason = "";
                if (storeForensics == -2) {
                    emptyFlowTotals();
                }
                log.warn("Saving device setting " + key + " " + value + " " + this);
                break;
            case "doSeenUser":
                doSeenUser = value.toLowerCase().equals("true");
                log.warn("Saving device setting " + key + " " + value + " " + this);
                break;
            case "sampleRate":
                sampleRate = Long.parseLong(value);
                log.warn("Saving device setting " + key + " " + value + " " + this);
                break;
            case "forensicsWindow":
                if (forensicsWindow != Long.parseLong(value)) {
                    long t = System.currentTimeMillis();
                    t -= t % Long.parseLong(value);
                    if (flowCount > 0) {
                        CCustomerData.ros.databaseManager.createTimedForensics(t, Long.parseLong(value),
                                customerData.customerid, uniquedeviceid, ip, 5);
                        CCustomerData.ros.databaseManager.createTimedForensics(t + Long.parseLong(value),
                                Long.parseLong(value), customerData.customerid, uniquedeviceid, ip, 5);
                        // Records the current window start, so addNetflowVersion sees the next
                        // window is not marked ready and confirms it.
                        netflowVersion.put(5, t);
                    }
                    forensicsWindow = Long.parseLong(value);
                }
                break;
            default:
                break;
        }
    }

    /**
     * "name" goes to the display name; every other key is stored and applied as a device setting.
     */
    void saveSetting(String setting, String value) {
        if (setting.equals("name")) {
            setName(CROSUtils.cleanText(value));
        } else {
            log.debug("saveSetting:" + setting + " " + value);
            setDeviceSettings(setting, value, false);
        }
    }

    /**
     * Writes the JSON by hand, with commas between interfaces. An ifindex of -1 lists all of them.
     */
    void processInterfaceList(PrintWriter p, JSONObject request, CUser thisUser, int ifindex) {
        Iterator<Entry<Integer, CInterface>> it = interfaces.entrySet().iterator();
        p.print("{");
        p.print("\"interfaces\":[");
        boolean first = true;
        while (it.hasNext()) {
            Entry<Integer, CInterface> entry = it.next();
            if (ifindex != -1 && entry.getValue().ifindex != ifindex) {
                continue;
            }
            if (!first) {
                p.print(",");
            } else {
                first = false;
            }
            p.print(entry.getValue().toJSON(false));
        }
        p.print("]");
        p.print("}");
    }

    void searchInterface(String search, JSONArray v) {
        Iterator<Entry<Integer, CInterface>> it = interfaces.entrySet().iterator();
        while (it.hasNext()) {
            Entry<Integer, CInterface> entry = it.next();
            entry.getValue().search(search, v);
        }
    }

    public CInterface addInterfaceIPFromSNMP(BigInteger address, BigInteger mask, int index) {
        CInterface in = getInterface(index);
        in.addInterfaceIP(address, mask);
        return in;
    }

    /**
     * True for the device address itself or any address configured on one of its interfaces.
     */
    boolean hasIP(BigInteger address) {
        if (ip.equals(address)) {
            return true;
        }
        Iterator<Entry<Integer, CInterface>> it = interfaces.entrySet().iterator();
        while (it.hasNext()) {
            Entry<Integer, CInterface> entry = it.next();
            if (entry.getValue().hasIP(address)) {
                return true;
            }
        }
        return false;
    }

    JSONObject getCallHomeStats() {
        JSONObject jso = new JSONObject();
        jso.put("id", uniquedeviceid);
        jso.put("interfaces", interfaces.size());
        jso.put("flowsPerSecond", flowsPerSecond());
        jso.put("storedMB", getDsp().getMegCount());
        return jso;
    }

    /**
     * Except when thisHour is 0, the forensics window is recalculated from the current flow rate.
     * Clearing Alerted lets each dropping table alert again this hour.
     */
    void doHourly(long thisHour, long l) {
        if (thisHour != 0) {
            setDeviceSettings("forensicsWindow", "" + CROSUtils.forensicsPeriod((int) flowsPerSecond()), false);
        }
        Alerted.clear();
    }

    /**
     * Writes the device summary columns in one statement keyed by the device address. flows holds
     * the current period's count.
     */
    public void updateStats() {
        CCustomerData.ros.databaseManager.executePrepared("update devices set interfaces=?,sysdescr=?,syslocation=?,sysobjectid=?,sysname=?,snmpstate=?,flowspers=?,flows=?,arps=?,cams=?,lldps=?, storedmb=?, statssaved=? where device=? ",
                new Object[]{interfaces.size(), sysDescr, sysLocation, sysOID, sysName,
                    snmpOK, flowsPerSecond(), flowCount,
                    arps.size(), allCams.size(), lldpEntries.size(),
                    getDsp().getMegCount(), System.currentTimeMillis(), ip});
    }

    /**
     * True when any whitelist entry matches this device and address.
     */
    private boolean whiteListHit(CDevice device, BigInteger address) {
        return CCustomerData.ros.whitelist.entrySet().stream()
                .anyMatch(entry -> entry.getValue().match(device, address));
    }

    /**
     * Creates the VLAN on first sight and afterwards updates its interface, name, state and type.
     */
    public void addVLAN(int type, int ifindex, int vlanid, String name, int state, long now) {
        if (!vlans.containsKey(vlanid)) {
            vlans.put(vlanid, new CVLAN(vlanid, vlanid, ifindex, name, state, type, now));
        } else {
            vlans.get(vlanid).update(ifindex, name, state, type, now);
        }
    }

    /**
     * Compares raw MAC values and adds a result for every CAM entry on this device holding that
     * MAC, with interface and VLAN details when known.
     */
    void searchCAM(JSONArray v, CMACAddress mac) {
        Enumeration<CCAM> e = allCams.elements();
        while (e.hasMoreElements()) {
            CCAM c = e.nextElement();
            if (c.mac == mac.macAddress) {
                JSONObject jso = new JSONObject();
                jso.put("id", mac.macAddress);
                jso.put("type", "cam");
                jso.put("macAddress", mac.macToH());
                jso.put("device", toJSONShort());
                if (interfaces.containsKey(c.ifindex)) {
                    jso.put("interface", interfaces.get(c.ifindex).toJSON());
                }
                if (vlans.containsKey(c.vlanid)) {
                    jso.put("vlan", vlans.get(c.vlanid).toJSON());
                }
                v.put(jso);
            }
        }
    }

    /**
     * Removing entries during forEach is allowed on a ConcurrentHashMap, whose iteration is weakly
     * consistent.
     */
    public void clearOldCams(long allowed) {
        allCams.forEach((key, value) -> {
            if (value.lastSeen < allowed) {
                allCams.remove(key);
            }
        });
    }

    public long getCamCount(int ifindex) {
        long count = 0;
        Enumeration<CCAM> e = allCams.elements();
        while (e.hasMoreElements()) {
            CCAM c = e.nextElement();
            if (c.ifindex == ifindex) {
                count++;
            }
        }
        return count;
    }

    /**
     * Registers the firewall event text under this appid both in the device map and in the global
     * event-to-appid map.
     */
    public void addNBARAppIDForFWEvent(long appid, String string) {
        nbarappids.put(appid, customerData.addFWEvent(string));
        fweventidtoappid.put(appid, ROS.customerData.addFWEventToAppid(string));
    }

    public HashMap<Long, Integer> fweventidtoappid = new HashMap<>();

    public int getAppIDNBAROptions(long toUInt) {
        return nbarappids.getOrDefault(toUInt, 0);
    }

    boolean isCisco() {
        return sysOID.startsWith("1.3.6.1.4.1.9.");
    }

    /**
     * Returns false when the entry is new and stored, and true when an existing entry was
     * refreshed with the new lastseen.
     */
    public boolean addLLDP(CLLDPEntryBase ccdpipEntry) {
        if (!lldpEntries.containsKey(ccdpipEntry.getKey())) {
            lldpEntries.put(ccdpipEntry.getKey(), ccdpipEntry);
            return false;
        }
        lldpEntries.get(ccdpipEntry.getKey()).touch(ccdpipEntry.lastseen);
        return true;
    }

    /**
     * Adds every entry whose own match() accepts the request.
     */
    void getLLDPJson(JSONArray jsa, JSONObject request) {
        Enumeration<CLLDPEntryBase> e = lldpEntries.elements();
        while (e.hasMoreElements()) {
            CLLDPEntryBase entry = e.nextElement();
            if (entry.match(request)) {
                jsa.put(entry.toJSON());
            }
        }
    }

    /**
     * Exact string match on the peer address.
     */
    void searchLLDPForIP(String search, JSONArray jsa) {
        Enumeration<CLLDPEntryBase> e = lldpEntries.elements();
        while (e.hasMoreElements()) {
            CLLDPEntryBase entry = e.nextElement();
            if (entry.getPeerAddress().equals(search)) {
                JSONObject jso = entry.toJSON();
                jso.put("device", toJSONShort());
                jso.put("type", "lldp");
                jsa.put(jso);
            }
        }
    }

    /**
     * Peer name and platform are lowercased before the contains test, so the search text must
     * already be lowercase to match.
     */
    void searchLLDPForNonIP(String search, JSONArray jsa) {
        Enumeration<CLLDPEntryBase> e = lldpEntries.elements();
        while (e.hasMoreElements()) {
            CLLDPEntryBase entry = e.nextElement();
            if (!entry.getPeerName().toLowerCase().contains(search)
                    && !entry.getPlatform().toLowerCase().contains(search)) {
                continue;
            }
            JSONObject jso = entry.toJSON();
            jso.put("device", toJSONShort());
            jso.put("type", "lldp");
            jsa.put(jso);
        }
    }

    /**
     * Starts as CiscoProbes until a sysOID selects a different probe class.
     */
    CSNMPProbeBase snmpProbe = new CiscoProbes();

    /**
     * Looks up the probe class name for the sysOID and instantiates it by reflection, skipping the
     * work when it is already in use. If loading fails, the error is logged and the previous probe
     * stays in place.
     */
    public void setSNMPProbe() {
        if (sysOID != null) {
            if (snmpProbe.getClass().getName().equals(CCustomerData.ros.deviceManager.getOIDPoller(sysOID))) {
                return;
            }
            try {
                log.debug("before setSNMPProbe:" + CCustomerData.ros.deviceManager.getOIDPoller(sysOID) + " "
                        + getIP() + " currently:" + snmpProbe.getClass().getName());
                snmpProbe = (CSNMPProbeBase) Class.forName(CCustomerData.ros.deviceManager.getOIDPoller(sysOID))
                        .newInstance();
                log.debug("after setSNMPProbe:" + CCustomerData.ros.deviceManager.getOIDPoller(sysOID) + " " + getIP()
                        + " " + snmpProbe.getClass().getName());
            } catch (ClassNotFoundException | IllegalAccessException | InstantiationException ex) {
                log.warn(ex, ex.fillInStackTrace());
            }
        }
    }

    /**
     * Probe failures are logged here and not passed on, so one failing collection does not stop
     * the rest of the polling pass.
     */
    public void getIfOctets(long now, CCollectionEntry thisc) {
        try {
            snmpProbe.getIfOctets(this, now, thisc);
        } catch (Exception ex) {
            log.warn(ex, ex.fillInStackTrace());
        }
    }

    public void getIfPackets(long now, CCollectionEntry thisc) {
        try {
            snmpProbe.getIfPackets(this, now, thisc);
        } catch (Exception ex) {
            log.warn(ex, ex.fillInStackTrace());
        }
    }

    public void getIfErrors(long now, CCollectionEntry thisc) {
        try {
            snmpProbe.getIfErrors(this, now, thisc);
        } catch (Exception ex) {
            log.warn(ex, ex.fillInStackTrace());
        }
    }

    public void getIfState(long now, CCollectionEntry thisc) {
        try {
            snmpProbe.getIfState(this, now, thisc);
        } catch (Exception ex) {
            log.warn(ex, ex.fillInStackTrace());
        }
    }

    public void getARP(long now) {
        try {
            snmpProbe.getArp(this, -1, now);
        } catch (Exception ex) {
            log.warn(ex + " " + snmpProbe + " " + this, ex.fillInStackTrace());
        }
    }

    public CSNMPProbeBase getSnmpProbe() {
        return snmpProbe;
    }

    public void getCompleteCAM(long now) {
        try {
            snmpProbe.getCompleteCAM(this, now);
        } catch (Exception ex) {
            log.warn(ex, ex.fillInStackTrace());
        }
    }

    public void getVLANs(long now) {
        try {
            snmpProbe.getVLANs(this, now);
        } catch (Exception ex) {
            log.warn(ex, ex.fillInStackTrace());
        }
    }

    /**
     * CAM entries are filtered by ifindex unless it is -1. ARP entries recorded with index -1 are
     * always included; other ARP entries only when their index equals ifindex.
     */
    JSONObject getConnections(int ifindex) {
        JSONObject jso = new JSONObject();
        jso.put("id", uniquedeviceid);
        jso.put("ip", CROSUtils.inet_btoa(ip));
        jso.put("display", getDeviceNameDisplay());
        jso.put("type", "device");
        JSONArray connections = new JSONArray();
        Enumeration<CCAM> e = allCams.elements();
        while (e.hasMoreElements()) {
            CCAM c = e.nextElement();
            if (ifindex != -1 && c.ifindex != ifindex) {
                continue;
            }
            connections.put(getCamConnection(c));
        }
        // arp keys are ip_mac_ifindex
        Enumeration<String> e1 = arps.keys();
        while (e1.hasMoreElements()) {
            String c = e1.nextElement();
            // Parts are address, MAC and ifindex, in the order addArp builds the key.
            String[] d = c.split("_");
            int thisifindex = Integer.parseInt(d[2]);
            if (thisifindex != -1 && thisifindex != ifindex) {
                continue;
            }
            connections.put(getARPConnection(d, arps.get(c)));
        }
        jso.put("connections", connections);
        return jso;
    }

    private JSONObject getCamConnection(CCAM c) {
        JSONObject jso = new JSONObject();
        jso.put("macAddress", CROSUtils.longToMac(c.mac));
        jso.put("l3macvendor", CROSUtils.getMacVendor(c.mac));
        if (ROS.customerData.allMACs.containsKey(c.mac)) {
            CMACAddress amac = ROS.customerData.allMACs.get(c.mac);
            if (amac.lastSeenip != null && !amac.lastSeenip.equals(BigInteger.ZERO)) {
                jso.put("ip", CROSUtils.inet_btoa(amac.lastSeenip));
                jso.put("lastSeenTime", amac.lastSeenL3Time);
                if (ROS.customerData.usersToIP.containsKey(amac.lastSeenip)) {
                    jso.put("lastSeenUser", ROS.customerData.usersToIP.get(amac.lastSeenip).toJSON());
                }
            }
        }
        if (interfaces.containsKey(c.ifindex)) {
            jso.put("interface", interfaces.get(c.ifindex).toJSONShort());
        }
        jso.put("ifindex", c.ifindex);
        jso.put("vlanid", c.vlanid);
        if (vlans.containsKey(c.vlanid)) {
            jso.put("vlan", vlans.get(c.vlanid).toJSON());
        }
        return jso;
    }

    /**
     * The address part is parsed as a decimal BigInteger and is omitted when zero. ARP connections
     * are always reported on VLAN 0.
     */
    private JSONObject getARPConnection(String[] d, long lastseenip) {
        JSONObject jso = new JSONObject();
        long mac = Long.parseLong(d[1]);
        int ifindex = Integer.parseInt(d[2]);
        BigInteger tip = new BigInteger(d[0]);
        jso.put("macAddress", CROSUtils.longToMac(mac));
        jso.put("l3macvendor", CROSUtils.getMacVendor(mac));
        if (!tip.equals(BigInteger.ZERO)) {
            jso.put("ip", CROSUtils.inet_btoa(tip));
            jso.put("lastSeenTime", lastseenip);
            if (ROS.customerData.usersToIP.containsKey(tip)) {
                jso.put("lastSeenUser", ROS.customerData.usersToIP.get(tip).toJSON());
            }
        }
        if (interfaces.containsKey(ifindex)) {
            jso.put("interface", interfaces.get(ifindex).toJSONShort());
        }
        jso.put("ifindex", ifindex);
        jso.put("vlanid", 0);
        if (vlans.containsKey(0)) {
            jso.put("vlan", vlans.get(0).toJSON());
        }
        return jso;
    }

    /**
     * Returns only interfaces that have at least one interface address.
     */
    JSONArray getInterfaceIPsJSON() {
        JSONArray interfacesj = new JSONArray();
        for (CInterface anint : interfaces.values().toArray(new CInterface[0])) {
            if (anint.interfaceIPs.size() > 0) {
                interfacesj.put(anint.toJSON(false));
            }
        }
        return interfacesj;
    }

    /**
     * Writes the tab-separated record to the debug log for a single fixed device address only.
     */
    public void showFlowRecord(CFlowRecord flowRecord, int i) {
        if (getIP().equals("10.2.0.40")) {
            log.debug(i + " flows:" + customerData.customerid + "\t" + ip + "\t" + flowRecord.engineid + "\t"
                    + flowRecord.srcadd + "\t" + flowRecord.dstadd + "\t" + flowRecord.nexthop + "\t" + flowRecord.inif
                    + "\t" + flowRecord.outif + "\t" + flowRecord.packets + "\t" + flowRecord.bytes + "\t"
                    + flowRecord.starttime + "\t" + flowRecord.duration + "\t" + flowRecord.srcport + "\t"
                    + flowRecord.dstport + "\t" + flowRecord.flags + "\t" + flowRecord.proto + "\t" + flowRecord.tos
                    + "\t" + flowRecord.appid + "\t" + flowRecord.srcas + "\t" + flowRecord.dstas + "\t"
                    + flowRecord.user + "\t" + flowRecord.domain + "\t" + flowRecord.macsrc + "\t" + flowRecord.macdst
                    + "\t" + flowRecord.posture + "\t" + flowRecord.spare + "\t" + flowRecord.url + "\t"
                    + flowRecord.fwextcode + "\t" + flowRecord.fwevent + "\n");
        }
    }

    /**
     * The reason is set after setDeviceSettings, because applying storeForensics clears
     * disabledReason. Setting -2 also persists the change and resets the flow totals, and a
     * device-disabled event row is buffered.
     */
    void disableForensics(String reason) {
        CCustomerData.ros.getLicense().disabledDevices = true;
        log.warn("Disabling forensics on " + this + " " + reason);
        setDeviceSettings("storeForensics", "-2", false);
        disabledReason = reason;
        long now = System.currentTimeMillis();
        addEvent("events" + (ROS.isPostgres ? "_" + (now - now % ROS.eventsWindow) : "")
                + "(customerid,device,firstseen,eventtype,eventsrctype,eventsrc,message,datatype,data,datasource,category,confidence,severity,target)",
                null, false, ROS.eventsWindow,
                "0\t" + ip + "\t" + now + "\t" + -203 + "\t" + 12 + "\t" + getIP() + "\tDisabling for " + reason
                + " " + getIP() + "(" + getName() + ")\t1\t{}",
                "\tDevice Disabled\tDevice Disabled\t100\t10\t" + getIP() + "\n");
    }

    /**
     * Buffers one event row. If the table's buffer is full the row is dropped and a system alert
     * is raised.
     */
    private void addEvent(String savedTableName, String createStatement, boolean unlimited, long maxAge, String rowStart,
            String rowEnd) {
        if (!CCustomerData.ros.databaseManager.getSavedTable(savedTableName, createStatement, unlimited, maxAge).myvector
                .addLimited((rowStart + rowEnd).getBytes())) {
            customerData.systemAlert("Dropping rows on table " + savedTableName);
        }
    }

    public String disabledReason = "";
    private static final String insertcmd = " (device ,ifindex , firstseen , bpsin , bpsout , pktsin , pktsout , errorsin , errorsout,status,duration,pctin,pctout ) values (?,?,?,?,?,?,?,?,?,?,?,?,?)";

    public String getDisabledReason() {
        return disabledReason;
    }

    /**
     * Creates the interface object if needed without saving it, then passes the sample to its
     * stats handling.
     */
    public void updateIfStats(int ifIndex, String type, boolean dodiff, boolean dopersecond, boolean onlygreater,
            long time, long[] data, CCollectionEntry thisc) {
        if (!interfaces.containsKey(ifIndex)) {
            interfaces.put(ifIndex, new CInterface(this, ifIndex));
        }
        interfaces.get(ifIndex).updateStats(type, dodiff, dopersecond, onlygreater, time, data, thisc);
    }

    /**
     * savestats is incremented on every call, so an interface is written only from the call after
     * it passes 1. All four stat sets must exist. Status packs the two state values as state[0] |
     * state[1]<<4 (1 and 2 give 33). Utilisation is 100*bps/speed: 250,000,000 on 1,000,000,000
     * gives 25. Under Postgres the table is chosen per day from the last update time.
     */
    private void saveSNMPInterfaceStats(long now) {
        for (CInterface inter : interfaces.values()) {
            if (inter.savestats > 1 && inter.ifStatsBps != null && inter.ifStatsPkts != null
                    && inter.ifStatsErrors != null && inter.ifStatsState != null) {
                // utilisation percentages need a known speed
                if (inter.speedIn != 0 && inter.speedOut != 0) {
                    // Both speeds must be non-zero before dividing. Only this branch updates
                    // capacity; the other writes 0 percentages.
                    CCustomerData.ros.databaseManager.preparedRunner.addPrepared("insert into interfacestats"
                            + (ROS.isPostgres ? "_" + CROSUtils.getModTime(inter.ifStatsBps.lastUpdated, 86400000) : "")
                            + " (device ,ifindex , firstseen , bpsin , bpsout , pktsin , pktsout , errorsin , errorsout,status,duration,pctin,pctout ) values (?,?,?,?,?,?,?,?,?,?,?,?,?)",
                            new Object[]{ip, inter.ifindex, inter.ifStatsBps.lastUpdated, inter.ifStatsBps.current[0],
                                inter.ifStatsBps.current[1], inter.ifStatsPkts.current[0], inter.ifStatsPkts.current[1],
                                inter.ifStatsErrors.current[0], inter.ifStatsErrors.current[1],
                                inter.ifStatsState.current[0] | inter.ifStatsState.current[1] << 4,
                                inter.ifStats.duration / 1000, 100 * inter.ifStatsBps.current[0] / inter.speedIn,
                                100 * inter.ifStatsBps.current[1] / inter.speedOut});
                    inter.updateCapacity(CCustomerData.ros.databaseManager, now, true,
                            100 * inter.ifStatsBps.current[0] / inter.speedIn,
                            100 * inter.ifStatsBps.current[1] / inter.speedOut);
                } else {
                    CCustomerData.ros.databaseManager.preparedRunner.addPrepared("insert into interfacestats"
                            + (ROS.isPostgres ? "_" + CROSUtils.getModTime(inter.ifStatsBps.lastUpdated, 86400000) : "")
                            + " (device ,ifindex , firstseen , bpsin , bpsout , pktsin , pktsout , errorsin , errorsout,status,duration,pctin,pctout ) values (?,?,?,?,?,?,?,?,?,?,?,?,?)",
                            new Object[]{ip, inter.ifindex, inter.ifStatsBps.lastUpdated, inter.ifStatsBps.current[0],
                                inter.ifStatsBps.current[1], inter.ifStatsPkts.current[0], inter.ifStatsPkts.current[1],
                                inter.ifStatsErrors.current[0], inter.ifStatsErrors.current[1],
                                inter.ifStatsState.current[0] | inter.ifStatsState.current[1] << 4,
                                inter.ifStats.duration / 1000, 0, 0});
                }
            }
            inter.savestats++;
        }
    }

    /**
     * Looking the interfaces up through getInterface means an interface first seen in a flow is
     * created and saved before its summaries are updated.
     */
    private void updateInterfaceSavers(CFlowRecord flowRecord) {
        CInterface intin = getInterface(flowRecord.inif);
        CInterface intout = getInterface(flowRecord.outif);
        intin.updateSummaries(flowRecord, true);
        intout.updateSummaries(flowRecord, false);
    }
}
