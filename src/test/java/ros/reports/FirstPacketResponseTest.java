package ros.reports;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static ros.CAnalyticsTestSupport.*;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Test;

import ros.CDevice;
import ros.CTestServer;
import ros.ROS;

/**
 * First packet response: a server subnet and port set by the web actions; a device then monitors
 * the servers of that subnet seen in flows. A response flow's delay after its request goes into
 * its fpr (spare) column; each minute's min/avg/max per server port goes to summaryfpr, read by the
 * JSON API types fprsummary and fproverview.
 */
public class FirstPacketResponseTest {

	static ROS ros;

	@AfterClass
	public static void stop() {
		ros.shutdown2(0);
	}

	@Test
	public void responseTimesAreStoredAndSummarised() throws Exception {
		ros = CTestServer.start("rostest_fpr");
		action(ros, "action", "Add Server Subnet", "subnetaddress", "10.2.0.0", "subnetmask", "255.255.255.0");
		// count reads the single selected value, here the new subnet's id.
		long subnet = count(ros, "select id::bigint from serversubnets where subnetaddress=?", ip("10.2.0.0"));
		action(ros, "action", "Add Server Subnet Port", "serversubnetid", "" + subnet, "serversubnetport", "443", "serversubnetportdescription", "https");

		long now = System.currentTimeMillis();
		// m is the start of the minute two minutes before now, e.g. now = 1000000 gives 960000 −
		// 120000 = 840000. The flows thus land in minutes that have already passed.
		long m = now - now % 60000 - 120000;
		CDevice d = device(ros, "10.9.9.4", now);
		// the first SYN makes the server monitored; later requests and responses are measured
		d.process(flow(d, now, "10.1.0.9", 50000, "10.2.0.10", 443, 0x02, m + 1000, 60));
		// Flag 0x02 is a SYN from the client (the request); 0x12 is the server's SYN+ACK (the
		// response).
		d.process(flow(d, now, "10.1.0.9", 50001, "10.2.0.10", 443, 0x02, m + 2000, 60));
		d.process(flow(d, now, "10.2.0.10", 443, "10.1.0.9", 50001, 0x12, m + 2030, 60));
		d.process(flow(d, now, "10.1.0.9", 50002, "10.2.0.10", 443, 0x02, m + 3000, 60));
		// Delays are 2030 − 2000 = 30 ms and 3050 − 3000 = 50 ms, giving min 30, avg 40, max 50.
		d.process(flow(d, now, "10.2.0.10", 443, "10.1.0.9", 50002, 0x12, m + 3050, 60));
		// the next minute's response closes the first minute
		d.process(flow(d, now, "10.1.0.9", 50003, "10.2.0.10", 443, 0x02, m + 61000, 60));
		// This 10 ms response is in the next minute, which nothing closes yet, so it makes no row
		// of its own.
		d.process(flow(d, now, "10.2.0.10", 443, "10.1.0.9", 50003, 0x12, m + 61010, 60));

		JSONObject req = new JSONObject().put("type", "fprsummary").put("starttime", m - 60000).put("endtime", now).put("server", new JSONArray().put("10.2.0.10")).put("port", new JSONArray().put("443"));
		// summaryfpr is written in the background; a failing request counts as not ready yet.
		JSONArray rows = poll(10000, () -> {
			try {
				JSONArray a = rest(ros, req).getJSONArray("data");
				return a.length() > 0 ? a : null;
			} catch (Exception e) {
				return null;
			}
		});
		assertNotNull("no summaryfpr row", rows);
		assertEquals(1, rows.length());
		JSONArray r = rows.getJSONArray(0);
		// device, server, port, minute, min, avg, max response; then clients and flows
		assertEquals(ip("10.9.9.4").longValue(), r.getLong(0));
		assertEquals(443, r.getInt(2));
		assertEquals(30, r.getInt(4));
		assertEquals(40, r.getInt(5));
		assertEquals(50, r.getInt(6));
		assertEquals(1, r.getInt(8));
		assertEquals(2, r.getInt(11));
		JSONObject overview = rest(ros, new JSONObject().put("type", "fproverview").put("starttime", m - 60000).put("endtime", now));
		assertEquals(50, overview.getJSONObject("10.9.9.4").getJSONObject("servers").getJSONObject("10.2.0.10").getJSONObject("ports").getJSONObject("443").getInt("max"));

		// the response flow's forensics row carries its response time
		JSONObject t = poll(20000, () -> {
			try {
				JSONObject a = rest(ros, new JSONObject().put("type", "Table").put("reportName", "All Fields Max FPR").put("starttime", m).put("endtime", now));
				// There are three stored response flows, each carrying its delay in fpr.
				return column(a, "fpr").length() == 3 ? a : null;
			} catch (Exception e) {
				return null;
			}
		});
		assertNotNull("fpr rows not stored", t);
		// The 50 ms response is the one sent back to client port 50002.
		assertEquals(50, column(t, "fpr").get(column(t, "dstport").toList().indexOf(50002)));
	}
}
