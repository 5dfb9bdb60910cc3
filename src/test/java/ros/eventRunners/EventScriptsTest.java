/*
 * Exercises event-runner scripts on a server shared by every test in the class. Scripts are added,
 * run and stopped through settings-page actions and run by REST requests. Their output is read
 * from the script objects held by customer 0's event-runner manager. post builds each body with
 * the admin login first, script scans the manager's map by name, and output polls finished runs,
 * since a run completes after the request returns.
 */
package ros.eventRunners;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.URLEncoder;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;

import ros.CTestServer;
import ros.ROS;

/**
 * Event scripts (F8, H): a Nashorn script added by the web action addEventRunnerScript is kept in
 * table eventrunners (and loaded from it) and runs on the REST type eventscript; a script on the "Network Audit" trigger
 * runs for an audit added by the web action "Add Network Audit" (CAuditManager).
 */
public class EventScriptsTest {

	static ROS ros;

	@BeforeClass
	public static void start() throws Exception {
		ros = CTestServer.start("rostest_eventscripts");
	}

	static String post(String path, String... kv) throws Exception {
		StringBuilder b = new StringBuilder("userName=admin&userPass=admin");
		for (int i = 0; i < kv.length; i += 2) {
			// Only the values are URL-encoded; the keys used here are plain words, so they go in
			// as they are.
			b.append('&').append(kv[i]).append('=').append(URLEncoder.encode(kv[i + 1], "UTF-8"));
		}
		return CTestServer.http(ros, path, b.toString());
	}

	static CEventRunnerScript script(String name) {
		// Returns the first script whose name matches, or null when none does.
		for (CEventRunnerScript s : ros.getCustomer(0).eventRunnerManager.scripts.values()) {
			if (s.name.equals(name)) {
				return s;
			}
		}
		return null;
	}

	/** The text all finished runs of the script wrote to output, after waiting for one. */
	static String output(CEventRunnerScript s, long wait) throws Exception {
		long end = System.currentTimeMillis() + wait;
		while (System.currentTimeMillis() < end) {
			// The text is rebuilt on every pass and only ended runs count, so output from a run
			// still in progress is never returned.
			StringBuilder sb = new StringBuilder();
			for (ros.CEventOutput o : s.scriptOutput.values()) {
				if (o.ended) {
					sb.append(o.getText());
				}
			}
			if (sb.length() > 0) {
				return sb.toString();
			}
			Thread.sleep(100);
		}
		// On timeout the empty string comes back, which fails any equality check against expected
		// text.
		return "";
	}

	@Test
	public void scriptAddedOnTheWebRunsOnRestRequest() throws Exception {
		// The script writes to output and counts its runs in scriptMemory; the count reaching 1
		// below shows the run saw the REST request's data.
		post("/settings/", "action", "addEventRunnerScript", "runnername", "greeter", "runnerdescr", "says hello", "runnerscript",
				"output.append('hello ' + data.getString('who')); scriptMemory.put('runs', 1 + (scriptMemory.containsKey('runs') ? scriptMemory.get('runs') : 0));");
		CEventRunnerScript s = script("greeter");
		assertTrue("script added and compiled", s != null && s.compiledOk);
		assertEquals(1L, ros.databaseManager.getLongFromDB("select count(*)::bigint from eventrunners where name=? and customerid=0", new Object[] { "greeter" }, 0));

		JSONObject r = new JSONObject(post("/rest/", "jsonRequest", new JSONObject().put("type", "eventscript").put("scriptname", "greeter").put("who", "world").toString()));
		assertEquals("success", r.getString("returnCode"));
		assertEquals("hello world", output(s, 10000));
		// The value is read through Number, so the check holds whatever boxed numeric type the
		// script stored.
		assertEquals(1, ((Number) s.scriptMemory.get("runs")).intValue());

		// An id 1000 past this script's id is taken to be unused, so the request must report
		// NoSuchScriptID.
		r = new JSONObject(post("/rest/", "jsonRequest", new JSONObject().put("type", "eventscript").put("scriptid", s.id + 1000).toString()));
		assertEquals("NoSuchScriptID", r.getString("errors"));

		// a start loads the kept scripts from eventrunners
		CEventRunnerManager loaded = new CEventRunnerManager(ros.getCustomer(0));
		loaded.init();
		assertTrue(loaded.scripts.get(s.id).compiledOk && loaded.scripts.get(s.id).runnerScript.equals(s.runnerScript));
	}

	@Test
	public void stopEndsTheRunAndTheNextTriggerDoesNotRun() throws Exception {
		post("/settings/", "action", "addEventRunnerScript", "runnername", "sleeper", "runnerscript",
				"output.append('ran'); for (var i = 0; i < 600; i++) java.lang.Thread.sleep(100);");
		CEventRunnerScript s = script("sleeper");
		post("/settings/", "action", "runEventRunnerScript", "scriptid", "" + s.id);
		long end = System.currentTimeMillis() + 10000;
		// Waits for the run to start first; otherwise the stop could arrive before there is
		// anything to stop.
		while (!s.running && System.currentTimeMillis() < end) {
			Thread.sleep(50);
		}
		post("/settings/", "action", "stopEventRunnerScript", "scriptid", "" + s.id);
		post("/settings/", "action", "runEventRunnerScript", "scriptid", "" + s.id);
		Thread.sleep(1000);
		assertTrue("stopped", !s.running);
		// A single output entry shows that the run request sent after the stop did not start a
		// second run.
		assertEquals(1, s.scriptOutput.size());
	}

	@Test
	public void networkAuditTriggersItsScript() throws Exception {
		// The trigger id is looked up by its name in ROS.triggertypesByName.
		post("/settings/", "action", "addEventRunnerScript", "runnername", "auditor", "runnertrigger", "" + ROS.triggertypesByName.get("Network Audit"), "runnerscript",
				"output.append(data.getJSONObject('settings').getString('Audit Script') + ' ' + data.getJSONObject('settings').getString('name'));");
		post("/settings/", "action", "Add Network Audit", "Audit Script", "ping sweep", "ip", "10.2.0.0", "mask", "255.255.0.0");
		// The audit is stored under a name built as ip/mask, which the script also prints.
		assertEquals(1L, ros.databaseManager.getLongFromDB("select count(*)::bigint from networkaudits where name=?", new Object[] { "10.2.0.0/255.255.0.0" }, 0));
		// CAuditManager looks every 10 s
		assertEquals("ping sweep 10.2.0.0/255.255.0.0", output(script("auditor"), 15000));
	}
}
