/*
 * Holds summary JSON strings from the summary builders in a Vector kept to about buffer entries.
 * run only loops, sleeping one second per pass, until ROS.keepRunning is false.
 */
package ros;

import java.util.Vector;
import java.util.logging.Level;

import org.apache.log4j.Logger;

/**
 *
 * Summary queuer
 */
public class CSummaryManager implements Runnable {

    public long buffer = 10; //cheap limit
    public Vector<String> toSend = new Vector<>();

    public ROS ros;
    private static final Logger log = Logger.getLogger("CSummaryManager");

    CSummaryManager() {
        log.warn("Init");
    }

    /*
    * when the queue is over the limit the oldest entry is dropped instead of adding
     */
    void add(String data) {
        // With buffer 10, adds succeed until the Vector holds 11 entries. After that, each call
        // removes the entry at index 0 and does not store data.
        if (toSend.size() > buffer) {
            toSend.remove(0);
            log.debug("removing due to size " + toSend.size() + ">" + buffer);
        } else {
            toSend.add(data);
            log.warn("To send:" + toSend.size());
        }
    }

    @Override
    public void run() {
        log.warn("Starting");
        long lastupdate = System.currentTimeMillis();
        while (ROS.keepRunning) {
            try {
                // Sleeping between checks keeps the loop from spinning while it waits for
                // shutdown.
                Thread.sleep(1000);
            } catch (InterruptedException ex) {
                java.util.logging.Logger.getLogger(CDeviceManager.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
    }
}
