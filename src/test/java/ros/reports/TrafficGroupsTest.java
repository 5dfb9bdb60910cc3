package ros.reports;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static ros.CAnalyticsTestSupport.*;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Test;

import ros.CDevice;
import ros.CROSUtils;
import ros.CTestServer;
import ros.ROS;

/**
 * Traffic groups: a group added by the web action marks the flows of its range (source and
 * destination group in the forensics rows) and keeps its own hourly top-N, saved to
 * summarygroup_<week> and read by the "Summary Group Source IPs" report.
 */
public class TrafficGroupsTest {

	static ROS ros;

	@AfterClass
	public static void stop() {
		ros.shutdown2(0);
	}

	@Test
	public void groupMarksFlowsAndKeepsItsTopN() throws Exception {
		ros = CTestServer.start("rostest_trafficgroups");
		action(ros, "action", "Add Traffic Group", "tgname", "Site A", "tgdesc", "branch", "tgstart", "10.5.0.0", "tgend", "10.5.0.255");
		long now = System.currentTimeMillis();
		// Start of the current hour: for now = 7,250,000 ms it is 7,200,000.
		long hour = now - now % 3600000L;
		CDevice d = device(ros, "10.9.9.8", now);
		d.process(flow(d, now, "10.5.0.1", 40000, "10.6.0.1", 443, 0x18, now - 2000, 9000));
		d.process(flow(d, now, "10.5.0.2", 40001, "10.6.0.1", 443, 0x18, now - 2000, 1000));
		d.process(flow(d, now, "10.4.0.1", 40002, "10.5.0.1", 22, 0x18, now - 2000, 2000));
		// This flow starts an hour later. It stays out of the first hour's rows and out of the All
		// Fields window of now ± 60 s, so only three flows are expected there.
		d.process(flow(d, now + 3600000L, "10.5.0.3", 40003, "10.6.0.3", 22, 0x18, now + 3600000L, 100));

		// the group's own top-N of source addresses (flows from or to the group)
		String table = "summarygroup_" + CROSUtils.getModTime(hour, 604800000L);
		// The group's id is expected to be the hash code of its name.
		int tgid = "Site A".hashCode();
		assertNotNull("no group summary", poll(10000, () -> count(ros, "select count(*)::bigint from " + table + " where tgid=" + tgid) > 0 ? 1 : null));
		assertEquals(9000, count(ros, "select bytes from " + table + " where tgid=? and type=8 and key=? and firstseen=?", tgid, ip("10.5.0.1"), hour));
		assertEquals(2000, count(ros, "select bytes from " + table + " where tgid=? and type=8 and key=?", tgid, ip("10.4.0.1")));
		JSONObject t = rest(ros, new JSONObject().put("type", "Table").put("reportName", "Summary Group Source IPs").put("starttime", hour - 3600000L).put("endtime", hour + 7200000L));
		assertEquals(ip("10.5.0.1").toString(), "" + column(t, "trafficsourceip").get(0));
		// The first row is the largest source: 9000 bytes, which is 72000 bits.
		assertEquals(9000L * 8, ((Number) column(t, "bits_total").get(0)).longValue());

		// forensics rows carry the source and destination group
		JSONObject all = poll(20000, () -> {
			try {
				JSONObject a = rest(ros, new JSONObject().put("type", "Table").put("reportName", "All Fields").put("starttime", now - 60000).put("endtime", now + 60000));
				return column(a, "srcadd").length() == 3 ? a : null;
			} catch (Exception e) {
				return null;
			}
		});
		assertNotNull("flows not stored", all);
		int row = column(all, "srcadd").toList().indexOf(ip("10.4.0.1").toString());
		// An address outside every group is named "Other".
		assertEquals("Other", column(all, "tgsrc").get(row));
		assertEquals("Site A", column(all, "tgdst").get(row));
		row = column(all, "srcadd").toList().indexOf(ip("10.5.0.2").toString());
		assertEquals("Site A", column(all, "tgsrc").get(row));
	}
}
