package ros;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static ros.CAnalyticsTestSupport.*;

import java.sql.Connection;
import java.sql.DriverManager;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The report and performance pages (templates under reports/menu, performance/menu, logs): each renders
 * its own template after a login and shows what a background report, an SQL report and an action wrote.
 */
public class ReportPagesTest {

	static ROS ros;

	static final String[] PAGES = { "/reports/menu/My Running Queries/", "/reports/menu/My Complete Queries/", "/reports/menu/All Complete Queries/",
			"/reports/menu/Failed Queries/", "/reports/menu/DB Queries/", "/reports/menu/fpr/servers/", "/reports/menu/Saved Reports/",
			"/reports/menu/System Wide Reports/", "/reports/menu/SQL Reports/", "/reports/menu/User Events/", "/performance/menu/Memory/",
			"/performance/menu/NamedTables/", "/performance/menu/PreparedTables/", "/logs/" };

	@BeforeClass
	public static void start() throws Exception {
		ros = CTestServer.start("rostest_reportpages");
		long now = System.currentTimeMillis();
		// The report covers the last hour (3600000 ms). Its myid "pages1" is what the poll below
		// looks for in the saved request.
		rest(ros, new JSONObject().put("type", "Table").put("reportName", "Destination Addresses").put("starttime", now - 3600000).put("endtime", now).put("myid", "pages1"));
		// Waits up to 10 s for the saved row. The lambda returns null to keep waiting.
		assertNotNull("background report not saved", poll(10000, () -> count(ros, "select count(*)::bigint from savedreportdata where request like ?", "%pages1%") > 0 ? 1 : null));
		// the add form of the SQL Reports page, sent to that page
		page("/reports/menu/SQL Reports/", "action", "addSQLReport", "sqlreportname", "pagetest report", "newquery", "select 1");
	}

	@AfterClass
	public static void stop() {
		ros.shutdown2(0);
	}

	static String page(String path, String... kv) throws Exception {
		return CAnalyticsTestSupport.page(ros, path, kv);
	}

	@Test
	public void eachPageRendersItsTemplate() throws Exception {
		for (String p : PAGES) {
			String html = page(p);
			// the default page says "Logged in as"; a failed merge drops the footer; an unresolved call stays as $...
			assertTrue(p + html, html.contains("<h2>") && html.contains("</html>") && !html.contains("Logged in as"));
			// Fails on any "$" or "$!" followed by a letter or "{" left in the output.
			assertFalse(p + html, html.matches("(?s).*\\$!?[a-zA-Z{].*"));
		}
	}

	@Test
	public void pagesShowTheQueryTheSqlReportAndTheUserEvent() throws Exception {
		assertTrue(page("/reports/menu/My Complete Queries/").contains("<td>Destination Addresses</td>"));
		assertTrue(page("/reports/menu/All Complete Queries/").contains("<td>Destination Addresses</td>"));
		assertTrue(page("/reports/menu/SQL Reports/").contains("value=\"pagetest report\""));
		assertTrue(page("/reports/menu/User Events/").contains("<td>addSQLReport</td>"));
	}

	@Test
	public void heldQueryIsListedCancelledAndFailed() throws Exception {
		// This is a second connection, separate from the server's. With autocommit off, the
		// exclusive lock on netflow holds until the connection closes at the end of the try.
		try (Connection c = DriverManager.getConnection("jdbc:postgresql://127.0.0.1:5432/rostest_reportpages", "postgres", "")) {
			// the report waits on the lock until it is cancelled
			c.setAutoCommit(false);
			c.createStatement().execute("lock table netflow in access exclusive mode");
			long now = System.currentTimeMillis();
			// queryid "held1" is the id that the Cancel form and cancelquery use below.
			rest(ros, new JSONObject().put("type", "Table").put("reportName", "Destination Addresses").put("starttime", now - 3600000).put("endtime", now).put("myid", "held1").put("queryid", "held1"));
			// Waits until a backend is blocked on a lock, so the report is known to be running and
			// held.
			assertNotNull(poll(10000, () -> count(ros, "select count(*)::bigint from pg_stat_activity where wait_event_type='Lock'") > 0 ? 1 : null));
			String running = page("/reports/menu/My Running Queries/");
			// The Cancel button's form carries the JSON {"queryid":"held1"}.
			assertTrue(running, running.contains("<td>Destination Addresses</td>") && running.contains("\"queryid\":\"held1\"}'><input type=\"submit\" value=\"Cancel\">"));
			// what the Cancel form posts
			rest(ros, new JSONObject().put("type", "cancelquery").put("queryid", "held1"));
			// PostgreSQL reports a cancelled statement with "canceling statement", which the
			// failed list then shows.
			assertNotNull(poll(10000, () -> uncheckedPage(ros, "/reports/menu/Failed Queries/").contains("canceling statement") ? 1 : null));
			assertFalse(page("/reports/menu/My Running Queries/").contains("held1"));
		}
	}
}
