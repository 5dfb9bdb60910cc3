/*
 * Holds a time range in epoch milliseconds and a rounding window, modder, for one user's report or
 * search request. Each constructor first sets a default range from customer settings through
 * setDefault. It then overrides the ends from JSON request fields or hashtable params, and finally
 * derives modder from the range and any minwindow, modder or timeWindow inputs. hasTime records
 * whether the caller gave explicit times. The accessors render the range as URL, JSON, SQL or
 * display strings.
 */
package ros;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Date;
import java.util.Hashtable;

import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

public class CTimeWindow
{
    private static final Logger log = Logger.getLogger("CTimeWindow");
	/**
	 * Set only when the request or params carry starttime or endtime; when false, the URL filter
	 * is empty and the JSON filter is {}.
	 */
	boolean hasTime=false;
	
	/**
	 * setDefault fills both fields before any constructor override, so they are never left at
	 * zero.
	 */
	long starttime;
	long endtime;
	
	long modder;   // window for rounding
	CBaseUser thisUser;
	ROS ros;

	public long getModder() {
		return modder;
	}

	public long getStarttime() {
		return starttime;
	}
	
	public long getEndtime() {
		return endtime;
	}

	public String 	ISO_8601StartTime () {
		return DateTimeFormatter.ISO_LOCAL_DATE_TIME.format(LocalDateTime.ofInstant(new Date(starttime).toInstant(), ZoneId.systemDefault()));
	}

	public String 	ISO_8601EndTime () {
		return DateTimeFormatter.ISO_LOCAL_DATE_TIME.format(LocalDateTime.ofInstant(new Date(endtime).toInstant(), ZoneId.systemDefault()));
	}
	

	
	
	/**
	 * Without explicit times, this starts at now minus defaultSearchPeriod days rather than at the
	 * stored starttime.
	 */
	public String getSearchStartimeH() {
		if (hasTime)
			return CROSUtils.getDateForSelector(starttime);
		else
			return CROSUtils.getDateForSelector(getSearchStarttime());
	}	

	public    long getSearchStartime() {
		if (hasTime)
			return starttime;
		else
			return getSearchStarttime();
	}

	public String getStartimeH() {
		if (hasTime)
			return CROSUtils.getDateForSelector(starttime);
		else
			return CROSUtils.getDateForSelector(getStarttime());
	}
	
	
	// pick the first pane that splits the window into fewer than 100 periods
	// and is not below the user's minimum forensics window
	public long getModeratedTimeWindow () {
		// If windowPanes offered 60,000 and 300,000, a 7,200,000 ms range would give 120 periods
		// for the first, which is too many, and 24 for the second, which is taken if it meets the
		// user minimum.
		long periods=100;  // maximum number of panes in the window
		for (long pane:CROSUtils.windowPanes) {
			long count = (endtime - starttime)/pane;
			if (count < periods)
				if (pane >= thisUser.getMinForensicsWindow()) 
					return pane;
		}
		// Reached when no pane both gives fewer than 100 periods and meets the user minimum, for
		// example when the range is very long.
		return 3600000;  //default
	}
	
	public String getEndtimeH() {
		if ((hasTime))
			return CROSUtils.getDateForSelector(endtime);
		else
			return CROSUtils.getDateForSelector(getEndtime());
	}
	CTimeWindow(CUser thisUser, ROS ros,JSONObject request) {
		
		
		log.debug("CTimeWindows");
		// A reportName containing "summary" selects the longer defaultSummaryReportingPeriod; an
		// array uses its first element.
		boolean sum =false;
		if (request.has("reportName")) {
			if (request.get("reportName").getClass().equals(JSONArray.class))
				sum = request.getJSONArray("reportName").getString(0).toLowerCase().contains("summary");
			else
				sum = request.getString("reportName").toLowerCase().contains("summary");
		}

		// Must run before getModeratedTimeWindow, because it also stores the user that the pane
		// check reads.
		setDefault (thisUser, ros, sum);
		
		if (request.has("sourcetype")) {
			if (request.get("sourcetype").getClass().equals(JSONArray.class))
				source = request.getJSONArray("sourcetype").getString(0);
			else
				source = request.getString("sourcetype");
		} else
			source = "";
		
		// String values are parsed with utcoffset, or 0 when absent, falling back to now minus
		// defaultReportingPeriod; arrays use their first element; an empty array keeps the
		// default.
		if (request.has("starttime")) {
			hasTime=true;
			
			if (request.get("starttime").getClass().equals(String.class)) {
				if (request.has("utcoffset"))
					starttime = CROSUtils.getTimeValueAsLong(request.getLong("utcoffset"), request.getString("starttime"),System.currentTimeMillis()-Long.parseLong(thisUser.getCustomerSetting("defaultReportingPeriod","7200000")));
				else
					starttime = CROSUtils.getTimeValueAsLong(0, request.getString("starttime"),System.currentTimeMillis()-Long.parseLong(thisUser.getCustomerSetting("defaultReportingPeriod","7200000")));
			} else if (request.get("starttime").getClass().equals(JSONArray.class)) {
				JSONArray jsa = request.getJSONArray("starttime");
				
				if (jsa.length()>0) {
					if (jsa.get(0).getClass().equals(String.class)) {
						if (request.has("utcoffset"))
							starttime = CROSUtils.getTimeValueAsLong(request.getLong("utcoffset"), jsa.getString(0),System.currentTimeMillis()-Long.parseLong(thisUser.getCustomerSetting("defaultReportingPeriod","7200000")));
						else
							starttime = CROSUtils.getTimeValueAsLong(0, jsa.getString(0), System.currentTimeMillis()-Long.parseLong(thisUser.getCustomerSetting("defaultReportingPeriod","7200000")));
					} else
						starttime =   jsa.getLong(0);
				} 
			} else
				starttime = request.getLong("starttime");
		}
		
		// Same parsing as starttime, but the fallback here is the current time.
		if (request.has("endtime")) {
			hasTime=true;
			if (request.get("endtime").getClass().equals(String.class)) {
				if (request.has("utcoffset"))
					endtime =  CROSUtils.getTimeValueAsLong(request.getLong("utcoffset"), request.getString("endtime"),System.currentTimeMillis());
				else
					endtime = CROSUtils.getTimeValueAsLong(0, request.getString("endtime"), System.currentTimeMillis());
			} else if (request.get("endtime").getClass().equals(JSONArray.class)) {
				JSONArray jsa = request.getJSONArray("endtime");
				if (jsa.length()>0) {
					if (jsa.get(0).getClass().equals(String.class)) {
						if (request.has("utcoffset"))
							endtime = CROSUtils.getTimeValueAsLong(request.getLong("utcoffset"), jsa.getString(0),System.currentTimeMillis());
						else 
							endtime = CROSUtils.getTimeValueAsLong(0, jsa.getString(0), System.currentTimeMillis());
					} else
						endtime =   jsa.getLong(0);
				}
			} else
				endtime = request.getLong ("endtime");
		}
			
		// Precedence: the computed pane, then, for the forensics source, any minwindow other than
		// -1 replaces it, while elsewhere minwindow can only raise it; an explicit modder
		// overrides both.
		modder = getModeratedTimeWindow();				
		if (source.equals("forensics") && request.has("minwindow") && (request.getLong("minwindow")!=-1))
			modder =  request.getLong("minwindow");
		else if (request.has("minwindow") && (modder < request.getLong("minwindow")))
			modder =  request.getLong("minwindow");
		
		if (request.has ("modder"))
			modder =  request.getLong("modder");
		
		// Runs after modder is set, so moving starttime here does not change modder.
		if (request.has("timeWindow")) 
			setZoomPeriod(thisUser,ros,request.getString("timeWindow")); 
		
	}		
	
	String source="";
	
	CTimeWindow(CUser thisUser, ROS ros,Hashtable params) {
		this(thisUser, ros,params,"");
	}
	
	CTimeWindow(CUser thisUser, ROS ros,Hashtable params, String path) {
		
		// A null path, or one without forensics or events, keeps the summary default period.
		boolean dosummary = true;
		if (path != null)
			if (path.contains("forensics") || path.contains("events"))
				dosummary = false;
		log.debug(path +" " + dosummary);

		setDefault (thisUser, ros, dosummary);
		
		
		// Any exception is logged, and fields keep whatever values were set before it.
		try {
			if (params.containsKey("starttime") && (CROSUtils.getParamValue(params, "starttime", "").length()>0)) {
				hasTime=true;
				starttime = CROSUtils.getParamValueLongTime(params, "starttime", System.currentTimeMillis());
			}
			if (params.containsKey("endtime") && (CROSUtils.getParamValue(params, "endtime", "").length()>0)) {
				hasTime=true;
				endtime = CROSUtils.getParamValueLongTime(params, "endtime", System.currentTimeMillis()-Long.parseLong(thisUser.getCustomerSetting("defaultReportingPeriod","7200000")));
			}
			modder = getModeratedTimeWindow();
			// Here minwindow can only raise modder, never lower it.
			if (params.containsKey("minwindow") && (modder < CROSUtils.getParamValueLong(params, "minwindow",7l*24*3600*1000)))
				modder = CROSUtils.getParamValueLong(params, "minwindow",7l*24*3600*1000);
			if (params.containsKey("timeWindow")) 
				setZoomPeriod(thisUser,ros, CROSUtils.getParamValue(params, "timeWindow","10m")); 
		} catch (Exception e) {
			log.warn(e,e.fillInStackTrace());
		}
	}

	
	
	public String getTimeFilterURL() {
		if (hasTime)
			return "starttime="+starttime+"&endtime="+endtime;
		else
			return "";
	}
	
	public String getTimeFilterJSON() {
		if (hasTime)
			return new JSONObject().put("starttime", starttime).put("endtime", endtime).toString();
		else
			return "{}";
	}
	
	/**
	 * With the defaults, summary starts 43,200,000 ms (12 h) back and other reports 7,200,000 ms
	 * (2 h) back; the two clock reads can differ slightly.
	 */
	private void setDefault(CUser thisUser, ROS ros, boolean summary) {
		this.thisUser = thisUser;
		this.ros =ros;
		if (summary)
			starttime = System.currentTimeMillis()-Long.parseLong(thisUser.getCustomerSetting("defaultSummaryReportingPeriod","43200000"));
		else
			starttime = System.currentTimeMillis()-Long.parseLong(thisUser.getCustomerSetting("defaultReportingPeriod","7200000"));
		endtime = System.currentTimeMillis();		
	}
	
	public String toString() {
		return "starttime="+starttime+",endtime="+endtime+" | starttime="+CROSUtils.getDateLong(starttime)+",endtime="+CROSUtils.getDateLong(endtime) + " modder:" + getModder() + " ("+CROSUtils.getTimeDiff(getModder())+")";
	}
	
	public String getTimeFilterSQL(int reportType) {
		// Types 3 and 4 bound firstSeen by getModTime of starttime with the ARP or CAM storage
		// period, not by starttime itself, and add lastSeen>=starttime; other types use firstseen
		// in [starttime, endtime).
		if (reportType == 3)
			return "firstSeen>="+CROSUtils.getModTime(starttime,ROS.ARPStoragePeriod) +" and firstSeen<"+endtime + " and lastSeen>="+starttime;
		else if (reportType == 4)
			return "firstSeen>="+CROSUtils.getModTime(starttime,ROS.CAMStoragePeriod) +" and firstSeen<"+endtime + " and lastSeen>="+starttime;
		else
			return "firstseen>="+starttime +" and firstseen<"+endtime;
	}	
	
	public long getDuration() {
		return endtime - starttime;
	}

	/**
	 * The last character is the unit and the rest the count. "10m" gives 10 × 60,000 = 600,000 ms,
	 * so starttime becomes now minus 600,000 and endtime is unchanged. An unknown unit leaves the
	 * count as milliseconds. A non-numeric or empty count throws NumberFormatException.
	 */
	private void setZoomPeriod(CUser thisUser, ROS ros, String timeWindow) {
		if (!timeWindow.isEmpty()) {
			String mult = timeWindow.substring(timeWindow.length()-1);
			Long period = Long.parseLong(timeWindow.substring(0,timeWindow.length()-1));
			if (mult.equalsIgnoreCase("s"))
				period = period * 1000;
			else if (mult.equalsIgnoreCase("m"))
				period = period * 60000;
			else if (mult.equalsIgnoreCase("h"))
				period = period * 3600000;
			else if (mult.equalsIgnoreCase("d"))
				period = period * 86400000;
			else if (mult.equalsIgnoreCase("w"))
				period = period * 86400000 * 7;
			starttime = System.currentTimeMillis()-period;

		}
	}

	private long getSearchStarttime() {
		// defaultSearchPeriod counts days; the default "1" gives 86,400,000 ms.
		return  System.currentTimeMillis()-(3600l*24*1000*Integer.parseInt(ROS.customerData.getSettingSingle("defaultSearchPeriod","1")));
	}

	public void setHourly() {
		// Both ends go through getModTime with one hour, endtime after one hour is added. modder
		// is then recomputed from the new range and held to at least one hour.
		starttime = CROSUtils.getModTime(starttime,3600l*1000);
		endtime = CROSUtils.getModTime(endtime+3600l*1000,3600l*1000);
		modder = getModeratedTimeWindow ();
		if (modder < 3600l*1000)
			modder = 3600l*1000;
		
	}
	
}
