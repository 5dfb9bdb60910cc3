package ros;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * Double buffer of byte arrays: producers add to current while a consumer drains processing, and
 * toggle swaps the two.
 */
public class MyVector {

    public long dropped = 0;
    int largest = 0;
    long lastSaved = 0;
    long saves = 0;
    ArrayList<byte[]> low = new ArrayList<>();
    ArrayList<byte[]> high = new ArrayList<>();
    public ArrayList<byte[]> current = low;
    public ArrayList<byte[]> processing = high;
    long totalsavetime;
    long maxsavetime;
    long maxattime;

    JSONObject toJSON() {
        JSONObject ret = new JSONObject();
        ret.put("dropped", dropped);
        ret.put("largest", largest);
        ret.put("saves", saves);
        return ret;
    }

    public long getAveragesavetime() {
        if (this.saves == 0) {
            return 0;
        }
        // Integer division truncates; totalsavetime 10 over 3 saves gives 3.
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
        // Zero means no maximum has been recorded.
        if (maxattime == 0) {
            return "Never";
        }

        return CROSUtils.getDateLong(maxattime);
    }

    boolean islow = true;
    int toggles = 0;

    /**
     * Swaps roles only and copies nothing; processing should be drained before the next toggle or
     * it becomes current again still holding its entries.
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

    public MyVector(boolean unlimited) {
        this.unlimited = unlimited;
    }

    /**
     * Zero signals "no limit" to callers, not a capacity of zero.
     */
    public int getMaxSize() {
        if (unlimited) {
            return 0;
        }

        return CDatabaseManager.allowedSavedTableSize;
    }

    public long getDropped() {
        return dropped;
    }

    /**
     * Convenience class to return largest size of the vector
     *
     * @return the largest size of the vector
     */
    public int getLargest() {
        return largest;
    }

    /**
     * Convenience method to return the size of the vector
     *
     * @return size
     */
    public int size() {
        return current.size();
    }

    @Override
    public String toString() {
        return "current:" + current.size() + "processing:" + processing.size() + " dropped:" + dropped + " maxSize:" + getMaxSize() + " largest:" + largest;
    }

    /**
     * A method that limits the size growth of the vector if supplied byte
     * array. The maximum size of the vector is set in
     * CDatabaseManager.allowedSavedTableSize unless unlimited.
     * If limit is reached, the new entry is dropped
     *
     * @param data the byte array
     * @return true when added, false when dropped
     */
    public synchronized boolean addLimited(byte[] data) {
        // Sampled before adding, so the peak can be one below the real maximum.
        if (current.size() > largest) {
            largest = current.size();
        }

        // The limit is read from CDatabaseManager on every call, so changes there take effect at
        // once. Unlike drop(), a full buffer rejects only the new entry and counts one drop.
        if (unlimited || (current.size() < CDatabaseManager.allowedSavedTableSize)) {
            current.add(data);
            return true;
        } else {
            dropped++;
            return false;
        }
    }

    /**
     * Counts every discarded entry; only current is cleared, processing stays untouched.
     */
    public synchronized void drop() {
        dropped += current.size();
        current.clear();
    }

    void cleanStats() {
        dropped = 0;
        largest = 0;
    }

}
