/*
 * Aggregates per-key packet, byte and flow counts within fixed time buckets of modder
 * milliseconds, with keys held as BigInteger. Each add call rounds the record's start time down to
 * its bucket. When a newer bucket arrives, clean(true) sends the tosave keys with the most bytes
 * as JSON to ROS.summaryManager and empties the map, and only then is the new record counted.
 * Between flushes the map may grow to peakcount keys, which is twice allowed; beyond that,
 * clean(false) keeps only the allowed keys with the most bytes. None of the fields are
 * synchronised.
 */
package ros;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 *
 * Summarises based on a bigint
 */
public class CSummaryBuilderBI extends CSummaryBuilderBase {

    /**
     * Milliseconds between windowstart and the latest clean; it is set at the start of clean and
     * reset to 0 on rotation.
     */
    long window;
    long windowstart;
    private static final Logger log = Logger.getLogger("CSummaryBuilderBI");

    /**
     * Maps each key to {packets, bytes, flow count}, and the arrays are updated in place.
     */
    HashMap<BigInteger, long[]> sum = new HashMap<BigInteger, long[]>();
    /**
     * Start of the bucket being filled, always a multiple of modder.
     */
    public long currentmod = 0;
    long thistime;
    long[] theseones;
    public int tosave = 10;
    /**
     * With the default tosave of 10, these initialisers give allowed 1000 and peakcount 2000; the
     * constructor replaces all three.
     */
    public int allowed = tosave * 100;
    public int peakcount = allowed * 2;
    public int modder = 120000;
    public String name;

    public long getWindow() {
        return window;
    }

    public HashMap<BigInteger, long[]> getSum() {
        return sum;
    }

    public int getAllowed() {
        return allowed;
    }

    public int getModder() {
        return modder;
    }

    public String getName() {
        return name;
    }
    CDevice device;
    String type;

    CSummaryBuilderBI(CDevice device, int modder, int tosave, int allowed, String name, String type) {
        this.type = type;
        this.modder = modder;
        this.tosave = tosave;
        this.allowed = allowed;
        this.name = name;
        peakcount = allowed * 2;
        this.device = device;
        // Example: with modder 120000 and a clock of 1000050000, the remainder 90000 is
        // subtracted, giving 999960000.
        currentmod = System.currentTimeMillis();
        currentmod = currentmod - currentmod % modder;
    }

    /**
     * add or update and rotate summary data
     */
    void add(BigInteger ip, long packets, long bytes, long starttime) {
        try {
            // Records whose bucket is older than currentmod are still added to the current bucket,
            // because only a newer bucket triggers rotation.
            thistime = starttime - starttime % modder; //round to current mod
            if (thistime > currentmod) {
                // Flushing first means the summary is stamped with the old currentmod and holds
                // only that bucket's data.
                rotate(); //calls clean(true)
                windowstart = System.currentTimeMillis();
                window = 0;
                currentmod = thistime;
            }

            if (!sum.containsKey(ip)) {
                // A key's first sighting counts as one flow.
                theseones = new long[]{packets, bytes, 1};
                sum.put(ip, theseones);
                // Pruning only when the size passes twice allowed means the sort in clean runs
                // rarely, not on every new key.
                if (sum.size() > peakcount) {
                    clean(false);
                }
            } else {
                theseones = sum.get(ip);
                theseones[0] += packets;
                theseones[1] += bytes;
                theseones[2]++;
            }
        } catch (Exception e) {
            // Any exception, including one thrown while building or queuing the summary, is logged
            // so the caller keeps processing records.
            log.warn(e, e.fillInStackTrace());
        }
    }

    private void rotate() {
        clean(true);//do clean
    }

    //sorts entries by bytes, largest first
    Comparator comparator = new Comparator<Map.Entry<BigInteger, long[]>>() {
        @Override
        public int compare(Map.Entry<BigInteger, long[]> s1, Map.Entry<BigInteger, long[]> s2) {
            // Explicit comparison rather than subtraction avoids overflow on large byte counts.
            // Because Collections.sort is stable, equal byte counts keep the map's iteration
            // order.
            return (s1.getValue()[1] < s2.getValue()[1] ? 1
                    : (s1.getValue()[1] > s2.getValue()[1] ? -1 : 0));
        }
    };

    private void clean(boolean save) {
        // The window is measured before sorting, so it covers the time since the previous clean or
        // rotation.
        window = System.currentTimeMillis() - windowstart;
        List<Map.Entry<BigInteger, long[]>> entries = new ArrayList<>(sum.entrySet());

        Collections.sort(entries,
                comparator
        );
        if (save) {
            // If there are fewer than tosave keys, all of them are sent; an empty map sends an
            // empty results array.
            int counttoshow = entries.size() < tosave ? entries.size() : tosave;
            JSONArray results = new JSONArray();
            for (int i = 0; i < counttoshow; i++) {
                long[] localones = entries.get(i).getValue();
                results.put(new JSONObject()
                        .put("key", entries.get(i).getKey())
                        .put("b", localones[1]) //bytes
                        .put("p", localones[0]) //packets
                        .put("f", localones[2]) //flows
                );
            }
            JSONObject jso = getBaseJsonObject(device.ip, type, modder, device.customerData.ros.databaseManager.serverid, currentmod);
            jso.put("results", results);
            log.debug(jso.toString() + " " + jso.toString().getBytes().length);
            ROS.summaryManager.add(jso.toString());
            log.debug(device.getIP() + " " + name + " end clean entries: " + sum.size() + " save:" + save + " window:" + window + " type:" + type + " homeworldtosend:" + ROS.summaryManager.toSend.size() + " " + jso.toString());
            // Clearing after the send starts the next bucket from zero.
            sum.clear();
        } else {
            // Entries from index allowed onward have the fewest bytes; for example, allowed 1000
            // with 2001 keys removes 1001 of them.
            for (int i = this.allowed; i < entries.size(); i++) {
                sum.remove(entries.get(i).getKey());
            }
        }
        // Both branches restart the window clock.
        windowstart = System.currentTimeMillis();
    }

    String keyToString(BigInteger key) {
        // Keys of the "Top Applications" type are packed integers rendered by
        // getProtocolPortString; keys of other types are rendered as addresses.
        if (type.equals("Top Applications")) {
            return CROSUtils.getProtocolPortString(key.intValue());
        } else {
            return CROSUtils.inet_btoa(key);
        }
    }
}
