package ros.reports;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static ros.CAnalyticsTestSupport.*;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Test;

import ros.CDevice;
import ros.CTestServer;
import ros.ROS;

/**
 * Flowsec: every stored flow goes through CFlowSec.dedup into flowsec_<hour>, an address pair only
 * from the device that reported it first; the flowsec reports (sourcetype flowsec) read them.
 */
public class FlowSecTest {

	static ROS ros;

	@AfterClass
	public static void stop() {
		ros.shutdown2(0);
	}

	@Test
	public void pairsAreKeptFromTheFirstDeviceAndReported() throws Exception {
		ros = CTestServer.start("rostest_flowsec");
		long now = System.currentTimeMillis();
		CDevice a = device(ros, "10.9.9.1", now);
		CDevice b = device(ros, "10.9.9.2", now);
		a.process(flow(a, now, "10.1.0.1", 40000, "10.2.0.1", 443, 0x18, now - 3000, 1000));
		// the same pair seen by another device is not kept again; the first device's next flow is
		b.process(flow(b, now, "10.1.0.1", 40000, "10.2.0.1", 443, 0x18, now - 3000, 1000));
		// The reverse direction is the same address pair from the same device, so it is kept.
		a.process(flow(a, now, "10.2.0.1", 443, "10.1.0.1", 40000, 0x18, now - 2000, 4000));
		a.process(flow(a, now, "10.1.0.1", 40001, "10.3.0.1", 80, 0x18, now - 2000, 500));

		// The table is named by the hour of the flow start, now − 3000 rounded down to 3600000 ms.
		String table = "flowsec_" + (now - 3000 - (now - 3000) % 3600000L);
		// pg_class is checked first so the count does not fail while the table does not exist yet.
		// 3 rows are device a's three flows; b's copy is not among them.
		assertNotNull("flowsec rows not saved", poll(20000, () -> count(ros, "select count(*)::bigint from pg_class where relname=?", table) > 0
				&& count(ros, "select count(*)::bigint from " + table) == 3 ? 1 : null));
		// srcadd + dstadd is the same in both directions, so both rows of the pair are found.
		assertEquals(2, count(ros, "select count(*)::bigint from flowsec where srcadd+dstadd=?", ip("10.1.0.1").add(ip("10.2.0.1"))));

		JSONObject t = rest(ros, new JSONObject().put("type", "Table").put("sourcetype", "flowsec").put("reportName", "Source Addresses").put("starttime", now - 60000).put("endtime", now + 60000));
		int row = column(t, "srcadd").toList().indexOf(ip("10.1.0.1").toString());
		assertEquals(1500L * 8, ((Number) column(t, "bits_total").get(row)).longValue());

		// another pair whose addresses add up to the same sum is a pair of its own
		b.process(flow(b, now, "10.1.0.2", 40000, "10.2.0.0", 443, 0x18, now - 3000, 700));
		assertNotNull("pair with the same address sum dropped", poll(20000, () -> count(ros, "select count(*)::bigint from " + table) == 4 ? 1 : null));

		JSONObject p = rest(ros, new JSONObject().put("type", "Table").put("sourcetype", "flowsec").put("reportName", "Ports As Dest By Dest Add Popularity").put("starttime", now - 60000).put("endtime", now + 60000));
		assertTrue(p.toString(), column(p, "dstport").toList().contains(443));
	}
}
