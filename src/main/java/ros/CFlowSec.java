/*
 * Decides which device owns each address pair and records that owner's flows. dedup maps the
 * unordered source and destination pair to a numeric key, lets the first device that reports it
 * claim it, and writes accepted records into hourly flowsec tables. Each claim keeps the device
 * and the time it was last seen. Every 10000 new keys, dedup raises a flag; run polls it once a
 * second and then drops claims idle for over two minutes, so another device can take over the
 * pair.
 */
package ros;

import java.math.BigInteger;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;

import org.apache.log4j.Logger;

import ros.servers.CFlowRecord;

/*
flow deduplication: dedup returns true if the flow is new or was last seen from the same device, false if another device reported it
*/
public class CFlowSec implements Runnable{
    private static final Logger log = Logger.getLogger("CFlowSec");       
    /**
     * Maps each pair key to its claiming device and last-seen time; dedup adds and refreshes
     * entries, and the cleanup pass removes them.
     */
    public ConcurrentHashMap<BigInteger,CDeviceTime> dupes=new ConcurrentHashMap<BigInteger,CDeviceTime>(100000,0.9f,1);
    ROS ros;
    long starttime;
    long was;
    CFlowSec(ROS r) {
        ros=r;
    }

    private void clean() {
        // The cutoff is two minutes before now; e.g. now 1,000,000 ms gives 880,000, and claims
        // last refreshed before that are removed.
        starttime=System.currentTimeMillis()-2*60*1000;
        was=dupes.size();

        // The two-argument remove drops a key only while it still maps to an equal value.
        dupes.forEach((k,e)->{if (e.time<starttime) dupes.remove(k,e);});
        // Clearing the flag after the pass gives one pass per request, until dedup raises it
        // again.
        clean=false;
    }
    /**
     * Static, so it is shared by every instance; it counts new keys since the last cleanup
     * request.
     */
    static int count=0;
    boolean clean=false;
    /**
     * dedupfound and key hold the lookup result and pair key of the latest dedup call.
     */
    CDeviceTime dedupfound;
    BigInteger key;

    boolean dedup(CFlowRecord flowRecord) {
        // The key pairs the higher and lower of the two addresses (hi*(hi+1)/2+lo), so both directions
        // of a pair share one key and no other pair maps to it.
        key=flowRecord.srcadd.max(flowRecord.dstadd).multiply(flowRecord.srcadd.max(flowRecord.dstadd).add(BigInteger.ONE)).shiftRight(1).add(flowRecord.srcadd.min(flowRecord.dstadd));
        // E.g. addresses 10 and 3: the higher is 10, 10*11 is 110, halved to 55, plus 3 gives 58,
        // whichever way the flow goes.
        dedupfound=dupes.get(key);
        if (dedupfound==null) {
            count++;
            dupes.put(key,new CDeviceTime(flowRecord.device.ip,flowRecord.now));
            save(flowRecord);
            if (count%10000==0) {
                clean=true;
                count=0;
            }
            return true;
       
            
        } else {
            // A record from a device other than the claimant returns false without saving or
            // refreshing the claim's time, so the claim can still expire.
            if (dedupfound.device.equals(flowRecord.device.ip)) {
                dedupfound.time=flowRecord.now;
                save(flowRecord);
                return true;
            }
        }
        return false;
    }

    @Override
    public void run() {
        // An interrupt is logged and the loop goes on until keepRunning is false; a cleanup starts
        // up to a second after the flag is raised.
        while (ROS.keepRunning) {
            if (clean) {clean();}
            try {
                Thread.sleep(1000);
            } catch (InterruptedException ex) {
                java.util.logging.Logger.getLogger(CFlowSec.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
    }
    
    
    private void save(CFlowRecord flowRecord) {
        // A zero start time is only warned about; the record is still saved, into flowsec_0.
        if (flowRecord.starttime==0) log.warn("st==0"+flowRecord);
        // Rounds down to the hour; e.g. 7,300,000 ms leaves remainder 100,000 and gives 7,200,000.
        long thisSave=flowRecord.starttime-flowRecord.starttime%3600000L;
        // The table is named after the hour, and its check constraint limits firstseen to that
        // hour, e.g. [7200000, 10800000). The row is one tab-separated line in a fixed field
        // order, ending in a newline. When addLimited returns false, the code logs and raises a
        // system alert naming the table.
        if (!ros.databaseManager.getSavedTable("flowsec_"+thisSave,
                "create table flowsec_"+thisSave+""
                + " ( CONSTRAINT flowsec_"+thisSave+"_time_check CHECK (firstseen >= "+thisSave+"::bigint AND firstseen < "+(thisSave+3600000L)+"::bigint))"
                + " inherits (flowsec) with (OIDS=FALSE,autovacuum_enabled = false, toast.autovacuum_enabled = false)"
                + ";"
                + "CREATE INDEX dstadd_"+thisSave+" ON flowsec_"+thisSave+" USING btree(dstadd)"+";"
                + "CREATE INDEX srcadd_"+thisSave+" ON flowsec_"+thisSave+" USING btree(srcadd)"+";"
                ,false,3600000L).myvector.addLimited((
                flowRecord.srcadd
                +"\t"+flowRecord.dstadd
                +"\t"+flowRecord.packets
                +"\t"+flowRecord.bytes
                +"\t"+flowRecord.starttime
                +"\t"+flowRecord.duration
                +"\t"+flowRecord.srcport
                +"\t"+flowRecord.dstport
                +"\t"+flowRecord.flags
                +"\t"+flowRecord.proto
                +"\t"+flowRecord.appid
                +"\t"+flowRecord.macsrc
                +"\t"+flowRecord.macdst
                +"\t"+flowRecord.posture
                +"\n")
                .getBytes()))
        {
            log.warn("Dropping flowsec_"+thisSave);
            ROS.customerData.systemAlert("Dropping rows on table flowsec_"+thisSave);
        }
    }


}
