/*
 * Tracks one report query: who started it, its source and output types, report name, request and
 * start time, plus an end time and error details. runningFor gives elapsed ms; after setError has
 * set endTime the value is fixed, otherwise it grows with the clock. save writes the result text
 * to savedreportdata, with the duration measured when save is called. key builds an identifier
 * from start time, user, report name and output type.
 */
package ros;

import org.json.JSONObject;

import ros.reports.CReports;

public class CRunningQuery
{
    String sourceType;
    String outputType;
    long reportStart;
    long endTime;
    String reportName;
    String userid;
    JSONObject request;
    CReports reports;
    public String e;
    public String sqlquery;
    
    public String getSourceType()
    {
        return sourceType;
    }
    
    public String getOutputType()
    {
        return outputType;
    }
    
    public long getReportStart()
    {
        return reportStart;
    }
    
    public String getReportName()
    {
        return reportName;
    }
    
    public String getUserid()
    {
        return userid;
    }
    
    public JSONObject getFilter()
    {
        return request;
    }
    
    public CReports getReports()
    {
        return reports;
    }
    
    
    /**
     * Example: start 1000 and endTime 4000 give 3000 however late it is asked. endTime is set only
     * by setError in this class.
     */
    public long runningFor()
    {
        if(endTime > 0)
        {
            
            return endTime - reportStart;
        }
        return System.currentTimeMillis() - reportStart;
    }
    
    public CRunningQuery(String sourceType, String outputType, long reportStart, String reportName, String userid, JSONObject request, CReports reports)
    {
        
        this.sourceType = sourceType;
        this.outputType = outputType;
        this.reportStart = reportStart;
        this.reportName = reportName;
        this.userid = userid;
        this.request = request;
        this.reports = reports;
    }
    
    /**
     * A null request, a missing "queryid" or a different string all give false.
     */
    public boolean hasQueryID(String requestedqueryid)
    {
        if(request != null && request.has("queryid") && request.getString("queryid").equals(requestedqueryid))
        {
            return true;
        }
        return false;
    }
    
    public void save(StringBuilder sb)
    {
        // Duration here is measured at save time, not taken from endTime; request must be non-null
        // because toString is called on it.
        reports.ros.databaseManager.executePrepared("insert into savedreportdata (userid,runtime,duration,sourcetype,outputtype,reportname,request,data) values (?,?,?,?,?,?,?,?)", new Object[]
                {
                        userid,
                        reportStart,
                        (System.currentTimeMillis() - reportStart),
                        sourceType,
                        outputType,
                        reportName,
                        request.toString(),
                        sb.toString()
                });
        
    }
    
    public String key()
    {
        
        // Example: start 5000, user "u1", report "Top", output "csv" give "5000:u1:Top:csv".
        return "" + reportStart + ":" + userid + ":" + reportName + ":" + outputType;
    }
    
    
    public String getE()
    {
        return e;
    }
    
    public String getSqlquery()
    {
        return sqlquery;
    }
    
    public boolean isError()
    {
        return error;
    }
    
    public JSONObject getRequest()
    {
        return request;
    }
    
    public String getSQLQuery()
    {
        return sqlquery;
    }
    
    public boolean error = false;
    
    public String getErrorReason()
    {
        return e;
    }
    
    public long getEndTime()
    {
        return endTime;
    }
    
    /**
     * Each call resets endTime. Error messages are joined with no separator, while sqlquery keeps
     * only the latest value.
     */
    public void setError(String e, String sqlquery)
    {
        endTime = System.currentTimeMillis();
        error = true;
        this.e = this.e == null ? e : this.e + e;
        
        this.sqlquery = sqlquery;
    }
    
}
