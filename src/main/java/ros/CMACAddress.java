/*
 * Tracks where one MAC address, held as a long, was last seen at layer 3 (device, interface index
 * and IP) and at layer 2, with a map of each device/IP/interface combination seen. Unless loading,
 * sightings queue updates to the per-customer allmaclocations table through the database's
 * prepared runner, and repeat sightings are written at most every four hours. saveHistoric pushes
 * every map entry as a tab-separated row into a saved table buffer. toJSON resolves devices and
 * interfaces against the customer's device map and falls back to a bare IP and ifindex.
 */
package ros;

import java.math.BigInteger;
import java.util.Enumeration;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Logger;
import org.json.JSONObject;

public class CMACAddress extends CAttribSearch {

    private final static Logger log = Logger.getLogger("CMACAddress");

    public long macAddress;
    public BigInteger lastSeenip = null;
    public BigInteger lastSeenL3Device;
    public BigInteger lastSeenL2Device;
    public long firstseen;

    /**
     * Time of the last saveL2 call, taken from the wall clock.
     */
    long lastl2saved = 0;

    long lastSeenL2Time;

    public long getFirstseen() {
        return firstseen;
    }

    int lastSeenL3Ifindex = 0, lastSeenL2Ifindex = 0;

    public long getLastSeenL2Time() {
        return lastSeenL2Time;
    }

    public BigInteger getLastSeenL2Device() {
        return lastSeenL2Device;
    }

    public long lastSeenL3Time = 0;
    public int vlan = 0;

    public String macToH() {
        return CROSUtils.longToMac(macAddress);
    }

    public CMACAddress(long macAddress
    ) {
        this.macAddress = macAddress;
        // attribute type of a MAC address
        this.attribType = 4;
    }

    @Override
    public String toString() {
        return CROSUtils.longToMac(macAddress) + " lastSeenip:" + lastSeenip + " lastSeenL2Device:" + lastSeenL2Device + " lastSeenL3Device:" + lastSeenL3Device;
    }

    public long getMacAddress() {
        return macAddress;
    }

    public BigInteger getLastSeenip() {
        return lastSeenip;
    }

    public BigInteger getLastSeenL3Device() {
        return lastSeenL3Device;
    }

    public long getLastSeenIPTime() {
        return lastSeenL3Time;
    }

    /**
     * Keyed by device IP, seen IP and ifindex joined with underscores, as in
     * 167772161_167772162_3.
     */
    public ConcurrentHashMap<String, CMACSeenEntry> seenDevices = new ConcurrentHashMap<>();

    public int getAttribType() {
        return attribType;
    }

    public CAttribs[] getAttribs() {
        return attribs;
    }

    public long getLastSeenL3Time() {
        return lastSeenL3Time;
    }

    public ConcurrentHashMap<String, CMACSeenEntry> getSeenDevices() {
        return seenDevices;
    }

    /**
     * Always updates the layer-3 last-seen fields first, then either refreshes the known entry or
     * creates a new one. A known entry is written again only when more than four hours (14,400,000
     * ms) have passed since its last save: with lastsaved at 1,000, a time of 14,401,001 saves and
     * 14,401,000 does not. lastseen advances on every call regardless.
     */
    CMACSeenEntry hasBeenSeenOnL3(int customerid, BigInteger deviceip, BigInteger ip, int index, long time, CDatabaseManager db, boolean loading) {
        lastSeenL3Device = deviceip;
        lastSeenL3Ifindex = index;
        lastSeenL3Time = time;
        lastSeenip = ip;
        if (seenDevices.containsKey(deviceip + "_" + ip + "_" + index)) {
            CMACSeenEntry s = seenDevices.get(deviceip + "_" + ip + "_" + index);
            if (time - s.lastsaved > 1000 * 60 * 60 * 4) {

                s.lastsaved = time;
                if (!loading) {
                    // The repeat-save update also carries the layer-2 fields and sends 0 for the
                    // device when none was recorded.
                    db.preparedRunner.addPrepared("update allmaclocations_" + customerid + " set device=?,devicel2=?,ifindexl2=?,lastseenl2=?,vlan=?,ip=?,ifindex=?,lastseen=? where mac=?", new Object[]{deviceip, lastSeenL2Device == null ? 0 : lastSeenL2Device, lastSeenL2Ifindex, lastSeenL2Time, vlan, ip, index, time, macAddress});
                }
            }
            s.lastseen = time;
            return s;
        } else {
            // The new entry takes the current vlan field and counts its first sighting as saved,
            // so the four-hour timer starts now.
            CMACSeenEntry s = new CMACSeenEntry(deviceip, ip, vlan, index, time);
            if (!loading) {
                db.preparedRunner.addPrepared("update allmaclocations_" + customerid + " set device=?,ip=?,ifindex=?,lastseen=? where mac=?", new Object[]{deviceip, ip, index, time, macAddress});
            }
            this.seenDevices.put(deviceip + "_" + ip + "_" + index, s);
            return s;
        }
    }

    /**
     * Each entry becomes one tab-separated line: customer id, device IP, MAC, IP, vlan, ifindex,
     * last seen. When addLimited returns false the row was refused, and each refused row raises a
     * system alert.
     */
    void saveHistoric(int customerid, CDatabaseManager db) {

        Enumeration<CMACSeenEntry> e = this.seenDevices.elements();

        while (e.hasMoreElements()) {
            CMACSeenEntry element = e.nextElement();
            if (!db.getSavedTable("allmaclocations_" + customerid, null, true, 0).myvector.addLimited((customerid + "	" + element.deviceip + "	" + this.macAddress + "	" + element.ip + "	" + element.vlan + "	" + element.index + "	" + element.lastseen + "\n").getBytes())) {
                ROS.customerData.systemAlert("Dropping rows on table allmaclocations_" + customerid);
            }
        }

    }

    /**
     * Per-location record; lastsaved throttles the database writes in hasBeenSeenOnL3.
     */
    public static class CMACSeenEntry {

        public long arpfirstseen = 0;
        public long arplastseen = 0;
        int vlan;
        public int index;
        long lastseen, lastsaved;

        public int lastseenuserhash = 0;
        public BigInteger deviceip;
        public BigInteger ip;

        public CMACSeenEntry(BigInteger deviceip, BigInteger ip, int vlan, int index, long lastseen) {
            this.ip = ip;
            this.deviceip = deviceip;
            this.vlan = vlan;
            this.index = index;

            this.lastseen = lastseen;
            this.lastsaved = lastseen;
        }
    }

    /**
     * Layer-2 details appear only when a non-zero L2 device and a non-zero ifindex were recorded;
     * layer-3 details need only a non-zero device. Unknown devices or interfaces fall back to
     * objects holding just the raw ifindex or the dotted IP.
     */
    JSONObject toJSON(ConcurrentHashMap<Integer, CAttribCategory> categories, CCustomerData cd) {
        JSONObject jso = new JSONObject();
        jso.put("id", macAddress);
        jso.put("type", "mac");
        jso.put("vendor", CROSUtils.getMacVendor(macAddress));
        jso.put("macAddress", this.macToH());
        jso.put("firstSeen", firstseen);
        jso.put("firstSeenH", CROSUtils.getDate(firstseen));

        if (lastSeenL2Device != null && !lastSeenL2Device.equals(BigInteger.ZERO) && lastSeenL2Ifindex != 0) {
            jso.put("lastSeenL2Time", this.lastSeenL2Time);
            jso.put("lastSeenL2TimeH", CROSUtils.getDate(this.lastSeenL2Time));
            if (cd.devices.containsKey(lastSeenL2Device)) {
                CDevice dev = cd.devices.get(lastSeenL2Device);
                jso.put("l2device", dev.toJSONShort());
                if (dev.interfaces.containsKey(lastSeenL2Ifindex)) {
                    jso.put("l2ifindex", dev.interfaces.get(lastSeenL2Ifindex).toJSONShort());
                } else {
                    jso.put("l2ifindex", new JSONObject().put("ifindex", lastSeenL2Ifindex));
                }
            } else {
                jso.put("l2ifindex", new JSONObject().put("ifindex", lastSeenL2Ifindex));
                jso.put("l2device", new JSONObject().put("ip", CROSUtils.inet_btoa(lastSeenL2Device)));
            }
        }

        if (lastSeenL3Device != null && !lastSeenL3Device.equals(BigInteger.ZERO)) {

            if (cd.devices.containsKey(lastSeenL3Device)) {
                CDevice dev = cd.devices.get(lastSeenL3Device);
                jso.put("l3device", dev.toJSONShort());
                if (dev.interfaces.containsKey(lastSeenL3Ifindex)) {
                    jso.put("l3ifindex", dev.interfaces.get(lastSeenL3Ifindex).toJSONShort());
                } else {
                    jso.put("l3ifindex", new JSONObject().put("ifindex", lastSeenL3Ifindex));
                }
            } else {
                jso.put("l3ifindex", new JSONObject().put("ifindex", lastSeenL3Ifindex));
                jso.put("l3device", new JSONObject().put("ip", CROSUtils.inet_btoa(lastSeenL3Device)));
            }
            jso.put("lastSeenL3Time", this.lastSeenL3Time);
            jso.put("lastSeenL3TimeH", CROSUtils.getDate(this.lastSeenL3Time));

        }
        if (this.lastSeenip != null && !lastSeenip.equals(BigInteger.ZERO)) {
            jso.put("lastSeenip", CROSUtils.inet_btoa(this.lastSeenip));
        }
        if (this.attribs != null && this.attribs.length > 0) {
            jso.put("attributes", this.toJSONTags(categories));
        }
        return jso;

    }

    public int getLastSeenL3Ifindex() {
        return lastSeenL3Ifindex;
    }

    public int getLastSeenL2Ifindex() {
        return lastSeenL2Ifindex;
    }

    public int getVlan() {
        return vlan;
    }

    /**
     * Queues the layer-2 fields without the four-hour throttle, then stamps lastl2saved with the
     * wall clock rather than the sighting time.
     */
    void saveL2(int customerid, CDatabaseManager db) {
        db.preparedRunner.addPrepared("update allmaclocations_" + customerid + " set devicel2=?,ifindexl2=?,lastseenl2=?,vlan=? where mac=?", new Object[]{lastSeenL2Device, lastSeenL2Ifindex, lastSeenL2Time, vlan, macAddress});
        lastl2saved = System.currentTimeMillis();
    }
}
