/*
 * Buffers raw syslog messages handed in by processSyslog and drains them on this Runnable's own
 * thread through the default rules. Messages that no rule matches are kept as entries in a shared
 * exception list, up to 20 of them. The queue is a Vector shared by the calling thread and run,
 * and its size is bounded at 1000 with overflow counted as drops. Every 5000 accepted messages,
 * the rate in pps is recomputed and any drops are logged and added to the total.
 */
package ros;

import java.math.BigInteger;
import java.util.Vector;
import java.util.logging.Level;

import org.apache.log4j.Logger;

public class CSyslogParsers implements Runnable {

    private static final Logger log = Logger.getLogger("CSyslogParsers");

    CSyslogParserDefaultRules defaultParserRules;
    Vector<CSyslogException> syslogExceptions;
    int id;

    CSyslogParsers(int id, CSyslogParserDefaultRules defaultParserRules, Vector<CSyslogException> s) {
        this.defaultParserRules = defaultParserRules;
        syslogExceptions = s;
        this.id = id;

    }
    Vector<CSyslogData> queue = new Vector<>(1024);
    public int drops = 0;
    int modder = 5000;
    long last = System.currentTimeMillis();
    long packets = 0;
    public long pps = 0;

    public void processSyslog(long t, BigInteger srcIP, int i, byte[] b, String s) {
        // Only accepted messages raise packets, so each rate window spans 5000 queued messages.
        if (queue.size() < 1000) {
            packets++;
            queue.add(new CSyslogData(t, srcIP, i, b, s));
        } else {
            drops++;
        }
        if (packets % modder == 0) {
            // Messages per second over the last window: 5000 messages in 2500 ms gives 2000 pps.
            // A window under 1 ms counts as 1 ms.
            pps = 1000 * modder / Math.max(1, System.currentTimeMillis() - last);
            // Drops are logged and added to totalDrops only at the end of a window, so
            // getTotalDrops lags behind the current drops count.
            if (drops > 0) {
                log.debug(modder + " syslog processor:" + id + " packets:" + packets + " , drops:" + drops + " in:" + (System.currentTimeMillis() - last) + "ms " + pps + "pps ");
                totalDrops += drops;
                drops = 0;
            }
            last = System.currentTimeMillis();
        }
    }

    public int getId() {
        return id;
    }

    public Vector<CSyslogData> getQueue() {
        return queue;
    }

    public long getPps() {
        return pps;
    }
    public long totalDrops = 0;
    public long getTotalDrops() {
        return totalDrops;
    }
    public boolean keepRunning = true;

    /**
     * Sleeps 50 ms while the queue is empty. Once messages are present it drains the whole queue
     * before checking the running flags again, so a stop takes effect only between batches.
     */
    @Override
    public void run() {
        while(keepRunning && ROS.keepRunning){
            if(queue.isEmpty()){
                try {
                    Thread.sleep(50);
                } catch (InterruptedException ex) {
                    java.util.logging.Logger.getLogger(CSyslogParsers.class.getName()).log(Level.SEVERE, null, ex);
                }
                continue;
            }
            while(!queue.isEmpty()){
                CSyslogData td = queue.remove(0);
                if(!defaultParserRules.match(td.srcIP,td.string)){
                    // keep at most 20 unmatched messages as exceptions
                    if(syslogExceptions.size()<20){
                        // Each exception's id is the list size at insertion, which runs from 0 to
                        // 19.
                        syslogExceptions.add(new CSyslogException(syslogExceptions.size(), td.time,td.srcIP, td.string));
                    }
                }

            }
        }
    }
}
