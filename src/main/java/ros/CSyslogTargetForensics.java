/*
 * A forensics syslog target that buffers messages in a MyVectorSyslog and drains them on its own
 * thread. run() calls save() repeatedly; save() takes the batch from v.processing, sends each
 * entry as a UDP datagram, records timing statistics and clears the batch. Each datagram gets the
 * shared priority prefix unless doJSON is set, in which case the text goes out unchanged. stop()
 * ends the loop of the instance held in ROS.syslogForensicsServer.
 */
package ros;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketException;

import org.apache.log4j.Logger;

public class CSyslogTargetForensics  extends CSyslogTarget implements Runnable {

    private final static Logger log = Logger.getLogger("CSyslogTargetForensics");

    /**
     * Recomputes the static prefix from the facility and level left by super(target). It also
     * replaces the default 1000-entry vector with one sized by allowedStorage.
     */
    CSyslogTargetForensics(String target, int allowedStorage, boolean syslog_forensics_JSON) {
        super(target);
        prefix = "<" + ((facility * 8) + (level)) + ">";
        myvector = new MyVectorSyslog(allowedStorage);
        doJSON = syslog_forensics_JSON;
        try {
            socket = new DatagramSocket();
        } catch (SocketException ex) {
            log.warn(ex, ex.fillInStackTrace());
        }
    }

    /**
     * When true, messages go out without the priority prefix.
     */
    public boolean doJSON = false;
    
    byte[] message;
   
    /**
     * This target's own UDP socket, separate from the one in CSyslogSender. It is null if creation
     * failed.
     */
    DatagramSocket socket;

    public boolean doJSON() {
        return doJSON;
    }

    /**
     * Computed when the class loads and set again from the facility and level parsed when a
     * target is constructed.
     */
    public static String prefix = "<" + ((facility * 8) + (level)) + ">";

    int allowedStorage;
    
     public MyVectorSyslog myvector = new MyVectorSyslog(1000);

    
    /**
     * Increments sent before sending, so failed sends are counted. An IOException is logged and
     * not rethrown, so save() moves on to the next entry.
     */
    public void send(String msgText) {
        try {
            
            if ( !doJSON ) {
                message = (prefix + msgText).getBytes();
            } else {
                message = msgText.getBytes();
            }
                DatagramPacket packet = new DatagramPacket(message, message.length, address, port);
                sent++;
                socket.send(packet);
            
        } catch (NumberFormatException | IOException e) {
            log.warn(e, e.fillInStackTrace());
        }
    }

    public MyVectorSyslog getMyvector() {
        return myvector;
    }
    
    @Override
    public void run() {
        log.warn("Starting");
        while (keepRunning) {
            try {
                long diff = save(myvector);
                // save() returns its elapsed milliseconds. A drain under 900 ms, such as 40 ms for
                // a small batch, is followed by a 50 ms pause; a longer one loops again at once.
                if (diff <  900L) {
                    Thread.sleep(50);
                }
            } catch (InterruptedException ex) {
                 log.warn(ex, ex.fillInStackTrace());
            }
        }
    }
    /**
     * Per target, so a target started after stop() keeps running.
     */
    volatile boolean keepRunning = true;

    /**
     * Ends the loop of the current target, ROS.syslogForensicsServer.
     */
    static void stop() {
        log.warn("Stopping");
        if (ROS.syslogForensicsServer != null) {
            ROS.syslogForensicsServer.keepRunning = false;
        }
    }

    int count = 0;
    long saveNamedTablediff = 0;
    long start = System.currentTimeMillis();
    int saveNamedTablecount = 0;
    long saveNamedTablestart = System.currentTimeMillis();



    /**
     * Calls toggle() and then sends every entry in v.processing, logging the failing entry and its
     * hex form if anything throws. The finally block always clears the batch and updates saves,
     * totalsavetime, and the maximum save time with its timestamp.
     */
    public long save(MyVectorSyslog v) {
        v.toggle();
        count = 0;
        saveNamedTablediff = 0;
        start = System.currentTimeMillis();
        saveNamedTablecount = v.processing.size();
        saveNamedTablestart = System.currentTimeMillis();
        try {
            count = 0;
            while (count < saveNamedTablecount ) {
                // send() adds the syslog prefix itself when not in JSON mode
                send(v.processing.get(count));
                count++;
            }

        } catch (Exception e) {
            log.warn(e, e.fillInStackTrace());
            log.warn("pos+Exception saving at i:" + count + (v.processing.size()) + " saveNamedTablecount:" + saveNamedTablecount);

            try {
                if (v.processing.size() > count) {
                    String temp = new String(v.processing.get(count));
                    log.warn("pos+Exception saving at i:" + count + " data elements(" + v.processing.size() + ")\n" + e.toString() + "\n" + temp + " hex:" + CROSUtils.toHexString(temp.getBytes()) + " saveNamedTablecount:" + saveNamedTablecount);

                } else {
                    log.warn("pos+Exception saving at i:" + count + ", table isnt that big:" + v.processing.size() + " saveNamedTablecount:" + saveNamedTablecount);
                }
            } catch (Exception ex) {
                log.warn(ex, ex.fillInStackTrace());
            }
        } finally {
            try {
                // start is reused to hold the elapsed time, which is also the return value.
                start = System.currentTimeMillis() - start;
                v.saves++;
                v.totalsavetime += start;
                if (start > v.maxsavetime) {
                    v.maxsavetime = start;
                    v.maxattime = System.currentTimeMillis();
                }
                v.processing.clear();
                // Shrinks the list's capacity only after a batch larger than a quarter of
                // CDatabaseManager.allowedSavedTableSize.
                if (saveNamedTablecount > CDatabaseManager.allowedSavedTableSize / 4) {
                    v.processing.trimToSize();
                }
                // saveNamedTablediff is zero here, so lastSaved gets the time this save began.
                v.lastSaved = saveNamedTablestart + saveNamedTablediff;
            } catch (Exception ex) {
                v.processing.clear();
                log.warn(ex, ex.fillInStackTrace());
            }
        }
        return start;
    }

    /**
     * Resets the vector's counters and sent; pending entries and lastSaved are left as they are.
     */
    void clearStats() {
       if ( myvector != null ) {myvector.dropped = 0; myvector.saves = 0; myvector.maxattime = 0; myvector.maxsavetime = 0; myvector.totalsavetime = 0; myvector.largest = 0; sent = 0;}
      count = 0; 
    }
}
