/*
 * Buffers rows for a table saver and keeps statistics on them: rows rejected or discarded, the
 * largest size seen, and the number, total and longest duration of saves. The saver updates these
 * statistics, and the getters and toJSON report them.
 */
package ros.kinetica;

import java.util.ArrayList;

import org.json.JSONObject;

import ros.CDatabaseManager;
import ros.CROSUtils;

/**
 * Double buffer: producers append to current while a saver drains processing after toggle() swaps
 * the two lists. toggle and the adds lock the buffer, so no row lands in the list being drained.
 */
public class MyVectorKinetica {

    public long dropped = 0;
    int largest = 0;

    public long lastSaved = 0;
    public long saves = 0;
    /**
     * low and high are never replaced; toggle only swaps which one current and processing point
     * to, and islow records which list is current.
     */
    ArrayList<Object[]> low = new ArrayList<Object[]>();
    ArrayList<Object[]> high = new ArrayList<Object[]>();

    public ArrayList<Object[]> current = low;
    public ArrayList<Object[]> processing = high;

    public long totalsavetime;

    public long maxsavetime;
    public long maxattime;

    JSONObject toJSON() {
        JSONObject ret = new JSONObject();
        ret.put("dropped", this.dropped);
        ret.put("largest", this.largest);
        ret.put("saves", this.saves);

        return ret;
    }

    public long getAveragesavetime() {
        if (saves == 0) {
            return 0;
        }

        // Integer division: 3 saves totalling 10 ms report 3.
        return totalsavetime / saves;
    }

    public long getTotalsavetime() {
        return totalsavetime;
    }

    public long getMaxsavetime() {
        return maxsavetime;
    }

    public long getTotalsaves() {
        return saves;
    }

    public String getMaxAttime() {
        // maxattime stays 0 until a save sets a new longest duration.
        if (maxattime == 0) {
            return "Never";
        } else {
            return CROSUtils.getDateLong(maxattime);
        }
    }
    boolean islow = true;
    public int toggles = 0;

    /**
     * toggles counts swaps; CSaveNamedTablesThreadKinetica resets it once it passes 100.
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
        toggles++;
    }

    boolean unlimited = false;

    public MyVectorKinetica(boolean unlimited) {
        this.unlimited = unlimited;
    }

    /**
     * 0 stands for no limit; otherwise the shared CDatabaseManager cap applies.
     */
    public int getMaxSize() {
        if (unlimited) {
            return 0;
        } else {
            return CDatabaseManager.allowedSavedTableSize;
        }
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

    @Override
    public String toString() {
        return "current:" + current.size() + "processing:" + processing.size() + " dropped:" + dropped + " maxSize:" + (getMaxSize()) + " largest:" + largest;
    }

    /**
     * largest is taken before the add, so it records the size seen on entry. With a cap of 1000, a
     * call that finds 1000 rows drops the row and returns false, while an unlimited buffer accepts
     * every row.
     */
    public synchronized boolean addLimited(Object[] data) {
        if (current.size() > largest) {
            largest = current.size();
        }
        if (unlimited || current.size() < CDatabaseManager.allowedSavedTableSize) {
            current.add(data);
            return true;
        } else {
            dropped++;
            return false;
        }
    }

    /**
     * Discards everything waiting in current and adds that many rows to dropped; processing is
     * untouched.
     */
    public synchronized void drop() {
        dropped += current.size();
        current.clear();
    }

    /**
     * Resets only the drop and peak counters; save counts and timings stay.
     */
    void cleanStats() {
        dropped = 0;
        largest = 0;
    }
}
