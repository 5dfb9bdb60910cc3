/*
 * Runs in the background for one slot of CDatabaseManager.namedTablesToSave, flushing buffered
 * rows of each named table in that slot to the database. The constructor takes the pooled
 * connection named "saveNamedTables_" plus the slot and unwraps it to the raw PostgreSQL or
 * Vertica driver connection, chosen by ROS.isPostgres, and keeps it for the thread's life. run
 * scans the slot's map every 25 ms and calls saveNamedTable for each table whose toSave says it is
 * due. saveNamedTable toggles the table's vector so new rows go to a fresh buffer, then streams
 * the processing buffer through a COPY from stdin. Scratch state lives in instance fields reused
 * on every call, so concurrent calls on one instance would overwrite each other's values.
 */
package ros;

import com.vertica.jdbc.VerticaConnection;
import com.vertica.jdbc.VerticaCopyStream;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;

import org.apache.commons.dbcp.DelegatingConnection;
import org.apache.commons.dbcp.PoolableConnection;
import org.apache.log4j.Logger;
import org.postgresql.PGConnection;
import org.postgresql.copy.CopyIn;
import org.postgresql.copy.CopyManager;

/**
 * This class saves "named" tables when enough data, or enough time has occured. It runs in the background.
 *
 */
public class CSaveNamedTablesThread implements Runnable {

    private static final Logger log = Logger.getLogger("CSaveNamedTablesThread");
    ROS ros;
    /**
     * Index into CDatabaseManager.namedTablesToSave and the suffix of the connection name, so each
     * slot has its own map and its own connection.
     */
    int namedTablepos = 0;
    long saveNamedTablesnow;
    ConcurrentHashMap<String, CSavedTable> thisnamedTablesToSave;
    Map.Entry<String, CSavedTable> entry;
    CSavedTable thetable;
    int acount;

    CSaveNamedTablesThread(ROS ros, int namedTablepos) {
        this.namedTablepos = namedTablepos;
        this.ros = ros;
        thisnamedTablesToSave = CDatabaseManager.namedTablesToSave[namedTablepos];
        if (ROS.isPostgres) {
            // The pool wrapper is peeled down to the innermost driver connection because the COPY
            // API lives on the driver's own connection class, not on the JDBC wrapper.
            pgConnection = (PGConnection) (((PoolableConnection) (((DelegatingConnection) ros.databaseManager.getDBConnection("saveNamedTables_" + namedTablepos)).getDelegate())).getInnermostDelegate());
        } else {
            verticaConnection = (VerticaConnection) (((PoolableConnection) (((DelegatingConnection) ros.databaseManager.getDBConnection("saveNamedTables_" + namedTablepos)).getDelegate())).getInnermostDelegate());
        }
    }

    @Override
    public void run() {
        // keepRunning is checked once per full pass, so a pass in progress finishes before the
        // thread stops.
        while (ROS.keepRunning) {
            try {
                try {
                    // The ConcurrentHashMap iterator is weakly consistent, so tables added or
                    // removed by other threads during a pass do not throw
                    // ConcurrentModificationException.
                    Iterator<Map.Entry<String, CSavedTable>> inn = thisnamedTablesToSave.entrySet().iterator();
                    while (inn.hasNext()) {
                        entry = inn.next();
                        thetable = entry.getValue();
                        try {
                            // The clock is read per table, so a slow save of one table does not
                            // make the next table's toSave check use a stale time.
                            saveNamedTablesnow = System.currentTimeMillis();
                            if (thetable.toSave(saveNamedTablesnow)) {
                                acount = saveNamedTable(namedTablepos, thetable.tablename, thetable.myvector);
                                if (acount > 0) {
                                    thetable.myvector.saves++;
                                    // Resetting lastUsed restarts the idle clock that toSave and
                                    // tooOld measure against.
                                    thetable.lastUsed = System.currentTimeMillis();
                                }
                            }
                        } catch (Exception e) {
                            // Caught per table so one failing table does not end the pass over the
                            // others.
                            log.warn("Error saving table:" + entry.getKey() + " " + thetable.myvector + " " + e, e.fillInStackTrace());
                        }
                    }
                } catch (Exception ex) {
                    log.error(ex, ex.fillInStackTrace());
                }
                // An interrupt is logged and the loop goes on; only keepRunning stops the thread.
                Thread.sleep(25);
            } catch (InterruptedException ex) {
                java.util.logging.Logger.getLogger(CSaveNamedTablesThread.class.getName()).log(Level.SEVERE, null, ex);
            }
        }

    }

    long saveNamedTablecountdiff = 0;
    int pos;
    int saveNamedTablecount;
    long saveNamedTablestart;
    long saveNamedTablediff = 0;
    byte[] saveNamedTablecountbuf;
    CopyManager saveNamedTablecopysaveNamedTables;
    CopyIn saveNamedTablecpin = null;
    PGConnection pgConnection;
    VerticaConnection verticaConnection;
    long start;
    int count;
     /**
      * Reused for every Vertica load; it is reset before filling and after the commit.
      */
     ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
    
    // Copies the pending rows of the vector into the table; returns the number of rows handed over.
    public int saveNamedTable(int namedTablepos, String tablename, MyVector vec) {
        // After the copy loop count holds the index reached, which the error logs use to point at
        // the row being written when a failure hit.
        count = 0;
        if (vec.current.isEmpty()) {
            // Returning here, before the try, skips the toggle and the statistics in the finally
            // block, so an empty check records no save.
            return 0;
        }
        vec.toggle();//this puts current into processing, so new data can come in if needed in b/w other threads.
        start = System.currentTimeMillis();
        // Snapshot taken after the toggle; rows arriving later go to the new current buffer and
        // wait for the next save.
        saveNamedTablecount = vec.processing.size();
        saveNamedTablestart = System.currentTimeMillis();
        // Cleared so the cleanup below only ends a copy opened by this call.
        saveNamedTablecpin = null;

        try {
            if (ROS.isPostgres) {
                saveNamedTablecopysaveNamedTables = pgConnection.getCopyAPI();
                if (saveNamedTablecopysaveNamedTables == null) {
                    log.debug("saveNamedTable for " + tablename + " failed, no copy manager");
                    // This return is inside the try, so the finally block still runs and clears
                    // the processing buffer.
                    return 0;
                }
                // Each buffer is written byte for byte, so rows must already be in COPY text form
                // with tab-separated columns and their own line ends.
                saveNamedTablecpin = saveNamedTablecopysaveNamedTables.copyIn("COPY " + tablename + " from stdin with delimiter '\t'");
                for (count = 0; count < saveNamedTablecount; count++) {
                    saveNamedTablecountbuf = vec.processing.get(count);
                    // Null entries are skipped rather than failing the load.
                    if (saveNamedTablecountbuf != null) {
                        saveNamedTablecpin.writeToCopy(saveNamedTablecountbuf, 0, saveNamedTablecountbuf.length);
                    }
                }
                saveNamedTablecpin.endCopy();
            } else {
                // For Vertica all rows are first gathered into one in-memory buffer and then sent
                // as a single stream.
                VerticaCopyStream vstream = new VerticaCopyStream(verticaConnection, "COPY " + tablename + " from stdin with delimiter '\t'; ");
                byteArrayOutputStream.reset();
                for (count = 0; count < saveNamedTablecount; count++) {
                    saveNamedTablecountbuf = vec.processing.get(count);
                    if (saveNamedTablecountbuf != null) 
                        byteArrayOutputStream.write(saveNamedTablecountbuf);
                }

                // With autocommit off, the load and the commit below form one transaction; the
                // setting stays off on the connection afterwards.
                verticaConnection.setAutoCommit(false);
                InputStream targetStream = new ByteArrayInputStream(byteArrayOutputStream.toByteArray());
                vstream.addStream(targetStream);
                vstream.execute();
                // Rejected row numbers are only logged; the accepted rows are still committed.
                List<Long> rejects = vstream.getRejects(); //returns the rejected rows
                int numRejects = rejects.size();
                if (numRejects > 0) {
                    log.warn("Number of rows rejected in load #" + saveNamedTablecount + ": " + numRejects + " table " + tablename);
                    log.warn("Saving at count: table " + tablename + " saveNamedTablecount:" + saveNamedTablecount);
                    Iterator<Long> rejit = rejects.iterator();
                    long linecount = 0;
                    while (rejit.hasNext()) {
                        linecount++;
                        log.warn("Rejected row #" + linecount + " table " + tablename);
                        Long rejval = rejit.next();
                        log.warn(" is row " + rejval + " table " + tablename);
                    }
                }
                // finish closes the load before the commit.
                long results = vstream.finish();
                System.out.println("Finish returned " + results + " table " + tablename);
                verticaConnection.commit();
                // The shared buffer is reset here and again before the next Vertica load.
                byteArrayOutputStream.reset();
            }
            // Set only on success; after a failure it keeps the previous call's value, which the
            // finally block adds into lastSaved.
            saveNamedTablediff = System.currentTimeMillis() - saveNamedTablestart;
        } catch (Exception e) {
            // A missing netflow relation is logged without a stack trace, since the branch below
            // may create it.
            if (e.toString().contains("relation") && e.toString().contains("netflow") && e.toString().contains("does not exist")) {
                log.warn(e);
            } else {
                log.warn(e, e.fillInStackTrace());
            }
            {
                log.warn(pos + "Exception saving at i:" + count + " table " + tablename);
                log.warn("pos+Exception saving at i:" + count + " table " + tablename + vec.processing.size() + " saveNamedTablecount:" + saveNamedTablecount);
                try {
                    try {
                        // When count is inside the buffer, the row being written is logged both as
                        // text and as hex.
                        if (vec.processing.size() > count) {
                            String temp = new String(vec.processing.get(count));
                            log.warn("pos+Exception saving at i:" + count + " table " + tablename + " data elements(" + vec.processing.size() + ")\n" + e.toString() + "\n" + temp + " hex:" + CROSUtils.toHexString(temp.getBytes()) + " saveNamedTablecount:" + saveNamedTablecount);
                        } else {
                            log.warn("pos+Exception saving at i:" + count + " table " + tablename + ", table isnt that big:" + vec.processing.size() + " saveNamedTablecount:" + saveNamedTablecount);
                        }
                        if (e.toString().contains("relation \"netflow_")) {
                            // The name must split into six parts on "_": for
                            // "netflow_x_2_7_1000_2000" the call becomes
                            // createTimedForensics(1000, 2000, 0, 7, ip of device 7, 2).
                            String[] d = tablename.split("_");
                            if (d.length == 6) {
                                log.warn("getSavedTable create:" + tablename);
                                ros.databaseManager.createTimedForensics(Long.parseLong(d[4]), Long.parseLong(d[5]), 0, Integer.parseInt(d[3]), ROS.customerData.getDevice(Integer.parseInt(d[3])).ip, Integer.parseInt(d[2]));
                            } else {
                                log.warn("getSavedTable create:" + tablename + " d:" + d.length);
                            }
                        } else if (e.toString().contains("relation \"netflowrt_")) {

                            String[] d = tablename.split("_");
                            if (d.length == 6) {
                                log.warn("getSavedTable create:" + tablename);
                                ros.databaseManager.createTimedForensics(Long.parseLong(d[4]), Long.parseLong(d[5]), 0, Integer.parseInt(d[3]), ROS.customerData.getDevice(Integer.parseInt(d[3])).ip, Integer.parseInt(d[2]));
                            } else {
                                log.warn("getSavedTable create:" + tablename + " d:" + d.length);
                            }

                        }
                    } catch (Exception ex) {
                        log.warn(pos + "" + ex, ex.fillInStackTrace());
                    }
                    // Ends a PostgreSQL copy left open by the failure; pos set to 16 tags any
                    // later log lines from this step.
                    if (saveNamedTablecpin != null && saveNamedTablecpin.isActive()) {
                        pos = 16;
                        saveNamedTablecpin.endCopy();
                    }
                } catch (Exception ex) {
                    log.warn(pos + "" + ex, ex.fillInStackTrace());
                }
            }
        } finally {
            try {
                // start is reused here to hold the elapsed milliseconds of this attempt.
                start = System.currentTimeMillis() - start;
                // Counted on every attempt that got past the empty check, failed or not.
                vec.saves++;
                vec.totalsavetime += start;
                if (start > vec.maxsavetime) {
                    vec.maxsavetime = start;
                    vec.maxattime = System.currentTimeMillis();
                }
                // The batch is dropped whether or not the load succeeded, so failed rows are not
                // retried.
                vec.processing.clear();
                if (vec.toggles > 100) {
                    vec.toggles = 0;
                    // Every time toggles passes 100, capacity is trimmed if the last batch was
                    // small: with allowedSavedTableSize 1000, a batch under 250 rows triggers
                    // trimToSize.
                    if (saveNamedTablecount < (CDatabaseManager.allowedSavedTableSize / 4)) {
                        vec.processing.trimToSize();
                    }
                }
                // Start time plus copy duration gives the moment the last successful copy ended.
                vec.lastSaved = saveNamedTablestart + saveNamedTablediff;
            } catch (Exception ex) {
                log.warn(pos + "" + ex, ex.fillInStackTrace());
            }
            try {
                // A second attempt to end an open copy in case the error path above did not reach
                // endCopy.
                if (saveNamedTablecpin != null && saveNamedTablecpin.isActive()) {
                    saveNamedTablecpin.endCopy();
                }
            } catch (Exception ex) {
                log.warn(pos + "" + ex, ex.fillInStackTrace());
            }
        }
        saveNamedTablecountdiff = System.currentTimeMillis() - saveNamedTablestart;

        // The batch size is returned whether or not the load succeeded.
        return saveNamedTablecount;
    }

}
