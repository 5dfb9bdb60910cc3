/*
 * Does the same bucketed top-N summarising as the BigInteger variant, but keyed by String. add
 * rounds each record's start time down to a modder bucket. A newer bucket triggers clean(true),
 * which queues the tosave keys with the most bytes as JSON on ROS.summaryManager and clears the
 * map. Growth beyond peakcount triggers clean(false), which trims the map to the allowed keys with
 * the most bytes. The fields are unsynchronised.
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
 * Summarises based on a string
 */
public class CSummaryBuilderString extends CSummaryBuilderBase {

    long window;
    long windowstart;
    private static final Logger log = Logger.getLogger("CSummaryBuilderBI");

    /**
     * The value layout is {packets, bytes, flows}, and the comparator and JSON output index it by
     * position.
     */
    HashMap<String, long[]> sum = new HashMap<String, long[]>();
    public long currentmod = 0;
    long thistime;
    long[] theseones;
    public int tosave = 10;
    public int allowed = tosave * 100;
    public int peakcount = allowed * 2;
    public int modder = 120000;
    public String name;

    public long getWindow() {
        return window;
    }

    public HashMap<String, long[]> getSum() {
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

    CSummaryBuilderString(CDevice device, int modder, int tosave, int allowed, String name, String type) {
        this.type = type;
        this.modder = modder;
        this.tosave = tosave;
        this.allowed = allowed;
        this.name = name;
        peakcount = allowed * 2;
        this.device = device;
        currentmod = System.currentTimeMillis();
        // Rounds the clock down to the current bucket start, so the first rotation happens when a
        // record from a later bucket arrives.
        currentmod = currentmod - currentmod % modder;
    }

    void add(String ip, long packets, long bytes, long starttime) {
        try {
            // Example: with modder 120000, a start time of 240119999 has remainder 119999 and
            // becomes 240000000.
            thistime = starttime - starttime % modder; //round to current mod
            if (thistime > currentmod) {
                // Rotation must come before the new record is counted, so that the record lands in
                // the fresh bucket.
                rotate(); //calls clean(true)
                windowstart = System.currentTimeMillis();
                window = 0;
                currentmod = thistime;
            }
            if (!sum.containsKey(ip)) {
                theseones = new long[]{packets, bytes, 1};
                sum.put(ip, theseones);
                // Once the map passes twice allowed, it is trimmed back to allowed.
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
            log.warn(e, e.fillInStackTrace());
        }
    }

    private void rotate() {
        clean(true);//do clean
    }

    //sorts entries by bytes, largest first
    Comparator comparator = new Comparator<Map.Entry<String, long[]>>() {
        @Override
        public int compare(Map.Entry<String, long[]> s1, Map.Entry<String, long[]> s2) {
            // Returns 1 when s1 has fewer bytes, so the sort places larger byte counts first.
            return (s1.getValue()[1] < s2.getValue()[1] ? 1
                    : (s1.getValue()[1] > s2.getValue()[1] ? -1 : 0));
        }
    };

    private void clean(boolean save) {

        window = System.currentTimeMillis() - windowstart;
        List<Map.Entry<String, long[]>> entries = new ArrayList<>(sum.entrySet());
        Collections.sort(entries,
                comparator
        );

        if (save) {
            // Caps the output at tosave entries, or fewer when the map is smaller.
            int counttoshow = entries.size() < tosave ? entries.size() : tosave;
            // The summary is labelled with the device's address, not with the string keys.
            BigInteger ip = device.ip;
            JSONObject jso = getBaseJsonObject(ip, type, modder, device.customerData.ros.databaseManager.serverid, currentmod);
            JSONArray results = new JSONArray();
            for (int i = 0; i < counttoshow; i++) {
                long[] localones = entries.get(i).getValue();
                results.put(new JSONObject()
                        .put("key", entries.get(i).getKey())
                        .put("p", localones[0])
                        .put("b", localones[1])
                        .put("f", localones[2])
                );
            }
            jso.put("results", results);
            log.debug(device.getIP() + " " + name + " end clean entries: " + sum.size() + " save:" + save + " window:" + window + " type:" + type + " homeworldtosend:" + ROS.summaryManager.toSend.size() + " " + jso.toString());
            ROS.summaryManager.add(jso.toString());
            // The map is emptied only in the saving branch; trimming keeps the top allowed
            // entries.
            sum.clear();
        } else {
            // Starts at index allowed, so the allowed largest entries survive.
            for (int i = this.allowed; i < entries.size(); i++) {
                sum.remove(entries.get(i).getKey());
            }
        }
        windowstart = System.currentTimeMillis();
    }
}
