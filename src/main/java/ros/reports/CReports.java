/*
 * Builds the catalogue of SQL-backed reports that the rest of the program looks up by name, and
 * serves requests against it. The constructor fills the reports map with CReportDefinition
 * objects, then overlays alias, group, display order and description read from the
 * reportnameoverrides table. Each definition holds a graph query and usually a table query, and
 * upper-case tokens in those queries (WHERECLAUSE, ORDERBY, LIMITROW, MODER, FIRSTSEEN,
 * REPORTPERIOD) are kept as literal text here. processAPIGet takes a JSON request and picks a
 * definition from that map or from CFLOWSecReporter.reports. It hands the definition a
 * StringBuilder and writes the builder's contents to the caller, recording the run in
 * runningQueries and keeping the latest twenty failures in failedQueries. The static helpers turn
 * column names and cell values into display labels and JSON fragments of the form
 * {"raw":...,"display":...}, and getTableGeneric runs a ready query straight into that JSON shape.
 */
package ros.reports;

import java.io.PrintWriter;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.net.URLEncoder;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

import ros.CFLOWSecReporter;
import ros.CFlowSecQuery;
import ros.CROSUtils;
import ros.CRunTimer;
import ros.CRunningQuery;
import ros.CTimeWindow;
import ros.CUser;
import ros.ROS;

/**
 * Holds the per-instance state shared by the methods below. reports is a plain HashMap filled
 * during construction and by addReport, while runningQueries (a ConcurrentHashMap) and
 * failedQueries (a Vector) change on every tracked request. cancelRunningQuery and the two getters
 * expose those collections to callers.
 */
public class CReports {

	/**
	 * Maps each requested field name to its column position by calling getHeadingIndex once per
	 * field, so the result has the same length and order as fields. A field missing from headings
	 * gets -1 in its slot. For example, headings [afirstseen, device, bits_avgsec] with fields
	 * [device, dif] gives [1, -1], and an empty fields array gives an empty result.
	 */
	public static int[] getKeyIndexes(Vector headings, String fields[])
	{
		int keys[]=new int[fields.length];
		for (int k=0;k<fields.length;k++)
		{
			int index=getHeadingIndex(headings,fields[k]);
			keys[k]=index;
		}
		return keys;
	}
	
	/**
	 * Linear scan that returns the first position whose element equals string. A heading that
	 * appears twice therefore always resolves to its earliest occurrence. The result is -1 when
	 * headings is empty or nothing matches, which also covers a null string against String
	 * headings.
	 */
	public static int getHeadingIndex(Vector headings,String string)
	{
		for (int i=0;i<headings.size();i++)
		{
			if (headings.get(i).equals(string))
			{
				return i;
			}
		}
		return -1;
	}
	
	/**
	 * Report catalogue keyed by CReportDefinition.name. put replaces any earlier entry with the
	 * same name, so when two definitions share a name, the one registered last is the one that
	 * processAPIGet and addOverrides see.
	 */
	public HashMap<String, CReportDefinition> reports=new HashMap<String, CReportDefinition>();
	/**
	 * Owner object whose databaseManager serves stored report data, generic tables, override rows
	 * and query cancellation in the methods below.
	 */
	public ROS ros;
	/**
	 * Domain codes. The int arrays passed to each CReportDefinition in addBaseReports use these
	 * same values: {1,2} for most summary reports, {1} for ARP, CAM, health and event reports, {2}
	 * for All Interfaces, and {4} for forensics reports.
	 */
	final public int reportDomainCustomer=1;
	final public int reportDomainDevice=2;
	final public int reportDomainInterface=3;
	final public int reportDomainForensics=4;
	/**
	 * Logger category CReports. Progress and timing messages from the constructor, addReport,
	 * addReportDetails and processAPIGet go out at warn level.
	 */
	private static final Logger log = Logger.getLogger("CReports");
	/**
	 * Sort-direction flags. Every setTable call in addBaseReports passes the literal true, which
	 * equals orderDescending.
	 */
	final public boolean orderDescending=true;
	final public boolean orderAsceding=false;
	/**
	 * Report type codes, passed as the last CReportDefinition constructor argument. The values do
	 * not follow declaration order: traffic-group and traffic summaries are 5 and 6, and seen-IP
	 * reports are 7.
	 */
	final static public int reportTypeTrafficGroupSummary=5;
	final static public int reportTypeTrafficSummary=6;
	final static public int reportTypeSummary=1;
	final static public int reportTypeForensics=2;
	final static public int reportTypeARP=3;
	final static public int reportTypeCAM=4;
	final static public int reportTypeSeenIP=7;


	/**
	 * Order matters here. addBaseReports has to fill reports before addOverrides runs, because
	 * addOverrides copies database values only onto names already in the map. Both steps run
	 * synchronously and addOverrides reads from and may insert into the database, so
	 * ros.databaseManager must already be usable when the object is built.
	 */
	public CReports(ROS ros){
		this.ros=ros;
		log.warn("addReportDetails: CReports addBaseReports");
		addBaseReports();
		log.warn("addReportDetails: CReports addOverrides");
		addOverrides();
	}

	/**
	 * Registers every built-in report. Each block creates a CReportDefinition, attaches a graph
	 * query with its series key columns, value column and time column, and usually a table query
	 * with its sort column and a flag, then stores it under its name. Several queries append text
	 * starting with and right after WHERECLAUSE. That text only forms valid SQL if the token is
	 * turned into a where clause before execution.
	 */
	private void addBaseReports() {

			/* Summary reports */
			for (String s[]:CROSUtils.summaryReportDef){
								// Each summaryReportDef row is read as table name (s[0]), grouping
								// column (s[1]) and report name (s[2]). The grouping column is
								// selected under its own name so that it can be passed as the
								// graph's series key. 60*1000 is one minute in milliseconds.
								CReportDefinition	report =new CReportDefinition(this,s[2],new int[]{1,2},60*1000,reportTypeSummary);
								// Graph rows come one per time bucket and group value. bits_avgsec
								// multiplies bytes by 8 and divides by MODER/1000. With a MODER of
								// 60000, a bucket summing 6,000,000 bytes gives 48,000,000 bits /
								// 60 = 800,000, which getHeadingDisplay labels Avg Bits/s. The
								// bigint cast means the PostgreSQL driver returns a Long, which is
								// the type that getTableDataDisplay casts bits_avgsec to.
								report.setGraph("select FIRSTSEEN as afirstseen,"+s[1]+" as "+s[1]+", cast(sum(bytes*8)/(MODER/1000) as bigint) as bits_avgsec from "+s[0]+"  WHERECLAUSE group by afirstseen,"+s[1]+" order by "+s[1]+",afirstseen",new String[]{s[1]+""},"bits_avgsec","afirstseen");
								// The table returns one total per group value over the whole
								// window. Its order and row limit come from the ORDERBY and
								// LIMITROW tokens, and bits_total is named as the sort column.
								report.setTable("select "+s[1]+" as "+s[1]+",cast(sum(bytes*8) as bigint) as bits_total from "+s[0]+" WHERECLAUSE group by "+s[1]+" ORDERBY LIMITROW","bits_total",true);
								// Because later puts replace earlier ones, a summaryReportDef row
								// whose name matches a block further down is overwritten by that
								// block.
								reports.put(report.name, report);
			}

			// ARP reports carry domain 1 only and type reportTypeARP, with the same one-minute
			// value as the summaries.
			CReportDefinition report=new CReportDefinition(this,"ARP Entries",new int[]{1},60*1000,reportTypeARP);
			// Counts distinct (ip, mac, ifindex, device) tuples per device and bucket, so a
			// binding seen in many rows of one bucket counts once. device is the single series
			// key.
			report.setGraph("select FIRSTSEEN as afirstseen,device, COUNT(distinct(ip,mac,ifindex,device)) as arpcount from arps  WHERECLAUSE group by device,afirstseen order by arpcount,afirstseen",new String[]{"device"},"arpcount","afirstseen");
			// device||'_'||ifindex builds a text key such as 3232235777_5. getTableDataDisplay's
			// dif rule later splits that key at the underscore to rebuild the device part and look
			// up the interface name.
			report.setTable("select firstseen,lastseen, device,device||'_'||ifindex as dif,ip,mac from arps  WHERECLAUSE  ORDERBY LIMITROW","lastseen",true);
			reports.put(report.name, report);

			// Graph is one series, the literal 'Count', holding the number of distinct IPs per
			// bucket.
			report=new CReportDefinition(this,"ARP IP Addresses",new int[]{1},60*1000,reportTypeARP);
			report.setGraph("select FIRSTSEEN as afirstseen,'Count' as val, COUNT(distinct(ip)) as ipcount from arps  WHERECLAUSE group by val,afirstseen order by ipcount,afirstseen",new String[]{"val"},"ipcount","afirstseen");
			// One row per ip, carrying the most recent lastseen of that ip, sorted on ip.
			report.setTable("select max(lastseen) as lastseen,ip from  arps  WHERECLAUSE  group by  ip ORDERBY LIMITROW","ip",true);
			reports.put(report.name, report);

			// Table gives one row per mac with its most recent lastseen. The graph query text is
			// the same as for ARP IP Addresses.
			report=new CReportDefinition(this,"ARP MAC Addresses",new int[]{1},60*1000,reportTypeARP);
			report.setGraph("select FIRSTSEEN as afirstseen,'Count' as val, COUNT(distinct(ip)) as ipcount from arps  WHERECLAUSE group by val,afirstseen order by ipcount,afirstseen",new String[]{"val"},"ipcount","afirstseen");
			// Grouping by mac alone collapses every device and interface where that MAC appeared
			// into one row.
			report.setTable("select max(lastseen) as lastseen,mac from  arps  WHERECLAUSE  group by  mac ORDERBY LIMITROW","mac",true);
			reports.put(report.name, report);

			// Same graph as ARP Entries, but the table also returns userid and domain, which
			// getTableDataDisplay URL-encodes before placing them in JSON.
			report=new CReportDefinition(this,"ARP Entries With User",new int[]{1},60*1000,reportTypeARP);
			report.setGraph("select FIRSTSEEN as afirstseen,device, COUNT(distinct(ip,mac,ifindex,device)) as arpcount from arps  WHERECLAUSE group by device,afirstseen order by arpcount,afirstseen",new String[]{"device"},"arpcount","afirstseen");
			// Row-level listing with no aggregation, sorted on lastseen.
			report.setTable("select firstseen,lastseen, device,device||'_'||ifindex as dif,ip,mac,userid,domain from arps  WHERECLAUSE  ORDERBY LIMITROW","lastseen",true);
			reports.put(report.name, report);

			// The appended condition length(userid) >0 keeps only rows carrying a user. The empty
			// series-key array makes the graph a single series counting distinct user/ip pairs per
			// bucket.
			report=new CReportDefinition(this,"User To IP",new int[]{1},60*1000,reportTypeARP);
			// arpcount is the value column, labelled Arp Entries by getHeadingDisplay, although
			// here it counts user/ip pairs.
			report.setGraph("select FIRSTSEEN as afirstseen, COUNT(distinct(userid,ip)) as arpcount from arps  WHERECLAUSE and length(userid) >0 group by afirstseen order by arpcount,afirstseen",new String[]{},"arpcount","afirstseen");
			// Grouping by every selected column only removes exact duplicate rows; nothing is
			// summed.
			report.setTable("select firstseen,lastseen, ip,userid,domain from arps  WHERECLAUSE and length(userid) >0 group by firstseen,lastseen,ip,userid,domain ORDERBY LIMITROW","firstseen",true);
			reports.put(report.name, report);

			// Same graph as User To IP, while the table drops ip, so one user seen on several
			// addresses with identical times collapses to one row.
			report=new CReportDefinition(this,"ARP Users",new int[]{1},60*1000,reportTypeARP);
			report.setGraph("select FIRSTSEEN as afirstseen, COUNT(distinct(userid,ip)) as arpcount from arps  WHERECLAUSE and length(userid) >0 group by afirstseen order by arpcount,afirstseen",new String[]{},"arpcount","afirstseen");
			// Sorted on firstseen. Rows without a userid are excluded by the same length test.
			report.setTable("select firstseen,lastseen, userid,domain from arps  WHERECLAUSE and length(userid) >0 group by firstseen,lastseen,userid,domain ORDERBY LIMITROW","firstseen",true);
			reports.put(report.name, report);

			// The graph reads arps while the table reads searchips, so the two views of this
			// report draw on different tables.
			report=new CReportDefinition(this,"Seen IPs",new int[]{1},60*1000,reportTypeSeenIP);
			// Per device and bucket, counts distinct ARP tuples. The query text is identical to
			// the ARP Entries graph.
			report.setGraph("select FIRSTSEEN as afirstseen,device, COUNT(distinct(ip,mac,ifindex,device)) as arpcount from arps  WHERECLAUSE group by device,afirstseen order by arpcount,afirstseen",new String[]{"device"},"arpcount","afirstseen");
			// Per device, interface, ip and user, keeps the latest firstseen and the largest flows
			// value, and sorts on flows.
			report.setTable("select max(firstseen) as firstseen, device,device||'_'||ifindex as dif,ip,max(flows) as flows,userid,userdomain from searchips  WHERECLAUSE  group by device,dif,ip,userid,userdomain ORDERBY LIMITROW","flows",true);
			reports.put(report.name, report);

			// CAM reports count distinct (mac, vlan, ifindex, device) tuples per device and
			// bucket.
			report=new CReportDefinition(this,"CAM Entries",new int[]{1},60*1000,reportTypeCAM);
			report.setGraph("select FIRSTSEEN as afirstseen,device, COUNT(distinct(mac,vlan,ifindex,device)) as camcount from cams  WHERECLAUSE group by device,afirstseen order by camcount,afirstseen",new String[]{"device"},"camcount","afirstseen");
			// dvlan and dif are both device-prefixed text keys, rendered by the dvlan and dif
			// rules of getTableDataDisplay.
			report.setTable("select firstseen,lastseen, device,device||'_'||vlan as dvlan,device||'_'||ifindex as dif,mac from cams  WHERECLAUSE  ORDERBY LIMITROW","lastseen",true);
			reports.put(report.name, report);

			// The graph groups additionally by vlan, ifindex and mac before counting. Each group
			// is therefore a single tuple and yields one row per tuple.
			report=new CReportDefinition(this,"CAM Interfaces Over Time",new int[]{1},60*1000,reportTypeCAM);
			report.setGraph("select FIRSTSEEN as afirstseen,device, COUNT(distinct(mac,vlan,ifindex,device)) as camcount from cams  WHERECLAUSE group by device,afirstseen,vlan,ifindex,mac order by camcount,afirstseen",new String[]{"device"},"camcount","afirstseen");
			// Truncates both timestamps to the start of their hour. For firstseen 7,265,000 ms,
			// 7,265,000 % 3,600,000 is 65,000, giving 7,200,000. Rows are thus grouped into hourly
			// first/last pairs per device, VLAN and interface, each with a distinct MAC count.
			report.setTable("select firstseen-(firstseen%3600000) as afirstseen,lastseen-(lastseen%3600000) as alastseen, device,device||'_'||vlan as dvlan,device||'_'||ifindex as dif,count(distinct mac) as count from cams  WHERECLAUSE  group by afirstseen,alastseen, device,vlan,ifindex ORDERBY LIMITROW","alastseen",true);
			reports.put(report.name, report);

			// Same graph query as CAM Interfaces Over Time; only the table differs.
			report=new CReportDefinition(this,"CAM Interfaces",new int[]{1},60*1000,reportTypeCAM);
			report.setGraph("select FIRSTSEEN as afirstseen,device, COUNT(distinct(mac,vlan,ifindex,device)) as camcount from cams  WHERECLAUSE group by device,afirstseen,vlan,ifindex,mac order by camcount,afirstseen",new String[]{"device"},"camcount","afirstseen");
			// Collapses the whole window into one row per device, VLAN and interface, with the
			// earliest firstseen, the latest lastseen and the distinct MAC count, sorted on
			// alastseen.
			report.setTable("select min(firstseen) as afirstseen,max(lastseen) as alastseen, device,device||'_'||vlan as dvlan,device||'_'||ifindex as dif,count(distinct mac) as count from cams  WHERECLAUSE  group by  device,vlan,ifindex ORDERBY LIMITROW","alastseen",true);
			reports.put(report.name, report);

			/* Summary reports */
			String s[]={"summaryinterfaces","device","Summary Devices"};
			// Device totals from summaryinterfaces add inbound and outbound bytes before
			// converting to bits.
			report=new CReportDefinition(this,s[2],new int[]{1,2},60*1000,reportTypeSummary);
			// bits_avgsec here is (bytesin+bytesout)*8 summed per bucket and device, then divided
			// by MODER/1000 exactly as in the summaryReportDef graphs.
			report.setGraph("select FIRSTSEEN as afirstseen,"+s[1]+" as "+s[1]+", cast(sum((bytesin+bytesout)*8)/(MODER/1000) as bigint) as bits_avgsec from "+s[0]+"  WHERECLAUSE group by afirstseen,"+s[1]+" order by "+s[1]+",afirstseen",new String[]{s[1]+""},"bits_avgsec","afirstseen");
			// The table total is the same sum without the MODER division, one row per device.
			report.setTable("select "+s[1]+" as "+s[1]+", cast(sum((bytesin+bytesout)*8) as bigint) as bits_total from "+s[0]+" WHERECLAUSE group by "+s[1]+" ORDERBY LIMITROW","bits_total",true);
			reports.put(report.name, report);

			/* Summary reports for snmp */

			 s=new String[]{"interfacestats","device","Summary Devices SNMP"};
			// Domains {1,2} and a one-minute value, like the other summary reports.
			report=new CReportDefinition(this,s[2],new int[]{1,2},60*1000,reportTypeSummary);
			// One series per device, where the value is the sum over all of that device's
			// interfaces.
			report.setGraph("select FIRSTSEEN as afirstseen,"+s[1]+" as "+s[1]+", cast(sum((bpsin+bpsout)*duration)/(MODER/1000) as bigint) as bits_avgsec from "+s[0]+"  WHERECLAUSE group by afirstseen,"+s[1]+" order by "+s[1]+",afirstseen",new String[]{s[1]+""},"bits_avgsec","afirstseen");
			report.setTable("select "+s[1]+" as "+s[1]+", cast(sum((bpsin+bpsout)*duration) as bigint) as bits_total from "+s[0]+" WHERECLAUSE group by "+s[1]+" ORDERBY LIMITROW","bits_total",true);
			reports.put(report.name, report);

			 // The per-interface SNMP report keeps device as an outer series key so that
			 // interfaces are grouped under their device.
			 s=new String[]{"interfacestats","device","Summary Interfaces SNMP"};
			report=new CReportDefinition(this,s[2],new int[]{1,2},60*1000,reportTypeSummary);
			// Two series keys, device and dif, so each interface becomes its own series within its
			// device.
			report.setGraph("select FIRSTSEEN as afirstseen,device, device||'_'||ifindex as dif, cast(sum((bpsin+bpsout)*duration)/(MODER/1000) as bigint) as bits_avgsec from "+s[0]+"  WHERECLAUSE group by device,afirstseen,dif order by dif,afirstseen",new String[]{"device","dif"},"bits_avgsec","afirstseen");
			// The table groups by device and dif and sorts on bits_total.
			report.setTable("select  device,device||'_'||ifindex as dif,cast(sum((bpsin+bpsout)*duration) as bigint) as bits_total from "+s[0]+" WHERECLAUSE group by device,dif ORDERBY LIMITROW","bits_total",true);
			reports.put(report.name, report);

			s=new String[]{"interfacestats","device","Summary Device Interfaces SNMP"};
			report=new CReportDefinition(this,s[2],new int[]{1,2},60*1000,reportTypeSummary);
			// Only dif is a series key, so there is one series per interface across all devices
			// without a device level.
			report.setGraph("select FIRSTSEEN as afirstseen, device||'_'||ifindex as dif, cast(sum((bpsin+bpsout)*duration)/(MODER/1000) as bigint) as bits_avgsec from "+s[0]+"  WHERECLAUSE group by afirstseen,dif order by dif,afirstseen",new String[]{"dif"},"bits_avgsec","afirstseen");
			report.setTable("select  device||'_'||ifindex as dif,cast(sum((bpsin+bpsout)*duration) as bigint) as bits_total from "+s[0]+" WHERECLAUSE group by dif ORDERBY LIMITROW","bits_total",true);
			reports.put(report.name, report);

			/* Summary reports for interface snmp */
			 s=new String[]{"interfacestats","device","Summary Interface In SNMP Traffic"};
			report=new CReportDefinition(this,s[2],new int[]{1,2},60*1000,reportTypeSummary);
			// Inbound only: the alias difin sends values through the difin rule of
			// getTableDataDisplay, and getHeadingDisplay labels it In Interface.
			report.setGraph("select FIRSTSEEN as afirstseen,device, device||'_'||ifindex as difin, cast(sum((bpsin)*duration)/(MODER/1000) as bigint) as bits_avgsec  from "+s[0]+"  WHERECLAUSE group by device,afirstseen,difin order by difin,afirstseen",new String[]{"device","difin"},"bits_avgsec","afirstseen");
			report.setTable("select  device,device||'_'||ifindex as difin,cast(sum((bpsin)*duration) as bigint) as bits_total from "+s[0]+" WHERECLAUSE group by device,difin ORDERBY LIMITROW","bits_total",true);
			reports.put(report.name, report);

			s=new String[]{"interfacestats","device","Summary Interface Out SNMP Traffic"};
			report=new CReportDefinition(this,s[2],new int[]{1,2},60*1000,reportTypeSummary);
			// Outbound counterpart using bpsout and the alias difout.
			report.setGraph("select FIRSTSEEN as afirstseen,device, device||'_'||ifindex as difout, cast(sum((bpsout)*duration)/(MODER/1000) as bigint) as bits_avgsec  from "+s[0]+"  WHERECLAUSE group by device,afirstseen,difout order by difout,afirstseen",new String[]{"device","difout"},"bits_avgsec","afirstseen");
			report.setTable("select  device,device||'_'||ifindex as difout,cast(sum((bpsout)*duration) as bigint) as bits_total from "+s[0]+" WHERECLAUSE group by device,difout ORDERBY LIMITROW","bits_total",true);
			reports.put(report.name, report);

			s=new String[]{"interfacestats","device","Summary Interface In SNMP Utilization Bands"};
			report=new CReportDefinition(this,s[2],new int[]{1,2},60*1000,reportTypeSummary);
			// Counts samples per band of the pctin column within each bucket and interface: below
			// 30, 30 to 59 and 60 to 79 for whole-number values, and above 80. It also returns the
			// average pctin and the summed duration as count. The graph names bits_avgsec as its
			// value column, which this select does not produce.
			report.setGraph("select FIRSTSEEN as afirstseen,device, device||'_'||ifindex as difin, count(case when pctin<30 then 1 end) as pctincountlessthan30,count(case when pctin>29 and pctin<60 then 1 end) as pctincountlessthan60,count(case when pctin>59 and pctin<80 then 1 end) as pctincountlessthan80,count(case when pctin>80 then 1 end) as pctincountmorethan80,avg(pctin)::bigint as pctinavg,sum(duration)::bigint as count  from "+s[0]+"  WHERECLAUSE group by device,afirstseen,difin order by difin,afirstseen",new String[]{"device","difin"},"bits_avgsec","afirstseen");
			// The table gives the same bands over the whole window per interface and sorts on
			// difin. The pctincount columns are read as Long by getTableDataDisplay.
			report.setTable("select  device,device||'_'||ifindex as difin,count(case when pctin<30 then 1 end) as pctincountlessthan30,count(case when pctin>29 and pctin<60 then 1 end) as pctincountlessthan60,count(case when pctin>59 and pctin<80 then 1 end) as pctincountlessthan80,count(case when pctin>80 then 1 end) as pctincountmorethan80,avg(pctin)::bigint as pctinavg,sum(duration)::bigint as count from "+s[0]+" WHERECLAUSE group by device,difin ORDERBY LIMITROW","difin",true);
			reports.put(report.name, report);

			s=new String[]{"interfacestats","device","Summary Interface Out SNMP Utilization Bands"};
			report=new CReportDefinition(this,s[2],new int[]{1,2},60*1000,reportTypeSummary);
			report.setGraph("select FIRSTSEEN as afirstseen,device, device||'_'||ifindex as difout, count(case when pctout<30 then 1 end) as pctoutcountlessthan30,count(case when pctout>29 and pctout<60 then 1 end) as pctoutcountlessthan60,count(case when pctout>59 and pctout<80 then 1 end) as pctoutcountlessthan80,count(case when pctout>80 then 1 end) as pctoutcountmorethan80,avg(pctout)::bigint as pctoutavg,sum(duration)::bigint as count  from "+s[0]+"  WHERECLAUSE group by device,afirstseen,difout order by difout,afirstseen",new String[]{"device","difout"},"bits_avgsec","afirstseen");
			report.setTable("select  device,device||'_'||ifindex as difout,count(case when pctout<30 then 1 end) as pctoutcountlessthan30,count(case when pctout>29 and pctout<60 then 1 end) as pctoutcountlessthan60,count(case when pctout>59 and pctout<80 then 1 end) as pctoutcountlessthan80,count(case when pctout>80 then 1 end) as pctoutcountmorethan80,avg(pctout)::bigint as pctoutavg,sum(duration)::bigint as count  from "+s[0]+" WHERECLAUSE group by device,difout ORDERBY LIMITROW","difout",true);
			reports.put(report.name, report);

			s=new String[]{"interfacestats","device","Summary Interface In SNMP Packets"};
			report=new CReportDefinition(this,s[2],new int[]{1,2},60*1000,reportTypeSummary);
			// Packet rate: pktsin times duration, summed and divided by MODER/1000, returned as
			// pkts_avgsec (Avg Pkts/s).
			report.setGraph("select FIRSTSEEN as afirstseen,device, device||'_'||ifindex as difin, cast(sum((pktsin)*duration)/(MODER/1000) as bigint) as pkts_avgsec  from "+s[0]+"  WHERECLAUSE group by device,afirstseen,difin order by difin,afirstseen",new String[]{"device","difin"},"pkts_avgsec","afirstseen");
			report.setTable("select  device,device||'_'||ifindex as difin,cast(sum((pktsin)*duration) as bigint) as bits_total from "+s[0]+" WHERECLAUSE group by device,difin ORDERBY LIMITROW","bits_total",true);
			reports.put(report.name, report);

			s=new String[]{"interfacestats","device","Summary Interface Out SNMP Packets"};
			report=new CReportDefinition(this,s[2],new int[]{1,2},60*1000,reportTypeSummary);
			report.setGraph("select FIRSTSEEN as afirstseen,device, device||'_'||ifindex as difout, cast(sum((pktsout)*duration)/(MODER/1000) as bigint) as pkts_avgsec  from "+s[0]+"  WHERECLAUSE group by device,afirstseen,difout order by difout,afirstseen",new String[]{"device","difout"},"pkts_avgsec","afirstseen");
			report.setTable("select  device,device||'_'||ifindex as difout,cast(sum((pktsout)*duration) as bigint) as bits_total from "+s[0]+" WHERECLAUSE group by device,difout ORDERBY LIMITROW","bits_total",true);
			reports.put(report.name, report);

			s=new String[]{"interfacestats","device","Summary Interface In SNMP Errors"};
			report=new CReportDefinition(this,s[2],new int[]{1,2},60*1000,reportTypeSummary);
			// Errors are summed per bucket without any MODER division, so the graph plots error
			// counts per bucket rather than a rate.
			report.setGraph("select FIRSTSEEN as afirstseen,device, device||'_'||ifindex as difin, cast(sum((errorsin)) as bigint) as errors  from "+s[0]+"  WHERECLAUSE group by device,afirstseen,difin order by difin,afirstseen",new String[]{"device","difin"},"errors","afirstseen");
			report.setTable("select  device,device||'_'||ifindex as difin,cast((sum(errorsin)) as bigint) as bits_total from "+s[0]+" WHERECLAUSE group by device,difin ORDERBY LIMITROW","bits_total",true);
			reports.put(report.name, report);

			s=new String[]{"interfacestats","device","Summary Interface Out SNMP Errors"};
			report=new CReportDefinition(this,s[2],new int[]{1,2},60*1000,reportTypeSummary);
			report.setGraph("select FIRSTSEEN as afirstseen,device, device||'_'||ifindex as difout, cast(sum((errorsout)) as bigint) as errors  from "+s[0]+"  WHERECLAUSE group by device,afirstseen,difout order by difout,afirstseen",new String[]{"device","difout"},"errors","afirstseen");
			report.setTable("select  device,device||'_'||ifindex as difout,cast((sum(errorsout)) as bigint) as bits_total from "+s[0]+" WHERECLAUSE group by device,difout ORDERBY LIMITROW","bits_total",true);
			reports.put(report.name, report);

			s=new String[]{"summaryinterfaces","device","Summary Interfaces"};
			report=new CReportDefinition(this,s[2],new int[]{1,2},60*1000,reportTypeSummary);
			report.setGraph("select FIRSTSEEN as afirstseen,device, device||'_'||ifindex as dif, cast(sum((bytesin+bytesout)*8)/(MODER/1000) as bigint) as bits_avgsec from "+s[0]+"  WHERECLAUSE group by device,afirstseen,dif order by dif,afirstseen",new String[]{"device","dif"},"bits_avgsec","afirstseen");
			report.setTable("select  device,device||'_'||ifindex as dif,cast((sum(bytesin+bytesout)*8) as bigint) as bits_total from "+s[0]+" WHERECLAUSE group by device,dif ORDERBY LIMITROW","bits_total",true);
			reports.put(report.name, report);

			s=new String[]{"summaryinterfaces","device","Summary Device Interfaces"};
			report=new CReportDefinition(this,s[2],new int[]{1,2},60*1000,reportTypeSummary);
			report.setGraph("select FIRSTSEEN as afirstseen, device||'_'||ifindex as dif, cast(sum((bytesin+bytesout)*8)/(MODER/1000) as bigint) as bits_avgsec from "+s[0]+"  WHERECLAUSE group by afirstseen,dif order by dif,afirstseen",new String[]{"dif"},"bits_avgsec","afirstseen");
			report.setTable("select  device||'_'||ifindex as dif,cast((sum(bytesin+bytesout)*8) as bigint) as bits_total from "+s[0]+" WHERECLAUSE group by dif ORDERBY LIMITROW","bits_total",true);
			reports.put(report.name, report);

			s=new String[]{"summaryinterfaces","device","Summary Device Interfaces Flow"};
			report=new CReportDefinition(this,s[2],new int[]{1,2},60*1000,reportTypeSummary);
			report.setGraph("select FIRSTSEEN as afirstseen, device||'_'||ifindex as dif, cast(sum((bytesin+bytesout)*8)/(MODER/1000) as bigint) as bits_avgsec from "+s[0]+"  WHERECLAUSE group by afirstseen,dif order by dif,afirstseen",new String[]{"dif"},"bits_avgsec","afirstseen");
			report.setTable("select  device||'_'||ifindex as dif,cast((sum(bytesin+bytesout)*8) as bigint) as bits_total from "+s[0]+" WHERECLAUSE group by dif ORDERBY LIMITROW","bits_total",true);
			reports.put(report.name, report);

			/* Summary reports for interface snmp */
			 s=new String[]{"interfacestats","device","Summary Interface Total Traffic SNMP"};
			// Combined in/out report over SNMP data with no setTable call, so only the graph query
			// is registered.
			report=new CReportDefinition(this,s[2],new int[]{1,2},60*1000,reportTypeSummary);
			// The union stacks an In half and an Out half, with dir labelling each row. UNION
			// takes column names from the first branch, and both dif and dir are series keys, so
			// every interface gets two series. UNION without ALL also drops exact duplicate rows
			// across the halves.
			report.setGraph("select FIRSTSEEN as afirstseen, device||'_'||ifindex as dif, cast(sum(((bpsin)*duration))/(MODER/1000) as bigint) as bits_avgsec,'In' as dir from "+s[0]+"  WHERECLAUSE group by dif,afirstseen"
			 +" union select FIRSTSEEN as afirstseen, device||'_'||ifindex as dif, cast(sum(((bpsout)*duration))/(MODER/1000) as bigint) as bits_avgsec,'Out' as dir from "+s[0]+"  WHERECLAUSE group by dif,afirstseen order by dif,dir asc,afirstseen",new String[]{"dif","dir"},"bits_avgsec","afirstseen");
			reports.put(report.name, report);

			/* Summary reports for interfaces */
			s=new String[]{"summaryinterfaces","device","Summary Interfaces Peak"};
			// Peak reports use max instead of sum.
			report=new CReportDefinition(this,s[2],new int[]{1,2},60*1000,reportTypeSummary);
			// The peak is the largest single (bytesin+bytesout)*8 row in the bucket divided by the
			// constant 60, not by MODER. A row of 3,000,000 bytes gives 24,000,000 / 60 = 400,000.
			report.setGraph("select FIRSTSEEN as afirstseen,device, device||'_'||ifindex as dif, cast(max((bytesin+bytesout)*8)/(60) as bigint) as bits_peaksec from "+s[0]+"  WHERECLAUSE group by device,afirstseen,dif order by dif,afirstseen",new String[]{"device","dif"},"bits_peaksec","afirstseen");
			report.setTable("select  device,device||'_'||ifindex as dif,cast((max(bytesin+bytesout)*8) as bigint) as bits_peak from "+s[0]+" WHERECLAUSE group by device,dif ORDERBY LIMITROW","bits_peak",true);
			reports.put(report.name, report);

			/* Summary reports for interfaces by flows*/
			s=new String[]{"summaryinterfaces","device","Summary Devices By Flows"};
			report=new CReportDefinition(this,s[2],new int[]{1,2},60*1000,reportTypeSummary);
			// Flow rate per device: flowsin+flowsout summed per bucket and divided by MODER/1000.
			// No multiplication by 8, because these are flow counts.
			report.setGraph("select FIRSTSEEN as afirstseen,"+s[1]+" as "+s[1]+", cast(sum(flowsin+flowsout)/(MODER/1000) as bigint) as flows_avgsec from "+s[0]+"  WHERECLAUSE group by afirstseen,"+s[1]+" order by "+s[1]+",afirstseen",new String[]{s[1]+""},"flows_avgsec","afirstseen");
			report.setTable("select "+s[1]+" as "+s[1]+", cast(sum(flowsin+flowsout) as bigint) as flows_total from "+s[0]+" WHERECLAUSE group by "+s[1]+" ORDERBY LIMITROW","flows_total",true);
			reports.put(report.name, report);

			s=new String[]{"summaryinterfaces","device","Summary Interfaces By Flows"};
			report=new CReportDefinition(this,s[2],new int[]{1,2},60*1000,reportTypeSummary);
			// Per-interface flow totals over the window, sorted on flows_total.
			report.setGraph("select FIRSTSEEN as afirstseen,device, device||'_'||ifindex as dif, cast(sum(flowsin+flowsout)/(MODER/1000) as bigint) as flows_avgsec from "+s[0]+"  WHERECLAUSE group by device,afirstseen,dif order by dif,afirstseen",new String[]{"device","dif"},"flows_avgsec","afirstseen");
			report.setTable("select  device,device||'_'||ifindex as dif,cast(sum((flowsin+flowsout)) as bigint) as flows_total from "+s[0]+" WHERECLAUSE group by device,dif ORDERBY LIMITROW","flows_total",true);
			reports.put(report.name, report);

			/* Summary reports for interfaces by packets*/
			s=new String[]{"summaryinterfaces","device","Summary Devices By Packets"};
			report=new CReportDefinition(this,s[2],new int[]{1,2},60*1000,reportTypeSummary);
			// Packet counts per device use pktsin+pktsout without multiplying by duration, unlike
			// the SNMP packet reports, because summaryinterfaces stores counts.
			report.setGraph("select FIRSTSEEN as afirstseen,"+s[1]+" as "+s[1]+", cast(sum((pktsin+pktsout))/(MODER/1000) as bigint) as pkts_avgsec from "+s[0]+"  WHERECLAUSE group by afirstseen,"+s[1]+" order by "+s[1]+",afirstseen",new String[]{s[1]+""},"pkts_avgsec","afirstseen");
			report.setTable("select "+s[1]+" as "+s[1]+", cast(sum((pktsin+pktsout)) as bigint) as pkts_total from "+s[0]+" WHERECLAUSE group by "+s[1]+" ORDERBY LIMITROW","pkts_total",true);
			reports.put(report.name, report);

			s=new String[]{"summaryinterfaces","device","Summary Interfaces By Packets"};
			report=new CReportDefinition(this,s[2],new int[]{1,2},60*1000,reportTypeSummary);
			report.setGraph("select FIRSTSEEN as afirstseen,device, device||'_'||ifindex as dif, cast(sum((pktsin+pktsout))/(MODER/1000) as bigint) as pkts_avgsec from "+s[0]+"  WHERECLAUSE group by device,afirstseen,dif order by dif,afirstseen",new String[]{"device","dif"},"pkts_avgsec","afirstseen");
			report.setTable("select  device,device||'_'||ifindex as dif,cast((sum(pktsin+pktsout)) as bigint) as pkts_total from "+s[0]+" WHERECLAUSE group by device,dif ORDERBY LIMITROW","pkts_total",true);
			reports.put(report.name, report);

			 s=new String[]{"systemhealthminute","device","System Health"};
			// System Health reads systemhealthminute with domain {1} only. Each type becomes a
			// series, aliased datatype, holding the bucket's maximum value.
			report=new CReportDefinition(this,s[2],new int[]{1},60*1000,reportTypeSummary);
			// Ordered by type and then time ascending, so each series' points arrive in time
			// order.
			report.setGraph("select FIRSTSEEN as afirstseen,type as datatype,cast(max(value) as bigint) as maxvalue from "+s[0]+"  WHERECLAUSE  group by type,afirstseen order by type,afirstseen asc",new String[]{"datatype"},"maxvalue","afirstseen");
			// The table returns one overall maximum with no grouping and no ORDERBY or LIMITROW
			// tokens.
			report.setTable("select  cast(max(value) as bigint) as maxvalue from "+s[0]+" WHERECLAUSE ","bits_total",true);
			reports.put(report.name, report);
			
			// traffic group reports
			s=new String[]{"summarygroup","tgid","Summary Group Source IPs"};
			// Traffic-group reports pass 60*60*1000, one hour in milliseconds. Rows are filtered
			// on a fixed type code, and key is aliased trafficsourceip, which getTableDataDisplay
			// reads as a BigDecimal address.
			report=new CReportDefinition(this,s[2],new int[]{1,2},60*60*1000,reportTypeSummary);
			// key appears both as the grouping column and as the series key column, so each
			// distinct key value is one series.
			report.setGraph("select FIRSTSEEN as afirstseen,key as trafficsourceip, cast(sum((bytes)*8)/(MODER/1000) as bigint) as bits_avgsec from "+s[0]+"  WHERECLAUSE and type=8 group by key,afirstseen order by key,afirstseen",new String[]{"trafficsourceip"},"bits_avgsec","afirstseen");
			// Unlike most tables, the ordering and the ten-row limit are written into the SQL.
			// There are no ORDERBY or LIMITROW tokens, so this table always returns the ten
			// largest totals.
			report.setTable("select  key  trafficsourceip,cast(sum(bytes)*8 as bigint) as bits_total from "+s[0]+" WHERECLAUSE and type=8 group by key order by bits_total desc  limit 10","bits_total",true);
			reports.put(report.name, report);
			
			// traffic group reports
			s=new String[]{"summarygroup","tgid","Summary Group Applications"};
			report=new CReportDefinition(this,s[2],new int[]{1,2},60*60*1000,reportTypeSummary);
			report.setGraph("select FIRSTSEEN as afirstseen,key as trafficappidname, cast(sum((bytes)*8)/(MODER/1000) as bigint) as bits_avgsec from "+s[0]+"  WHERECLAUSE and type=95 group by key,afirstseen order by key,afirstseen",new String[]{"trafficappidname"},"bits_avgsec","afirstseen");
			report.setTable("select  key  trafficappidname,cast(sum(bytes)*8 as bigint) as bits_total from "+s[0]+" WHERECLAUSE and type=95 group by key order by bits_total desc  limit 10","bits_total",true);
			reports.put(report.name, report);
			  s=new String[]{"summarytrafficgroups","tgid","Summary All Sites"};
			// Traffic-group summaries carry reportTypeTrafficGroupSummary and the hourly value.
			report=new CReportDefinition(this,s[2],new int[]{1,2},60*60*1000,reportTypeTrafficGroupSummary);
			// Per-site counters for both directions, one row per tgid. tgid values are shown with
			// their traffic-group name by the tgid rule of getTableDataDisplay. The graph select
			// has no afirstseen column and no tgsrc column, although both are named as the time
			// and series columns.
			report.setGraph("select tgid as tgid, cast(sum((srcbytes)) as bigint) as srcbytes,cast(sum((dstbytes)) as bigint) as dstbytes,cast(sum((srcpkts)) as bigint) as srcpkts,cast(sum((dstpkts)) as bigint) as dstpkts,cast(sum((srcsyn)) as bigint) as srcsyns,cast(sum((dstsyn)) as bigint) as dstsyns,cast(sum((srcflows)) as bigint) as srcflows,cast(sum((dstflows)) as bigint) as dstflows from "+s[0]+"  WHERECLAUSE  group by tgid order by tgid",new String[]{"tgsrc"},"bits_avgsec","afirstseen");
			// The table uses the same select and sorts on srcbytes.
			report.setTable("select tgid as tgid, cast(sum((srcbytes)) as bigint) as srcbytes,cast(sum((dstbytes)) as bigint) as dstbytes,cast(sum((srcpkts)) as bigint) as srcpkts,cast(sum((dstpkts)) as bigint) as dstpkts,cast(sum((srcsyn)) as bigint) as srcsyns,cast(sum((dstsyn)) as bigint) as dstsyns,cast(sum((srcflows)) as bigint) as srcflows,cast(sum((dstflows)) as bigint) as dstflows from "+s[0]+"  WHERECLAUSE  group by tgid order by tgid","srcbytes",true);
			reports.put(report.name, report);
			  s=new String[]{"summarytrafficgroups","tgid","Summary Source Sites"};
			report=new CReportDefinition(this,s[2],new int[]{1,2},60*60*1000,reportTypeTrafficGroupSummary);
			// tgid is aliased tgsrc so the tgsrc rule of getTableDataDisplay returns the group
			// name as raw.
			report.setGraph("select FIRSTSEEN as afirstseen,tgid as tgsrc, cast(sum((srcbytes)*8)/(MODER/1000) as bigint) as bits_avgsec from "+s[0]+"  WHERECLAUSE  group by tgid,afirstseen order by tgid,afirstseen",new String[]{"tgsrc"},"bits_avgsec","afirstseen");
			// Top ten source sites by bit total, fixed in the SQL.
			report.setTable("select  tgid as tgsrc,cast(sum(srcbytes)*8 as bigint) as bits_total from "+s[0]+" WHERECLAUSE  group by tgid order by bits_total desc  limit 10","bits_total",true);
			reports.put(report.name, report);

			  s=new String[]{"summarytrafficgroups","tgid","Summary Sites"};
			report=new CReportDefinition(this,s[2],new int[]{1,2},60*60*1000,reportTypeTrafficGroupSummary);
			// Sums source and destination bytes together under the alias tg, one series per site.
			report.setGraph("select FIRSTSEEN as afirstseen,tgid as tg, cast(sum((srcbytes+dstbytes)*8)/(MODER/1000) as bigint) as bits_avgsec from "+s[0]+"  WHERECLAUSE  group by tgid,afirstseen order by tgid,afirstseen",new String[]{"tg"},"bits_avgsec","afirstseen");
			report.setTable("select  tgid as tgsrc,cast(sum(srcbytes+dstbytes)*8 as bigint) as bits_total from "+s[0]+" WHERECLAUSE  group by tgid order by bits_total desc  limit 10","bits_total",true);
			reports.put(report.name, report);

			  s=new String[]{"summarytrafficgroups","tgid","Summary Destination Sites"};
			report=new CReportDefinition(this,s[2],new int[]{1,2},60*60*1000,reportTypeTrafficGroupSummary);
			report.setGraph("select FIRSTSEEN as afirstseen,tgid as tgdst, cast(sum((dstbytes)*8)/(MODER/1000) as bigint) as bits_avgsec from "+s[0]+"  WHERECLAUSE  group by tgid,afirstseen order by tgid,afirstseen",new String[]{"tgdst"},"bits_avgsec","afirstseen");
			report.setTable("select  tgid as tgdst,cast(sum(dstbytes)*8 as bigint) as bits_total from "+s[0]+" WHERECLAUSE  group by tgid order by bits_total desc  limit 10","bits_total",true);
			reports.put(report.name, report);

			s=new String[]{"summarytrafficgroups","tgid","Summary Source Sites Packets"};
			report=new CReportDefinition(this,s[2],new int[]{1,2},60*60*1000,reportTypeTrafficGroupSummary);
			// Source-site packet rate: srcpkts summed per bucket and divided by MODER/1000.
			report.setGraph("select FIRSTSEEN as afirstseen,tgid as tgsrc, cast(sum((srcpkts))/(MODER/1000) as bigint) as pkts_avgsec from "+s[0]+"  WHERECLAUSE  group by tgid,afirstseen order by tgid,afirstseen",new String[]{"tgsrc"},"pkts_avgsec","afirstseen");
			report.setTable("select  tgid as tgsrc,cast(sum(srcpkts) as bigint) as pkts_total from "+s[0]+" WHERECLAUSE  group by tgid order by pkts_total desc  limit 10","pkts_total",true);
			reports.put(report.name, report);
			  s=new String[]{"summarytrafficgroups","tgid","Summary Destination Sites Packets"};
			report=new CReportDefinition(this,s[2],new int[]{1,2},60*60*1000,reportTypeTrafficGroupSummary);
			report.setGraph("select FIRSTSEEN as afirstseen,tgid as tgdst, cast(sum((dstpkts))/(MODER/1000) as bigint) as pkts_avgsec from "+s[0]+"  WHERECLAUSE  group by tgid,afirstseen order by tgid,afirstseen",new String[]{"tgdst"},"pkts_avgsec","afirstseen");
			report.setTable("select  tgid as tgdst,cast(sum(dstpkts) as bigint) as pkts_total from "+s[0]+" WHERECLAUSE  group by tgid order by pkts_total desc  limit 10","pkts_total",true);
			reports.put(report.name, report);
			  s=new String[]{"summarytrafficgroups","tgid","Summary Source Sites Syns"};
			report=new CReportDefinition(this,s[2],new int[]{1,2},60*60*1000,reportTypeTrafficGroupSummary);
			// SYN rate per source site, labelled Avg Syns/s through syns_avgsec.
			report.setGraph("select FIRSTSEEN as afirstseen,tgid as tgsrc, cast(sum((srcsyn))/(MODER/1000) as bigint) as syns_avgsec from "+s[0]+"  WHERECLAUSE  group by tgid,afirstseen order by tgid,afirstseen",new String[]{"tgsrc"},"syns_avgsec","afirstseen");
			report.setTable("select  tgid as tgsrc,cast(sum(srcsyn) as bigint) as syns_total from "+s[0]+" WHERECLAUSE  group by tgid order by syns_total desc  limit 10","syns_total",true);
			reports.put(report.name, report);
			  s=new String[]{"summarytrafficgroups","tgid","Summary Destination Sites Syns"};
			report=new CReportDefinition(this,s[2],new int[]{1,2},60*60*1000,reportTypeTrafficGroupSummary);
			report.setGraph("select FIRSTSEEN as afirstseen,tgid as tgdst, cast(sum((dstsyn))/(MODER/1000) as bigint) as syns_avgsec from "+s[0]+"  WHERECLAUSE  group by tgid,afirstseen order by tgid,afirstseen",new String[]{"tgdst"},"syns_avgsec","afirstseen");
			report.setTable("select  tgid as tgdst,cast(sum(dstsyn) as bigint) as syns_total from "+s[0]+" WHERECLAUSE  group by tgid order by syns_total desc  limit 10","syns_total",true);
			reports.put(report.name, report);
			
			// traffic group reports
			s=new String[]{"summarygroup","tgid","Summary Group Source IPs"};
			// Reuses the name Summary Group Source IPs, already registered above with
			// reportTypeSummary. This later put replaces that entry, so the map holds this
			// reportTypeTrafficSummary version.
			report=new CReportDefinition(this,s[2],new int[]{1,2},60*60*1000,reportTypeTrafficSummary);
			report.setGraph("select FIRSTSEEN as afirstseen,key as trafficsourceip, cast(sum((bytes)*8)/(MODER/1000) as bigint) as bits_avgsec from "+s[0]+"  WHERECLAUSE and type=8 group by key,afirstseen order by key,afirstseen",new String[]{"trafficsourceip"},"bits_avgsec","afirstseen");
			report.setTable("select  key as trafficsourceip,cast(sum(bytes)*8 as bigint) as bits_total from "+s[0]+" WHERECLAUSE and type=8 group by key order by bits_total desc  limit 10","bits_total",true);
			reports.put(report.name, report);
			  // Same query shape as the group version but reading summarytraffic. s[1] is not
			  // spliced into any of these queries.
			  s=new String[]{"summarytraffic","tgid","Summary Traffic Source IPs"};
			report=new CReportDefinition(this,s[2],new int[]{1,2},60*60*1000,reportTypeTrafficSummary);
			report.setGraph("select FIRSTSEEN as afirstseen,key as trafficsourceip, cast(sum((bytes)*8)/(MODER/1000) as bigint) as bits_avgsec from "+s[0]+"  WHERECLAUSE and type=8 group by key,afirstseen order by key,afirstseen",new String[]{"trafficsourceip"},"bits_avgsec","afirstseen");
			report.setTable("select  key as trafficsourceip,cast(sum(bytes)*8 as bigint) as bits_total from "+s[0]+" WHERECLAUSE and type=8 group by key order by bits_total desc  limit 10","bits_total",true);
			reports.put(report.name, report);
			
// traffic group reports
			 s=new String[]{"summarytrafficinterfacein","tgid","Summary Interface Traffic Source IPs In"};
			// Interface-scoped traffic reports read the in and out tables separately, with one
			// report per direction.
			report=new CReportDefinition(this,s[2],new int[]{1,2},60*60*1000,reportTypeTrafficSummary);
			// Only this inbound source-IP report filters on the type code; the remaining interface
			// reports below aggregate every key in their table.
			report.setGraph("select FIRSTSEEN as afirstseen,key as trafficsourceip, cast(sum((bytes)*8)/(MODER/1000) as bigint) as bits_avgsec from "+s[0]+"  WHERECLAUSE and type=8 group by key,afirstseen order by key,afirstseen",new String[]{"trafficsourceip"},"bits_avgsec","afirstseen");
			report.setTable("select  key as trafficsourceip,cast(sum(bytes)*8 as bigint) as bits_total from "+s[0]+" WHERECLAUSE and type=8 group by key order by bits_total desc  limit 10","bits_total",true);
					reports.put(report.name, report);

			 s=new String[]{"summarytrafficinterfaceout","tgid","Summary Interface Traffic Source IPs Out"};
				report=new CReportDefinition(this,s[2],new int[]{1,2},60*60*1000,reportTypeTrafficSummary);
				// No type filter here, so every key row in summarytrafficinterfaceout contributes
				// to the totals.
				report.setGraph("select FIRSTSEEN as afirstseen,key as trafficsourceip, cast(sum((bytes)*8)/(MODER/1000) as bigint) as bits_avgsec from "+s[0]+"  WHERECLAUSE  group by key,afirstseen order by key,afirstseen",new String[]{"trafficsourceip"},"bits_avgsec","afirstseen");
				report.setTable("select  key as trafficsourceip,cast(sum(bytes)*8 as bigint) as bits_total from "+s[0]+" WHERECLAUSE  group by key order by bits_total desc  limit 10","bits_total",true);
				reports.put(report.name, report);

				 s=new String[]{"summarytrafficinterfacein","tgid","Summary Interface Traffic Destination IPs In"};
					report=new CReportDefinition(this,s[2],new int[]{1,2},60*60*1000,reportTypeTrafficSummary);
					// Destination-IP variant over the inbound table. key is aliased trafficdestip,
					// so getTableDataDisplay reads it as a BigDecimal address.
					report.setGraph("select FIRSTSEEN as afirstseen,key as trafficdestip, cast(sum((bytes)*8)/(MODER/1000) as bigint) as bits_avgsec from "+s[0]+"  WHERECLAUSE  group by key,afirstseen order by key,afirstseen",new String[]{"trafficdestip"},"bits_avgsec","afirstseen");
					report.setTable("select  key as trafficdestip,cast(sum(bytes)*8 as bigint) as bits_total from "+s[0]+" WHERECLAUSE  group by key order by bits_total desc  limit 10","bits_total",true);
					reports.put(report.name, report);
					
					s=new String[]{"summarytrafficinterfaceout","tgid","Summary Interface Traffic Destination IPs Out"};
					report=new CReportDefinition(this,s[2],new int[]{1,2},60*60*1000,reportTypeTrafficSummary);
					report.setGraph("select FIRSTSEEN as afirstseen,key as trafficdestip, cast(sum((bytes)*8)/(MODER/1000) as bigint) as bits_avgsec from "+s[0]+"  WHERECLAUSE  group by key,afirstseen order by key,afirstseen",new String[]{"trafficdestip"},"bits_avgsec","afirstseen");
					report.setTable("select  key as trafficdestip,cast(sum(bytes)*8 as bigint) as bits_total from "+s[0]+" WHERECLAUSE  group by key order by bits_total desc  limit 10","bits_total",true);
					reports.put(report.name, report);


					 s=new String[]{"summarytrafficinterfacein","tgid","Summary Interface Traffic Applications In"};
						report=new CReportDefinition(this,s[2],new int[]{1,2},60*60*1000,reportTypeTrafficSummary);
						// key is aliased trafficappidname, which getTableDataDisplay turns into an
						// application name from ROS.customerData in JSON mode.
						report.setGraph("select FIRSTSEEN as afirstseen,key as trafficappidname, cast(sum((bytes)*8)/(MODER/1000) as bigint) as bits_avgsec from "+s[0]+"  WHERECLAUSE  group by key,afirstseen order by key,afirstseen",new String[]{"trafficappidname"},"bits_avgsec","afirstseen");
						report.setTable("select  key as trafficappidname,cast(sum(bytes)*8 as bigint) as bits_total from "+s[0]+" WHERECLAUSE  group by key order by bits_total desc  limit 10","bits_total",true);
						reports.put(report.name, report);

						s=new String[]{"summarytrafficinterfaceout","tgid","Summary Interface Traffic Applications Out"};
						report=new CReportDefinition(this,s[2],new int[]{1,2},60*60*1000,reportTypeTrafficSummary);
						report.setGraph("select FIRSTSEEN as afirstseen,key as trafficappidname, cast(sum((bytes)*8)/(MODER/1000) as bigint) as bits_avgsec from "+s[0]+"  WHERECLAUSE  group by key,afirstseen order by key,afirstseen",new String[]{"trafficappidname"},"bits_avgsec","afirstseen");
						report.setTable("select  key as trafficappidname,cast(sum(bytes)*8 as bigint) as bits_total from "+s[0]+" WHERECLAUSE  group by key order by bits_total desc  limit 10","bits_total",true);
						reports.put(report.name, report);



						
						 // Site-pair reports treat key as a packed pair of traffic-group ids.
						 s=new String[]{"summarytrafficinterfacein","tgid","Summary Interface Site Pairs In"};
							report=new CReportDefinition(this,s[2],new int[]{1,2},60*60*1000,reportTypeTrafficSummary);
							// The high 32 bits of key give the source id and the low 32 bits the
							// destination id, joined with -->. Key 12884901893 (3 shifted left 32,
							// plus 5) becomes 3-->5, which the tgpair rule of getTableDataDisplay
							// splits back into two ids.
							report.setGraph("select FIRSTSEEN as afirstseen,((cast(key as bigint)>>32))::int  ||'-->'|| ((key::bigint<<32)>>32)::int as tgpair, cast(sum((bytes)*8)/(MODER/1000) as bigint) as bits_avgsec from "+s[0]+"  WHERECLAUSE  group by key,afirstseen order by key,afirstseen",new String[]{"tgpair"},"bits_avgsec","afirstseen");
							// The table keeps the packed number under the alias tgpairs; the
							// tgpairs rule of getTableDataDisplay unpacks it in Java instead.
							report.setTable("select  key as tgpairs,cast(sum(bytes)*8 as bigint) as bits_total from "+s[0]+" WHERECLAUSE  group by key order by bits_total desc  limit 10","bits_total",true);
							reports.put(report.name, report);

							s=new String[]{"summarytrafficinterfaceout","tgid","Summary Interface Site Pairs Out"};
							report=new CReportDefinition(this,s[2],new int[]{1,2},60*60*1000,reportTypeTrafficSummary);
							report.setGraph("select FIRSTSEEN as afirstseen,((cast(key as bigint)>>32))::int  ||'-->'|| ((key::bigint<<32)>>32)::int as tgpair, cast(sum((bytes)*8)/(MODER/1000) as bigint) as bits_avgsec from "+s[0]+"  WHERECLAUSE  group by key,afirstseen order by key,afirstseen",new String[]{"tgpair"},"bits_avgsec","afirstseen");
							report.setTable("select  key as tgpairs,cast(sum(bytes)*8 as bigint) as bits_total from "+s[0]+" WHERECLAUSE  group by key order by bits_total desc  limit 10","bits_total",true);
							reports.put(report.name, report);

				/* traffic*/


							s=new String[]{"summarytraffic","device","Summary Traffic Devices"};
							report=new CReportDefinition(this,s[2],new int[]{1,2},60*60*1000,reportTypeTrafficSummary);
							// Traffic per device from summarytraffic, with device as the single
							// series key.
							report.setGraph("select FIRSTSEEN as afirstseen,device, cast(sum((bytes)*8)/(MODER/1000) as bigint) as bits_avgsec from "+s[0]+"  WHERECLAUSE  group by device,afirstseen order by device,afirstseen",new String[]{"device"},"bits_avgsec","afirstseen");
							// The table groups by key and device and returns the raw key column
							// alongside the device.
							report.setTable("select  key , device,cast(sum(bytes)*8 as bigint) as bits_total from "+s[0]+" WHERECLAUSE  group by key,device order by bits_total desc  limit 10","bits_total",true);
							reports.put(report.name, report);
								/* traffic*/
							 s=new String[]{"summarytrafficinterfacein","device","Summary Traffic Interfaces In"};
								report=new CReportDefinition(this,s[2],new int[]{1,2},60*60*1000,reportTypeTrafficSummary);
								// Per-interface inbound traffic with dif as the only series key.
								report.setGraph("select FIRSTSEEN as afirstseen,device||'_'||ifindex as dif, cast(sum((bytes)*8)/(MODER/1000) as bigint) as bits_avgsec from "+s[0]+"  WHERECLAUSE  group by dif,afirstseen order by dif,afirstseen",new String[]{"dif"},"bits_avgsec","afirstseen");
								report.setTable("select  key , device||'_'||ifindex as dif,cast(sum(bytes)*8 as bigint) as bits_total from "+s[0]+" WHERECLAUSE  group by key,dif order by bits_total desc  limit 10","bits_total",true);
								reports.put(report.name, report);
								s=new String[]{"summarytrafficinterfaceout","device","Summary Traffic Interfaces Out"};
								report=new CReportDefinition(this,s[2],new int[]{1,2},60*60*1000,reportTypeTrafficSummary);
								report.setGraph("select FIRSTSEEN as afirstseen,device||'_'||ifindex as dif, cast(sum((bytes)*8)/(MODER/1000) as bigint) as bits_avgsec from "+s[0]+"  WHERECLAUSE  group by dif,afirstseen order by dif,afirstseen",new String[]{"dif"},"bits_avgsec","afirstseen");
								report.setTable("select  key , device||'_'||ifindex as dif,cast(sum(bytes)*8 as bigint) as bits_total from "+s[0]+" WHERECLAUSE  group by key,dif order by bits_total desc  limit 10","bits_total",true);
								reports.put(report.name, report);

											 s=new String[]{"summarytraffic","device","Summary Traffic Destination IPs"};
							report=new CReportDefinition(this,s[2],new int[]{1,2},60*60*1000,reportTypeTrafficSummary);
							// Filters on another fixed type code and aliases key as trafficdestip.
							// The tables written without the as keyword still alias the column,
							// because PostgreSQL accepts a bare alias.
							report.setGraph("select FIRSTSEEN as afirstseen,key as trafficdestip, cast(sum((bytes)*8)/(MODER/1000) as bigint) as bits_avgsec from "+s[0]+"  WHERECLAUSE and type=12 group by key,afirstseen order by key,afirstseen",new String[]{"trafficdestip"},"bits_avgsec","afirstseen");
							report.setTable("select  key  trafficdestip,cast(sum(bytes)*8 as bigint) as bits_total from "+s[0]+" WHERECLAUSE and type=12 group by key order by bits_total desc limit 10","bits_total",true);
							reports.put(report.name, report);
									 s=new String[]{"summarytraffic","device","Summary Traffic Applications"};
							report=new CReportDefinition(this,s[2],new int[]{1,2},60*60*1000,reportTypeTrafficSummary);
							report.setGraph("select FIRSTSEEN as afirstseen,key as trafficappidname, cast(sum((bytes)*8)/(MODER/1000) as bigint) as bits_avgsec from "+s[0]+"  WHERECLAUSE and type=95 group by key,afirstseen order by key,afirstseen",new String[]{"trafficappidname"},"bits_avgsec","afirstseen");
							report.setTable("select  key  trafficappidname,cast(sum(bytes)*8 as bigint) as bits_total from "+s[0]+" WHERECLAUSE and type=95 group by key order by bits_total desc  limit 10","bits_total",true);
							reports.put(report.name, report);
									 s=new String[]{"summarytraffic","device","Summary Site Pairs"};
							report=new CReportDefinition(this,s[2],new int[]{1,2},60*60*1000,reportTypeTrafficSummary);
							// Groups on the decoded tgpair text rather than on key, so any keys
							// that decode to the same pair text are merged.
							report.setGraph("select FIRSTSEEN as afirstseen,((cast(key as bigint)>>32))::int  ||'-->'|| ((key::bigint<<32)>>32)::int as tgpair, cast(sum((bytes)*8)/(MODER/1000) as bigint) as bits_avgsec from "+s[0]+"  WHERECLAUSE and type=10000 group by tgpair ,afirstseen order by tgpair,afirstseen",new String[]{"tgpair"},"bits_avgsec","afirstseen");
							// The table also decodes the pair in SQL, so its rows use the tgpair
							// display rule, not the tgpairs one.
							report.setTable("select  ((cast(key as bigint)>>32))::int   ||'-->'|| ((key::bigint<<32)>>32)::int as tgpair,cast(sum(bytes)*8 as bigint) as bits_total from "+s[0]+" WHERECLAUSE and type=10000 group by tgpair order by bits_total desc  limit 10","bits_total",true);
							reports.put(report.name, report);


							 /* traffic group reports site*/
							  s=new String[]{"summarygroup","tgid","Summary Site Source IPs"};
								// Site versions of the group reports carry
								// reportTypeTrafficGroupSummary, so they are separate entries from
								// the Summary Group ones despite similar SQL.
								report=new CReportDefinition(this,s[2],new int[]{1,2},60*60*1000,reportTypeTrafficGroupSummary);
								// Source addresses per site: the fixed type filter and the
								// trafficsourceip alias work as in the group reports above.
								report.setGraph("select FIRSTSEEN as afirstseen,key as trafficsourceip, cast(sum((bytes)*8)/(MODER/1000) as bigint) as bits_avgsec from "+s[0]+"  WHERECLAUSE and type=8 group by key,afirstseen order by key,afirstseen",new String[]{"trafficsourceip"},"bits_avgsec","afirstseen");
								report.setTable("select  key  trafficsourceip,cast(sum(bytes)*8 as bigint) as bits_total from "+s[0]+" WHERECLAUSE and type=8 group by key order by bits_total desc  limit 10","bits_total",true);
								reports.put(report.name, report);

								s=new String[]{"summarygroup","device","Summary Site Destination IPs"};
								report=new CReportDefinition(this,s[2],new int[]{1,2},60*60*1000,reportTypeTrafficGroupSummary);
								report.setGraph("select FIRSTSEEN as afirstseen,key as trafficdestip, cast(sum((bytes)*8)/(MODER/1000) as bigint) as bits_avgsec from "+s[0]+"  WHERECLAUSE and type=12 group by key,afirstseen order by key,afirstseen",new String[]{"trafficdestip"},"bits_avgsec","afirstseen");
								report.setTable("select  key  trafficdestip,cast(sum(bytes)*8 as bigint) as bits_total from "+s[0]+" WHERECLAUSE and type=12 group by key order by bits_total desc limit 10","bits_total",true);
								reports.put(report.name, report);

								s=new String[]{"summarygroup","device","Summary Site Applications"};
								report=new CReportDefinition(this,s[2],new int[]{1,2},60*60*1000,reportTypeTrafficGroupSummary);
								report.setGraph("select FIRSTSEEN as afirstseen,key as trafficappidname, cast(sum((bytes)*8)/(MODER/1000) as bigint) as bits_avgsec from "+s[0]+"  WHERECLAUSE and type=95 group by key,afirstseen order by key,afirstseen",new String[]{"trafficappidname"},"bits_avgsec","afirstseen");
								report.setTable("select  key  trafficappidname,cast(sum(bytes)*8 as bigint) as bits_total from "+s[0]+" WHERECLAUSE and type=95 group by key order by bits_total desc  limit 10","bits_total",true);
								reports.put(report.name, report);



								
			/* Summary reports for interfaces */
			s=new String[]{"summaryinterfaces","device","Summary Interface Total Traffic"};
			// Byte-based in/out report over summaryinterfaces, built like its SNMP counterpart.
			report=new CReportDefinition(this,s[2],new int[]{1,2},60*1000,reportTypeSummary);
			// The Out half leaves its dir column unnamed; UNION takes names from the first branch,
			// so it is still read as dir. This setGraph call passes an extra false argument.
			report.setGraph("select FIRSTSEEN as afirstseen, device||'_'||ifindex as dif, cast(sum((bytesin)*8)/(MODER/1000) as bigint) as bits_avgsec,'In' as dir from "+s[0]+"  WHERECLAUSE group by dif,afirstseen "
			 +" union select FIRSTSEEN as afirstseen, device||'_'||ifindex as dif, cast(sum((bytesout)*8)/(MODER/1000) as bigint) as bits_avgsec,'Out'  from "+s[0]+"  WHERECLAUSE group by dif,afirstseen   order by dif,dir asc,afirstseen",new String[]{"dif","dir"},"bits_avgsec","afirstseen",false);
			report.setTable("select  device||'_'||ifindex as dif,cast((sum(bytesin+bytesout)*8) as bigint) as bits_total from "+s[0]+" WHERECLAUSE group by dif ORDERBY LIMITROW","bits_total",true);
			reports.put(report.name, report);

			s=new String[]{"summaryinterfaces","device","Summary Interface In"};
			report=new CReportDefinition(this,s[2],new int[]{1,2},60*1000,reportTypeSummary);
			// Registered with a graph query only; this definition gets no setTable call.
			report.setGraph("select FIRSTSEEN as afirstseen,device, device||'_'||ifindex as difin, cast(sum((bytesin)*8)/(MODER/1000) as bigint) as bits_avgsec from "+s[0]+"  WHERECLAUSE group by device,afirstseen,difin order by afirstseen",new String[]{"device","difin"},"bits_avgsec","afirstseen");
			reports.put(report.name, report);

			s=new String[]{"summaryinterfaces","device","Summary Interface In Peak"};
			report=new CReportDefinition(this,s[2],new int[]{1,2},60*1000,reportTypeSummary);
			// Inbound peak: the largest single bytesin*8 row per bucket divided by the constant
			// 60.
			report.setGraph("select FIRSTSEEN as afirstseen,device, device||'_'||ifindex as difin, cast(max((bytesin)*8)/(60) as bigint) as bits_peaksec from "+s[0]+"  WHERECLAUSE group by device,afirstseen,difin order by afirstseen",new String[]{"device","difin"},"bits_peaksec","afirstseen");
			reports.put(report.name, report);

			s=new String[]{"summaryinterfaces","device","Summary Interface Out"};
			report=new CReportDefinition(this,s[2],new int[]{1,2},60*1000,reportTypeSummary);
			// Outbound average, shaped like Summary Interface In but reading bytesout.
			report.setGraph("select FIRSTSEEN as afirstseen,device, device||'_'||ifindex as difout, cast(sum((bytesout)*8)/(MODER/1000) as bigint) as bits_avgsec from "+s[0]+"  WHERECLAUSE group by device,afirstseen,difout order by afirstseen",new String[]{"device","difout"},"bits_avgsec","afirstseen");
			reports.put(report.name, report);

			s=new String[]{"summaryinterfaces","device","Summary Interface Out Peak"};
			report=new CReportDefinition(this,s[2],new int[]{1,2},60*1000,reportTypeSummary);
			report.setGraph("select FIRSTSEEN as afirstseen,device, device||'_'||ifindex as difout, cast(max((bytesout)*8)/(60) as bigint) as bits_peaksec from "+s[0]+"  WHERECLAUSE group by device,afirstseen,difout order by afirstseen",new String[]{"device","difout"},"bits_peaksec","afirstseen");
			reports.put(report.name, report);
			/* Summary reports for ingress dscp */
			s=new String[]{"summarydscp","device","Summary Interface DSCP In Ingress Bytes"};
			report=new CReportDefinition(this,s[2],new int[]{1,2},60*1000,reportTypeSummary);
			// DSCP reports split ingress from egress on the 256 bit of tos. tos&256=0 keeps rows
			// with that bit clear, which the direction rule of getTableDataDisplay shows as
			// Ingress. A row with tos 440 has 440&256 = 256 and falls to the egress reports.
			report.setGraph("select FIRSTSEEN as afirstseen,tos&255>>2 as dscp, cast(sum((bytes)*8)/(MODER/1000) as bigint) as bits_avgsec from "+s[0]+"  WHERECLAUSE and tos&256=0  group by afirstseen,dscp order by afirstseen",new String[]{"dscp"},"bits_avgsec","afirstseen");
			reports.put(report.name, report);
			s=new String[]{"summarydscp","device","Summary Interface DSCP Out Ingress Bytes"};
			report=new CReportDefinition(this,s[2],new int[]{1,2},60*1000,reportTypeSummary);
			report.setGraph("select FIRSTSEEN as afirstseen,tos&255>>2 as dscp, cast(sum((bytes)*8)/(MODER/1000) as bigint) as bits_avgsec from "+s[0]+"  WHERECLAUSE and tos&256=0  group by afirstseen,dscp order by afirstseen",new String[]{"dscp"},"bits_avgsec","afirstseen");
			reports.put(report.name, report);
			/* Summary reports for egress dscp */
			s=new String[]{"summarydscp","device","Summary Interface DSCP In Egress Bytes"};
			report=new CReportDefinition(this,s[2],new int[]{1,2},60*1000,reportTypeSummary);
			// Egress variant: tos&256=256 keeps only rows whose 256 bit is set.
			report.setGraph("select FIRSTSEEN as afirstseen,tos&255>>2 as dscp, cast(sum((bytes)*8)/(MODER/1000) as bigint) as bits_avgsec from "+s[0]+"  WHERECLAUSE and tos&256=256  group by afirstseen,dscp order by afirstseen",new String[]{"dscp"},"bits_avgsec","afirstseen");
			reports.put(report.name, report);
			s=new String[]{"summarydscp","device","Summary Interface DSCP Out Egress Bytes"};
			report=new CReportDefinition(this,s[2],new int[]{1,2},60*1000,reportTypeSummary);
			// Same query text as the preceding egress report, registered under a second name.
			report.setGraph("select FIRSTSEEN as afirstseen,tos&255>>2 as dscp, cast(sum((bytes)*8)/(MODER/1000) as bigint) as bits_avgsec from "+s[0]+"  WHERECLAUSE and tos&256=256  group by afirstseen,dscp order by afirstseen",new String[]{"dscp"},"bits_avgsec","afirstseen");
			reports.put(report.name, report);
			
			
			s=new String[]{"summaryinterfaces","device","Summary Interface In Packets"};
			report=new CReportDefinition(this,s[2],new int[]{1,2},60*1000,reportTypeSummary);
			// Inbound packet rate from summaryinterfaces counts, with no duration factor.
			report.setGraph("select FIRSTSEEN as afirstseen,device, device||'_'||ifindex as difin, cast(sum((pktsin))/(MODER/1000) as bigint) as pkts_avgsec from "+s[0]+"  WHERECLAUSE group by device,afirstseen,difin order by afirstseen",new String[]{"device","difin"},"pkts_avgsec","afirstseen");
			reports.put(report.name, report);

			s=new String[]{"summaryinterfaces","device","Summary Interface Out Packets"};
			report=new CReportDefinition(this,s[2],new int[]{1,2},60*1000,reportTypeSummary);
			report.setGraph("select FIRSTSEEN as afirstseen,device, device||'_'||ifindex as difout, cast(sum((pktsout))/(MODER/1000) as bigint) as pkts_avgsec from "+s[0]+"  WHERECLAUSE group by device,afirstseen,difout order by afirstseen",new String[]{"device","difout"},"pkts_avgsec","afirstseen");
			reports.put(report.name, report);

			s=new String[]{"summaryinterfaces","device","Summary Interface In Flows"};
			report=new CReportDefinition(this,s[2],new int[]{1,2},60*1000,reportTypeSummary);
			// Inbound flow rate per interface, flowsin summed per bucket and divided by
			// MODER/1000.
			report.setGraph("select FIRSTSEEN as afirstseen,device, device||'_'||ifindex as difin, cast(sum((flowsin))/(MODER/1000) as bigint) as flows_avgsec from "+s[0]+"  WHERECLAUSE group by device,afirstseen,difin order by afirstseen",new String[]{"device","difin"},"flows_avgsec","afirstseen");
			reports.put(report.name, report);

			s=new String[]{"summaryinterfaces","device","Summary Interface Out Flows"};
			report=new CReportDefinition(this,s[2],new int[]{1,2},60*1000,reportTypeSummary);
			report.setGraph("select FIRSTSEEN as afirstseen,device, device||'_'||ifindex as difout, cast(sum((flowsout))/(MODER/1000) as bigint) as flows_avgsec from "+s[0]+"  WHERECLAUSE group by device,afirstseen,difout order by afirstseen",new String[]{"device","difout"},"flows_avgsec","afirstseen");
			reports.put(report.name, report);

			
			
			
			
			s=new String[]{"summaryinterfaces","device","All InterfacesOld"};
			// Per-interface table with average and maximum rates in each direction.
			report=new CReportDefinition(this,s[2],new int[]{1,2},60*1000,reportTypeSummary);
			// One series per interface: the in+out bits rate per bucket.
			report.setGraph("select FIRSTSEEN as afirstseen, device||'_'||ifindex as dif, cast(sum((bytesin+bytesout)*8)/(MODER/1000) as bigint) as bits_avgsec from "+s[0]+"  WHERECLAUSE group by afirstseen,dif order by dif,afirstseen",new String[]{"dif"},"bits_avgsec","afirstseen");
			// The *intpct columns repeat the plain average and maximum expressions.
			// getTableDataDisplay emits empty raw and display strings for them in JSON mode. There
			// is no LIMITROW token, so only ordering is applied.
			report.setTable("select  device,device||'_'||ifindex as dif,cast((sum(bytesin+bytesout)*8) as bigint) as bits_total,cast(avg((bytesin*8)/(MODER/1000))as bigint)as avgbitsin,cast(avg((bytesin*8)/(MODER/1000))as bigint)as avgbitsinintpct,cast(avg((bytesout*8)/(MODER/1000))as bigint)as avgbitsout,cast(avg((bytesout*8)/(MODER/1000))as bigint)as avgbitsoutintpct,cast(max((bytesin*8)/(MODER/1000))as bigint)as maxbitsin,cast(max((bytesin*8)/(MODER/1000))as bigint)as maxbitsinintpct,cast(max((bytesout*8)/(MODER/1000))as bigint)as maxbitsout,cast(max((bytesout*8)/(MODER/1000))as bigint)as maxbitsoutintpct  from "+s[0]+" WHERECLAUSE group by device,dif ORDERBY ","bits_total",true);
			reports.put(report.name, report);

			s=new String[]{"netflow","server","All Interfaces"};
			// Interface report from raw netflow, with domain {2} only.
			report=new CReportDefinition(this,s[2],new int[]{2},60*1000,reportTypeSummary);
			// One series per (input interface, output interface) pair, using difin and difout as
			// keys.
			report.setGraph("select FIRSTSEEN as afirstseen, device||'_'||inif as difin, device||'_'||outif as difout, cast(sum((bytes)*8)/(MODER/1000) as bigint) as bits_avgsec from "+s[0]+"  WHERECLAUSE group by afirstseen,difin,difout order by difin,difout,afirstseen",new String[]{"difin","difout"},"bits_avgsec","afirstseen");
			// x sums bits per in/out interface pair. The union all then emits each pair twice,
			// once crediting difin as input and once crediting difout as output, and the outer
			// query sums per interface. A pair (A_1, B_2, 800) becomes rows (A_1, 800, 0) and
			// (B_2, 0, 800). The constant last column total_entries_count is treated as a count by
			// getTableDataDisplay.
			report.setTable("with x as (select   device||'_'||inif as difin, device||'_'||outif as difout,cast((sum(bytes)*8) as bigint) as bits_total from netflow WHERECLAUSE group by device,difin,difout  ) "
					+ "select dif,sum(bitsin) as sumbitsin,sum(bitsout)  as sumbitsout,0 as total_entries_count from ( select difin as dif,bits_total as bitsin,0 as bitsout from x "+
"union all "+
 " select difout as dif,0 as bitsin,bits_total as bitsout  from x) as a group by  dif ORDERBY LIMITROW","dif",true);
			reports.put(report.name, report);

			 s=new String[]{"events","server","Category Hits Over Time"};
			// Event hits per category and bucket from events, with count(*) counting rows. Domain
			// {1} only and no table.
			report=new CReportDefinition(this,s[2],new int[]{1},60*1000,reportTypeSummary);
			report.setGraph("select FIRSTSEEN as afirstseen, category as secflowfieldcategory,  cast(count(*) as bigint) as secflowhits from "+s[0]+"  WHERECLAUSE group by afirstseen,secflowfieldcategory order by secflowfieldcategory,afirstseen",new String[]{"secflowfieldcategory"},"secflowhits","afirstseen");
			reports.put(report.name, report);

			s=new String[]{"summaryevents","server","Category Hits Over Time Summarised"};
			report=new CReportDefinition(this,s[2],new int[]{1},60*1000,reportTypeSummary);
			// The summarised variant sums eventcount instead of counting rows, so each summary row
			// can stand for many events.
			report.setGraph("select FIRSTSEEN as afirstseen, category as secflowfieldcategory,  cast(sum(eventcount) as bigint) as secflowhits from "+s[0]+"  WHERECLAUSE group by afirstseen,secflowfieldcategory order by secflowfieldcategory,afirstseen",new String[]{"secflowfieldcategory"},"secflowhits","afirstseen");
			reports.put(report.name, report);

			
			
			

			// Each forensicsReportDef row is read as table (s1[0]), an array of column expressions
			// (s1[1]) and report name (s1[2]). Every such report gets domain {4} and
			// ROS.forensicsMinDuration.
			for (Object  s1 []:CROSUtils.forensicsReportDef){
				// The name is cast to String, so s1[2] must hold a String at runtime.
				report=new CReportDefinition(this,(String)s1[2],new int[]{4},ROS.forensicsMinDuration,reportTypeForensics);
				// The helpers turn the expression array into the select list, the group-by list
				// and the series key names. getColumnNames casts s1[1] to String[], so that
				// element must really be a String array and not merely an Object array of strings.
				report.setGraph("select FIRSTSEEN as afirstseen,"+CReports.addForensicsSelect((Object [])s1[1])+", cast(sum((bytes)*8)/(MODER/1000) as bigint) as bits_avgsec from "+s1[0]+"  WHERECLAUSE group by afirstseen,"+CReports.addForensicsGroup((Object [])s1[1])+" order by "+CReports.addForensicsGroup((Object [])s1[1])+",afirstseen",getColumnNames((String [])s1[1]),"bits_avgsec","afirstseen");
				// The table groups by the same alias list and sums bits per combination.
				report.setTable("select "+CReports.addForensicsSelect((Object[])s1[1])+", cast((sum(bytes)*8) as bigint) as bits_total from "+s1[0]+" WHERECLAUSE group by "+CReports.addForensicsGroup((Object [])s1[1])+" ORDERBY LIMITROW","bits_total",true);
				reports.put(report.name, report);
				
			}

			// Interface share reports over raw netflow.
			report=new CReportDefinition(this,"Interfaces By Source Pct",new int[]{4},ROS.forensicsMinDuration,reportTypeForensics);
			report.setGraph("select FIRSTSEEN as afirstseen,device||'_'||inif as difin  ,cast(sum((bytes)*8)/(MODER/1000) as bigint) as pct_avg_in from netflow WHERECLAUSE  group by afirstseen,difin order by pct_avg_in,afirstseen asc",new String[]{"difin"},"pct_avg_in","afirstseen");
			// The table divides by REPORTPERIOD/1000 instead of MODER/1000, giving one average
			// over the whole report period per input interface.
			report.setTable("select device||'_'||inif as difin  ,cast(sum((bytes)*8)/(REPORTPERIOD/1000) as bigint) as pct_avg_in from netflow WHERECLAUSE group by difin ORDERBY LIMITROW","pct_avg_in",true);
			reports.put(report.name, report);
			report=new CReportDefinition(this,"Interfaces By Destination Pct",new int[]{4},ROS.forensicsMinDuration,reportTypeForensics);
			report.setGraph("select FIRSTSEEN as afirstseen,device||'_'||outif as difout  ,cast(sum((bytes)*8)/(MODER/1000) as bigint) as pct_avg_out from netflow WHERECLAUSE  group by afirstseen,difout order by pct_avg_out,afirstseen asc",new String[]{"difout"},"pct_avg_out","afirstseen");
			report.setTable("select device||'_'||outif as difout  ,cast(sum((bytes)*8)/(REPORTPERIOD/1000) as bigint) as pct_avg_out from netflow WHERECLAUSE group by difout ORDERBY LIMITROW","pct_avg_out",true);
			reports.put(report.name, report);

			report=new CReportDefinition(this,"Applications With Flow Count",new int[]{4},ROS.forensicsMinDuration,reportTypeForensics);
			// Counts flows per application per bucket.
			report.setGraph("select FIRSTSEEN as afirstseen,appid  ,count(*) as flowcount  from netflow WHERECLAUSE  group by afirstseen,appid order by flowcount,afirstseen asc",new String[]{"appid"},"flowcount","afirstseen");
			// The table adds distinct source and destination counts and total bits per appid,
			// sorted on flowcount.
			report.setTable("select appid  ,count(*) as flowcount, count(distinct(srcadd)) as srccount, count(distinct(dstadd)) as dstcount, cast(sum(bytes*8)as bigint) as bits_total from netflow WHERECLAUSE group by appid ORDERBY LIMITROW","flowcount",true);
			reports.put(report.name, report);

			report=new CReportDefinition(this,"Application Flows With User",new int[]{4},ROS.forensicsMinDuration,reportTypeForensics);
			// Four series keys (srcadd, dstadd, appid, userid), so each combination becomes one
			// series.
			report.setGraph("select FIRSTSEEN as afirstseen,srcadd as srcadd,dstadd as dstadd,appid as appid,userid as userid, cast(sum((bytes)*8)/(MODER/1000) as bigint) as bits_avgsec from netflow  WHERECLAUSE group by afirstseen,srcadd,dstadd,appid,userid order by srcadd,dstadd,appid,userid,afirstseen asc",new String[]{"srcadd","dstadd","appid","userid"},"bits_avgsec","afirstseen");
			report.setTable("select srcadd as srcadd,dstadd as dstadd,appid as appid,userid as userid, cast((sum(bytes)*8) as bigint) as bits_total from netflow WHERECLAUSE group by srcadd,dstadd,appid,userid ORDERBY LIMITROW","bits_total",true);
			reports.put(report.name, report);

			report=new CReportDefinition(this,"All Fields",new int[]{4},ROS.forensicsMinDuration,reportTypeForensics);
			// Graph has no series key: one line of total bits rate per bucket.
			report.setGraph("select FIRSTSEEN as afirstseen, cast(sum((bytes)*8)/(MODER/1000) as bigint) as bits_avgsec from netflow  WHERECLAUSE group by afirstseen order by afirstseen",new String[]{},"bits_avgsec","afirstseen");
			// Row-level dump. tos is split into direction (tos&256) and tos&255, customerid and
			// engineid are renamed tgsrc and tgdst for display, and meta is cast to text.
			report.setTable("select firstseen,duration,device,customerid as tgsrc,engineid as tgdst,tos&256 as direction,userid,userdomain,srcadd,dstadd,srcport,dstport,appid,postureid,nexthop,srcmac,dstmac,device||'_'||inif as difin,device||'_'||outif as difout,pkts,bytes*8 as bits,flags,proto,tos&255 as tos,srcas,dstas,spare as fpr,url,fwextcode,fwevent,meta::varchar(60000) from netflow WHERECLAUSE  ORDERBY LIMITROW","firstseen",true);
			reports.put(report.name, report);

			  
			report=new CReportDefinition(this,"All Fields Max FPR",new int[]{4},ROS.forensicsMinDuration,reportTypeForensics);
			// FPR reports read the spare column, keep only rows where it is above zero, and plot
			// the maximum per bucket.
			report.setGraph("select FIRSTSEEN as afirstseen,cast( max(spare) as integer) as maxfpr from netflow  WHERECLAUSE and spare >0 group by afirstseen order by afirstseen",new String[]{},"maxfpr","afirstseen");
			report.setTable("select firstseen,duration,cast( spare as integer) as fpr,device,customerid as tgsrc,engineid as tgdst,srcadd,dstadd,srcport,dstport,appid,nexthop,srcmac,dstmac,inif,outif,pkts,bytes*8 as bits,flags,proto,tos,srcas,dstas from netflow WHERECLAUSE and spare>0 ORDERBY LIMITROW","firstseen",true);
			reports.put(report.name, report);

			report=new CReportDefinition(this,"All Fields Avg FPR",new int[]{4},ROS.forensicsMinDuration,reportTypeForensics);
			// Same filter, plotting the per-bucket average of spare.
			report.setGraph("select FIRSTSEEN as afirstseen,cast( avg(spare) as integer) as avgfpr from netflow  WHERECLAUSE and spare >0 group by afirstseen order by afirstseen",new String[]{},"avgfpr","afirstseen");
			report.setTable("select firstseen,duration,cast( spare as integer) as fpr,device,customerid as tgsrc,engineid as tgdst,srcadd,dstadd,srcport,dstport,appid,nexthop,srcmac,dstmac,inif,outif,pkts,bytes*8 as bits,flags,proto,tos,srcas,dstas from netflow WHERECLAUSE and spare>0 ORDERBY LIMITROW","firstseen",true);
			reports.put(report.name, report);

			report=new CReportDefinition(this,"All Fields Min FPR",new int[]{4},ROS.forensicsMinDuration,reportTypeForensics);
			// Same filter, plotting the per-bucket minimum of spare.
			report.setGraph("select FIRSTSEEN as afirstseen,cast( min(spare) as integer) as minfpr from netflow  WHERECLAUSE and spare >0 group by afirstseen order by afirstseen",new String[]{},"minfpr","afirstseen");
			report.setTable("select firstseen,duration,cast( spare as integer) as fpr,device,customerid as tgsrc,engineid as tgdst,srcadd,dstadd,srcport,dstport,appid,nexthop,srcmac,dstmac,inif,outif,pkts,bytes*8 as bits,flags,proto,tos,srcas,dstas from netflow WHERECLAUSE and spare>0 ORDERBY LIMITROW","firstseen",true);
			reports.put(report.name, report);

			report=new CReportDefinition(this,"Duration Max",new int[]{4},ROS.forensicsMinDuration,reportTypeForensics);
			// The longest flow duration per bucket, cast to bigint. The table lists flows sorted
			// on duration.
			report.setGraph("select FIRSTSEEN as afirstseen,cast( max(duration) as bigint) as maxduration from netflow  WHERECLAUSE group by afirstseen order by afirstseen",new String[]{},"maxduration","afirstseen");
			report.setTable("select firstseen,duration,cast( spare as integer) as fpr,device,customerid as tgsrc,engineid as tgdst,srcadd,dstadd,srcport,dstport,appid,nexthop,srcmac,dstmac,inif,outif,pkts,bytes*8 as bits,flags,proto,tos,srcas,dstas from netflow WHERECLAUSE  ORDERBY LIMITROW","duration",true);
			reports.put(report.name, report);

			report=new CReportDefinition(this,"Duration Avg",new int[]{4},ROS.forensicsMinDuration,reportTypeForensics);
			// Average duration per bucket. The table is the same listing as Duration Max.
			report.setGraph("select FIRSTSEEN as afirstseen,cast( avg(duration) as bigint) as avgduration from netflow  WHERECLAUSE group by afirstseen order by afirstseen",new String[]{},"avgduration","afirstseen");
			report.setTable("select firstseen,duration,cast( spare as integer) as fpr,device,customerid as tgsrc,engineid as tgdst,srcadd,dstadd,srcport,dstport,appid,nexthop,srcmac,dstmac,inif,outif,pkts,bytes*8 as bits,flags,proto,tos,srcas,dstas from netflow WHERECLAUSE  ORDERBY LIMITROW","duration",true);
			reports.put(report.name, report);

			report=new CReportDefinition(this,"Ports As Dest By Dest Add Popularity",new int[]{4},ROS.forensicsMinDuration,reportTypeForensics);
			// For each destination port, counts the distinct destination addresses seen per
			// bucket.
			report.setGraph("select FIRSTSEEN as afirstseen, dstport,cast((count(distinct(dstadd))) as bigint) as dstcount from netflow WHERECLAUSE group by afirstseen,dstport order by dstport,dstcount,afirstseen asc",new String[]{"dstport"},"dstcount","afirstseen");
			report.setTable("select dstport,count(distinct(dstadd)) as dstcount from netflow  WHERECLAUSE group by dstport ORDERBY LIMITROW","dstcount",true);
			reports.put(report.name, report);

			report=new CReportDefinition(this,"Addresses As Sources And Dest Port By Dest Count",new int[]{4},ROS.forensicsMinDuration,reportTypeForensics);
			// Series keyed by source address and destination port, counting distinct destinations.
			report.setGraph("select FIRSTSEEN as afirstseen, srcadd,dstport,cast((count(distinct(dstadd))) as bigint) as dstcount from netflow WHERECLAUSE group by afirstseen,srcadd,dstport order by srcadd,dstport,dstcount,afirstseen asc",new String[]{"srcadd","dstport"},"dstcount","afirstseen");
			report.setTable("select srcadd,dstport,count(distinct(dstadd)) as dstcount from netflow  WHERECLAUSE group by srcadd,dstport ORDERBY LIMITROW","dstcount",true);
			reports.put(report.name, report);

			report=new CReportDefinition(this,"Subnet Class C Destination By Dest IP Count",new int[]{4},ROS.forensicsMinDuration,reportTypeForensics);
			// dstadd minus dstadd mod 256 clears the last octet. Address 3232235876 gives
			// 3232235876 - 100 = 3232235776, the .0 network of its /24, which getTableDataDisplay
			// renders through inet_btoa.
			report.setGraph("select FIRSTSEEN as afirstseen, dstadd-modulus(dstadd,256) as dstsubnetc,cast((count(distinct(dstadd))) as bigint) as dstcount from netflow WHERECLAUSE group by afirstseen,dstsubnetc order by dstcount,afirstseen asc",new String[]{"dstsubnetc"},"dstcount","afirstseen");
			report.setTable("select dstadd-modulus(dstadd,256) as dstsubnetc,count(distinct(dstadd)) as dstcount from netflow  WHERECLAUSE group by dstsubnetc ORDERBY LIMITROW","dstcount",true);
			reports.put(report.name, report);

			report=new CReportDefinition(this,"Subnet Class C Source By Source IP Count",new int[]{4},ROS.forensicsMinDuration,reportTypeForensics);
			// Same /24 reduction applied to source addresses.
			report.setGraph("select FIRSTSEEN as afirstseen, srcadd-modulus(srcadd,256) as srcsubnetc,cast((count(distinct(srcadd))) as bigint) as srccount from netflow WHERECLAUSE group by afirstseen,srcsubnetc order by srccount,afirstseen asc",new String[]{"srcsubnetc"},"srccount","afirstseen");
			report.setTable("select srcadd-modulus(srcadd,256) as srcsubnetc,count(distinct(srcadd)) as srccount from netflow  WHERECLAUSE group by srcsubnetc ORDERBY LIMITROW","srccount",true);
			reports.put(report.name, report);

			report=new CReportDefinition(this,"Ports As Dest By Src Add Popularity",new int[]{4},ROS.forensicsMinDuration,reportTypeForensics);
			// For each destination port, counts distinct source addresses per bucket.
			report.setGraph("select FIRSTSEEN as afirstseen, dstport,cast((count(distinct(srcadd))) as bigint) as srccount from netflow WHERECLAUSE group by afirstseen,dstport order by dstport,srccount,afirstseen asc",new String[]{"dstport"},"srccount","afirstseen");
			report.setTable("select dstport,count(distinct(srcadd)) as srccount from netflow  WHERECLAUSE group by dstport ORDERBY LIMITROW","srccount",true);
			reports.put(report.name, report);

			report=new CReportDefinition(this,"Ports As Src By Dest Add Popularity",new int[]{4},ROS.forensicsMinDuration,reportTypeForensics);
			report.setGraph("select FIRSTSEEN as afirstseen, srcport,cast((count(distinct(dstadd))) as bigint) as dstcount from netflow WHERECLAUSE group by afirstseen,srcport order by srcport,dstcount,afirstseen asc",new String[]{"srcport"},"dstcount","afirstseen");
			report.setTable("select srcport,count(distinct(dstadd)) as dstcount from netflow  WHERECLAUSE group by srcport ORDERBY LIMITROW","dstcount",true);
			reports.put(report.name, report);

			report=new CReportDefinition(this,"Ports As Src By Src Add Popularity",new int[]{4},ROS.forensicsMinDuration,reportTypeForensics);
			report.setGraph("select FIRSTSEEN as afirstseen, srcport,cast((count(distinct(srcadd))) as bigint) as srccount from netflow WHERECLAUSE group by afirstseen,srcport order by srcport,srccount,afirstseen asc",new String[]{"srcport"},"srccount","afirstseen");
			report.setTable("select srcport,count(distinct(srcadd)) as srccount from netflow  WHERECLAUSE group by srcport ORDERBY LIMITROW","srccount",true);
			reports.put(report.name, report);

			report=new CReportDefinition(this,"Servers As Src Address",new int[]{4},ROS.forensicsMinDuration,reportTypeForensics);
			// The inner query summarises each source address per bucket. The outer filter keeps
			// addresses with more than 5 records, fewer than 5 distinct source ports and more than
			// 5 distinct destinations. So an address answering eight destinations from two ports
			// over six records qualifies.
			report.setGraph("select afirstseen ,srcadd ,dstcount as dstsavgsec,localports,bits_avgsec from ("
					+ "select FIRSTSEEN as afirstseen,srcadd as srcadd,count(distinct(dstadd)) as dstcount,count(distinct(srcport)) as localports,count(distinct(dstport)) as remoteports,count(*) as records,cast(sum((bytes)*8)/(MODER/1000) as bigint) as bits_avgsec from netflow WHERECLAUSE group by afirstseen,srcadd) as a where a.records>5 and a.localports<5 and a.dstcount>5 "
					+ " group by afirstseen,srcadd,dstcount,localports,bits_avgsec order by srcadd,afirstseen asc",new String[]{"srcadd"},"bits_avgsec","afirstseen");
			// The table applies the same three thresholds over the whole window and converts
			// summed bytes to bits in the outer select.
			report.setTable("select srcadd ,dstcount,localports,remoteports,sessions,(bytes*8) as bits from (select srcadd as srcadd,count(distinct(dstadd)) as dstcount,count(distinct(srcport)) as localports,count(distinct(dstport)) as remoteports,count(*) as sessions,cast(sum((bytes)) as bigint) as bytes from netflow WHERECLAUSE group by srcadd ) as a where a.sessions>5 and a.localports<5 and a.dstcount>5 group by srcadd,dstcount,sessions,localports,remoteports,bytes ORDERBY LIMITROW","dstcount",true);
			reports.put(report.name, report);
			
			report=new CReportDefinition(this,"Servers As Dst Address",new int[]{4},ROS.forensicsMinDuration,reportTypeForensics);
			// Mirror of the source-side report: a destination address qualifies with more than 5
			// records, fewer than 5 distinct destination ports and more than 5 distinct sources.
			report.setGraph("select afirstseen ,dstadd ,srccount as srcsavgsec,localports,bits_avgsec from ("
					+ "select FIRSTSEEN as afirstseen,dstadd as dstadd,count(distinct(srcadd)) as srccount,count(distinct(dstport)) as localports,count(distinct(srcport)) as remoteports,count(*) as records,cast(sum((bytes)*8)/(MODER/1000) as bigint) as bits_avgsec from netflow WHERECLAUSE group by afirstseen,dstadd) as a where a.records>5 and a.localports<5 and a.srccount>5 "
					+ " group by afirstseen,dstadd,srccount,localports,bits_avgsec order by dstadd,afirstseen asc",new String[]{"dstadd"},"bits_avgsec","afirstseen");
			// Window-wide version with the same thresholds, sorted on srccount.
			report.setTable("select dstadd ,srccount,localports,remoteports,sessions,(bytes*8) as bits from (select dstadd as dstadd,count(distinct(srcadd)) as srccount,count(distinct(dstport)) as localports,count(distinct(srcport)) as remoteports,count(*) as sessions,cast(sum((bytes)) as bigint) as bytes from netflow WHERECLAUSE group by dstadd ) as a where a.sessions>5 and a.localports<5 and a.srccount>5 group by dstadd,srccount,sessions,localports,remoteports,bytes ORDERBY LIMITROW","srccount",true);
			reports.put(report.name, report);

			report=new CReportDefinition(this,"Address Source Count",new int[]{4},ROS.forensicsMinDuration,reportTypeForensics);
			// One series with the number of distinct source addresses per bucket.
			report.setGraph("select FIRSTSEEN as afirstseen ,count(distinct(srcadd)) as srccount from   netflow WHERECLAUSE group by afirstseen order by  afirstseen asc",new String[]{},"srccount","afirstseen");
			// The table returns a single aggregate row, so ordering and the row limit have nothing
			// to act on.
			report.setTable("select count(distinct(srcadd)) as srccount from netflow WHERECLAUSE ORDERBY LIMITROW","srccount",true);
			reports.put(report.name, report);


			report=new CReportDefinition(this,"Address Destination Count",new int[]{4},ROS.forensicsMinDuration,reportTypeForensics);
			report.setGraph("select FIRSTSEEN as afirstseen ,count(distinct(dstadd)) as dstcount from   netflow WHERECLAUSE group by afirstseen order by  afirstseen asc",new String[]{},"dstcount","afirstseen");
			report.setTable("select count(distinct(dstadd)) as dstcount from netflow WHERECLAUSE ORDERBY LIMITROW","dstcount",true);
			reports.put(report.name, report);

			report=new CReportDefinition(this,"Servers As Src With Ports",new int[]{4},ROS.forensicsMinDuration,reportTypeForensics);
			// Groups by address and port together, so localports counts one port per group. The
			// graph filter is localports<3, and the value column is dstsavgsec, labelled
			// Destinations/s.
			report.setGraph("select afirstseen ,srcadd  ,srcport,dstcount as dstsavgsec,localports,bits_avgsec from ("
	          +"select FIRSTSEEN as afirstseen,srcadd as srcadd ,srcport,count(distinct(dstadd)) as dstcount,count(distinct(srcport)) as localports,count(distinct(dstport)) as remoteports,count(*) as records,cast(sum((bytes)*8)/(MODER/1000) as bigint) as bits_avgsec from netflow WHERECLAUSE group by afirstseen,srcadd ,srcport) as a where a.records>5 and a.localports<3 and a.dstcount>5 "
          + " group by afirstseen,srcadd ,srcport,dstcount,localports,bits_avgsec order by srcadd,afirstseen asc",new String[]{"srcadd","srcport"},"dstsavgsec","afirstseen");
			// The table uses localports<5 and the same record and destination thresholds, per
			// source address and port.
			report.setTable("select srcadd ,srcport,dstcount,localports,remoteports,sessions,(bytes*8) as bits from (select srcadd as srcadd,srcport,count(distinct(dstadd)) as dstcount,count(distinct(srcport)) as localports,count(distinct(dstport)) as remoteports,count(*) as sessions,cast(sum((bytes)) as bigint) as bytes from netflow WHERECLAUSE group by srcadd,srcport ) as a where a.sessions>5 and a.localports<5 and a.dstcount>5 group by srcadd,srcport,dstcount,sessions,localports,remoteports,bytes ORDERBY LIMITROW","dstcount",true);
			reports.put(report.name, report);

			report=new CReportDefinition(this,"Servers As Dest With Ports",new int[]{4},ROS.forensicsMinDuration,reportTypeForensics);
			// Destination-side version keyed by address and port; the value column is srcsavgsec,
			// labelled Sources/s.
			report.setGraph("select afirstseen ,dstadd  ,dstport,srccount as srcsavgsec,localports,bits_avgsec from ("
					+ "select FIRSTSEEN as afirstseen,dstadd as dstadd ,dstport,count(distinct(srcadd)) as srccount,count(distinct(dstport)) as localports,count(distinct(srcport)) as remoteports,count(*) as records,cast(sum((bytes)*8)/(MODER/1000) as bigint) as bits_avgsec from netflow WHERECLAUSE group by afirstseen,dstadd ,dstport) as a where a.records>5 and a.localports<3 and a.srccount>5 "
					+ " group by afirstseen,dstadd ,dstport,srccount,localports,bits_avgsec order by dstadd,afirstseen asc",new String[]{"dstadd","dstport"},"srcsavgsec","afirstseen");
			// The window-wide table keeps groups with more than 5 sessions and more than 5
			// distinct sources.
			report.setTable("select dstadd ,dstport,srccount,localports,remoteports,sessions,(bytes*8) as bits from (select dstadd as dstadd,dstport,count(distinct(srcadd)) as srccount,count(distinct(dstport)) as localports,count(distinct(srcport)) as remoteports,count(*) as sessions,cast(sum((bytes)) as bigint) as bytes from netflow WHERECLAUSE group by dstadd,dstport ) as a where a.sessions>5 and a.localports<5 and a.srccount>5 group by dstadd,dstport,srccount,sessions,localports,remoteports,bytes ORDERBY LIMITROW","srccount",true);
			reports.put(report.name, report);

			
	}

	/* add a report and overwrite old definition as necessary*/
	public void addReport(CReportDefinition report)
	{
		// Both branches store the definition, so an existing entry with the same name is always
		// replaced. The branches only differ in the log text, which includes the previous entry,
		// or null when there was none.
		if (reports.containsKey(report.name))
		{
			log.warn("Report already exists, replacing :"+reports.get(report.name)+" with "+report);
			reports.put(report.name, report);

		}
		else
		{
			log.warn("Report new, replacing :"+reports.get(report.name)+" with "+report);
			reports.put(report.name, report);
		}
	}
	/**
	 * Returns the output name of each column expression. For an entry containing " as ", that is
	 * the text after its first occurrence; otherwise it is the entry itself. For example,
	 * ["srcadd", "dstadd-modulus(dstadd,256) as dstsubnetc"] gives ["srcadd", "dstsubnetc"]. The
	 * match is case-sensitive and uses the first " as ", so an expression that contains " as "
	 * before its alias would yield a wrong name.
	 */
	public static String[] getColumnNames(String in[])
	{
		String t[]=new String[in.length];
		for (int i=0;i<in.length;i++)
		{
			if (in[i].contains(" as "))
			{
				t[i]=in[i].substring(in[i].indexOf(" as ")+4);
			}
			else
			{
				t[i]=in[i];
			}
		}
		return t;
	}
	/**
	 * Builds a comma-separated select list. Entries that already contain " as " are copied
	 * unchanged, and bare columns are written as "col as col". For example, ["srcport", "proto as
	 * p"] gives "srcport as srcport,proto as p". Every element must be a String, because each is
	 * cast.
	 */
	public static String addForensicsSelect(Object d[])
	{
		StringBuilder sb=new StringBuilder();

		for (int i=0;i<d.length;i++)
		{
			if (((String)d[i]).indexOf(" as ")>-1)
			{
				sb.append(d[i]);
			}
			else
			{
				sb.append(d[i]+" as "+(String)d[i]);
			}
			// A comma is added after every element except the last, so an empty array gives an
			// empty string.
			if(i<(d.length-1))
			{
				sb.append(",");
			}
		}

		return sb.toString();
	}

	/**
	 * Builds the matching group-by list from the same array, using the alias after the first " as
	 * " or else the bare column. For example, ["srcport", "proto as p"] gives "srcport,p", so
	 * grouping refers to the names created by addForensicsSelect.
	 */
	public static String addForensicsGroup(Object d[])
	{
		StringBuilder sb=new StringBuilder();

		for (int i=0;i<d.length;i++)
		{
			int index=((String)d[i]).indexOf(" as ");
			if (index==-1)
			{
				sb.append((String)d[i]);
			}
			else
			{
				sb.append(((String)d[i]).substring(index+4));
			}
			if(i<(d.length-1))
			{
				sb.append(",");
			}

		}

		return sb.toString();
	}

	/**
	 * Queries in progress, keyed by CRunningQuery.key(). processAPIGet adds and removes entries,
	 * and cancelRunningQuery scans them.
	 */
	public ConcurrentHashMap<String, CRunningQuery> runningQueries=new ConcurrentHashMap<String, CRunningQuery>();
	/**
	 * Failed queries in arrival order. processAPIGet trims the list to its latest 20 entries.
	 */
	public Vector<CRunningQuery> failedQueries=new Vector<CRunningQuery>();

	/**
	 * Returns the live map itself, so callers see later changes and can alter its contents.
	 */
	public ConcurrentHashMap<String, CRunningQuery> getRunningQueries() {
		return runningQueries;
	}

	/**
	 * Serves one report request and writes the result to writer when it is not null. The request
	 * may fetch stored output, run a flowsec report, or run a report from reports. Requests that
	 * qualify are tracked in runningQueries for the duration of the run, and successful Forensics
	 * runs are saved through CRunningQuery.save.
	 */
	public void processAPIGet(PrintWriter writer, JSONObject request,
			CUser thisUser, String type, CTimeWindow tw) {
		// storedqueryid is read as a JSON array, and its first element is parsed as an int to look
		// up savedreportdata. The stored data string is printed verbatim and nothing else runs. A
		// non-numeric id makes Integer.parseInt throw NumberFormatException out of this method.
		if (request.has("storedqueryid"))
		{
			/* stored */
			if (writer!=null)
				writer.print(ros.databaseManager.getStringFromDB("select data from savedreportdata where id=?",new Object[]{Integer.parseInt(request.getJSONArray("storedqueryid").getString(0))},""));
			return;

		}
		CRunningQuery rq=null;
		final StringBuilder sb=new StringBuilder();
		String savereporttype="Forensics";
		// sourcetype may arrive as a JSON array or as a plain string; for an array, only its first
		// element counts. Without it, savereporttype stays Forensics.
		if (request.has("sourcetype"))
		{
			if (request.get("sourcetype").getClass().equals(JSONArray.class))
				savereporttype=request.getJSONArray("sourcetype").getString(0);
			else
				savereporttype=request.getString("sourcetype");
		}

		// Labels the tracked query and later decides whether its output is saved. It can only
		// change from Forensics inside the tracking branch below.
		String sourceType="Forensics";

		// Tracking requires a reportName, no autoupdated key, and a name starting with none of
		// "Summary ", "CAM " or "ARP ". For example, Seen IPs and User To IP are tracked, while
		// ARP Entries and any Summary report run untracked and are never saved.
		if (!request.has("autoupdated")&&request.has("reportName")&&(!(request.getString("reportName").startsWith("Summary ")||request.getString("reportName").startsWith("CAM ")||request.getString("reportName").startsWith("ARP "))))
		{
			// The label order is: flowsec source type first, then reportSource arp, then cam, and
			// Forensics otherwise.
			if (request.has("sourcetype")&&savereporttype.equals("flowsec"))
				sourceType="Flowsec";
			else if ((request.has("reportSource")&&request.getString("reportSource").equals("arp")))
				sourceType="ARP";
			else if ((request.has("reportSource")&&request.getString("reportSource").equals("cam")))
				sourceType="CAM";
			else
				sourceType="Forensics";
			// rq records the start time, report name, user email and the whole request. It is
			// passed into getGraph/getTable, and storing it under rq.key() makes it visible to
			// cancelRunningQuery and getRunningQueries while the report runs.
			rq=new CRunningQuery(sourceType,type,System.currentTimeMillis(),request.getString("reportName"),thisUser.getEmail(),request,this);
			runningQueries.put(rq.key(), rq);
		}

		// flowsec reports come from the static CFLOWSecReporter.reports map rather than from
		// reports. This branch needs sourcetype present with flowsec as its first value, plus a
		// reportName.
		if (request.has("sourcetype")&&savereporttype.equals("flowsec")&&request.has("reportName"))
		{
			CFlowSecQuery rd=CFLOWSecReporter.reports.get(request.getString("reportName"));
			if (rd!=null)
			{
				long start=System.currentTimeMillis();
				// Graph and Table requests are checked against the report's hasGraph and hasTable
				// flags. A report lacking the requested kind throws UnsupportedOperationException
				// to the caller.
				if (type.equals("Graph"))
				{
					if (rd.hasGraph)
				{
						rd.getGraph(sb,request,thisUser,tw,rq);
					}else{
						throw new UnsupportedOperationException("Graph not supported in this report");
					}
				}
				else if (type.equals("Table"))
				{
					if (rd.hasTable)
					{
						rd.getTable(sb,request,thisUser,tw,rq);
					}else{
						throw new UnsupportedOperationException("Table not supported in this report");
					}
				}

				else{
					// For flowsec reports, any type other than Graph or Table is served as a table
					// when one exists, whereas the ordinary branch below rejects such types.
					if (rd.hasTable)
					{
						rd.getTable(sb,request,thisUser,tw,rq);
					}else{
						throw new UnsupportedOperationException(type+" not supported in this report");
					}
				}
				// Logs user, type, report name, elapsed milliseconds and time window at warn
				// level.
				log.warn(thisUser+" "+type+" getting:"+rd.name+" took:"+(System.currentTimeMillis()-start)+" tw:"+tw);
			}
			else
			{
				log.warn(thisUser+" "+type+" No such report");

			}
		}
		else if (request.has("reportName"))
		{
			// An unknown name only logs, leaving sb empty, so the caller receives an empty string.
			CReportDefinition rd=reports.get(request.getString("reportName"));
			if (rd!=null)
			{
				long start=System.currentTimeMillis();
				if (type.equals("Graph"))
				{
					if (rd.hasGraph)
				{
						rd.getGraph(sb,request,thisUser,tw,rq);
					}else{
						throw new UnsupportedOperationException("Graph not supported in this report");
					}
				}
				else if (type.equals("Table"))
				{
					if (rd.hasTable)
					{
						rd.getTable(sb,request,thisUser,tw,rq);
					}else{
						throw new UnsupportedOperationException("Table not supported in this report");
					}
				}

				else{
					// Ordinary reports accept only the Graph and Table types.
					throw new UnsupportedOperationException(type+" not supported in this report");

				}
				log.warn(thisUser+" "+type+" getting:"+rd.name+" took:"+(System.currentTimeMillis()-start)+" tw:"+tw);
			}
			else
			{
				log.warn(thisUser+" "+type+" No such report");

			}
		}
		// Runs only for tracked requests.
		if (rq!=null)
		{
			if (rq.error)
			{
				failedQueries.add(rq);
				// When the list grows past 20, the oldest entries are removed from the front.
				// Adding a 21st failure drops entry 0, so the latest 20 remain.
				while (failedQueries.size()>20)
				{
					failedQueries.remove(0);
				}
			}
			else
			{
				// Only error-free runs labelled Forensics are saved along with their output;
				// Flowsec, ARP and CAM runs are not saved.
				if (sourceType.equals("Forensics"))
					rq.save(sb);
			}
			// Removal ends the window in which cancelRunningQuery can find this query.
			runningQueries.remove(rq.key());
		}
		// Whatever sb holds is written once at the end.
		if (writer!=null)
			writer.write(sb.toString());

	}

	/**
	 * Returns the live Vector, capped at 20 entries by processAPIGet.
	 */
	public Vector<CRunningQuery> getFailedQueries() {
		return failedQueries;
	}

	/**
	 * Maps a column name to its label. Tests run top to bottom and the first hit returns, and
	 * because prefix (startsWith) and exact (equals) tests are mixed, a prefix test shadows later
	 * tests for names sharing that prefix. For example, bits_total becomes Bits and pkts_total
	 * becomes Packets, while bits_avgsec is tested before bits and gets Avg Bits/s. Names that
	 * match nothing come back with a fixed prefix in front of the raw name.
	 */
	public static String getHeadingDisplay(String heading) {
		if (heading.startsWith("srcadd"))
		{
			return "Src IP";
		}
		if (heading.startsWith("dstadd"))
		{
			return "Dst IP";
		}
		if (heading.startsWith("svalue"))
		{
			return "Value";
		}
		if (heading.startsWith("scount"))
		{
			return "Count";
		}
		if (heading.startsWith("acount"))
		{
			return "Count";
		}
		if (heading.startsWith("avalue"))
		{
			return "Value";
		}
		if (heading.startsWith("aavg"))
		{
			return "Average";
		}
		if (heading.startsWith("atotal"))
		{
			return "Total";
		}
		if (heading.startsWith("amin"))
		{
			return "Min";
		}
		if (heading.startsWith("apct"))
		{
			return "%";
		}
		if (heading.startsWith("amax"))
		{
			return "Max";
		}
		// startsWith("add") also covers longer names such as address, while ip must match exactly.
		if (heading.startsWith("add")||heading.equals("ip"))
		{
			return "IP Address";
		}
		// Exact names are used for each subnet class. A heading starting with subnet that matches
		// none of these gets IP Range further down.
		if (heading.equals("srcsubnet"))
		{
			return "Src IP Range";
		}
		if (heading.equals("dstsubnet"))
		{
			return "Dst IP Range";
		}
		if (heading.equals("srcsubnetc"))
		{
			return "Src IP Subnet Class C";
		}
		if (heading.equals("dstsubnetc"))
		{
			return "Dst IP Subnet Class C";
		}
		if (heading.equals("srcsubneta"))
		{
			return "Src IP Subnet Class A";
		}
		if (heading.equals("dstsubneta"))
		{
			return "Dst IP Subnet Class A";
		}
		if (heading.equals("srcsubnetb"))
		{
			return "Src IP Subnet Class B";
		}
		if (heading.equals("dstsubnetb"))
		{
			return "Dst IP Subnet Class B";
		}
		if (heading.startsWith("subnet"))
		{
			return "IP Range";
		}
		// Any heading beginning with device, such as devicename, is labelled Infrastructure
		// Device.
		if (heading.startsWith("device"))
		{
			return "Infrastructure Device";
		}
		if (heading.startsWith("nexthop"))
		{
			return "Next Hop Address";
		}
		if (heading.startsWith("srcport"))
		{
			return "Src Port";
		}
		if (heading.startsWith("dstport"))
		{
			return "Dst Port";
		}
		if (heading.startsWith("port"))
		{
			return "Port";
		}
		if (heading.startsWith("flows"))
		{
			return "Flows";
		}
		// The rate and peak tests come before the plain bits and pkts prefixes; otherwise
		// bits_avgsec would be labelled Bits.
		if (heading.startsWith("bits_avgsec"))
		{
			return "Avg Bits/s";
		}
		if (heading.startsWith("bits_peaksec"))
		{
			return "Avg Peak Bits/s";
		}
		if (heading.startsWith("syns_avgsec"))
		{
			return "Avg Syns/s";
		}
		if (heading.startsWith("syns_peaksec"))
		{
			return "Avg Peak Syns/s";
		}
		if (heading.startsWith("pkts_avgsec"))
		{
			return "Avg Pkts/s";
		}
		if (heading.startsWith("errors"))
		{
			return "Errors";
		}
		if (heading.startsWith("pkts_peaksec"))
		{
			return "Avg Peak Pkts/s";
		}
		// Catches every remaining heading starting with pkts, including pkts_total and any later
		// pkts-prefixed names.
		if (heading.startsWith("pkts"))
		{
			return "Packets";			
		}
		if (heading.startsWith("bits"))
		{
			return "Bits";			
		}
		if (heading.startsWith("proto"))
		{
			return "Protocol";
		}
		if (heading.startsWith("appid"))
		{
			return "Application";
		}
		if (heading.startsWith("dstappid"))
		{
			return "Destination Application";
		}
		if (heading.startsWith("srcappid"))
		{
			return "Source Application";
		}
		if (heading.startsWith("srcas"))
		{
			return "Src As";
		}
		if (heading.startsWith("dstas"))
		{
			return "Dst AS";
		}
		if (heading.equals("as"))
		{
			return "AS";
		}
		if (heading.startsWith("difselection"))
		{
			return "Interface";
		}
		if (heading.startsWith("device"))
		{
			return "Infrastructure Device";
		}
		if (heading.startsWith("engineid")||heading.startsWith("tgdst"))
		{
			return "Site Dest";
		}
		if (heading.equals("tg"))
		{
			return "Site";
		}
		if (heading.startsWith("inif"))
		{
			return "In Interface";
		}
		if (heading.startsWith("outif"))
		{
			return "Out Interface";
		}
		if (heading.startsWith("flags"))
		{
			return "TCP Flags";					
		}
		if (heading.startsWith("tos"))
		{
			return "COS";					
		}
		// firstseen and afirstseen both read FirstSeen, so bucket times and raw times share one
		// label.
		if (heading.startsWith("firstseen"))
		{
			return "FirstSeen";		
		}
		if (heading.startsWith("afirstseen"))
		{
			return "FirstSeen";		
		}
		if (heading.startsWith("alastseen"))
		{
			return "LastSeen";		
		}
		if (heading.startsWith("duration"))
		{
			return "Duration";
		}
		if (heading.equals("dvlan"))
		{
			return "Device VLAN";
		}
		if (heading.equals("vlan"))
		{
			return "VLAN";
		}

		// dif, difin and difout need exact matches; difselection, tested earlier, is the interface
		// heading matched by prefix.
		if (heading.equals("dif"))
		{
			return "Interface";
		}
		if (heading.equals("difin"))
		{
			return "In Interface";
		}
		if (heading.equals("difout"))
		{
			return "Out Interface";
		}
		if (heading.equals("avgbitsin"))
		{
			return "Avg Bits In";
		}
		if (heading.equals("avgbitsout"))
		{
			return "Avg Bits Out";
		}
		if (heading.equals("maxbitsin"))
		{
			return "Max Bits In";
		}
		if (heading.equals("maxbitsout"))
		{
			return "Max Bits Out";
		}
		if (heading.equals("avgbitsinintpct"))
		{
			return "Avg Bits In %";
		}
		if (heading.equals("severity"))
		{
			return "Event Severity";
		}
		if (heading.equals("category"))
		{
			return "Event Category";
		}
		if (heading.equals("avgbitsoutintpct"))
		{
			return "Avg Bits Out %";
		}
		if (heading.equals("maxbitsinintpct"))
		{
			return "Max Bits In %";
		}
		if (heading.equals("maxbitsoutintpct"))
		{
			return "Max Bits Out %";
		}
		if (heading.equals("fpr"))
		{
			return "First Packet Response";
		}
		if (heading.equals("maxfpr"))
		{
			return "Avg Of Max First Packet Response";
		}
		if (heading.equals("avgfpr"))
		{
			return "Avg Of Avg First Packet Response";
		}
		if (heading.equals("minfpr"))
		{
			return "Avg Of Min First Packet Response";
		}
		if (heading.equals("dstcount"))
		{
			return "Destinations";
		}
		if (heading.equals("srccount"))
		{
			return "Sources";
		}
		if (heading.equals("localports"))
		{
			return "Local Ports";
		}
		if (heading.equals("remoteports"))
		{
			return "Remote Ports";
		}
		if (heading.equals("sessions"))
		{
			return "Sessions";
		}
		if (heading.equals("bytes"))
		{
			return "Bytes";
		}
		if (heading.equals("dstsavgsec"))
		{
			return "Destinations/s";
		}
		if (heading.equals("srcmac"))
		{
			return "Src MAC";
		}
		if (heading.equals("mac"))
		{
			return "MAC Address";
		}
		if (heading.equals("dstmac"))
		{
			return "Dst MAC";
		}
		if (heading.equals("srcsavgsec"))
		{
			return "Sources/s";
		}
		if (heading.equals("postureid"))
		{
			return "Posture";
		}
		if (heading.equals("eventsrc"))
		{
			return "Eventer";
		}
		if (heading.equals("eventtype"))
		{
			return "Event Type";
		}
		if (heading.equals("eventsrctype"))
		{
			return "Event Src Type";
		}
		if (heading.equals("userid"))
		{
			return "UserID";
		}
		if (heading.equals("domain"))
		{
			return "Domain";
		}
		if (heading.equals("flowcount"))
		{
			return "Flows";
		}
		if (heading.equals("avgduration"))
		{
			return "Avg Duration";
		}
		if (heading.equals("lastseen"))
		{
			return "Last Seen";
		}

		if (heading.equals("userdomain"))
		{
			return "User Domain";
		}
		if (heading.equals("url"))
		{
			return "URL";
		}
		if (heading.equals("fwextcode"))
		{
			return "Ext Code";
		}
		if (heading.equals("fwevent"))
		{
			return "Event Code";
		}
		if (heading.equals("secflowfieldcategory"))
		{
			return "FlowSec Category";
		}
		if (heading.equals("secflowfieldseverity"))
		{
			return "FlowSec Severity";
		}
		if (heading.equals("secflowfieldeventsrc"))
		{
			return "FlowSec Event Source";
		}
		if (heading.equals("secflowfieldeventsrcortarget"))
		{
			return "FlowSec Event Source or Target";
		}
		if (heading.equals("secflowfieldeventtype"))
		{
			return "FlowSec Event Type";
		}
		if (heading.equals("secflowfieldtarget"))
		{
			return "FlowSec Target";
		}
		if (heading.equals("secflowfielddatasource"))
		{
			return "FlowSec Data Source";
		}
		if (heading.equals("secflowhits"))
		{
			return "FlowSec Hits";
		}
		if (heading.equals("eventname"))
		{
			return "Event Name";
		}
		if (heading.equals("macdst"))
		{
			return "MAC Address Destination";
		}
		if (heading.equals("macsrc"))
		{
			return "MAC Address Source";
		}
		if (heading.equals("packets"))
		{
			return "Packets";

		}
		if (heading.equals("time"))
		{
			return "Time In ms";
		}
		if (heading.equals("timeH"))
		{
			return "Time";
		}
		if (heading.equals("user"))
		{
			return "User";
		}
		if (heading.equals("arpcount"))
		{
			return "Arp Entries";
		}
		if (heading.equals("camcount"))
		{
			return "CAM Entries";
		}
		if (heading.equals("pct_avg_in"))
		{
			return "Interface % In";
		}
		if (heading.equals("pct_avg_out"))
		{
			return "Interface % Out";
		}
		// Exact count is tested after every prefix rule, so only the bare name reaches it.
		if (heading.equals("count"))
		{
			return "Count";
		}

		if (heading.equals("secflowfieldeventsrcortarget"))
		{
			return "Flowsec Event Source or Target";
		}
		if (heading.equals("customerid")||heading.equals("tgsrc"))
		{
			return "Site Source";
		}
		if (heading.equals("target"))
		{
			return "Event Target";
		}
		if (heading.equals("trafficappidname"))
		{
			return "Application";

		}
		if (heading.equals("trafficsourceip"))
		{
			return "Src IP";

		}
		if (heading.equals("trafficdestip"))
		{
			return "Dst IP";

		}
		if (heading.equals("direction"))
		{
			return "Direction";
		}
		if (heading.equals("dscp"))
		{
			return "DSCP";
		}
		if (heading.equals("precedence"))
		{
			return "Precedence";
		}
		
		if (heading.equals("tgpair"))
		{
			return "Site Pair";
		}
		if (heading.equals("tgpairs"))
		{
			return "Site Pair";
		}
		if (heading.equals("meta"))
		{
			return "Meta Data";
		}
		if (heading.equals("byteslt"))
		{
			return "Bytes <";
		}
		if (heading.equals("byteseq"))
		{
			return "Bytes =";
		}
		if (heading.equals("bytesgt"))
		{
			return "Bytes >";
		}
		if (heading.equals("pktslt"))
		{
			return "Packets <";
		}
		if (heading.equals("pktseq"))
		{
			return "Packets =";
		}
		if (heading.equals("pktsgt"))
		{
			return "Packets >";
		}
		if (heading.equals("dir"))
		{
			return "Direction";
		}
		
		// The fallback keeps the raw name after a fixed tag.
		return "74_"+heading;
	}

	/**
	 * Convenience overload: appends the String built by the four-argument version to sb.
	 */
	public static void getTableDataDisplay(StringBuilder sb, String heading, Object o,CUser thisUser,boolean json){
		sb.append(getTableDataDisplay(heading, o, thisUser, json));
	}

	/**
	 * Runs query exactly as given, with no parameters and no token substitution. It appends a JSON
	 * object {"headings":[...],"data":[[...],...],"totalcount":n} to sb, with each cell produced
	 * by getTableDataDisplay in json mode. tw is not read here.
	 */
	public void getTableGeneric(StringBuilder sb,String query, CUser thisUser,CTimeWindow tw) {

		long start=System.currentTimeMillis();
		CRunTimer timer=null;
		int count=0;
		int totalCount=-1;
		try{
			// CRunTimer records the labelled checkpoints below, and timer.end at the end logs row
			// count and rate at debug level.
			timer=new CRunTimer("CReport Definition getTable query:"+query);
			sb.append("{");

			Connection conn=null;
			PreparedStatement ps=null;
			ResultSet rs=null;

			Vector<String> heading=new Vector<String>();
			try	{
				timer.time("before prepareStatement");
				// A connection is taken per call and closed in finally.
				conn=ros.databaseManager.getDBConnection("getTable");
				ps=conn.prepareStatement(query);

				// ROS.cursorSize is set as the JDBC fetch size, the hint for how many rows the
				// driver fetches per round trip.
				ps.setFetchSize(ROS.cursorSize);
				timer.time("before executeQuery");
				rs=ps.executeQuery();
				if (rs!=null)
				{
					ResultSetMetaData metaData = rs.getMetaData();
					int colCount = metaData.getColumnCount();

					// Columns 1 to colCount-1 become headings. The last column is read only as the
					// total count, so the query must end with that column. A result of (dif,
					// bits_total, total) yields two headings.
					for (int i=1;i<colCount;i++)
					{
						heading.add(metaData.getColumnName(i));
					}
					sb.append("\"headings\":[");
					for (int i=0;i<heading.size();i++)
					{
						// raw is the column name as returned by the driver, and display is its
						// getHeadingDisplay label.
						sb.append("{\"raw\":\""+heading.get(i)+"\",\"display\":\""+getHeadingDisplay(heading.get(i))+"\"}");
						if (i<(heading.size()-1))
						{
							sb.append(",");
						}
					}
					sb.append("]");
					sb.append(",");
					sb.append("\"data\":[");

					timer.time("before executeQuery while");
					boolean first=true;
					// Each row becomes a JSON array of the non-final columns. JDBC columns are
					// 1-based, so heading i-1 names column i.
					while (rs.next()) {
						count++;
						sb.append("[");

						/* the last column holds the total count */
						if (first)
						{
							// Read from the first row only. If the query returns no rows,
							// totalcount stays -1 and data is an empty array.
							totalCount=rs.getInt(colCount);
						}
						for (int i=1;i<colCount;i++)
						{
							getTableDataDisplay(sb,heading.get(i-1),rs.getObject(i),thisUser,true);
							if (i<(colCount-1))
							{
								sb.append(",");
							}
						}
						sb.append("]");
						// isLast decides whether a comma follows, so the array has no trailing
						// comma.
						if (!rs.isLast())
						{
							sb.append(",");
						}
						first=false;
					}
					timer.time("after executeQuery while");
					sb.append("]");
					sb.append(",\"totalcount\":"+totalCount);

				}
			}
			catch (SQLException e) {
				log.error(e+"-"+query, e.fillInStackTrace());

			}
			catch (Exception e) {
				log.error(e+"-"+query, e.fillInStackTrace());

			}
			finally {
				// Closes the result set, then the statement, then the connection.
				try {
					if (rs!=null)
					{
						rs.close();
					}
					if (ps!=null) { ps.clearParameters();
					ps.close(); }
					if (conn!=null)
					{
						conn.close();
					}
				} catch (Exception e) {
					log.error(e+"-"+query, e.fillInStackTrace());
				}
			}
			sb.append("}");

		}
		catch (Exception e)
		{
			log.debug(e, e.fillInStackTrace());
		}

		long tdiff=System.currentTimeMillis()-start;
		// Forces at least one millisecond so the rate never divides by zero. For example, 5,000
		// rows in 250 ms logs rowsPerMS 20, computed by integer division.
		if (tdiff==0)
		{
			tdiff=1;
		}
		log.debug(timer.end("rows "+ count+"\trowsPerMS:"+count/tdiff));


	}

	/**
	 * Formats one cell. The heading picks the rule, tests run in order, and the first matching
	 * prefix or name wins, so order decides between headings that share a prefix. With json true
	 * the result is a fragment such as {"fieldtype":..,"raw":..,"display":..}; with false it is
	 * plain text. Casts expect a particular JDBC type, and a mismatch such as an Integer cast to
	 * Long throws ClassCastException, which the final catch turns into a heading-tagged string.
	 */
	public static String getTableDataDisplay(String heading, Object o,CUser thisUser,boolean json)
	{
		// A null cell is shown as the Others.. marker in either mode.
		if (o==null)
		{
			if (json)
				return "{\"raw\":\"Others..\"}";
			else
				return "Others..";
		}
		try {
			// Any heading starting with device is read as a BigDecimal address. raw is
			// CROSUtils.inet_btoa of that number, and display is the user's device name for it.
			if (heading.startsWith("device"))
			{
				if (json)
					return "{\"fieldtype\":\""+heading+"\",\"raw\":\""+CROSUtils.inet_btoa(((BigDecimal)o).toBigInteger())+"\",\"display\":\""+thisUser.getDeviceNameDisplay(((BigDecimal)o).toBigInteger())+"\"}";
				else
					return CROSUtils.inet_btoa(((BigDecimal)o).toBigInteger())+"";
			}
			// For exact address columns, raw keeps the numeric value as stored and display holds
			// the inet_btoa form.
			if (heading.equals("srcadd")||heading.equals("dstadd")||heading.equals("device")||heading.equals("nexthop")||heading.equals("add")||heading.equals("ip"))
			{
				if (json)
					return "{\"fieldtype\":\""+heading+"\",\"raw\":\""+o+"\",\"display\":\""+CROSUtils.inet_btoa(((BigDecimal)o).toBigInteger())+"\"}";
				else
					return CROSUtils.inet_btoa(((BigDecimal)o).toBigInteger())+"";
			}

			// Subnet columns are numbers such as the /24 base from the Subnet Class C reports and
			// are converted the same way.
			if (heading.startsWith("srcsubnetc")||heading.startsWith("dstsubnetc"))
			{
				if (json)
					return "{\"fieldtype\":\""+heading+"\",\"raw\":\""+o+"\",\"display\":\""+CROSUtils.inet_btoa(((BigDecimal)o).toBigInteger())+"\"}";
				else
					return CROSUtils.inet_btoa(((BigDecimal)o).toBigInteger())+"";
			}
			if (heading.startsWith("srcsubnetb")||heading.startsWith("dstsubnetb"))
			{
				if (json)
					return "{\"fieldtype\":\""+heading+"\",\"raw\":\""+o+"\",\"display\":\""+CROSUtils.inet_btoa(((BigDecimal)o).toBigInteger())+"\"}";
				else
					return CROSUtils.inet_btoa(((BigDecimal)o).toBigInteger())+"";
			}
			if (heading.startsWith("srcsubneta")||heading.startsWith("dstsubneta"))
			{
				if (json)
					return "{\"fieldtype\":\""+heading+"\",\"raw\":\""+o+"\",\"display\":\""+CROSUtils.inet_btoa(((BigDecimal)o).toBigInteger())+"\"}";
				else
					return CROSUtils.inet_btoa(((BigDecimal)o).toBigInteger())+"";
			}

			// MAC columns arrive as Long. The JSON display appends the vendor from
			// CROSUtils.getMacVendor in parentheses.
			if (heading.startsWith("srcmac")||heading.startsWith("dstmac")||heading.startsWith("mac"))
			{
				if (json)
					return "{\"fieldtype\":\""+heading+"\",\"raw\":\""+CROSUtils.longToMac(((Long)o))+"\",\"display\":\""+CROSUtils.longToMac(((Long)o))+" ("+CROSUtils.getMacVendor(((Long)o))+")\"}";
				else
					return CROSUtils.longToMac((Long)o);
			}

			// Application counts are tested before the appid prefix rules, so they print as plain
			// numbers instead of names.
			if (heading.equals("srcappidcount")||heading.equals("dstappidcount"))
			{
				if (json)
					return "{\"raw\":"+((Long)o)+",\"display\":\""+((Long)o)+"\"}";
				else
					return ((Long)o)+"";
			}


			// raw is an unquoted JSON number taken from intValue, so any Number type works.
			// display comes from the user's application names.
			if (heading.startsWith("appid")||heading.startsWith("srcappid")||heading.startsWith("dstappid"))
			{

				if (json)
					return "{\"fieldtype\":\""+heading+"\",\"raw\":"+((Number)o).intValue()+",\"display\":\""+thisUser.getAppIDDisplay(((Number)o).intValue())+"\"}";
				else
					return thisUser.getAppIDDisplay(((Number)o).intValue());
			}

			// The value is the stored dif text, passed to getInterfaceNameDisplay with false,
			// unlike the dif_device rule below, which passes true.
			if (heading.startsWith("difselection"))
			{
				String[] tokens=((String)o).split("_");
				if (json)
					return "{\"fieldtype\":\""+heading+"\",\"raw\":\""+((String)o)+"\",\"display\":\""+thisUser.getInterfaceNameDisplay(((String)o),false)+"\"}";
				else
					return thisUser.getInterfaceNameDisplay(((String)o),false);
			}



			// Protocol numbers are shown through CROSUtils.getProtocolName; raw is quoted.
			if (heading.startsWith("proto"))
			{				
				if (json)
					return "{\"fieldtype\":\""+heading+"\",\"raw\":\""+((Number)o).intValue()+"\",\"display\":\""+CROSUtils.getProtocolName(((Number)o).intValue())+"\"}";
				else
					return CROSUtils.getProtocolName(((Number)o).intValue());
			}
			// Interface indexes are printed as numbers for both raw and display.
			if (heading.startsWith("inif")||heading.startsWith("outif"))
			{
				if (json)
					return "{\"fieldtype\":\""+heading+"\",\"raw\":\""+((Number)o).intValue()+"\",\"display\":\""+((Number)o).intValue()+"\"}";
				else
					return ((Number)o).intValue()+"";
			}
			// display is the text from CROSUtils.getTCPFlags for the flag bits.
			if (heading.startsWith("flags"))
			{
				if (json)
					return "{\"fieldtype\":\""+heading+"\",\"raw\":\""+((Number)o).intValue()+"\",\"display\":\""+CROSUtils.getTCPFlags(((Number)o).intValue())+"\"}";
				else
					return CROSUtils.getTCPFlags(((Number)o).intValue())+"";
			}
			// tos, dscp and precedence all use getCOSDisplay but pass 0, 1 and 2 as its second
			// argument. The plain-text form is always the bare number.
			if (heading.startsWith("tos"))
			{
				if (json)
					return "{\"fieldtype\":\""+heading+"\",\"raw\":\""+((Number)o).intValue()+"\",\"display\":\""+thisUser.getCOSDisplay(((Number)o).intValue(), 0)+"\"}";
				else
					return ((Number)o).intValue()+"";
			}
			if (heading.startsWith("dscp"))
			{
				if (json)
					return "{\"fieldtype\":\""+heading+"\",\"raw\":\""+((Number)o).intValue()+"\",\"display\":\""+thisUser.getCOSDisplay(((Number)o).intValue(),1)+"\"}";
				else
					return ((Number)o).intValue()+"";
			}
			if (heading.startsWith("precedence"))
			{
				if (json)
					return "{\"fieldtype\":\""+heading+"\",\"raw\":\""+((Number)o).intValue()+"\",\"display\":\""+thisUser.getCOSDisplay(((Number)o).intValue(),2)+"\"}";
				else
					return ((Number)o).intValue()+"";
			}
			// Rates keep the exact Long as raw and add a /s suffix to the toGMKBits display.
			if (heading.startsWith("bits_avgsec"))
			{
				if (json)
					return "{\"raw\":"+((Long)o)+",\"display\":\""+CROSUtils.toGMKBits(((Long)o))+"/s"+"\"}";
				else
					return CROSUtils.toGMKBits(((Long)o))+"/s";
			}
			if (heading.startsWith("bits_peaksec"))
			{
				if (json)
					return "{\"raw\":"+((Long)o)+",\"display\":\""+CROSUtils.toGMKBits(((Long)o))+"/s"+"\"}";
				else
					return CROSUtils.toGMKBits(((Long)o))+"/s";
			}
			// Totals such as bits_total use toGMKBits without the /s suffix in JSON; plain text is
			// the bare number.
			if (heading.startsWith("bits"))
			{
				if (json)
					return "{\"raw\":"+((Long)o)+",\"display\":\""+CROSUtils.toGMKBits(((Long)o))+"\"}";
				else
					return ((Long)o)+"";
			}

			// Counts are printed as Long values in both raw and display.
			if (heading.startsWith("dstcount")||heading.startsWith("srccount"))
			{
				if (json)
					return "{\"raw\":"+((Long)o)+",\"display\":\""+((Long)o)+"\"}";
				else
					return ((Long)o)+"";
			}

			// URLEncoder.encode with UTF-8 turns characters such as quotes and backslashes into
			// %-escapes (a quote becomes %22) and a space into +. This keeps arbitrary domain text
			// from breaking the hand-built JSON string.
			if (heading.startsWith("domain")||heading.endsWith("domain"))
			{
				if (json)
					return "{\"fieldtype\":\""+heading+"\",\"raw\":\""+URLEncoder.encode(((String)o), "UTF-8")+"\"}";
				else
					return ((String)o)+"";
			}

			// Flows, packet and duration counts carry only raw, with no display.
			if (heading.startsWith("flows")||heading.startsWith("pkts")||heading.startsWith("duration"))
			{
				if (json)
					return "{\"raw\":"+((Long)o)+"}";
				else
					return ((Long)o)+"";
			}

			// Site ids in raw netflow columns get their name from ROS.getTrafficGroupName. This
			// rule is tested before the AS rule, so engineid never uses the plain AS form below.
			if (heading.startsWith("customerid")||heading.startsWith("engineid"))
			{
				if (json)
					return "{\"fieldtype\":\""+heading+"\",\"raw\":"+((Number)o).intValue()+",\"display\":\""+ROS.getTrafficGroupName(((Number)o).intValue())+"\"}";
				else
					return ((Number)o).intValue()+"";
			}

			if (heading.startsWith("srcas")||heading.startsWith("dstas")||heading.startsWith("engineid"))
			{
				if (json)
					return "{\"fieldtype\":\""+heading+"\",\"raw\":"+((Number)o).intValue()+"}";
				else
					return ((Number)o).intValue()+"";
			}
			// Timestamps are Long; display comes from CROSUtils.getDateLong.
			if (heading.startsWith("firstseen")||heading.startsWith("lastseen")||heading.startsWith("afirstseen")||heading.startsWith("alastseen"))
			{
				if (json)
					return "{\"raw\":"+((Long)o)+",\"display\":\""+CROSUtils.getDateLong((Long)o)+"\"}";
				else
					return CROSUtils.getDateLong((Long)o);
			}

			if (heading.equals("srccount")||heading.equals("dstcount")||heading.equals("srcaddcount")||heading.equals("dstaddcount")||heading.equals("avgbitsin")||heading.equals("avgbitsout")||heading.equals("maxbitsin")||heading.equals("maxbitsout"))
			{
				if (json)
					return "{\"raw\":"+((Long)o)+",\"display\":\""+((Long)o)+"\"}";
				else
					return ((Long)o)+"";
			}
			if (heading.equals("acount")||heading.equals("avalue")||heading.equals("amin")||heading.equals("amax")||heading.equals("apct")||heading.equals("aavg"))
			{
				if (json)
					return "{\"raw\":"+((Long)o)+",\"display\":\""+((Long)o)+"\"}";
				else
					return ((Long)o)+"";
			}
			if (heading.equals("scount")||heading.equals("svalue"))
			{
				if (json)
					return "{\"raw\":"+((String)o)+",\"display\":\""+((String)o)+"\"}";
				else
					return ((String)o)+"";
			}
			// In JSON mode the *intpct columns carry empty raw and display strings, whatever the
			// value.
			if (heading.equals("avgbitsinintpct")||heading.equals("avgbitsoutintpct")||heading.equals("maxbitsinintpct")||heading.equals("maxbitsoutintpct"))
			{
				if (json)
					return "{\"raw\":\"\",\"display\":\"\"}";
				else
					return ""+(Long)o;
			}

			// Tested before the plain dif rule because difin_device also starts with difin.
			if (heading.startsWith("difin_device") || heading.startsWith("difout_device") || heading.startsWith("dif_device") )
			{


				String tokens[]=((String)o).split("_");
				String  newValue=CROSUtils.inet_btoa(new BigInteger(tokens[0]))+"_"+tokens[1];
				if (json)
					return "{\"fieldtype\":\""+heading+"\",\"raw\":\""+newValue+"\",\"display\":\""+thisUser.getInterfaceNameDisplay(newValue,true)+"\"}";
				else
					return thisUser.getInterfaceNameDisplay(newValue,true);
			}

			// The value is split at underscores. For example, 3232235777_5 gives tokens 3232235777
			// and 5, the first is parsed as a BigInteger and passed through inet_btoa, and _5 is
			// appended again. A value without an underscore makes tokens[1] throw, which the catch
			// turns into the tagged fallback.
			if (heading.startsWith("difin") || heading.startsWith("difout") || heading.startsWith("dif") )
			{

				String tokens[]=((String)o).split("_");
				String  newValue=CROSUtils.inet_btoa(new BigInteger(tokens[0]))+"_"+tokens[1];
				if (json)
					return "{\"fieldtype\":\""+heading+"\",\"raw\":\""+newValue+"\",\"display\":\""+thisUser.getInterfaceNameDisplay(newValue,false)+"\"}";
				else
					return thisUser.getInterfaceNameDisplay(newValue,false);
			}
			// Values come from tos&256: 0 is shown as Ingress and anything else, such as 256, as
			// Egress.
			if (heading.startsWith("direction"))
			{
				if (json)
					return "{\"fieldtype\":\""+heading+"\",\"raw\":\""+o+"\",\"display\":\""+(((Number)o).intValue()==0?"Ingress":"Egress")+"\"}";
				else
					return (((Number)o).intValue()==0?"Ingress":"Egress");
			}
			// dir is the In/Out label produced by the union reports and is passed through as is.
			if (heading.equals("dir"))
			{
				if (json)
					return "{\"fieldtype\":\""+heading+"\",\"raw\":\""+o+"\",\"display\":\""+(o)+"\"}";
				else
					return (String)o;
			}
			// dvlan keys are rebuilt like dif keys. In JSON, display comes from
			// getVLANNameDisplay.
			if (heading.startsWith("dvlan"))
			{

				String tokens[]=((String)o).split("_");
				String  newValue=CROSUtils.inet_btoa(new BigInteger(tokens[0]))+"_"+tokens[1];
				if (json)
					return "{\"fieldtype\":\""+heading+"\",\"raw\":\""+newValue+"\",\"display\":\""+thisUser.getVLANNameDisplay(newValue,false)+"\"}";
				else
					return thisUser.getInterfaceNameDisplay(newValue,false);
			}
			// Port columns are printed as numbers without a display field.
			if (heading.startsWith("srcport")||heading.startsWith("dstport"))
			{
				if (json)
					return "{\"fieldtype\":\""+heading+"\",\"raw\":"+((Number)o).intValue()+"}";
				else
					return ((Number)o).intValue()+"";
			}

			// display is added only when ROS.postureToString holds the code; otherwise the JSON
			// carries the raw number alone.
			if (heading.startsWith("postureid"))
			{
				if (json)
					if ((ROS.postureToString.containsKey(((Number)o).intValue())))
						return "{\"fieldtype\":\""+heading+"\",\"raw\":"+((Number)o).intValue()+",\"display\":\""+ROS.postureToString.get(((Number)o).intValue())+"\"}";
					else 
						return "{\"fieldtype\":\""+heading+"\",\"raw\":"+((Number)o).intValue()+"}";
				else
					return ((Number)o).intValue()+"";
			}
			// Any heading ending in count, such as total_entries_count, falls here as well as the
			// listed names. Long values are written as is, and other Number types go through
			// intValue.
			if (heading.endsWith("flowcount")||heading.endsWith("count")||heading.endsWith("arpcount")||heading.endsWith("dstsavgsec")||heading.endsWith("total_entries_count")||heading.endsWith("avgduration")||heading.endsWith("maxduration")||heading.endsWith("srcsavgsec")||heading.endsWith("fpr")||heading.equals("fpr")||heading.equals("localports")||heading.equals("remoteports")||heading.equals("sessions"))
			{
				if (json)
				{
					if ((o).getClass()==Long.class)
					{
						return "{\"raw\":"+((Long)o)+"}";
					}
					else
					{
						return "{\"raw\":"+((Number)o).intValue()+"}";						
					}
				}
				else
				{
					if ((o).getClass()==Long.class)
					{
						return ((Long)o)+"";
					}
					else
					{
						return ((Number)o).intValue()+"";						
					}
				}
			}
			// This rule and those below up to secflowfield return the JSON form whatever json is
			// set to.
			if (heading.endsWith("userid"))
			{
				return "{\"fieldtype\":\""+heading+"\",\"raw\":\""+URLEncoder.encode(((String)o), "UTF-8")+"\"}";
			}
			// Site aliases tgsrc, tgdst and tg put the traffic-group name from
			// ROS.masterTrafficGroups into raw.
			if (heading.equals("tgsrc")||heading.equals("tgdst")||heading.equals("tg"))
			{
				return "{\"fieldtype\":\""+heading+"\",\"raw\":\""+ROS.masterTrafficGroups.getTrafficGroupName(((Number)o).intValue())+"\"}";
			}
			// tgid keeps the numeric id as raw and the group name as display.
			if (heading.equals("tgid"))
			{
				return "{\"fieldtype\":\""+heading+"\",\"display\":\""+ROS.masterTrafficGroups.getTrafficGroupName(((Number)o).intValue())+"\",\"raw\":"+((Number)o).intValue()+"}";
			}

			if (heading.endsWith("userdomain"))
			{
				return "{\"fieldtype\":\""+heading+"\",\"raw\":\""+URLEncoder.encode(((String)o), "UTF-8")+"\"}";
			}

			if (heading.endsWith("url"))
			{
				return "{\"fieldtype\":\""+heading+"\",\"raw\":\""+URLEncoder.encode(((String)o), "UTF-8")+"\"}";
			}

			if (heading.endsWith("fwextcode"))
			{
				// Unknown codes get a generated label through getOrDefault: code 7 becomes
				// Unknown:7, which URL encoding then writes as Unknown%3A7.
				return "{\"fieldtype\":\""+heading+"\",\"raw\":"+((Number)o).intValue()+",\"display\":\""+URLEncoder.encode(ROS.customerData.fwExitCodes.getOrDefault(((Number)o).intValue(), "Unknown:"+((Number)o).intValue()), "UTF-8")+"\"}";
			}
			if (heading.endsWith("fwevent"))
			{
				return "{\"fieldtype\":\""+heading+"\",\"raw\":"+((Number)o).intValue()+",\"display\":\""+URLEncoder.encode(ROS.customerData.fwEventCodes.getOrDefault(((Number)o).intValue(), "Unknown:"+((Number)o).intValue()), "UTF-8")+"\"}";
			}
			// secflowfield values are strings placed directly inside quotes.
			if (heading.startsWith("secflowfield") )
			{
				return "{\"fieldtype\":\""+heading+"\",\"raw\":\""+(String)o+"\"}";
			}

			if (heading.equals("secflowhits"))
			{
				if (json)
					return "{\"fieldtype\":\""+heading+"\",\"raw\":"+((Long)o)+"}";
				else
					return ((Long)o)+"";
			}
			// Only the exact name pct_avg_out11 reaches this rule.
			if (heading.equals("pct_avg_out11"))
			{
				if (json)
					return "{\"fieldtype\":\""+heading+"\",\"raw\":"+((Long)o)+"}";
				else
					return ((Long)o)+"";
			}
			
			if (heading.equals("pct_avg_out")||heading.equals("pct_avg_in"))
			{
				if (json)
					return "{\"fieldtype\":\""+heading+"\",\"raw\":"+((Long)o)+"}";
				else
					return ((Long)o)+"";
			}
			if (heading.equals("syns_avgsec"))
			{
				if (json)
					return "{\"fieldtype\":\""+heading+"\",\"raw\":"+((Long)o)+"}";
				else
					return ((Long)o)+"";
			}
			if (heading.equals("errors"))
			{
				if (json)
					return "{\"fieldtype\":\""+heading+"\",\"raw\":"+((Long)o)+"}";
				else
					return ((Long)o)+"";
			}
			// The band counters from the utilization reports arrive as Long.
			if (heading.startsWith("pctincount")||heading.startsWith("pctoutcount"))
			{
				if (json)
					return "{\"fieldtype\":\""+heading+"\",\"raw\":"+((Long)o)+"}";
				else
					return ((Long)o)+"";
			}
			if (heading.equals("pctinavg")||heading.equals("pctoutavg"))
			{
				if (json)
					return "{\"fieldtype\":\""+heading+"\",\"raw\":"+((Long)o)+"}";
				else
					return ((Long)o)+"";
			}
			// Site counters from Summary All Sites are bigint sums read as Long.
			if (heading.equals("srcflows")||heading.equals("dstflows")||heading.equals("srcsyns")||heading.equals("dstsyns")||heading.equals("srcpkts")||heading.equals("dstpkts")||heading.equals("srcbytes")||heading.equals("dstbytes"))
			{
				if (json)
					return "{\"fieldtype\":\""+heading+"\",\"raw\":"+((Long)o)+"}";
				else
					return ((Long)o)+"";
			}
			
			// In JSON mode the key arrives as BigDecimal, and its int value is looked up among
			// ROS.customerData's application names.
			if (heading.equals("trafficappidname"))
			{
				if (json)
					return "{\"fieldtype\":\""+heading+"\",\"raw\":"+((BigDecimal)o).intValue()+",\"display\":\""+ROS.customerData.getApplicationName(((BigDecimal)o).intValue())+"\"}";
				else
					return ((Long)o)+"";
			}
			// The address key is kept numeric in raw, with inet_btoa text as display.
			if (heading.equals("trafficsourceip"))
			{
				if (json)
					return "{\"fieldtype\":\""+heading+"\",\"raw\":"+((BigDecimal)o).toBigInteger()+",\"display\":\""+CROSUtils.inet_btoa(((BigDecimal)o).toBigInteger())+"\"}";
				else
					return ((Long)o)+"";
			}
			if (heading.equals("trafficdestip"))
			{
				if (json)
					return "{\"fieldtype\":\""+heading+"\",\"raw\":"+((BigDecimal)o).toBigInteger()+",\"display\":\""+CROSUtils.inet_btoa(((BigDecimal)o).toBigInteger())+"\"}";
				else
					return ((Long)o)+"";
			}
			
			
			// Expects text such as 3-->5. Both sides are parsed as ints and each is replaced by
			// its group name in display. A non-numeric side throws NumberFormatException, caught
			// below.
			if (heading.equals("tgpair"))
			{
				String tokens[]=((String)o).split("-->");
				int srcid=Integer.parseInt(tokens[0]);
				int dstid=Integer.parseInt(tokens[1]);
				return "{\"fieldtype\":\""+heading+"\",\"raw\":\""+(srcid+"-->"+dstid)+"\",\"display\":\""+ROS.masterTrafficGroups.getTrafficGroupName(srcid)+"-->"+ROS.masterTrafficGroups.getTrafficGroupName(dstid)+"\"}";
			}
			// Unpacks the bigint key: the high 32 bits are the source id and the low 32 bits the
			// destination id. For example, 12884901893 gives 3 and 5.
			if (heading.equals("tgpairs"))
			{
				long d=((Number)o).longValue();
				int srcid=(int)  (d >> 32);
				int dstid=(int) (d);
				return "{\"fieldtype\":\""+heading+"\",\"raw\":\""+o+"\",\"display\":\""+ROS.masterTrafficGroups.getTrafficGroupName(srcid)+"-->"+ROS.masterTrafficGroups.getTrafficGroupName(dstid)+"\"}";
			}
			// meta is inserted without quotes, so the stored text has to be valid JSON itself for
			// the output to parse.
			if (heading.equals("meta"))
			{
				return "{\"fieldtype\":\""+heading+"\",\"raw\":"+(String)o+"}";
			}
			// Unmatched headings produce a tagged string that carries both heading and value.
			if (json)
				return "{\"raw\":\"102_"+heading+"_"+o+"\"}";
			else
				return heading+"406"+"_"+o;
		}
		catch(Exception e){
			// Any failure in the rules above, most often a cast to an unexpected type, is logged
			// at debug level and replaced by a heading-tagged string.
			log.debug("Exception:heading:"+heading+" value:"+o+" "+thisUser+"\n"+e, e.fillInStackTrace());
			if (json)
				return "{\"raw\":\"86_"+heading+"\"}";
			else
				return "157_"+heading;
		}

	}


	/**
	 * Builds the comma-separated JSON cells identifying one row's series, using positions from
	 * getKeyIndexes. The scan returns the Others...... marker on a null met before any Integer,
	 * String or BigDecimal value. It returns Others..... if no key value is of those types, as
	 * with all-Long keys or an empty keys array. The scan stops at the first qualifying value, so
	 * with keys [0,2], o[0]="a" and o[2]=null the result has two cells, the second being
	 * getTableDataDisplay's null form.
	 */
	public static String getTableHeadingKeys(Vector headings,int keys[], Object o[],CUser thisUser) {
		StringBuilder ret=new StringBuilder();
		boolean others=true;
		/* are any of the keys strings or numbers? */
		for (int i=0;i<keys.length;i++)
		{
			if (o[keys[i]]==null)
			{
				return "{\"raw\":\"Others......\"}";
			}
			else if ((o[keys[i]].getClass()==Integer.class)||(o[keys[i]].getClass()==String.class)||(o[keys[i]].getClass()==BigDecimal.class))
			{
				others=false;
				break;
			}
		}
		if (others)
		{
			return "{\"raw\":\"Others.....\"}";
		}

		for (int i=0;i<keys.length;i++)
		{
			int index=keys[i];
			// Headings are cast to String, so the Vector must hold Strings at the key positions.
			String thisKey=(String)headings.get(index);
			ret.append(getTableDataDisplay(thisKey,o[index],thisUser,true));
			if ((i+1)<keys.length)
			{
				ret.append(",");
			}
		}
		return ret.toString();
	}

	/**
	 * Walks every running query and, for each one where hasQueryID(queryId) is true and the stored
	 * user id equals the caller's email, asks databaseManager to cancel its SQL. Several matches
	 * each get a cancel call. Enumeration over a ConcurrentHashMap does not throw
	 * ConcurrentModificationException when processAPIGet adds or removes entries during the walk.
	 */
	public void cancelRunningQuery(String queryId, CUser thisUser) {
		Enumeration<CRunningQuery> e=runningQueries.elements();
		while (e.hasMoreElements())
		{
			CRunningQuery r=e.nextElement();
			if (r.hasQueryID(queryId)&&r.getUserid().equals(thisUser.getEmail()))
			{
				ros.databaseManager.cancelQuery(r.sqlquery,thisUser);
			}
		}
	}

	/**
	 * Seeds one reportnameoverrides row for reportName. The row is inserted only when alias is not
	 * empty and no row with that name exists yet, so an existing row is never overwritten. For
	 * example, ("Duration Max", "", ...) inserts nothing, while ("Ports By Dest", "Destination
	 * Ports", ...) inserts once and does nothing on every later start.
	 */
	void addReportDetails( 	String reportName,String alias,String group,	String description,	int order)
	{
		log.warn("addReportDetails:"+reportName+" "+alias);
		// Counts existing rows for the name, with 0 as the fallback the helper returns.
		long i=(long)ros.databaseManager.getLongFromDB("select count(*)::bigint from reportnameoverrides where reportname = ?", new Object[]{reportName},0L);
		log.warn("addReportDetails:"+reportName+" "+alias+" "+i);

		if (!alias.isEmpty()&&i==0)
		{
			ros.databaseManager.executePrepared("insert into reportnameoverrides (reportname,alias,groupname,displayorder,description) values (?,?,?,?,?)",
					new Object[]{reportName,alias,group,order,description});
		}
	}
	/**
	 * Seeds default overrides, then reads every reportnameoverrides row and copies alias, group,
	 * display order and description onto the matching report in reports.
	 */
	private void addOverrides() {

		log.warn("addReportDetails: addOverrides");
		// Every seeded entry uses display order 1000 and an empty description. Entries with an
		// empty alias, such as All Fields or Sessions, are only logged and not inserted.
		addReportDetails("ASs By Dest","AS Destinations","Autonomous Systems","",1000);
		addReportDetails("ASs By Source","AS Sources","Autonomous Systems","",1000);
		addReportDetails("ASs Pairs","AS Pairs","Autonomous Systems","",1000);
		addReportDetails("Address Destination Count","Destination IP Count","IP Addressing","",1000);
		addReportDetails("Address Next Hop","Next Hop","IP Addressing","",1000);
		addReportDetails("Address Pairs","IP Pairs","IP Addressing","",1000);
		addReportDetails("Address Pairs With Next Hop","IP Pairs With Next Hop","IP Addressing","",1000);
		addReportDetails("Address Source Count","Source IP Count","IP Addressing","",1000);
		addReportDetails("Addresses As Sources And Dest Port By Dest Count","","IP Addressing","",1000);
		addReportDetails("Addresses By Dest","Destination IPs","IP Addressing","",1000);
		addReportDetails("Addresses By Next Hop","Next Hop","IP Addressing","",1000);
		addReportDetails("Addresses By Source","Source IPs","IP Addressing","",1000);
		addReportDetails("Addressing With DSCP","IP Pairs with Next Hop and DSCP (?)","IP Addressing","",1000);
		addReportDetails("All Fields","","Detailed Reports","",1000);
		addReportDetails("All Fields Avg FPR","","Detailed Reports","",1000);
		addReportDetails("All Fields Max FPR","","Detailed Reports","",1000);
		addReportDetails("All Fields Min FPR","","Detailed Reports","",1000);
		addReportDetails("Application Flows","","Application","",1000);
		addReportDetails("Application Flows With User","IP Pairs With Application and User","Application","",1000);
		addReportDetails("Applications","","Application","",1000);
		addReportDetails("Applications With Flow Count","Applications By Flow Count","Application","",1000);
		addReportDetails("Class of Service","","QOS","",1000);
		addReportDetails("DSCP","","QOS","",1000);
		addReportDetails("Direction","","Other","",1000);
		addReportDetails("Duration Avg","","Duration","",1000);
		addReportDetails("Duration Max","","Duration","",1000);
		addReportDetails("FW Event","Forwarding Event","Forwarding","",1000);
		addReportDetails("FW Event Flows","Forwarding Event With IP Pairs","Forwarding","",1000);
		addReportDetails("FW Ext Code","Forwarding Code","Forwarding","",1000);
		addReportDetails("FW Ext Code Flows","Forwarding Code With IP Pairs","Forwarding","",1000);
		addReportDetails("Interface Pairs","","Interfaces","",1000);
		addReportDetails("Interfaces By Dest","Outbound Interfaces","Interfaces","",1000);
		addReportDetails("Interfaces By Destination Pct","Outbound Interfaces as PCT","Interfaces","",1000);
		addReportDetails("Interfaces By Source","Inbound Interfaces","Interfaces","",1000);
		addReportDetails("Interfaces By Source Pct","Inbound Interfaces as PCT","Interfaces","",1000);
		addReportDetails("MAC Address Pairs","","MAC Addressing","",1000);
		addReportDetails("MAC Addresses By Dest","Destination MACs","MAC Addressing","",1000);
		addReportDetails("MAC Addresses By Source","Source MACs","MAC Addressing","",1000);
		addReportDetails("Ports As Dest By Dest Add Popularity","Destination Port with Destination IP count","IP Port","",1000);
		addReportDetails("Ports As Dest By Src Add Popularity","Destination Port with Source IP count","IP Port","",1000);
		addReportDetails("Ports As Src By Dest Add Popularity","Source Port with Destination IP count","IP Port","",1000);
		addReportDetails("Ports As Src By Src Add Popularity","Source Port with Source IP count","IP Port","",1000);
		addReportDetails("Ports By Dest","Destination Ports","IP Port","",1000);
		addReportDetails("Ports By Source","Source Ports","IP Port","",1000);
		addReportDetails("Posture","","Security","",1000);
		addReportDetails("Precedence","","QOS","",1000);
		addReportDetails("Protocols","","IP Port","",1000);
		addReportDetails("Servers As Dest With Ports","Destination Server IPs And Ports","Server Reporting","",1000);
		addReportDetails("Servers As Dst Address","Destination Server IPs","Server Reporting","",1000);
		addReportDetails("Servers As Src Address","Source Server IPs And Ports","Server Reporting","",1000);
		addReportDetails("Servers As Src With Ports","Source Server IPs","Server Reporting","",1000);
		addReportDetails("Sessions","","Sessions","",1000);
		addReportDetails("Sessions Flows","","Sessions","",1000);
		addReportDetails("Sessions With Ints","","Sessions","",1000);
		addReportDetails("Subnet Class A By Dest","","Subnet","",1000);
		addReportDetails("Subnet Class A By Source","","Subnet","",1000);
		addReportDetails("Subnet Class B By Dest","","Subnet","",1000);
		addReportDetails("Subnet Class B By Source","","Subnet","",1000);
		addReportDetails("Subnet Class C By Dest","","Subnet","",1000);
		addReportDetails("Subnet Class C By Source","","Subnet","",1000);
		addReportDetails("Subnet Class C Destination By Dest IP Count","","Subnet","",1000);
		addReportDetails("Subnet Class C Source By Source IP Count","","Subnet","",1000);
		addReportDetails("Subnet Pairs SD Class C","","Subnet","",1000);
		addReportDetails("TCP Flags","","Other","",1000);
		addReportDetails("Sites By Dest","","Sites","",1000);
		addReportDetails("Sites By Source","","Sites","",1000);
		addReportDetails("Sites Pairs","","Sites","",1000);
		addReportDetails("URLs","","Other","",1000);
		addReportDetails("Users","","User","",1000);
		// Columns are selected as reportname, alias, groupname, displayorder, description, and
		// o[0] to o[4] below follow that order. null is passed as the parameter list because the
		// query has no placeholders.
		Vector<Object[]> v=ros.databaseManager.getVectorFromDBprepared("select reportname,alias,groupname,displayorder,description from reportnameoverrides",null);
		for (int i=0;i<v.size();i++)
		{
			Object o[]=v.elementAt(i);
			// Rows naming a report that is not in the map are skipped, so override rows for
			// unknown names have no effect.
			if (reports.containsKey((String)o[0]))
			{
				CReportDefinition r=reports.get((String)o[0]);
				r.description=(String)o[4];
				r.alias=(String)o[1];
				// The order is read through Number, so any numeric JDBC type for displayorder
				// works.
				r.order=((Number)o[3]).intValue();
				r.group=(String)o[2];

			}
		}

	}

}
