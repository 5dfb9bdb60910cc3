package ros.profiler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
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
 * The profiler: flow objects and a profiler made by the web actions (addProfileObject, Add
 * Profiler, refused without allowed objects); each flow goes through CCustomerData.profile: a flow
 * matching an entry object is a hit when an allowed object matches too, else an exception. Counts through the JSON API
 * (profilers) and, each minute, in profilingstats_<week>; Remove Profiler / removeProfileObject.
 */
public class ProfilerTest {

	static ROS ros;

	@AfterClass
	public static void stop() {
		ros.shutdown2(0);
	}

	/**
	 * Only flow objects of type 900 are matched. 0 stands for none found, which the caller checks
	 * against.
	 */
	static int flowObjectId(String name) throws Exception {
		JSONArray a = rest(ros, new JSONObject().put("type", "getconfiguration")).getJSONArray("Flow Objects");
		for (int i = 0; i < a.length(); i++) {
			if (a.getJSONObject(i).getString("name").equals(name) && a.getJSONObject(i).getInt("type") == 900) {
				return a.getJSONObject(i).getInt("id");
			}
		}
		return 0;
	}

	/**
	 * The profilers answer is keyed by id, so the profiler is found by its name instead; null when
	 * absent.
	 */
	static JSONObject profiler(String name) throws Exception {
		JSONObject all = rest(ros, new JSONObject().put("type", "profilers"));
		for (String k : all.keySet()) {
			if (all.getJSONObject(k).getString("name").equals(name)) {
				return all.getJSONObject(k);
			}
		}
		return null;
	}

	@Test
	public void flowsAreHitsOrExceptionsOfTheProfiler() throws Exception {
		ros = CTestServer.start("rostest_profiler");
		action(ros, "action", "addProfileObject", "profileObjectName", "web", "profileObjectPortDst", "443");
		action(ros, "action", "addProfileObject", "profileObjectName", "clients", "profileObjectAddSrc", "10.1.0.5");
		int web = flowObjectId("web"), clients = flowObjectId("clients");
		assertTrue(web != 0 && clients != 0);
		// without allowed objects: refused with a message, nothing stored
		String page = action(ros, "action", "Add Profiler", "profilername", "Half", "profilerentry", "" + web);
		// The text must match the page exactly, spelling included.
		assertTrue(page.contains("Please Ensure Both Entry and Allowed Objecs Are Selected"));
		assertEquals(null, profiler("Half"));
		action(ros, "action", "Add Profiler", "profilername", "Web", "profilerdescription", "web servers", "profilerentry", "" + web, "profilerallowed", "" + clients);

		long now = System.currentTimeMillis();
		CDevice d = device(ros, "10.9.9.3", now);
		d.process(flow(d, now, "10.1.0.5", 40000, "10.2.0.1", 443, 0x18, now - 2000, 1000));
		d.process(flow(d, now, "10.3.0.5", 40000, "10.2.0.1", 443, 0x18, now - 2000, 1000));
		d.process(flow(d, now, "10.3.0.5", 40001, "10.2.0.1", 80, 0x18, now - 2000, 1000));

		JSONObject p = profiler("Web");
		assertNotNull(p);
		assertEquals(1, p.getLong("hits"));
		assertEquals(1, p.getLong("exceptions"));
		assertEquals(2, p.getInt("clients"));

		// the per-minute report writes the counts once the server has been up a minute
		ros.startTime -= 120000;
		// minute is now rounded down to a whole minute, e.g. 125000 → 120000.
		long minute = now - now % 60000;
		ros.getCustomer(0).saveProfilingStats(minute);
		// The table suffix is minute rounded down to a whole week of 604800000 ms.
		String table = "profilingstats_" + (minute - minute % 604800000L);
		assertNotNull("no profiling stats", poll(10000, () -> count(ros, "select count(*)::bigint from " + table) > 0 ? 1 : null));
		// count returns the single selected value, here the exceptions column: the one exception
		// above.
		assertEquals(1, count(ros, "select exceptions from " + table + " where profileid=? and firstseen=?", p.getInt("id"), minute));

		// removal by the web actions, of the profiler and then of a flow object it used
		action(ros, "action", "Remove Profiler", "profilerid", "" + p.getInt("id"));
		assertEquals(null, profiler("Web"));
		// Removal also deletes the stored row, not only the in-memory profiler.
		assertEquals(0, count(ros, "select count(*)::bigint from profilers"));
		action(ros, "action", "removeProfileObject", "flowObjectID", "" + clients);
		assertEquals(0, flowObjectId("clients"));
		assertFalse(ros.getCustomer(0).getFlowObjects().containsKey(clients));
	}
}
