/*
 * Keeps a fixed set of named flow-security reports over netflow tables, each built once at class
 * load as a CFlowSecQuery that holds a graph SQL template, a table SQL template, or both. The
 * templates carry upper-case tokens (WHERECLAUSE, ORDERBY, LIMITROW, MODER) that are not valid SQL
 * as written, so they must be resolved before a query can run. getQuery looks a report up by the
 * request's reportName and hands it, with the request and filter, to CFlowSecQuery.createQuery.
 * getResults then runs the finished SQL and appends one JSON object with headings, rows and a
 * total count to the caller's StringBuilder. The only shared state is the static reports map,
 * which is filled before any method can be called.
 */
package ros;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Logger;
import org.json.JSONObject;

import ros.reports.CReports;

public class CFLOWSecReporter {

	/**
	 * The two sort-direction constants differ only in value: descending is true, ascending is
	 * false.
	 */
	static public final boolean orderDescending=true;
	static public final boolean orderAsceding=false;
	/**
	 * Report registry keyed by the report's name; a later put with the same name replaces the
	 * earlier entry, and the concurrent map lets request threads read it without extra locking.
	 */
	static public final ConcurrentHashMap<String,CFlowSecQuery> reports=new ConcurrentHashMap<String,CFlowSecQuery>();
	private static final Logger log = Logger.getLogger("CFLOWSecReporter");
	
	static{
	// Each definition is an Object[] read as: index 0 the table name, index 1 the grouping columns
	// (cast both to Object[] and to String[], so it must really be a String[]), index 2 the report
	// name; any other shape throws and fails class initialisation.
	for(Object[]s:CROSUtils.flowsecReportDef){
		CFlowSecQuery report=new CFlowSecQuery((String)s[2]);
		
		// Per FIRSTSEEN bucket and per grouping column, total bytes become bits and are divided by
		// MODER/1000; if MODER resolved to 60000, 6000 bytes give 48000 bits / 60 = 800 in
		// bits_avgsec; the last three arguments name the series key columns, the value column and
		// the time column.
		report.setGraph("select FIRSTSEEN as afirstseen,"+CReports.addForensicsSelect((Object[])s[1])+", cast(sum((bytes)*8)/(MODER/1000) as bigint) as bits_avgsec from "+s[0]+"  WHERECLAUSE group by afirstseen,"+CReports.addForensicsGroup((Object[])s[1])+" order by "+CReports.addForensicsGroup((Object[])s[1])+",afirstseen",CReports.getColumnNames((String[])s[1]),"bits_avgsec","afirstseen");
		// Table form totals bits per group over the whole range, with bits_total named as its sort
		// column and ORDERBY and LIMITROW left for the query builder.
		report.setTable("select "+CReports.addForensicsSelect((Object[])s[1])+", cast((sum(bytes)*8) as bigint) as bits_total from "+s[0]+" WHERECLAUSE group by "+CReports.addForensicsGroup((Object[])s[1])+" ORDERBY LIMITROW", "bits_total",true);
		reports.put(report.name, report);
		
	}
		
	// The graph passes no key columns, so it yields a single bits series; the table returns raw
	// flow rows, with bytes multiplied by 8 and exposed as bits.
	CFlowSecQuery report=new CFlowSecQuery("All Fields");
	report.setGraph("select FIRSTSEEN as afirstseen, cast(sum((bytes)*8)/(MODER/1000) as bigint) as bits_avgsec from netflow WHERECLAUSE group by afirstseen order by afirstseen", new String[]{}, "bits_avgsec", "afirstseen");
	report.setTable("select firstseen,duration,srcadd,dstadd,srcport,dstport,appid,postureid,srcmac,dstmac,pkts,bytes*8 as bits,flags,proto from netflow WHERECLAUSE  ORDERBY LIMITROW", "firstseen",true);
	reports.put(report.name, report);
	
	// The table has no group by, so it returns one aggregate row; the graph groups by time and
	// dstport but passes no key columns.
	report=new CFlowSecQuery("Destination Address Count");
	report.setTable("select cast((count(distinct(dstadd))) as bigint) as dstcount,cast(sum(bytes)*8 as bigint)as bits from netflow WHERECLAUSE ", "bits", true);
	report.setGraph("select FIRSTSEEN as afirstseen, dstport,cast((count(distinct(dstadd))) as bigint) as dstcount from netflow WHERECLAUSE group by afirstseen,dstport order by afirstseen asc", new String[]{} ,"dstcount", "afirstseen");
	reports.put(report.name, report);
	
	// Like the reports that follow up to the applications ones, this is a single-row table with no
	// graph.
	report=new CFlowSecQuery("Source Address Count");
	report.setTable("select cast((count(distinct(srcadd))) as bigint) as srccount,cast(sum(bytes)*8 as bigint)as bits from netflow WHERECLAUSE ", "bits", true);
	reports.put(report.name, report);

	report=new CFlowSecQuery("Source Application Count");
	report.setTable("select cast((count(distinct(appid))) as bigint) as srcappidcount,cast((count(distinct(srcadd))) as bigint) as srcaddcount,cast(sum(bytes)*8 as bigint)as bits from netflow WHERECLAUSE ", "bits", true);
	reports.put(report.name, report);
 	
	
	report=new CFlowSecQuery("Destination Application Count");
	report.setTable("select cast((count(distinct(appid))) as bigint) as dstappidcount,cast((count(distinct(dstadd))) as bigint) as dstaddcount,cast(sum(bytes)*8 as bigint)as bits from netflow WHERECLAUSE ", "bits", true);
	reports.put(report.name, report);
 	


	// Ordering is fixed inside the SQL here, with no ORDERBY or LIMITROW tokens, so every appid
	// group is returned, largest bits first.
	report=new CFlowSecQuery("Source Applications With Peers Count");
	report.setTable("select appid as srcappid,cast((count(distinct(srcadd))) as bigint) as srcaddcount,cast(sum(bytes)*8 as bigint)as bits from netflow WHERECLAUSE group by appid order by bits desc", "bits", true);
	reports.put(report.name, report); 	

	
	report=new CFlowSecQuery("Destination Applications With Peers Count");
	report.setTable("select appid as dstappid,cast((count(distinct(dstadd))) as bigint) as dstaddcount,cast(sum(bytes)*8 as bigint)as bits from netflow WHERECLAUSE group by appid order by bits desc", "bits", true);
	reports.put(report.name, report); 	
	reports.put(report.name, report); 	



	report=new CFlowSecQuery("Subnet Class A By Dest Count");
	report.setTable("select (dstadd-(modulus(dstadd,16777216)))  as dstsubneta,cast((count(distinct(dstadd))) as bigint) as dstcount,cast(sum(bytes)*8 as bigint)as bits from netflow WHERECLAUSE group by dstsubneta", "bits", true);
	reports.put(report.name, report);

	// Modulo 65536 clears the low 16 bits, so addresses are grouped by their first two octets.
	report=new CFlowSecQuery("Subnet Class B By Dest Count");
	report.setTable("select (dstadd-(modulus(dstadd,65536)))  as dstsubnetb,cast((count(distinct(dstadd))) as bigint) as dstcount,cast(sum(bytes)*8 as bigint)as bits from netflow WHERECLAUSE group by dstsubnetb", "bits", true);
	reports.put(report.name, report);

	// Modulo 256 clears the low 8 bits: 167838211 minus 3 gives 167838208.
	report=new CFlowSecQuery("Subnet Class C By Dest Count");
	report.setTable("select (dstadd-(modulus(dstadd,256)))  as dstsubnetc,cast((count(distinct(dstadd))) as bigint) as dstcount,cast(sum(bytes)*8 as bigint)as bits from netflow WHERECLAUSE group by dstsubnetc", "bits", true);
	reports.put(report.name, report);


	// Same masking as the destination reports above, applied to srcadd and counting distinct
	// sources.
	report=new CFlowSecQuery("Subnet Class A By Source Count");
	report.setTable("select (srcadd-(modulus(srcadd,16777216))) as srcsubneta,cast((count(distinct(srcadd))) as bigint) as srccount,cast(sum(bytes)*8 as bigint)as bits from netflow WHERECLAUSE group by srcsubneta", "bits", true);
	reports.put(report.name, report);


	report=new CFlowSecQuery("Subnet Class B By Source Count");
	report.setTable("select (srcadd-(modulus(srcadd,65536))) as srcsubnetb,cast((count(distinct(srcadd))) as bigint) as srccount,cast(sum(bytes)*8 as bigint)as bits from netflow WHERECLAUSE group by srcsubnetb", "bits", true);
	reports.put(report.name, report);

	report=new CFlowSecQuery("Subnet Class C By Source Count");
	report.setTable("select (srcadd-(modulus(srcadd,256))) as srcsubnetc,cast((count(distinct(srcadd))) as bigint) as srccount,cast(sum(bytes)*8 as bigint)as bits from netflow WHERECLAUSE group by srcsubnetc", "bits", true);
	reports.put(report.name, report);


	// The graph yields one series per dstport; the table counts distinct destinations per port
	// without the bigint cast the graph uses.
	report=new CFlowSecQuery("Ports As Dest By Dest Add Popularity");
	report.setGraph("select FIRSTSEEN as afirstseen, dstport,cast((count(distinct(dstadd))) as bigint) as dstcount from netflow WHERECLAUSE group by afirstseen,dstport order by dstport,dstcount,afirstseen asc", new String[]{"dstport"} ,"dstcount", "afirstseen");
	report.setTable("select dstport,count(distinct(dstadd)) as dstcount from netflow WHERECLAUSE group by dstport ORDERBY LIMITROW", "dstcount", true);
	reports.put(report.name, report);
	
	
	
	// Series are keyed by the srcadd and dstport pair, so each source and port combination is
	// plotted separately.
	report=new CFlowSecQuery("Addresses As Sources And Dest Port By Dest Count");
	report.setGraph("select FIRSTSEEN as afirstseen,srcadd, dstport,cast((count(distinct(dstadd))) as bigint) as dstcount from netflow WHERECLAUSE group by afirstseen,srcadd,dstport order by srcadd,dstport,dstcount,afirstseen asc", new String[]{"srcadd","dstport"} ,"dstcount", "afirstseen");
	report.setTable("select srcadd,dstport,count(distinct(dstadd)) as dstcount from netflow WHERECLAUSE group by srcadd,dstport ORDERBY LIMITROW", "dstcount", true);
	reports.put(report.name, report);
		
	report=new CFlowSecQuery("Ports As Dest By Src Add Popularity");
	report.setGraph("select FIRSTSEEN as afirstseen, dstport,cast((count(distinct(srcadd))) as bigint) as srccount from netflow WHERECLAUSE group by afirstseen,dstport order by dstport,srccount,afirstseen asc", new String[]{"dstport"} ,"srccount", "afirstseen");
	report.setTable("select dstport,count(distinct(srcadd)) as srccount from netflow WHERECLAUSE group by dstport ORDERBY LIMITROW", "srccount", true);
	reports.put(report.name, report);


	report=new CFlowSecQuery("Ports As Src By Dest Add Popularity");
	report.setGraph("select FIRSTSEEN as afirstseen, srcport,cast((count(distinct(dstadd))) as bigint) as dstcount from netflow WHERECLAUSE group by afirstseen,srcport order by srcport,dstcount,afirstseen asc", new String[]{"srcport"} ,"dstcount", "afirstseen");
	report.setTable("select srcport,count(distinct(dstadd)) as dstcount from netflow WHERECLAUSE group by srcport ORDERBY LIMITROW", "dstcount", true);
	reports.put(report.name, report);


	report=new CFlowSecQuery("Ports As Src By Src Add Popularity");
	report.setGraph("select FIRSTSEEN as afirstseen, srcport,cast((count(distinct(srcadd))) as bigint) as srccount from netflow WHERECLAUSE group by afirstseen,srcport order by srcport,srccount,afirstseen asc", new String[]{"srcport"} ,"srccount", "afirstseen");
	report.setTable("select srcport,count(distinct(srcadd)) as srccount from netflow WHERECLAUSE group by srcport ORDERBY LIMITROW", "srccount", true);
	reports.put(report.name, report);


	// The inner query aggregates each source per time bucket; the outer filter keeps sources seen
	// in more than 5 records that used fewer than 5 local ports to reach more than 5 destinations,
	// and the outer group by has no aggregates, so it only removes duplicate rows.
	report=new CFlowSecQuery("Servers As Src Address");
	report.setGraph("select afirstseen ,srcadd ,dstcount as dstsavgsec,localports,bits_avgsec from (select FIRSTSEEN as afirstseen,srcadd as srcadd,count(distinct(dstadd)) as dstcount,count(distinct(srcport)) as localports,count(distinct(dstport)) as remoteports,count(*) as records,cast(sum((bytes)*8)/(MODER/1000) as bigint) as bits_avgsec from netflow WHERECLAUSE group by afirstseen,srcadd) as a where a.records>5 and a.localports<5 and a.dstcount>5  group by afirstseen,srcadd,dstcount,localports,bits_avgsec order by srcadd,afirstseen asc", new String[]{"srcadd"} ,"bits_avgsec", "afirstseen");
	// Same thresholds applied once over the whole range, counted as sessions; bytes are summed
	// inside and turned into bits only in the outer select.
	report.setTable("select srcadd ,dstcount,localports,remoteports,sessions,(bytes*8) as bits from (select srcadd as srcadd,count(distinct(dstadd)) as dstcount,count(distinct(srcport)) as localports,count(distinct(dstport)) as remoteports,count(*) as sessions,cast(sum((bytes)) as bigint) as bytes from netflow WHERECLAUSE group by srcadd ) as a where a.sessions>5 and a.localports<5 and a.dstcount>5 group by srcadd,dstcount,sessions,localports,remoteports,bytes ORDERBY LIMITROW", "dstcount", true);
	reports.put(report.name, report);
	

	report=new CFlowSecQuery("Servers As Dst Address");
	// Mirror of the source-server report: each destination is grouped, with localports counting
	// its dstport values and srccount its distinct peers.
	report.setGraph("select afirstseen ,dstadd ,srccount as srcsavgsec,localports,bits_avgsec from (select FIRSTSEEN as afirstseen,dstadd as dstadd,count(distinct(srcadd)) as srccount,count(distinct(dstport)) as localports,count(distinct(srcport)) as remoteports,count(*) as records,cast(sum((bytes)*8)/(MODER/1000) as bigint) as bits_avgsec from netflow WHERECLAUSE group by afirstseen,dstadd) as a where a.records>5 and a.localports<5 and a.srccount>5  group by afirstseen,dstadd,srccount,localports,bits_avgsec order by dstadd,afirstseen asc", new String[]{"dstadd"} ,"bits_avgsec", "afirstseen");
	report.setTable("select dstadd ,srccount,localports,remoteports,sessions,(bytes*8) as bits from (select dstadd as dstadd,count(distinct(srcadd)) as srccount,count(distinct(dstport)) as localports,count(distinct(srcport)) as remoteports,count(*) as sessions,cast(sum((bytes)) as bigint) as bytes from netflow WHERECLAUSE group by dstadd ) as a where a.sessions>5 and a.localports<5 and a.srccount>5 group by dstadd,srccount,sessions,localports,remoteports,bytes ORDERBY LIMITROW", "srccount", true);
	reports.put(report.name, report);
	
	
	report=new CFlowSecQuery("Servers As Src With Ports");
	// Because srcport is part of the inner group key, localports is 1 in every inner row, so only
	// the records and dstcount thresholds remove rows; the plotted value is dstsavgsec, the
	// distinct destination count.
	report.setGraph("select afirstseen ,srcadd  ,srcport,dstcount as dstsavgsec,localports,bits_avgsec from (select FIRSTSEEN as afirstseen,srcadd as srcadd ,srcport,count(distinct(dstadd)) as dstcount,count(distinct(srcport)) as localports,count(distinct(dstport)) as remoteports,count(*) as records,cast(sum((bytes)*8)/(MODER/1000) as bigint) as bits_avgsec from netflow WHERECLAUSE group by afirstseen,srcadd ,srcport) as a where a.records>5 and a.localports<3 and a.dstcount>5  group by afirstseen,srcadd ,srcport,dstcount,localports,bits_avgsec order by srcadd,afirstseen asc", new String[]{"srcadd","srcport"} ,"dstsavgsec", "afirstseen");
	report.setTable("select srcadd ,srcport,dstcount,localports,remoteports,sessions,(bytes*8) as bits from (select srcadd as srcadd,srcport,count(distinct(dstadd)) as dstcount,count(distinct(srcport)) as localports,count(distinct(dstport)) as remoteports,count(*) as sessions,cast(sum((bytes)) as bigint) as bytes from netflow WHERECLAUSE group by srcadd,srcport ) as a where a.sessions>5 and a.localports<5 and a.dstcount>5 group by srcadd,srcport,dstcount,sessions,localports,remoteports,bytes ORDERBY LIMITROW", "dstcount", true);
	reports.put(report.name, report);

	report=new CFlowSecQuery("Servers As Dest With Ports");
	// Same shape keyed by dstadd and dstport, plotting srcsavgsec, the distinct source count.
	report.setGraph("select afirstseen ,dstadd  ,dstport,srccount as srcsavgsec,localports,bits_avgsec from (select FIRSTSEEN as afirstseen,dstadd as dstadd ,dstport,count(distinct(srcadd)) as srccount,count(distinct(dstport)) as localports,count(distinct(srcport)) as remoteports,count(*) as records,cast(sum((bytes)*8)/(MODER/1000) as bigint) as bits_avgsec from netflow WHERECLAUSE group by afirstseen,dstadd ,dstport) as a where a.records>5 and a.localports<3 and a.srccount>5  group by afirstseen,dstadd ,dstport,srccount,localports,bits_avgsec order by dstadd,afirstseen asc", new String[]{"dstadd","dstport"} ,"srcsavgsec", "afirstseen");
	report.setTable("select dstadd ,dstport,srccount,localports,remoteports,sessions,(bytes*8) as bits from (select dstadd as dstadd,dstport,count(distinct(srcadd)) as srccount,count(distinct(dstport)) as localports,count(distinct(srcport)) as remoteports,count(*) as sessions,cast(sum((bytes)) as bigint) as bytes from netflow WHERECLAUSE group by dstadd,dstport ) as a where a.sessions>5 and a.localports<5 and a.srccount>5 group by dstadd,dstport,srccount,sessions,localports,remoteports,bytes ORDERBY LIMITROW", "srccount", true);
	reports.put(report.name, report);
	
	}



	/**
	 * Returns the built SQL, or null after writing an error into data when reportName is missing
	 * or unknown; output stays true (table) unless the request's output is exactly "graph", and it
	 * is passed on as istable.
	 */
	static String getQuery(JSONObject request,JSONObject filter,JSONObject data,ROS ros1) {
		boolean output=true;
		if(request.has("output")&&request.getString("output").equals("graph"))output=false;
		
		if(request.has("reportName")){
			if(reports.containsKey(request.getString("reportName"))){
				 return createQuery(reports.get(request.getString("reportName")),request,filter,output,ros1);				
			}else{
				data.put("error","No Valid Report Specified");		
			}			
		}else{
			data.put("error","No Report Specified");				
		}
		return null;
	}





	/**
	 * Hands the report object itself as the first argument to its own createQuery, together with
	 * the table-or-graph flag.
	 */
	static String createQuery(CFlowSecQuery fsquery,JSONObject request,JSONObject filter,boolean istable,ROS ros1) {
		return fsquery.createQuery(fsquery,request,filter,istable,ros1);
	}

	/**
	 * Writes {"headings":[...],"dataType":"flowsec","data":[[...],...],"totalcount":n} into
	 * toPrint; the query's last column must carry the total row count, which is read once and
	 * never shown as a heading or cell.
	 */
	static void getResults(String query,ROS ros1,StringBuilder toPrint,CUser thisUser) {
		long start=System.currentTimeMillis();
		CRunTimer timer=null;
		int count=0;
		// Stays -1 when the query returns no rows, because the total is only read from the first
		// row.
		int totalCount=-1;
		try{
			timer=new CRunTimer("CReport Definition getTable query:"+query);
			toPrint.append("{");
			Connection conn = null;
	 		PreparedStatement ps = null;
			ResultSet rs = null;
			Vector<String> heading=new Vector<String>(); 
			try{
				timer.time("before prepareStatement");
				conn=ros1.databaseManager.getDBConnection("getTable");
				ps = conn.prepareStatement(query);
				// Setting the fetch size to ROS.cursorSize lets the driver stream rows in batches
				// instead of loading the whole result at once.
				ps.setFetchSize(ROS.cursorSize);	
				timer.time("before executeQuery");
			    rs = ps.executeQuery();
				if (rs != null) {
					
					ResultSetMetaData metaData = rs.getMetaData();
					int colCount = metaData.getColumnCount();
					// the last column holds the total row count and is not shown as a heading
					for (int i=1;i<colCount;i++) { 
			            heading.add(metaData.getColumnName(i));
		            }
			            
		            toPrint.append("\"headings\":[");
		            for(int i=0;i<heading.size();i++){     
		            	// Each heading pairs the raw column name with the display label from
		            	// CReports.getHeadingDisplay; the client needs both.
		            	toPrint.append("{\"raw\":\""+heading.get(i)+"\",\"display\":\""+CReports.getHeadingDisplay(heading.get(i))+"\"}");
						if(i<heading.size()-1)toPrint.append(",");
		            }
		            toPrint.append("]");
					toPrint.append(",");
					toPrint.append("\"dataType\":\"flowsec\",");
		            toPrint.append("\"data\":[");
		    	    timer.time("before executeQuery while");
		    	    boolean first=true;
					while(rs.next()) {
		    			count++;
					    toPrint.append("[");
					    if(first){
					    	log.warn("1");
					    	// The total is taken from the extra last column of the first row only,
					    	// since every row carries the same value.
					    	totalCount=rs.getInt(colCount);
					    	log.warn("2");
					    }
		    			for(int i=1;i<colCount;i++) {
		    				CReports reports=ros1.reports;
		    				// Each cell is formatted by CReports for its column and the current
		    				// user; heading index i-1 matches column i because headings start at
		    				// column 1.
		    				CReports.getTableDataDisplay(toPrint,heading.get(i-1),rs.getObject(i),thisUser,true);
		    				if(i<colCount-1)toPrint.append(",");
		    			}
		    			toPrint.append("]");
						// A comma goes after every row except the last, so the data array stays
						// valid JSON.
						if(!rs.isLast())toPrint.append(",");
						first=false;
		    		}
	    			timer.time("after executeQuery while");
					toPrint.append("]");
					toPrint.append(",\"totalcount\":"+totalCount);
					log.debug(toPrint);	    			
				}
			}catch(SQLException e){
	            // On a SQL error the same keys are written with empty arrays, so the caller still
	            // receives a complete object along with the logged query.
	            toPrint.append("\"headings\":[");
	            toPrint.append("]");
				toPrint.append(",");
				toPrint.append("\"dataType\":\"flowsec\",");
                toPrint.append("\"data\":[");
                toPrint.append("]");
				toPrint.append(",\"totalcount\":"+totalCount);
				log.error(e.getMessage()+" --"+e+"-"+query,e.fillInStackTrace());
			}catch(Exception e){
				// Other failures are only logged; nothing further is appended in this branch.
				log.error(e+"-"+query,e.fillInStackTrace());
			}finally{
	 			// Resources close in reverse order of opening, each null-checked because the
	 			// failure may happen before it was assigned.
	 			try {   
	 				if (rs != null) rs.close();
	 				if (ps != null) {ps.clearParameters();ps.close();}
	 				if (conn != null) conn.close();
	 	    	}catch (Exception e) {
	 	    		log.error(e+"-"+query,e.fillInStackTrace());
	 	    	}
			

			}
		// The closing brace is appended after cleanup, whichever branch ran.
		toPrint.append("}");
		}catch(Exception e){
			log.debug(e, e.fillInStackTrace());
		}
		long tdiff=System.currentTimeMillis()-start;
		// Forcing at least 1 ms keeps the rows-per-ms division from dividing by zero; that figure
		// uses integer division, so 500 rows in 2000 ms reports 0.
		if(tdiff==0)tdiff=1;
		log.debug(timer.end("rows "+count+"\trowsPerMS:"+(count/tdiff)));
	}


}
