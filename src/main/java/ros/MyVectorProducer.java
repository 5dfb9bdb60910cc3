package ros;

import java.util.Vector;

import org.apache.kafka.clients.producer.ProducerRecord;
import org.json.JSONObject;

/**
 * Double buffer of Kafka producer records, using synchronized Vectors; current collects new
 * records while processing is sent.
 */
public class MyVectorProducer {

    public long dropped = 0;
    int largest = 0;
    long lastSaved = 0;
    long saves = 0;
    Vector<ProducerRecord> low = new Vector<>();
    Vector<ProducerRecord> high = new Vector<>();
    public Vector<ProducerRecord> current = low;
    public Vector<ProducerRecord> processing = high;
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
        // Integer division truncates toward zero.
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
    int toggles = 0;

    /**
     * Flips which buffer is filled and which is processed; nothing is moved between them.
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

    public MyVectorProducer(boolean unlimited) {
        this.unlimited = unlimited;
    }

    /**
     * Returns zero when unlimited, although addLimited checks ROS.PTCSendCacheSize rather than
     * this value.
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
     * A method that limits the size growth of the vector if supplied a
     * producer record. The maximum size of the vector is set in
     * ROS.PTCSendCacheSize unless unlimited.
     * If limit is reached, the new record is dropped
     *
     * @param data the producer record
     * @return true when added, false when dropped
     */
    public synchronized boolean addLimited(ProducerRecord data) {
        if (current.size() > largest) {
            largest = current.size();
        }

        // Cap read from ROS on each call; a full buffer rejects the new record only.
        if (unlimited || (current.size() < ROS.PTCSendCacheSize)) {
            current.add(data);
            return true;
        } else {
            dropped++;
            // Also raises the global Kafka drop counter, which cleanStats does not reset.
            ROS.kafkadrops++;
            return false;
        }
    }

    void cleanStats() {
        dropped = 0;
        largest = 0;
    }

}
