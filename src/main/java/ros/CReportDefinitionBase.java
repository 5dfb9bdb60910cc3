/*
 * Holds a report's definition, such as its name, display alias, group, queries and the field names
 * used for graphing, and renders graph results as JSON fragments. printGraphData takes values[0]
 * as column headings and values[1] as data rows. An optional values[2] holds
 * CReportGraphSortingEntry summary entries. The output is appended as "name":value pairs without
 * enclosing braces, so the caller supplies them.
 */
package ros;

import java.util.Vector;

import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

import ros.reports.CReports;

public class CReportDefinitionBase {
    private static final Logger log = Logger.getLogger("CReportDefinitionBase");
	public String name="";
	public String group="Others";
	public String alias="";
	public boolean hasGraph=false;
	public boolean hasTable=false;
	public String description="";
	public int order=10000;
	public int getOrder() {
		return order;
	}
	public String getDescription(){
		return description;
	}
	public String getName() {
		return name;
	}
	/**
	 * A non-empty alias takes precedence; with alias "" the name is returned.
	 */
	public String getDisplayName() {
		if (alias.length()>0)
			return alias;
		return name;
	}
	public String getGroup() {
		return group;
	}
	public String getAlias() {
		return alias;
	}
	
	public boolean changeorder=true;

	public String graphQuery;
	public String tableQuery;
	public String[] graphKeyfield;
	public String graphValueField;
	public String graphTimeField;
	public String tableInitialOrderByField="";
	public boolean tableInitialSortDesc=true;
	public String getGraphQuery() {
		return graphQuery;
	}
	public String getTableQuery() {
		return tableQuery;
	}
	public int reportType;
	public void printGraphData(Vector values[],StringBuilder sb,CUser thisUser,CTimeWindow tw) {
		long start=System.currentTimeMillis();
		// The column count comes from the heading vector, not from the data rows.
		int columnCount=values[0].size();
		if (values.length==3) {
			Vector vals=values[2];

			JSONObject jso=new JSONObject();

			JSONArray rows=new JSONArray();
			for (int i=0;i<vals.size();i++) {
				CReportGraphSortingEntry thisone=(CReportGraphSortingEntry)vals.get(i);
				// The totals entry fills the summary fields, and reportType 1 marks the report as
				// a summary. Every other entry becomes one summary row.
				if (thisone.istotals) {
					if (reportType==1)
						jso.put("isSummary", true);
					else
						jso.put("isSummary", false);
					jso.put("totalCount",thisone.totalsum);
					jso.put("totalEntries",thisone.entries);
					jso.put("totalSeconds",tw.getDuration()/1000);
					// Uses the larger of the window's modder and the user's minimum forensics
					// window. For example, modder 60 with a minimum of 300 gives 300.
					jso.put("moderator",tw.getModder()<thisUser.getMinForensicsWindow()?thisUser.getMinForensicsWindow():tw.getModder());

				} else {
					rows.put(thisone.getSummaryRow());
				}
			}
			jso.put("rows",rows);
			// Written without a leading comma; every later fragment starts with one.
			sb.append("\"summaryTable\":"+jso.toString());
		}
		JSONObject jso=new JSONObject();
		jso.put("minx", tw.getStarttime());
		jso.put("maxx",tw.getEndtime());
		jso.put("moderator",tw.getModder()<thisUser.getMinForensicsWindow()?thisUser.getMinForensicsWindow():tw.getModder());
		jso.put("reportName",this.name);
		jso.put("tableShowZebra",true);
		sb.append(",\"tableInformation\":"+jso.toString());
		Vector data=values[1];
		boolean first=true;
		String key="";

		boolean addHeading=true;
		JSONObject jso1 =null;
		JSONArray array=null;
		JSONArray thisdata=null;
		String[] headingNames=new String[columnCount];
		int timeindex=CReports.getHeadingIndex(values[0], graphTimeField);
		int countkey=CReports.getHeadingIndex(values[0], graphValueField);

		int querykeys[]=CReports.getKeyIndexes(values[0], graphKeyfield);
		boolean hasKey=false;
		for (int v=0;v<columnCount;v++) {
			headingNames[v]=(String)values[0].elementAt(v);
			// Only the part after the first underscore is kept, so "key_src_ip" becomes "src".
			if (headingNames[v].startsWith("key_")) {
				String s[]=headingNames[v].split("_");
				headingNames[v]=s[1];
				hasKey=true;
			}
		}
		int headingKeyIndexs[]=CReports.getKeyIndexes(values[0], graphKeyfield);

		JSONArray allData=new JSONArray();


		// rows are grouped into one series per distinct key
		for (int v=0;v<data.size();v++) {
			Object o[]=(Object[])data.elementAt(v);
			String thiskey=thisUser.ros.databaseManager.getHashKey(o,headingKeyIndexs);

			if (first) {
				key=thiskey;
				addHeading=true;
				first=false;
			} else {

				// A change of key closes the current series before a new one starts. Rows with
				// equal keys form one series only when they are consecutive.
				if (!key.equals(thiskey)) {
					addHeading=true;
					allData.put(jso1);
				} else {
					addHeading=false;
				}
			}

			if (addHeading) {
				key=thiskey;
				jso1 = new JSONObject();
				jso1.put("label",CReports.getTableHeadingKeys(values[0],querykeys, o,thisUser));
				array =new JSONArray();
				jso1.put("data", array);
			}
			thisdata=new JSONArray();
			// Each point is a [time, value] pair taken from the graphTimeField and graphValueField
			// columns.
			thisdata.put(o[timeindex]);
			thisdata.put(o[countkey]);
			array.put(thisdata);
		}

		// The last series is pushed only after the loop. With no data rows, one empty object is
		// emitted instead.
		if (jso1==null) {
			allData.put(new JSONObject());
		} else
			allData.put(jso1);
		sb.append(",\"data\":"+allData.toString());

		log.debug("timing report diff:"+(System.currentTimeMillis()-start)+" doing graph for:"+name);
	}
}
