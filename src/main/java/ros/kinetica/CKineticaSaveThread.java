/*
 * Runs as a background loop that drains a MyVectorKinetica double buffer into Kinetica through
 * batched JDBC inserts. On each pass it either sleeps 100 ms or swaps the buffer's lists with
 * toggle(). After a swap it writes every row of the processing list as one batch, using the shared
 * CKineticaTarget connection and insert statement. The loop lasts while both ROS.keepRunning and
 * CKineticaTarget.keepRunning are true, and the running flag reports whether it is active.
 */
package ros.kinetica;

import java.sql.BatchUpdateException;
import java.sql.Connection;
import java.sql.PreparedStatement;

import org.apache.log4j.Logger;

import ros.ROS;

public class CKineticaSaveThread implements Runnable {

    /**
     * Shared with producers, which append to its current list while this thread drains the
     * processing list.
     */
    public MyVectorKinetica toSave;

    private static final Logger log = Logger.getLogger("CKineticaSaveThread");

    CKineticaSaveThread(MyVectorKinetica toSave) {
        this.toSave = toSave;
    }
    public boolean running = false;

    @Override
    public void run() {
        running = true;
        log.warn("Started");

        // Marks the Kinetica target as configured once a saver thread starts.
        ROS.KINETICA_CONFIGURED = true;
        // Holds the size seen at the previous check. It starts at -1 so the first non-empty check
        // never counts as unchanged, and it carries over from one batch to the next.
        int lastSize = -1;
        while (ROS.keepRunning && CKineticaTarget.keepRunning) {
            try {
                try {
                    // wait until enough records are buffered, or until no new records arrived
                    // during the last wait, before saving a batch
                    int size = toSave.current.size();
                    // A batch is written once 500 or more rows wait, or once a non-empty count
                    // stays the same over one 100 ms sleep. Checks that see 0, 120, 120 save the
                    // 120 rows on the third check, while a count of 600 is saved at once.
                    if (size < 500 && (size == 0 || size != lastSize)) {
                        lastSize = size;
                        try {
                            Thread.sleep(100);
                            continue;
                        } catch (InterruptedException ex) {
                            log.warn(ex, ex.fillInStackTrace());
                        }
                        continue;
                    }
                    // Swap buffers so new rows go to the other list while this batch is written.
                    toSave.toggle();
                    // Used only in the error log, as the size of the batch.
                    int saveNamedTablecount = toSave.processing.size();

                    Connection conn = null;
                    PreparedStatement ps = null;

                    try {
                        conn = CKineticaTarget.conn;
                        // A new statement is prepared for each batch on the shared connection and
                        // closed in finally; the connection itself stays open.
                        ps = conn.prepareStatement(CKineticaTarget.prepInsertStatement);
                        int count = 0;
                        // Rows are removed as they are bound, so processing is empty afterwards
                        // even when the batch fails, and failed rows are not sent again.
                        while (toSave.processing.size() > 0) {
                            count++;
                            Object row[] = (Object[]) toSave.processing.remove(0);
                            // A null row still counts but adds nothing to the batch.
                            if (row != null) {
                                for (int i = 0; i < row.length; i++) {
                                    // Values are bound by exact class, so subclasses and any other
                                    // type are skipped with a warning. That parameter is then left
                                    // unset for the row. A null element (a url a syslog rule did
                                    // not match) is bound as null.
                                    if (row[i] == null) {
                                        ps.setNull(i + 1, java.sql.Types.NULL);
                                    } else if (row[i].getClass() == Integer.class) {
                                        ps.setInt(i + 1, ((Integer) row[i]).intValue());
                                    } else if (row[i].getClass() == String.class) {
                                        ps.setString(i + 1, ((String) row[i]));
                                    } else if (row[i].getClass() == Boolean.class) {
                                        ps.setBoolean(i + 1, ((Boolean) row[i]).booleanValue());
                                    } else if (row[i].getClass() == Long.class) {
                                        ps.setLong(i + 1, ((Long) row[i]).longValue());
                                    } else if (row[i].getClass() == Double.class) {
                                        ps.setDouble(i + 1, ((Double) row[i]).doubleValue());
                                    } else {
                                        log.warn("Unknown type:" + row[i].getClass().getName());
                                    }
                                }
                                ps.addBatch();
                            }
                        }
                        // Sends every queued row in one call; if all rows were null the batch is
                        // empty.
                        ps.executeBatch();
                    } catch (BatchUpdateException e) {
                        log.error("Exception saving SavePrepared type \n" + e.toString());
                        log.error(" count:" + saveNamedTablecount);
                        // getNextException gives the driver's chained cause for the failed batch.
                        log.error(e.getNextException());
                    } finally {
                        if (ps != null) {
                            ps.close();
                        }
                    }
                } catch (Exception ex) {
                    // Any other failure, including a null shared connection, is logged and the
                    // loop goes on to the next check.
                    log.warn(ex, ex.fillInStackTrace());
                }
            } finally {
            }
        }
        log.warn("Stopped");
        running = false;
    }
}
