/*
 * Drives a timing loop that, on each pass, feeds 100,000,000 offers of key i % 100 with value i %
 * 100 into an Integer-keyed summary of 20 slots. After each pass it prints the summary, the
 * elapsed milliseconds and a heap-usage difference. The loop has no exit, because nothing inside
 * it sets run to false.
 */
package dordefen;

import java.util.logging.Level;
import java.util.logging.Logger;

public class CMain {

    public static void main(String[] args) {
        CHashSummaryByteArrayOrig hs = new CHashSummaryByteArrayOrig(10, 2);
        CHashSummaryIntOrig hsi = new CHashSummaryIntOrig(10, 2);

        boolean run=true;
        while(run) {
            // Used heap is total minus free memory. The difference can come out negative if
            // garbage collection runs between the two readings.
            long beforeUsedMem = Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory();
            long start = System.currentTimeMillis();
            int count = 100000000;
            for (int i = 0; i < count; i++) {
                hsi.offer((i % 100), (long) (i % 100));
            }
            hsi.doSummary();
            long afterUsedMem = Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory();
            long actualMemUsed = afterUsedMem - beforeUsedMem;
            // The entry count and min shown here come from hs, which this loop does not feed; the
            // offers go to hsi.
            System.out.println("done in " + (System.currentTimeMillis() - start) + " actualMemUsed:"+actualMemUsed+" run" + count + " entries:" + hs.entries.size() + " min:" + hs.min);
        }
        hs.doSummary();
        while (true) {
            try {
                Thread.sleep(500);
            } catch (InterruptedException ex) {
                Logger.getLogger(CMain.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
    }

    /**
     * Prints the occupied slots of an array-based summary, reading its package-private fields
     * directly.
     */
    private static void showSummary(CHashSummaryByteArray hs) {
        for (int i = 0; i < hs.entrycount; i++) {
            System.out.println("showSummary " + i + ":" + hs.keys[i] + " " + hs.values[i]);
        }
    }
}
