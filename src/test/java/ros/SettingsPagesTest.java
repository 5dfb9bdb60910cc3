/*
 * Starts one server on database rostest_settingspages and posts settings actions after a login,
 * each to the page that then renders the result. It asserts on the HTML that comes back. Results
 * of background work (flows, syslog lines, script runs) are polled for up to five seconds through
 * uncheckedSettings. Both tests share the server, so rows one test creates can appear on pages the
 * other reads.
 */
package ros;

import static org.junit.Assert.assertTrue;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;

import org.junit.BeforeClass;
import org.junit.Test;

import ros.eventRunners.CEventRunnerScript;

/**
 * The settings and licensing pages (templates/settings/menu/<Area>/main.html, templates/licensing/main.html):
 * each, requested after a login, shows what an earlier action or input made.
 */
public class SettingsPagesTest {

	static ROS ros;

	@BeforeClass
	public static void startServer() throws Exception {
		ros = CTestServer.start("rostest_settingspages");
	}

	/**
	 * Posts the name and value pairs to path after a login and returns the page HTML.
	 */
	static String page(String path, String... kv) throws Exception {
		return CAnalyticsTestSupport.page(ros, path, kv);
	}

	/**
	 * Settings areas live at /settings/menu/<area>/; for example, area Users gives
	 * /settings/menu/Users/.
	 */
	static String settings(String area, String... kv) throws Exception {
		return page("/settings/menu/" + area + "/", kv);
	}

	@Test
	public void pagesShowWhatActionsMade() throws Exception {
		// The home page must link to the Syslog Parsers area.
		assertTrue(page("/").contains("href=\"/settings/menu/Syslog Parsers/\""));
		assertTrue(settings("Users", "action", "Add User", "email", "pages@example.org", "display", "Pages", "password", "pw", "permissions", "Normal User").contains("<td>pages@example.org</td>"));
		assertTrue(settings("Global", "action", "Save Settings", "serverName", "pagesserver").contains("<td>pagesserver</td>"));
		// The devices field is one comma-separated line. Its last item, pagesdev, is the name the
		// table is expected to show.
		assertTrue(settings("Infrastructure Devices", "settingType", "devices", "action", "saveDevicesNew", "devices", "127.0.0.9,public,pagesdev").contains("<td>pagesdev</td>"));
		// a device that only sent flows (no SNMP settings) is listed beside the SNMP device
		CAnalyticsTestSupport.sendToReceiver(ros, CAnalyticsTestSupport.v5("10.1.1.1", "10.2.2.2"));
		String devices = CAnalyticsTestSupport.poll(5000, () -> {
			String html = uncheckedSettings("Infrastructure Devices");
			return html.contains("<tr><td>127.0.0.1</td>") ? html : null;
		});
		// devices is null if the poll ran out, which is why it is checked first. The SNMP device's
		// row must still show snmpRetries:2.
		assertTrue(devices, devices != null && devices.contains("<td>pagesdev</td>") && devices.contains("snmpRetries:2"));
		assertTrue(settings("Alerting", "action", "Save Report Settings", "syslogServer", "127.0.0.1:5999").contains("Syslog server: 127.0.0.1:5999"));
		assertTrue(settings("Attributes", "action", "addcategory", "attribtype", "5", "category", "pagescat").contains("<td>pagescat</td>"));
		settings("Lists", "action", "Save Local Blacklist", "display", "pageslist", "severity", "3", "confidence", "50", "entries", "10.66.0.1");
		// The lookup query string asks the Lists page which list holds the address.
		assertTrue(page("/settings/menu/Lists/?lookup=10.66.0.1").contains("10.66.0.1: pageslist"));
		settings("GEOIP", "action", "Add GEO To IPs", "geoipoverride", "10.9.0.0/16,GB,Testshire,51.5,-0.1");
		assertTrue(page("/settings/menu/GEOIP/?lookup=10.9.1.2").contains("Testshire"));
		assertTrue(settings("Reporting", "action", "Save Report Settings", "forensicstablerows", "17").contains("name=\"forensicstablerows\" value=\"17\""));
		assertTrue(page("/licensing/").contains(ROS.customerData.getServerID()));
		// The peer is this same server, reached through its own HTTP port, with a wrong shared
		// secret.
		String peer = settings("MultiServer", "action", "Add New Cluster Server", "servername", "pagespeer", "serverdescription", "d", "serverurl", "http://127.0.0.1:" + CTestServer.httpPort(ros), "myip", "127.0.0.1", "adminuser", "admin", "standarduser", "admin", "sharedsecret", "wrong");
		// the peer's status as it answered this server's own REST call
		assertTrue(peer.contains("<td>pagespeer</td>") && peer.contains("errors:notLoggedIn"));
	}

	@Test
	public void receiverSyslogLineAndScriptOutputShow() throws Exception {
		String port = "127.0.0.1:" + CTestServer.freePort();
		assertTrue(settings("Receivers", "action", "savePortNew", "port", port, "porttype", "Syslog", "sourcemask", "").contains("<td>" + port + "</td>"));
		// No parser is expected to match this line, so it should land among the Syslog Parsers
		// exceptions.
		byte[] line = "<134>Dec 12 10:00:00 host zzpagesline unmatched".getBytes(StandardCharsets.UTF_8);
		try (DatagramSocket s = new DatagramSocket()) {
			s.send(new DatagramPacket(line, line.length, InetAddress.getLoopbackAddress(), Integer.parseInt(port.substring(10))));
		}
		// The datagram is handled in the background, so the page is polled until the line's marker
		// word appears.
		assertTrue(CAnalyticsTestSupport.poll(5000, () -> uncheckedSettings("Syslog Parsers").contains("zzpagesline") ? "" : null) != null);
		// a parser made from the unmatched line shows it as its test data
		assertTrue(settings("Syslog Parsers", "action", "New Pattern From Exceptions", "id", "0").contains("name=\"syslogeditid\""));

		// The script appends pagesout42 to output, which the Event Scripts page shows after a run.
		settings("Event Scripts", "action", "addEventRunnerScript", "runnername", "pagesscript", "runnerdescr", "d", "runnertrigger", "-1", "runnerscript", "output.append('pagesout42');");
		int id = -1;
		// Finds the new script's id by name. id stays -1 if no script is named pagesscript, and
		// the last match wins.
		for (CEventRunnerScript s : ROS.customerData.getEventRunnerManager().getScripts().values()) {
			id = s.getName().equals("pagesscript") ? s.getId() : id;
		}
		settings("Event Scripts", "action", "runEventRunnerScript", "scriptid", "" + id);
		// The run completes in the background, so the page is polled until it shows the output.
		assertTrue(CAnalyticsTestSupport.poll(5000, () -> uncheckedSettings("Event Scripts").contains("output:pagesout42") ? "" : null) != null);
	}

	/**
	 * Usable inside poll lambdas because, unlike page, it declares no checked exception.
	 */
	static String uncheckedSettings(String area) {
		return CAnalyticsTestSupport.uncheckedPage(ros, "/settings/menu/" + area + "/");
	}
}
