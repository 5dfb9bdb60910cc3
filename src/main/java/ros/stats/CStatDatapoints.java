/*
 * Turns a stream of counts into per-interval totals: samples are summed into a check interval of
 * checkperiod milliseconds, and each closed interval updates the min, max and running average for
 * the current store period. Callers feed it through increment, or through incrementDiff for
 * cumulative counters. An outside caller decides when a store period ends and calls store, which
 * writes one tab-separated row to the saved "stats" table and resets the period. toJSON reads the
 * stored rows back from the database by the same name and type hashes.
 */
package ros.stats;

import java.util.Vector;

import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

import ros.ROS;

public class CStatDatapoints {

    ROS ros;
    /**
     * Start of the open check interval. The constructor aligns it down to a multiple of
     * checkperiod; after that, checkpoint sets it to the time of the sample that closed the
     * interval.
     */
    long lastcheckupdated = 0;

    /**
     * Sum of the counts in the open check interval.
     */
    long thisCount = 0;

    long thisPeriod;

    public long checkperiod;
    /* what the check interval is for checking min/max/avg */

    public long storeperiod;/* what the store interval is for storing min/max/avg */

    /**
     * -1 means no check interval has closed since the last store, so the next checkpoint seeds
     * both min and max.
     */
    public long thismincount = -1;
    /* min value for current period */
    public long thismaxcount = -1;
    /* max value for current period */
    public long thismintime;
    /* time of min/max (min/max) */
    public long thismaxtime;
    /**
     * Last cumulative value seen by incrementDiff, or -1 before the first sample.
     */
    public long difflastcount = -1;

    /**
     * Feeds the change between consecutive cumulative values, so 100 then 130 adds 30. A counter
     * that goes down yields a negative delta, which is passed on unchanged.
     */
    public void incrementDiff(long timeNow, long count) {

        // the first sample only sets the baseline
        if (difflastcount != -1) {
            increment(timeNow, count - difflastcount);
        }
        difflastcount = count;
    }
    public long laststoreupdated = 0;

    private static final Logger log = Logger.getLogger("CStatDatapoints");

    /**
     * Adds count to the current check interval; once the interval is over it is closed and count
     * opens the next one.
     */
    public void increment(long timeNow, long count) {
        // With checkperiod 1000 and an interval starting at 5000, a sample at 6200 closes that
        // interval, and the next interval starts at 6200 rather than at 6000.
        if (timeNow - lastcheckupdated >= checkperiod) {
            checkpoint(timeNow, count);
        } else {
            update(timeNow, count);
        }
    }

    void update(long now, long count) {

        thisCount += count;
        log.debug("update " + name + ":" + now + " count:" + count + " thismincount:" + thismincount + " at: " + thismintime + " thismaxcount:" + thismaxcount + " at: " + thismaxtime + " thisCount:" + thisCount + " avg(time):" + avg() + " checkpointcountstart:" + checkpointcountstart);

    }
    /**
     * Sum of the totals of the intervals closed in this store period; checkpointcountstart is how
     * many there are.
     */
    long checkpointcount = 0;

    long checkpointcountstart = 0;

    /**
     * Integer mean of closed interval totals, e.g. totals 10, 20 and 31 give 61 / 3 = 20; 0 while
     * no interval has closed.
     */
    private long avg() {
        if (checkpointcountstart > 0) {
            return checkpointcount / checkpointcountstart;
        }
        return 0;
    }

    void checkpoint(long now, long count) {
        /* check for new min/max for period */
        log.debug("checkpoint " + name + ":" + now + " count:" + count + " thismincount:" + thismincount + " at: " + thismintime + " thismaxcount:" + thismaxcount + " at: " + thismaxtime + " thisCount:" + thisCount);

        // A single else-if chain is enough because min never exceeds max, so a total below min
        // cannot also be above max.
        if (thismincount == -1) {
            thismincount = thisCount;
            thismaxcount = thisCount;
            thismintime = now;
            thismaxtime = now;            
        } else if (thismincount > thisCount) {
            thismintime = now;
            thismincount = thisCount;
        } else if (thismaxcount < thisCount) {
            thismaxtime = now;
            thismaxcount = thisCount;
        }

        lastcheckupdated = now;
        // The closed total joins the average, and the closing sample's count becomes the first
        // amount of the new interval.
        checkpointcountstart++;
        checkpointcount += thisCount;
        thisCount = count;

    }
    /**
     * When false, store skips the database row but still resets the period.
     */
    public boolean save = true;
    public int capacity;
    public long storeage;
    /**
     * String hashes of name and type, written as row keys; addDataDB recomputes the same hashes to
     * query the rows.
     */
    public int nameid;
    public int typeid;
    String name;
    String type;

    public boolean isSave() {
        return save;
    }

    /**
     * A checkperiod of 0 makes the alignment below throw ArithmeticException. For example, a time
     * of 12345 with checkperiod 1000 aligns to 12000.
     */
    public CStatDatapoints(ROS ros, String name, String type, int capacity, long checkperiod, long storeperiod, long storeage, boolean save) {
        this.storeage = storeage;
        this.capacity = capacity;
        this.save = save;
        this.ros = ros;
        this.checkperiod = checkperiod;
        this.storeperiod = storeperiod;
        this.name = name;
        this.type = type;
        this.nameid = name.hashCode();
        this.typeid = type.hashCode();

        lastcheckupdated = System.currentTimeMillis();
        lastcheckupdated -= (lastcheckupdated % checkperiod);
    }

    /**
     * thiscount seeds the next period's average as its one closed interval. The open interval in
     * thisCount is left untouched. A false result from addLimited means the row was not queued,
     * and an alert is raised.
     */
    public void store(long time, long thiscount) {

        log.debug("store " + name + ":" + time + " thismincount:" + thismincount + " at: " + thismintime + " thismaxcount:" + thismaxcount + " at: " + thismaxtime + " thisCount:" + thisCount + " avg(time):" + avg());
        if (save) {
            if (!ros.databaseManager.getSavedTable("stats", null, true, 0).myvector.addLimited(
                    // customerid, name, type, min_time, min, time, avg, max_time, max, checkperiod
                    ("0\t" + nameid + "\t" + typeid + "\t" + thismintime + "\t" + thismincount + "\t"
                    + time + "\t" + avg() + "\t"
                    + thismaxtime + "\t" + thismaxcount + "\t" + checkperiod
                    + "\n").getBytes()))
            {
                ROS.customerData.systemAlert("Dropping rows on table stats");
            }
            
        }

        // Back to the -1 sentinel, so the first checkpoint of the next period sets min and max
        // afresh.
        thismincount = -1;
        thismaxcount = -1;
        thismintime = thisPeriod;
        thismaxtime = thisPeriod;
        checkpointcountstart = 1;
        laststoreupdated = time;
        checkpointcount = thiscount;
    }

    /**
     * Combines the series metadata with every stored row, plus the lowest and highest stored
     * value.
     */
    public JSONObject toJSON() {
        JSONObject jso = new JSONObject();
        jso.put("name", name);
        jso.put("checkperiod", checkperiod);
        jso.put("storeperiod", storeperiod);
        jso.put("type", type);
        JSONArray jsa = new JSONArray();
        Long[] minmax = addDataDB(jsa);

        jso.put("data", jsa);
        jso.put("min", minmax[0]);
        jso.put("max", minmax[1]);
        return jso;
    }

    /**
     * Rows for customer 0 come oldest first, and each one is added as a [firstseen, value] entry.
     * Min and max are seeded from the first row and are both 0 when there are no rows. The value
     * column must come back as Long, or the casts throw.
     */
    private Long[] addDataDB(JSONArray jsa) {
        Vector<Object[]> v = ros.databaseManager.getVectorFromDBprepared("select firstseen,value from stats where customerid=? and statnameid=? and stattypeid=? order by firstseen asc", new Object[]{0, this.name.hashCode(), this.type.hashCode()});
        long min = 0;
        long max = 0;

        if (v.size() > 0) {
            Object[] o = v.elementAt(0);
            min = (Long) o[1];
            max = (Long) o[1];
        }
        for (Object[] o : v) {
            if ((Long) o[1] < min) {
                min = (Long) o[1];
            } else if ((Long) o[1] > max) {
                max = (Long) o[1];
            }
            jsa.put(o);
        }
        return new Long[]{min, max};
    }
}
