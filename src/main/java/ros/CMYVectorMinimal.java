/*
 * A double buffer for queued items: producers add to the current list while a consumer works on
 * the other one after toggle() swaps them. Adds beyond maxSize are counted as dropped instead of
 * stored. toString and toJSON report both list sizes together with these counters.
 */
package ros;

import java.util.ArrayList;

import org.json.JSONObject;

public class CMYVectorMinimal {

    int maxSize = 2000000;
    public long dropped = 0;
    int largest = 0;

    long lastSaved = 0;

    /**
     * Save timing counters exposed through the getters below; a maxattime of 0 is shown as Never.
     */
    long totalsavetime;
    long maxsavetime;
    long totalsaves;
    long maxattime;

    /**
     * Uses integer division, so 1,000 ms over 3 saves gives 333.
     */
    public long getAveragesavetime() {
        if (totalsaves == 0) {
            return 0;
        }
        return totalsavetime / totalsaves;
    }

    public long getTotalsavetime() {
        return totalsavetime;
    }

    public long getMaxsavetime() {
        return maxsavetime;
    }

    public String getMaxAttime() {
        if (maxattime == 0) {
            return "Never";
        }
        return CROSUtils.getDateLong(maxattime);
    }

    public long getTotalsaves() {
        return totalsaves;
    }

    ArrayList low = new ArrayList();
    ArrayList high = new ArrayList();
    public ArrayList current = low;
    public ArrayList processing = high;
    boolean islow = true;

    public long getLastSaved() {
        return lastSaved;
    }

    public ArrayList getLow() {
        return low;
    }

    public ArrayList getHigh() {
        return high;
    }

    /**
     * Synchronized with add and drop, so no item lands in a list while that list changes role.
     * Toggle clears neither list, so items left in processing become current again at the next
     * swap.
     */
    public synchronized void toggle() {
        if (islow) {
            current = high;
            processing = low;
        } else {
            current = low;
            processing = high;
        }

        islow = !islow;
    }

    public int getMaxSize() {
        return maxSize;
    }

    public long getDropped() {
        return dropped;
    }

    public int getLargest() {
        return largest;
    }

    public int size() {
        return current.size();
    }

    public int anysize() {
        return current.size() + processing.size();
    }

    @Override
    public String toString() {
        return "current:" + current.size() + "processing:" + processing.size() + " dropped:" + dropped + " maxSize:" + maxSize + " largest:" + largest;
    }

    JSONObject toJSON() {
        return new JSONObject().put("current", current.size()).put("processing", processing.size()).put("dropped", dropped).put("maxSize", maxSize).put("largest", largest);
    }

    /**
     * The cap applies to the current list only; with 2,000,000 items held, the next add just
     * increments dropped.
     */
    public synchronized void add(Object data) {

        if (current.size() < maxSize) {
            current.add(data);
        } else {
            dropped++;
        }
    }

    /**
     * Discards everything in the current list and adds its size to dropped.
     */
    public synchronized void drop() {
        this.dropped += current.size();
        current.clear();

    }
}
