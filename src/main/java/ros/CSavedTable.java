/*
 * Holds the save state of one named table: its name, create statement, age limit, last-used time
 * and a MyVector buffer whose counters the getters expose for reporting. toSave and tooOld take
 * the caller's clock and decide when the save thread should flush the buffer and when the entry
 * has gone stale.
 */
package ros;

import org.apache.log4j.Logger;
import org.json.JSONObject;

/**
 * This class keeps track of a table being "saved" via the "saveNamedTable" method
 * 
 */
public class CSavedTable {
    private static Logger log = Logger.getLogger("CSavedTable");

    /**
     * @return the log
     */
    public static Logger getLog() {
        return log;
    }

    /**
     * @return the tablename
     */
    public String getTablename() {
        return tablename;
    }

    /**
     * @return the maxAge
     */
    public long getMaxAge() {
        return maxAge;
    }

    /**
     * @return the time since the last save
     */
    public long getAge() {
        // lastSaved is set by saveNamedTable, so this counts time since the end of the last
        // successful copy.
        return System.currentTimeMillis() - myvector.lastSaved;
    }

    public long getSaves() {
        return myvector.saves;
    }

    public long getAveragesavetime() {
        // Guards the division below when nothing has been saved yet.
        if (myvector.saves == 0) {
            return 0;
        }
        return (long) myvector.totalsavetime / myvector.saves;
    }

    public long getTotalsavetime() {
        return myvector.totalsavetime;
    }

    public String getMaxAttime() {
        return CROSUtils.getDateLong(myvector.maxattime);
    }

    public long getMaxsavetime() {
        return myvector.maxsavetime;
    }

    public long getTotalsaves() {
        return myvector.saves;
    }

    public long getLastUsed() {
        return lastUsed;
    }

    public MyVector getMyvector() {
        return myvector;
    }

    @Override
    public String toString() {
        return tablename + " " + myvector + " lastUsed:" + CROSUtils.getDate(this.lastUsed) + " maxAge:" + this.maxAge;
    }

    /**
     * @return the namedTableKey
     */
    public int getNamedTableKey() {
        return namedTableKey;
    }

    String tablename;
    String createStatement;
    long maxAge, lastUsed;
    public MyVector myvector;
    
    int namedTableKey;

   

    public CSavedTable(int namedTableKey,String tablename, String createStatement, boolean unlimited, long maxAge) {
        this.namedTableKey=namedTableKey;
        this.tablename = tablename;
        this.createStatement = createStatement;
        this.maxAge = maxAge;
        myvector = new MyVector(unlimited);
    }

    JSONObject toJSON() {
        return myvector.toJSON();
    }

    boolean tooOld(long now) {
        // A maxAge of 0 means the table never expires.
        if (maxAge == 0) {
            return false;
        }
        // Stale once unused for twice maxAge: with maxAge 60000 and lastUsed 0, now 120001 gives
        // true.
        return lastUsed < (now - (maxAge * 2));
    }

    boolean toSave(long now) {
        // Due when the buffer exceeds allowedCacheSize, or when it holds any row and the table has
        // been idle longer than allowedCacheAge.
        return myvector.current.size() > CDatabaseManager.allowedCacheSize
                || (myvector.current.size() > 0 && now - lastUsed > CDatabaseManager.allowedCacheAge);
    }

}
