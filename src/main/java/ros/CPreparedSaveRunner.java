/*
 * Buffers SQL writes and runs them on a background thread against a single connection taken at
 * construction. Callers queue parameter rows with addPrepared, which groups them by SQL text into
 * CMYVectorMinimal vectors held in a concurrent map, or queue one-off statements with
 * addUnSkippablePrepared. Each run() pass walks a snapshot array of the map's keys and saves each
 * non-empty vector as a JDBC batch of at most 10,000 rows. It then drops idle keyed vectors,
 * executes the queued one-off statements in order and sleeps 25 ms. The key snapshot must be
 * rebuilt whenever keys are added or removed, since processPrepared iterates only that array.
 */
package ros;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.BatchUpdateException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;

import org.apache.log4j.Logger;

public class CPreparedSaveRunner implements Runnable {

    private static final Logger log = Logger.getLogger("CPreparedSaveRunner");
    Connection conn;

    /**
     * Keyed by the SQL text itself; each value collects parameter rows for that statement until a
     * pass saves them.
     */
    private ConcurrentHashMap<String, CMYVectorMinimal> preparedUpdatesAndInserts = new ConcurrentHashMap<String, CMYVectorMinimal>();
    CDatabaseManager databaseManager;

    public int preparedUpdatesAndInsertsSize() {
        return preparedUpdatesAndInserts.size();
    }

    CPreparedSaveRunner(CDatabaseManager  databaseManager) {
        super();
        this.databaseManager = databaseManager;
        // One connection, requested under the name savePrepared, serves both the batched and the
        // one-off paths for the life of the runner.
        this.conn = databaseManager.getDBConnection("savePrepared");
        // The map is still empty here, so the snapshot starts as a zero-length array and passes
        // iterate nothing until a vector is created.
        this.keyspreparedUpdatesAndInserts = preparedUpdatesAndInserts.keySet().toArray(new String[preparedUpdatesAndInserts.keySet().size()]);
    }
    /**
     * FIFO queue of statements that run() executes one at a time; items are removed before
     * execution, so a failed one is not retried.
     */
    Vector<CMYVectorPrepared> unskippable = new Vector<CMYVectorPrepared>();
    /**
     * Volatile so the runner thread sees a new array reference after another thread rebuilds it;
     * the reference is swapped, never the array's contents.
     */
    volatile String[] keyspreparedUpdatesAndInserts;

    /**
     * Returns the existing vector for name, or creates and registers a new one and refreshes the
     * key snapshot so the next processPrepared pass includes it.
     */
    public CMYVectorMinimal createPreparedVector(String name) {
        if (preparedUpdatesAndInserts.containsKey(name) == false) {
            CMYVectorMinimal v = new CMYVectorMinimal();
            preparedUpdatesAndInserts.put(name, v);
            synchronized (preparedUpdatesAndInserts) {
                this.keyspreparedUpdatesAndInserts = preparedUpdatesAndInserts.keySet().toArray(new String[preparedUpdatesAndInserts.keySet().size()]);
            }
            log.warn("Creating new preparedUpdatesAndInserts:" + name + " have:" + keyspreparedUpdatesAndInserts.length);
            return v;
        } else {
            return preparedUpdatesAndInserts.get(name);
        }
    }

    public void addUnSkippablePrepared(String sql, Object[] params) {
        unskippable.add(new CMYVectorPrepared(sql, params));
    }

    public void addPrepared(String sql, Object[] params) {
        // Rows for the same SQL string accumulate in one vector and are later bound to that
        // statement in order, element 0 to the first placeholder.
        createPreparedVector(sql).add(params);
    }
    boolean removed = false;

    /**
     * Scratch state for processPrepared, kept in fields and overwritten for every key visited.
     */
    CMYVectorMinimal processPreparedv;
    long processPreparedoldestallowed;
    String processPrepareds;

    public void processPrepared() {

        // Cutoff for idle vectors: now minus 86,400,000 ms, so a vector last saved more than 24
        // hours ago is eligible for removal.
        processPreparedoldestallowed = System.currentTimeMillis() - (1000 * 60 * 60 * 24);
        removed = false;
        for (String s : keyspreparedUpdatesAndInserts) {
            processPreparedv = preparedUpdatesAndInserts.get(s);
            // anysize() decides whether there is work; toggle() runs before savePrepared, which
            // reads rows from the vector's processing list.
            if (processPreparedv.anysize() > 0) {
                processPreparedv.toggle();
                try {
                    // Elapsed time feeds the vector's running statistics: total saves, summed save
                    // time, and the slowest save with the time it finished.
                    long start = System.currentTimeMillis();
                    savePrepared(conn, s, processPreparedv);
                    start = System.currentTimeMillis() - start;

                    processPreparedv.totalsaves++;
                    processPreparedv.totalsavetime += start;
                    if (start > processPreparedv.maxsavetime) {
                        processPreparedv.maxsavetime = start;
                        processPreparedv.maxattime = System.currentTimeMillis();

                    }
                } catch (Exception e) {
                    // Exceptions that escape savePrepared's own handlers land here; after logging
                    // how many rows were in processing, the vector's drop() is called.
                    log.warn(e, e.fillInStackTrace());
                    log.warn("Emptying " + processPreparedv + " of " + processPreparedv.processing.size());
                    processPreparedv.drop();
                }
            } else {
                // Only vectors with nothing pending are aged out, and a lastSaved of 0 marks a
                // vector never saved, which is kept. Example: a key "orders_upd" idle for 25 hours
                // is removed, while a key with no underscore, or one only at index 0, stays.
                if (processPreparedv.lastSaved != 0 && processPreparedv.lastSaved < processPreparedoldestallowed) {
                    //older than 24 hours
                    //only removed if the key contains an underscore
                    if (s.indexOf("_") > 0) {
                        removed = true;
                        // Removing from the live map does not disturb the loop, which walks the
                        // snapshot array; that array still lists the key until it is rebuilt
                        // below.
                        preparedUpdatesAndInserts.remove(s);
                    }

                }
            }
        }
        // The snapshot is rebuilt at most once per pass, and only if something was removed.
        if (removed) {
            synchronized (preparedUpdatesAndInserts) {
                this.keyspreparedUpdatesAndInserts = preparedUpdatesAndInserts.keySet().toArray(new String[preparedUpdatesAndInserts.keySet().size()]);
            }
        }

    }
    long savePreparedstart;
    long savePreparedstartSkippable;
    ArrayList<Object[]> savePreparedvec;

    /**
     * Saves up to 10,000 rows from avec.processing as one JDBC batch on a manual-commit
     * connection, then removes those rows from the list whatever the outcome. Example: with 25,000
     * rows queued, one call sends rows 0 to 9,999 and leaves 15,000 for later passes.
     */
    private void savePrepared(Connection conn, String tableexec, CMYVectorMinimal avec) {
        PreparedStatement ps = null;
        // o and i live outside the loops so the error handlers can report the row and column
        // reached when the failure occurred.
        int o = 0;
        int i = 0;
        int count = 0;


        try {
            savePreparedvec = avec.processing;
            count = savePreparedvec.size();
            if (count > 10000) {
                count = 10000;
            }

            ps = conn.prepareStatement(tableexec);
            if (count > 0) {
                savePreparedstart = System.currentTimeMillis();
                avec.lastSaved = savePreparedstart;
                // Auto-commit is turned off so the batch forms one transaction; restoring it in
                // the finally block commits that transaction under JDBC rules.
                conn.setAutoCommit(false);
                for (i = 0; i < count; i++) {
                    
                    Object[] vect = savePreparedvec.get(i);

                    
                    // Null rows add no batch entry, yet still count toward the 10,000 and are
                    // cleared afterwards.
                    if (vect != null) {
                        for (o = 0; o < vect.length; o++) {

                            // Each value is bound by its exact runtime class; JDBC positions start
                            // at 1, so element o goes to placeholder o+1.
                            if (vect[o].getClass() == Integer.class) {
                                ps.setInt(o + 1, (Integer) vect[o]);
                            } else if (vect[o].getClass() == String.class) {
                                ps.setString(o + 1, (String) vect[o]);
                            } else if (vect[o].getClass() == Boolean.class) {
                                ps.setBoolean(o + 1, (Boolean) vect[o]);
                            } else if (vect[o].getClass() == Long.class) {
                                ps.setLong(o + 1, (Long) vect[o]);
                            } else if (vect[o].getClass() == Double.class) {
                                ps.setDouble(o + 1, (Double) vect[o]);
                            } else if (vect[o].getClass() == BigInteger.class) {
                                // PreparedStatement has no BigInteger setter, so the value is
                                // passed as a BigDecimal with scale 0.
                                BigInteger bi = (BigInteger) vect[o];
                                ps.setBigDecimal(o + 1, new BigDecimal(bi));
                            }
                        }
                        ps.addBatch();
                    }
                }

                ps.executeBatch();
                long diff = System.currentTimeMillis() - savePreparedstart;
                // Timing is logged only for batches over one second and only when debug logging is
                // enabled, though written at info level. Example: 5,000 rows in 2,000 ms logs a
                // rate of 2,500/s.
                if (diff > 1000) {
                    if (log.isDebugEnabled()) {
                        if (diff > 0 && count > 0) {
                            log.info("SavePrepared\tdiff:" + diff + "\tcount:" + count + "\t" + ((count * 1000) / diff) + "/s\t" + tableexec + " vec.size():" + savePreparedvec.size());
                        } else {
                            log.info("SavePrepared\tdiff:" + diff + "\tcount:" + count + "\t\t" + tableexec + " vec.size():" + savePreparedvec.size());
                        }
                    }
                }

            }

        } catch (BatchUpdateException e) {
            log.error("Exception saving SavePrepared type" + tableexec + "\n" + e.toString());
            log.error(" count:" + count + " at" + i + "pos" + o);
            // The chained next exception is logged as well, as it can carry the cause for an
            // individual row.
            log.error(e.getNextException());
        } catch (Exception e) {
            log.error("Exception saving SavePrepared type" + tableexec + "\n" + e.toString());
            log.error(" count:" + count + " at" + i + "pos" + o);
            // Dumps the row at index i, with the class and value of each element, to show which
            // row was being handled when the failure hit.
            Object[] vect = savePreparedvec.get(i);
            for (int to = 0; to < vect.length; to++) {
                if (vect[to] == null) {
                    log.error("o[" + to + "] is null");
                } else {
                    log.error(to + " " + vect[to].getClass());
                    if (vect[to].getClass() == Integer.class) {
                        log.error((Integer) vect[to]);
                    } else if (vect[to].getClass() == String.class) {
                        log.error((String) vect[to]);
                    } else if (vect[to].getClass() == Boolean.class) {
                        log.error((Boolean) vect[to]);
                    } else if (vect[to].getClass() == Long.class) {
                        log.error((Long) vect[to]);
                    } else if (vect[to].getClass() == Double.class) {
                        log.error((Double) vect[to]);
                    } else if (vect[to].getClass() == BigInteger.class) {
                        BigInteger bi = (BigInteger) vect[to];
                        log.error(new BigDecimal(bi));
                    } else {
                        log.error("unknown type" + vect[to].getClass());
                    }
                }
            }
            log.error(e, e.fillInStackTrace());
        } finally {
            
            //this stops it being processed twice
            savePreparedvec.subList(0, count).clear();

            // Auto-commit is restored on the shared connection, which processSkippablePrepared
            // also uses; a failure here goes to java.util.logging rather than log4j.
            if (conn != null) {
                try {
                    conn.setAutoCommit(true);
                } catch (SQLException ex) {
                    java.util.logging.Logger.getLogger(CPreparedSaveRunner.class.getName()).log(Level.SEVERE, null, ex);
                }
            }
            try {
                if (ps != null) {
                    ps.close();
                }
            } catch (Exception d) {
                log.error(d, d.fillInStackTrace());
            }
        }
    }

    /**
     * Exposes the live map, not a copy; keys put into it directly skip the snapshot refresh that
     * createPreparedVector performs.
     */
    public ConcurrentHashMap<String, CMYVectorMinimal> getPreparedUpdatesAndInserts() {
        return preparedUpdatesAndInserts;
    }

    @Override
    public void run() {


        // Loops until the shared ROS.keepRunning flag goes false; keyed batches are processed
        // before the one-off queue on each pass.
        while (ROS.keepRunning) {

            processPrepared();
            // The one-off queue is drained completely each pass, including items added while
            // draining.
            while (!unskippable.isEmpty()) {
                processSkippablePrepared(unskippable.remove(0));
            }
            try {
                // A fixed 25 ms pause between passes, even when work remains.
                Thread.sleep(25);
            } catch (InterruptedException ex) {
                log.warn(ex, ex.fillInStackTrace());
            }

        }
    }

    /**
     * Runs one queued statement immediately in auto-commit mode, binding parameters with the same
     * type rules as savePrepared; a null params array runs the SQL with no parameters. Errors are
     * logged and the item is dropped.
     */
    private void processSkippablePrepared(CMYVectorPrepared item) {
        log.info("savePreparedstartUnSkippable\t\t" + item.sql + " unskippable.size():" + unskippable.size());
        PreparedStatement ps = null;

        try {
            conn.setAutoCommit(true);
            ps = conn.prepareStatement(item.sql);

            if (item.prep != null) {

                for (int i = 0; i < item.prep.length; i++) {

                    if (item.prep[i].getClass() == Integer.class) {
                        ps.setInt(i + 1, (Integer) item.prep[i]);
                    } else if (item.prep[i].getClass() == String.class) {
                        ps.setString(i + 1, (String) item.prep[i]);
                    } else if (item.prep[i].getClass() == Boolean.class) {
                        ps.setBoolean(i + 1, (Boolean) item.prep[i]);
                    } else if (item.prep[i].getClass() == Long.class) {
                        ps.setLong(i + 1, (Long) item.prep[i]);
                    } else if (item.prep[i].getClass() == Double.class) {
                        ps.setDouble(i + 1, (Double) item.prep[i]);
                    } else if (item.prep[i].getClass() == BigInteger.class) {
                        BigInteger bi = (BigInteger) item.prep[i];
                        ps.setBigDecimal(i + 1, new BigDecimal(bi));
                    }
                }
            }


            savePreparedstartSkippable = System.currentTimeMillis();
            ps.execute();
            long diff = System.currentTimeMillis() - savePreparedstartSkippable;
            // Statements slower than 500 ms are logged, again only when debug logging is enabled.
            if (diff > 500) {
                if (log.isDebugEnabled()) {
                    log.info("savePreparedstartUnSkippable\tdiff:" + diff + "\t\t" + item.sql + " unskippable.size():" + unskippable.size());
                }
            }

        } catch (Exception e) {
            log.error("Exception saving savePreparedstartSkippable type" + item.sql + "\n" + e.toString());
        }
        // Closing sits outside the try so it runs after both a success and a logged failure.
        try {
            if (ps != null) {
                ps.close();
            }
        } catch (Exception d) {
            log.error(d, d.fillInStackTrace());
        }
    }
}
