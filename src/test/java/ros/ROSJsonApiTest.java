/*
 * Calls ROS.processJSONAPI directly on a ROS built with new, capturing its printed reply to test
 * routing by type. It also checks that getPortalUser needs both the address pattern and the user
 * name to match.
 */
package ros;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Hashtable;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

/**
 * The JSON API dispatch of ROS.processJSONAPI: the type as a string or as an array, and the error
 * for an unknown type; and the portal user match.
 */
public class ROSJsonApiTest {

	/**
	 * Runs one API request as user u and parses what was printed. The auto-flushing PrintWriter
	 * and trim leave one JSON object to parse.
	 */
	private static JSONObject call(ROS ros, CUser u, JSONObject request) {
		StringWriter out = new StringWriter();
		ros.processJSONAPI(new PrintWriter(out, true), request, u, null, new Hashtable(), null);
		return new JSONObject(out.toString().trim());
	}

	@Test
	public void typeRoutesAsStringOrArray() {
		ROS ros = new ROS();
		CUser u = ros.addUser("Admin@Example.org", "Admin", "", "", new JSONObject(), 1, 1);
		assertEquals(u, ros.userHash.get("admin@example.org"));

		JSONObject r = call(ros, u, new JSONObject().put("type", new JSONArray().put("user")));
		assertEquals("success", r.getString("returnCode"));
		assertEquals("admin@example.org", r.getJSONObject("user").getString("userid"));

		// An unrecognised type still produces a JSON reply, with returnCode error and
		// errors=unknownType.
		r = call(ros, u, new JSONObject().put("type", "nosuchtype"));
		assertEquals("error", r.getString("returnCode"));
		assertEquals("unknownType", r.getString("errors"));
	}

	@Test
	public void portalUserMatchesAddressAndUser() {
		ROS ros = new ROS();
		ros.portalusers.put(1L, new CPortalUser(ros, 1, "10\\.1\\..*", "kiosk"));
		assertNotNull(ros.getPortalUser("10.1.2.3", "kiosk"));
		assertNull(ros.getPortalUser("10.2.2.3", "kiosk"));
		assertNull(ros.getPortalUser("10.1.2.3", "other"));
	}
}
