package ros.servers;

import java.math.BigInteger;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Vector;
import java.util.logging.Level;

import org.apache.commons.lang.ArrayUtils;
import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

import ros.CDevice;
import ros.CROSUtils;
import ros.MyPacketBuffer;
import ros.ROS;

public abstract class CNetflow implements Runnable {

    boolean dosave = false;
    long reversebytes = 1000;
    boolean reverse = false; //tells if a reverse field has been set
    int modderid;
    int allowedReceivedPackets = 20000;
    long received = 0;
    int max = 0;
    long maxwhen = 0;
    HashSet<Integer> seendevice = new HashSet<>();
    long ignored = 0;
    public Thread mythread;

    public long getIgnored() {
        return ignored;
    }

    public String getMax() {
        return max + " " + CROSUtils.getDate(maxwhen);
    }

    public long getReceived() {
        return received;
    }

    public static HashSet<Integer>[] ignore = new HashSet[20];
    ROS ros;
    MyPacketBuffer<CReceivedPacketData> receivedPackets = new MyPacketBuffer<CReceivedPacketData>();
    long droppedReceiver;
    public HashSet myignored;

    public long getDroppedReceiver() {
        return droppedReceiver;
    }

    public int getModderid() {
        return modderid;
    }

    public int getAllowedReceivedPackets() {
        return allowedReceivedPackets;
    }

    public MyPacketBuffer getReceivedPackets() {
        return receivedPackets;
    }

    public void resetCounters() {
        seendevice.clear();
        received = 0;
        max = 0;
        maxwhen = 0;
        droppedReceiver = 0;
    }

    void push(int address, int srcport, byte[] buffer, long currentSysTime) {
        if (myignored.contains(address)) {
            ignored++;
            received++;
        } else {
            received++;
            seendevice.add(address);
            if (receivedPackets.size() < allowedReceivedPackets) {
                receivedPackets.add(new CReceivedPacketData(address, srcport, buffer, currentSysTime));
            } else {
                ros.deviceManager.getDevice(0, BigInteger.valueOf(address), 5, System.currentTimeMillis()).droppedReceiver++;
                droppedReceiver++;
            }
        }
    }

    public HashSet<Integer> getSeendevice() {
        return seendevice;
    }

    JSONArray seendevice() {
        JSONArray ret = new JSONArray();
        for (int i : ArrayUtils.toPrimitive(seendevice.toArray(new Integer[seendevice.size()]))) {
            ret.put(CROSUtils.inet_itoa(i));
        }
        return ret;
    }

    public int[] listSeendevice() {
        return listSeendevice(0);
    }

    public int[] listSeendevice(int aversion) {
        return ArrayUtils.toPrimitive(seendevice.toArray(new Integer[seendevice.size()]));
    }

    int version = 0;
    public static String emptyString = "";

    CNetflow(int modderid, ROS ros, int version) {
        this.version = version;
        this.modderid = modderid;
        this.ros = ros;
        myignored = (HashSet) ignore[version];
        loadIgnored();
    }

    public void loadIgnored() {
        Vector<Object[]> v = ros.databaseManager.getVectorFromDBKW2("select ip from netflowignores where version =" + (version));
        for (Object[] o : v) {
            if (!myignored.contains(((Number) o[0]).intValue())) {
                myignored.add(((Number) o[0]).intValue());
            }
        }
        log.warn("ignoring " + myignored.size() + " " + this);
    }

    public int getVersion() {
        return version;
    }

    public HashSet<Integer> getIgnore() {
        return (HashSet) (ignore[version]);
    }

    public int[] getIgnoreArray() {
        return ArrayUtils.toPrimitive(ignore[version].toArray(new Integer[ignore[version].size()]));
    }

    void resetRecordFieldsSflow(long now, CDevice dev) {
        flowRecord.forceAAUser = false;
        flowRecord.packets_reverse = 0;
        flowRecord.bytes_reverse = 0;
        flowRecord.meta = new JSONObject();
        flowRecord.server = -1;
        flowRecord.srcadd = BigInteger.ZERO;
        flowRecord.dstadd = BigInteger.ZERO;
        flowRecord.nexthop = BigInteger.ZERO;
        flowRecord.now = now;
        flowRecord.flags = 0;
        flowRecord.tos = 0;
        flowRecord.srcport = 0;
        flowRecord.dstport = 0;
        flowRecord.proto = 0;
        dosave = false;
        flowRecord.starttime = 0;
        flowRecord.endtime = 0;
        flowRecord.duration = 0;
        reversebytes = 1000;
        flowRecord.user = emptyString;
        flowRecord.domain = emptyString;
        flowRecord.userset = false;
        flowRecord.bytes = 1000;
        flowRecord.packets = 1;
        flowRecord.url = emptyString;
        flowRecord.spare = -1;
        flowRecord.egress = false;
        flowRecord.appid = 0;
        flowRecord.samplerate = dev.sampleRate;
        flowRecord.fwevent = 0;
        flowRecord.fwextcode = 0;
        reverse = false;
    }

    void resetRecordFields(long now, CDevice dev) {
        flowRecord.forceAAUser = false;
        flowRecord.packets_reverse = 0;
        flowRecord.bytes_reverse = 0;
        flowRecord.meta = new JSONObject();
        flowRecord.server = -1;
        flowRecord.srcadd = BigInteger.ZERO;
        flowRecord.dstadd = BigInteger.ZERO;
        flowRecord.nexthop = BigInteger.ZERO;
        flowRecord.now = now;
        flowRecord.inif = 0;
        flowRecord.flags = 0;
        flowRecord.tos = 0;
        flowRecord.srcport = 0;
        flowRecord.dstport = 0;
        flowRecord.proto = 0;
        flowRecord.outif = 0;
        flowRecord.macsrc = 0;
        flowRecord.macdst = 0;
        dosave = false;
        flowRecord.starttime = 0;
        flowRecord.endtime = 0;
        flowRecord.duration = 0;
        reversebytes = 1000;
        flowRecord.user = emptyString;
        flowRecord.domain = emptyString;
        flowRecord.userset = false;
        flowRecord.bytes = 1000;
        flowRecord.packets = 1;
        flowRecord.url = emptyString;
        flowRecord.spare = -1;
        flowRecord.egress = false;
        flowRecord.appid = 0;
        flowRecord.samplerate = dev.sampleRate;
        flowRecord.fwevent = 0;
        flowRecord.fwextcode = 0;
        reverse = false;
    }

    CFlowRecord flowRecord = new CFlowRecord();
    int tmpport;
    BigInteger tmpip;

    void reverse(CFlowRecord flowRecord) {
        tmpip = flowRecord.srcadd;
        flowRecord.srcadd = flowRecord.dstadd;
        flowRecord.dstadd = tmpip;
        tmpport = flowRecord.srcport;
        flowRecord.srcport = flowRecord.dstport;
        flowRecord.dstport = tmpport;
        flowRecord.bytes = reversebytes;
    }

    public static int getNullPosition(byte[] buffer, int start, int max) {
        for (int i = 0; i < max; i++) {
            if (buffer[start + i] == 0) {
                return i;
            }
        }
        return max;
    }

    static int getFieldValue(byte buffer[], int offset, int length) {
        if (length == 4) {
            return (int) CROSUtils.toUInt(buffer, offset);
        } else {
            return CROSUtils.toUShort(buffer, offset);
        }
    }

    long getLongFieldValue(byte buffer[], int offset, int length) {
        switch (length) {
            case 2:
                return CROSUtils.toUShort(buffer, offset);
            case 4:
                return CROSUtils.toUInt(buffer, offset);
            case 8:
                return ((long) (buffer[offset] & 0xff) << 56
                        | (long) (buffer[offset + 1] & 0xff) << 48
                        | (long) (buffer[offset + 2] & 0xff) << 40
                        | (long) (buffer[offset + 3] & 0xff) << 32
                        | (long) (buffer[offset + 4] & 0xff) << 24
                        | (long) (buffer[offset + 5] & 0xff) << 16
                        | (long) (buffer[offset + 6] & 0xff) << 8
                        | (long) (buffer[offset + 7] & 0xff));
            default:
                log.debug("getLongFieldValue " + offset + " length:" + length);
                return 0;
        }
    }

    void decodeStandardV9Fields(int flowfield[], long now, byte[] buffer, int offset, CNetFlowTemplate template, CDevice dev) {
        switch (flowfield[2]) {
            //bytes
            case 1:
                flowRecord.bytes = getLongFieldValue(buffer, offset, flowfield[1]);
                break;

            case 231: // from reverse export
                flowRecord.bytes = (getLongFieldValue(buffer, offset, flowfield[1]));
                break;

            //fairly standard Packets
            case 2:
                flowRecord.packets = (getLongFieldValue(buffer, offset, flowfield[1]));
                break;

            case 298: // from reverse export
                flowRecord.packets = (getLongFieldValue(buffer, offset, flowfield[1]));
                break;

            case 4:
                flowRecord.proto = CROSUtils.unsignedByteToInt(buffer[offset]);
                break;
            case 5:
                flowRecord.tos = CROSUtils.unsignedByteToInt(buffer[offset]);
                break;
            case 6:
                if (flowfield[1] == 2) {
                    flowRecord.flags = CROSUtils.toUShort(buffer, offset);
                } else {
                    flowRecord.flags = CROSUtils.unsignedByteToInt(buffer[offset]);
                }
                break;

            case 7:
            case 180:
            case 182:
                flowRecord.srcport = CROSUtils.toUShort(buffer, offset);
                break;

            case 8: {
                BigInteger sa = new BigInteger(Arrays.copyOfRange(buffer, offset, offset + 4));
                if (!(sa.equals(BigInteger.ZERO))) {
                    flowRecord.srcadd = sa;
                }
                dosave = true;
            }
            break;
            //inif
            case 10:
            case 58:
                flowRecord.inif = getFieldValue(buffer, offset, flowfield[1]);
                break;

            case 11:
            case 181:
            case 183:
                flowRecord.dstport = CROSUtils.toUShort(buffer, offset);
                break;

            case 12: { // ipv4 dest add
                BigInteger ta = new BigInteger(Arrays.copyOfRange(buffer, offset, offset + 4));
                if (!(ta.equals(BigInteger.ZERO))) {
                    flowRecord.dstadd = ta;
                }
            }
            break;
            case 56:
                flowRecord.macsrc = CROSUtils.toLong(buffer, offset, flowfield[1]);
                break;
            //outif
            case 14:
            case 59:
                flowRecord.outif = getFieldValue(buffer, offset, flowfield[1]);
                break;

            case 80:
                flowRecord.macdst = CROSUtils.toLong(buffer, offset, flowfield[1]);
                break;

            case 16:
                flowRecord.srcas = getFieldValue(buffer, offset, flowfield[1]);
                break;
            case 17:
                flowRecord.dstas = getFieldValue(buffer, offset, flowfield[1]);
                break;

            case 18:
                flowRecord.nexthop = new BigInteger(Arrays.copyOfRange(buffer, offset, offset + 4));
                break;
            case 63:
                flowRecord.nexthop = new BigInteger(Arrays.copyOfRange(buffer, offset, offset + 16));
                break;

            //nexthop
            case 15:
                flowRecord.nexthop = new BigInteger(Arrays.copyOfRange(buffer, offset, offset + 4));
                break;

            case 22:
                flowRecord.starttime = CROSUtils.toUInt(buffer, offset) + dev.systStart;
                break;

            case 21:
                flowRecord.endtime = CROSUtils.toUInt(buffer, offset) + dev.systStart;
                break;

            case 23:
                if (ROS.allowPostFlowValues == 1) {
                    flowRecord.bytes_reverse = getLongFieldValue(buffer, offset, flowfield[1]);
                }
                break;
            case 24:
                if (ROS.allowPostFlowValues == 1) {
                    flowRecord.packets_reverse = getLongFieldValue(buffer, offset, flowfield[1]);
                }
                break;
            case 61:
                flowRecord.egress = (CROSUtils.unsignedByteToInt(buffer[offset]) == 1);
                break;
            case 150:
                flowRecord.starttime = 1000L * CROSUtils.toLong(buffer, offset, flowfield[1]);
                if ((flowRecord.starttime < now - 60 * 60 * 1000) || (flowRecord.starttime > now)) {
                    flowRecord.starttime = now;
                }
                break;
            case 151:
                flowRecord.endtime = 1000L * CROSUtils.toLong(buffer, offset, flowfield[1]);
                if ((flowRecord.endtime < now - 60 * 60 * 1000) || (flowRecord.endtime > now)) {
                    flowRecord.endtime = now;
                }
                break;
            case 152:
                flowRecord.starttime = CROSUtils.toLong(buffer, offset, flowfield[1]);
                break;
            case 153:
                flowRecord.endtime = CROSUtils.toLong(buffer, offset, flowfield[1]);
                break;
            case 161:
                flowRecord.endtime = flowRecord.starttime + CROSUtils.toLong(buffer, offset, flowfield[1]);
                break;

            case 27: {
                BigInteger sa = new BigInteger(Arrays.copyOfRange(buffer, offset, offset + 16));
                if (!sa.equals(BigInteger.ZERO)) {
                    flowRecord.srcadd = sa;
                }
                dosave = true;
            }
            break;
            case 28: {
                BigInteger ta = new BigInteger(Arrays.copyOfRange(buffer, offset, offset + 16));
                if (!ta.equals(BigInteger.ZERO)) {
                    flowRecord.dstadd = ta;
                }
            }
            break;
            case 56702:
            case 371:
            case 40000:
                flowRecord.user = new String(buffer, offset, flowfield[1]).toLowerCase().replaceAll("\\u0000", "").trim();
                if (flowRecord.user.contains("\\")) {
                    String s[] = flowRecord.user.split("\\\\");
                    if (s.length == 2) {
                        flowRecord.user = s[1];
                        flowRecord.domain = s[0];
                    }
                }
                flowRecord.userset = true;
                flowRecord.forceAAUser = true;
                break;
            case 12333:
                flowRecord.user = new String(buffer, offset + 1, CROSUtils.unsignedByteToInt(buffer[offset])).toLowerCase().replaceAll("\\u0000", "").trim();
                if (flowRecord.user.contains("\\")) {
                    String s[] = flowRecord.user.split("\\\\");
                    if (s.length == 2) {
                        flowRecord.user = s[1];
                        flowRecord.domain = s[0];
                    }
                }
                flowRecord.userset = true;
                break;
            case 12345:
                flowRecord.url = new String(buffer, offset + 1, CROSUtils.unsignedByteToInt(buffer[offset])).trim();
                break;
            case 12346:
                flowRecord.bytes = CROSUtils.toLong(buffer, offset, flowfield[1]);
                break;
            case 12347:
                reversebytes = CROSUtils.toLong(buffer, offset, flowfield[1]);
                reverse = true;
                break;

            case 322:
                flowRecord.starttime = CROSUtils.toLong(buffer, offset, flowfield[1]) * 1000;
                break;

            case 323:
                flowRecord.starttime = CROSUtils.toLong(buffer, offset, flowfield[1]);
                template.doObservationTime = true;
                break;

            case 365:
                flowRecord.macsrc = CROSUtils.toLong(buffer, offset, flowfield[1]);
                template.stationMac = true;
                break;

            case 366:
                flowRecord.srcadd = new BigInteger(Arrays.copyOfRange(buffer, offset, offset + 4));
                dosave = true;
                break;

            case 367:
                flowRecord.macdst = CROSUtils.toLong(buffer, offset, flowfield[1]);
                break;

            case 57590:
                flowRecord.appid = ROS.customerData.addFWEventToAppid(CPackets.appids.getOrDefault(getFieldValue(buffer, offset, flowfield[1]), "None"));
                break;

            case 56701:
                String temp = new String(buffer, offset, flowfield[1]).replaceAll("\0", "").trim();
                flowRecord.appid = ROS.customerData.addFWEventToAppid(temp);
                break;
            case 40005:
            case 233:
                flowRecord.fwevent = CROSUtils.unsignedByteToInt(buffer[offset]);
                break;
            case 96: {
                String appidstring;
                // variable length field: one length byte, or 255 followed by a two byte length
                if (flowfield[1] == 65535) {
                    if (CROSUtils.unsignedByteToInt(buffer[offset]) == 255) {
                        appidstring = new String(buffer, offset + 3, CROSUtils.toUShort(buffer, offset + 1)).trim();
                    } else {
                        appidstring = new String(buffer, offset + 1, CROSUtils.unsignedByteToInt(buffer[offset])).trim();
                    }
                } else {
                    appidstring = new String(buffer, offset, flowfield[1]).trim();
                }
                int appid = appidstring.hashCode();
                if (!dev.nbarappids.containsKey(appid)) {
                    dev.addNBARAppIDForFWEvent(appid, appidstring);
                }
                flowRecord.appid = ROS.customerData.addFWEventToAppid(appidstring);
                flowRecord.fwevent = appid;
                break;
            }
            case 33002:
            case 147:
                flowRecord.fwextcode = (CROSUtils.toUShort(buffer, offset));
                break;
            case 95:
                // with FW Event if doing more then 4 bytes and the field is more then 8 bytes we need to get the last 8 bytes
                if (flowfield[1] > 4) {
                    flowRecord.fwevent = dev.getAppIDNBAROptions(CROSUtils.toLong(buffer, offset + (flowfield[1] > 8 ? (flowfield[1] - 8) : 0)));
                    if (ROS.populateAppIDFromFWEvent) {
                        flowRecord.appid = dev.fweventidtoappid.getOrDefault(CROSUtils.toLong(buffer, offset + (flowfield[1] > 8 ? (flowfield[1] - 8) : 0)), 0);
                    }
                } else {
                    flowRecord.fwevent = dev.getAppIDNBAROptions(CROSUtils.toInt(buffer, offset));
                    if (ROS.populateAppIDFromFWEvent) {
                        flowRecord.appid = dev.fweventidtoappid.getOrDefault((long) CROSUtils.toInt(buffer, offset), 0);
                    }
                }
                break;
            case 148:
                flowRecord.flowid = (getLongFieldValue(buffer, offset, flowfield[1]));
                break;
            case 299:
                flowRecord.packets_reverse = (getLongFieldValue(buffer, offset, flowfield[1]));
                break;
            case 232:
                flowRecord.bytes_reverse = (getLongFieldValue(buffer, offset, flowfield[1]));
                break;
            case 204:
                if (flowfield[3] == 26866) {
                    int strlen = getNullPosition(buffer, offset + 1, CROSUtils.unsignedByteToInt(buffer[offset]));
                    flowRecord.url = new String(buffer, offset + 1, strlen).trim();
                }
                break;
        }
    }

    abstract void process(int address, int srcport, byte[] buffer, long currentSysTime, CDevice dev);

    static {
        for (int i = 0; i < 20; i++) {
            ignore[i] = new HashSet<Integer>();
        }
    }

    boolean keepRunning = true;

    @Override
    public String toString() {
        return this.getClass().getName() + " receivedPackets:" + receivedPackets.size();
    }

    @Override
    public void run() {
        int todo = 0;
        CDevice dev;
        while ((ROS.keepRunning) && keepRunning) {
            todo = receivedPackets.size();
            if (todo > 0) {
                if (max < todo) {
                    max = todo;
                    maxwhen = System.currentTimeMillis();
                }
                for (int done = 0; done < todo; done++) {
                    CReceivedPacketData pd = receivedPackets.get(done);
                    dev = ros.deviceManager.getDevice(0, BigInteger.valueOf(pd.address), 5, System.currentTimeMillis());
                    if (dev.storeForensics == -2) {
                        continue;
                    }
                    try {
                        this.process(pd.address, pd.srcport, pd.buffer, pd.currentSysTime, dev);
                    } catch (Exception e) {
                        log.debug(e, e.fillInStackTrace());
                    }
                }
                receivedPackets.removeRange(0, todo);
            } else {
                try {
                    Thread.sleep(50);
                } catch (InterruptedException ex) {
                    java.util.logging.Logger.getLogger(CNetflow.class.getName()).log(Level.SEVERE, null, ex);
                }
            }
        }
        if (receivedPackets != null) {
            receivedPackets.clear();
        }
        if (this.seendevice != null) {
            this.seendevice.clear();
        }
        log.warn("Exiting " + this);
    }

    public void stop() {
        log.warn("Stopping " + this);
        keepRunning = false;
    }

    private static final Logger log = Logger.getLogger("CNetflow");

}
