package ros.reports;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static ros.CAnalyticsTestSupport.*;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import ros.CDevice;
import ros.CROSUtils;
import ros.CTestServer;
import ros.ROS;

/**
 * Hourly top-N summaries: the space savers of a device keep the top source/destination addresses
 * and applications of the hour; the first flow of the next hour saves them to
 * summarytraffic_<week> through the prepared runner. Read back by the summary report and by the
 * dashboard API (apiv2, reports.summary.traffic and systemStats).
 */
public class SummariesTest {

	static ROS ros;
	static long now, hour;

	@BeforeClass
	public static void start() throws Exception {
		ros = CTestServer.start("rostest_summaries");
		now = System.currentTimeMillis();
		// hour is now rounded down to a whole hour.
		hour = now - now % 3600000L;
		CDevice d = device(ros, "10.9.9.9", now);
		d.process(flow(d, now, "10.7.0.1", 40000, "10.8.0.1", 443, 0x18, now - 2000, 50000));
		d.process(flow(d, now, "10.7.0.2", 40001, "10.8.0.1", 443, 0x18, now - 2000, 7000));
		d.process(flow(d, now, "10.7.0.1", 40002, "10.8.0.2", 80, 0x18, now - 2000, 3000));
		// a flow of the next hour closes this one
		d.process(flow(d, now + 3600000L, "10.7.0.3", 40003, "10.8.0.3", 22, 0x18, now + 3600000L, 100));
	}

	@AfterClass
	public static void stop() {
		ros.shutdown2(0);
	}

	@Test
	public void hourlyTopNIsSavedAndReported() throws Exception {
		String table = "summarytraffic_" + CROSUtils.getModTime(hour, 604800000L);
		// The rows are saved in the background after the next-hour flow, so the test polls for
		// them.
		assertNotNull("no summary rows", poll(10000, () -> count(ros, "select count(*)::bigint from " + table) > 0 ? 1 : null));
		// type 8: source addresses, largest first; 12: destinations; 95: applications
		assertEquals(53000, count(ros, "select bytes from " + table + " where device=? and type=8 and key=? and firstseen=?", ip("10.9.9.9"), ip("10.7.0.1"), hour));
		// 57000 = 50000 + 7000, the two flows to 10.8.0.1.
		assertEquals(57000, count(ros, "select bytes from " + table + " where type=12 and key=?", ip("10.8.0.1")));
		// The same two port 443 flows make up this application's 57000 bytes.
		assertEquals(57000, count(ros, "select bytes from " + table + " where type=95 and key=393659"));
		assertEquals(0, count(ros, "select count(*)::bigint from " + table + " where key=?", ip("10.7.0.3")));

		JSONObject t = rest(ros, new JSONObject().put("type", "Table").put("reportName", "Summary Traffic Destination IPs").put("starttime", hour - 3600000L).put("endtime", hour + 7200000L));
		assertEquals(ip("10.8.0.1").toString(), "" + column(t, "trafficdestip").get(0));
		// The top destination's bits are 57000 bytes × 8 = 456000.
		assertEquals(57000L * 8, ((Number) column(t, "bits_total").get(0)).longValue());
	}

	@Test
	public void dashboardSourcesReadSummariesAndServerStats() throws Exception {
		// topn 1 on type 8 asks for only the largest source address.
		JSONObject topn = new JSONObject().put("group", "reports.summary.traffic").put("request", new JSONObject().put("report", "topn").put("fieldtype", new JSONArray().put(8)).put("topn", 1));
		JSONObject memory = new JSONObject().put("group", "systemStats.memory").put("request", new JSONObject().put("report", "memory"));
		// Two sources go in one request; results come back in the same order, topn first and
		// memory second.
		JSONObject r = rest(ros, new JSONObject().put("type", "apiv2").put("starttime", hour - 3600000L).put("endtime", hour + 60000L).put("sources", new JSONArray().put(topn).put(memory)));
		JSONArray results = r.getJSONArray("results");
		assertEquals(r.toString(), 2, results.length());
		JSONArray rows = results.getJSONObject(0).getJSONObject("dbresults").getJSONArray("data");
		assertEquals(rows.toString(), 1, rows.length());
		assertEquals(ip("10.7.0.1").longValue(), rows.getJSONArray(0).getLong(0));
		assertEquals(53000, rows.getJSONArray(0).getLong(2));
		assertTrue(results.getJSONObject(1).getJSONObject("stats").getLong("used") > 0);

		// a field type without a name of its own is shown as Unknown:<id>
		JSONObject unknown = new JSONObject(topn.toString()).put("request", new JSONObject(topn.getJSONObject("request").toString()).put("fieldtype", new JSONArray().put(95000)));
		// topn is copied through toString, so the original request stays unchanged for the
		// order-by check below.
		r = rest(ros, new JSONObject().put("type", "apiv2").put("starttime", hour - 3600000L).put("endtime", hour + 60000L).put("sources", new JSONArray().put(unknown)));
		JSONObject db = r.getJSONArray("results").getJSONObject(0).getJSONObject("dbresults");
		assertTrue(db.toString(), db.getJSONArray("headings").toString().contains("Unknown:95000"));

		// an order by that is not a column list is refused
		r = rest(ros, new JSONObject().put("type", "apiv2").put("sources", new JSONArray().put(new JSONObject(topn.toString()).put("request", new JSONObject(topn.getJSONObject("request").toString()).put("orderby", "bytes;drop table x")))));
		// The request is refused by the order-by check before any query runs.
		assertEquals(r.toString(), "Error", r.getString("returnCode"));
	}
}
