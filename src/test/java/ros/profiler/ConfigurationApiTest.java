/*
 * Starts its own server and sends one setconfiguration request carrying named ports, flow objects,
 * a defined application and a profile. It reads the configuration back with getconfiguration and
 * compares the entries by id. Two flows through a device then show the profile counting one hit
 * and one exception. rest, count, device and flow come from CAnalyticsTestSupport, and the server
 * is shut down after the class.
 */
package ros.profiler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static ros.CAnalyticsTestSupport.*;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Test;

import ros.CDevice;
import ros.CTestServer;
import ros.ROS;

/**
 * The JSON API types setconfiguration / getconfiguration: named ports, flow objects, defined
 * applications and profiles set in one request are given back and are in force for new flows.
 */
public class ConfigurationApiTest {

	static ROS ros;

	@AfterClass
	public static void stop() {
		ros.shutdown2(0);
	}

	/**
	 * Linear scan by id; null when absent, so a missing entry fails at the getter call that
	 * follows.
	 */
	static JSONObject find(JSONArray a, int id) {
		for (int i = 0; i < a.length(); i++) {
			if (a.getJSONObject(i).getInt("id") == id) {
				return a.getJSONObject(i);
			}
		}
		return null;
	}

	@Test
	public void configurationSetIsGivenBackAndUsed() throws Exception {
		ros = CTestServer.start("rostest_configapi");
		JSONObject data = new JSONObject();
		// The id combines 17 in the upper 16 bits with port 5353 in the lower: 17 × 65536 + 5353 =
		// 1119465.
		data.put("Named Ports", new JSONArray().put(new JSONObject().put("id", 17 * 65536 + 5353).put("value", "Test DNS")));
		// New entries carry negative ids that the same request refers to: the defined application
		// names -5000 as its profileid, and the profile uses -5000 as entry and -5001 as allowed.
		data.put("Flow Objects", new JSONArray()
				.put(new JSONObject().put("id", -5000).put("name", "dns").put("description", "").put("type", 5).put("value", "5353").put("negate", false))
				.put(new JSONObject().put("id", -5001).put("name", "resolvers").put("description", "").put("type", 1).put("value", "10.1.0.5").put("negate", false)));
		data.put("Defined Applications", new JSONArray().put(new JSONObject().put("id", -5100).put("name", "Local DNS").put("description", "").put("profileid", -5000).put("rank", 1)));
		data.put("Profiles", new JSONArray().put(new JSONObject().put("id", -6000).put("name", "DNS").put("description", "").put("rank", 1).put("alertentry", false).put("alertexit", false)
				.put("entry", new JSONArray().put(new JSONObject().put("id", -5000))).put("allowed", new JSONArray().put(new JSONObject().put("id", -5001)))));
		JSONObject r = rest(ros, new JSONObject().put("type", "setconfiguration").put("data", data));
		assertEquals("success", r.getString("returnCode"));

		JSONObject c = rest(ros, new JSONObject().put("type", "getconfiguration"));
		assertEquals("Test DNS", find(c.getJSONArray("Named Ports"), 17 * 65536 + 5353).getString("value"));
		assertEquals("5353", find(c.getJSONArray("Flow Objects"), -5000).getString("value"));
		assertEquals(-5000, find(c.getJSONArray("Defined Applications"), -5100).getInt("profileid"));
		JSONObject p = find(c.getJSONArray("Profiles"), -6000);
		assertEquals(-5001, p.getJSONArray("allowed").getJSONObject(0).getInt("id"));
		// Exactly two rows are expected, since the fresh database holds only the flow objects sent
		// here.
		assertEquals(2, count(ros, "select count(*)::bigint from flowobjects"));

		// the profile is in force: a resolver is allowed, another client is an exception
		long now = System.currentTimeMillis();
		CDevice d = device(ros, "10.9.9.5", now);
		d.process(flow(d, now, "10.1.0.5", 40000, "10.2.0.53", 5353, 0x18, now - 2000, 100));
		d.process(flow(d, now, "10.3.0.5", 40000, "10.2.0.53", 5353, 0x18, now - 2000, 100));
		// The profilers result is keyed by profile id as a string, so -6000 looks up the profile
		// just set.
		JSONObject stats = rest(ros, new JSONObject().put("type", "profilers")).getJSONObject("-6000");
		assertEquals(1, stats.getLong("hits"));
		assertEquals(1, stats.getLong("exceptions"));
		assertTrue(ros.getCustomer(0).getDefinedApplications().size() == 1);
	}
}
