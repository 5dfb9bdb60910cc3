/*
 * Drives the server's web front end over HTTP and checks each action's effect in the database and
 * in the server's in-memory state. One server is started before any test and shared through the
 * static field, so every test writes into the same database. The helpers form, post and admin
 * build a URL-encoded body that puts the login fields ahead of the action fields, so each request
 * logs itself in. The helper count reads one number back through the database manager, and a
 * polling loop covers a write that lands after the response.
 */
package ros;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.apache.log4j.Logger;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Web pages and web actions (CWeb, CControllerDefault.processActions) through HTTP against a started
 * server: each action is posted as the browser does, with the login in the same request.
 */
public class WebActionsTest {

	/**
	 * Shared by every test in the class; it is set once by startServer before the first test runs.
	 */
	static ROS ros;

	@BeforeClass
	public static void startServer() throws Exception {
		ros = CTestServer.start("rostest_webactions");
	}

	// form body of key, value pairs
	static String form(String... kv) {
		StringBuilder sb = new StringBuilder();
		// Reads the arguments two at a time as key and value; an odd count makes kv[i + 1] run
		// past the end and throw.
		for (int i = 0; i < kv.length; i += 2) {
			// Puts an ampersand only between pairs and encodes both key and value, so form("a", "x
			// y", "b", "1") gives "a=x+y&b=1".
			sb.append(sb.length() == 0 ? "" : "&").append(URLEncoder.encode(kv[i], StandardCharsets.UTF_8)).append('=').append(URLEncoder.encode(kv[i + 1], StandardCharsets.UTF_8));
		}
		return sb.toString();
	}

	static String post(String user, String pass, String... kv) throws Exception {
		String login = form("userName", user, "userPass", pass);
		// With no action pairs only the login is sent, which just fetches the main page as that
		// user; loggedIn and the page test rely on this.
		return CTestServer.http(ros, "/", kv.length == 0 ? login : login + "&" + form(kv));
	}

	static String admin(String... kv) throws Exception {
		return post("admin", "admin", kv);
	}

	static long count(String sql, Object... params) {
		return ros.databaseManager.getLongFromDB(sql, params, -1);
	}

	static boolean loggedIn(String user, String pass) throws Exception {
		// The text "Logged in as" is the success marker here, matching the banner the page test
		// checks for admin.
		return post(user, pass).contains("Logged in as");
	}

	@Test
	public void pagesShowLoginThenUserAndNavigation() throws Exception {
		String anon = CTestServer.http(ros, "/", null);
		// An anonymous request gets the login form, recognised by its password field.
		assertTrue(anon.contains("name=\"userPass\""));
		String bad = post("admin", "wrong");
		assertTrue(bad.contains("Wrong user name or password"));
		String main = admin();
		assertTrue(main.contains("Logged in as <b>admin</b>"));
		assertTrue(main.contains("href=\"/overview/\""));
	}

	@Test
	public void addUserUpdatePasswordRemoveUser() throws Exception {
		// The email is sent in mixed case, and the next check finds it lowercased; the removal
		// later is sent in yet another casing and still matches.
		admin("action", "Add User", "email", "Bob@Example.org", "password", "pw1", "display", "Bob", "permissions", "Normal User");
		assertEquals(1, count("select count(*)::bigint from users where email=?", "bob@example.org"));
		assertTrue(loggedIn("bob@example.org", "pw1"));

		// a user without the "Settings, Users" role adds nobody
		post("bob@example.org", "pw1", "action", "Add User", "email", "eve@example.org", "password", "x");
		assertEquals(0, count("select count(*)::bigint from users where email=?", "eve@example.org"));
		// nor stores SQL reports without the right to edit them
		post("bob@example.org", "pw1", "action", "addSQLReport", "sqlreportname", "bobs", "newquery", "select 1");
		assertEquals(0, count("select count(*)::bigint from sqlreports where name=?", "bobs"));

		String r = post("bob@example.org", "pw1", "action", "Update Password", "oldpassword", "pw1", "newpassword", "pw2");
		assertTrue(r.contains("Password Changed"));
		assertTrue(loggedIn("bob@example.org", "pw2"));
		// Checking that the old password now fails shows the new one replaced it rather than being
		// added beside it.
		assertFalse(loggedIn("bob@example.org", "pw1"));

		admin("action", "Remove User", "email", "Bob@example.org");
		assertEquals(0, count("select count(*)::bigint from users where email=?", "bob@example.org"));
		assertFalse(loggedIn("bob@example.org", "pw2"));
	}

	@Test
	public void addPortalUserAndAccessGroup() throws Exception {
		admin("action", "Add Portal User", "ipregex", "10\\.4\\..*", "userregex", "kiosk");
		assertEquals(1, count("select count(*)::bigint from portalusers where ipregex=? and userregex=?", "10\\.4\\..*", "kiosk"));
		assertNotNull(ros.getPortalUser("10.4.0.9", "kiosk"));

		admin("action", "Add Access Group", "dagname", "Ops", "dagdescription", "operators");
		long id = count("select dataccessroupid::bigint from dataaccessgroups where name=?", "Ops");
		assertTrue(id < 0);
		assertEquals("Ops", ROS.dataAccessGroups.get((int) id).name);
	}

	@Test
	public void addAndRemoveTrafficGroup() throws Exception {
		admin("action", "Add Traffic Group", "tgname", "Office", "tgdesc", "LAN", "tgstart", "10.1.0.0", "tgend", "10.1.0.255");
		CTrafficGroup tg = ROS.masterTrafficGroups.getTrafficGroup("Office");
		assertNotNull(tg);
		assertEquals(1, count("select count(*)::bigint from trafficgroups where id=? and name=?", tg.id, "Office"));
		// Subnet addresses are stored as the BigDecimal of the inet_atob value, so the query
		// converts the address the same way to match.
		assertEquals(1, count("select count(*)::bigint from trafficgroupsubnets where id=? and startip=?", tg.id, new BigDecimal(CROSUtils.inet_atob("10.1.0.0"))));

		admin("action", "Remove Traffic Group", "tgid", "" + tg.id);
		assertNull(ROS.masterTrafficGroups.getTrafficGroup("Office"));
		assertEquals(0, count("select count(*)::bigint from trafficgroups where id=?", tg.id));
		assertEquals(0, count("select count(*)::bigint from trafficgroupsubnets where id=?", tg.id));
	}

	@Test
	public void addServerSubnet() throws Exception {
		admin("action", "Add Server Subnet", "subnetaddress", "10.2.0.0", "subnetmask", "255.255.255.0");
		assertEquals(1, count("select count(*)::bigint from serversubnets where subnetaddress=?", new BigDecimal(CROSUtils.inet_atob("10.2.0.0"))));
		// Expecting exactly one subnet only holds while no other test in this shared server adds a
		// server subnet.
		assertEquals(1, ROS.customerData.serverSubnets.size());
	}

	@Test
	public void addWhitelistAndAttribute() throws Exception {
		admin("action", "Add Whitelist", "address", "10.3.0.0/16", "reason", "lab");
		assertEquals(1, count("select count(*)::bigint from whitelist where address=? and reason=?", new BigDecimal(CROSUtils.inet_atob("10.3.0.0")), "lab"));

		// category 1 is the IP category the schema ships; rows are written by the table writer
		admin("action", "addAttribute", "attribType", "5", "attribKey", "10.5.0.1", "category", "1", "attribute", "web");
		BigDecimal key = new BigDecimal(CROSUtils.inet_atob("10.5.0.1"));
		// Attribute rows are written by the table writer after the response returns, so the check
		// polls every 200 ms for up to 20 s; the assertEquals after the loop then fails if the
		// deadline passed.
		long deadline = System.currentTimeMillis() + 20000;
		while (count("select count(*)::bigint from attributevalues_5 where key1=? and attribvalue=?", key, "web") < 1 && System.currentTimeMillis() < deadline) {
			Thread.sleep(200);
		}
		assertEquals(1, count("select count(*)::bigint from attributevalues_5 where key1=? and attribvalue=?", key, "web"));
	}

	@Test
	public void saveServerSetting() throws Exception {
		admin("action", "Save Server Setting", "applicationName", "Flows");
		// The setting shows up in three places: the running arguments, a serverparams row keyed
		// with the prefix runningarg., and the page title.
		assertEquals("Flows", ros.runningargs.get("applicationName"));
		assertEquals("Flows", ros.databaseManager.getStringFromDB("select value from serverparams where key=?", new Object[] { "runningarg.applicationName" }, ""));
		assertTrue(admin().contains("<title>Flows"));
	}

	@Test
	public void logDownloadNeedsLogin() throws Exception {
		// nanoTime makes the marker unique, so a line left in the log by an earlier run cannot
		// satisfy the check.
		String marker = "log marker " + System.nanoTime();
		Logger.getLogger("WebActionsTest").warn(marker);
		// The log is fetched with a GET that carries the login in the query string; the same
		// request without it must not return the marker.
		assertTrue(CTestServer.http(ros, "/getfile/ros.log?" + form("userName", "admin", "userPass", "admin"), null).contains(marker));
		assertFalse(CTestServer.http(ros, "/getfile/ros.log", null).contains(marker));
	}
}
