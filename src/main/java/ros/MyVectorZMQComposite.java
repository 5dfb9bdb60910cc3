package ros;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * Double buffer of multipart messages capped at a fixed 2000000 entries; the unlimited flag is
 * stored but never checked.
 */
public class MyVectorZMQComposite {

    public long dropped = 0;
    int largest = 0;
    long lastSaved = 0;
    long saves = 0;
    int maxAllowed = 2000000;
    ArrayList<byte[][]> low = new ArrayList<>();
    ArrayList<byte[][]> high = new ArrayList<>();
    public ArrayList<byte[][]> current = low;
    public ArrayList<byte[][]> processing = high;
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
        if (maxattime == 0) {
            return "Never";
        }

        return CROSUtils.getDateLong(maxattime);
    }

    boolean islow = true;

    public synchronized void toggle() {
        if (islow) {
            current = high;
            processing = low;
        } else {
            current = low;
            processing = high;
        }
        // Peak is taken from the buffer just filled, at swap time, so it reflects full batches
        // rather than single adds.
        if (processing.size() > largest) {
            largest = processing.size();
        }
        islow = !islow;
    }
    boolean unlimited = false;

    public MyVectorZMQComposite(boolean unlimited) {
        this.unlimited = unlimited;
    }

    public int getMaxSize() {
        return maxAllowed;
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
     * A method that limits the size growth of the vector if supplied a
     * composite message. The maximum size of the vector is set in maxAllowed
     * If limit is reached, the new message is dropped
     *
     * @param data the message frames
     * @return true when added, false when dropped
     */
    public synchronized boolean addLimited(byte[][] data) {

        // A full buffer rejects only the new message and counts one drop; existing entries are
        // kept.
        if (current.size() < maxAllowed) {
            current.add(data);
            return true;
        } else {
            dropped++;
            data = null;
            return false;
        }
    }

    void cleanStats() {
        dropped = 0;
        largest = 0;
    }

}
