package ros;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Collections;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONObject;
import ros.profiler.CProfileBase;
import ros.servers.CFlowRecord;

public class CCustomerData {
    public ConcurrentHashMap<BigInteger, CDevice> devices; // a map of devices by address

    public ConcurrentHashMap<BigInteger, CIPAddress> allIPs; // a map of ips
    public static ROS ros;
    private static final Logger log = Logger.getLogger("CCustomerData");

    public Vector<CProfiler> profilers;

    public Vector<CDefinedApplication> definedApplications;

    /**
     * Appends ARP results for one IP address found within the time window. Each row with a
     * non-empty userid adds a userToIP entry. Each row with a non-zero IP also adds an arp entry.
     * So one row can produce two entries.
     */
    void searchARP(CUser thisUser, String search, JSONArray v, CTimeWindow tw) {
        Vector<Object[]> ress = ros.databaseManager.getVectorFromDBprepared(

                "select device,ip,mac,userid,domain,ifindex,min(firstseen),max(lastseen) from arps where firstseen>=? and firstseen<? and ip = ?  group by device,ip,mac,userid,domain,ifindex",new Object[]{tw.getSearchStartime(),tw.getEndtime(),CROSUtils.inet_atob(search)}
        );
        log.debug("arp:select device,ip,mac,userid,domain,ifindex,min(firstseen),max(lastseen) from arps where firstseen>=" + tw.getSearchStartime() + " and firstseen<" + tw.getEndtime() + " and ip = " + CROSUtils.inet_atob(search) + "  group by device,ip,mac,userid,domain,ifindex count:"+ress.size());

        ress.forEach(o -> {
            // Device and IP come back as BigDecimal and are keyed as BigInteger in devices. Other
            // numeric column types would fail this cast.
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
                // A zero device address means no layer-3 device. In that case the l3device and
                // l3ifindex fields are left out.
                if (!deviceip.equals(BigInteger.ZERO)) {
                    // For a known device the full interface JSON is used when the ifindex exists.
                    // Otherwise only the bare ifindex is given, which is the same shape used for
                    // an unknown device.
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
     * Lists, for one MAC, the latest ARP row per device, ifindex and IP in the window. It then
     * adds in-memory IPs whose last seen L3 MAC matches. The same binding can therefore appear
     * twice.
     */
    void searchARPForMAC(String search, JSONArray v, CTimeWindow tw) {
        long macAddress = CROSUtils.macToLong(search);
        // macToLong yields 0 for this search, and in that case no database or memory lookup is
        // made.
        if (macAddress == 0)
                return;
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

        // The in-memory matches carry no starttime or endtime, because they are not limited to the
        // time window.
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
     * Lists, for one MAC, the latest CAM row per device, vlan and ifindex in the window. Unlike
     * searchARPForMAC, a MAC value of 0 is not rejected here.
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
            // Unknown switches are reported by IP only, with bare vlan and ifindex objects.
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
     * Writes each profiler's list position as its rank, so rank 0 is the head of the list. Every
     * row is rewritten on each reorder, because a single move shifts the rank of several
     * profilers.
     */
    public void saveProfilers() {
        for (int i = 0; i < profilers.size(); i++) {
            log.debug("saveProfilers:" + i + " " + profilers.get(i));
            ros.databaseManager.executePrepared("update profilers set rank=? where id=? ", new Object[]{i, profilers.get(i).id});
        }
    }

    /**
     * Moves the profiler with this id one place towards the head, which is the first position
     * checked by profile(). Nothing changes and nothing is saved when the id is absent or the
     * profiler is already first.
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
     * Moves the profiler with this id one place towards the tail. Nothing changes and nothing is
     * saved when the id is absent or the profiler is already last.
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
     * Moves the profiler to index 0 and shifts the profilers before it down by one, for example
     * [A,B,C] with C becomes [C,A,B]. Ranks are then saved for the whole list.
     */
    public void raiseProfileToTop(int paramValueInt) {
        log.debug("raiseProfileToTop before");
        logProfilers();
        for (int i = 0; i < profilers.size(); i++) {
            if (profilers.get(i).id == paramValueInt) {
                log.debug("raiseProfileToTop found:" + i + " profilers.get(i):" + profilers.get(i) + " id:" + paramValueInt);
                if (i > 0) {
                    // The remove and the add at 0 are separate Vector calls. Another thread can
                    // change the list between them.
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
     * Moves the profiler to the end and shifts the profilers after it up by one, for example
     * [A,B,C] with A becomes [B,C,A].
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
     * Returns the first profiler, in list order, that has an entry profile matching the flow. Only
     * the first matching entry profile of the first matching profiler is evaluated. A match that
     * fails matchAllowedProfiles records an exception and returns null at once, so later profilers
     * never see that flow.
     */
    CProfiler profile(CFlowRecord flowRecord) {
        for (CProfiler profiler : profilers) {
            for (CProfileBase p : profiler.entryProfiles) {
                if (p.match(flowRecord)) {
                    // Client addresses are collected only until the set reaches 32 entries. The
                    // address is recorded on any entry match, whether or not the flow is then
                    // allowed.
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
}
