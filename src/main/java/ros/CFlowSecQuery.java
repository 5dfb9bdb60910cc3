/*
 * Turns a named pair of SQL templates, one for time-bucketed graph data and one for a paged table,
 * into runnable queries by swapping placeholder tokens (WHERECLAUSE, MODER, FIRSTSEEN, ORDERBY,
 * LIMITROW) for text built from a JSON filter and request. The results are then written as JSON
 * text into a caller's StringBuilder. setGraph and setTable store the templates and raise the
 * hasGraph/hasTable flags, and createQuery, getGraph and getTable read those templates, so the
 * setters must run first. The time bounds and filter arrays become the where clause,
 * getModeratedTimeWindow picks the bucket length, and a pattern-checked sortby sets the ordering.
 * getTable runs its query over a JDBC connection and streams each row out itself; getGraph hands
 * its query to the database manager and prints the returned headings and series.
 */
package ros;

import java.math.BigInteger;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.Vector;

import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

import ros.reports.CReports;

/**
 * Fields such as name, graphQuery, tableQuery and the sort defaults, and printGraphData, are
 * inherited from CReportDefinitionBase; this class fills and reads them.
 */
public class CFlowSecQuery extends CReportDefinitionBase {
	private final static Logger log=Logger.getLogger("CFlowSecQuery");
	/**
	 * hasGraph and hasTable stay false from construction until setGraph or setTable runs, so
	 * callers can ask which parts a definition carries.
	 */
	public boolean isHasGraph() {return hasGraph;}
	public boolean isHasTable() {return hasTable;}
	public CFlowSecQuery(String name){
		this.name=name;
	}
	/**
	 * Prints one property per line, giving only the number of graph key fields; graphKeyfield is
	 * dereferenced, so setGraph must have run first.
	 */
	public String toString(){
		return name+"\n"+graphQuery+"\n"+tableQuery+"\n"+graphTimeField+"\n"+graphValueField+"\n"+graphKeyfield.length+"\n"+tableInitialOrderByField;
	}
	/**
	 * Stores the graph template with the key, value and time column names the graph reader uses;
	 * the key array is kept by reference, not copied.
	 */
	public void setGraph(String graphQuery,String[] graphKeyfield,String graphValueField,String graphTimeField){
		hasGraph=true;
		this.graphQuery=graphQuery;
		this.graphKeyfield=graphKeyfield;
		this.graphValueField=graphValueField;
		this.graphTimeField=graphTimeField;
	}
	/**
	 * tableInitialOrderByField is the ORDER BY column when the request has no usable sortby;
	 * tableInitialSortDesc is the direction a plain sortby keeps and a '!'-prefixed one flips.
	 */
	public void setTable(String tableQuery,String tableInitialOrderByField,boolean tableInitialSortDesc){
		hasTable=true;
		this.tableInitialSortDesc=tableInitialSortDesc;
		this.tableInitialOrderByField=tableInitialOrderByField;
		this.tableQuery=tableQuery;
	}
	/**
	 * Builds a query without running it, applying the same steps as getTable but with no user
	 * passed to setLimits. Only the template choice sits under the if/else; every later step
	 * applies to both kinds, so a graph query built here also gains the total-count column. A
	 * request with length must also carry start, or getInt throws.
	 */
	String createQuery(CFlowSecQuery fsquery,JSONObject request,JSONObject filter,boolean istable,ROS ros1){
		String query;
		if(istable)
			query=fsquery.tableQuery;
		else
			query=fsquery.graphQuery;
			// Runs while WHERECLAUSE is still a token, so the split on 'from flowsec' or 'from
			// netflow' only sees the template's own FROM, never filter text.
			query=addTotalCount(query);
			String whereClause=getWhereClause(filter,ros1);
			query=setFirstSeen(filter, query,ros1);
			query=setGroupbyBy(query,fsquery);
			query=setOrderBy(query,request,fsquery);
			// replace inserts the where text literally; replaceAll would treat any $ or backslash
			// inside a direct filter as a group reference.
			query=query.replace("WHERECLAUSE",whereClause);
			if(request.has("length"))
				query=setLimits(query,null, false, request.getInt("start"), request.getInt("length"));
			else
				query=setLimits(query,null, false, -1, -1);
			
			return query;
	}
	// the total row count rides along as the last column, which the readers drop
	private static String addTotalCount(String query){
		// Inserts the window count just before the FROM: 'select a,b from flowsec WHERECLAUSE'
		// becomes 'select a,b,COUNT(*) OVER () AS total_entries_count from flowsec WHERECLAUSE'.
		// COUNT(*) OVER () is computed before LIMIT/OFFSET, so each returned row carries the full
		// match count.
		for(String table:new String[]{"flowsec","netflow"}){
			if(query.contains("from "+table)){
				String[] d=query.split("from "+table);
				query=d[0]+",COUNT(*) OVER () AS total_entries_count from "+table+d[1];
			}
		}
		return query;
	}
	/**
	 * MODER becomes the bucket length in ms and FIRSTSEEN an expression flooring firstseen to it;
	 * with 300000, firstseen 1000123456 becomes 999900000. The start defaults to now minus
	 * defaultReportingPeriod (7200000 ms unless set), and getModeratedTimeWindow also reads the
	 * filter's endtime.
	 */
	private static String setFirstSeen(JSONObject filter, String query,ROS ros1){
		long starttime=System.currentTimeMillis()-Long.parseLong(ROS.customerData.getSettingSingle("defaultReportingPeriod", "7200000"));
		long endtime=System.currentTimeMillis();
		if(filter.has("starttime"))
			starttime=filter.getLong("starttime");
		query=query.replaceAll("MODER", getModeratedTimeWindow(filter,starttime,endtime)+"");
		query=query.replaceAll("FIRSTSEEN"," firstseen-(firstseen%"+getModeratedTimeWindow(filter,starttime,endtime)+")");		
		// On Postgres, when the span starts after CDatabaseManager.oldestrealtime, 'from netflow
		// where' becomes 'from netflowrt where'; the startsWith check stops a template that
		// already names netflowrt from gaining a second 'rt'.
		if((starttime>CDatabaseManager.oldestrealtime) && query.contains("from netflow")){
			String[] d=query.split("from netflow");
			if(ROS.isPostgres && !d[1].startsWith("rt")){
				d[1]="rt"+d[1];
				query=d[0]+"from netflow"+d[1];
			}
		}
		
		return query;
	}
	
	private static String setOrderBy(String query, JSONObject request,
			CFlowSecQuery fsquery){
		String sortField=fsquery.tableInitialOrderByField;
		String sortOrder="desc";
		boolean invert=false;
		if(request.has("sortby")){
			sortField=request.getString("sortby");
			if(sortField.startsWith("!")){
				invert=true;
				sortField=sortField.substring(1);
			}
			// only plain column names may reach the ORDER BY clause
			if(!sortField.matches("[A-Za-z0-9_.]+"))
				sortField=fsquery.tableInitialOrderByField;
		}
		// The order is descending exactly when tableInitialSortDesc and the '!' inversion differ:
		// with a descending default, sortby 'bytes' gives ' order by bytes desc' and '!bytes'
		// gives asc. A sortby failing the pattern falls back to the default column but keeps its
		// inversion.
		if(!fsquery.tableInitialSortDesc){
			if(invert){
				sortOrder="desc";
			}
			else{
				sortOrder="asc";
			}
		}else{
			if(invert){
				sortOrder="asc";
			}
			else{
				sortOrder="desc";
			}

		}
		return query.replaceAll("ORDERBY", " order by "+sortField+" "+sortOrder);
	}
	   /**
	    * Picks a bucket length that splits the span into fewer than 100 buckets: the first pane,
	    * in CROSUtils.windowPanes order, that is at least 60000 ms and yields a count under 100
	    * wins, else 3600000. A two-hour span (7200000) would skip a 60000 pane (120 buckets) and
	    * take a 300000 pane (24).
	    */
	   public static long getModeratedTimeWindow(JSONObject filter,long defaltStart,long defaultEnd){
		  	 long thisStart=defaltStart;
			 long thisEnd=defaultEnd;
			 if(filter.has("starttime"))
				 thisStart=filter.getLong("starttime");
			 if(filter.has("endtime"))
				 thisEnd=filter.getLong("endtime");
			 long periods=100;
			 for(long l:CROSUtils.windowPanes){
				 long count=(thisEnd-thisStart)/l;
				 if(count<periods && l>=60000)
					 return l;
			 }
			 return 3600000;
	   }
	/**
	 * Always opens with the half-open range firstseen>=start and firstseen<end, then ANDs the text
	 * ROS.getDirectFilter returns for a non-blank directfilter, then one clause per recognised
	 * filter key.
	 */
	private String getWhereClause(JSONObject filter,ROS ros1) {
		long starttime=System.currentTimeMillis()-Long.parseLong(ROS.customerData.getSettingSingle("defaultReportingPeriod", "7200000"));
		long endtime=System.currentTimeMillis();
		if(filter.has("starttime"))
			starttime=filter.getLong("starttime");
		if(filter.has("endtime"))
			endtime=filter.getLong("endtime");
		log.debug("getWhereClause"+filter);
		StringBuilder sb=new StringBuilder();
		sb.append(" where firstseen>="+starttime+" and firstseen<"+endtime);
		if(filter.has("directfilter")){
			String direct=filter.getString("directfilter").trim();
			if(!direct.isEmpty()){
				sb.append(" and "+ROS.getDirectFilter(direct)+" ");
			}
		}
			addWhereClauseArray(sb,filter,"device");
			addWhereClauseArray(sb,filter,"srcadd");
			addWhereClauseArray(sb,filter,"dstadd");
			addWhereClauseArray(sb,filter,"srcappid");
			addWhereClauseArray(sb,filter,"dstappid");
			addWhereClauseArray(sb,filter,"add");
			addWhereClauseArray(sb,filter,"srcsubnet");
			addWhereClauseArray(sb,filter,"subnet");
			addWhereClauseArray(sb,filter,"dstsubnet");
			// Only the narrowest source subnet key applies, c before b before a; the destination
			// keys below follow the same precedence.
			if(filter.has("srcsubnetc"))
				addWhereClauseArray(sb,filter,"srcsubnetc");
			else if(filter.has("srcsubnetb"))
				addWhereClauseArray(sb,filter,"srcsubnetb");
			else if(filter.has("srcsubneta"))
				addWhereClauseArray(sb,filter,"srcsubneta");
			if(filter.has("dstsubnetc"))
				addWhereClauseArray(sb,filter,"dstsubnetc");
			else if(filter.has("dstsubnetb"))
				addWhereClauseArray(sb,filter,"dstsubnetb");
			else if(filter.has("dstsubneta"))
				addWhereClauseArray(sb,filter,"dstsubneta");
			addWhereClauseArray(sb,filter,"subnet");
			addWhereClauseArray(sb,filter,"srcport");
			addWhereClauseArray(sb,filter,"dstport");
			addWhereClauseArray(sb,filter,"port");
			addWhereClauseArray(sb,filter,"proto");
			addWhereClauseArray(sb,filter,"appid");
			addWhereClauseArray(sb,filter,"flags");
			addWhereClauseArray(sb,filter,"postureid");
			addWhereClauseArray(sb,filter,"mac");
			addWhereClauseArray(sb,filter,"srcmac");
			addWhereClauseArray(sb,filter,"dstmac");
		return sb.toString();
	}
	/**
	 * Appends an ' and (...)' clause for the JSON array under type; a missing key or an empty
	 * array adds nothing. Entries of one key are ORed together or gathered into an IN list.
	 */
	void addWhereClauseArray(StringBuilder sb,JSONObject request,String type){
		if(request.has(type)){
			JSONArray jsa = request.getJSONArray(type);
			if(jsa.length()>0){
				// Each entry is either a range 'a-b' or 'a b', whose ends go through inet_atob and
				// are written low to high whatever order they came in, or a CIDR 'x/n' whose
				// bounds come from CROSUtils.getIPRange.
				if(type.equals("srcsubnet")){
					sb.append(" and (");
					for (int i = 0;i<jsa.length();i++) {
						String []d=jsa.getString(i).split(" ");
						if(jsa.getString(i).contains("-")){
							d=jsa.getString(i).split("-");
						}
						if(d.length==2){
							 BigInteger ipstart=CROSUtils.inet_atob(d[0]);
							 BigInteger ipend=CROSUtils.inet_atob(d[1]);
							 if(ipstart.compareTo(ipend)==-1){
							 sb.append("(srcadd between "+ipstart+" and  "+ipend+")");
							 }else{
								 sb.append("(srcadd between "+ipend+" and  "+ipstart+")");
							 }
							// The ' or ' separator follows each recognised entry except the one at
							// the last index.
							if(jsa.length()>1 && i<jsa.length()-1)
								sb.append(" or ");
						}else if(d[0].contains("/")){
							d=d[0].split("/");
							if(d.length==2){
								 BigInteger[]ips=CROSUtils.getIPRange(d);
								 if(ips[0].compareTo(ips[1])==-1){
									 sb.append("(srcadd between "+ips[0]+" and  "+ips[1]+")");
								 }else{
									 sb.append("(srcadd between "+ips[1]+" and  "+ips[0]+")");
								 }
								if(jsa.length()>1 && i<jsa.length()-1)
									sb.append(" or ");
							}

						}
					}
					sb.append(")");
				}else if(type.equals("dstsubnet")){
					sb.append(" and (");
					for (int i = 0;i<jsa.length();i++) {
						String []d=jsa.getString(i).split(" ");
						if(jsa.getString(i).contains("-")){
							d=jsa.getString(i).split("-");
						}
						if(d.length==2){
							 BigInteger ipstart=CROSUtils.inet_atob(d[0]);
							 BigInteger ipend=CROSUtils.inet_atob(d[1]);
							 if(ipstart.compareTo(ipend)==-1){
							 sb.append("(dstadd between "+ipstart+" and  "+ipend+")");
							 }else{
								 sb.append("(dstadd between "+ipend+" and  "+ipstart+")");
							 }
							if(jsa.length()>1 && i<jsa.length()-1)
								sb.append(" or ");
						}else if(d[0].contains("/")){
							d=d[0].split("/");
							if(d.length==2){
								 BigInteger[]ips=CROSUtils.getIPRange(d);
								 if(ips[0].compareTo(ips[1])==-1){
									 sb.append("(dstadd between "+ips[0]+" and  "+ips[1]+")");
								 }else{
									 sb.append("(dstadd between "+ips[1]+" and  "+ips[0]+")");
								 }
								if(jsa.length()>1 && i<jsa.length()-1)
									sb.append(" or ");
							}

						}
					}
					sb.append(")");
				}else if(type.equals("dstsubneta")){
					sb.append(" and (");
					for (int i = 0;i<jsa.length();i++) {
						String []d=jsa.getString(i).split(" ");
							sb.append("(dstadd-(modulus(dstadd,16777216)) = "+CROSUtils.inet_atob(jsa.getString(i))+")");
							if(jsa.length()>1 && i<jsa.length()-1)
								sb.append(" or ");
					}
					sb.append(")");
				}else if(type.equals("dstsubnetb")){
					sb.append(" and (");
					for (int i = 0;i<jsa.length();i++) {
						String []d=jsa.getString(i).split(" ");
							sb.append("(dstadd-(modulus(dstadd,65536)) = "+CROSUtils.inet_atob(jsa.getString(i))+")");
							if(jsa.length()>1 && i<jsa.length()-1)
								sb.append(" or ");
					}
					sb.append(")");
				}else if(type.equals("dstsubnetc")){
					sb.append(" and (");
					for (int i = 0;i<jsa.length();i++) {
						String []d=jsa.getString(i).split(" ");
							sb.append("(dstadd-(modulus(dstadd,256)) = "+CROSUtils.inet_atob(jsa.getString(i))+")");
							if(jsa.length()>1 && i<jsa.length()-1)
								sb.append(" or ");
					}
					sb.append(")");
				}else if(type.equals("srcsubneta")){
					sb.append(" and (");
					for (int i = 0;i<jsa.length();i++) {
						String []d=jsa.getString(i).split(" ");
							sb.append("(srcadd-(modulus(srcadd,16777216)) = "+CROSUtils.inet_atob(jsa.getString(i))+")");
							if(jsa.length()>1 && i<jsa.length()-1)
								sb.append(" or ");
					}
					sb.append(")");
				}else if(type.equals("srcappid") || type.equals("dstappid")){
					sb.append(" and (");
					for (int i = 0;i<jsa.length();i++) {
						sb.append("(appid = "+jsa.getInt(i)+")");
						if(jsa.length()>1 && i<jsa.length()-1)
							sb.append(" or ");
					}
					sb.append(")");
				}else if(type.equals("srcsubnetb")){
						sb.append(" and (");
						for (int i = 0;i<jsa.length();i++) {
							String []d=jsa.getString(i).split(" ");
								sb.append("(srcadd-(modulus(srcadd,65536)) = "+CROSUtils.inet_atob(jsa.getString(i))+")");
								if(jsa.length()>1 && i<jsa.length()-1)
									sb.append(" or ");
						}
						sb.append(")");
				}else if(type.equals("srcsubnetc")){
					sb.append(" and (");
					for (int i = 0;i<jsa.length();i++) {
						String []d=jsa.getString(i).split(" ");
							sb.append("(srcadd-(modulus(srcadd,256)) = "+CROSUtils.inet_atob(jsa.getString(i))+")");
							if(jsa.length()>1 && i<jsa.length()-1)
								sb.append(" or ");
					}
					sb.append(")");
				}else if(type.equals("subnet")){
					sb.append(" and (");
					for (int i = 0;i<jsa.length();i++) {
						String []d=jsa.getString(i).split(" ");
						if(jsa.getString(i).contains("-")){
							d=jsa.getString(i).split("-");
						}
						if(d.length==2){
							 BigInteger ipstart=CROSUtils.inet_atob(d[0]);
							 BigInteger ipend=CROSUtils.inet_atob(d[1]);
							 if(ipstart.compareTo(ipend)==-1){
							 sb.append("(dstadd between "+ipstart+" and  "+ipend+
									 " or srcadd between "+ipstart+" and  "+ipend+")");
							 }else{
								 sb.append("(dstadd between "+ipend+" and  "+ipstart+
										 " or srcadd between "+ipend+" and  "+ipstart+")");
							 }
							if(jsa.length()>1 && i<jsa.length()-1)
								sb.append(" or ");
						}else if(d[0].contains("/")){
							d=d[0].split("/");
							if(d.length==2){
								 BigInteger[]ips=CROSUtils.getIPRange(d);
								 if(ips[0].compareTo(ips[1])==-1){
									 sb.append("(dstadd between "+ips[0]+" and  "+ips[1]+
											 " or srcadd between "+ips[0]+" and  "+ips[1]+")");
								 }else{
									 sb.append("(dstadd between "+ips[1]+" and  "+ips[0]+
											 " or srcadd between "+ips[1]+" and  "+ips[0]+")");
								 }
								if(jsa.length()>1 && i<jsa.length()-1)
									sb.append(" or ");
							}

						}
					}
					sb.append(")");
				}else if(type.equals("add") || type.equals("port") || type.equals("as") || type.equals("mac")){
					sb.append(" and (");
					sb.append("src"+type+"  in(");
					for (int i = 0;i<jsa.length();i++) {
						if(type.equals("mac"))
							sb.append(CROSUtils.macToLong(jsa.getString(i)));
						else
							sb.append(CROSUtils.inet_atob(jsa.getString(i)));
						if(jsa.length()>1 && i<jsa.length()-1)
							sb.append(",");
					}
					sb.append(") or ");
					sb.append("dst"+type+" in(");
					for (int i = 0;i<jsa.length();i++) {
						if(type.equals("mac"))
							sb.append(CROSUtils.macToLong(jsa.getString(i)));
						else
							sb.append(CROSUtils.inet_atob(jsa.getString(i)));
						if(jsa.length()>1 && i<jsa.length()-1)
							sb.append(",");
					}
					sb.append("))");
				}else{
					// Any other key names its column directly: address columns via inet_atob,
					// srcmac/dstmac via macToLong, and everything else parsed as a long, so a
					// non-numeric entry throws NumberFormatException instead of entering the SQL
					// text.
					sb.append(" and ").append(type).append(" in(");
					for (int i = 0;i<jsa.length();i++) {
						if(type.equals("device") || type.equals("srcadd") || type.equals("dstadd") || type.equals("nexthop")){
							sb.append(CROSUtils.inet_atob(jsa.getString(i)));
						}else if(type.equals("srcmac") || type.equals("dstmac")){
							sb.append(CROSUtils.macToLong(jsa.getString(i)));
						}else{
							sb.append(Long.parseLong(jsa.getString(i).trim()));
						}
						if(jsa.length()>1 && i<jsa.length()-1)
							sb.append(",");
					}
					sb.append(")");
				}
				
			}
		}
	}
	/**
	 * Takes the bucket length from a CTimeWindow instead of the filter span; it changes only MODER
	 * or FIRSTSEEN tokens still left in the query.
	 */
	private String setFirstSeen(CTimeWindow tw,String query,JSONObject request){
		query=query.replaceAll("MODER", tw.getModder()+"");
		query=query.replaceAll("FIRSTSEEN"," firstseen-(firstseen%"+tw.getModder()+")");
		return query;
	}
	/**
	 * Builds the graph SQL from graphQuery without the count column or limits, passes it to
	 * getGraphFromDBKW2, and writes {headings from v[0], then printGraphData output}. Any
	 * exception is recorded on runningQuery with the query text and logged, not rethrown.
	 */
	public void getGraph(StringBuilder sb,JSONObject request,CUser thisUser,CTimeWindow tw,CRunningQuery runningQuery){
	       String whereClause="";
			CRunTimer timer=null;
			String query=graphQuery;
			try{
			timer=new CRunTimer("CReport Definition getTable query:"+query);
			   whereClause=getWhereClause(request,thisUser.ros);
			   query=setFirstSeen(request, query,thisUser.ros);
			   query=setOrderBy(query,request,this);
			   query=query.replace("WHERECLAUSE",whereClause);
			   query=setFirstSeen(tw, query,request);
			   query=query.replace("WHERECLAUSE",whereClause);
			   log.debug(thisUser+" tw:"+tw+" whereClause:"+whereClause+" query:"+query+" request"+request);
			// runningQuery is optional; when given, it receives the final SQL before the query
			// runs.
			if(runningQuery!=null)
				runningQuery.sqlquery=query;
			sb.append("{");
			Vector[]v=thisUser.ros.databaseManager.getGraphFromDBKW2(this,query,tw,thisUser,runningQuery,request);
			log.debug(thisUser+" tw:"+tw+" whereClause:"+whereClause+" query:"+query+" request"+request);
			printTableHeadings(v[0],sb);
			log.debug(thisUser+" tw:"+tw+" whereClause:"+whereClause+" query:"+query+" request"+request);
			sb.append(",");
			log.debug(thisUser+" tw:"+tw+" whereClause:"+whereClause+" query:"+query+" request"+request);
			printGraphData(v, sb, thisUser, tw);
			log.debug(thisUser+" tw:"+tw+" whereClause:"+whereClause+" query:"+query+" request"+request);
			sb.append("}");
			}catch(Exception e){
				if(runningQuery!=null)
					runningQuery.setError(e.getMessage(),query);
				log.debug(e,e.fillInStackTrace());
			}
			log.debug("whereClause:"+whereClause);
			log.debug(timer.end(""));
	}
	/**
	 * Writes an object such as
	 * {"headings":[...],"reportName":"x","length":25,"start":50,"sortby":"bytes","sortorderdesc":true,"data":[[...]],"totalcount":1234},
	 * where the paging and sort keys appear only when the request has length. Errors are recorded
	 * on runningQuery and logged, not thrown.
	 */
	public void getTable(StringBuilder sb,JSONObject request,CUser thisUser,CTimeWindow tw,CRunningQuery runningQuery){
		long start=System.currentTimeMillis();
		CRunTimer timer=null;
		int count=0;
		int totalCount=-1;
	       String whereClause="";
		try{
		   String query=tableQuery;
		   query=addTotalCount(query);
		   whereClause=getWhereClause(request,thisUser.ros);
		   query=setFirstSeen(request, query,thisUser.ros);
		   query=setOrderBy(query,request,this);
		   query=query.replace("WHERECLAUSE",whereClause);
		   // A request with length must also carry start, or getInt throws.
		   if(request.has("length"))
			   query=setLimits(query,thisUser,false, request.getInt("start"), request.getInt("length"));
		   else
			   query=setLimits(query,thisUser,false, -1, -1);
		   if(runningQuery!=null)
			   runningQuery.sqlquery=query;
		timer=new CRunTimer("CReport Definition getTable query:"+query);
		sb.append("{");
	       Connection conn=null;
	       PreparedStatement ps=null;
	    	ResultSet rs=null;
	    	Vector<String> heading=new Vector<String>();
	    	try {
	    	   	timer.time("before prepareStatement");
				conn=thisUser.ros.databaseManager.getDBConnection("getTable");
				ps = conn.prepareStatement(query);
				// The fetch size lets the driver pull rows in batches of ROS.cursorSize instead of
				// loading the whole result at once.
				ps.setFetchSize(ROS.cursorSize);
				timer.time("before executeQuery");
				rs = ps.executeQuery();
				if(rs != null){
					ResultSetMetaData metaData = rs.getMetaData();
					int colCount = metaData.getColumnCount();
					// JDBC columns are 1-based, and stopping below colCount leaves the trailing
					// count column out of the headings.
					for (int i = 1; i < colCount; i++) {
						heading.add(metaData.getColumnName(i));
					}
					printTableHeadings(heading, sb);
					sb.append(",\"reportName\":\""+name+"\"");
					   if(request.has("length")){
						   sb.append(",\"length\":"+request.getInt("length"));
						   sb.append(",\"start\":"+request.getInt("start"));
						   // sortorderdesc reports the effective direction, flipping
						   // tableInitialSortDesc on a '!' prefix as setOrderBy does; sortby is
						   // echoed raw, '!' included, even when setOrderBy fell back to the
						   // default column.
						   if(request.has("sortby")){
							   if(request.getString("sortby").startsWith("!"))
								   sb.append(",\"sortorderdesc\":"+!tableInitialSortDesc);
							   else
								   sb.append(",\"sortorderdesc\":"+tableInitialSortDesc);
							   sb.append(",\"sortby\":\""+request.getString("sortby")+"\"");				   
						   }else{
							   sb.append(",\"sortby\":\""+tableInitialOrderByField+"\"");
							   sb.append(",\"sortorderdesc\":"+tableInitialSortDesc);
						   }
					   }
					/*Create a Data Table.*/
					sb.append(","+"\"data\":[");
					timer.time("before executeQuery while");
					boolean first=true;
					while(rs.next()) {
						count++;
						sb.append("[");
						// The window count is identical on every row, so only the first row's
						// value is read; with no rows totalcount stays -1.
						if(first)
							totalCount=rs.getInt(colCount);
						for (int i = 1; i < colCount; i++) {
							CReports.getTableDataDisplay(sb, heading.get(i-1), rs.getObject(i),thisUser,true);
							if(i<colCount-1)
								sb.append(",");
						}
						sb.append("]");
						// isLast decides the separator so the data array has no comma after its
						// final row.
						if(!rs.isLast()){
							sb.append(",");
						}
						first=false;
					}		
					timer.time("after executeQuery while");
					sb.append("]");
					sb.append(",\"totalcount\":"+totalCount);
				}
	    	}
	    	catch(SQLException e){
				if(runningQuery!=null)
					runningQuery.setError(e.getMessage(),query);
				log.error(e+"-"+query,e.fillInStackTrace());
			}
			catch(Exception e){
				if(runningQuery!=null)
					runningQuery.setError(e.getMessage(),query);
				log.error(e+"-"+query,e.fillInStackTrace());
			}
	    	finally{
	    		try{
	    			if(rs!=null)rs.close();
	    			if(ps!=null){ps.clearParameters();ps.close();}
	    			if(conn!=null){conn.close();}
	    		}catch(Exception e){
				log.error(e+"-"+query,e.fillInStackTrace());		  		  
	    		}
	    	}		
		sb.append("}");
		}catch(Exception e){
			log.debug(e,e.fillInStackTrace());
		}
		long tdiff=System.currentTimeMillis()-start;
		// tdiff is floored at 1 so rowsPerMS never divides by zero; the division is integral, so
		// 500 rows in 2000 ms logs 0.
		if(tdiff==0)
			tdiff=1;
		log.debug("whereClause:"+whereClause);
		if(timer!=null)
			log.debug(timer.end("rows "+count+"\trowsPerMS:"+(count/tdiff)));
		return;
	}
	/**
	 * Every call in this class passes graph false, so the forensicsgraphrows branch is not reached
	 * from here. Start 50 with length 25 gives 'LIMIT 25 OFFSET 50'; if either is -1 the token is
	 * removed and no limit applies.
	 */
	private String setLimits(String query,CUser thisUser,boolean graph,int start,int length) {
		if(thisUser!=null && graph)
			return query.replaceAll("LIMITROW", thisUser.getCustomerSetting("forensicsgraphrows", "10"));
		if(start!=-1 && length!=-1)
			return query.replaceAll("LIMITROW", "LIMIT "+length+" OFFSET "+start);
		else
			return query.replaceAll("LIMITROW", "");
	}

	/**
	 * Writes "headings":[{"raw":...,"display":...}] with display text from
	 * CReports.getHeadingDisplay and commas only between entries; an empty vector yields an empty
	 * array.
	 */
	private void printTableHeadings(Vector<String> headings,
			StringBuilder sb) {
		log.debug("printTableHeadings");
		sb.append("\"headings\":[");
		log.debug("headings.size");
		log.debug(headings.size());
		for (int i = 0; i < headings.size(); i++) {
				sb.append("{\"raw\":\""+headings.get(i)+"\",\"display\":\""+CReports.getHeadingDisplay(headings.get(i))+"\"}");
			if(i<headings.size()-1){
				sb.append(",");
			}
			
		}
		sb.append("]");
		
	}

	/**
	 * Returns the query unchanged; createQuery calls it between setFirstSeen and setOrderBy.
	 */
	private String setGroupbyBy(String query, CFlowSecQuery fsquery) {
			return query;
	}



	
}
