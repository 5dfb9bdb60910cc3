/*
 * Runs one report request on its own thread. run passes the stored request to
 * CReports.processAPIGet with a null writer, then removes the ros.reportThreads entry keyed by the
 * request's "myid". That key must be present, or getString throws after the report has already
 * run.
 */
package ros;

import org.json.JSONObject;

import ros.reports.CReports;

public class CReportThread implements Runnable
{

    CReports reports;
    JSONObject request;
    CUser thisUser;
    String type;
    CTimeWindow tw;
    Thread thread;

    /**
     * Captured when the object is constructed, not when run starts.
     */
    long starttime = System.currentTimeMillis();

    public CReportThread(CReports reports, JSONObject request, CUser thisUser, String type, CTimeWindow tw)
    {
        this.reports = reports;
        this.request = request;
        this.thisUser = thisUser;
        this.type = type;
        this.tw = tw;
    }

    @Override
    public void run()
    {
        reports.processAPIGet(null, request, thisUser, type, tw);
        reports.ros.reportThreads.remove(request.getString("myid"));
    }

}
