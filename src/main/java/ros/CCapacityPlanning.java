/*
 * Scheduled hooks for capacity statistics: the hourly and daily hooks create the child tables that
 * inherit from the capacitystats parent table, and the minute hook only logs. Tables are created
 * only on Postgres, and each one covers a single week aligned to a multiple of
 * CDatabaseManager.WEEK.
 */
package ros;

import org.apache.log4j.Logger;

class CCapacityPlanning
{
    private static final Logger log = Logger.getLogger( "CCapacityPlanning" );
    /**
     * The getter returns this same array, so a change made by any caller is seen by every other
     * caller.
     */
    static public long []thresholdBands={30L,60L,80L};

    public static long[] getThresholdBands() {
        return thresholdBands;
    }

    static void doMinute( final CDatabaseManager db, final ROS ros, final long thisMin )
    {
        log.debug( "doMinute "+thisMin );
    }

    //creates the tables as well
    static void doHourly( final CDatabaseManager db, final ROS ros, final long thisHour )
    {
        log.debug( "doHourly "+thisHour );

        createTimedStatsTable(db,thisHour );  //same table used by daily

        if( ROS.customerData!=null )
        {
           log.debug( "capacitystats start" );
           log.debug( "capacitystats done" );
        }
    }

    static void doDaily( final CDatabaseManager db, final ROS ros, final long thisHour )
    {
        createTimedStatsTable(db,thisHour );
    }




    /**
     * create the weekly tables for the week containing the specified time and the following week - the start is always the beginning of the week
     */
    static public void createTimedStatsTable(final CDatabaseManager db,long thisTime)
    {
        if( ROS.isPostgres == false )  return;
        // Rounds down to the week start: for thisTime = 2.5 WEEK, thisDay = 2 WEEK and endtime = 3
        // WEEK, so the inclusive loop runs exactly twice, for 2 WEEK and 3 WEEK.
        long thisDay=thisTime-(thisTime%CDatabaseManager.WEEK);

        long endtime=thisDay+CDatabaseManager.WEEK;
        for(long day=thisDay;day<=endtime;day+=CDatabaseManager.WEEK)
        {
            log.debug( "creating capacitystats_"+day );
            // Each child table's CHECK limits firstseen to the range from day up to but not
            // including day+WEEK, and its name carries both the start and the WEEK length.
            db.executePrepared(
                    "CREATE " + ROS.getUnlogged() + " TABLE capacitystats_" + day + "_" + CDatabaseManager.WEEK + "  ("
                            + "CONSTRAINT capacitystats_" + day + "_time_check CHECK (firstseen >= "+day+"::bigint AND firstseen < "+(day+CDatabaseManager.WEEK)+"::bigint)"+ ")"
                            + "INHERITS (capacitystats) "
                            + (ROS.isPostgres ? " with (autovacuum_enabled = false, toast.autovacuum_enabled = false)" : "") + ";", (Object[][]) null, true );
            db.executePrepared( "CREATE INDEX capacitystats_device_" + day + " ON capacitystats_" + day + "_" + CDatabaseManager.WEEK + " USING btree(device);", (Object[][]) null, true );
        }
    }
}
