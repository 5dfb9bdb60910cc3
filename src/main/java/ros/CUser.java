/*
 * Serves as a per-user facade for the web pages: most methods forward to the shared server object,
 * the static ROS tables or this user's customer data, and the rest turn request parameters into
 * SQL fragments, query links, HTML form fields and filter JSON. Three pieces of user state shape
 * the results: the inherited settings JSON (permissions, theme, dashboard), the data access group
 * id dagid that narrows traffic groups and devices, and the menu tree built once at construction.
 * Role checks pass through hasRole, which first applies the server-type block lists and then
 * matches each stored permission. The constructor must set the server reference before building
 * menus, since the role checks read it.
 */
package ros;

import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

import ros.eventRunners.CEventRunnerScript;
import ros.profiler.CProfileBase;
import ros.reports.CReportDefinition;
import ros.reports.CReports;
import ros.servers.CGigastor;
import ros.stats.CStatDatapoints;

/**
 * Instances are built with the server reference, credentials and settings; each page call then
 * reads state through this object rather than from ROS directly.
 */
public class CUser extends CBaseUser  {
	String name="";
	public String email="";
	String salt="";
	String password="";
	/**
	 * Split request path; leftNavItems() compares its second element with each nav entry to mark
	 * the active link.
	 */
	String[] currentPath;
	/**
	 * Messages queued for display to this user; a Vector so concurrent adds are synchronized.
	 */
	public Vector<CScreenMessage> screenMessages= new Vector<CScreenMessage>();
	String authToken="";

	String nciimsuuid="";
	JSONArray ncigroups=new JSONArray();

	public Vector<CScreenMessage> getScreenMessages() {
		return screenMessages;
	}

	public void addScreenMessage(CScreenMessage m) {
		screenMessages.add(m);
	}

	public int type=0;

	public long getWebsessionTimeout(){
		return ros.getWebsessionTimeout();
	}

	public int getType(){
		return type;
	}
	/**
	 * Window lengths in milliseconds: 1, 2, 4, 6, 12, 24 and 48 hours (3,600,000 ms per hour).
	 */
	public static final long[] forensicsWindowsAllowed={3600000l,2*3600000l,4*3600000l,6*3600000l,12*3600000l,24*3600000l,48*3600000l};
	public boolean isIPAddress(String ip){
		return CROSUtils.isIP(ip);
	}
	public static long[] getForensicsWindowsAllowed(){
		return forensicsWindowsAllowed;
	}

	boolean loggedIn=false;
	ROS ros;
	public String getattributetypes(int type){
		return CDatabaseManager.attributetypes[type];
	}
	public int getDBCursorSize(){
		return ROS.cursorSize;
	}
	/**
	 * Sorts every traffic group by name whatever this user's dagid is; it works on a fresh array,
	 * so the master list keeps its order.
	 */
	public CTrafficGroup[] getTrafficGroupsAllowedSorted(){
		CTrafficGroup[] a = ROS.masterTrafficGroups.allTrafficGroups.toArray(new CTrafficGroup[0]);
		Arrays.sort(a,Comparator.comparing(CTrafficGroup::getName));
	
		return a;
	}
		
	/**
	 * dagid 1 returns the master list object itself; any other id collects the type-1 children of
	 * that data access group, resolving each child id through the master list, so the result
	 * follows the group's child order.
	 */
	public List<CTrafficGroup> getTrafficGroupsAllowed() {
		if(dagid==1){
			return ROS.masterTrafficGroups.allTrafficGroups;
		}else{
			List<CTrafficGroup> l= new ArrayList<CTrafficGroup>();
			// The group for dagid is looked up without a presence check, so this path expects
			// dagid to be a key of ROS.dataAccessGroups.
			CDataAccess d= ROS.dataAccessGroups.get(dagid);
			for(CDataAccessEntryBase b:d.children){
				if(b.type==1){
					l.add(ROS.masterTrafficGroups.getTrafficGroupByID(b.id));
				}
			}
			return l;
		}
	}
	
	/**
	 * Returns a group only if this user's data access group lists it as a type-1 child; for any
	 * dagid other than 1 an id outside the group gives null even when the master list holds it.
	 */
	public CTrafficGroup getTrafficGroupByID(int tgid){
		if(dagid==1){
			return ROS.masterTrafficGroups.getTrafficGroupByID(tgid);
		}else{
			CDataAccess d= ROS.dataAccessGroups.get(dagid);
			for(CDataAccessEntryBase b:d.children){
				if(b.type==1 && b.id==tgid){
					return ROS.masterTrafficGroups.getTrafficGroupByID(b.id);
				}
			}
			
			return null;
		}
	}

	/**
	 * Builds an SQL suffix starting with " and" that narrows a query to this user's data access
	 * group; only negative dagids present in ROS.dataAccessGroups produce text, any other dagid
	 * returns "". Type-1 children contribute device keys and traffic group ids through their merge
	 * methods.
	 */
	public String getDataAccessGroupFilter(boolean devicesOnly,int reportType) {
		StringBuilder sb = new StringBuilder();
		if (dagid<0 && ROS.dataAccessGroups.containsKey(dagid)) {
		
			CDataAccess d = ROS.dataAccessGroups.get(dagid);
			HashMap<BigInteger, HashSet> devices = new HashMap<BigInteger, HashSet>();
			HashSet<Integer> tgs=new HashSet<Integer>();
			
			for (CDataAccessEntryBase b : d.children) {
				if(b.type == 1) {
					b.mergeDevices(devices);
					b.mergeTrafficGroups(tgs);
				}
			}
			// Report type 5 filters on tgid alone; with traffic groups {3, 7} the result is " and
			// (tgid in (3,7)) ", the ids in HashSet iteration order.
			if(reportType==5){
				sb.append(" and (tgid in (");
				Integer[] l = tgs.toArray(new Integer[0]);
				for (int i = 0; i < l.length; i++) {
					sb.append(l[i]);
					if (i < l.length - 1) {
						sb.append(",");
					}
				}
				sb.append(")) ");
			}else{			
				// The device clause is written only when at least one device was merged, so an
				// empty device set adds no device restriction.
				if (!devices.isEmpty()) {
					sb.append(" and device in (");
					BigInteger[] l = devices.keySet().toArray(new BigInteger[0]);
					for (int i = 0; i < l.length; i++) {
						sb.append(l[i]);
						if (i < l.length - 1) {
							sb.append(",");
						}
					}
					sb.append(") ");
				}
				// Unless devicesOnly is set, the same traffic group ids are matched against
				// engineid or customerid, giving " and (engineid in (3,7)  or customerid in (3,7))
				// " for ids {3, 7}.
				if(!devicesOnly){
					sb.append(" and (engineid in (");
					Integer[] l = tgs.toArray(new Integer[0]);
					for (int i = 0; i < l.length; i++) {
						sb.append(l[i]);
						if (i < l.length - 1) {
							sb.append(",");
						}
					}
					sb.append(") ");
					sb.append(" or customerid in (");
					l = tgs.toArray(new Integer[0]);
					for (int i = 0; i < l.length; i++) {
						sb.append(l[i]);
						if (i < l.length - 1) {
							sb.append(",");
						}
					}
					sb.append(")) ");
				}
			}
		}
		return sb.toString();
	}
	public int getDagid(){
		return dagid;		
	}

	public String getSynDiag(boolean srcsysn,int ipcount,int portcount){
		return CROSUtils.getSynDiag(srcsysn, ipcount, portcount);
	}

	/**
	 * Picks a formatter from the column heading's suffix; the first matching branch wins and the
	 * value must already have the Java type the cast expects, or a ClassCastException is thrown. A
	 * heading such as "src__btoip" with a BigDecimal value is converted to BigInteger before
	 * formatting.
	 */
	public String getSQLReportCell(Object value,String heading){
		if(value==null){
			return "";
		}else if(heading.endsWith("__btoip")){
			return CROSUtils.inet_btoa(((BigDecimal)value).toBigInteger());
		}else if(heading.endsWith("__ltomac")){
			return CROSUtils.longToMac((Long)value);
		}else if(heading.endsWith("__itoflags")){
			return CROSUtils.getTCPFlags((Integer)value);
		}else if(heading.endsWith("__ltotime")){
			return CROSUtils.getDateLong((Long)value);
		}else if(heading.endsWith("__itoappid")){
			return getAppIDDisplay((Integer)value);
		}else if(heading.endsWith("__itofwextcode")){
			// Firewall exit and event codes missing from the customer's maps are shown as
			// "Unknown:" plus the code, e.g. 42 gives "Unknown:42".
			return customerData.fwExitCodes.getOrDefault((Integer)value, "Unknown:"+(Integer)value);
		}else if(heading.endsWith("__itofwevent")){
			return customerData.fwEventCodes.getOrDefault((Integer)value, "Unknown:"+(Integer)value);
		}

		return value.toString();
	}

	/**
	 * -1 is the marker for an unset trigger; other ids missing from the table are shown with their
	 * number.
	 */
	public String getTriggerName(int triggerType){
		if(triggerType==-1){
			return "Not Set";
		}else if(ROS.triggertypesByID.containsKey(triggerType)){
			return ROS.triggertypesByID.get(triggerType);
		}else{
			return "Unknown Trigger:"+triggerType;
		}
	}
	public long getTCPTestPortTimeout(){
		return ros.tcpTestPortTimeout;
	}
	public int getTCPTestPortThreads(){
		return ros.tcpTestPortThreads;
	}
	public int getTCPTestDeviceThreads(){
		return ros.tcpTestDeviceThreads;
	}
	public String getTCPTestPorts(){
		return ros.tcpTestPorts;
	}
	public int getDeviceThreads(){
		return ros.devicethreads;
	}
	public int getInterfaceSNMPLimit(){
		return ros.snmpinterfacelimit;
	}
	/**
	 * Copies the trigger table entries into a list sorted by display name, leaving the table
	 * untouched.
	 */
	public List getTriggerTypes() {
		List<Map.Entry<Integer, String>> list = new LinkedList<Map.Entry<Integer, String>>(ROS.triggertypesByID.entrySet());
		Collections.sort(list, new Comparator<Map.Entry<Integer, String>>() {
			public int compare(Map.Entry<Integer, String> o1, Map.Entry<Integer, String> o2) {
				return (o1.getValue()).compareTo(o2.getValue());
			}
		});
		return list;
	}

	public long getStartTime() {
		return ros.startTime;
	}
	/**
	 * Integer division truncates: 5,400,000 ms gives "1".
	 */
	public String getDurationHours(long t) {
		return ""+t/3600000l;
	}
	public String getStartTimeH() {
		return CROSUtils.getDate(ros.startTime);
	}
	public String getUptime(){
		return CROSUtils.getTimeDiff(System.currentTimeMillis()-ros.startTime);
	}
	/**
	 * Keys become strings because JSON object keys are text; posture id 3 becomes key "3".
	 */
	public String getEventTypesJSON(){
		JSONObject ret= new JSONObject();
		for(Integer a:ROS.postureToString.keySet()){
			ret.put(a+"",ROS.postureToString.get(a));
		}
		return ret.toString();
		
	}
	public String getEventerTypesJSON(){
		return ROS.EventerTypesJSON.toString();
	}

	public long getSearchStarttime(){
		// The customer setting counts days, defaulting to 1; with "3" the start is now minus
		// 259,200,000 ms. A non-numeric setting throws NumberFormatException.
		return System.currentTimeMillis() - (86400000l * Integer.parseInt(getCustomerSetting("defaultSearchPeriod", "1")));
	}
	/**
	 * Returns the script body only for a script whose trigger type is 34; a missing id, another
	 * trigger type or any failure while parsing or looking up all give "" (failures are logged).
	 */
	public String getScriptable(Hashtable params,String path){
		if (params.containsKey("scriptid")) {
			try{
				CEventRunnerScript sc=customerData.eventRunnerManager.scripts.get(CROSUtils.getParamValueInt(params, "scriptid", -1));
				if(sc!=null && sc.triggerType==34){
						return sc.runnerScript;
				}
				return "";
			}catch(Exception ex){
				log.warn(ex,ex.fillInStackTrace());
				return "";
			}
		} else {
			return "";
		}
	}
	public CTimeWindow getTimeWindow(Hashtable params,String path){
		return new CTimeWindow(this,ros,params,path);
	}
	public CTimeWindow getTimeWindow(Hashtable params){
		return new CTimeWindow(this,ros,params);
	}

	/**
	 * Data access group id; 1 means access to every traffic group, negative ids select entries in
	 * ROS.dataAccessGroups, and dagid below 1 also changes the default landing page.
	 */
	public int dagid=0;
	/**
	 * The instance field initializers, including menuitems, run right after super(), so the menu
	 * built below is not overwritten by them.
	 */
	CUser(ROS ros, String email, String name,String password,  String salt, JSONObject settings,int type,int dagid){
		super(ros,settings);
		this.dagid=dagid;

		// ros must be assigned before buildMenuOptions, because hasRole reads
		// ros.reportingOnlyServer and ros.permissionsManager.
		this.ros=ros;
		this.email=email;
		this.name=name;
		this.password=password;
		this.salt=salt;
		this.type=type;
		buildMenuOptions();
		// Logs the email, since toString returns it.
		log.debug(this);
	}

	public String getTheme(){
		if(settings.has("theme")){
			return settings.getString("theme");
		}else{
			return "light-theme";
		}
	}

	/**
	 * A stored dashboard of "/" or "" falls back to the performance dashboard; with no stored
	 * value, users with dagid below 1 land on traffic groups and the rest on the performance
	 * dashboard.
	 */
	public String getDeaultReport(){
		if(settings.has("dashboard")){
			if(settings.getString("dashboard").equals("/") || settings.getString("dashboard").equals("")){
				return "/dashboard/performance/";
			}else{
				return settings.getString("dashboard");
			}
		}else{
			if(dagid<1){
				return "/trafficgroups/";
			}else{
				return "/dashboard/performance/";
			}			
		}
	}
	/**
	 * An empty searchValue prints "[]" without searching; a request without the key makes
	 * getString throw a JSONException.
	 */
	void search(PrintWriter p, JSONObject request,boolean searchForClusterOnly){
		JSONArray jsa = new JSONArray();
		if(!request.getString("searchValue").isEmpty()){
			ros.search(this,request,jsa,searchForClusterOnly);
		}
		p.print(jsa.toString());

	}
	void searchAttributes(PrintWriter p, JSONObject request,boolean searchForClusterOnly){
		JSONArray jsa=new JSONArray();
		if(!request.getString("searchValue").isEmpty()){
			ros.searchAttributes(this,request,jsa,searchForClusterOnly);	
		}

		p.print(jsa.toString());	
	}
	public String[][] getSummaryReports() {
		
		return CROSUtils.summaryReportDef;
	}
	public String[] getReportType(){
		return new String[]{"Table","Graph"};
	}
	public String[] getReportTypeTL(){
		return new String[]{"Table","Time Line"};
	}
	/**
	 * Copies every registered flowsec report and sorts the copy with ReportCFlowSecQueryCompare,
	 * so the shared map is not reordered.
	 */
	public CFlowSecQuery[] getFlowsecReports(){
		ArrayList<CFlowSecQuery> a=new ArrayList<CFlowSecQuery>();
		Iterator<CFlowSecQuery> it = CFLOWSecReporter.reports.values().iterator();
		while (it.hasNext()) {
			CFlowSecQuery report = it.next();
			a.add(report);
		}
		Collections.sort(a, new ReportCFlowSecQueryCompare());
		return a.toArray(new CFlowSecQuery[0]);		
	}

	/**
	 * Keeps only definitions with reportType 2, ordered by group and then by display name within a
	 * group.
	 */
	public CReportDefinition[] getForensicsReports(){
		ArrayList<CReportDefinition> a=new ArrayList<CReportDefinition>();

		Iterator<CReportDefinition> it = ros.reports.reports.values().iterator();
		while (it.hasNext()) {
			CReportDefinition report = it.next();
			if(report.reportType==2){
				a.add(report);
			}
		}
		Collections.sort(a, Comparator.comparing(CReportDefinitionBase::getGroup).thenComparing(CReportDefinitionBase::getDisplayName));

		return a.toArray(new CReportDefinition[0]);
	}

	/**
	 * Sorts this user's devices by their IP value; the LinkedHashMap keeps that sorted order for
	 * callers iterating the result.
	 */
	public Map getDevices(){
		List<Map.Entry<BigInteger, CDevice>> list = new LinkedList<Map.Entry<BigInteger, CDevice>>(ros.deviceManager.getDevices(this).entrySet());
		Collections.sort(list, new Comparator<Map.Entry<BigInteger, CDevice>>() {
			public int compare(Map.Entry<BigInteger, CDevice> o1, Map.Entry<BigInteger, CDevice> o2) {
				return (o1.getValue().getIP()).compareTo(o2.getValue().getIP());
			}
		});
		Map<BigInteger, CDevice> result = new LinkedHashMap<BigInteger, CDevice>();
		for (Map.Entry<BigInteger, CDevice> entry : list) {
			result.put(entry.getKey(), entry.getValue());
		}
		return result;

	}
	/**
	 * Linear scan over all customer devices, stopping at the first device that owns the address.
	 */
	public boolean isManagedInfrastructureDevice(String ip){
		BigInteger bip=CROSUtils.inet_atob(ip);
		for (Enumeration<CDevice> e = customerData.devices.elements(); e.hasMoreElements();) {
			CDevice d = e.nextElement();
			if(d.hasIP(bip)) {
				return true;
			}
		}
		return false;
	}
	public CDevice getDevice(Hashtable params){
		if (params.containsKey("device")) {
			return ros.deviceManager.getDevice(this, CROSUtils.getParamValue(params, "device", ""));
		} else if (params.containsKey("dif")) {
			return ros.deviceManager.getDevice(this, CROSUtils.getParamValue(params, "dif", "").split("_")[0]);
		} else if (params.containsKey("difin")) {
			return ros.deviceManager.getDevice(this, CROSUtils.getParamValue(params, "difin", "").split("_")[0]);
		} else if (params.containsKey("difout")) {
			return ros.deviceManager.getDevice(this, CROSUtils.getParamValue(params, "difout", "").split("_")[0]);
		}else{
			return null;
		}
	}

	public CInterface getInterface(Hashtable params){
		return ros.deviceManager.getInterface(this, CROSUtils.getParamValue(params, "dif", ""));
	}

	public String getTCPFlags(int id) {
		return CROSUtils.getTCPFlags(id);
	}

	public String toString(){
		return this.email;
	}

	public String getName() {
		return name;
	}
	public String getEmail() {
		return email;
	}
	/**
	 * Falls back to the email when the name is empty.
	 */
	public String getDisplayName(){
		if(this.name.length()>0){
			return this.name;
		}else{
			return this.email;
		}
	}

	public Hashtable getStats(){
		return ros.stats;
	}

	public CStatDatapoints getStats(String name){
		return ros.stats.get(name);
	}
	
	private static Logger log = Logger.getLogger("CUser");

	Vector<String[]> leftNavItems=new Vector<String[]>();


	/**
	 * Returns public saved reports plus those whose userid column equals this user's name field.
	 */
	public Vector getSavedReports() {
		return getDatabaseManager().getVectorFromDBprepared("select id,name,description,userid,created,filter,appliedfilter,public,source from savedreports where public=1 or userid=?", new Object[]{name});
	}


	public int getTCPSynportCountThreshold(){
		return ROS.portCountThreshold;
	}
	public int getTCPSynipAddressThreshold(){
		return ROS.ipAddressThreshold;
	}
	public int getThreadsPerReceiver(){
		return ROS.netflowThreadModder;
	}

	public int getSyslogThreadsPerReceiver(){
		return ROS.syslogThreadModder;
	}

	public long getDoTableRollup(){
		return ROS.doTableRollup;
	}

	public String getDoTableRollupTableSpace(){
		return ROS.doTableRollupTableSpace;
	}
	
	public long getDoTableRollupDays(){
		// Milliseconds to whole days, truncating: 604,800,000 gives 7.
		return ROS.doTableRollup/86400000;
	}
	
	/**
	 * Renders nav entries as HTML list items, skipping entries titled "Performance" or "reports";
	 * each entry is {path, title, icon class}. With a current path the matching entry is marked
	 * active, otherwise the first entry is.
	 */
	public Vector<String> leftNavItems(){
	
		Vector<String> ret = new Vector<String>();
		try {
			for (int i = 0; i < leftNavItems.size(); i++) {
				String[] d = leftNavItems.get(i);
				if (!(d[1].equals("Performance") || d[1].equals("reports"))) {
					// A path array of length 1 makes currentPath[1] throw; the catch below then
					// returns the items built so far.
					if (this.currentPath != null && this.currentPath.length != 0) {
						if (d[0].equalsIgnoreCase(this.currentPath[1])) {
							ret.add("<li class=\"active\"><a title=\""+d[1]+"\" href=\"/" + d[0] + "\"><span class='"+d[2]+"'></span></a></li>");
						} else {
							ret.add("<li><a title=\""+d[1]+"\" href=\"/" + d[0] + "\"><span class='"+d[2]+"'></span></a></li>");
						}
					} else {
						if (i == 0) {
							ret.add("<li class=\"active\"><a title=\""+d[1]+"\" href=\"/" + d[0] + "\"><span class='"+d[2]+"'></span></a></li>");
						} else {
							ret.add("<li><a title=\""+d[1]+"\" href=\"/" + d[0] + "\"><span class='"+d[2]+"'></span></a></li>");
						}
					}
				}
			}
		}catch(Exception e){
			log.warn(e,e.fillInStackTrace());
		}
		return ret;
	}
	/**
	 * The result depends only on the user's roles, not on which device is named; the String
	 * overload below behaves the same way.
	 */
	boolean canEditDevice(int device){
		return hasRole("Settings, Devices") || hasRole("Full Admin");
	}
	public boolean canEditSavedReports(){
		return  hasRole("Settings, Reporting") || hasRole("Full Admin");
	}
	public boolean canEditSQLReports(){
		return hasRole("editSQLReports") || hasRole("Full Admin");
	}

	boolean canEditDevice(String device){
		return hasRole("Settings, Devices") || hasRole("Full Admin");
	}
	/**
	 * Reads server start-up arguments, not the customer settings that getCustomerSetting reads.
	 */
	public String getSetting(String setting,String adefault){		
		
		if(ros.runningargs.containsKey(setting)){
			return ros.runningargs.get(setting);
		}else{
			return adefault;
		}
	}

	public String getCustomerSetting(String setting,String adefault){
		return customerData.getSettingSingle(setting,adefault);
	}
	
	/**
	 * Resets the nav list to the single Overview entry, so repeated calls do not accumulate
	 * entries.
	 */
	public void setup() {
		leftNavItems.clear();
		leftNavItems.add(new String[]{"overview/","Overview","bannericon glyphicon glyphicon-home"});
		log.debug("Getting permissions for "+this);
		
		log.debug("Getting permissions done for "+this);
	}

	
	public boolean checkPassword(String apassword) {
		return CPasswordHasher.checkSaltedPassword(apassword, salt, password);
	}

	/**
	 * The old password must verify before the new one is written; message severity 0 reports
	 * success and 2 reports the rejection.
	 */
	public CScreenMessage updatePassword(PrintWriter p, String oldpass, String newpass) {
		if (checkPassword(oldpass)) {
			log.warn(this+" changing password");
			ros.databaseManager.updatePassword(getEmail(), newpass);
			return new CScreenMessage("Password Changed", 0);
		} else {
			log.warn(this+" changing password");
			return new CScreenMessage("Old Password Incorrect", 2);
		}
	}
	public ConcurrentHashMap getServerSubnets(){
		return customerData.serverSubnets;
	}
	public CServerSubnets getServerSubnet(Hashtable params){
		if (params.containsKey("serversubnetid")) {
			return customerData.serverSubnets.get(CROSUtils.getParamValueLong(params, "serversubnetid", -1l));
		}else{
			return null;
		}
	}
	public ConcurrentHashMap getServers(){
		return ros.servers;
	}
	public CDatabaseManager getDatabaseManager() {
		return ros.databaseManager;
	}

	public String getDate(long date){
		return CROSUtils.getDate(date);
	}
	public String inet_btoa(BigInteger address) {
		return CROSUtils.inet_btoa(address);
	}
	public String longToMac(long mac) {
		return CROSUtils.longToMac(mac);
	}

	public String inet_btoa(BigDecimal address) {
		return CROSUtils.inet_btoa(address.toBigInteger());
	}
	
	public long[] getCapacityBands() {
		return CCapacityPlanning.thresholdBands;
	}

	public Hashtable<Integer, List> getDatabaseConnections() {
		log.debug("getDatabaseConnections");
		Hashtable<Integer, List> stats = new Hashtable<Integer, List>();
		ros.databaseManager.getDatabaseConnections(stats, this);
		return stats;
	}
	/**
	 * Lock details are gathered only on PostgreSQL; other databases get an empty table.
	 */
	public Hashtable<Integer, List> getDatabaseLocks() {
		log.debug("getDatabaseLocks");
		Hashtable<Integer, List> stats = new Hashtable<Integer, List>();
		if(ROS.isPostgres){
			ros.databaseManager.getDatabaseLocks(stats, this);
		}
		return stats;
	}	
	
	/**
	 * Memory figures are preformatted strings; "IPs" reads as "seen of allowed", and the IP window
	 * is whole seconds, e.g. 90,500 ms gives "90 Secs".
	 */
	public Hashtable<String, String> getMemoryStats() {
		log.debug("getMemoryStats");
		Hashtable<String, String> stats = new Hashtable<String, String>();
		Runtime r = Runtime.getRuntime();
		stats.put("Total", CROSUtils.toGMK(r.totalMemory()));
		stats.put("Max", CROSUtils.toGMK(r.maxMemory()));
		stats.put("Free", CROSUtils.toGMK(r.freeMemory()));
		stats.put("Used", CROSUtils.memoryUsed(r) + "");
		stats.put("Pct", CROSUtils.memoryUsedPCT(r) + "");
		stats.put("MACs", customerData.allMACs.size()+"");
		stats.put("Devices", customerData.devices.size()+"");
		stats.put("IPs", customerData.allIPs.size()+" of "+customerData.maxAllowedSeenIPs);
		stats.put("IP Window", (int)(customerData.getCheckCleanIPsDiff()/1000l)+" Secs");
		return stats;
	}

	public CIPAddress getIP(String ipAddress){
		return customerData.allIPs.get(CROSUtils.inet_atob(ipAddress));
	}
	public CMACAddress getMAC(String macAddress){
		return customerData.allMACs.get(CROSUtils.macToLong(macAddress));
	}
	/**
	 * Seen users are keyed by userid and domain joined with "___", e.g. "u1" and "corp" give
	 * "u1___corp".
	 */
	public CUserSeen getUserSeen(String  userid,String domain){
		return customerData.allUsers.get(userid+"___"+domain);
	}
	public CIPAddress getIP(BigInteger ipAddress){
		return customerData.allIPs.get(ipAddress);
	}
	public CMACAddress getMAC(long macAddress){
		return customerData.allMACs.get(macAddress);
	}

	public Hashtable<String, List> getTableStats() {
		log.debug("getTableStats");
		Hashtable<String, List> stats = new Hashtable<String, List>();
		ros.deviceManager.getTableStats(stats, this);
		return stats;
	}

	public JSONObject getTableStatsJSON(int count){
		return ros.deviceManager.getTableStatsJSON(this,count);
	}

	public  Hashtable<Integer, String> getSettingsHash(String key) {
		return ros.getCustomer(getCustomerID()).getSettingsHash(key);
	}
	public long getBlackListLastUpdate(){
		return customerData.ros.getBlackListLastUpdate();
	}
	public CCustomerData getCustomerData(){
		return ros.getCustomer(getCustomerID());
	}

	/**
	 * The id arrives as text; non-numeric input throws NumberFormatException.
	 */
	public CProfileBase getFlowObject(String id) {
		int thisid = Integer.parseInt(id);
		return customerData.flowObjects.get(thisid);
	}


	public Vector<CDefinedApplication> getDefinedApplications() {

		return customerData.definedApplications;
	}
	/**
	 * Without the "Settings, Users" role an empty Vector is returned, so pages show no users
	 * instead of failing.
	 */
	public Vector getUsers() {
		if(hasRole("Settings, Users")) {
			return ros.databaseManager.getVectorFromDBprepared("select name,email,status,settings from users", null);
		}else {
			return new Vector();
		}
	}
	
	/**
	 * Uses an exact string match on the stored permissions, unlike hasRole, which delegates
	 * matching to the permissions manager.
	 */
	public boolean getUserHasPermissions(String email,String permission) {
		JSONArray jsa=getUserPermissions(email);
		return JSONArrayHas(jsa,permission);
	}

	public Vector getDeviceList() {
		Vector v= ros.databaseManager.getVectorFromDBprepared("select (select value from serverparams  where serverparams.key='serverid') as serverid, devices.uniquedeviceid,devices.device,interfaces,display,sysname,snmpstate,flowspers,flows,arps,cams,lldps,storedmb,statssaved,sysdescr from devices",new Object[]{} );
		
		return v;

	}
	
	/**
	 * Each row comes back as an Object[]; column 0 holds the settings JSON text, and only the
	 * first row is read. Callers without the users role, unknown emails and settings lacking
	 * "permissions" all get an empty array.
	 */
	public JSONArray getUserPermissions(String email) {
		if(hasRole("Settings, Users")) {
			Vector v = ros.databaseManager.getVectorFromDBprepared("select settings from users where email=?", new Object[] { email });
			if(v.size()>0) {
				JSONObject jso=new JSONObject(((String)(((Object[])v.get(0))[0])));
				if(jso.has("permissions")) {
					return jso.getJSONArray("permissions");
				}
			}	
		}
		return new JSONArray();
	}
	
	/**
	 * The current user's own theme setting takes precedence over the looked-up user's stored
	 * theme.
	 */
	public String getUserTheme(String email) {
		if(settings.has("theme")){
			return settings.getString("theme");
		}else{
			Vector v = ros.databaseManager.getVectorFromDBprepared("select settings from users where email=?", new Object[] { email });
			if(v.size()>0) {
				JSONObject jso=new JSONObject(((String)(((Object[])v.get(0))[0])));
				if(jso.has("theme")) {
					return jso.getString("theme");
				}
			}
		}
		return "light-theme";		
	}
	
	public int getDataAccessGroup() {
		return dagid;
	}
	
	/**
	 * Returns 0 when no row matches the email.
	 */
	public int getDataAccessGroup(String email) {
			Vector v = ros.databaseManager.getVectorFromDBprepared("select dagid from users where email=?", new Object[] { email });
			if(v.size()>0) {
				
				return ((Integer)(((Object[])v.get(0))[0])).intValue();
			}
		return 0;		
	}	
	
	/**
	 * Returns "/" when the user has no row or no dashboard setting; getDeaultReport maps "/" to
	 * the performance dashboard.
	 */
	public String getUserDefaultReport(String email) {
		Vector v = ros.databaseManager.getVectorFromDBprepared("select settings from users where email=?", new Object[] { email });
		if(v.size()>0) {
			JSONObject jso=new JSONObject(((String)(((Object[])v.get(0))[0])));
			if(jso.has("dashboard")) {
				return jso.getString("dashboard");
			}
		}
		return "/";		
	}
	
	public Vector  getUser(String email) {
		if(hasRole("Settings, Users")) {
			return ros.databaseManager.getVectorFromDBprepared("select name,email,status from users where email=?", new Object[] { email });
		}else {
			return new Vector();
		}
	}
	
	/**
	 * Linear search of the customer's applications by numeric id; null when none matches, and
	 * non-numeric text throws.
	 */
	public CDefinedApplication  getDefinedApplication(String id) {
		int thisid = Integer.parseInt(id);
		for(CDefinedApplication p:customerData.definedApplications){
			if(p.id==thisid){
				return p;
			}
		}
		return null;
	}	
	public String getProtocolPortString(int value){
		return CROSUtils.getProtocolPortString(value);
	}
	public int[] getProtocolPortInts(int value){
		return CROSUtils.getProtocolPortInts(value);
	}
	public long getEventstorageduration() {
		return CDatabaseManager.allowedOldestEvents;
	}
	
	public long getarpstorageduration() {
		return CDatabaseManager.arpstorageduration;
	}
	public long getcamstorageduration() {
		return CDatabaseManager.camstorageduration;
	}
	public long getsummaryeventsstorageduration() {
		return CDatabaseManager.summaryeventsstorageduration;
	}
	public long getsummaryinterfacesstorageduration(){
		return CDatabaseManager.summaryinterfacesstorageduration;
	}
	public String getAppIDDisplay(Integer integer) {
		return ros.getCustomer(getCustomerID()).getApplicationName(integer);
	}
	/**
	 * Request parameters map names to String arrays; only the first value is returned.
	 */
	public String getParamValue(Hashtable params,String field,String adefault){
		if(params.containsKey(field)) {
			return ((String[])(params.get(field)))[0] ;
		}else {
			return adefault;
		}
	}
	public int getParamValueInt(Hashtable params,String field,int adefault){
		return CROSUtils.getParamValueInt(params, field, adefault);
	}

	/**
	 * Copies the event filter parameters that are present into JSON; start and end times come from
	 * the parsed time window rather than the raw text. A "limit" that is missing or unparsable
	 * falls back to 10,000,000, depending on how getParamValueInt handles bad input.
	 */
	public JSONObject getEventFilterJSON(Hashtable params) {
		CTimeWindow tw=new CTimeWindow(this,ros,params);
		JSONObject jso= new JSONObject();
		if(params.containsKey("starttime")) {
			jso.put("starttime",tw.starttime);
		}
		if(params.containsKey("endtime")) {
			jso.put("endtime",tw.endtime);
		}
		if(params.containsKey("device")) {
			jso.put("device",CROSUtils.getParamValue(params, "device",""));
		}
		if(params.containsKey("eventtype")) {
			jso.put("eventtype",CROSUtils.getParamValue(params, "eventtype",""));
		}
		if(params.containsKey("eventsrctype")) {
			jso.put("eventsrctype",CROSUtils.getParamValue(params, "eventsrctype",""));
		}
		if(params.containsKey("eventsrc")) {
			jso.put("eventsrc",CROSUtils.getParamValue(params, "eventsrc",""));
		}
		if(params.containsKey("category")) {
			jso.put("category",CROSUtils.getParamValue(params, "category",""));
		}
		if(params.containsKey("target")) {
			jso.put("target",CROSUtils.getParamValue(params, "target",""));
		}
		if(params.containsKey("reportName")) {
			jso.put("reportName",CROSUtils.getParamValue(params, "reportName",""));
		}
		if(params.containsKey("minwindow")) {
			jso.put("minwindow",CROSUtils.getParamValue(params, "minwindow",""));
		}
		if(params.containsKey("limit")) {
			jso.put("limit",CROSUtils.getParamValueInt(params, "limit",10000000));
		}
		
		// Every key starting with "secflowfield" is copied with all its values as a JSON array, so
		// repeated filters survive.
		Enumeration<String> e = params.keys();
		while(e.hasMoreElements()){
			String k=e.nextElement();
			if(k.startsWith("secflowfield")) {
				if(params.containsKey(k)){
					String[] s =(String[]) params.get(k) ;
					jso.put(k,new JSONArray(s));
				}
			}
		}
		return jso;
		
	}

	public ROS getRos() {
		return ros;
	}
	/**
	 * reportSource "arp" selects type-3 definitions and "cam" type-4; any other source returns an
	 * empty array.
	 */
	public CReportDefinition[] getReports(Hashtable params){
		
		ArrayList<CReportDefinition> a=new ArrayList<CReportDefinition>();

		Iterator<CReportDefinition> it = ros.reports.reports.values().iterator();
		if(CROSUtils.getParamValue(params, "reportSource","").equals("arp")){
			while (it.hasNext()) {
				CReportDefinition report = it.next();
				if(report.reportType==3){
					a.add(report);
				}
			}
		}else if(CROSUtils.getParamValue(params, "reportSource","").equals("cam")){
			while (it.hasNext()) {
				CReportDefinition report = it.next();
				if(report.reportType==4){
					a.add(report);
				}
			}
		}
		Collections.sort(a, new ReportDefitintionCompare());

		return a.toArray(new CReportDefinition[0]);
	}
	public String populatePagelink(Hashtable<String,String[]> params){
		StringBuilder sb=new StringBuilder();
		if(CROSUtils.getParamValue(params, "reportSource","").equals("arp")){
			sb.append("/tables/reports/?");
		}else if(params.containsKey("sourcetype") && params.get("sourcetype")[0].equals("flowsec")){
			sb.append("/flowsecdb/?");
		}else{
			sb.append("/forensics/?");
		}
		for(String s:params.keySet().toArray(new String[0])) {

			for(String e:params.get(s)) {
				sb.append(encodeQueryComponent(s)+"="+encodeQueryComponent(e)+"&");
			}
		}
		return sb.toString();	
	}

	/**
	 * UTF-8 is a charset every Java platform must support, so the exception branch is not reached
	 * in practice; URLEncoder turns spaces into "+".
	 */
	private static String encodeQueryComponent(String value) {
		try {
			return URLEncoder.encode(value, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}
	
	public String getArchiveLocation() {
		return ROS.archiveLocation;
	}
	
	
	public ConcurrentHashMap<String, CGigastor> getGigastors() {
		return ros.gigastors;
	}
	public boolean getArchiveEnabledNetflow() {
		return ROS.archiveEnabledNetflow;
	}
	/**
	 * Times are added only when the window reports hasTime; the remaining parameters are copied by
	 * populateJSONRequest.
	 */
	public JSONObject getFilterJSON(Hashtable params) {
		CTimeWindow tw=new CTimeWindow(this,ros,params);
		JSONObject jso= new JSONObject();
		if(tw.hasTime) {
			jso.put("starttime",tw.starttime).put("endtime",tw.endtime);
		}
		CROSUtils.populateJSONRequest(jso,params);
		return jso;
	}
	/**
	 * Returns the list's query text, or "" when the id is unknown or building the query throws, so
	 * callers can append the result to a WHERE clause unconditionally.
	 */
	public String addInterfaceListWhereClause(int id) {
		try{
			log.debug("interfaceList:"+id);
			if(customerData.interfaceLists.containsKey(id)) {
				log.warn(customerData.interfaceLists.get(id).query());
				return customerData.interfaceLists.get(id).query();
			}
		}catch(Exception e) {
			log.warn(e,e.fillInStackTrace());
		}
		log.warn("Couldn't find list");
		return "";
	}
	public Hashtable getPortalUsers() {
		if(hasRole("Settings, Users")) {
			return ros.portalusers;
		}else {
			return new Hashtable();
		}
	}

	public CTrafficGroup findTrafficGroup(CDevice d, CInterfaceIP inip) {
		return ROS.masterTrafficGroups.findTrafficGroup(d, inip);
	}

	// Escapes request-supplied text before it is written into HTML markup
	private static String escapeHtml(String value) {
		if (value == null) {
			return null;
		}
		StringBuilder out = new StringBuilder(value.length());
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			switch (c) {
			case '&':
				out.append("&amp;");
				break;
			case '<':
				out.append("&lt;");
				break;
			case '>':
				out.append("&gt;");
				break;
			case '"':
				out.append("&quot;");
				break;
			case '\'':
				out.append("&#39;");
				break;
			default:
				out.append(c);
			}
		}
		return out.toString();
	}

	/**
	 * Rebuilds the filter form from request parameters: whitelisted keys become labelled filter
	 * items with hidden inputs and a delete icon, and special keys get their own rendering. Within
	 * each key, duplicate values are emitted once, tracked through the found set.
	 */
	public String populateSubmissionForm(Hashtable<String, String[]> params) {
		StringBuilder sb = new StringBuilder();
		for (String s : params.keySet().toArray(new String[0])) {
			log.debug(s);
			if (s.equals("srcadd") || s.equals("ip") || s.equals("srcport") || s.equals("port") || s.equals("dstadd") || s.equals("device") || s.equals("dstport")
					|| s.equals("add") || s.equals("srcmac") || s.equals("dstmac") || s.equals("mac") || s.equals("proto") || s.equals("dstas") || s.equals("srcas") || s.equals("as")
					|| s.equals("engineid") || s.equals("byteslt") || s.equals("byteseq") || s.equals("bytesgt") || s.equals("pktslt") || s.equals("pktseq") || s.equals("pktsgt")
					|| s.equals("tos") || s.equals("dscp") || s.equals("precedence") || s.startsWith("secflowfieldcategory") || s.startsWith("secflowfieldseverity")
					|| s.startsWith("secflowfieldtarget") || s.startsWith("secflowfieldeventsrc") || s.startsWith("secflowfieldeventtype") || s.startsWith("secflowfielddatasource")
					|| s.equals("nexthop") || s.equals("subnet") || s.equals("srcsubnet") || s.equals("dstsubnet") || s.equals("srcsubneta") || s.equals("srcsubnetb")
					|| s.equals("srcsubnetc") || s.equals("dstsubneta") || s.equals("dstsubnetb") || s.equals("dstsubnetc") || s.equals("difin") || s.equals("dif") || s.equals("dvlan")
					|| s.equals("vlan") || s.equals("difout") || s.equals("flags") || s.equals("userid") || s.equals("userdomain") || s.equals("domain") || s.equals("fwevent")
					|| s.equals("parentPage") || s.equals("fwextcode") || s.equals("mac") || s.equals("postureid") || s.equals("spare") || s.equals("url") || s.equals("flags")
					|| s.equals("appid") || s.equals("eventtype") || s.equals("category1111") || s.equals("target") || s.equals("severity") || s.equals("eventsrctype")
					|| s.equals("eventsrc")) {
				// parentPage is carried only as a hidden input, so it gets no label or wrapping
				// div.
				if (!s.equals("parentPage")) {
					sb.append("<div class='submissionField'><label style='padding-bottom: 1px !important;padding-top: 1px !important;' class='p-2'>" + CReports.getHeadingDisplay(s) + ":</label>");
				}
				HashSet<String> found=new HashSet<String>();
				for (String v : params.get(s)) {
					if(!found.contains(v)) {
						log.debug(s + " " + v);
						if (s.equals("parentPage")) {
							sb.append("<input type='hidden' name='" + s + "' value='" + escapeHtml(v) + "'>");
						} else {
							// Element ids combine hash codes of the key and value, so equal pairs
							// get equal ids; hash codes may be negative.
							String id = "id" + s.hashCode() + "_" + v.hashCode();
							sb.append("<div class='filter-item'><span class='dynamicFormElementText'>" + escapeHtml(getDisplayName(s,v)) + "</span><span id='" + id + "'></span>" + "<input type='hidden' name='" + s + "' value='"
									+ escapeHtml(v) + "'><span class='delete-icon' title='Remove this filter' onclick='deleteFilter(this)'></span></div>");
						}
						found.add(v);
					}else {
						log.debug("skipping:"+s + " " + v);
					}
				}
				if (!s.equals("parentPage")) {
					sb.append("</div>");
				}
			}
			if(s.equals("sourcetype")) {
				sb.append("<input type ='hidden' name='sourcetype' value='"+escapeHtml(params.get(s)[0])+"'>");
			}
			// Source and destination application filters are both submitted under the name
			// "appid".
			if (s.equals("srcappid")) {
				sb.append("<div class='submissionField'><label class='p-2'>" + CReports.getHeadingDisplay("appid") + ":</label>");
				HashSet<String> found=new HashSet<String>();
				for (String v : params.get("srcappid")) {	
					if(!found.contains(v)) {
						String id = "id" + s.hashCode() + "_" + v.hashCode();
						sb.append("<div class='filter-item'><span class='dynamicFormElementText'>" + escapeHtml(getDisplayName("appid", v)) + "</span><span id='" + id + "'></span>"
								+ "<input type='hidden' name='appid' value='" + escapeHtml(v) + "'><span class='delete-icon' title='Remove this filter' onclick='deleteFilter(this)'></span></div>");
						found.add(v);
					}
				}
				sb.append("</div>");

			}

			// Traffic group values are resolved to an id and a name for display, while the
			// submitted value stays the original text.
			if (s.equals("tgsrc") || s.equals("tgdst") || s.equals("tg") || s.equals("tgid")) {
				HashSet<String> found=new HashSet<String>();
				sb.append("<div class='submissionField'><label class='p-2'>" + CReports.getHeadingDisplay(s) + ":</label>");
				for (String v : params.get(s)) {
					if(!found.contains(v)) {
						int tid = ROS.masterTrafficGroups.getTrafficGroupID(v);
						String tname = ROS.masterTrafficGroups.getTrafficGroupName(ROS.masterTrafficGroups.getTrafficGroupID(v));
						String id = "id" + s.hashCode() + "_" + tid;
						sb.append("<div class='filter-item'><span class='dynamicFormElementText'>" + escapeHtml(tname) + "</span><span id='" + id + "'></span>" + "<input type ='hidden' name='" + s + "' value='"
								+ escapeHtml(v) + "'><span class='delete-icon' title='Remove this filter' onclick='deleteFilter(this)'></span></div>");
						found.add(v);
					}
				}
				sb.append("</div>");
			}
			// A pair "A-->B" is split into separate tgsrc and tgdst filters; any value that does
			// not split into exactly two parts is logged and skipped.
			if (s.equals("tgpair")) {
				HashSet<String> found=new HashSet<String>();
				for (String v : params.get(s)) {
					if(!found.contains(v)) {
						String[] d = v.split("-->");
						if (d.length == 2) {
							sb.append("<div class='submissionField'><label class='p-2'>" + CReports.getHeadingDisplay("tgsrc") + ":</label>");
							sb.append("<div class='filter-item'><span class='dynamicFormElementText'>" + escapeHtml(d[0]) + "</span><span id='" + s + "_" + d[0].hashCode() + "'></span>"
									+ "<input type ='hidden' name='tgsrc' value='" + d[0].hashCode() + "'><span class='delete-icon' title='Remove this filter' onclick='deleteFilter(this)'></span></div>");
							sb.append("</div>");
							sb.append("<div class='submissionField'><label>" + CReports.getHeadingDisplay("tgdst") + ":</label>");
							sb.append("<div class='filter-item'><span class='dynamicFormElementText'>" + escapeHtml(d[1]) + "</span><span id='" + s + "_" + d[1].hashCode() + "'></span>"
									+ "<input type ='hidden' name='tgdst' value='" + d[1].hashCode() + "'><span class='delete-icon' title='Remove this filter' onclick='deleteFilter(this)'></span></div>");
							sb.append("</div>");
						} else {
							log.warn("Not a valid traffic group pair " + v);
						}
						found.add(v);
					}
				}
			}
			

			if (s.equals("direction")) {
				sb.append("<div class='submissionField'><label class='p-2'>Direction:</label>");
				HashSet<String> found=new HashSet<String>();
				for (String v : params.get("direction")) {
					if(!found.contains(v)) {
						String id = "id" + s.hashCode() + "_" + v.hashCode();
						// "0" shows as Ingress and any other number as Egress; non-numeric text
						// throws NumberFormatException.
						sb.append("<div class='filter-item'><span class='dynamicFormElementText'>" + (Integer.parseInt(v) == 0 ? "Ingress" : "Egress") + "</span><span id='" + id
								+ "'></span>" + "<input type ='hidden' name='direction' value='" + escapeHtml(v)
								+ "'><span class='delete-icon' title='Remove this filter' onclick='deleteFilter(this)'></span></div>");
						found.add(v);
					}
				}
				sb.append("</div>");

			}
			

			if (s.equals("dstappid")) {
				sb.append("<div class='submissionField'><label class='p-2'>" + CReports.getHeadingDisplay("appid") + ":</label>");
				HashSet<String> found=new HashSet<String>();
				for (String v : params.get("dstappid")) {
					if(!found.contains(v)) {
						String id = "id" + s.hashCode() + "_" + v.hashCode();
						sb.append("<div class='filter-item'><span class='dynamicFormElementText'>" + escapeHtml(getDisplayName("appid", v)) + "</span><span id='" + id + "'></span>"
								+ "<input type ='hidden' name='appid' value='" + escapeHtml(v) + "'><span class='delete-icon' title='Remove this filter' onclick='deleteFilter(this)'></span></div>");
						found.add(v);
					}
				}
				sb.append("</div>");
			}


			if ( s.equals("fieldtype") || s.equals("key")) {
				sb.append("<input type='hidden' name='"+s+"' id='" + s + "' value='" + escapeHtml(CROSUtils.getParamValue(params, s, "")) + "'>");
			}

		}
		// sortby and sourcetype are appended after the loop so they appear once at the end of the
		// form.
		if (params.containsKey("sortby")) {
			sb.append("<input type='hidden' name='sortby' id='sortby' value='" + escapeHtml(CROSUtils.getParamValue(params, "sortby", "")) + "'>");
		}
		if (params.containsKey("sourcetype")) {
			sb.append("<input type='hidden' name='sourcetype' id='sourcetype' value='" + escapeHtml(CROSUtils.getParamValue(params, "sourcetype", "")) + "'>");
		}
		return sb.toString();
	}
	private String getDisplayName(String type, String v) {
		return ros.prettyValue(type,v);
	}
	public String getDeviceNameDisplay(BigInteger ip) {
		return ros.deviceManager.getDeviceNameDisplay(ip, customerid);
	}

	public CDevice getDevice(BigInteger ip) {
		return ros.deviceManager.getDevice(customerid,ip,0);
	}

	public CDevice getDevice(String ip) {
		return ros.deviceManager.getDevice(customerid,CROSUtils.inet_atob(ip),0);
	}

	public long getForensicsStartWindow(long t, long window) {
		return t-window;
	}
	public int getForensicsCacheSize() {
		return CDatabaseManager.allowedCacheSize;
	}
	public int getForensicsCacheAge() {
		return CDatabaseManager.allowedCacheAge;
	}
	public String getForensicsIndexes() {
		return ros.forensicsIndexs;
	}
	public int getForensicsAllowedSavedTableSize() {
		return CDatabaseManager.allowedSavedTableSize;
	}
	public int getForensicsNamedTablePartitions() {
		return CDatabaseManager.namedTablePartitions;
	}
	public long getFlowSecDuration() {
		return CDatabaseManager.flowsecduration;
	}
	public long getForensicsEndWindow(long t, long window) {
		return t+window;
	}
	public String getInterfaceNameDisplay(BigInteger dev, String ifindex, boolean withDevice) {
		return getInterfaceNameDisplay(CROSUtils.inet_btoa(dev)+"_"+ifindex,withDevice);
	}

	public String getInterfaceNameDisplay(String dev, String ifindex, boolean withDevice) {
		return getInterfaceNameDisplay(dev+"_"+ifindex,withDevice);
	}
	public String getInterfaceNameDisplay(String dev, int ifindex, boolean withDevice) {
		return getInterfaceNameDisplay(dev+"_"+ifindex,withDevice);
	}
	/**
	 * An empty id returns "" without calling the device manager.
	 */
	public String getInterfaceNameDisplay(String interfaceid,boolean withDevice) {
		if (interfaceid.length() > 0) {
			return ros.deviceManager.getInterfaceNameDisplay(interfaceid, customerid,withDevice);
		} else {
			return "";
		}
	}
	public String getVLANNameDisplay(String interfaceid,boolean withDevice){
		if (interfaceid.length() > 0) {
			return  ros.deviceManager.getVLANNameDisplay(interfaceid, customerid,withDevice);
		} else {
			return "";
		}
	}
	/**
	 * The TreeSet returns the protocol numbers in ascending order.
	 */
	public SortedSet<Integer> getProtocolIDKeys() {
	    SortedSet<Integer> keys = new TreeSet <Integer>(CROSUtils.protocolNames.keySet());
	    return keys;
	}
	/**
	 * Streams the entries sorted by name into a LinkedHashMap so iteration follows that order; the
	 * merge function only matters on duplicate keys, which entries from one map do not produce.
	 */
	public Map getProtocolNames(){
		Map<Integer, String> sortedMap = CROSUtils.protocolNames.entrySet().stream().sorted(Map.Entry.<Integer, String>comparingByValue())
				.collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue,(e1,e2) -> e1, LinkedHashMap::new));
		return sortedMap;
	}
	
	/**
	 * Unnamed protocol numbers are shown as the number itself, e.g. 250 gives "250" if absent from
	 * the table.
	 */
	public String getProtocolName(int id){
		if(CROSUtils.protocolNames.containsKey(id)){
			return CROSUtils.protocolNames.get(id);
		}else{
			return id+"";
		}
	}

	public String showAttribs(CIPAddress ip) {
		StringBuilder sb = new StringBuilder();
		showAttribs(sb, ip.attribs);
		return sb.toString();
	}

	/**
	 * Writes one table row per attribute (category, value); values are inserted without escaping.
	 */
	public void showAttribs(StringBuilder sb, CAttribs[] attribs) {
		sb.append("<table>");
		// an address without attributes has none (null)
		for (CAttribs attrib : attribs == null ? new CAttribs[0] : attribs) {
			sb.append("<tr><td>" + attrib.category + "</td><td>" + attrib.value + "</td></tr>");
		}
		sb.append("</table>");
	}
	public ConcurrentHashMap<Integer, ConcurrentHashMap<Integer, CAttribCategory>> getCategories(){
		return customerData.getCategories();
	}
	public String getCOSDisplay(Integer integer,int type) {
		return customerData.getCOS(integer,type);
	}

	public ConcurrentHashMap<Integer, String> getCosNames() {
		return customerData.cosNames;
	}
	
	public ConcurrentHashMap<Integer, String> getPrecedenceNames() {
		return customerData.precedenceNames;
	}

	
	public ConcurrentHashMap<Integer, String> getDSCPNames() {
		return customerData.dscpNames;
	}
	
	/**
	 * Ascending key order gives a stable order for select lists; getCOSKeys does the same for
	 * class-of-service names.
	 */
	public Integer[] getDSCPKeys(){
		Integer[] k=customerData.dscpNames.keySet().toArray(new Integer[0]);
		Arrays.sort(k);
		return k;
	}
	public Integer[] getCOSKeys(){
		Integer[] k=customerData.cosNames.keySet().toArray(new Integer[0]);
		Arrays.sort(k);
		return k;	
	}
	
	public boolean isBlackListSubscribed(String url) {
		if(ros.subscriptedBlacklists.containsKey(url)) {
			return true;
		}else {
			return false;
		}
	}
	/**
	 * ruleType 1 uses the user field lists, any other value the session lists; each field becomes
	 * {'key':..,'value':..}, comma-separated inside brackets. The single quotes make it a
	 * JavaScript literal rather than strict JSON, and the display array must be at least as long
	 * as the field array.
	 */
	public String showSyslogFieldSelect(int ruleType,Hashtable params) {
		StringBuilder sb=new StringBuilder("[");
		String[] fields=CCustomerData.fields_session;

		String[] fields_display=CCustomerData.fields_session_display;
		if(ruleType==1) {
			fields=CCustomerData.fields_user;
			fields_display=CCustomerData.fields_user_display;
		}
		for(int i=0;i<fields.length;i++) {
			sb.append("{'key':'"+fields[i]+"','value':'"+fields_display[i]+"'}");
			if(i<fields.length-1){
				sb.append(",");
			}
		}
		sb.append("]");
		return sb.toString();
	}

	public static String[] getFields_user() {
		return CCustomerData.fields_user;
	}
	public static String[] getFields_user_display(){
		return CCustomerData.fields_user_display;
	}
	public static String[] getFields_session(){
		return CCustomerData.fields_session;
	}
	public static String[] getFields_session_display(){
		return CCustomerData.fields_session_display;
	}

	/**
	 * A permission type first has to pass the server-type block list; then it is granted if any
	 * stored permission matches it by the permissions manager's rule. Settings without
	 * "permissions" grant nothing.
	 */
	public boolean hasRole(String permissionType){
		if(allowedForServerType(permissionType)) {
			if (settings.has("permissions")) {
				JSONArray jsa = settings.getJSONArray("permissions");
				for (int i = 0; i < jsa.length(); i++) {
					if(ros.permissionsManager.matched(jsa.getString(i), permissionType)){
						return true;
					}
				}
			}
		}
		return false;
	}
	boolean JSONArrayHas(JSONArray jsa,String value) {
		
		for (int i = 0; i < jsa.length(); i++) {
			if (jsa.getString(i).equals(value)) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Regular expressions matched against the whole permission type by String.matches; "Profiling"
	 * and "Profiling, Stats" both match "Profiling.*". The "" entry matches only the empty type,
	 * so hasRole("") is false on a reporting-only server.
	 */
	public static String[] notAllowedInReportingOnly={"Profiling.*","First Packet Response.*","Syn Forensics.*","Alerting.*","Attributes.*","Lists.*","Event Scripts.*","GEOIP.*","Infrastructure Devices.*","Receivers.*","Syslog Parsers.*","Reports, System Wide Reports",
		"Reports, Device Connections","","Reports, Syn Forensics Reports","Settings, Receivers","Settings, Syslog Parsers","Settings, First Packet Response","Settings, Profiling",
		"Settings, Profiling Exceptions","Settings, Attributes","Settings, Black/White Lists","Settings, GEOIP","Settings, Alerting"};
	
	/**
	 * On a full server only types beginning with "MultiServer" are blocked, so "Settings,
	 * MultiServer" still passes this step.
	 */
	private boolean allowedForServerType(String permissionType) {
		if(ros.reportingOnlyServer) {
			for(String s:notAllowedInReportingOnly) {
				if(permissionType.matches(s)) {
					return false;
				}
			}
		}else{
			if(permissionType.matches("MultiServer.*")) {
				return false;
			}
		}
		return true;
	}
	
	/**
	 * Menus are computed once from the current permissions; after settings change, this must be
	 * called again for toJSON to reflect them.
	 */
	public void buildMenuOptions(){
		this.menuitems=getMenuItems();
	}
	
	public JSONArray menuitems=new JSONArray();
	/**
	 * Returns the cached menuitems instead of rebuilding them; permissions are copied only when
	 * the settings contain them.
	 */
	public JSONObject toJSON() {
		JSONObject data = new JSONObject();
		data.put("name", this.name);
		data.put("userid", this.email);
		if(settings.has("permissions")) {
			data.put("permissions",settings.getJSONArray("permissions"));		
		}
		data.put("menuItems",menuitems);
		return data;
	}
	/**
	 * Returns an empty array without the "Profiling" role; each entry carries an empty menuItems
	 * array as a leaf.
	 */
	public  JSONArray getProflingMenuItems(){
		JSONArray menuOptions=new JSONArray();

		if(hasRole("Profiling")) {
			menuOptions.put((new JSONObject()).put("display","Realtime Overview").put("title","Realtime Profling Overview").put("href","/profiling/stats/").put("menuItems",new JSONArray()));
			menuOptions.put((new JSONObject()).put("display","Dashboard").put("title","Profling Dashboard").put("href","/profiling/dashboard/").put("menuItems",new JSONArray()));
			menuOptions.put((new JSONObject()).put("display","Profile Configuration").put("title","Configuration").put("href","/profiling/").put("menuItems",new JSONArray()));
			menuOptions.put((new JSONObject()).put("display","Traffic Group Configuration").put("href","/trafficgroups/configuration/").put("menuItems",new JSONArray()));
		}
		return menuOptions;
	}

	/**
	 * The running, complete and failed query entries are always present; the others depend on
	 * their roles.
	 */
	public  JSONArray getReportsMenuItems(){
		JSONArray menuOptions=new JSONArray();
		menuOptions.put((new JSONObject()).put("display","My Current Queries").put("href","/reports/menu/My Running Queries/"));
		menuOptions.put((new JSONObject()).put("display","My Complete Queries").put("href","/reports/menu/My Complete Queries/"));
		if(hasRole("Reports, All Complete Queries")) {
			menuOptions.put((new JSONObject()).put("display","All Complete Queries").put("href","/reports/menu/All Complete Queries/"));
		}
		if(hasRole("Reports, DB Queries")) {
			menuOptions.put((new JSONObject()).put("display","DB Queries").put("href","/reports/menu/DB Queries/"));
		}
		menuOptions.put((new JSONObject()).put("display","Failed Queries").put("href","/reports/menu/Failed Queries/"));
		if(hasRole("Reports, First Packet Response")) {
			menuOptions.put((new JSONObject()).put("display","First Packet Response").put("href","/reports/menu/fpr/servers/"));
		}

		if(hasRole("Reports, Saved Reports")) {
			menuOptions.put((new JSONObject()).put("display","Saved Reports").put("href","/reports/menu/Saved Reports/"));
		}
		if(hasRole("Reports, System Wide Reports")) {
			menuOptions.put((new JSONObject()).put("display","System Wide Reports").put("href","/reports/menu/System Wide Reports/"));
		}

		if(hasRole("Reports, SQL Reports")) {
			menuOptions.put((new JSONObject()).put("display","SQL Reports").put("href","/reports/menu/SQL Reports/"));
		}

		if(hasRole("Settings, Users")) {
			menuOptions.put((new JSONObject()).put("display","User Events").put("href","/reports/menu/User Events/"));
		}
		
		return menuOptions;
	}
	
	/**
	 * Licenses is always listed; each other entry needs the matching "Settings, ..." role.
	 */
	public  JSONArray getSettingsMenuItems(){
		JSONArray menuOptions=new JSONArray();
		if(hasRole("Settings, Alerting")) {
			menuOptions.put((new JSONObject()).put("display","Alerting").put("href","/settings/menu/Alerting/"));
		}
		if(hasRole("Settings, Attributes")) {
			menuOptions.put((new JSONObject()).put("display","Attributes").put("href","/settings/menu/Attributes/"));
		}
		if(hasRole("Settings, Black/White Lists")) {
			menuOptions.put((new JSONObject()).put("display","Black/White Lists").put("href","/settings/menu/Lists/"));
		}
		if(hasRole("Settings, Event Scripts")) {
			menuOptions.put((new JSONObject()).put("display","Event Scripts").put("href","/settings/menu/Event Scripts/"));
		}
		if(hasRole("Settings, First Packet Response")) {
			menuOptions.put((new JSONObject()).put("display","First Packet Response").put("href","/fpr/"));
		}
		
		if(hasRole("Settings, GEOIP")) {
			menuOptions.put((new JSONObject()).put("display","GEOIP").put("href","/settings/menu/GEOIP/"));
		}
		if(hasRole("Settings, Global")) {
			menuOptions.put((new JSONObject()).put("display","Global").put("href","/settings/menu/Global/"));
		}
		
		if(hasRole("Settings, Devices")) {
			menuOptions.put((new JSONObject()).put("display","Infrastructure Devices").put("href","/settings/menu/Infrastructure Devices/"));
		}
		menuOptions.put((new JSONObject()).put("display","Licenses").put("href","/licensing/"));
		if(hasRole("Settings, MultiServer")) {
			menuOptions.put((new JSONObject()).put("display","MultiServer").put("href","/settings/menu/MultiServer/"));
		}
		if(hasRole("Settings, Reporting")) {
			menuOptions.put((new JSONObject()).put("display","Reporting").put("href","/settings/menu/Reporting/"));
		}
		if(hasRole("Settings, Receivers")) {
			menuOptions.put((new JSONObject()).put("display","Receivers").put("href","/settings/menu/Receivers/"));
		}
		if(hasRole("Settings, Syslog Parsers")) {
			menuOptions.put((new JSONObject()).put("display","Syslog Parsers").put("href","/settings/menu/Syslog Parsers/"));
		}

		if(hasRole("Settings, Users")) {
			menuOptions.put((new JSONObject()).put("display","Users").put("href","/settings/menu/Users/"));
		}
		

		
		return menuOptions;
	}
	
	public  JSONArray getPerformanceMenuItems(){
		JSONArray menuOptions=new JSONArray();
		if(hasRole("Performance")) {
			menuOptions.put((new JSONObject()).put("display","Memory").put("title","Information On Memory Usage").put("href","/performance/menu/Memory/"));
			menuOptions.put((new JSONObject()).put("display","Named Tables").put("title","Information On Storage For Named Tables").put("href","/performance/menu/NamedTables/"));
			menuOptions.put((new JSONObject()).put("display","Prepared Tables").put("title","Information On Storage For Prepared Tables").put("href","/performance/menu/PreparedTables/"));
			menuOptions.put((new JSONObject()).put("display","System Log").put("title","Logs").put("href","/logs/"));
		}
		return menuOptions;
	}
	
	/**
	 * Reports is added for every user, while the other top-level entries need their role; whether
	 * Overview shows depends on how the permissions manager matches the empty type "".
	 */
	public JSONArray getMenuItems() {
		JSONArray menuOptions = new JSONArray();
		
		if(hasRole("")) {
		
			menuOptions.put((new JSONObject()).put("display","Overview").put("title","Overview").put("href","/overview").put("class", "bannericon glyphicon glyphicon-home").put("menuItems",new JSONArray()));
		}
		if(hasRole("Events")) {
			menuOptions.put((new JSONObject()).put("display","Events").put("title","Events").put("href","/events").put("class", "bannericon glyphicon glyphicon-bell").put("menuItems",new JSONArray()));
		}
		if(hasRole("Flowsec")) {
			menuOptions.put((new JSONObject()).put("display","Flowsec").put("href","/flowsec").put("class", "bannericon glyphicon glyphicon-sunglasses").put("menuItems",new JSONArray()));
		}

		if(hasRole("Profiling")) {
			menuOptions.put((new JSONObject()).put("display","Profiling").put("title","Profiling").put("class", "bannericon glyphicon glyphicon-bullhorn").put("menuItems",getProflingMenuItems()));
		}
		menuOptions.put((new JSONObject()).put("display","Reports").put("title","Reports").put("class", "bannericon glyphicon glyphicon-book\" ").put("menuItems",getReportsMenuItems()));

		if(hasRole("Settings")) {
			menuOptions.put((new JSONObject()).put("display","Settings").put("title","Settings").put("class", "bannericon glyphicon glyphicon-cog").put("menuItems",getSettingsMenuItems()));
		}

		if(hasRole("Performance")) {
			menuOptions.put((new JSONObject()).put("display","Performance").put("title","Performance").put("class", "bannericon glyphicon glyphicon-eye-open").put("menuItems",getPerformanceMenuItems()));
		}
	
		return menuOptions;
	}

	/**
	 * Changes the in-memory settings first, so getTheme sees the new theme at once, then stores
	 * the whole settings JSON for this email.
	 */
	public void updateTheme(PrintWriter p,String paramValue) {
		settings.put("theme", paramValue);
		
		ros.databaseManager.executePrepared("update users set settings=? where email=?", new Object[]{settings.toString(),email} );
		
	}
}
