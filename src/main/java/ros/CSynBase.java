/*
 * Tracks one address seen in SYN flow records, either as sender or receiver, and raises events
 * when it contacts too many distinct peers or ports. updateSyn counts each record and feeds the
 * peer address and destination port into two CBloomFilter instances. It increments the distinct
 * counters only when a filter reports the value as new. When either counter first passes its ROS
 * threshold, addEvent builds a JSON description and a tab-separated row and submits both through
 * ROS.customerData. isSource is set by the subclasses before their first updateSyn; it selects
 * which side of the flow is the peer and which event codes are used.
 */
package ros;

import java.math.BigInteger;

import org.apache.log4j.Logger;
import org.json.JSONObject;

import ros.servers.CFlowRecord;

public class CSynBase {

    private static final Logger log = Logger.getLogger("CSynBase");
    /**
     * Set only in the call where a threshold is first crossed, so each of the two flags raises an
     * event at most once.
     */
    boolean doalert = false;
    CSynMonitor synMonitor;
    BigInteger address;

    CSynBase(BigInteger address, CSynMonitor synMonitor) {
        this.synMonitor = synMonitor;
        this.address = address;
    }

    public boolean isSource = true; //source

    public boolean isIpAlerted() {
        return ipAlerted;
    }

    public boolean isPortAlerted() {
        return portAlerted;
    }

    public boolean isSource() {
        return isSource;
    }
    public boolean ipAlerted = false;
    public boolean portAlerted = false;
    /**
     * Reused buffer holding the destination port in big-endian order; for example, port 443 gives
     * {1, 187}.
     */
    byte[] portBytes = new byte[2];
    public int ips = 0;
    public int dstports = 0;
    public CDevice lastseendevice;

    public long getLastseen() {
        return lastseen;
    }

    public long getFirstseen() {
        return firstseen;
    }
    public long syncount = 0; //total syns

    public long getSyncount() {
        return syncount;
    }

    CBloomFilter ipBloomFilter = new CBloomFilter(1, 64 * 1024, 3);
    CBloomFilter portBloomFilter = new CBloomFilter(1, 16 * 1024, 3);
    byte[] bloomFielddata = new byte[6];
    public long lastseen;
    public long firstseen;
    byte[] thisAddress;
    int base;

    public int getIps() {
        return ips;
    }

    public int getDstports() {
        return dstports;
    }

    public CDevice getLastseendevice() {
        return lastseendevice;
    }

    final void updateSyn(CFlowRecord flowRecord) {
        lastseen = flowRecord.now;
        doalert = false;
        lastseendevice = flowRecord.device;
        syncount++;
        portBytes[0] = (byte) ((flowRecord.dstport >> 8) & 0xFF);
        portBytes[1] = (byte) ((flowRecord.dstport) & 0xFF);
        if (isSource) {
            // A source tracks the distinct destinations it reached, and a destination tracks the
            // distinct sources that reached it.
            thisAddress = flowRecord.dstadd.toByteArray();
        } else {
            thisAddress = flowRecord.srcadd.toByteArray();
        }
        if (!ipBloomFilter.contains(thisAddress)) {
            ipBloomFilter.add(thisAddress);
            ips++;
            // The ipAlerted check stops later peers from raising the alert again once the count
            // has passed ROS.ipAddressThreshold.
            if (!ipAlerted && ips > ROS.ipAddressThreshold) {
                ipAlerted = true;
                doalert = true;
            }
        }
        // Ports are counted on both sides, always by destination port.
        if (!portBloomFilter.contains(portBytes)) {
            portBloomFilter.add(portBytes);
            dstports++;
            if (!portAlerted && dstports > ROS.portCountThreshold) {
                portAlerted = true;
                doalert = true;
            }
        }
        if (doalert) {
            if (isSource) {
                base = -100; //source
            } else {
                base = -120; //dest
            }
            // The offset encodes which alerts are active: -1 for port alone, -2 for addresses
            // alone, -3 for both. For example, a source with both gives -100 + -3 = -103, which is
            // looked up in ROS.postureToString.
            int t = 0;
            if (portAlerted) {
                t--;
            }
            if (ipAlerted) {
                t -= 2;
            }
            addEvent(base, t, flowRecord);
            // The record's posture carries only the base code, without the alert offset.
            flowRecord.posture = isSource ? -100 : -120;
        }

    }

    /**
     * Shared across calls; each addEvent overwrites it before use so that the catch block can log
     * it.
     */
    String eventname = "";

    void addEvent(int eventTypes, int partalerted, CFlowRecord flowRecord) {
        JSONObject fd = null;
        try {
            // The lookup key is the sum of the two codes, while the fallback joins them as text,
            // for example "Unknown posture-100-3".
            eventname = ROS.postureToString.getOrDefault(eventTypes + partalerted, "Unknown posture" + eventTypes + partalerted);

            fd = flowRecord.toJSON()
                    .put("time", flowRecord.now)
                    .put("timeH", CROSUtils.getDateLong(flowRecord.now));

            fd.put("Application", ROS.customerData.getApplicationName(flowRecord.appid));
            fd.put("eventname", eventname);

            if (isSource) { //Source
                fd.put("Eventer", CROSUtils.inet_btoa(flowRecord.srcadd));
                fd.put("Syn Type", "Source");
                // When ROS.isPostgres is set, the table name gets the starttime rounded down to
                // eventsWindow; for example, starttime 7500 with eventsWindow 5000 gives
                // events_5000. The source row writes the source address as the event source and
                // "Many" as the target.
                ROS.customerData.addDNSToEventAndSubmit(
                        flowRecord.now, //time
                        ROS.triggertypesByName.get(eventname),
                        fd, //parameters
                        "events" + (ROS.isPostgres ? "_" + (flowRecord.starttime - flowRecord.starttime % ROS.eventsWindow) : "") + "(customerid,device,firstseen,eventtype,eventsrctype,eventsrc,message,datatype,data,datasource,category,confidence,severity,target,country_src,division_src,latit_src,longd_src,country_dst,division_dst,latit_dst,longd_dst)", //insertstring
                        null,
                        false,
                        ROS.eventsWindow,
                        "0\t" + flowRecord.device.ip + "\t" + flowRecord.starttime + "\t" + (eventTypes + partalerted) + "\t" + 8 + "\t" + CROSUtils.inet_btoa(flowRecord.srcadd) + "\t" + eventname + " " + CROSUtils.inet_btoa(flowRecord.srcadd) + "->" + CROSUtils.inet_btoa(flowRecord.dstadd) + "\t1\t",
                        ("\tSyn Source\t"+eventname+ "\t" + 100 + "\t" + 100 + "\tMany") + CCustomerData.ros.getLocationString(flowRecord.srcadd) + CCustomerData.ros.getLocationString(flowRecord.dstadd) + "\n"
                );
            } else {
                // Mirrors the source branch, but the row writes "Many" as the event source and the
                // destination address as the target.
                fd.put("Eventer", CROSUtils.inet_btoa(flowRecord.dstadd));
                fd.put("Syn Type", "Destination");
                ROS.customerData.addDNSToEventAndSubmit(
                        flowRecord.now, //time
                        ROS.triggertypesByName.get(eventname),
                        fd, //parameters
                        "events" + (ROS.isPostgres ? "_" + (flowRecord.starttime - flowRecord.starttime % ROS.eventsWindow) : "") + "(customerid,device,firstseen,eventtype,eventsrctype,eventsrc,message,datatype,data,datasource,category,confidence,severity,target,country_src,division_src,latit_src,longd_src,country_dst,division_dst,latit_dst,longd_dst)", //insertstring
                        null,
                        false,
                        ROS.eventsWindow,
                        "0\t" + flowRecord.device.ip + "\t" + flowRecord.starttime + "\t" + (eventTypes + partalerted) + "\t" + 8 + "\tMany\t" + eventname + " " + CROSUtils.inet_btoa(flowRecord.srcadd) + "->" + CROSUtils.inet_btoa(flowRecord.dstadd) + "\t1\t",
                        ("\tSyn Destination\t"+eventname + "\t" + 100 + "\t" + 100 + "\t" + CROSUtils.inet_btoa(flowRecord.dstadd)) + CCustomerData.ros.getLocationString(flowRecord.srcadd) + CCustomerData.ros.getLocationString(flowRecord.dstadd) + "\n"
                );
            }

        } catch (Exception e) {
            // Failures are logged with the event name, plus the JSON if it was built before the
            // failure.
            log.warn(e + " eventname:" + eventname, e.fillInStackTrace());
            if (fd != null) {
                log.warn(e + " eventname:" + eventname + " " + fd);
            }
        }
    }

}
