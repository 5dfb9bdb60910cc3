package ros;
import java.io.PrintWriter;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

import ros.Applications.CStandardApplications;
import ros.eventRunners.CEventRunnerManager;
import ros.profiler.CProfileBase;

public class CCustomerData {
	CSyslogParserRules allParserRules = new CSyslogParserRules();
	CSyslogParserDefaultRules defaultParserRules;

	public ConcurrentHashMap<BigInteger, CUserToIP> usersToIP = new ConcurrentHashMap<BigInteger, CUserToIP>(); //this stores identified user logons

	public ConcurrentHashMap<BigInteger, CDevice> devices;
	
	public int customerid;
	public ConcurrentHashMap<BigInteger, CIPAddress> allIPs;
	
	 
	public static ConcurrentHashMap<Integer, ConcurrentHashMap<Integer, CAttribCategory>> categories = new ConcurrentHashMap<Integer, ConcurrentHashMap<Integer, CAttribCategory>>();
	
	public CStandardApplications standardApplications;
	
	public static ROS ros;
	private static final Logger log = Logger.getLogger("CCustomerData");

	public CEventRunnerManager eventRunnerManager;	
	public ConcurrentHashMap<Integer,String> fwExitCodes;
	public ConcurrentHashMap<Integer,String> fwEventCodes;
	public Vector<CProfiler> profilers;
	public Vector<CDefinedApplication> definedApplications;
	public Hashtable<Integer,CProfileBase> flowObjects;

	
	
	public void removeAllSyslogParser(final PrintWriter p, int parserid, final CUser thisUser) {

		// A parserid of 0 means nothing was picked, so it returns silently with no screen message.
		if (parserid != 0) {

			final CSyslogMatcher existing = this.allParserRules.getMatcher(parserid);
			if (existing == null) {
				thisUser.addScreenMessage(new CScreenMessage("No Such Parser " + parserid, 2));
				return;
			}
			// The database row is deleted before the in-memory rule is removed. The customerid in
			// the where clause limits the delete to this customer's rows.
			ros.databaseManager.executePrepared("delete from  syslogprocessors where id=? and customerid=?", new Object[] { existing.id, this.customerid });
			this.allParserRules.remove(existing.id);
			thisUser.addScreenMessage(new CScreenMessage("All Syslog Parser Removed", 0));
		}
	}
	public void removeAllSyslogParser(final PrintWriter p, final Hashtable params, final CUser thisUser) {

		final int parserid = CROSUtils.getParamValueInt(params, "parserid", 0);
		// Runs the default-parser removal first, then the all-parser removal, using the same
		// parserid. A parserid of 0 (the fallback when the parameter is absent) makes the
		// all-parser removal do nothing.
		this.removeDefaultSyslogParser(p, parserid,thisUser);
		this.removeAllSyslogParser(p, parserid,thisUser);
	}


	public void clearSyslogParserCounters(final PrintWriter p, final Hashtable params, final CUser thisUser) {

		for (final CSyslogMatcherUser u:this.defaultParserRules.matchers) {
			u.clearCounters();
		}
	}
	
	public int addFWEvent( String tempForFlowRecord)
	{
		// The event text's String.hashCode is its key in memory and in the fwevent table. Two
		// different texts with the same hash share one code, and only the first text is stored.
		int h = tempForFlowRecord.hashCode();
		if (!this.fwEventCodes.containsKey(h))
		{
			// The map entry is written before the insert is queued, so a repeated string never
			// queues a second insert.
			this.fwEventCodes.put(h, tempForFlowRecord);
			ros.databaseManager.preparedRunner.addPrepared("insert into fwevent  values (?,?,?)", 
							new Object[]{customerid,h,tempForFlowRecord});

		}
		return h;
	}
	
	public int addFWExit( String tempForFlowRecord)
	{
		// Same scheme as addFWEvent, but for exit codes and the fwextcode table.
		int h = tempForFlowRecord.hashCode();
		if (!this.fwExitCodes.containsKey(h))
		{
			this.fwExitCodes.put(h, tempForFlowRecord);
			ros.databaseManager.preparedRunner.addPrepared("insert into fwextcode  values (?,?,?)", 
					new Object[]{customerid,h,tempForFlowRecord});
		}
		return h;
	}
	
	
	private void saveSyslogDefaultParserRank() {
		log.debug("saveSyslogDefaultParserRank");
		for (int i=0;i<this.defaultParserRules.matchers.size();i++) {
			final CSyslogMatcherUser m= this.defaultParserRules.matchers.elementAt(i);
			// Each parser's rank is its index in matchers. A row is only updated when no row
			// already holds that id with that rank, so after one swap just the two changed rows
			// are written.
			if (ros.databaseManager.getLongFromDB("select count(*)::bigint from syslogprocessorsdefault where id=? and customerid=? and rank=?", new Object[]{m.id,this.customerid,i},0L)==0L) {
				ros.databaseManager.executePrepared("update syslogprocessorsdefault set rank=? where id=? and customerid=?", new Object[]{i,m.id,this.customerid});
			}
		}
	}
	
	public void promoteDefaultSyslogParser(final PrintWriter p, final Hashtable params, final CUser thisUser) {
		final int parserid = CROSUtils.getParamValueInt(params, "parserid", 0);
		// The parser at index 0 must keep its place; only a matched entry with i>0 is swapped with
		// the one above it.
		if (parserid != 0) { //don't swap the default one
			for (int i=0;i<this.defaultParserRules.matchers.size();i++) {
				if (i>0 && this.defaultParserRules.matchers.elementAt(i).id==parserid) {
					Collections.swap(this.defaultParserRules.matchers, i-1, i);
					saveSyslogDefaultParserRank();
					return;
				}
			}
		}
	}
	public void demoteBottomDefaultSyslogParser(final PrintWriter p, final Hashtable params, final CUser thisUser) {
		final int parserid = CROSUtils.getParamValueInt(params, "parserid", 0);
		if (parserid != 0) { //don't swap the default one

			for (int i=0;i<this.defaultParserRules.matchers.size();i++) {
				if (i<this.defaultParserRules.matchers.size()-1 && this.defaultParserRules.matchers.elementAt(i).id==parserid) {
					// Swaps rather than moves: the chosen parser goes to the last slot and
					// whatever was last takes its old slot, so the entries in between keep their
					// order. A parser already last is not matched, so nothing happens.
					Collections.swap(this.defaultParserRules.matchers, this.defaultParserRules.matchers.size()-1, i );
					saveSyslogDefaultParserRank();

					return;
				}
			}

		}
	}
	public void promoteTopDefaultSyslogParser(final PrintWriter p, final Hashtable params, final CUser thisUser) {
		final int parserid = CROSUtils.getParamValueInt(params, "parserid", 0);
		if (parserid != 0) { //don't swap the default one
			for (int i=0;i<this.defaultParserRules.matchers.size();i++) {
				if (i>0 && this.defaultParserRules.matchers.elementAt(i).id==parserid) {
					// Swaps rather than moves: the parser at index 0 takes the chosen parser's old
					// slot. The i>0 test skips a parser that is already first.
					Collections.swap(this.defaultParserRules.matchers, 0, i );
					saveSyslogDefaultParserRank();
					return;
				}
			}
		}
	}
	public void demoteDefaultSyslogParser(final PrintWriter p, final Hashtable params, final CUser thisUser) {
		final int parserid = CROSUtils.getParamValueInt(params, "parserid", 0);
		if (parserid != 0) { //don't swap the default one
			for (int i=0;i<this.defaultParserRules.matchers.size();i++) {
				// The i<size-1 test stops the last parser from being swapped past the end of the
				// list.
				if (i<this.defaultParserRules.matchers.size()-1 && this.defaultParserRules.matchers.elementAt(i).id==parserid) {
					Collections.swap(this.defaultParserRules.matchers, i+1, i );
					saveSyslogDefaultParserRank();
					return;
				}
			}
		}
	}


	public long getInterfaceCount() {
		long total=0;
		final Iterator<CDevice> elements = this.devices.values().iterator();
		while (elements.hasNext()) {
			final CDevice tempdsc =elements.next();
			total+=tempdsc.interfaces.size();
		}
		return total;
	}
	



	/**
	 * Only the listed keys that appear in params are copied to the running parameters; any other
	 * keys are ignored.
	 */
	public void saveStorageSettings(final Hashtable params, final CUser thisUser) {
		String s;
		String[] deviceKeys={"archiveLocation","archiveEnabledNetflow","allowUnlogged","dscpSummariesEnabled","autoTunePostgresEnabled","deviceDiskSpaceDurationMax","deviceDiskSpaceDuration","ipDiskSpaceDuration","deviceDiskSpace","monitorDiskSpace","monitorDiskDrive","monitorDiskEnabled","forensicsCacheSize","forensicsCacheAge","allowedSavedTableSize","eventstorageduration","createindex","forensicsIndexs","doTableRollup","doTableRollupTableSpace","arpstorageduration","camstorageduration","summaryeventsstorageduration","dbcursorsize","summaryinterfacesstorageduration","syslogParserBufferEntries","syslogParserBufferPoolSize"};
		for (String element : deviceKeys)
			if (params.containsKey(s=new String(element)))
				ros.addRunningParam(s, CROSUtils.getParamValue(params, s, ""), false);

		// Named-table drops are cleared after the settings are saved, so the next drop check uses
		// the new storage values.
		ros.databaseManager.clearNamedTablesDrops();
	}
	
	
	public void doHourly(final long thisHour, long period) {
		// An hour value of 0 is treated as no hour, and no device is called.
		if (thisHour==0) {
			return;
		}
		final Iterator<CDevice> elements = this.devices.values().iterator();
		while (elements.hasNext()) {
			final CDevice d = elements.next();
			d.doHourly(thisHour, period);
		}
	}

	
	public String[] getUserForIP(BigInteger ip) {
		if (usersToIP.containsKey(ip)) {
			CUserToIP u=usersToIP.get(ip);
			return u.seenuser.stringArray;
		}
		else {
			// With no logon known for the ip, two empty strings are returned, so callers can
			// always read index 0 and 1.
			return new String[]{"",""};
		}
	}



	public void runEventRunnerScript(Hashtable params,CUser thisUser) {
		
		// When scriptid is absent it falls back to Integer.MAX_VALUE, so no real script id is
		// passed. The same fallback is used in the three methods below.
		this.eventRunnerManager.runOneOff(CROSUtils.getParamValueInt(params, "scriptid", Integer.MAX_VALUE));
	}
	public void unPauseEventRunnerScript(Hashtable params,CUser thisUser) {
		
		this.eventRunnerManager.UnPause(CROSUtils.getParamValueInt(params, "scriptid", Integer.MAX_VALUE));
	}
	public void pauseEventRunnerScript(Hashtable params,CUser thisUser) {
		
		this.eventRunnerManager.pause(CROSUtils.getParamValueInt(params, "scriptid", Integer.MAX_VALUE));
	}
	public void stopEventRunnerScript(Hashtable params,CUser thisUser) {
		
		this.eventRunnerManager.stopScript(CROSUtils.getParamValueInt(params, "scriptid", Integer.MAX_VALUE));
	}





	
	
	/**
	 * Returns the id of the category with this name for the attribute type, creating it if needed.
	 * categories must already hold an entry for attribtype, or iterating it throws a
	 * NullPointerException.
	 */
	private int getAddCategory(int attribtype, String category)
	{
		ConcurrentHashMap cat = CCustomerData.categories.get(attribtype);
		for(Iterator<Map.Entry<Integer, CAttribCategory>> it=cat.entrySet().iterator(); it.hasNext(); ) {
	        Map.Entry<Integer, CAttribCategory> e=it.next();
	        if (e.getValue().categoryname.equals(category))
	        {
	        	return e.getKey();
	        }
			
		}
		
		this.addCategory(category, attribtype);
		// The cache is reloaded after the insert, and the new id is read back from the database.
		// If no id is found, -1 is returned.
		loadCategories();
		return ros.databaseManager.getIntFromDB("select id from attributecategories where attribtype=? and categoryname=?", new Object[]{attribtype,category},-1);
	}




	public void saveUserARP(BigInteger device, final BigInteger ip, final String user,
			final String domain, String key, final long time) {
		// A user logon is recorded only if the ip has a known MAC; 0 means none.
		final long mac=getMACForIP(ip,time);
		if (mac==0)
			return;
		// The table name includes a time-period suffix only on Postgres. If the buffer is full,
		// the row is dropped and a system alert is raised.
		if (!ros.databaseManager.getSavedTable("arps"+(ROS.isPostgres?"_0_"+CROSUtils.getModTime(time, ROS.ARPStoragePeriod):""), null,false, 60*60*24*1000l).myvector.addLimited(("0"+"\t"+device+"\t"+ip+"\t"+mac+"\t"+user+"\t"+domain+"\t"+
				0+"\t"+time+"\t"+time+"\n").getBytes()))
			ROS.customerData.systemAlert("Dropping rows on table arps"+(ROS.isPostgres?"_0_"+CROSUtils.getModTime(time, ROS.ARPStoragePeriod):""));
	}

	
	private long getMACForIP(BigInteger ip, long now) {
		if (this.allIPs.containsKey(ip)) {
			
			CIPAddress aip=this.allIPs.get(ip);
			
			// The MAC is only used if the ip was seen at layer 3 within the last 30 minutes. For
			// example, with now=10,000,000 ms, lastSeenL3time must be at least 8,200,000.
			if (aip.lastSeenL3time>=now-(60*30*1000)) {//if not seen in last 30 mins don't use
				return aip.lastSeenL3MAC;
			}
		}
		return 0;
	}

	/**
	 * The key has the form "<deviceip>_<ifindex>", for example "167772161_3". A key with any other
	 * number of parts returns null, and a part that is not a number throws NumberFormatException.
	 */
	CInterface getInterface(String key)
	{
		String[] parts=key.split("_");
		
		if (parts.length==2)
		{
			BigInteger deviceip=new BigInteger(parts[0]);
			
			if (this.devices.containsKey(deviceip))
			{
				CDevice device=this.devices.get(deviceip);
				
				if (device.interfaces.containsKey(Integer.parseInt(parts[1])))
				{
					return device.interfaces.get(Integer.parseInt(parts[1]));
				}
			}
		}
		
		return null;
	}

	
void searchLLDP(CUser thisUser, String search, JSONArray v)
{
	// if this looks like an IP address then search for it as an IP, otherwise as plain text

	if (CROSUtils.isIP(search))
	{
		Enumeration<CDevice> e=devices.elements();
		while (e.hasMoreElements())
		{
			CDevice d=e.nextElement();
			if (d!=null)
				d.searchLLDPForIP(search, v);
		}
	}
	else
	{
		Enumeration<CDevice> e=devices.elements();
		while (e.hasMoreElements())
		{
			CDevice d=e.nextElement();
			if (d!=null)
				d.searchLLDPForNonIP(search, v);
		}
	}

}

void getConfigurationForDefinedApplication(JSONObject request)
{
	
}

void getConfigurationForNamedProtocols(JSONObject response)
{
	Iterator<Map.Entry<Integer, String>> i = CROSUtils.protocolNames.entrySet().iterator();
	 
	JSONArray jsa=new JSONArray();
	 
	 while (i.hasNext()) {
	 Map.Entry<Integer, String> entry = i.next();
	 jsa.put(
			 new JSONObject()
			 .put("id", entry.getKey())
			 .put("value", entry.getValue())
			 
			 );
	
	 }
	 response.put("NamedProtocols", jsa);
	
}

void setConfigurationForNamedProtocols(JSONArray data, JSONObject response)
{
	for (int i=0; i< data.length(); i++)
	{
		JSONObject jso=data.getJSONObject(i);
		int id=jso.getInt("id");
		
		if (CROSUtils.protocolNames.containsKey(id) && !CROSUtils.protocolNames.get(id).equals(jso.getString("value")))
		{
			
		}
		
}
}

void getConfigurationForNamedPorts(JSONObject response)
{
	Iterator<Map.Entry<Integer, String>> i = standardApplications.applicationNames.entrySet().iterator();
	 
	JSONArray jsa=new JSONArray();
	 
	 while (i.hasNext()) {
	 Map.Entry<Integer, String> entry = i.next();
	 jsa.put(
			 new JSONObject()
			 .put("id", entry.getKey())
			 .put("value", entry.getValue())
			 
			 );
	
	 }
	 response.put("Named Ports", jsa);
	
}

void setConfigurationForNamedPorts(JSONArray data, JSONObject response)
{
	for (int i=0; i< data.length(); i++)
	{
		JSONObject jso=data.getJSONObject(i);
		int id=jso.getInt("id");
		
		// A name is only saved when the id is new or its name has changed; unchanged entries cause
		// no writes.
		if (this.standardApplications.applicationNames.containsKey(id))
		{
			log.debug(this.standardApplications.applicationNames.get(id));
			if (!this.standardApplications.applicationNames.get(id).equals(jso.getString("value")))
			{
				log.debug(this.standardApplications.applicationNames.get(id));
				this.standardApplications.add(id, jso.getString("value"), false);
			}
		}
		else
		{
			log.debug("New");
			this.standardApplications.add(id, jso.getString("value"), false);
		}
	}
	
}

void getConfigurationForFlowObjects(JSONObject response)
{
	// The entries are copied and sorted by id so the JSON comes out in a stable order, since
	// Hashtable order is not defined.
	ArrayList<Map.Entry<Integer, CProfileBase>> l = new ArrayList<Map.Entry<Integer,CProfileBase>>(flowObjects.entrySet());
	Collections.sort(l, new Comparator<Map.Entry<Integer, CProfileBase>>() {
		public int compare(Map.Entry<Integer, CProfileBase> o1, Map.Entry<Integer, CProfileBase> o2) {
			return (o1.getKey().compareTo(o2.getKey()));
		}});
	 Iterator<Map.Entry<Integer, CProfileBase>> i = l.iterator();
	 
	JSONArray jsa=new JSONArray();
	 
	 while (i.hasNext()) {
	 Map.Entry<Integer, CProfileBase> entry = i.next();
	 jsa.put(
			 new JSONObject()
			 .put("id", entry.getKey())
			 .put("name", entry.getValue().name)
			 .put("description", entry.getValue().description)
			 .put("type", entry.getValue().type)
			 .put("value", entry.getValue().value)
			 .put("negate", entry.getValue().negate)
			 );
	
	 }
	 log.debug(jsa);
	 response.put("Flow Objects", jsa);
	
}

void setConfigurationForFlowObjects(JSONArray data, JSONObject response)
{
	// The table is emptied before the new objects are added, so the incoming array replaces all
	// stored flow objects. If a later entry fails to parse, the table stays partly filled.
	ros.databaseManager.executePrepared("truncate flowobjects ", (Object[][]) null);
	Hashtable<Integer,CProfileBase> flowObjectsNew = new Hashtable<Integer,CProfileBase>();
	for (int i=0; i< data.length(); i++)
	{
		JSONObject jso=data.getJSONObject(i);
		int id=jso.getInt("id");
		log.debug("ID"+id);
		String name = jso.getString("name");
		String descr = jso.getString("description");
		int type = jso.getInt("type");
		String value = jso.getString("value");
		boolean negate = jso.getBoolean("negate");
		log.debug("setConfigurationForFlowObjects id:" + id + " key:" + name + " value:" + value + " type:" +type );
		
		addSpecificFlowObject(flowObjectsNew, type, id, name, descr, value, negate, false);
	}
	// The rules are compiled from the new map only, not from the current flowObjects.
	compileRules(flowObjectsNew);
	
}

void getConfigurationForDefinedApplications(JSONObject response)
{
	JSONArray jsa=new JSONArray();
	for (CDefinedApplication entry : definedApplications)
	 {
		 jsa.put(
				 new JSONObject()
				 .put("id", entry.id)
				 .put("name", entry.name)
				 .put("description", entry.description)
				 .put("profileid", entry.profile.id)
				 .put("rank", entry.rank));
	 }
	 log.debug(jsa);
	 response.put("Defined Applications", jsa);
	
}

public boolean usedInDefinedApplications(int id)
{
	for (CDefinedApplication entry : definedApplications)
	 {
		if (entry.profile.id==id)
		{
			return true;
		}
	 }
	return false;
	
}

void setConfigurationForDefinedApplications(JSONArray data, JSONObject response)
{
	// iterate across all the entries we receive
	
	for (int i=0; i< data.length(); i++)
	{
		JSONObject jso=data.getJSONObject(i);
		int id=jso.getInt("id");
		log.debug("ID"+id);
		String name = jso.getString("name");
		String descr = jso.getString("description");
		int rank = jso.getInt("rank");
		
		//first find the record and add it if it doesn't exist
		int profileid = jso.getInt("profileid");
		
		CDefinedApplication da = getDefinedApplication( id);
		if (da == null) {
					
			// A new application takes its profile from flowObjects by profileid. An unknown id
			// gives a null profile, which getConfigurationForDefinedApplications would then
			// dereference.
			da = new CDefinedApplication(this, id, rank, flowObjects.get(profileid), name, descr);  
					
			definedApplications.add(da);
			da.save(ros.databaseManager);
		}
		else
		{
			// An existing entry is only saved when its name or description changes. Rank and
			// profileid changes are not applied here.
			if (  da.name.equals(name)==false || da.description.equals(descr)==false  )
			{
				da.name = name;
				da.description = descr;
				da.save(ros.databaseManager);
			}
		}
	}	

	// now remove the existing ones that are no longer in the received data
	Iterator<CDefinedApplication> iter = definedApplications.iterator();
	
	while (iter.hasNext())
	{
		CDefinedApplication entry = iter.next();
		boolean found = false;
	
		for (int i=0; i< data.length(); i++)
		{
			JSONObject jso=data.getJSONObject(i);
			int id=jso.getInt("id");
			
			if (entry.id == id)
			{
				found = true;
			}
		}
		if (found==false)
		{
			iter.remove();
			ros.databaseManager.executePrepared("delete from definedapplications where id=?", new Object[]{entry.id});
		}
	}
}

CDefinedApplication getDefinedApplication(int id) {
	for (CDefinedApplication entry : definedApplications) {
		if (entry.id==id) {
			return entry;
		}
	}
	return null;
	
}

void setConfigurationForProfiles(JSONArray data, JSONObject response)
{
	
	for (int i=0; i< data.length(); i++)
	{
		JSONObject jso=data.getJSONObject(i);
		
		int id=jso.getInt("id");
		log.debug("ID"+id);
		String name = jso.getString("name");
		String descr = jso.getString("description");
		int rank = jso.getInt("rank");
		boolean alertentry = jso.getBoolean("alertentry");
		boolean alertexit  = jso.getBoolean("alertexit");
		JSONArray entries = jso.getJSONArray("entry");
		JSONArray allowed = jso.getJSONArray("allowed");
		
		//first find the record and add it if it doesn't exist
		
		CProfiler p = getProfiler(id);
		if (p == null) {
			log.warn("setConfigurationForProfiles new");
			p = new CProfiler(  this, id, rank, name, descr,alertentry,alertexit);
			p.updateEntries(entries);
			p.updateAllows(allowed);
			p.save();
			
			log.warn("setConfigurationForProfiles new " + p);
			profilers.add(p);
		}
		else
		{
			// Any field difference rewrites entries, allows and the row together. An unchanged
			// profile causes no write.
			if (  p.sameAllowed(allowed)==false || p.sameEntry(entries)==false ||
					 p.name.equals(name)==false || p.description.equals(descr)==false ||
					 p.alertentry!=alertentry || p.alertexit!=alertexit || p.rank != rank )
			{
				p.name = name;
				p.description = descr;
				p.alertentry=alertentry;
				p.alertexit=alertexit;
				p.rank=rank;
				
				log.warn("setConfigurationForProfiles update " + p);
				p.updateEntries(entries);
				p.updateAllows(allowed);
				p.save();
				log.warn("setConfigurationForProfiles update " + p);
			}
		}
		
	}
	
	// now remove the existing ones that are no longer in the received data
	Iterator<CProfiler> iter = profilers.iterator();
	
	while (iter.hasNext())
	{
		CProfiler entry = iter.next();
		boolean found = false;
	
		for (int i=0; i< data.length(); i++)
		{
			JSONObject jso=data.getJSONObject(i);
			int id=jso.getInt("id");
			
			if (entry.id == id)
			{
				found = true;
			}
		}
		if (found==false)
		{
			iter.remove();
			ros.databaseManager.executePrepared("delete from profilers where id=?", new Object[]{entry.id});
		}
	}
	
	
}

}
