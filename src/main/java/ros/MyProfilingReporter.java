/*
 * Writes one profilingstats row per profiler with the hits and exceptions counted since the
 * previous run, then records modTime as the time of the last summary.
 */
package ros;

import org.apache.log4j.Logger;

class MyProfilingReporter implements Runnable {

    private static final Logger log = Logger.getLogger(MyProfilingReporter.class.getSimpleName());
    CCustomerData cd;

    long modTime;

    public MyProfilingReporter(CCustomerData cd, long modTime) {
        this.cd = cd;
        this.modTime = modTime;
    }

    @Override
    public void run() {

        // While getUptime() is below 60000, the persisted counters are only zeroed and no rows are
        // written.
        if (cd.ros.getUptime() < 1000 * 60) {
            for (CProfiler profile : this.cd.profilers) {
                profile.hitspersist = 0;
                profile.exceptioncountpersist = 0;
            }
        } else {
            for (CProfiler profile : this.cd.profilers) {

                // On Postgres the table name gets modTime rounded down to a multiple of
                // CDatabaseManager.WEEK as a suffix. The diffs are computed while building the
                // argument array, before the last-seen values are moved forward on the next two
                // lines.
                cd.ros.databaseManager.preparedRunner.addPrepared("insert into profilingstats" + (ROS.isPostgres ? "_" + (this.modTime - (this.modTime % CDatabaseManager.WEEK)) : "") + " values (?,?,?,?,?) ", new Object[]{this.modTime, profile.id, profile.clients.size(), gethitsdiff(profile), getexceptionsdiff(profile)});
                profile.lasthitspersist = profile.hitspersist;
                profile.lastexceptioncountpersist = profile.exceptioncountpersist;
            }

        }
        cd.ros.lastProflingStatsSummary = this.modTime;
    }

    /**
     * Returns the growth since the last run, for example 150 now and 100 last gives 50. If the
     * counter has not grown or has dropped, say to 20, the baseline is resynced to 20 and 0 is
     * returned.
     */
    private long gethitsdiff(CProfiler profile) {

        if (profile.hitspersist > profile.lasthitspersist) {

            return profile.hitspersist - profile.lasthitspersist;
        } else {

            profile.lasthitspersist = profile.hitspersist;
        }
        return 0;
    }

    /**
     * Same rule for exception counts: growth is returned, and otherwise the baseline is resynced
     * and 0 is returned.
     */
    private long getexceptionsdiff(CProfiler profile) {
        if (profile.exceptioncountpersist > profile.lastexceptioncountpersist) {

            return profile.exceptioncountpersist - profile.lastexceptioncountpersist;
        } else {

            profile.lastexceptioncountpersist = profile.exceptioncountpersist;
        }
        return 0;
    }

}
