package ros;

import java.util.ArrayList;

/**
 * Double buffer of syslog lines whose cap is set per instance, defaulting to 100000 before the
 * constructor runs.
 */
public class MyVectorSyslog {

    public long dropped = 0;
    public int allowedSavedTableSize = 100000;

    public int getAllowedSavedTableSize() {
        return allowedSavedTableSize;
    }
    int largest = 0;
    long lastSaved = 0;
    long saves = 0;
    ArrayList<String> low = new ArrayList<>();
    ArrayList<String> high = new ArrayList<>();
    public ArrayList<String> current = low;
    public ArrayList<String> processing = high;
    long totalsavetime;
    long maxsavetime;
    long maxattime;

    public long getAveragesavetime() {
        if (this.saves == 0) {
            return 0;
        }

        // Integer division; sub-unit averages round down to 0.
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

    /**
     * Unlike the other buffers, no toggle counter is kept here.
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

    /**
     * The cap passed in replaces the default; zero or negative makes every add fail.
     */
    public MyVectorSyslog(int allowedSavedTableSize) {
        this.allowedSavedTableSize = allowedSavedTableSize;
    }

    public int getMaxSize() {
        return allowedSavedTableSize;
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
     * string. The maximum size of the vector is set in allowedSavedTableSize
     * If limit is reached, the method flushes the vector
     *
     * @param data the string
     * @return true when added, false when dropped
     */
    public synchronized boolean addLimited(String data) {
        if (current.size() > largest) {
            largest = current.size();
        }

        // When full, all of current is flushed and the new line is lost too; dropped grows by the
        // number flushed, not by one.
        if (current.size() < allowedSavedTableSize) {
            current.add(data);
            return true;
        } else {
            dropped += current.size();
            current.clear();
            data = null;
            return false;
        }
    }

    /**
     * Discards current and counts every entry as dropped; processing is kept.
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
