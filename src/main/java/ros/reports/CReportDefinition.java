/*
 * Holds one report's SQL templates for a table view and a graph view and turns a JSON request, a
 * user and a time window into concrete SQL. The templates carry placeholder tokens (WHERECLAUSE,
 * ORDERBY, LIMITROW, MODER, REPORTPERIOD, FIRSTSEEN). getTable and getGraph replace them in a
 * fixed order, with the filter text put in last. getTable runs its query here and streams rows
 * into a JSON StringBuilder, while getGraph picks the flow table and hands the finished SQL to the
 * database manager. getWhereClause builds the filter from request arrays, and which arrays it
 * reads depends on reportType; setTable or setGraph must fill the templates before either view is
 * requested, and save and delete keep the definition in the forensicsreports table.
 */
package ros.reports;

import java.math.BigInteger;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.Map;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

import ros.CDatabaseManager;
import ros.CDevice;
import ros.CInterface;
import ros.CROSUtils;
import ros.CReportDefinitionBase;
import ros.CRunTimer;
import ros.CRunningQuery;
import ros.CTimeWindow;
import ros.CUser;
import ros.ROS;

/**
 * A report definition whose reportType drives both the filter set in getWhereClause and the row
 * limit in setLimits. The constructor's note names type 1 as summary and type 2 as forensics.
 * getWhereClause also has branches for types 3 to 7.
 */
public class CReportDefinition extends CReportDefinitionBase {
    /**
     * A public flag, exposed through isUserReport. It starts false and nothing in this class
     * changes it.
     */
    public boolean userReport = false;

    public boolean isUserReport() {
        return userReport;
    }

    public CReportDefinition() {
    }

    public String[] getGraphKeyfield() {
        return graphKeyfield;
    }

    /**
     * Formats the key field array through CROSUtils.toTabString. toJSON and save use a different
     * form and join the same array with "__".
     */
    public String getGraphKeyfieldAsTab() {
        return CROSUtils.toTabString(graphKeyfield);
    }

    public String getGraphValueField() {
        return graphValueField;
    }

    public String getGraphTimeField() {
        return graphTimeField;
    }

    /**
     * The logger is named after the simple class name, so log settings must target
     * "CReportDefinition" rather than the full package path.
     */
    private static final Logger log = Logger.getLogger(CReportDefinition.class.getSimpleName());
    /**
     * Matches an optional minus sign, then digits, then an optional fraction. "443", "-2" and
     * "1.5" match. "1e5", ".5" and "0x10" do not, so sqlValue quotes them as strings.
     */
    private static final Pattern NUMERIC_VALUE = Pattern.compile("-?\\d+(\\.\\d+)?");
    /**
     * Allows only letters, digits, underscore and dots. "bytes" and "n.bytes" pass. Anything with
     * a space, comma, quote or parenthesis fails, and setOrderBy then falls back to the default
     * sort field.
     */
    private static final Pattern SORT_FIELD = Pattern.compile("[\\w.]+");

    /**
     * Wraps a value as an SQL string literal and doubles each embedded single quote. For example,
     * O'Neil becomes 'O''Neil'. Every filter built from names (userid, domain, url, secflow
     * fields) goes through here.
     */
    private static String sqlString(String value) {
        return "'" + value.replace("'", "''") + "'";
    }

    /**
     * Emits numeric-looking values unquoted and everything else as a quoted string. "443" stays
     * 443, while "https" becomes 'https'. Most filter values from request arrays and direct
     * interface indexes pass through this method.
     */
    private static String sqlValue(String value) {
        return NUMERIC_VALUE.matcher(value).matches() ? value : sqlString(value);
    }
    /**
     * Selects the filter branches in getWhereClause and the limit rule in setLimits. Type 5 also
     * skips the generic device filter, and type 1 always takes the summary row limit.
     */
    public int reportType;
    int[] availableFor;
    long minReportResolution;
    /**
     * Gives access to reports.ros, which supplies the database manager and customer 0's device and
     * firewall data. The no-argument constructor leaves this null, so getTable, getGraph, save,
     * delete and the fwevent and fwextcode filters need the five-argument constructor.
     */
    public CReports reports;


    /**
     * Stores the identity and type only. The queries stay unset until setTable or setGraph is
     * called, so hasTable and hasGraph keep whatever the base class starts them at.
     */
    public CReportDefinition(CReports reports, String name, int[] availableFor, long minReportResolution, int reportType) {
        /// reporttype 1 summary
        //  reporttype 2 forensics
        this.reportType = reportType;
        this.minReportResolution = minReportResolution;
        this.availableFor = availableFor;
        this.name = name;
        this.reports = reports;

    }


    @Override
    public String toString() {
        // Dumps the main fields one per line. The key field array is shown only as its element
        // count.
        return name + "\n" + graphQuery + "\n" + tableQuery + "\n" + graphTimeField + "\n" + graphValueField + "\n" + graphKeyfield.length + "\n" + tableInitialOrderByField;
    }

    /**
     * Exports the definition with the key field array joined by "__", the same form save writes to
     * the database. The tableInitialSortDesc flag appears here but is not among the columns save
     * stores.
     */
    public JSONObject toJSON() {

        return new JSONObject()
                .put("name", name)
                .put("graphQuery", graphQuery)
                .put("graphKeyfield", String.join("__", graphKeyfield))
                .put("graphValueField", graphValueField)
                .put("graphTimeField", graphTimeField)
                .put("tableInitialSortDesc", tableInitialSortDesc)
                .put("tableInitialOrderByField", tableInitialOrderByField)
                .put("tableQuery", tableQuery);

    }

    /**
     * Convenience form that passes true for changeorder.
     */
    public void setGraph(String graphQuery, String[] graphKeyfield, String graphValueField, String graphTimeField) {


        setGraph(graphQuery, graphKeyfield, graphValueField, graphTimeField,true);
    }

    /**
     * Marks the definition as having a graph. The key field array is kept by reference, so a
     * caller that later changes that array also changes this definition.
     */
    public void setGraph(String graphQuery, String[] graphKeyfield, String graphValueField, String graphTimeField,boolean changeorder) {

        this.hasGraph = true;
        this.changeorder=changeorder;
        this.graphQuery = graphQuery;
        this.graphKeyfield = graphKeyfield;


        this.graphValueField = graphValueField;

        this.graphTimeField = graphTimeField;

    }


    /**
     * Marks the definition as having a table. tableInitialOrderByField and tableInitialSortDesc
     * become the defaults that setOrderBy uses when a request has no valid sortby.
     */
    public void setTable(String tableQuery, String tableInitialOrderByField, boolean tableInitialSortDesc) {

        this.hasTable = true;

        this.tableInitialSortDesc = tableInitialSortDesc;
        this.tableInitialOrderByField = tableInitialOrderByField;
        this.tableQuery = tableQuery;
    }


    /**
     * Builds the table SQL, runs it and writes one JSON object into sb with headings, report
     * metadata, a data array of rows and totalcount. It goes from template to count column, then
     * where clause, then token substitution, and then to the database. Failures are recorded on
     * runningQuery when it is given and otherwise only logged, so sb may hold partial JSON after
     * an error.
     */
    void getTable(StringBuilder sb, JSONObject request, CUser thisUser, CTimeWindow tw, CRunningQuery runningQuery) {


        long start = System.currentTimeMillis();
        CRunTimer timer = null;
        int count = 0;
        // Stays -1 when the query returns no rows, because the total is read only from the first
        // row.
        int totalCount = -1;
        // Declared outside the try block so the final debug line can print the clause even after a
        // failure.
        String whereClause = "";
        String query;
        try {
            query = tableQuery;
            // A window count column is spliced in before the FROM clause so each row also carries
            // the number of matching rows before LIMIT applies. For example, "select a,b from
            // netflow WHERECLAUSE" becomes "select a,b,COUNT(*) OVER () AS total_entries_count
            // from netflow WHERECLAUSE".
            if (query.contains("from netflow")) {

                String[] d = tableQuery.split("from netflow");
                if (ROS.isPostgres) {
                    // On Postgres, when the window starts after CDatabaseManager.oldestrealtime
                    // and the template does not already name netflowrt, "rt" is prefixed to the
                    // remainder. This turns "from netflow" into "from netflowrt".
                    if (!d[1].startsWith("rt") && tw.getStarttime() > CDatabaseManager.oldestrealtime) {
                        log.debug("Using realtime from :" + CROSUtils.getDate(tw.getStarttime()) + " oldestrealtime:" + CDatabaseManager.oldestrealtime);

                        d[1] = "rt" + d[1];
                    }
                }
                query = d[0] + ",COUNT(*) OVER () AS total_entries_count from netflow" + d[1];
            } else{
                // For templates over other tables, the same count column is placed before the
                // first "from". This relies on the template having that word exactly once after
                // the select list.
                String[] d = tableQuery.split("from");

                query = d[0] + ",COUNT(*) OVER () AS total_entries_count from" + d[1];


            }


            // The clause is built now but only inserted after the other tokens are replaced.
            whereClause = getWhereClause(query, request, thisUser, tw);

            // Replaces MODER, REPORTPERIOD and FIRSTSEEN, then ORDERBY and LIMITROW. None of these
            // tokens should appear inside the where clause text.
            query = setFirstSeen(tw, query,request);

            query = setOrderBy(query, request);


            // With a "length" key the page comes from request start and length as LIMIT/OFFSET.
            // Without it, the customer's maximum table row setting applies.
            if (request.has("length")) {
                query = setLimits(query, thisUser, false, request.getInt("start"), request.getInt("length"));
            } else {

                query = setLimits(query, thisUser, false, -1, -1);
            }

            // Uses replace, which is literal, and runs last. Request-derived filter text is
            // therefore never rewritten by the earlier token substitutions, and a "$" in it is not
            // read as regex replacement syntax.
            query = query.replace("WHERECLAUSE", whereClause);

            // Exposes the final SQL on the running-query record so it can be shown or reported
            // while the query runs.
            if (runningQuery != null) {
                runningQuery.sqlquery = query;
            }
            log.debug(query);


            timer = new CRunTimer("CReport Definition getTable query:" + query);
            // The JSON object opened here is closed after the timezone is appended. Both happen
            // even when the inner query fails, so the braces stay balanced.
            sb.append("{");


            Connection conn = null;
            PreparedStatement ps = null;
            ResultSet rs = null;

            Vector<String> heading = new Vector<>();

            try {
                timer.time("before getDBConnection");
                conn = reports.ros.databaseManager.getDBConnection("getTable");
                timer.time("after getDBConnection");
                ps = conn.prepareStatement(query);
                timer.time("after prepareStatement");
                // Hints the driver to fetch rows in batches of ROS.cursorSize instead of all at
                // once, which matters for large flow tables.
                ps.setFetchSize(ROS.cursorSize);
                timer.time("before executeQuery");
                rs = ps.executeQuery();
                timer.time("after executeQuery");
                if (rs != null) {

                    ResultSetMetaData metaData = rs.getMetaData();

                    // Get the column count in the resultset
                    int colCount = metaData.getColumnCount();

                    // Get the column names; column index starts from 1, the last column is the total count
                    for (int i = 1; i < colCount; i++) {
                        // The loop stops before the last column because that column is the
                        // total_entries_count added above. It feeds totalcount and is not a
                        // visible heading.
                        String columnName = metaData.getColumnName(i);
                        heading.add(columnName);
                    }

                    printTableHeadings(heading, sb);
                    sb.append(",\"reportName\":\"" + name + "\"");

                    sb.append(",\"type\":\"" + reportType + "\"");
                    sb.append(",\"starttime\":" + tw.getStarttime());
                    sb.append(",\"endtime\":" + tw.getEndtime());


                    // Paging metadata is emitted only for paged requests. sortorderdesc mirrors
                    // setOrderBy: a sortby starting with "!" reports the opposite of
                    // tableInitialSortDesc, and sortby is echoed exactly as received.
                    if (request.has("length")) {
                        sb.append(",\"length\":" + request.getInt("length"));
                        sb.append(",\"start\":" + request.getInt("start"));
                        if (request.has("sortby")) {

                            if (request.getString("sortby").startsWith("!")) {
                                sb.append(",\"sortorderdesc\":" + !tableInitialSortDesc);
                            } else {
                                sb.append(",\"sortorderdesc\":" + tableInitialSortDesc);
                            }
                            sb.append(",\"sortby\":\"" + request.getString("sortby") + "\"");
                        } else {
                            sb.append(",\"sortby\":\"" + tableInitialOrderByField + "\"");
                            sb.append(",\"sortorderdesc\":" + tableInitialSortDesc);
                        }
                    }
                    sb.append(",");
                    sb.append("\"data\":[");

                    timer.time("before executeQuery while");
                    boolean first=true;
                    while (rs.next()) {
                        count++;
                        sb.append("[");
                        // Every row carries the same window count, so reading it once from the
                        // first row is enough.
                        if(first)
                            totalCount=rs.getInt(colCount);
                        for (int i = 1; i < colCount; i++) {
                            // Columns whose heading starts with pct_avg_ are shown as a percentage
                            // of interface speed. pct_avg_in uses speedIn and any other pct_avg_
                            // column uses speedOut.
                            if (heading.get(i - 1).startsWith("pct_avg_")) {
                                if (rs.getObject(i) != null) {
                                    // Column 1 must hold a string of the form deviceip_ifindex,
                                    // with the device address as a decimal number. Any other shape
                                    // falls to "Unknown Data", and an unknown device or interface
                                    // in customer 0's device map gets its own label.
                                    String[] s = ((String) rs.getObject(1)).split("_");
                                    if (s.length == 2) {
                                        BigInteger deviceip = new BigInteger(s[0]);
                                        if (reports.ros.getCustomer(0).devices.containsKey(deviceip)) {
                                            CDevice device = reports.ros.getCustomer(0).devices.get(deviceip);

                                            if (device.interfaces.containsKey(Integer.parseInt(s[1]))) {
                                                CInterface anint = device.interfaces.get(Integer.parseInt(s[1]));
                                                long speed;
                                                if (heading.get(i - 1).equals("pct_avg_in")) {
                                                    speed = anint.speedIn;

                                                } else {
                                                    speed = anint.speedOut;

                                                }
                                                // The rate is divided by one hundredth of the speed,
                                                // in integer arithmetic. For example, 50,000,000
                                                // with speed 1,000,000,000 gives 50,000,000 /
                                                // 10,000,000 = 5, shown as "5%". Fractions are
                                                // truncated, and the same expression is computed for
                                                // both raw and display.
                                                if (speed > 0) {
                                                    sb.append("{\"raw\":" + ((Long) rs.getObject(i)) / (speed / 100) + ",\"display\":\"" + ((Long) rs.getObject(i)) / (speed / 100) + "%\"}");
                                                } else {


                                                    // With a speed of zero or less, no percentage is
                                                    // possible, so the raw rate is shown through
                                                    // CROSUtils.toGMKBits with a "/s" suffix.
                                                    sb.append("{\"raw\":\"Unknown Speed\",\"display\":\"Unknown Speed " + CROSUtils.toGMKBits(((Long) rs.getObject(i))) + "/s\"}");

                                                }
                                            } else {
                                                sb.append("{\"raw\":\"Unknown Interface\",\"display\":\"Unknown Interface\"}");
                                            }
                                        } else {
                                            sb.append("{\"raw\":\"Unknown Device\",\"display\":\"Unknown Device\"}");
                                        }
                                    } else {
                                        sb.append("{\"raw\":\"Unknown Data\",\"display\":\"Unknown Data\"}");
                                    }
                                } else {
                                    // A null rate is labelled "Others..", and unlike the other
                                    // cells it gets no display key.
                                    sb.append("{\"raw\":\"Others..\"}");
                                }

                            } else {
                                // All other cells are formatted by CReports.getTableDataDisplay,
                                // keyed by the column name and the user.
                                CReports.getTableDataDisplay(sb, heading.get(i - 1), rs.getObject(i), thisUser, true);

                            }
                            // Commas go between cells only, so each row is a well-formed JSON
                            // array.
                            if (i < colCount - 1) {
                                sb.append(",");
                            }
                        }
                        sb.append("]");
                        // rs.isLast decides whether a comma follows the row. The data array
                        // therefore stays valid without tracking the row count.
                        if (!rs.isLast())
                            sb.append(",");
                        first=false;
                    }
                    timer.time("after executeQuery while");
                    sb.append("]");
                    sb.append(",\"totalcount\":"+totalCount);
                }
            } catch (SQLException e) {
                // SQL and other errors are handled the same way: the message and the failing SQL
                // go to runningQuery when present, and the full error is logged.
                if (runningQuery != null) {
                    runningQuery.setError(e.getMessage(), query);
                }
                log.error(e + "-" + query, e.fillInStackTrace());
            } catch (Exception e) {
                if (runningQuery != null) {
                    runningQuery.setError(e.getMessage(), query);
                }
                log.error(e + "-" + query, e.fillInStackTrace());
            } finally {

                // Closes the result set, then the statement, then the connection. An error while
                // closing is logged and does not hide an earlier result.
                try {

                    if (rs != null) {
                        rs.close();
                    }
                    if (ps != null) {
                        ps.clearParameters();
                        ps.close();

                    }
                    if (conn != null) {
                        conn.close();

                    }
                } catch (Exception e) {
                    log.error(e + "-" + query, e.fillInStackTrace());
                }

            }
            // Appended after the data block whether or not the query succeeded.
            sb.append(",\"timezone\":" + CROSUtils.getZone().toString());
            sb.append("}");

            log.debug("query:" + query);


        } catch (Exception e) {
            // Failures during template handling, before any query runs, are only logged at debug
            // level and leave sb as it was.
            log.debug(e, e.fillInStackTrace());
        }
        long tdiff = System.currentTimeMillis() - start;
        // Forces the elapsed time to at least 1 ms so rowsPerMS never divides by zero. For
        // example, 500 rows in 250 ms log as 2 rows per ms.
        if (tdiff == 0) {
            tdiff = 1;
        }
        log.debug("whereClause:" + whereClause);
        // timer is still null if the method failed before the query was built, so the summary line
        // is skipped then.
        if (timer != null)
            log.debug(timer.end("rows " + count + "\trowsPerMS:" + (count / tdiff)));

    }

    /**
     * Builds the filter that replaces WHERECLAUSE. It starts with " where " and the time filter,
     * so every later fragment begins with " and ". Filter arrays are appended in a fixed order
     * chosen by reportType. A request key that is absent or holds an empty array adds nothing.
     */
    private String getWhereClause(String query, JSONObject request, CUser thisUser, CTimeWindow tw) {

        StringBuilder sb = new StringBuilder();
        log.debug(request+" Summary:"+(reportType==1));
        // The time filter gets reportType so the window can be expressed for the table the report
        // reads.
        sb.append(" where " + tw.getTimeFilterSQL(reportType));


        // Limits rows to the data the user's access group may see. It always follows the time
        // filter, whatever else the request holds.
        sb.append(thisUser.getDataAccessGroupFilter(false, reportType));


        // interfaceList arrives as a string holding an integer id. The user object turns it into a
        // clause, and a non-numeric value throws NumberFormatException.
        if (request.has("interfaceList")) {
            sb.append(thisUser.addInterfaceListWhereClause(Integer.parseInt(request.getString("interfaceList"))));
        }
        // Type 5 filters by traffic group only, so the generic device array is not applied there.
        if (reportType != 5) {
            addWhereClauseArray(sb, request, "device");
        }

        if (request.has("directfilter")) {

            // A direct filter is cleaned, has addresses, MACs and names rewritten into column
            // values by directPopulate, and is trimmed. It is then checked by allowedDirect; if
            // rejected it is dropped with a warning, and an empty result adds nothing.
            String direct = CROSUtils.cleanDirectFilter(request.getString("directfilter"));
            log.debug("directfilter before:'" + direct + "'");
            direct = directPopulate(direct);
            direct = direct.trim();
            log.debug("directfilter after:'" + direct + "'");
            if (allowedDirect(direct)) {
                // ROS.getDirectFilter gets the rewritten text and its result is wrapped in
                // parentheses. Any "or" inside therefore cannot escape the preceding
                // and-conditions.
                if (!direct.isEmpty())
                    sb.append(" and (" + ROS.getDirectFilter(direct) + ")");
            } else {
                log.warn("Query contains invalid request:" + direct);
            }
        }
        // Type 3 filters on mac, ip, userid and domain arrays plus a device/interface pair through
        // the summary form of dif.
        if (reportType == 3) {
            addWhereClauseArray(sb, request, "mac");
            addWhereClauseArray(sb, request, "ip");
            addWhereClauseArray(sb, request, "userid");
            addWhereClauseArray(sb, request, "domain");
            addSummaryWhereClauseArray(sb, request, "dif", thisUser);
        }
        // Type 4 adds VLAN filters. Interface pairs and device/VLAN pairs both use the summary
        // form, which compares a single column rather than inif/outif.
        if (reportType == 4) {
            addWhereClauseArray(sb, request, "mac");

            addWhereClauseArray(sb, request, "vlan");
            addSummaryWhereClauseArray(sb, request, "dif", thisUser);
            addSummaryWhereClauseArray(sb, request, "dvlan", thisUser);
        }
        // filter fields
        if (reportType == 7) {
            addWhereClauseArray(sb, request, "ip");
            addWhereClauseArray(sb, request, "device");
            addWhereClauseArray(sb, request, "dif");
            addWhereClauseArray(sb, request, "userid");
            addWhereClauseArray(sb, request, "userdomain");
        }


        // Type 6 filters on the type and key columns. Its interface filter is added after the type
        // branches through addFromSummaryWhere.
        if (reportType == 6) {

            addWhereClauseArray(sb, request, "fieldtype");
            addWhereClauseArray(sb, request, "key");
        }
        if (reportType == 5) {
            // Traffic groups report
            if(request.has("tg")){
                JSONArray jsa = request.getJSONArray("tg");
                if (jsa.length() > 0) {
                    sb.append(" and tgid in(");


                    for (int i = 0; i < jsa.length(); i++) {

                        if (jsa.getString(i).equalsIgnoreCase("other")) {

                            sb.append("0");
                        } else {
                            sb.append(ROS.masterTrafficGroups.getTrafficGroupID(jsa.getString(i)));

                        }
                        // Puts a comma after every element except the last; the length check adds
                        // nothing beyond that.
                        if (jsa.length() > 1 && i < jsa.length() - 1)
                            sb.append(",");
                    }
                    sb.append(")");
                }
            }
        } else if (reportType == 2 || reportType == 1) {
            // Types 1 and 2 share the full flow filter list. Each name is a request key, and most
            // also name the column compared, except where addWhereClauseArray maps it to other
            // columns (tg, subnets, mac, port, as, add, the byte and packet bounds).
            addWhereClauseArray(sb, request, "systemhealthtype");
            addWhereClauseArray(sb, request, "tg");
            addWhereClauseArray(sb, request, "tgpairs");
            addWhereClauseArray(sb, request, "tgsrc");
            addWhereClauseArray(sb, request, "tgdst");
            addWhereClauseArray(sb, request, "srcadd");
            addWhereClauseArray(sb, request, "secflowfieldcategory");
            addWhereClauseArray(sb, request, "secflowfieldseverity");
            addWhereClauseArray(sb, request, "secflowfieldeventsrc");
            addWhereClauseArray(sb, request, "secflowfieldeventsrcortarget");
            addWhereClauseArray(sb, request, "secflowfieldeventtype");
            addWhereClauseArray(sb, request, "secflowfieldtarget");
            addWhereClauseArray(sb, request, "secflowfielddatasource");
            addWhereClauseArray(sb, request, "dstadd");
            addWhereClauseArray(sb, request, "add");
            addWhereClauseArray(sb, request, "srcsubnet");
            addWhereClauseArray(sb, request, "dstsubnet");
            addWhereClauseArray(sb, request, "subnet");
            addWhereClauseArray(sb, request, "nexthop");
            addWhereClauseArray(sb, request, "srcport");
            addWhereClauseArray(sb, request, "dstport");
            addWhereClauseArray(sb, request, "port");
            addWhereClauseArray(sb, request, "as");
            addWhereClauseArray(sb, request, "srcsubneta");
            addWhereClauseArray(sb, request, "dstsubneta");
            addWhereClauseArray(sb, request, "srcsubnetb");
            addWhereClauseArray(sb, request, "dstsubnetb");
            addWhereClauseArray(sb, request, "srcsubnetc");
            addWhereClauseArray(sb, request, "dstsubnetc");
            addWhereClauseArray(sb, request, "srcas");
            addWhereClauseArray(sb, request, "dstas");
            addWhereClauseArray(sb, request, "proto");
            addWhereClauseArray(sb, request, "appid");
            addWhereClauseArray(sb, request, "flags");
            addWhereClauseArray(sb, request, "fwevent");
            addWhereClauseArray(sb, request, "fwextcode");
            addWhereClauseArray(sb, request, "flags");
            addWhereClauseArray(sb, request, "tos");
            addWhereClauseArray(sb, request, "precedence");
            addWhereClauseArray(sb, request, "dscp");
            addWhereClauseArray(sb, request, "direction");
            addWhereClauseArray(sb, request, "difin");
            addWhereClauseArray(sb, request, "byteslt");
            addWhereClauseArray(sb, request, "byteseq");
            addWhereClauseArray(sb, request, "bytesgt");
            addWhereClauseArray(sb, request, "pktslt");
            addWhereClauseArray(sb, request, "pktseq");
            addWhereClauseArray(sb, request, "pktsgt");
            // Summary reports match an interface on a single column through the summary form and
            // also accept interfaceList there. Type 2 matches on inif or outif.
            if (reportType == 1) {
                addSummaryWhereClauseArray(sb, request, "dif", thisUser);
                addSummaryWhereClauseArray(sb, request, "interfaceList", thisUser);
            } else {
                addWhereClauseArray(sb, request, "dif");
            }
            addWhereClauseArray(sb, request, "difout");
            addWhereClauseArray(sb, request, "url");
            addWhereClauseArray(sb, request, "postureid");
            addWhereClauseArray(sb, request, "spare");
            addWhereClauseArray(sb, request, "mac");
            addWhereClauseArray(sb, request, "srcmac");
            addWhereClauseArray(sb, request, "dstmac");
            addWhereClauseArray(sb, request, "userid");
            addWhereClauseArray(sb, request, "userdomain");
        }
        log.debug("Report type:" + reportType);
        // Runs after the type branches, so for type 6 the interface condition comes last in the
        // clause.
        if (reportType == 6)
            addFromSummaryWhere(sb, request, "dif");


        return sb.toString();

    }

    /**
     * Default form: plain ifindex column for dif, no direction column.
     */
    public static void addSummaryWhereClauseArray(StringBuilder sb, JSONObject request, String type, CUser thisUser) {
        addSummaryWhereClauseArray(sb, request, type, false, "", thisUser);
    }

    /**
     * Appends one parenthesised OR group for a request array of pair strings split on "_". dif
     * yields device plus interface (ifindex, or the column named by direction when useIfDirection
     * is set), dvlan yields device plus VLAN, and device, fieldtype and tgid yield one column
     * each. interfaceList is delegated to the user and returns early.
     */
    public static void addSummaryWhereClauseArray(StringBuilder sb, JSONObject request, String type, boolean useIfDirection, String direction, CUser thisUser) {
        log.debug("addSummaryWhereClauseArray:" + type + " " + request.has(type));

        if (request.has(type)) {
            if (type.equals("interfaceList")) {

                sb.append(thisUser.addInterfaceListWhereClause(Integer.parseInt(request.getString("interfaceList"))));

                return;
            }
            // Calls getJSONArray, so a key that holds anything other than an array throws here.
            JSONArray jsa = request.getJSONArray(type);

            if (jsa.length() > 0) {
                sb.append(" and ").append(" (");
                for (int i = 0; i < jsa.length(); i++) {
                    // For a device entry that is not already an address, the first part is read as
                    // a decimal number and turned into address text with inet_btoa. It is then
                    // turned back with inet_atob below, so both input forms end as the same
                    // number.
                    String[] d = jsa.getString(i).split("_");

                    // fieldtype and tgid values are not addresses, so they skip the
                    // numeric-to-address conversion.
                    if ("fieldtype".equals(type) || "tgid".equals(type) || (CROSUtils.isIP(d[0]))) {
                        log.debug("addSummaryWhereClauseArray " + jsa.getString(i) + " " + d[0]);
                    } else {
                        d[0] = CROSUtils.inet_btoa(new BigInteger(d[0]));
                        log.debug("addSummaryWhereClauseArray " + jsa.getString(i) + " " + d[0]);


                    }
                    if (type.equals("dif")) {
                        if (useIfDirection) {
                            if (d[0].contains(".") || d[0].contains(":"))
                                sb.append("(device=" + (CROSUtils.inet_atob(d[0]) + " and " + direction + "=" + sqlValue(d[1])) + ")");
                            else
                                sb.append("(device=" + (sqlValue(d[0]) + " and " + direction + "=" + sqlValue(d[1])) + ")");
                        } else {
                            if (d[0].contains(".") || d[0].contains(":"))
                                sb.append("(device=" + (CROSUtils.inet_atob(d[0]) + " and ifindex=" + sqlValue(d[1])) + ")");
                            else
                                sb.append("(device=" + (sqlValue(d[0]) + " and ifindex=" + sqlValue(d[1])) + ")");
                        }


                    } else if (type.equals("dvlan")) {

                        if (d[0].contains(".") || d[0].contains(":"))
                            sb.append("(device=" + (CROSUtils.inet_atob(d[0]) + " and vlan=" + sqlValue(d[1])) + ")");
                        else
                            sb.append("(device=" + (sqlValue(d[0]) + " and vlan=" + sqlValue(d[1])) + ")");


                    } else if (type.equals("device")) {

                        sb.append("(device=" + (CROSUtils.inet_atob(d[0])) + ")");

                    } else if (type.equals("fieldtype")) {

                        sb.append("(type=" + sqlValue(d[0]) + ")");

                    } else if (type.equals("tgid")) {


                        sb.append("(tgid=" + sqlValue(d[0]) + ")");

                    }

                    // The separator "or " sits straight after ")", which SQL accepts without a
                    // space.
                    if (jsa.length() > 1 && i < jsa.length() - 1)
                        sb.append("or ");
                }
                sb.append(")");
            }
        }
    }

    /**
     * Handles only dif arrays. Each device_ifindex pair matches a flow whose input or output
     * interface is that index on that device, and entries are OR-joined inside one " and (...)"
     * group.
     */
    public void addTimedWhereClause(StringBuilder sb, JSONObject request, String type) {

        if (request.has(type)) {
            JSONArray jsa = request.getJSONArray(type);

            if (jsa.length() > 0) {
                if (type.equals("dif")) {
                    sb.append(" and ").append(" (");
                    for (int i = 0; i < jsa.length(); i++) {
                        String[] d = jsa.getString(i).split("_");

                        // A non-address first part is treated as a decimal device number and
                        // turned into address text before the pair is built.
                        if (!(CROSUtils.isIP(d[0]))) {
                            d[0] = CROSUtils.inet_btoa(new BigInteger(d[0]));
                        }
                        if (type.equals("dif")) {
                            if (d[0].contains(".") || d[0].contains(":"))
                                sb.append("(device=" + (CROSUtils.inet_atob(d[0]) + " and (outif=" + sqlValue(d[1]) + " or inif=" + sqlValue(d[1])) + "))");
                            else
                                sb.append("(device=" + (sqlValue(d[0]) + " and (outif=" + sqlValue(d[1]) + " or inif=" + sqlValue(d[1])) + "))");

                        }

                        if (jsa.length() > 1 && i < jsa.length() - 1)
                            sb.append("or ");
                    }
                    sb.append(")");
                }
            }
        }
    }

    /**
     * Builds device/interface conditions against the single ifindex column, which getWhereClause
     * uses for type 6. Only difin, difout and dif are handled, and any other key adds nothing.
     */
    public void addFromSummaryWhere(StringBuilder sb, JSONObject request, String type) {


        if (request.has(type)) {
            JSONArray jsa = request.getJSONArray(type);

            if (jsa.length() > 0) {
                if (type.equals("difin") || type.equals("difout") || type.equals("dif")) {
                    sb.append(" and ").append(" (");
                    for (int i = 0; i < jsa.length(); i++) {

                        String[] d = jsa.getString(i).split("_");

                        // Numeric device values are converted to address text first, so the
                        // dotted-or-colon test below sees an address and uses inet_atob for the
                        // device column.
                        if (!(CROSUtils.isIP(d[0]))) {
                            d[0] = CROSUtils.inet_btoa(new BigInteger(d[0]));
                        }
                        if (type.equals("difin")) {


                            if (d[0].contains(".") || d[0].contains(":"))
                                sb.append("(device=" + (CROSUtils.inet_atob(d[0]) + " and ifindex=" + sqlValue(d[1])) + ")");
                            else
                                sb.append("(device=" + (sqlValue(d[0]) + " and ifindex=" + sqlValue(d[1])) + ")");

                        } else if (type.equals("difout")) {


                            if (d[0].contains(".") || d[0].contains(":"))
                                sb.append("(device=" + (CROSUtils.inet_atob(d[0]) + " and ifindex=" + sqlValue(d[1])) + ")");
                            else
                                sb.append("(device=" + (sqlValue(d[0]) + " and outif=" + sqlValue(d[1])) + ")");

                        } else if (type.equals("dif")) {

                            if (d[0].contains(".") || d[0].contains(":"))
                                sb.append("(device=" + (CROSUtils.inet_atob(d[0]) + " and ifindex=" + sqlValue(d[1])) + ")");
                            else
                                sb.append("(device=" + (sqlValue(d[0]) + " and ifindex=" + sqlValue(d[1])) + ")");

                        }

                        if (jsa.length() > 1 && i < jsa.length() - 1)
                            sb.append("or ");
                    }
                    sb.append(")");
                }
            }
        }
    }

    /**
     * Turns one request array into an " and ..." condition. The key chooses the column or columns
     * and how each value is converted: address to number, MAC to long, group name to id, plain
     * value through sqlValue or sqlString. An absent key or an empty array adds nothing. Branch
     * order matters where prefixes overlap.
     */
    public void addWhereClauseArray(StringBuilder sb, JSONObject request, String type) {


        if (request.has(type)) {
            JSONArray jsa = request.getJSONArray(type);

            if (jsa.length() > 0) {
                // Interface filters use "device_ifindex" pairs. difin matches inif, difout matches
                // outif, and dif matches either. Entries are OR-joined inside one group.
                if (type.equals("difin") || type.equals("difout") || type.equals("dif")) {
                    sb.append(" and ").append(" (");
                    for (int i = 0; i < jsa.length(); i++) {

                        String[] d = jsa.getString(i).split("_");

                        // Any first part that is not an address is read as a decimal device
                        // number. new BigInteger throws NumberFormatException on other text, and
                        // the caller's catch handles it.
                        if (!(CROSUtils.isIP(d[0]))) {
                            d[0] = CROSUtils.inet_btoa(new BigInteger(d[0]));
                        }
                        if (type.equals("difin")) {


                            if (d[0].contains(".") || d[0].contains(":"))
                                sb.append("(device=" + (CROSUtils.inet_atob(d[0]) + " and inif=" + sqlValue(d[1])) + ")");
                            else
                                sb.append("(device=" + (sqlValue(d[0]) + " and inif=" + sqlValue(d[1])) + ")");

                        } else if (type.equals("difout")) {


                            if (d[0].contains(".") || d[0].contains(":"))
                                sb.append("(device=" + (CROSUtils.inet_atob(d[0]) + " and outif=" + sqlValue(d[1])) + ")");
                            else
                                sb.append("(device=" + (sqlValue(d[0]) + " and outif=" + sqlValue(d[1])) + ")");

                        } else if (type.equals("dif")) {

                            if (d[0].contains(".") || d[0].contains(":"))
                                sb.append("(device=" + (CROSUtils.inet_atob(d[0]) + " and (outif=" + sqlValue(d[1]) + " or inif=" + sqlValue(d[1])) + "))");
                            else
                                sb.append("(device=" + (sqlValue(d[0]) + " and (outif=" + sqlValue(d[1]) + " or inif=" + sqlValue(d[1])) + "))");

                        }

                        if (jsa.length() > 1 && i < jsa.length() - 1)
                            sb.append("or ");
                    }
                    sb.append(")");
                } else if (type.equals("dvlan")) {
                    // Device/VLAN pairs. Unlike the interface branch, a numeric first part is used
                    // as is through sqlValue instead of being converted to an address.
                    sb.append(" and (");
                    for (int i = 0; i < jsa.length(); i++) {

                        String[] d = jsa.getString(i).split("_");


                        if (d[0].contains(".") || d[0].contains(":"))
                            sb.append("(device=" + (CROSUtils.inet_atob(d[0])) + " and vlan=" + sqlValue(d[1]) + ")");
                        else
                            sb.append("(device=" + sqlValue(d[0]) + " and vlan=" + sqlValue(d[1]) + ")");
                        if (jsa.length() > 1 && i < jsa.length() - 1) {
                            sb.append(" or ");
                        }
                    }
                    sb.append(")");

                } else if (type.equals("vlan")) {
                    // vlan, fieldtype and key compare one column against a list. Numeric values
                    // stay bare and others are quoted, so ["10","abc"] gives "in (10,'abc')".
                    sb.append(" and vlan in (");

                    for (int i = 0; i < jsa.length(); i++) {
                        sb.append(sqlValue(jsa.getString(i)));
                        if (jsa.length() > 1 && i < jsa.length() - 1) {
                            sb.append(",");
                        }
                    }
                    sb.append(")");
                } else if (type.equals("fieldtype")) {
                    sb.append(" and type in (");

                    for (int i = 0; i < jsa.length(); i++) {
                        sb.append(sqlValue(jsa.getString(i)));
                        if (jsa.length() > 1 && i < jsa.length() - 1) {
                            sb.append(",");
                        }
                    }
                    sb.append(")");
                } else if (type.equals("key")) {
                    sb.append(" and key in (");


                    for (int i = 0; i < jsa.length(); i++) {
                        sb.append(sqlValue(jsa.getString(i)));
                        if (jsa.length() > 1 && i < jsa.length() - 1) {
                            sb.append(",");
                        }
                    }
                    sb.append(")");


                } else if (type.equals("dstsubneta")) {
                    sb.append(" and (");


                    for (int i = 0; i < jsa.length(); i++) {

                        jsa.getString(i).split(" ");
                        // Subtracting the remainder modulo 16777216 clears the low 24 bits, so a
                        // row matches when its masked address equals the filter value. For
                        // example, a stored 167838211 minus its remainder 66051 gives 167772160.
                        // The b and c variants use 65536 and 256 and clear 16 and 8 bits.
                        sb.append("(dstadd-(modulus(dstadd,16777216)) = " + (CROSUtils.inet_atob(jsa.getString(i))) + ")");
                        if (jsa.length() > 1 && i < jsa.length() - 1) {
                            sb.append(" or ");
                        }
                    }
                    sb.append(")");
                } else if (type.equals("dstsubnetb")) {
                    sb.append(" and (");

                    for (int i = 0; i < jsa.length(); i++) {

                        jsa.getString(i).split(" ");
                        sb.append("(dstadd-(modulus(dstadd,65536)) = " + (CROSUtils.inet_atob(jsa.getString(i))) + ")");
                        if (jsa.length() > 1 && i < jsa.length() - 1) {
                            sb.append(" or ");
                        }
                    }
                    sb.append(")");
                } else if (type.equals("dstsubnetc")) {
                    sb.append(" and (");
                    for (int i = 0; i < jsa.length(); i++) {
                        jsa.getString(i).split(" ");

                        sb.append("(dstadd-(modulus(dstadd,256)) = " + (CROSUtils.inet_atob(jsa.getString(i))) + ")");
                        if (jsa.length() > 1 && i < jsa.length() - 1) {
                            sb.append(" or ");
                        }
                    }
                    sb.append(")");
                } else if (type.equals("srcsubneta")) {
                    sb.append(" and (");

                    for (int i = 0; i < jsa.length(); i++) {

                        jsa.getString(i).split(" ");
                        sb.append("(srcadd-(modulus(srcadd,16777216)) = " + (CROSUtils.inet_atob(jsa.getString(i))) + ")");
                        if (jsa.length() > 1 && i < jsa.length() - 1) {
                            sb.append(" or ");
                        }
                    }
                    sb.append(")");
                } else if (type.equals("srcsubnetb")) {
                    sb.append(" and (");

                    for (int i = 0; i < jsa.length(); i++) {

                        jsa.getString(i).split(" ");
                        sb.append("(srcadd-(modulus(srcadd,65536)) = " + (CROSUtils.inet_atob(jsa.getString(i))) + ")");
                        if (jsa.length() > 1 && i < jsa.length() - 1) {
                            sb.append(" or ");
                        }
                    }
                    sb.append(")");
                } else if (type.equals("srcsubnetc")) {
                    sb.append(" and (");
                    for (int i = 0; i < jsa.length(); i++) {
                        jsa.getString(i).split(" ");

                        sb.append("(srcadd-(modulus(srcadd,256)) = " + (CROSUtils.inet_atob(jsa.getString(i))) + ")");
                        if (jsa.length() > 1 && i < jsa.length() - 1) {
                            sb.append(" or ");
                        }
                    }
                    sb.append(")");
                } else if (type.equals("srcsubnet")) {
                    sb.append(" and (");


                    for (int i = 0; i < jsa.length(); i++) {
                        // Each entry is either two addresses separated by a space or one
                        // address/prefix value. Pairs are ordered so the smaller number comes
                        // first, because SQL "between" with reversed bounds matches nothing. An
                        // entry of neither form adds nothing to the group.
                        String[] d = jsa.getString(i).split(" ");
                        if (d.length == 2) {
                            BigInteger ipstart = CROSUtils.inet_atob(d[0]);
                            BigInteger ipend = CROSUtils.inet_atob(d[1]);

                            if (ipstart.compareTo(ipend) == -1) {
                                sb.append("(srcadd between " + ipstart + " and  " + ipend + ")");

                            } else {
                                sb.append("(srcadd between " + ipend + " and  " + ipstart + ")");
                            }
                            if (jsa.length() > 1 && i < jsa.length() - 1) {
                                sb.append(" or ");
                            }

                        } else if (d[0].contains("/")) {
                            d = d[0].split("/");
                            if (d.length == 2) {
                                // getIPRange turns the address and prefix into two bounds. They
                                // are ordered the same way before building the between clause.
                                BigInteger ips[] = CROSUtils.getIPRange(d);
                                if (ips[0].compareTo(ips[1]) == -1) {
                                    sb.append("(srcadd between " + ips[0] + " and  " + ips[1] + ")");

                                } else {
                                    sb.append("(srcadd between " + ips[1] + " and  " + ips[0] + ")");
                                }
                                if (jsa.length() > 1 && i < jsa.length() - 1) {
                                    sb.append(" or ");
                                }
                            }
                        }
                    }

                    sb.append(")");
                } else if (type.equals("dstsubnet")) {
                    sb.append(" and (");


                    for (int i = 0; i < jsa.length(); i++) {
                        String[] d = jsa.getString(i).split(" ");
                        if (d.length == 2) {
                            BigInteger ipstart = CROSUtils.inet_atob(d[0]);
                            BigInteger ipend = CROSUtils.inet_atob(d[1]);

                            if (ipstart.compareTo(ipend) == -1) {
                                sb.append("(dstadd between " + ipstart + " and  " + ipend + ")");

                            } else {
                                sb.append("(dstadd between " + ipend + " and  " + ipstart + ")");
                            }
                            if (jsa.length() > 1 && i < jsa.length() - 1) {
                                sb.append(" or ");
                            }

                        } else if (d[0].contains("/")) {
                            d = d[0].split("/");
                            if (d.length == 2) {
                                BigInteger ips[] = CROSUtils.getIPRange(d);
                                if (ips[0].compareTo(ips[1]) == -1) {
                                    sb.append("(dstadd between " + ips[0] + " and  " + ips[1] + ")");

                                } else {
                                    sb.append("(dstadd between " + ips[1] + " and  " + ips[0] + ")");
                                }
                                if (jsa.length() > 1 && i < jsa.length() - 1) {
                                    sb.append(" or ");
                                }
                            }
                        }
                    }

                    sb.append(")");
                } else if (type.equals("subnet")) {
                    sb.append(" and (");


                    for (int i = 0; i < jsa.length(); i++) {
                        String[] d = jsa.getString(i).split(" ");
                        if (d.length == 2) {
                            BigInteger ipstart = CROSUtils.inet_atob(d[0]);
                            BigInteger ipend = CROSUtils.inet_atob(d[1]);

                            if (ipstart.compareTo(ipend) == -1) {
                                // subnet matches when either the destination or the source address
                                // falls in the range. Both bounds are written twice, once per
                                // column.
                                sb.append("(dstadd between " + ipstart + " and  " + ipend + " or srcadd between " + ipstart + " and  " + ipend + ")");

                            } else {
                                sb.append("(dstadd between " + ipend + " and  " + ipstart + " or srcadd between " + ipend + " and  " + ipstart + ")");
                            }
                            if (jsa.length() > 1 && i < jsa.length() - 1) {
                                sb.append(" or ");
                            }

                        } else if (d[0].contains("/")) {
                            d = d[0].split("/");
                            if (d.length == 2) {
                                BigInteger ips[] = CROSUtils.getIPRange(d);
                                if (ips[0].compareTo(ips[1]) == -1) {
                                    sb.append("(dstadd between " + ips[0] + " and  " + ips[1] + " or srcadd between " + ips[0] + " and  " + ips[1] + ")");

                                } else {
                                    sb.append("(dstadd between " + ips[1] + " and  " + ips[0] + " or srcadd between " + ips[1] + " and  " + ips[0] + ")");
                                }
                                if (jsa.length() > 1 && i < jsa.length() - 1) {
                                    sb.append(" or ");
                                }
                            }
                        }
                    }

                    sb.append(")");
                } else if (type.equals("tg")) {
                    // tg matches a group on either the customerid or the engineid column, and the
                    // same id list is written for both. For example, ["Other","Web"] gives " and
                    // (customerid in(0,<id>) or engineid in(0,<id>))".
                    sb.append(" and (customerid in(");


                    for (int i = 0; i < jsa.length(); i++) {

                        if (jsa.getString(i).equalsIgnoreCase("other")) {

                            sb.append("0");
                        } else {
                            sb.append(ROS.masterTrafficGroups.getTrafficGroupID(jsa.getString(i)));

                        }
                        if (jsa.length() > 1 && i < jsa.length() - 1)
                            sb.append(",");
                    }
                    sb.append(")");

                    sb.append(" or engineid in(");


                    for (int i = 0; i < jsa.length(); i++) {

                        if (jsa.getString(i).equalsIgnoreCase("other")) {

                            sb.append("0");
                        } else {
                            sb.append(ROS.masterTrafficGroups.getTrafficGroupID(jsa.getString(i)));

                        }
                        if (jsa.length() > 1 && i < jsa.length() - 1)
                            sb.append(",");
                    }
                    sb.append("))");
                } else if (type.equals("tgsrc")) {
                    // tgsrc uses only customerid and tgdst only engineid, with the same name-to-id
                    // mapping and the same treatment of "other" as 0.
                    sb.append(" and customerid in(");


                    for (int i = 0; i < jsa.length(); i++) {

                        if (jsa.getString(i).equalsIgnoreCase("other")) {

                            sb.append("0");
                        } else {
                            sb.append(ROS.masterTrafficGroups.getTrafficGroupID(jsa.getString(i)));

                        }
                        if (jsa.length() > 1 && i < jsa.length() - 1)
                            sb.append(",");
                    }
                    sb.append(")");
                } else if (type.equals("tgid")) {
                    sb.append(" and tgid in(");


                    for (int i = 0; i < jsa.length(); i++) {

                        if (jsa.getString(i).equalsIgnoreCase("other")) {

                            sb.append("0");
                        } else {
                            sb.append(ROS.masterTrafficGroups.getTrafficGroupID(jsa.getString(i)));

                        }
                        if (jsa.length() > 1 && i < jsa.length() - 1)
                            sb.append(",");
                    }
                    sb.append(")");
                } else if (type.equals("tgdst")) {
                    sb.append(" and engineid in(");


                    for (int i = 0; i < jsa.length(); i++) {

                        if (jsa.getString(i).equalsIgnoreCase("other")) {

                            sb.append("0");
                        } else {
                            sb.append(ROS.masterTrafficGroups.getTrafficGroupID(jsa.getString(i)));

                        }
                        if (jsa.length() > 1 && i < jsa.length() - 1)
                            sb.append(",");
                    }
                    sb.append(")");
                } else if (type.equals("fwevent")) {
                    // Each entry is decoded by CROSUtils.decodeFWEventString and mapped to codes
                    // through customer 0. fwextcode below maps entries through customer 0 without
                    // decoding.
                    sb.append(" and ").append(type).append(" in(");


                    for (int i = 0; i < jsa.length(); i++) {
                        sb.append(reports.ros.getCustomer(0).getFwEventCodes(CROSUtils.decodeFWEventString(jsa.getString(i))));

                        if (jsa.length() > 1 && i < jsa.length() - 1) {
                            sb.append(",");
                        }
                    }
                    sb.append(")");
                } else if (type.equals("byteslt")) {
                    // The byte and packet bounds use only the first array element and ignore any
                    // more. For example, byteslt ["1000"] gives " and bytes < 1000".
                    sb.append(" and bytes < ");
                    sb.append(sqlValue(jsa.getString(0)));
                } else if (type.equals("byteseq")) {
                    sb.append(" and bytes = ");
                    sb.append(sqlValue(jsa.getString(0)));
                } else if (type.equals("bytesgt")) {
                    sb.append(" and bytes > ");
                    sb.append(sqlValue(jsa.getString(0)));
                } else if (type.equals("pktslt")) {
                    sb.append(" and pkts < ");
                    sb.append(sqlValue(jsa.getString(0)));
                } else if (type.equals("pktseq")) {
                    sb.append(" and pkts = ");
                    sb.append(sqlValue(jsa.getString(0)));
                } else if (type.equals("pktsgt")) {
                    sb.append(" and pkts > ");
                    sb.append(sqlValue(jsa.getString(0)));
                } else if (type.equals("tos")) {
                    sb.append(" and tos&255 in(");


                    for (int i = 0; i < jsa.length(); i++) {

                        sb.append(sqlValue(jsa.getString(i)));
                        if (jsa.length() > 1 && i < jsa.length() - 1) {
                            sb.append(",");
                        }
                    }
                    sb.append(")");
                } else if (type.equals("precedence")) {
                    sb.append(" and tos&255>>5 in(");


                    for (int i = 0; i < jsa.length(); i++) {

                        sb.append(sqlValue(jsa.getString(i)));
                        if (jsa.length() > 1 && i < jsa.length() - 1) {
                            sb.append(",");
                        }
                    }
                    sb.append(")");
                } else if (type.equals("dscp")) {
                    sb.append(" and tos&255>>2 in(");


                    for (int i = 0; i < jsa.length(); i++) {

                        sb.append(sqlValue(jsa.getString(i)));
                        if (jsa.length() > 1 && i < jsa.length() - 1) {
                            sb.append(",");
                        }
                    }
                    sb.append(")");
                } else if (type.equals("direction")) {
                    // tos&256 is either 0 or 256, so only those two listed values can ever match.
                    sb.append(" and tos&256 in(");


                    for (int i = 0; i < jsa.length(); i++) {

                        sb.append(sqlValue(jsa.getString(i)));
                        if (jsa.length() > 1 && i < jsa.length() - 1) {
                            sb.append(",");
                        }
                    }
                    sb.append(")");

                } else if (type.equals("fwextcode")) {
                    sb.append(" and ").append(type).append(" in(");


                    for (int i = 0; i < jsa.length(); i++) {
                        sb.append(reports.ros.getCustomer(0).getFwExitCodes(jsa.getString(i)));

                        if (jsa.length() > 1 && i < jsa.length() - 1) {
                            sb.append(",");
                        }
                    }
                    sb.append(")");
                } else if (type.equals("userid") || type.equals("userdomain") || type.equals("domain") || type.equals("url")) {
                    // These columns hold text, so values are always quoted with sqlString. A
                    // numeric userid such as 42 is compared as '42'.
                    sb.append(" and ").append(type).append(" in(");


                    for (int i = 0; i < jsa.length(); i++) {

                        sb.append(sqlString(jsa.getString(i)));
                        if (jsa.length() > 1 && i < jsa.length() - 1) {
                            sb.append(",");
                        }
                    }
                    sb.append(")");
                } else if (type.equals("secflowfieldeventsrcortarget")) {
                    // Must stay ahead of the generic secflowfield branch, which would otherwise
                    // take this key and build a filter on a column named eventsrcortarget. Here
                    // each value may match either eventsrc or target.
                    sb.append(" and ").append(" (eventsrc in(");


                    for (int i = 0; i < jsa.length(); i++) {

                        sb.append(sqlString(jsa.getString(i)));
                        if (jsa.length() > 1 && i < jsa.length() - 1) {
                            sb.append(",");
                        }
                    }
                    sb.append(")");
                    sb.append(" or target in(");


                    for (int i = 0; i < jsa.length(); i++) {

                        sb.append(sqlString(jsa.getString(i)));
                        if (jsa.length() > 1 && i < jsa.length() - 1) {
                            sb.append(",");
                        }
                    }
                    sb.append("))");
                } else if (type.startsWith("secflowfield")) {

                    // The column is the key without its secflowfield prefix, so
                    // secflowfieldseverity filters severity. A category list containing the exact,
                    // case-sensitive value "All" adds no filter at all.
                    if (!(type.equals("secflowfieldcategory") && has("All", jsa))) {
                        sb.append(" and ").append(type.replace("secflowfield", "")).append(" in(");


                        for (int i = 0; i < jsa.length(); i++) {

                            sb.append(sqlString(jsa.getString(i)));
                            if (jsa.length() > 1 && i < jsa.length() - 1) {
                                sb.append(",");
                            }
                        }
                        sb.append(")");
                    }
                } else if (type.startsWith("systemhealthtype")) {

                    // The health type list filters the plain type column with quoted values.
                    sb.append(" and type in(");


                    for (int i = 0; i < jsa.length(); i++) {

                        sb.append(sqlString(jsa.getString(i)));
                        if (jsa.length() > 1 && i < jsa.length() - 1) {
                            sb.append(",");
                        }
                    }
                    sb.append(")");
                } else if (type.startsWith("ip")) {
                    // Any key starting with "ip" uses itself as the column name, with each value
                    // converted by inet_atob.
                    sb.append(" and ").append(type).append(" in(");


                    for (int i = 0; i < jsa.length(); i++) {
                        sb.append(CROSUtils.inet_atob(jsa.getString(i)));
                        if (jsa.length() > 1 && i < jsa.length() - 1) {
                            sb.append(",");
                        }
                    }
                    sb.append(")");
                } else if (type.equals("mac")) {
                    sb.append(" and ");
                    // Types 3 and 4 compare a single mac column. Other types accept a match on
                    // either srcmac or dstmac.
                    if (reportType == 3 || reportType == 4) {
                        sb.append(type + "  in(");


                        for (int i = 0; i < jsa.length(); i++) {
                            String usevalue = jsa.getString(i);

                            // Drops a trailing label in parentheses before conversion. For
                            // example, "00:11:22:33:44:55 (printer)" is converted as
                            // "00:11:22:33:44:55".
                            if (usevalue.contains(" ("))
                                usevalue = usevalue.substring(0, usevalue.indexOf(" ("));

                            sb.append(CROSUtils.macToLong(usevalue));
                            if (jsa.length() > 1 && i < jsa.length() - 1) {
                                sb.append(",");
                            }
                        }
                        sb.append(")");

                    } else {
                        sb.append("(src" + type + "  in(");


                        for (int i = 0; i < jsa.length(); i++) {
                            String usevalue = jsa.getString(i);

                            if (usevalue.contains(" ("))
                                usevalue = usevalue.substring(0, usevalue.indexOf(" ("));

                            sb.append(CROSUtils.macToLong(usevalue));
                            if (jsa.length() > 1 && i < jsa.length() - 1) {
                                sb.append(",");
                            }
                        }
                        sb.append(") or ");
                        sb.append("dst" + type + " in(");


                        for (int i = 0; i < jsa.length(); i++) {
                            String usevalue = jsa.getString(i);

                            if (usevalue.contains(" ("))
                                usevalue = usevalue.substring(0, usevalue.indexOf(" ("));

                            sb.append(CROSUtils.macToLong(usevalue));
                            if (jsa.length() > 1 && i < jsa.length() - 1) {
                                sb.append(",");
                            }
                        }
                        sb.append("))");
                    }
                } else if (type.equals("port") || type.equals("as")) {
                    // port and as match when either the src- or dst-prefixed column is in the
                    // list. For example, port ["443"] gives " and (srcport  in(443) or dstport
                    // in(443))".
                    sb.append(" and (");
                    sb.append("src" + type + "  in(");


                    for (int i = 0; i < jsa.length(); i++) {

                        sb.append(sqlValue(jsa.getString(i)));
                        if (jsa.length() > 1 && i < jsa.length() - 1) {
                            sb.append(",");
                        }
                    }
                    sb.append(") or ");
                    sb.append("dst" + type + " in(");


                    for (int i = 0; i < jsa.length(); i++) {

                        sb.append(sqlValue(jsa.getString(i)));
                        if (jsa.length() > 1 && i < jsa.length() - 1) {
                            sb.append(",");
                        }
                    }
                    sb.append("))");
                } else if (type.equals("add")) {
                    // add matches an address on either srcadd or dstadd, converting each value
                    // through inet_atob once per list.
                    sb.append(" and (");
                    sb.append("src" + type + "  in(");

                    for (int i = 0; i < jsa.length(); i++) {
                        sb.append(CROSUtils.inet_atob(jsa.getString(i)));
                        if (jsa.length() > 1 && i < jsa.length() - 1) {
                            sb.append(",");
                        }
                    }

                    sb.append(") or ");
                    sb.append("dst" + type + " in(");


                    for (int i = 0; i < jsa.length(); i++) {

                        sb.append(CROSUtils.inet_atob(jsa.getString(i)));
                        if (jsa.length() > 1 && i < jsa.length() - 1) {
                            sb.append(",");
                        }
                    }
                    sb.append("))");
                } else {
                    // Every other key is used directly as the column name. Address columns are
                    // converted to numbers, srcmac and dstmac to longs, and the rest go through
                    // sqlValue. For example, proto ["6","17"] gives " and proto in(6,17)".
                    sb.append(" and ").append(type).append(" in(");

                    for (int i = 0; i < jsa.length(); i++) {
                        if (type.equals("device") || type.equals("srcadd") || type.equals("dstadd") || type.equals("nexthop")) {
                            sb.append(CROSUtils.inet_atob(jsa.getString(i)));
                        } else {
                            if (type.equals("srcmac") || type.equals("dstmac")) {
                                String usevalue = jsa.getString(i);

                                if (usevalue.contains(" ("))
                                    usevalue = usevalue.substring(0, usevalue.indexOf(" ("));

                                sb.append(CROSUtils.macToLong(usevalue));


                            } else {

                                sb.append(sqlValue(jsa.getString(i)));
                            }
                        }
                        if (jsa.length() > 1 && i < jsa.length() - 1) {
                            sb.append(",");
                        }
                    }

                    sb.append(")");
                }
            }
        }
    }

    /**
     * Replaces ORDERBY with the sort clause. A sortby starting with "!" inverts the default
     * direction; a field failing SORT_FIELD falls back to tableInitialOrderByField. For example,
     * "!bytes" with tableInitialSortDesc true gives " order by bytes asc", and "bytes" gives desc.
     */
    private String setOrderBy(String query, JSONObject request) {

        String sortField = tableInitialOrderByField;
        String sortOrder = "desc";
        boolean invert = false;
        if (request.has("sortby")) {
            sortField = request.getString("sortby");
            if (sortField.startsWith("!")) {
                invert = true;
                sortField = sortField.substring(1);
            }
            if (!SORT_FIELD.matcher(sortField).matches()) {
                sortField = tableInitialOrderByField;
            }
        }
        if (!tableInitialSortDesc) {
            if (invert) {
                sortOrder = "desc";
            } else {
                sortOrder = "asc";
            }
        } else {
            if (invert) {
                sortOrder = "asc";
            } else {
                sortOrder = "desc";
            }
        }
        // A sortby that passed SORT_FIELD holds no "$" or backslash, which replaceAll would
        // otherwise treat specially in the replacement.
        return query.replaceAll("ORDERBY", " order by " + sortField + " " + sortOrder);
    }

    /**
     * Replaces LIMITROW. Summary reports always use ROS.summaryRowCount. Graphs insert the
     * forensicsgraphrows setting text as is, with no LIMIT keyword added. Tables use LIMIT/OFFSET
     * when both start and length are given, and otherwise the forensicsmaxtablerows setting, with
     * defaults 10 and 10000.
     */
    private String setLimits(String query, CUser thisUser, boolean graph, int start, int length) {
        if (reportType == 1) {
            return query.replaceAll("LIMITROW", " limit " + ROS.summaryRowCount);
        } else if (graph) {
            return query.replaceAll("LIMITROW", thisUser.getCustomerSetting("forensicsgraphrows", "10"));
        } else {
            // -1 for either value means no paging was requested.
            if (start != -1 && length != -1) {
                return query.replaceAll("LIMITROW", "LIMIT " + length + " OFFSET " + start);
            } else {
                return query.replaceAll("LIMITROW", "LIMIT " + thisUser.getCustomerSetting("forensicsmaxtablerows", "10000"));
            }
        }
    }

    /**
     * Writes the "headings" array, pairing each raw column name with the display text from
     * CReports.getHeadingDisplay.
     */
    private void printTableHeadings(Vector<String> headings, StringBuilder sb) {
        sb.append("\"headings\":[");
        for (int i = 0; i < headings.size(); i++) {
            sb.append("{\"raw\":\"" + headings.get(i) + "\",\"display\":\"" + CReports.getHeadingDisplay(headings.get(i)) + "\"}");
            if (i < headings.size() - 1) {
                sb.append(",");
            }
        }
        sb.append("]");

    }

    /**
     * Builds the graph SQL and delegates execution to the database manager's getGraphFromDBKW2. It
     * then writes headings from the first returned vector and the rest through printGraphData.
     * Errors go to runningQuery and the debug log.
     */
    void getGraph(StringBuilder sb, JSONObject request, CUser thisUser, CTimeWindow tw, CRunningQuery runningQuery) {

        String whereClause = "";
        CRunTimer timer = null;

        String query = graphQuery;
        try {
            timer = new CRunTimer("CReport Definition getTable query:" + query);

            whereClause = getWhereClause(query, request, thisUser, tw);
            log.debug(thisUser + " tw:" + tw + " whereClause:" + whereClause + " query:" + query + " request" + request);
            // Summary reports over windows shorter than one hour (3600 * 1000 ms) read the flow
            // table instead of summarytraffic. The type filter is then dropped and every "key"
            // becomes the matching flow column: type=95 becomes appid, 8 becomes srcadd, and 12
            // becomes dstadd.
            if (request.has("reportName") && request.getString("reportName").startsWith("Summary ") && tw.getDuration() < 3600 * 1000) {
                if (query.contains("from summarytraffic ")) {
                    query = query.replace("from summarytraffic ", "from netflow ");

                }
                if (query.contains("and type=95 ")) {
                    query = query.replace("and type=95 ", " ");
                    // replaceAll changes every occurrence of "key" in the query, including any
                    // inside longer words.
                    query = query.replaceAll("key", "appid::numeric(39,0)");

                } else if (query.contains("and type=8 ")) {
                    query = query.replace("and type=8 ", " ");
                    query = query.replaceAll("key", "srcadd::numeric(39,0)");

                } else if (query.contains("and type=12 ")) {
                    query = query.replace("and type=12 ", " ");
                    query = query.replaceAll("key", "dstadd::numeric(39,0)");

                } else if (query.contains("and type=10000 ")) {
                    query = query.replace("and type=10000 ", " ");
                    // For type=10000, the two bit-shift expressions on key are swapped for the
                    // customerid and engineid columns they correspond to in the flow table.
                    query = query.replaceAll("\\(\\(cast\\(key as bigint\\)>>32\\)\\)::int", "customerid");
                    query = query.replaceAll("\\(\\(key::bigint<<32\\)>>32\\)::int", "engineid");


                }
            }

            if (query.contains("from netflow")) {
                String tableDeviceName = getDeviceOnlyTableName(thisUser, request);
                if (ROS.isPostgres) {

                    // With rollup off, netflowrt is folded back to netflow before any other table
                    // choice.
                    if (ROS.doTableRollup == 0) {
                        query = query.replace("from netflowrt ", "from netflow ");
                    }

                    // A request naming exactly one known device switches to that device's own
                    // table, netflowd_0_5_ followed by its unique id. This takes priority over the
                    // realtime choice below.
                    if (!tableDeviceName.isEmpty()) {
                        if (query.contains("from netflowrt"))
                            query = query.replace("from netflowrt ", "from netflowd_0_5_" + tableDeviceName + " ");
                        else
                            query = query.replace("from netflow ", "from netflowd_0_5_" + tableDeviceName + " ");
                        log.debug("Using realtime device  from :" + CROSUtils.getDate(tw.getStarttime()) + " oldestrealtime:" + CROSUtils.getDate(CDatabaseManager.oldestrealtime) + " " + query);
                    } else {

                        if (tw.getStarttime() > CDatabaseManager.oldestrealtime) {
                            if (ROS.doTableRollup == 0) {
                                query = query.replace("from netflowrt ", "from netflow ");

                            } else {
                                // When rollup is on and the window starts after oldestrealtime,
                                // "rt" is inserted after the first "from netflow" unless it is
                                // already there.
                                String[] d = query.split("from netflow");
                                if (ROS.isPostgres && !d[1].startsWith("rt")) {
                                    d[1] = "rt" + d[1];
                                    query = d[0] + "from netflow" + d[1];
                                    log.debug("Using realtime from :" + CROSUtils.getDate(tw.getStarttime()) + " oldestrealtime:" + CROSUtils.getDate(CDatabaseManager.oldestrealtime));

                                }
                            }
                        }
                    }
                } else {
                    // Outside Postgres only the plain netflow table is used.
                    query = query.replace("from netflowrt ", "from netflow ");
                }
            }

            // Tokens are replaced before WHERECLAUSE for the same reason as in getTable: request
            // text in the clause is left untouched by these substitutions.
            query = setOrderBy(query, request);
            query = setLimits(query, thisUser, true, -1, -1);

            query = setFirstSeen(tw, query,request);

            log.debug(thisUser + " tw:" + tw + " whereClause:" + whereClause + " query:" + query + " request" + request);
            query = query.replace("WHERECLAUSE", whereClause);
            log.debug(thisUser + " tw:" + tw + " whereClause:" + whereClause + " query:" + query + " request" + request);
            sb.append("{");
            // The manager receives this definition along with the final SQL. v[0] must hold the
            // heading names, because printTableHeadings reads it next.
            Vector[] v = reports.ros.databaseManager.getGraphFromDBKW2(this, query, tw, thisUser, runningQuery, request);
            log.debug(thisUser + " tw:" + tw + " whereClause:" + whereClause + " query:" + query + " request" + request);

            printTableHeadings(v[0], sb);
            log.debug(thisUser + " tw:" + tw + " whereClause:" + whereClause + " query:" + query + " request" + request);
            sb.append(",");
            printGraphData(v, sb, thisUser, tw);
            log.debug(thisUser + " tw:" + tw + " whereClause:" + whereClause + " query:" + query + " request" + request);
            sb.append(",\"timezone\":" + CROSUtils.getZone().toString());
            sb.append("}");


        } catch (Exception e) {
            if (runningQuery != null) {
                runningQuery.setError(e.getMessage(), query);
            }
            log.debug(e, e.fillInStackTrace());
        }

        log.debug("whereClause:" + whereClause);
        log.debug(timer.end(""));
    }

    private String setFirstSeen(CTimeWindow tw, String query,JSONObject request) {
        // Swaps in the window's modder and duration as plain numbers. The FIRSTSEEN expression
        // rounds firstseen down to a multiple of the modder; for example, with modder 60000,
        // firstseen 1,234,567 gives 1,234,567 - 34,567 = 1,200,000.
        query = query.replaceAll("MODER", tw.getModder() + "");
        query = query.replaceAll("REPORTPERIOD", tw.getDuration() + "");
        query = query.replaceAll("FIRSTSEEN", " firstseen-(firstseen%" + tw.getModder() + ")");


        return query;
    }


    /**
     * Inserts a row when no report with this name exists for the customer and updates it
     * otherwise, so name plus customerid act as the key. The key fields are stored joined with
     * "__", the same form toJSON uses.
     */
    public void save(int customerid) {
        // do we insert or update

        if (reports.ros.databaseManager.getLongFromDB("select count(*)::bigint from forensicsreports where name=? and customerid=?", new Object[]{name, customerid}, 0L) == 0) {
            //insert
            reports.ros.databaseManager.executePrepared("insert into forensicsreports (customerid,name,tablequery,reporttablesortfield,graphquery,graphkeyfield,graphvaluefield,graphtimefield) values (?,?,?,?,?,?,?,?)", new Object[]{customerid, name, tableQuery, tableInitialOrderByField, graphQuery, String.join("__", graphKeyfield), graphValueField, graphTimeField});
        } else {
            // The update writes the same columns as the insert and keeps name and customerid as
            // they are.
            reports.ros.databaseManager.executePrepared("update forensicsreports set  tablequery=? ,reporttablesortfield=?, graphquery=? , graphKeyfield=?, graphValueField=?, graphTimeField=? where name=? and customerid=?", new Object[]{tableQuery, tableInitialOrderByField, graphQuery, String.join("__", graphKeyfield), graphValueField, graphTimeField, name, customerid});

        }
    }

    public String getTableInitialOrderByField() {
        return tableInitialOrderByField;


    }

    /**
     * Removes the stored definition identified by customer and name. The in-memory object is left
     * as it is.
     */
    public void delete(int customerid) {
        reports.ros.databaseManager.executePrepared("delete from forensicsreports where customerid=? and name=?", new Object[]{customerid, name});
    }

    /**
     * Rejects a direct filter whose lowercased text contains drop, delete or truncate anywhere. A
     * value such as "droppedpkts" is rejected as well.
     */
    private boolean allowedDirect(String direct) {

        direct = direct.toLowerCase();
        //  dont allow drop,delete,truncate
        if (direct.contains("drop")) {
            return false;
        }
        if (direct.contains("delete")) {
            return false;
        }
        if (direct.contains("truncate")) {
            return false;
        }
        return true;

    }


    /**
     * Rewrites a direct filter into column values. It replaces IPv4 prefixes with "between
     * symmetric" ranges, then single IPv4 addresses, full and compressed IPv6 addresses, and MACs
     * with numbers, maps a few words, and finally substitutes field values. Prefixes are handled
     * first so the address part of "a.b.c.d/n" is not converted on its own and left with a
     * dangling "/n".
     */
    public String directPopulate(String direct) {

        // "between symmetric" accepts its bounds in either order, so the range from getIPRange
        // needs no sorting.
        Pattern p = Pattern
                .compile("((0|1\\d*\\d*|2[0-4]*\\d*|25[0-5]*|[3-9]\\d*)\\.){3}(0|1\\d*\\d*|2[0-4]*\\d*|25[0-5]*|[3-9]\\d*)/\\d*");
        Matcher matcher = p.matcher(direct);
        // The matcher scans the text as it was before the loop, while each hit replaces the first
        // occurrence of that text in direct in turn.
        while (matcher.find()) {
            String word = matcher.group();
            BigInteger[] ret = CROSUtils.getIPRange(word.split("/"));
            log.debug("replacing:" + word + " with:between symmetric " + ret[0] + " and " + ret[1]);
            direct = direct.replaceFirst(word, "between symmetric " + ret[0] + " and " + ret[1]);

        }

        // Make a matcher object using the regex pattern
        p = Pattern
                .compile("((0|1\\d*\\d*|2[0-4]*\\d*|25[0-5]*|[3-9]\\d*)\\.){3}(0|1\\d*\\d*|2[0-4]*\\d*|25[0-5]*|[3-9]\\d*)");
        // Each remaining dotted address becomes the number from inet_atob.
        matcher = p.matcher(direct);
        while (matcher.find()) {
            String word = matcher.group();
            log.debug("replacing:" + word + " with:" + CROSUtils.inet_atob(word));
            direct = direct.replaceFirst(word, CROSUtils.inet_atob(word) + "");
        }
        // Full eight-group IPv6 addresses are converted before the "::" form. A compressed address
        // is left to the next pattern.
        p = Pattern.compile("(?:[0-9a-fA-F]{1,4}:){7}[0-9a-fA-F]{1,4}");
        matcher = p.matcher(direct);
        while (matcher.find()) {
            String word = matcher.group();
            log.debug("replacing:" + word + " with:" + CROSUtils.inet_atob(word));
            direct = direct.replaceFirst(word, CROSUtils.inet_atob(word) + "");
        }
        p = Pattern.compile("((?:[0-9A-Fa-f]{1,4}(?::[0-9A-Fa-f]{1,4})*)?)::((?:[0-9A-Fa-f]{1,4}(?::[0-9A-Fa-f]{1,4})*)?)");
        matcher = p.matcher(direct);
        while (matcher.find()) {
            String word = matcher.group();
            log.debug("replacing:" + word + " with:" + CROSUtils.inet_atob(word));
            direct = direct.replaceFirst(word, CROSUtils.inet_atob(word) + "");
        }

        // MACs separated by colons or hyphens become the long from CROSUtils.macToLong. The
        // conversion is logged together with its round trip for checking.
        p = Pattern.compile("([0-9A-Fa-f]{2}[:-]){5}([0-9A-Fa-f]{2})");
        matcher = p.matcher(direct);
        while (matcher.find()) {
            String word = matcher.group();
            log.debug("replacing:" + word + " with:" + CROSUtils.macToLong(word) + " " + CROSUtils.longToMac(CROSUtils.macToLong(word)));
            direct = direct.replaceFirst(word, CROSUtils.macToLong(word) + "");
        }
        // Maps friendly words to operators and column names. replaceAll changes these words
        // wherever they appear, including inside longer words.
        direct = direct.replaceAll("protocol", "proto");
        direct = direct.replaceAll("bitand", "&");
        direct = direct.replaceAll("bitor", "|");


        StringBuilder sb = new StringBuilder();
        sb.append(directPopulateSubstitute(direct));


        return sb.toString();
    }

    /**
     * Splits the filter on spaces outside single quotes. Each "field=value" or "field<>value"
     * token with exactly two sides gets its value mapped by directPopulateSubstituteField, and
     * other tokens pass through. Each token is followed by one space, which getWhereClause trims
     * at the end.
     */
    String directPopulateSubstitute(String direct) {
        // split on spaces that are not inside single quotes
        String[] values = direct.split(" (?=(([^']*[']){2})*[^']*$)");
        StringBuilder sb = new StringBuilder();

        for (String s : values) {
            log.debug("s:" + s);

            // Only compact tokens are rewritten. "proto=tcp" is mapped, but "proto = tcp" splits
            // into three tokens and stays as written. "bytes>=100" is split at "=", and its value
            // keeps its text because "bytes>" matches no rule.
            if (s.contains("=") && s.split("=").length == 2) {
                String d[] = s.split("=");

                sb.append(d[0] + "=" + directPopulateSubstituteField(d[0], d[1]) + " ");
                log.debug("sb:" + sb);
            } else if (s.contains("<>") && s.split("<>").length == 2) {
                String[] d = s.split("<>");
                sb.append(d[0] + "<>" + directPopulateSubstituteField(d[0], d[1]) + " ");
                log.debug("sb:" + sb);
            } else {
                sb.append(s + " ");
                log.debug("sb:" + sb);
            }
        }


        return sb.toString();
    }

    /**
     * Maps one value by its field name, using substring tests on the lowercased name after
     * stripping single quotes. Protocol names become numbers, firewall codes go through customer
     * 0, user fields are re-quoted, and group fields become ids unless already numeric.
     */
    String directPopulateSubstituteField(String field, String value) {

        value = value.replaceAll("'", "");
        log.debug("directPopulateSubstituteField:'" + field + "' '" + value + "'");
        // Protocol names are matched case-insensitively against CROSUtils.protocolNames. An
        // unknown name falls through to the final return, unquoted.
        if (field.toLowerCase().contains("proto")) {

            for (Map.Entry<Integer, String> e : CROSUtils.protocolNames.entrySet()) {
                if (e.getValue().toLowerCase().equals(value.toLowerCase())) {

                    return e.getKey() + "";

                }
            }
        } else if (field.toLowerCase().contains("fwextcode")) {


            return reports.ros.getCustomer(0).getFwExitCodes(value) + "";


        } else if (field.toLowerCase().contains("fwevent")) {
            return reports.ros.getCustomer(0).getFwEventCodes(CROSUtils.decodeFWEventString(value)) + "";
        } else {

            // userid and userdomain get their quotes back because those columns hold text. Any
            // quote inside the value was removed by the first line.
            if (field.toLowerCase().contains("userid")) {
                return "'" + value + "'";
            } else if (field.toLowerCase().contains("engineid") || field.toLowerCase().contains("customerid") || field.toLowerCase().contains("tgsrc") || field.toLowerCase().contains("tgdst")) {
                if (CROSUtils.isANumber(value)) {
                    log.debug("directPopulateSubstituteField:'" + field + "' '" + value + "'");
                    return value;
                } else {
                    log.debug("directPopulateSubstituteField:'" + field + "' '" + value + "'");
                    return ROS.getTrafficGroupID(value) + "";
                }
            } else if (field.toLowerCase().contains("userdomain")) {
                return "'" + value + "'";

            }
        }

        // Every other field returns the value with its quotes removed.
        return value;
    }

    private boolean allowedQueryKeyword(String direct, String compare) {

        return true;


    }

    /**
     * Looks for a single-device selection under device, difin, difout, dif and dvlan in that
     * order. The first key that yields a unique device id wins, and "" means no single device, so
     * getGraph keeps the shared table.
     */
    private String getDeviceOnlyTableName(CUser thisUser, JSONObject request) {
        String[] types = {"device", "difin", "difout", "dif", "dvlan"};
        for (String s : types) {
            log.debug("Searching for tabledevicename " + s + " " + request);
            if (request.has(s)) {
                log.debug("found for tabledevicename " + s + " " + request);
                String r = getDeviceOnlyTableName(thisUser, request, s);
                if (!r.isEmpty()) {
                    log.debug("returning for tabledevicename " + s + " " + r);
                    return r;

                }
            }
        }
        return "";

    }

    /**
     * Returns the unique id of the device named by a one-entry array, or "". Arrays with more
     * entries, devices not in the user's customer data, and unparsable values all give "", with
     * parse errors logged.
     */
    private String getDeviceOnlyTableName(CUser thisUser, JSONObject request, String type) {
        JSONArray jsa = request.getJSONArray(type);
        try {
            if (jsa.length() == 1) {

                if (type.equals("difin") || type.equals("difout") || type.equals("dif") || type.equals("dvlan")) {

                    String s1 = jsa.getString(0);
                    String[] d = s1.split("_");


                    // Numeric device values become address text first, so the lookup key is always
                    // built through inet_atob.
                    if (!CROSUtils.isIP(d[0])) {
                        d[0] = CROSUtils.inet_btoa(new BigInteger(d[0]));
                    }

                    log.debug("Searching for tabledevicename " + d[0]);

                    if (thisUser.customerData.devices.containsKey(CROSUtils.inet_atob(d[0]))) {
                        log.debug("Searching for tabledevicename " + d[0] + " " + thisUser.customerData.devices.get(CROSUtils.inet_atob(d[0])).getUniquedeviceid() + "");
                        return thisUser.customerData.devices.get(CROSUtils.inet_atob(d[0])).getUniquedeviceid() + "";
                    } else
                        return "";


                } else if (type.equals("device")) {

                    String s = jsa.getString(0);
                    log.debug("Searching for tabledevicename " + s);
                    if (!CROSUtils.isIP(s)) {
                        s = CROSUtils.inet_btoa(new BigInteger(s));
                    }
                    log.debug("Searching for tabledevicename " + s);
                    if (thisUser.customerData.devices.containsKey(CROSUtils.inet_atob(s))) {
                        log.debug("Searching for tabledevicename " + s + " " + thisUser.customerData.devices.get(CROSUtils.inet_atob(s)).getUniquedeviceid() + "");
                        return thisUser.customerData.devices.get(CROSUtils.inet_atob(s)).getUniquedeviceid() + "";
                    } else
                        return "";


                }


            }
        } catch (Exception e) {
            log.warn(e, e.fillInStackTrace());
        }
        return "";

    }

    /**
     * Exact, case-sensitive membership test used for the "All" category check.
     */
    private boolean has(String value, JSONArray jsa) {
        for (int i = 0; i < jsa.length(); i++) {
            if (jsa.getString(i).equals(value)) {
                return true;
            }
        }
        return false;
    }


}
