/*
 * Holds a background loop over one slot of CDatabaseManager.namedTablesToSave, and a method that
 * streams a MyVectorKinetica buffer into a named table with the PostgreSQL COPY protocol.
 * saveNamedTable swaps the buffer and writes each row of the processing list as a tab-delimited
 * line through CopyIn, then ends the copy. After that it updates the buffer's save statistics and
 * clears processing, whether or not the copy worked. Its working values live in instance fields,
 * so each call overwrites the counts and timings of the call before.
 */
package ros.kinetica;

import java.util.Arrays;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.stream.Collectors;

import org.apache.log4j.Logger;
import org.postgresql.copy.CopyIn;
import org.postgresql.copy.CopyManager;

import ros.CDatabaseManager;
import ros.CSavedTable;
import ros.ROS;

public class CSaveNamedTablesThreadKinetica implements Runnable {

    private final static Logger log = Logger.getLogger("CSaveNamedTablesThread");
    int namedTablepos = 0;
    long saveNamedTablesnow;
    ConcurrentHashMap<String, CSavedTable> thisnamedTablesToSave;
    Map.Entry<String, CSavedTable> entry;
    CSavedTable thetable;
    int acount;

    /**
     * pos indexes CDatabaseManager.namedTablesToSave, and the map chosen here is the one run
     * walks.
     */
    CSaveNamedTablesThreadKinetica(int pos) {
        namedTablepos = pos;
        thisnamedTablesToSave = CDatabaseManager.namedTablesToSave[namedTablepos];
    }

    @Override
    public void run() {
        // Repeats until ROS.keepRunning is false, pausing 25 ms per pass; each pass leaves the
        // last visited entry in entry and thetable.
        while (ROS.keepRunning) {
            try {
                try {
                    Iterator<Map.Entry<String, CSavedTable>> it = thisnamedTablesToSave.entrySet().iterator();
                    while (it.hasNext()) {
                        entry = it.next();
                        thetable = entry.getValue();
                    }
                } catch (Exception ex) {
                    log.error(ex, ex.fillInStackTrace());
                }
                Thread.sleep(25);
            } catch (InterruptedException ex) {
                // An interrupt during the sleep is logged through java.util.logging and the loop
                // continues.
                java.util.logging.Logger.getLogger(CSaveNamedTablesThreadKinetica.class.getName()).log(Level.SEVERE, null, ex);
            }
        }

    }
    long saveNamedTablecountdiff = 0;
    int pos;
    int count;
    int saveNamedTablecount;
    long saveNamedTablestart;
    long saveNamedTablediff = 0;
    long start;
    byte saveNamedTablecountbuf[];
    /**
     * While this is null, every call to saveNamedTable that finds rows returns 0 without writing
     * them.
     */
    CopyManager saveNamedTablecopysaveNamedTables;
    CopyIn saveNamedTablecpin = null;

    /**
     * Returns the number of rows swapped out for saving, even when the copy fails part way; 0
     * means the buffer was empty or no copy manager is set.
     */
    public int saveNamedTable(int namedTablepos, String tablename, MyVectorKinetica vec) {
        count = 0;
        // An empty buffer returns before toggle, so no statistics change.
        if (vec.current.isEmpty()) {
            return 0;
        }
        // After the swap, producers fill the other list, so the count taken next stays fixed for
        // this save.
        vec.toggle();

        start = System.currentTimeMillis();
                saveNamedTablecount = vec.processing.size();
        saveNamedTablestart=System.currentTimeMillis();

        saveNamedTablecpin = null;

        try {

            if (saveNamedTablecopysaveNamedTables == null) {
                log.debug("saveNamedTable for " + tablename + " failed, no copy manager");
                // The finally block still runs here, so the swapped-out rows are cleared and
                // counted as a save without being written.
                return 0;
            }

            // tablename is placed directly into the SQL text, and the tab delimiter must match the
            // join below.
            saveNamedTablecpin = saveNamedTablecopysaveNamedTables.copyIn("COPY " + tablename
                    + " from stdin with delimiter '\t'");

            // Each row is written as one tab-delimited line, a null value as \N.
            for (count = 0; count < saveNamedTablecount; count++) {
                Object[] row = vec.processing.get(count);
                saveNamedTablecountbuf = row == null ? null
                        : (Arrays.stream(row).map(v -> v == null ? "\\N" : v.toString()).collect(Collectors.joining("\t")) + "\n").getBytes();
                // A null row writes no line.
                if (saveNamedTablecountbuf != null) {
                    saveNamedTablecpin.writeToCopy(saveNamedTablecountbuf, 0, saveNamedTablecountbuf.length);
                }
            }
            // endCopy completes the COPY command started above.
            saveNamedTablecpin.endCopy();

            // Left unchanged when an exception skips this line, so lastSaved then uses the
            // duration from the previous call.
            saveNamedTablediff = System.currentTimeMillis() - saveNamedTablestart;

        } catch (Exception e) {
            log.warn(e, e.fillInStackTrace());
            // count is the index of the row being written when the failure happened.
            log.warn(pos + "Exception saving at i:" + count + " table " + tablename);
            log.warn("pos+Exception saving at i:" + count + " table " + tablename + vec.processing.size() + " saveNamedTablecount:" + saveNamedTablecount);
            try {
                if (vec.processing.size() <= count) {
                    log.warn("pos+Exception saving at i:" + count + " table " + tablename + ", table isnt that big:" + vec.processing.size() + " saveNamedTablecount:" + saveNamedTablecount);
                }
            } catch (Exception ex) {
                log.warn(pos + "" + ex, ex.fillInStackTrace());
            }

            try {
                // Ends a copy still open after a failure so the connection leaves COPY mode.
                if (saveNamedTablecpin != null && saveNamedTablecpin.isActive()) {
                    try {
                        // Tags the following log lines with 16.
                        pos = 16;
                        saveNamedTablecpin.endCopy();

                    } catch (Exception ex) {
                        log.warn(pos + "" + ex, ex.fillInStackTrace());
                    }
                }
            } catch (Exception ex) {
                log.warn(pos + "" + ex, ex.fillInStackTrace());
            }

        } finally {
            try {
                // start is reused: from here on it holds this call's elapsed milliseconds.
                start = System.currentTimeMillis() - start;
                vec.saves++;
                vec.totalsavetime += start;
                if (start > vec.maxsavetime) {
                    vec.maxsavetime = start;
                    vec.maxattime = System.currentTimeMillis();
                }
                vec.processing.clear();
                // every so often shrink the processing buffer if it is much larger than what was saved
                if (vec.toggles > 100) {
                    vec.toggles = 0;

                    // With allowedSavedTableSize 10000, the list is trimmed only when this save
                    // held fewer than 2500 rows. Since processing was just cleared, trimToSize
                    // drops its capacity to zero.
                    if (saveNamedTablecount < (CDatabaseManager.allowedSavedTableSize / 4)) {
                        vec.processing.trimToSize();
                    }
                }
                vec.lastSaved = saveNamedTablestart + saveNamedTablediff;
            } catch (Exception ex) {
                log.warn(pos + "" + ex, ex.fillInStackTrace());
            }
            try {
                // Ends any copy still open after the steps above; a null CopyIn, as on the early
                // return, is skipped.
                if (saveNamedTablecpin != null && saveNamedTablecpin.isActive()) {
                    saveNamedTablecpin.endCopy();
                }
            } catch (Exception ex) {
                log.warn(pos + "" + ex, ex.fillInStackTrace());
            }
        }
        // Total time of the call, statistics work included.
        saveNamedTablecountdiff = System.currentTimeMillis() - saveNamedTablestart;
        return saveNamedTablecount;
    }
}
