/*
 * Turns text arriving through CServiceTCP into work for the rest of ROS. The byte-array
 * processPacket passes the payload on as a syslog line prefixed with the sender address. The
 * String processPacket parses a JSON message and finds or names the sending device. For each entry
 * in logEvents whose message starts with version 2, it fills one shared CFlowRecord from the
 * space-separated fields and hands it to the device. resetRecordFields must run before each fill
 * because the record is reused.
 */
package ros.servers;

import java.math.BigInteger;

import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

import ros.CDevice;
import ros.CROSUtils;
import ros.ROS;

public class CServiceJSON extends CServiceTCP {

    private final static Logger log = Logger.getLogger("CServiceJSON");

    public CServiceJSON(ROS ros, String port, String type, String settings, int customer) {
        super(ros, port, type, settings, customer);
    }

    /**
     * Counts the packet and forwards it to the customer's syslog handling. It passes the current
     * clock rather than currentSysTime, and a text of the form "address:payload", with the payload
     * decoded in the platform charset and trimmed.
     */
    @Override
    public void processPacket(int address, int srcport, byte[] buffer, long currentSysTime) {
        packetcount++;
        customerData.processSyslog(address, System.currentTimeMillis(), BigInteger.valueOf(address), srcport, buffer, CROSUtils.inet_btoa(BigInteger.valueOf(address)) + ":" + new String(buffer, 0, buffer.length).trim());
    }

    String testData = "{ 'messageType': 'DATA_MESSAGE', 'owner': '000000000000', 'logGroup': 'VPCToFlowSec', 'logStream': 'eni-89539fd8-all', 'subscriptionFilters': [ 'VPCToFlowSecFilter' ], 'logEvents': [ {  'id': '33964523925802107227373744113083769472984007266894413827',  'timestamp': 1523021927000,  'message': '2 000000000000 eni-89539fd8 172.31.9.104 66.228.42.59 53058 123 17 1 76 1523021927 1523021965 ACCEPT OK' }, {  'id': '33964523925802107227373744113083769472984007266894413828',  'timestamp': 1523021927000,  'message': '2 000000000000 eni-89539fd8 66.228.42.59 172.31.9.104 123 53058 17 1 76 1523021927 1523021965 ACCEPT OK' }, {  'id': '33964523925802107227373744113083769472984007266894413829',  'timestamp': 1523021927000,  'message': '2 000000000000 eni-89539fd8 172.31.9.104 154.16.245.246 40120 123 17 1 76 1523021927 1523021965 ACCEPT OK' }, {  'id': '33964523925802107227373744113083769472984007266894413830',  'timestamp': 1523021927000,  'message': '2 000000000000 eni-89539fd8 154.16.245.246 172.31.9.104 123 40120 17 1 76 1523021927 1523021965 ACCEPT OK' }, {  'id': '33964524862433405565659916057583936924215190518071885831',  'timestamp': 1523021969000,  'message': '2 000000000000 eni-89539fd8 60.210.141.213 172.31.9.104 55577 23 6 1 40 1523021969 1523022025 REJECT OK' }, {  'id': '33964524862433405565659916057583936924215190518071885832',  'timestamp': 1523021969000,  'message': '2 000000000000 eni-89539fd8 172.31.9.104 74.125.197.105 60708 80 6 11 692 1523021969 1523022025 ACCEPT OK' }, {  'id': '33964524862433405565659916057583936924215190518071885833',  'timestamp': 1523021969000,  'message': '2 000000000000 eni-89539fd8 172.31.9.104 74.125.197.103 50700 80 6 13 796 1523021969 1523022025 ACCEPT OK' }, {  'id': '33964524862433405565659916057583936924215190518071885834',  'timestamp': 1523021969000,  'message': '2 000000000000 eni-89539fd8 77.72.82.92 172.31.9.104 51550 21879 6 1 40 1523021969 1523022025 REJECT OK' } ]}";

    /**
     * One record shared by every call and every event; CDevice.process receives this same object
     * each time.
     */
    CFlowRecord flowRecord = new CFlowRecord();

    @Override
    public void processPacket(int address, int srcport, String message, long now) {
        JSONObject jso = new JSONObject(message);
        CDevice currentDevice;

        // A sourceIP key in the JSON replaces the connection address as the device key.
        if (jso.has("sourceIP")) {
            currentDevice = ros.deviceManager.getDevice(0, CROSUtils.inet_atob(jso.getString("sourceIP")), 5, now);
        } else {
            currentDevice = ros.deviceManager.getDevice(0, BigInteger.valueOf(address), 5, now);
        }
        if (jso.has("sourceName")) {
            currentDevice.setName(jso.getString("sourceName"));
        }

        currentDevice.netflowV5 = true;

        // Without logEvents, the call only looks up or names the device.
        if (jso.has("logEvents")) {
            JSONArray jsa = jso.getJSONArray("logEvents");
            for (int i = 0; i < jsa.length(); i++) {
                String s[] = jsa.getJSONObject(i).getString("message").split(" ");
                // Only version 2 lines are parsed; others are logged at debug level and skipped.
                if (s[0].equals("2")) {
                    try {
                    // Clears whatever the previous event left in the shared record.
                    resetRecordFields(now, currentDevice);
                    // The customer data turns the action word, s[12], into an event code.
                    flowRecord.fwevent = currentDevice.customerData.addFWEvent(s[12]);
                    flowRecord.samplerate = currentDevice.sampleRate;
                    flowRecord.spare = -1;
                    flowRecord.macsrc = 0;
                    flowRecord.macdst = 0;
                    flowRecord.proto = Integer.parseInt(s[7]);
                    // Times arrive in seconds: start 100 becomes 100000 ms, and with end 130 the
                    // duration is 30000 ms.
                    flowRecord.starttime = Long.parseLong(s[10]) * 1000;
                    flowRecord.duration = (Long.parseLong(s[11]) * 1000) - (Long.parseLong(s[10]) * 1000);
                    flowRecord.srcport = Integer.parseInt(s[5]);
                    flowRecord.dstport = Integer.parseInt(s[6]);
                    flowRecord.srcadd = CROSUtils.inet_atob(s[3]);
                    flowRecord.dstadd = CROSUtils.inet_atob(s[4]);
                    flowRecord.srcas = 0;
                    flowRecord.dstas = 0;
                    flowRecord.flags = 0;
                    flowRecord.tos = 0;
                    // Bytes are s[9]; packets, set below, are s[8].
                    flowRecord.bytes = Long.parseLong(s[9]);
                    flowRecord.nexthop = BigInteger.ZERO;
                    // s[2] names the interface, and its hash code is the lookup key; the same
                    // interface is used for both input and output.
                    flowRecord.inif = currentDevice.getInterfaceFromSyslog(s[2].hashCode(), s[2]).ifindex;
                    flowRecord.outif = currentDevice.getInterfaceFromSyslog(s[2].hashCode(), s[2]).ifindex;
                    flowRecord.packets = Long.parseLong(s[8]);

                    currentDevice.process(flowRecord);
                    } catch (RuntimeException e) {
                        log.debug("Skipped message:" + jsa.getJSONObject(i).getString("message"));
                    }
                } else {
                    log.debug("Unknown version:" + s[0] + "message:" + jsa.getJSONObject(i).getString("message"));
                }
            }
        }
    }

    /**
     * Sets a default for each field this code fills, including bytes 1000 and packets 1, which
     * version 2 events overwrite. meta gets a fresh object each time, so no keys carry over
     * between events.
     */
    void resetRecordFields(long now, CDevice dev) {
        flowRecord.meta = new JSONObject();
        flowRecord.srcadd = BigInteger.ZERO;
        flowRecord.dstadd = BigInteger.ZERO;
        flowRecord.nexthop = BigInteger.ZERO;
        flowRecord.now = now;
        flowRecord.inif = 0;
        flowRecord.flags=0;
        flowRecord.tos=0;
        flowRecord.outif = 0;
        flowRecord.macsrc = 0;
        flowRecord.macdst = 0;
        flowRecord.starttime = 0;
        flowRecord.endtime = 0;
        flowRecord.duration = 0;
        flowRecord.user = "";
        flowRecord.domain = "";
        flowRecord.userset = false;
        flowRecord.bytes = 1000;
        flowRecord.packets = 1;
        flowRecord.url = "";
        flowRecord.spare = -1;
        flowRecord.egress = false;
        flowRecord.appid = 0;
        flowRecord.samplerate = dev.sampleRate;
        flowRecord.fwevent = 0;
        flowRecord.fwextcode = 0;
    }

}
