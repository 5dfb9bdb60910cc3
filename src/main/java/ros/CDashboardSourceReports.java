/*
 * Builds a SQL query over the summarytraffic table from a dashboard report request and stores the
 * rows under "dbresults" in the response object. process picks a topn or timeline query, but only
 * for the "reports.summary.traffic" group. getWhereClause adds the time window and then filters
 * from both the source's request object and the requested object. addWhereClauseArray turns each
 * JSON array filter into an "in" list. Order-by text must match a term pattern before it is
 * appended.
 */
package ros;

import java.util.regex.Pattern;

import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

class CDashboardSourceReports extends CDashboardSourceReportsBase {

	private static final Logger	log	= Logger.getLogger("CDashboardSourceReports");

	private static final Pattern	ORDER_BY_TERM	= Pattern.compile("[A-Za-z0-9_]+(\\s+(?i:asc|desc))?");

	static void process(final String groupRequest, final JSONObject jso, final JSONObject source, final JSONObject requestRequested, final CUser user,
			final CTimeWindow timeWindow) {
		// setHourly is called before starttime, endtime and modder are read from the window below.
		timeWindow.setHourly();
		log.warn(requestRequested);
		final JSONObject reportRequested = source.getJSONObject("request");
		final StringBuilder query = new StringBuilder();
		if (groupRequest.equals("reports.summary.traffic")) {
			if (reportRequested.getString("report").equals("topn")) {
				log.warn("Found");

				// The alias comes from the first fieldtype entry, and the grouping adds device
				// only when the request filters on device.
				query.append("select key,key as " + displayFieldID(reportRequested.getJSONArray("fieldtype").getInt(0)) + ",sum(bytes) as bytes,sum(pkts) as pkts,sum(flows)as flows from summarytraffic "
						+ getWhereClause(timeWindow, requestRequested, source) + " group by " + (requestRequested.has("device") ? "device," : "") + "key");
				// Order-by precedence is the report's own orderby, then the request's, then bytes
				// descending.
				if (reportRequested.has("orderby")) {
					query.append(" order by " + orderByClause(reportRequested.get("orderby")));
				} else {
					if (requestRequested.has("orderby")) {
						query.append(" order by " + orderByClause(requestRequested.get("orderby")));
					} else {
						query.append(" order by bytes desc");
					}
				}
				// The limit uses the report's topn, then the request's; with neither there is no
				// limit.
				if (reportRequested.has("topn")) {
					query.append(" limit " + reportRequested.getLong("topn"));
				} else {
					if (requestRequested.has("topn")) {
						query.append(" limit " + requestRequested.getLong("topn"));
					}
				}
			} else if (reportRequested.getString("report").equals("timeline")) {
				log.warn("Found");
				// Timeline rows bucket firstseen down to a multiple of modder: with mw 3600000,
				// firstseen 7300000 gives 7300000 - 100000 = 7200000; mw is also returned as "mw"
				// so the bucket width is known with the results.
				final long mw = timeWindow.modder;
				jso.put("mw", mw);
				query.append("select firstseen-(firstseen%" + mw + ") as modfirstseen,key as "
						+ displayFieldID(reportRequested.getJSONArray("fieldtype").getInt(0)) + ",sum(bytes) from summarytraffic " + getWhereClause(timeWindow, requestRequested, source)
						+ " group by key,modfirstseen ");
				query.append(" order by key,modfirstseen asc");
			} else {
				log.warn("Not Found:" + reportRequested + " " + reportRequested + " " + requestRequested);
			}
		}
		// An empty query means the group or report kind did not match, and then no "dbresults" key
		// is added.
		if (query.length() > 0) {
			jso.put("dbresults", user.ros.databaseManager.getJsonArrayResults(user.customerData, query.toString(), null, -1, -1));
		} else {
			log.warn("No query found:" + reportRequested + " " + reportRequested + " " + requestRequested);
		}
	}

	/**
	 * Splits on commas and requires each trimmed term to be letters, digits or underscores,
	 * optionally followed by asc or desc in any case; "bytes desc, pkts" passes, while "bytes;x"
	 * throws IllegalArgumentException. The untrimmed input is returned.
	 */
	private static String orderByClause(final Object orderby) {
		final String value = String.valueOf(orderby);
		for (final String term : value.split(",")) {
			if (!ORDER_BY_TERM.matcher(term.trim()).matches()) {
				throw new IllegalArgumentException("Invalid order by:" + value);
			}
		}
		return value;
	}

	/**
	 * Unmapped ids yield a quoted "Unknown:" alias, e.g. "Unknown:7".
	 */
	private static String displayFieldID(final int readInt32) {
		// Ids 12 and 8 both map to the device alias.
		switch (readInt32) {
		case 12:
		case 8:
			return "device";
		case 95:
			return "appidname";
		}
		return "\"Unknown:" + readInt32 + "\"";
	}

	private static void getWhereClauseElements(final JSONObject requestRequested, final StringBuilder sb) {
		addWhereClauseArray(sb, requestRequested, "device");
		addWhereClauseArray(sb, requestRequested, "srcadd");
		addWhereClauseArray(sb, requestRequested, "dstadd");
		addWhereClauseArray(sb, requestRequested, "appid");
		addWhereClauseArray(sb, requestRequested, "add");
		addWhereClauseArray(sb, requestRequested, "fieldtype");
	}

	/**
	 * The window is half-open, starttime inclusive and endtime exclusive; filters from the
	 * source's request come first, and a key present in both objects yields two ANDed in-lists
	 * that rows must both satisfy.
	 */
	private static String getWhereClause(final CTimeWindow tw, final JSONObject requestRequested, final JSONObject source) {
		final StringBuilder sb = new StringBuilder();
		log.debug(requestRequested);
		log.debug(source);
		sb.append(" where firstseen>=" + tw.starttime + " and firstseen<" + tw.endtime);
		getWhereClauseElements(source.getJSONObject("request"), sb);
		getWhereClauseElements(requestRequested, sb);
		return (sb.toString());
	}

	/**
	 * A missing key or an empty array appends nothing. fieldtype becomes a "type in" list of ints,
	 * for example [8,95] gives " and type in(8,95)"; "add" matches either the source or
	 * destination address column; address keys go through inet_atob, mac keys through macToLong,
	 * and any other value is trimmed and parsed as a long, so non-numeric text throws
	 * NumberFormatException.
	 */
	static void addWhereClauseArray(final StringBuilder sb, final JSONObject requestRequested, final String type) {
		if (requestRequested.has(type)) {
			final JSONArray jsa = requestRequested.getJSONArray(type);
			if (jsa.length() > 0) {
				if (type.equals("fieldtype")) {
					sb.append(" and type in(");
					for (int i = 0; i < jsa.length(); i++) {
						sb.append(jsa.getInt(i));
						// A comma follows every element except the last.
						if ((jsa.length() > 1) && (i < (jsa.length() - 1))) {
							sb.append(",");
						}
					}
					sb.append(")");
				} else if (type.equals("add")) {
					sb.append(" and (");
					sb.append("src" + type + "  in(");

					for (int i = 0; i < jsa.length(); i++) {
						sb.append(CROSUtils.inet_atob(jsa.getString(i)));
						if ((jsa.length() > 1) && (i < (jsa.length() - 1))) {
							sb.append(",");
						}
					}
					sb.append(") or ");
					sb.append("dst" + type + " in(");
					for (int i = 0; i < jsa.length(); i++) {
						sb.append(CROSUtils.inet_atob(jsa.getString(i)));
						if ((jsa.length() > 1) && (i < (jsa.length() - 1))) {
							sb.append(",");
						}
					}
					sb.append("))");
				} else {
					sb.append(" and ").append(type).append(" in(");
					for (int i = 0; i < jsa.length(); i++) {
						// nexthop, srcmac and dstmac are handled here even though
						// getWhereClauseElements never passes them.
						if ((type.equals("device")) || (type.equals("srcadd")) || (type.equals("dstadd")) || (type.equals("nexthop"))) {
							sb.append(CROSUtils.inet_atob(jsa.getString(i)));
						} else {
							if ((type.equals("srcmac")) || (type.equals("dstmac"))) {
								sb.append(CROSUtils.macToLong(jsa.getString(i)));
							} else {
								sb.append(Long.parseLong(jsa.getString(i).trim()));
							}
						}
						if ((jsa.length() > 1) && (i < (jsa.length() - 1))) {
							sb.append(",");
						}
					}
					sb.append(")");

				}
			}
		}
	}

}
