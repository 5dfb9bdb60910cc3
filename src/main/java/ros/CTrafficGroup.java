/*
 * Represents one named traffic group: a set of inclusive address ranges, a map from device address
 * to the interface indexes it is bound to, and per-minute source and destination counters. Flow
 * handling calls match and hasInterface to test membership, then updateStats to add the flow to
 * the running minute. When the minute changes, updateStats writes the running totals through store
 * and copies them into the last_ fields, which all the count getters read. Device and range
 * changes go to the trafficgroupsdeployed and trafficgroupsubnets tables. addRules and
 * mergeDevices hand the device map to query builders.
 */
package ros;

import java.math.BigInteger;
import java.util.HashMap;
import java.util.HashSet;

import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

import ros.servers.CFlowRecord;

public class CTrafficGroup {
    /**
     * Only read by isNatted and the JSON output; update changes it and persists it.
     */
    boolean natted=false;
    /**
     * Set from name.hashCode(), so two groups with the same name get the same id and share
     * database rows.
     */
    final int id;

    public boolean isNatted() {
        return natted;
    }
    final String name;
    String desc;
    /**
     * Keyed by device address; each value holds interface indexes, where -1 or an empty set stands
     * for every interface on that device.
     */
    HashMap<BigInteger,HashSet<Integer>> devices =new HashMap<>();
    private final static Logger log = Logger.getLogger("CTrafficGroup");
    /**
     * Counters for the running minute; updateStats resets them to zero when the minute rolls over.
     */
    long dstByteCount ;
    long srcPktCount ;
    long dstPktCount ;
    long srcFlowCount ;
    long dstFlowCount ;
    long srcSynCount ;
    long dstSynCount ;
    long srcByteCount ;
      /**
       * An empty device map means the group is bound to no particular device, so every flow
       * passes. check only turns on fatal-level tracing of the decision.
       */
      public boolean hasInterface(BigInteger dev,int inif,int outif,boolean check) {
          if (check) {
              log.fatal(CROSUtils.inet_btoa(dev)+ " "+devices.isEmpty() + " "+devices.containsKey(dev));
          }
          if (devices.isEmpty()) return true;
          if (devices.containsKey(dev)) {
              // looking for specific interface in/or OUT
              HashSet t =devices.get(dev);
              if (check) {
                  log.fatal(CROSUtils.inet_btoa(dev)+ " devices.isEmpty:"+ devices.isEmpty()+" dev:"+ devices.containsKey(dev) + " -1"+t.contains(-1) + " inif:" + t.contains(inif)   +   " outif:" +  t.contains(outif));
              }
              // A flow passes if its device has no interface limit, holds the -1 wildcard, or
              // lists either the ingress or the egress index. For example, with set {3}, a flow
              // with inif 7 and outif 3 passes.
              return  t.isEmpty() || t.contains(-1) || t.contains(inif) || t.contains(outif);
          } else {
              // device is not part of this group
              return false;
          }

      }

    /**
     * Every count getter returns the last completed minute, not the minute still being counted.
     */
    public long getSrcPktCount() {
        return last_srcPktCount;
    }

    public long getDstPktCount() {
        return last_dstPktCount;
    }

    public long getSrcFlowCount() {
        return last_srcFlowCount;
    }

    public long getDstFlowCount() {
        return last_dstFlowCount;
    }

    public long getSrcSynCount() {
        return last_srcSynCount;
    }

    public long getDstSynCount() {
        return last_dstSynCount;
    }


    public long getThisduration() {
        return thisduration;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getDesc() {
        return desc;
    }


    public long getSrcByteCount() {
        return last_srcByteCount;
    }

    public long getDstByteCount() {
        return last_dstByteCount;
    }

    /**
     * Snapshot of the previous minute, copied from the running counters in updateStats just before
     * they are zeroed.
     */
    long last_srcByteCount =0; 
    long last_dstByteCount =0; 
    long last_srcPktCount =0; 
    long last_dstPktCount =0; 
    long last_srcFlowCount =0; 
    long last_dstFlowCount =0; 
    long last_srcSynCount =0; 
    long last_dstSynCount =0; 
    long last_hits =0; 

    public long getCreated() {
        return created;
    }

    public String getUserid() {
        return userid;
    }
long created;
    String userid;
/**
 * Cache size and result count handed to each of the three CKSpaceSavingTG trackers built in the
 * constructor.
 */
int spaceSavingCacheSize = 20;
int spaceSavingToReturn=10;


CKSpaceSavingTG spaceSaverSourceIP;
CKSpaceSavingTG spaceSaverDstIP;
CKSpaceSavingTG spaceSaverAppID;

CCustomerData cd;
    /**
     * CTrafficGroupEntry defines no equals, so the HashSet would not catch a repeated range. The
     * loop compares both bounds and ignores a range that is already present.
     */
    public void addSubnetEntry(CTrafficGroupEntry subnetEntry) {
        for (CTrafficGroupEntry e : subnetlists) {
            if (e.startEntry.equals(subnetEntry.startEntry) && e.endEntry.equals(subnetEntry.endEntry)) {
                return;
            }
        }
        subnetlists.add(subnetEntry);
    }


    /**
     * The return right after remove ends the loop, so iteration stops once the set has changed.
     * The row is deleted from trafficgroupsubnets with the same id and bounds.
     */
    public  void removeIPRange(BigInteger astartip, BigInteger aendip, ROS ros) {
        for (CTrafficGroupEntry e : subnetlists) {
            if (e.startEntry.equals(astartip) && e.endEntry.equals(aendip)) {
               subnetlists.remove(e);
                ros.databaseManager.executePrepared("delete from trafficgroupsubnets where id=? and startip=? and endip=?",
                        id, astartip, aendip);
               return;
            }
        }

    }
    /**
     * A null device leaves the map empty, which makes hasInterface accept any device. Otherwise
     * ifindex, possibly -1 for the whole device, becomes that device's first interface entry.
     */
    public CTrafficGroup(String name, String desc, long created, String userid, BigInteger device, CCustomerData cd, boolean natted,int ifindex) {
this.cd=cd;

        if (device != null) {
            // get the mapdevices or create and add it if not
            HashSet t;
            if (!devices.containsKey(device)) {
                t = new HashSet<>();
                devices.put(device, t);
            } else {
                t = devices.get(device);
            }
            t.add(ifindex);
        }
        this.natted=natted;
        this.userid = userid;
        this.created = created;
        this.desc = desc;
        this.id = name.hashCode();
        this.name = name;
        // The three trackers share the group id, cache size 20 and return count 10, and differ
        // only in their fourth argument.
        spaceSaverSourceIP=new CKSpaceSavingTG(id,spaceSavingCacheSize,spaceSavingToReturn,8,cd);
        spaceSaverDstIP=new CKSpaceSavingTG(id,spaceSavingCacheSize,spaceSavingToReturn,12,cd);
        spaceSaverAppID=new CKSpaceSavingTG(id,spaceSavingCacheSize,spaceSavingToReturn,95,cd);

    srcByteCount=0;
    dstByteCount=0;
    srcPktCount=0;
    dstPktCount=0;
    srcFlowCount=0;
    dstFlowCount=0;
    srcSynCount=0;
    dstSynCount=0;

    }

    public int getSpaceSavingCacheSize() {
        return spaceSavingCacheSize;
    }

    public int getSpaceSavingToReturn() {
        return spaceSavingToReturn;
    }


    public CKSpaceSavingTG getSpaceSaverSourceIP() {
        return spaceSaverSourceIP;
    }

    public CKSpaceSavingTG getSpaceSaverDstIP() {
        return spaceSaverDstIP;
    }

    public CKSpaceSavingTG getSpaceSaverAppID() {
        return spaceSaverAppID;
    }


    /**
     * Checks the bounds inclusively: with a range of 10..20, both 10 and 20 match and 21 does not.
     * The first range that matches ends the scan.
     */
    final boolean match(BigInteger o) {
        for (CTrafficGroupEntry e: subnetlists) {
            if ( e.startEntry.compareTo(o) <1 &&  e.endEntry.compareTo(o) >-1) {
                return true;
            };
        }
    return false;

    }


    public String toString()
    {
        StringBuilder sb=new StringBuilder();
        sb.append("id:" + id + " name:" + name + " desc:" + desc+" srcByteCount:"+srcByteCount+" dstByteCount:"+dstByteCount);


        for (CTrafficGroupEntry e: subnetlists) {
            sb.append("\t");
            sb.append("start:" + CROSUtils.inet_btoa(e.startEntry)+"("+e.startEntry+") end:"+ CROSUtils.inet_btoa(e.endEntry)+" ("+e.endEntry+")");
        }
        return sb.toString();
    }

    public long hits=0;
    long now;
    long thisduration;
    public long getHits() {
        return last_hits;
    }
    public long getLast_Hits() {
        return last_hits;
    }
    /**
     * source chooses whether the flow is counted on the src or the dst side of the group.
     */
    void updateStats(CFlowRecord flowRecord,boolean source) {
        // Takes the bucket returned by getModTime for the time one minute back, so a bucket is
        // only closed once its minute has fully passed.
        now = CROSUtils.getModTime(System.currentTimeMillis() - 60000, 60000);
        if (now > lastmin) {
            // store the old
            if (hits > 0) {
                store();
            }
            last_hits = hits;
            last_srcByteCount=srcByteCount;
            last_srcPktCount=srcPktCount;
            last_srcFlowCount=srcFlowCount;
            last_srcSynCount=srcSynCount;

            last_dstByteCount=dstByteCount;
            last_dstPktCount=dstPktCount;
            last_dstFlowCount=dstFlowCount;
            last_dstSynCount=dstSynCount;

            hits = 0;
            srcByteCount=0;
            srcPktCount=0;
            srcFlowCount=0;
            srcSynCount=0;

            dstByteCount=0;
            dstPktCount=0;
            dstFlowCount=0;
            dstSynCount=0;

        }

        hits++;
        if (source) {
            srcByteCount+=flowRecord.bytes;
            srcPktCount+=flowRecord.packets;
            srcFlowCount++;
            // Bit value 2 of the flags is the TCP SYN flag, so only flows that carry SYN are
            // counted here.
            if ((2&flowRecord.flags) == 2) srcSynCount++;

        } else {
            dstByteCount+=flowRecord.bytes;
            dstPktCount+=flowRecord.packets;
            dstFlowCount++;
            if ((2&flowRecord.flags) == 2) dstSynCount++;

        }
        // Updated on every call, so the next call compares against the minute of this flow.
        lastmin = now;
    }

    /**
     * Starts at the current bucket, so the first flow after construction does not trigger a
     * rollover.
     */
    long lastmin=CROSUtils.getModTime(System.currentTimeMillis()-60000,60000);
    /**
     * Appends one tab-separated line (id, minute, the SYN, flow, packet and byte counts, each as
     * source then destination) to the buffered summarytrafficgroups table. On Postgres the table
     * name takes a suffix for the summaryReportPeriod bucket of lastmin.
     */
    public  void store() {
            // row: id, minute, syn, flow, packet and byte counts for source and destination

try {
    if (! cd.ros.databaseManager.getSavedTable("summarytrafficgroups"+(ROS.isPostgres? "_"+ CROSUtils.getModTime(lastmin, ROS.summaryReportPeriod) : ""),null, true, 0).myvector.addLimited(
       ( ""+id+"\t" + lastmin + "\t"+srcSynCount+"\t"+dstSynCount+"\t"+srcFlowCount+"\t" +dstFlowCount+ 
         "\t" + srcPktCount + "\t" + dstPktCount 
               + "\t" + srcByteCount + "\t" + dstByteCount + "\n").getBytes()
    ))  {
        // addLimited returning false means the row was not accepted, so a system alert reports
        // dropped rows instead of failing silently.
        ROS.customerData.systemAlert("Dropping rows on table summarytrafficgroups_"+ CROSUtils.getModTime(lastmin, ROS.summaryReportPeriod));
    }
} catch (Exception e) {
    // Any failure while storing is logged together with the group's full JSON, and the flow
    // counting goes on.
    log.warn(e+ "\n"+ toJSON(), e.fillInStackTrace());
}

        }


    /**
     * Identity fields are always written. config adds natted, the ranges as dotted text plus their
     * raw numbers, and the devices. stats adds the last completed minute's counters.
     */
    public JSONObject toJSON(boolean config,boolean stats) {
        JSONObject jso = new JSONObject();
        jso.put("userid", userid);
        jso.put("created", created);
        jso.put("name", name);
        jso.put("desc", desc);
        jso.put("id", id);
        jso.put("last_hits", last_hits);
        if (config) {
            jso.put("natted",natted);
            JSONArray subnets = new JSONArray();
            for (CTrafficGroupEntry e : subnetlists) {
                subnets.put(new JSONObject().put("start", CROSUtils.inet_btoa(e.startEntry)).put("end", CROSUtils.inet_btoa(e.endEntry)).put("startbi", e.startEntry).put("endbi", e.endEntry));
            }
            jso.put("subnets", subnets);
            jso.put("devices", getDevicesJson());
        }

        if (stats) {
            jso.put("last_srcByteCount",last_srcByteCount);
            jso.put("last_dstByteCount",last_dstByteCount);
            jso.put("last_srcPktCount",last_srcPktCount);
            jso.put("last_dstPktCount",last_dstPktCount);
            jso.put("last_srcFlowCount",last_srcFlowCount);
            jso.put("last_dstFlowCount",last_dstFlowCount);
            jso.put("last_srcSynCount",last_srcSynCount);
            jso.put("last_dstSynCount",last_dstSynCount);
            }
        return jso;
    }
    public JSONObject toJSON() {
        return toJSON(true,true);
    }

        
    public JSONArray getDevicesJson() {
        JSONArray jsa= new JSONArray();
        // Copies the keys first, so the loop reads a snapshot of the device set.
        for (BigInteger i: devices.keySet().toArray(new BigInteger[]{})) {
            jsa.put(getDeviceJSON(i,devices.get(i)));
        }
        return jsa;
    }




    public HashMap<BigInteger,HashSet<Integer>> getDevices() {
        return devices;
    }

    HashSet<CTrafficGroupEntry> subnetlists = new HashSet<CTrafficGroupEntry>();

    public HashSet<CTrafficGroupEntry> getSubnets() {
        return subnetlists;
    }
    /**
     * Replaces the whole device map when incomingdevices is given. Each entry must be
     * "address_ifindex", or split()[1] throws. The deployed rows are deleted only when not loading
     * and incomingdevices is given.
     */
    public void update(long created, ROS ros, String description,boolean loading,String[] incomingdevices,boolean natted) {
        log.warn("update Traffic group id :" + id +" " + description);

        if (!desc.equals(description) || this.natted!=natted ) {
            desc = description;
            this.natted=natted;
            if (!loading) {
                ros.databaseManager.executePrepared("update trafficgroups set description=?,natted=? where id=?", description,natted, id);
            }
        }

        //delete existing device links
        if (!loading && incomingdevices != null) {
            ros.databaseManager.executePrepared("delete from trafficgroupsdeployed where id=?", id);
        }


        if (incomingdevices != null) {
            log.warn("update Traffic group id :" + id +" incomingdevices:"+incomingdevices.length);
            // sepcific interfaces may have been returned with appended _SNMPIFINDEX

            HashMap<BigInteger,HashSet<Integer>> newdevices=new HashMap<>();
            // For example, "address_5" binds interface 5 of that device, and "address_-1" binds
            // the whole device.
            for (String d : incomingdevices) {
                String[] s=d.split("_");
                // While loading, nothing is written to the database; only the in-memory map is
                // rebuilt.
                if (!loading ) {
                    if (ros.databaseManager.getLongFromDB("select count(*)::bigint from trafficgroupsdeployed where id=? and device=? and ifindex=?",
                            new Object[]{id, CROSUtils.inet_atob(s[0]),Integer.parseInt(s[1])}, 0L) == 0) {
                        ros.databaseManager.executePrepared("insert into trafficgroupsdeployed (id,device,created,ifindex) values (?,?,?,?)",
                                id, CROSUtils.inet_atob(s[0]), created,Integer.parseInt(s[1]));
                    }
                }
                HashSet t= newdevices.computeIfAbsent(CROSUtils.inet_atob(s[0]),k -> new HashSet<>());
                t.add(Integer.parseInt(s[1]));

                log.warn("update Traffic group id :" + id +" added:"+CROSUtils.inet_atob(d) +" ifindex"+s[1]);
            }

            // Replaces the map in one assignment, so devices that are missing from incomingdevices
            // drop out of the group.
            devices=newdevices;
        }
    }


    /**
     * Deletes every interface row for the device, both in memory and in trafficgroupsdeployed.
     */
    private void removeDevice(String device) {
        if (devices.containsKey(CROSUtils.inet_atob(device))){
            devices.remove(CROSUtils.inet_atob(device));
            cd.ros.databaseManager.executePrepared("delete from trafficgroupsdeployed where id=? and device=?", id, CROSUtils.inet_atob(device));
        }
    }

    private void removeDIF(String[] split) {
        // device_ifindex passed
        if (devices.containsKey(CROSUtils.inet_atob(split[0]))) {
            HashSet t=devices.get(CROSUtils.inet_atob(split[0]));
            // Does nothing unless the given index is present in the set. A "-1" entry deletes all
            // of the device's rows, while any other index deletes only its own row.
            if (t.contains(Integer.parseInt(split[1]))) {
                if (split[1].equals("-1") || split[1].toLowerCase().equals("null")) {
                    cd.ros.databaseManager.executePrepared("delete from trafficgroupsdeployed where id=? and device=? ", id, CROSUtils.inet_atob(split[0]));
                    t.remove(-1);
                    // A device whose set becomes empty is dropped, because an empty set would
                    // otherwise be read as every interface.
                    if (t.isEmpty()) {devices.remove(CROSUtils.inet_atob(split[0]));}
                } else {
                    cd.ros.databaseManager.executePrepared("delete from trafficgroupsdeployed where id=? and device=? and ifindex=?", id, CROSUtils.inet_atob(split[0]), Integer.parseInt(split[1]));
                    t.remove(Integer.parseInt(split[1]));
                    if (t.isEmpty()) {devices.remove(CROSUtils.inet_atob(split[0]));}
                }
            }

        }
    }

    public JSONObject getDeviceJSON(BigInteger ip,HashSet interfaces) {
        return new JSONObject().put("ip",CROSUtils.inet_btoa(ip)).put("interfaces",CROSUtils.hashSetToJSONArray(interfaces ));
    }
    /**
     * An underscore marks the "address_ifindex" form and removes one interface; a bare address
     * removes the whole device.
     */
    public void removeInterface(String device) {
        if (device.contains("_")) {
            removeDIF(device.split("_"));
        } else {
            removeDevice(device);
        }
    }

    public void addDevice(String deviceip,int ifindex, ROS ros) {
        if (devices.containsKey(CROSUtils.inet_atob(deviceip)) && devices.get(CROSUtils.inet_atob(deviceip)).contains(ifindex)) {
            log.warn("Device is already a member:" +deviceip );
        } else {
            HashSet t;
            if (!devices.containsKey(CROSUtils.inet_atob(deviceip))) {
                t=new HashSet();
                devices.put(CROSUtils.inet_atob(deviceip),t);
            } else {
                t=devices.get(CROSUtils.inet_atob(deviceip));
            }
            // The database insert is skipped when a row for the same id, device and ifindex
            // already exists.
            if (!t.contains(ifindex)) {
                t.add(ifindex);
                if (ros.databaseManager.getLongFromDB("select count(*)::bigint from trafficgroupsdeployed where id=? and device=? and ifindex=?", new Object[]{id, CROSUtils.inet_atob(deviceip),ifindex}, 0L)==0) {

                    ros.databaseManager.executePrepared("insert into trafficgroupsdeployed (id,device,created,ifindex) values (?,?,?,?)", id, CROSUtils.inet_atob(deviceip), System.currentTimeMillis(), ifindex);
                }
            }
            }
    }

    public HashSet<CTrafficGroupEntry> getSubnetlists() {
        return subnetlists;
    }

    /**
     * Adds -1 for each of this group's devices to the caller's shared map, whatever interfaces the
     * group itself lists.
     */
    void mergeDevices(HashMap<BigInteger,HashSet> adevices) {
        // a -1 in the hashset says no more interface detail is needed, fetch the entire table for that device
        for (BigInteger d : devices.keySet()) {
            adevices.computeIfAbsent(d,k -> new HashSet<>()).add(-1);
        }
    }

    /**
     * Appends an OR of per-device clauses to a SQL WHERE clause and adds nothing when the map is
     * empty. For example, {A:{-1}, B:{3,5}} gives " and  ((device=A) or (device=B and (ifin in
     * (3,5) or ifout in(3,5)))) ".
     */
    void addRules(StringBuilder sb) {
        // restricts the query to this group's devices and, where given, their interfaces
        if (!devices.isEmpty()) {
            sb.append(" and  (");

            BigInteger[] l = devices.keySet().toArray(new BigInteger[]{});

            for (int i = 0; i < l.length; i++) {
                HashSet t = devices.get(l[i]);

                if (t.isEmpty() || t.contains(-1)) {
                    sb.append("(device=" + l[i] + ")");
                }  else {
                    String interfacelist=CROSUtils.hashSetToArrayCSV(t);
                    sb.append("(device=" + l[i] + " and (ifin in ("+interfacelist+") or ifout in("+interfacelist+")))");
                }
// Puts " or " between clauses, never after the last one.
if (i<l.length-1) sb.append(" or ");
            }

sb.append(") ");
        }

    }
}
