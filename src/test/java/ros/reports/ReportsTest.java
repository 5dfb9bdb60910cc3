package ros.reports;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static ros.CAnalyticsTestSupport.*;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import ros.CTestServer;
import ros.ROS;

/**
 * Forensics reports through the JSON API (type Graph/Table, CReports.processAPIGet) over a flow
 * received by a NetFlow v5 receiver; background reports (myid, storedqueryid) and cancelquery.
 */
public class ReportsTest {

	static ROS ros;
	static long t0;

	@BeforeClass
	public static void start() throws Exception {
		ros = CTestServer.start("rostest_reports");
		t0 = System.currentTimeMillis();
		sendToReceiver(ros, v5("10.1.1.1", "10.2.2.2"));
		// the flow is in the database once All Fields lists it
		assertNotNull("flow not stored", poll(20000, () -> {
			JSONObject t = table("All Fields");
			return t != null && column(t, "srcadd").toList().contains("167837953") ? t : null;
		}));
	}

	@AfterClass
	public static void stop() {
		ros.shutdown2(0);
	}

	static JSONObject request(String type, String reportName) {
		// The window runs from an hour before t0 to a minute ahead, so the fed flow is always
		// inside it.
		return new JSONObject().put("type", type).put("reportName", reportName).put("starttime", t0 - 3600000).put("endtime", System.currentTimeMillis() + 60000);
	}

	static JSONObject table(String reportName) {
		try {
			return rest(ros, request("Table", reportName));
		} catch (Exception e) {
			return null;
		}
	}

	@Test
	public void tableAndGraphShowTheReceivedFlow() throws Exception {
		JSONObject t = table("All Fields");
		assertEquals("All Fields", t.getString("reportName"));
		int row = column(t, "srcadd").toList().indexOf("167837953");
		assertEquals("167903746", column(t, "dstadd").get(row));
		assertEquals(443, column(t, "dstport").get(row));
		assertEquals(12000L, ((Number) column(t, "bits").get(row)).longValue());

		// a top-talkers graph: one series per source address
		String g = rest(ros, request("Graph", "Source Addresses")).toString();
		assertTrue(g, g.contains("167837953"));
	}

	@Test
	public void summaryAndPctReportsAnswerJSON() throws Exception {
		// over the fed flow, and graphs of tables with no data (traffic groups, SNMP interface stats);
		// rest() fails on a body that isn't JSON
		String[][] reports = { { "Table", "Summary Traffic Devices" }, { "Table", "Summary Traffic Interfaces In" }, { "Table", "Summary Traffic Interfaces Out" },
				{ "Table", "Interfaces By Destination Pct" }, { "Graph", "Summary All Sites" }, { "Graph", "Summary Interface In SNMP Utilization Bands" },
				{ "Graph", "Summary Interface Out SNMP Utilization Bands" } };
		for (String[] r : reports) {
			JSONObject a = rest(ros, request(r[0], r[1]));
			assertFalse(r[1] + ": " + a, a.has("errors"));
			assertTrue(r[1] + ": " + a, a.has("data"));
		}
		assertTrue(column(table("Interfaces By Destination Pct"), "difout").toString().contains("_2"));
	}

	@Test
	public void backgroundReportIsStoredAndCanBeCancelled() throws Exception {
		// myid: the answer comes at once, the result is kept in savedreportdata
		JSONObject r = rest(ros, request("Table", "Destination Addresses").put("myid", "bg1"));
		assertEquals("bg1", r.getString("myid"));
		Long id = poll(10000, () -> {
			// coalesce gives -1 while no row exists, so the poll keeps waiting. The like pattern
			// finds "bg1" inside the stored request text.
			long v = count(ros, "select coalesce(max(id),-1)::bigint from savedreportdata where reportname=? and request like ?", "Destination Addresses", "%bg1%");
			return v > 0 ? v : null;
		});
		assertNotNull("background report not saved", id);
		// storedqueryid takes an array of id strings.
		JSONObject stored = rest(ros, new JSONObject().put("type", "Table").put("storedqueryid", new JSONArray().put("" + id)));
		assertTrue(stored.toString(), column(stored, "dstadd").toList().contains("167903746"));

		// cancelquery stops a running report of this user: it waits on a lock, then fails; its SQL,
		// longer than the 1 kB pg_stat_activity keeps, is found by its start
		JSONArray sources = new JSONArray();
		for (int i = 1; i <= 100; i++) {
			sources.put("10.1.1." + i);
		}
		// A separate connection holds the lock, so the server's report query blocks on netflow.
		try (Connection c = DriverManager.getConnection("jdbc:postgresql://127.0.0.1:5432/rostest_reports", "postgres", ""); Statement st = c.createStatement()) {
			// Autocommit is off so the lock lasts until the rollback below, not just for one
			// statement.
			c.setAutoCommit(false);
			st.execute("lock table netflow in access exclusive mode");
			rest(ros, request("Table", "Source Addresses").put("srcadd", sources).put("myid", "bg2").put("queryid", "q2"));
			// The cancel is sent only once the report is seen waiting on the lock; sent earlier,
			// it would find no running query.
			assertNotNull("report not waiting", poll(10000, () -> count(ros, "select count(*)::bigint from pg_stat_activity where datname=current_database() and wait_event_type='Lock' and query like '%netflow%'") > 0 ? 1 : null));
			assertEquals("success", rest(ros, new JSONObject().put("type", "cancelquery").put("queryid", "q2")).getString("returnCode"));
			assertNotNull("report not cancelled", poll(10000, () -> ros.reports.getFailedQueries().isEmpty() ? null : 1));
			// The lock is released only after the cancel is seen; released earlier, the report
			// could finish instead of failing.
			c.rollback();
		}
		// The failed query's error text names the cancel.
		assertTrue(ros.reports.getFailedQueries().get(0).getE(), ros.reports.getFailedQueries().get(0).getE().contains("cancel"));
	}
}
