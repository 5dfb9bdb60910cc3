/*
 * Keeps two concurrent maps of CSynBase trackers, one keyed by source address and one by
 * destination, and routes every SYN flow record to both. Trackers are created on first sight. When
 * a map passes its size limit from ROS, clean evicts entries by lastseen using a shrinking age
 * cutoff. The limit is raised by 100 when eviction had to reach very recent entries.
 */
package ros;

import java.math.BigInteger;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Logger;

import ros.servers.CFlowRecord;

public class CSynMonitor {

    long diff = 0;
    ROS ros;
    private static final Logger log = Logger.getLogger("CSynMonitor");

    public ConcurrentHashMap<BigInteger, CSynBase> getSynners() {
        return synners;
    }

    public ConcurrentHashMap<BigInteger, CSynBase> getSynnees() {
        return synnees;
    }

    CSynMonitor(ROS ros) {
        this.ros = ros;
    }
    ConcurrentHashMap<BigInteger, CSynBase> synners = new ConcurrentHashMap<>();
    ConcurrentHashMap<BigInteger, CSynBase> synnees = new ConcurrentHashMap<>();

    public long lastDiffSrc;
    public long lastDiffDst;
    int thisallowedsynner;

    void updateSyn(CFlowRecord flowRecord) {
        // Existing trackers are updated here; new ones process the record in their constructor, so
        // each record is counted once per map.
        if (synners.containsKey(flowRecord.srcadd)) {
            synners.get(flowRecord.srcadd).updateSyn(flowRecord);
        } else {
            CSynner s = new CSynner(flowRecord.srcadd, this, flowRecord);
            synners.put(flowRecord.srcadd, s);
            // The limit is checked only on insertion, that is, only as the map grows.
            if (synners.size() > ROS.allowedSynnersSrc) {
                clean(System.currentTimeMillis(), synners, true);
            }
        }
        if (synnees.containsKey(flowRecord.dstadd)) {
            synnees.get(flowRecord.dstadd).updateSyn(flowRecord);
        } else {
            CSynnee s = new CSynnee(flowRecord.dstadd, this, flowRecord);
            synnees.put(flowRecord.dstadd, s);
            if (synnees.size() > ROS.allowedSynnersDst) {

                clean(System.currentTimeMillis(), synnees, false);
            }
        }
    }

    public long getOldestLastSeen() {
        // Starts from ten minutes ago, so the result is never later than that. The scan covers the
        // source map even when destinations are being cleaned.
        long oldest = System.currentTimeMillis() - 600000;

        for (Map.Entry<BigInteger, CSynBase> entry : synners.entrySet()) {
            if (entry.getValue().lastseen < oldest) {
                oldest = entry.getValue().lastseen;
            }
        }
        return oldest;
    }

    public int getAllowedSynnersSrc() {
        return ROS.allowedSynnersSrc;
    }

    public int getAllowedSynnersDst() {
        return ROS.allowedSynnersDst;
    }

    public long getLastDiffSrc() {
        return lastDiffSrc;
    }

    public long getLastDiffDst() {
        return lastDiffDst;
    }
    int iterations = 0;

    void clean(long time, ConcurrentHashMap map, boolean issource) {
        iterations = 0;
        if (issource) {
            thisallowedsynner = ROS.allowedSynnersSrc;
        } else {
            thisallowedsynner = ROS.allowedSynnersDst;
        }
        long start = System.currentTimeMillis();
        long old = getOldestLastSeen();
        // Example: if nothing is older than ten minutes, start - old is 600000, so diff starts at
        // 540000 and the first pass removes entries idle for more than 405000 ms.
        diff = (long) ((start - old) * 0.9);
        // Stops once the map is at or below three quarters of the allowance, or once 30 entries
        // have been removed in total; iterations counts removals, not passes.
        while (iterations < 30 && map.size() > thisallowedsynner * 0.75) {
            diff = (long) (diff * 0.75);
            Iterator<Map.Entry<BigInteger, CSynBase>> iter = map.entrySet().iterator();
            while (iter.hasNext()) {
                Map.Entry<BigInteger, CSynBase> entry = iter.next();
                // Removing through the iterator is what allows deletion while walking the map.
                if (entry.getValue().lastseen < time - diff) {
                    iterations++;
                    iter.remove();
                }
            }
        }
        if (issource) {
            lastDiffSrc = diff;
            // A cutoff under one second means only very recent entries remained, so the allowance
            // grows by 100 while it is below 1000.
            if (diff < 1000 && thisallowedsynner < 1000) {
                ROS.allowedSynnersSrc = thisallowedsynner + 100;
            }
        } else {
            lastDiffDst = diff;
            if (diff < 1000 && thisallowedsynner < 1000) {
                ROS.allowedSynnersDst = thisallowedsynner + 100;
            }
        }

    }

    public long getDiff() {
        return diff;
    }

    int cleanSmall(int allowed) {
        return 0;
    }
}
