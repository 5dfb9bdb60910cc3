/*
 * Drives a fresh server through web actions (two flow objects, a profiler, a traffic group, a
 * local blacklist), feeds four flows to one device and then checks each data page's HTML for what
 * those flows produced. The single test sets the shared server that the class-level teardown shuts
 * down.
 */
package ros;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static ros.CAnalyticsTestSupport.*;

import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Test;

/**
 * The data pages (templates/<path>/main.html): after flows, a profiler, a traffic group and a
 * blacklist event, each page renders for a logged-in admin and shows what the flows made.
 */
public class DataPagesTest {

	static ROS ros;

	@AfterClass
	public static void stop() {
		ros.shutdown2(0);
	}

	static String page(String path) throws Exception {
		return CAnalyticsTestSupport.page(ros, path);
	}

	/**
	 * Looks the id up by name in the getconfiguration answer; returns 0 when no flow object has
	 * that name.
	 */
	static int flowObjectId(String name) throws Exception {
		JSONArray a = rest(ros, new JSONObject().put("type", "getconfiguration")).getJSONArray("Flow Objects");
		for (int i = 0; i < a.length(); i++) {
			if (a.getJSONObject(i).getString("name").equals(name)) {
				return a.getJSONObject(i).getInt("id");
			}
		}
		return 0;
	}

	@Test
	public void pagesShowWhatTheFlowsMade() throws Exception {
		ros = CTestServer.start("rostest_datapages");
		action(ros, "action", "addProfileObject", "profileObjectName", "web", "profileObjectPortDst", "443");
		action(ros, "action", "addProfileObject", "profileObjectName", "clients", "profileObjectAddSrc", "10.1.0.5");
		// The profiler takes the web object as its entry and the clients object as its allowed
		// sources, so flowObjectId must run after both objects exist.
		action(ros, "action", "Add Profiler", "profilername", "Web", "profilerentry", "" + flowObjectId("web"), "profilerallowed", "" + flowObjectId("clients"));
		action(ros, "action", "Add Traffic Group", "tgname", "Site A", "tgdesc", "branch", "tgstart", "10.5.0.0", "tgend", "10.5.0.255");
		action(ros, "action", "Save Local Blacklist", "display", "bad hosts", "entries", "10.9.9.9");

		long now = System.currentTimeMillis();
		CDevice d = device(ros, "10.9.9.5", now);
		d.process(flow(d, now, "10.1.0.5", 40000, "10.2.0.1", 443, 0x18, now - 2000, 1000));
		d.process(flow(d, now, "10.3.0.5", 40000, "10.2.0.1", 443, 0x18, now - 2000, 1000));
		d.process(flow(d, now, "10.5.0.1", 40001, "10.6.0.1", 22, 0x18, now - 2000, 3000));
		d.process(flow(d, now, "10.1.1.1", 40002, "10.9.9.9", 443, 0x18, now - 2000, 500));

		assertTrue(page("/forensics/?ip=10.3.0.5").contains("10.3.0.5</a>"));
		assertTrue(page("/tables/reports/?reportSource=arp").contains("<option value='{\"type\":\"Table\",\"reportName\":\"ARP Entries\"}'>"));
		assertTrue(page("/profiling/stats/").matches("(?s).*<td>10.3.0.5</td><td>40000</td><td>10.2.0.1</td>.*"));
		String tg = page("/trafficgroups/");
		assertTrue(tg.contains("Site A") && tg.contains("<td>10.5.0.1</td><td>3000</td>"));
		assertTrue(page("/trafficgroups/configuration/").contains("10.5.0.0 - 10.5.0.255"));
		// Events appear with a delay, so the page is polled for up to 20 s; an exception counts as
		// not yet.
		assertNotNull("event row not shown", poll(20000, () -> {
			try {
				String p = page("/events");
				return p.contains("<td>10.9.9.9</td><td>10.1.1.1</td><td>bad hosts</td>") ? p : null;
			} catch (Exception e) {
				return null;
			}
		}));
		// the report form of /forensics/ as a browser sends it: the chosen report, then time and filter fields
		String form = "userName=admin&userPass=admin&jsonRequest=" + URLEncoder.encode("{\"type\":\"Table\",\"reportName\":\"Source Addresses\"}", "UTF-8") + "&starttime="
				+ (now - 60000) + "&endtime=" + (now + 60000) + "&srcadd=10.3.0.5";
		// The form carries the admin credentials itself and is retried until the answer holds the
		// expected raw value for 10.3.0.5.
		assertNotNull("report form", poll(20000, () -> {
			try {
				return CTestServer.http(ros, "/rest/", form).contains("\"raw\":\"" + ip("10.3.0.5") + "\"") ? 1 : null;
			} catch (Exception e) {
				return null;
			}
		}));
		// the other pages render their templates to the end
		for (String[] p : new String[][] { { "/overview", "Overview" }, { "/overview/", "Overview" }, { "/dashboard/performance/", "Overview" }, { "/flowsec", "\"reportName\":\"Source Addresses\",\"sourcetype\":\"flowsec\"}'>" },
				{ "/flowsecdb/?sourcetype=flowsec&srcadd=10.1.0.5", "value='10.1.0.5'" }, { "/profiling/", "clients" }, { "/profiling/dashboard/", "Web" }, { "/fpr/", "Add Server Subnet" } }) {
			// A page passes only with both its marker and a closing div; on failure the message
			// carries the whole page.
			String got = page(p[0]);
			assertTrue(p[0] + ": " + got, got.contains(p[1]) && got.contains("</div>"));
		}
	}
}
