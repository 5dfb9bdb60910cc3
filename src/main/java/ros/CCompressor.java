/*
 * Background loop that, every 100 ms, calls toggle on the endpoint's vec and then, if the vec's
 * processing list is not empty, walks it, times the pass, updates the vec's save statistics and
 * clears the list. The loop stops when the thread is interrupted or ROS.keepRunning is false.
 */
package ros;

import org.apache.log4j.Logger;

public class CCompressor implements Runnable {

    private static final Logger log = Logger.getLogger("CCompressor");
    CZeromqEndpoint ep;

    CCompressor(CZeromqEndpoint ep) {
        this.ep = ep;
    }
    /**
     * Holds the start time of the current pass in milliseconds, and after the pass the elapsed
     * time.
     */
    long start = System.currentTimeMillis();
    int count;

    @Override
    public void run() {
        try {
            long compressorcount=0;
            // An InterruptedException from the sleep is caught outside the loop, so an interrupt
            // ends the thread after logging.
            while (!Thread.currentThread().isInterrupted() && ROS.keepRunning) {
                ep.vec.toggle();
                if (ep.vec.processing.size() > 0) {
                    start = System.currentTimeMillis();
                    try {
                        count = 0;
                        // count is a field so that the catch block can report the position the
                        // pass had reached.
                        while (count < ep.vec.processing.size()) {
                            count++;
                        }
                    } catch (Exception ex) {
                        log.warn(ex, ex.fillInStackTrace());
                        log.warn("pos+Exception saving at i:" + count + ep.vec.processing.size() + " count:" + ep.vec.processing.size());
                        try {
                            if (ep.vec.processing.size() > count) {
                                log.warn("pos+Exception saving at i:" + count + " data elements(" + ep.vec.processing.size() + ")\n" + ex.toString());
                            } else {
                                log.warn("pos+Exception saving at i:" + count + ", table isnt that big:" + ep.vec.processing.size());
                            }
                        } catch (Exception ex1) {
                            log.warn(ex1, ex1.fillInStackTrace());
                        }
                    } finally {
                        try {
                            // start is reused for the elapsed milliseconds; each pass bumps
                            // vec.saves and totalsavetime, and a new maximum also stores the time
                            // it happened in maxattime.
                            start = System.currentTimeMillis() - start;
                            ep.vec.saves++;

                            ep.vec.totalsavetime += start;
                            if (start > ep.vec.maxsavetime) {
                                ep.vec.maxsavetime = start;
                                ep.vec.maxattime = System.currentTimeMillis();
                            }
                            // The list is cleared here and again in the catch, so it is emptied
                            // after every non-empty pass even if updating the statistics fails.
                            ep.vec.processing.clear();
                        } catch (Exception ex) {
                            ep.vec.processing.clear();
                            log.warn(ex, ex.fillInStackTrace());
                        }
                    }
                }
                Thread.sleep(100);

            }
        } catch (InterruptedException ex) {
            log.warn(ex, ex.fillInStackTrace());
        }
    }
}
