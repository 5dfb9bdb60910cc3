/*
 * Tests event outputs against one server started once for the class. start registers a flow
 * listener on a free loopback UDP port and opens an exporter socket; sendFlow sends a one-record
 * NetFlow v5 packet built by v5 there, while other tests feed CDevice directly. Loopback servers
 * receive the outputs (a syslog socket, the SMTP sink from smtp, HTTP servers for a blacklist feed
 * and the call home), and action configures the server through its settings page. The tests that
 * change ROS.portCountThreshold, startTime, ROS.license.expires or homeworldserver put them back
 * in finally blocks, since every test shares the server.
 */
package ros;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

/**
 * Event outputs (D6): a flow to an address of a local blacklist gives a "Black List Dst" event,
 * written to events_<window>, sent as syslog to the configured host:port and mailed through the
 * mail queue to an SMTP server and handed to its event script, all set up through the web actions;
 * with the location of a public target from the GeoIP database (prepos/GeoLite2-City.mmdb, put there by .ci/run);
 * a subscribed blacklist is fetched from its URL, or taken from the call home under a valid licence;
 * with autosubscribeblacklist a list the call home offers is subscribed;
 * an interface alarm profile alarms and clears.
 */
public class EventsTest {

	static ROS ros;
	static int udp;
	static DatagramSocket exporter;

	@BeforeClass
	public static void start() throws Exception {
		ros = CTestServer.start("rostest_events");
		// Binding port 0 and closing the socket only yields a port that was free; the server binds
		// it when it is registered below.
		try (DatagramSocket s = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
			udp = s.getLocalPort();
		}
		ros.addPortSettings("127.0.0.1:" + udp, "Netflow/IPFix/JFlow/Sflow", "{}", 0, null, false);
		// One sending socket reused by sendFlow for every packet, so all flows come from the same
		// loopback source.
		exporter = new DatagramSocket(0, InetAddress.getLoopbackAddress());
	}

	static void sendFlow(String src, String dst) throws Exception {
		byte[] pkt = v5(src, dst);
		exporter.send(new DatagramPacket(pkt, pkt.length, InetAddress.getLoopbackAddress(), udp));
	}

	/** The next syslog datagram that contains the text (flows are sent meanwhile). */
	static String syslog(DatagramSocket syslog, String text, String[] flow, long end) throws Exception {
		// The 200 ms timeout makes each pass send another flow and recheck the deadline; datagrams
		// without the text are dropped, and an empty string means the deadline passed first.
		syslog.setSoTimeout(200);
		while (System.currentTimeMillis() < end) {
			if (flow != null) {
				sendFlow(flow[0], flow[1]);
			}
			try {
				DatagramPacket p = new DatagramPacket(new byte[65535], 65535);
				syslog.receive(p);
				String got = new String(p.getData(), 0, p.getLength(), StandardCharsets.UTF_8);
				if (got.contains(text)) {
					return got;
				}
			} catch (SocketTimeoutException e) {
				// again
			}
		}
		return "";
	}

	static String action(ROS ros, String... kv) throws Exception {
		// The admin credentials go first; keys are appended as they stand and only values are
		// URL-encoded, so kv must hold key, value pairs.
		StringBuilder b = new StringBuilder("userName=admin&userPass=admin");
		for (int i = 0; i < kv.length; i += 2) {
			b.append('&').append(kv[i]).append('=').append(URLEncoder.encode(kv[i + 1], "UTF-8"));
		}
		return CTestServer.http(ros, "/settings/", b.toString());
	}

	/** One NetFlow v5 packet with one record src -> dst (TCP 40000 -> 443). */
	static byte[] v5(String src, String dst) throws Exception {
		// A 24-byte v5 header plus one 48-byte flow record, in the big-endian order that
		// ByteBuffer uses by default.
		ByteBuffer b = ByteBuffer.allocate(24 + 48);
		// Header: version 5, count 1, system uptime 100000 ms, current Unix seconds, zero
		// nanoseconds, flow sequence 1, and a zero int for engine type, engine id and sampling.
		b.putShort((short) 5).putShort((short) 1).putInt(100000).putInt((int) (System.currentTimeMillis() / 1000)).putInt(0).putInt(1).putInt(0);
		b.put(InetAddress.getByName(src).getAddress()).put(InetAddress.getByName(dst).getAddress()).putInt(0);
		// Input interface 1, output 2, 3 packets, 300 bytes; first and last are uptime values, so
		// the flow ran from 1000 ms to 500 ms before the header's uptime of 100000.
		b.putShort((short) 1).putShort((short) 2).putInt(3).putInt(300).putInt(99000).putInt(99500);
		// Ports 40000 and 443 (the short cast of 40000 keeps its 16 bits), a pad byte, TCP flags
		// 0x18 and protocol 6.
		b.putShort((short) 40000).putShort((short) 443).put((byte) 0).put((byte) 0x18).put((byte) 6).put((byte) 0);
		// Source and destination AS 0, both masks 24 and the final pad; the buffer is then exactly
		// full.
		b.putShort((short) 0).putShort((short) 0).put((byte) 24).put((byte) 24).putShort((short) 0);
		return b.array();
	}

	/** A minimal SMTP server on loopback; the DATA text of the first mail goes to mail[0]. */
	static ServerSocket smtp(String[] mail) throws Exception {
		// Backlog 5; the accept loop runs on its own thread until the socket is closed, when
		// accept throws and isClosed ends the loop.
		ServerSocket ss = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
		Thread t = new Thread(() -> {
			while (!ss.isClosed()) {
				try (Socket s = ss.accept()) {
					BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
					OutputStream out = s.getOutputStream();
					out.write("220 sink\r\n".getBytes());
					// data is null while reading commands and a builder while reading message
					// text: DATA switches to text and gets 354, every other command gets 250.
					StringBuilder data = null;
					String line;
					while ((line = in.readLine()) != null && !line.toUpperCase().startsWith("QUIT")) {
						if (data == null) {
							boolean isData = line.toUpperCase().startsWith("DATA");
							data = isData ? new StringBuilder() : null;
							out.write((isData ? "354 go\r\n" : "250 ok\r\n").getBytes());
						} else if (line.equals(".")) {
							if (mail[0] == null) {
								mail[0] = data.toString();
							}
							data = null;
							out.write("250 ok\r\n".getBytes());
						} else {
							data.append(line).append('\n');
						}
					}
					out.write("221 bye\r\n".getBytes());
				} catch (Exception e) {
					// closed; the test fails on a missing mail
				}
			}
		});
		// A daemon thread, so an unclosed sink never keeps the test JVM running.
		t.setDaemon(true);
		t.start();
		return ss;
	}

	@Test
	public void blacklistedFlowGivesEventRowSyslogMailAndScriptRun() throws Exception {
		// One-element array so the SMTP thread can hand the message back to the test.
		String[] mail = new String[1];
		try (DatagramSocket syslog = new DatagramSocket(0, InetAddress.getLoopbackAddress()); ServerSocket smtp = smtp(mail)) {
			// Points syslog at the test socket and turns on syslog and mail for Black List Dst
			// events.
			action(ros, "action", "Save Report Settings", "syslogServer", "127.0.0.1:" + syslog.getLocalPort(), "syslogEnabledBlackListDst", "true",
					"mailEnabledBlackListDst", "true");
			action(ros, "action", "save mail settings", "mailEnabled", "true", "mailFrom", "ros@example.org", "mailTo", "ops@example.org", "mailTLS", "false",
					"mailServer", "127.0.0.1", "mailPort", "" + smtp.getLocalPort());
			action(ros, "action", "Save Local Blacklist", "display", "bad hosts", "entries", "10.9.9.9");
			assertTrue(ros.allBlacklists.containsKey(CROSUtils.inet_atob("10.9.9.9")));
			action(ros, "action", "addEventRunnerScript", "runnername", "on blacklist", "runnertrigger", "" + ROS.triggertypesByName.get("Black List Dst"), "runnerscript",
					"output.append(data.getString('eventname') + ' ' + data.getString('Eventer'));");

			// One 15 s deadline covers every wait in this test, not each wait on its own.
			long end = System.currentTimeMillis() + 15000;
			String got = syslog(syslog, "Black List Dst", new String[] { "8.8.8.8", "10.9.9.9" }, end);
			assertTrue("syslog datagram: " + got, got.startsWith("<189>{") && got.contains("\"eventname\":\"Black List Dst\"") && got.contains("bad hosts"));

			long rows = 0;
			while (rows == 0 && System.currentTimeMillis() < end) {
				Thread.sleep(200);
				// tableoid::regclass names the physical table holding each row, so the like
				// pattern (underscore escaped to match itself) counts only rows stored in a table
				// whose name starts with events_.
				rows = ros.databaseManager.getLongFromDB("select count(*)::bigint from events where eventtype=-12 and eventsrc='10.9.9.9' and category='bad hosts' and target='8.8.8.8' and tableoid::regclass::text like 'events\\_%'",
						new Object[] {}, 0);
			}
			assertTrue("row in events_<window>", rows > 0);
			// The message records whether the GeoIP file exists, so a failure shows whether it was
			// there.
			assertEquals("country of the target 8.8.8.8 (GeoLite2-City.mmdb present: " + new java.io.File("src/main/resourceLocation/prepos/GeoLite2-City.mmdb").isFile() + ")", "US",
					ros.databaseManager.getStringFromDB("select country_src from events where eventtype=-12 and target='8.8.8.8' limit 1", new Object[] {}, ""));

			while (mail[0] == null && System.currentTimeMillis() < end) {
				Thread.sleep(100);
			}
			assertTrue("mail: " + mail[0], mail[0] != null && mail[0].contains("Black List Dst") && mail[0].contains("ops@example.org"));

			String out = "";
			while (out.isEmpty() && System.currentTimeMillis() < end) {
				Thread.sleep(100);
				// Only outputs marked ended are read; the loop repeats until some script output
				// text appears or the deadline passes.
				for (ros.eventRunners.CEventRunnerScript sc : ros.getCustomer(0).eventRunnerManager.scripts.values()) {
					for (CEventOutput o : sc.scriptOutput.values()) {
						out += o.ended ? o.getText() : "";
					}
				}
			}
			assertTrue("script output: " + out, out.startsWith("Black List Dst 10.9.9.9"));

			// the per-minute device check: no flows for over five minutes gives Device Stops Sending Flows
			action(ros, "action", "Save Report Settings", "syslogEnabledDeviceStopsSendingFlows", "true");
			// Floors the time to its minute, for example 12:34:56.789 to 12:34:00.000; the second
			// doStats call is six minutes later, past the five-minute limit.
			long minute = System.currentTimeMillis() - System.currentTimeMillis() % 60000;
			ros.doStats(minute);
			ros.doStats(minute + 6 * 60000);
			// No flow is passed, so nothing is sent while waiting and only the datagram caused by
			// doStats can match.
			got = syslog(syslog, "Device Stops Sending Flows", null, end);
			assertTrue("device stop syslog: " + got, got.contains("\"Eventer\":\"127.0.0.1\""));
		}
	}

	@Test
	public void synScanEventRowCarriesTheCombinedCode() throws Exception {
		// portCountThreshold is static and shared by the class, so its old value is kept and
		// restored in finally even if processing throws.
		int threshold = ROS.portCountThreshold;
		ROS.portCountThreshold = 2;
		try {
			long now = System.currentTimeMillis();
			CDevice d = CAnalyticsTestSupport.device(ros, "127.0.0.1", now);
			// Three destination ports from one source exceed the threshold of 2.
			for (int port = 1; port <= 3; port++) {
				d.process(CAnalyticsTestSupport.flow(d, now, "10.8.8.1", 40000, "10.8.8.2", port, 2, now - 1000, 60));
			}
		} finally {
			ROS.portCountThreshold = threshold;
		}
		// Syn Src Port Sweep: base -100 plus -1 for the ports
		assertEquals(Long.valueOf(1), CAnalyticsTestSupport.poll(15000, () -> {
			// poll returns the first non-null count, so the assertion needs exactly one row at the
			// moment any appear.
			long n = CAnalyticsTestSupport.count(ros, "select count(*)::bigint from events where eventsrc='10.8.8.1' and eventtype=-101");
			return n > 0 ? n : null;
		}));
	}

	@Test
	public void newDeviceIsRaisedOnce() throws Exception {
		long started = ros.startTime;
		// Moves the recorded start 11 minutes back while the new device is created, then restores
		// it.
		ros.startTime -= 11 * 60000;
		try {
			CAnalyticsTestSupport.device(ros, "127.0.0.21", System.currentTimeMillis());
		} finally {
			ros.startTime = started;
		}
		String sql = "select count(*)::bigint from events where eventtype=-201 and eventsrc='127.0.0.21'";
		// Waits for the first row; after one more second the count must still be 1, so a second
		// raise fails the test.
		CAnalyticsTestSupport.poll(15000, () -> CAnalyticsTestSupport.count(ros, sql) > 0 ? true : null);
		Thread.sleep(1000);
		assertEquals(1L, CAnalyticsTestSupport.count(ros, sql));
	}

	@Test
	public void interfaceAlarmProfileAlarmsAndClears() throws Exception {
		try (DatagramSocket syslog = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
			long end = System.currentTimeMillis() + 15000;
			CDevice d = null;
			while ((d == null || !d.interfaces.containsKey(1)) && System.currentTimeMillis() < end) {
				sendFlow("10.3.3.3", "10.4.4.4");
				Thread.sleep(100);
				d = ros.getCustomer(0).getDevice("127.0.0.1");
			}
			CInterface iface = d.interfaces.get(1);
			action(ros, "action", "Save Report Settings", "syslogServer", "127.0.0.1:" + syslog.getLocalPort(), "syslogEnabledInterfaceUsageTriggered", "true",
					"syslogEnabledInterfaceUsageCleared", "true");
			action(ros, "action", "Add Interface Alarm Profile", "name", "busy");
			CInterfaceAlarmSetting ias = null;
			// The last profile named busy wins when several have that name.
			for (CInterfaceAlarmSetting a : ros.interfaceAlarmSettings.values()) {
				ias = a.name.equals("busy") ? a : ias;
			}
			// The test then sends two samples at 95 against value 80 before expecting the alarm
			// and one at 10 before expecting the clear, matching thresholds 2 and 1.
			action(ros, "action", "Save Interface Alarm Profile Settings", "interfaceAlertSetting", "" + ias.getId(), "latchAlarmThreshold", "2", "latchClearThreshold", "1",
					"latchAlarmValue", "80", "recipient", "noc@example.org");
			action(ros, "action", "Update Interface Alarm Profile Settings", "interfaceAlertSetting", "" + ias.getId(), "dif", "127.0.0.1_1");
			assertTrue(iface.interfaceAlarmSetting == ias && ias.latchAlarmThreshold == 2);
			// The recipient must also be saved in the settings column of the profile's row.
			assertTrue(ros.databaseManager.getStringFromDB("select settings from interfacealertsettings where id=?", new Object[] { ias.getId() }, "").contains("noc@example.org"));

			// utilisation samples as the SNMP poll hands them on (CDevice.saveSNMPInterfaceStats); flow
			// samples count only once an interface has had no SNMP sample for ten minutes
			iface.updateCapacity(ros.databaseManager, System.currentTimeMillis(), true, 95, 10);
			iface.updateCapacity(ros.databaseManager, System.currentTimeMillis(), true, 95, 10);
			// Uses the same 15 s deadline set before the device wait.
			String got = syslog(syslog, "Interface Usage Alert Triggered", null, end);
			assertTrue("alarm syslog: " + got, got.contains("\"recipient\":\"noc@example.org\"") && got.contains("\"pctin\":95"));
			iface.updateCapacity(ros.databaseManager, System.currentTimeMillis(), true, 10, 10);
			assertTrue(syslog(syslog, "Interface Usage Alert Cleared", null, end).contains("\"alarm\":\"busy\""));
		}
	}

	@Test
	public void subscribedBlacklistIsFetchedFromItsUrl() throws Exception {
		HttpServer http = HttpServer.create(new java.net.InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		http.createContext("/list.txt", x -> {
			// The feed holds a comment line, two addresses and one line that is no address; the
			// test expects exactly 2 entries.
			byte[] b = "# feed\n10.7.7.7\nnot an address\n10.7.7.8\n".getBytes();
			x.sendResponseHeaders(200, b.length);
			x.getResponseBody().write(b);
			x.close();
		});
		http.start();
		try {
			String url = "http://127.0.0.1:" + http.getAddress().getPort() + "/list.txt";
			action(ros, "action", "Subscribe Blacklist", "url", url, "display", "feed", "customerprovided", "true", "severity", "70");
			long end = System.currentTimeMillis() + 10000;
			// Waits on the last address of the feed, then checks the first one too.
			while (!ros.allBlacklists.containsKey(CROSUtils.inet_atob("10.7.7.8")) && System.currentTimeMillis() < end) {
				Thread.sleep(100);
			}
			assertTrue(ros.allBlacklists.containsKey(CROSUtils.inet_atob("10.7.7.7")));
			assertEquals("feed", ros.getBlacklistName(CROSUtils.inet_atob("10.7.7.8")).display);
			assertEquals(2, ros.subscriptedBlacklists.get(url).entries.size());
			assertEquals(70L, ros.databaseManager.getLongFromDB("select severity::bigint from blacklistsources where url=? and customerprovided", new Object[] { url }, 0));
		} finally {
			http.stop(0);
		}
	}

	/** A call-home server on loopback answering reply (what it is sent goes to sent), set as homeworldserver. */
	static HttpServer home(String reply, StringBuilder sent) throws Exception {
		// Every request body is appended to sent; the server is set as homeworldserver in
		// runningargs, which callers remove in finally.
		HttpServer home = HttpServer.create(new java.net.InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		home.createContext("/homeworldsubmit.cgi", x -> {
			sent.append(new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
			byte[] b = reply.getBytes();
			x.sendResponseHeaders(200, b.length);
			x.getResponseBody().write(b);
			x.close();
		});
		home.start();
		ros.runningargs.put("homeworldserver", "http://127.0.0.1:" + home.getAddress().getPort());
		return home;
	}

	@Test
	public void homeServedBlacklistIsTakenOnlyUnderAValidLicence() throws Exception {
		StringBuilder sent = new StringBuilder();
		HttpServer home = home("{\"blacklists\":[{\"url\":\"home:threats\",\"version\":7,\"severity\":90,\"listdata\":[" + CROSUtils.inet_atob("10.6.6.6") + "]}]}", sent);
		try {
			// an expired licence: the call home answers, its list is not taken
			ROS.license.expires = 1;
			// A change of getBlackListLastUpdate shows the call home was answered, which here
			// happens without the list being taken.
			long t0 = ros.getBlackListLastUpdate();
			action(ros, "action", "Subscribe Blacklist", "url", "home:threats", "display", "threats", "customerprovided", "false");
			long end = System.currentTimeMillis() + 10000;
			while (ros.getBlackListLastUpdate() == t0 && System.currentTimeMillis() < end) {
				Thread.sleep(100);
			}
			assertTrue("call home sent the subscription: " + sent, sent.toString().contains("home:threats"));
			assertTrue(ros.getBlackListLastUpdate() > t0);
			assertTrue(!ros.allBlacklists.containsKey(CROSUtils.inet_atob("10.6.6.6")));

			ROS.license.expires = 0;
			// Subscribing again with expires reset to 0 must now bring in the list; the wait
			// reuses the same deadline.
			action(ros, "action", "Subscribe Blacklist", "url", "home:threats", "display", "threats", "customerprovided", "false");
			while (!ros.allBlacklists.containsKey(CROSUtils.inet_atob("10.6.6.6")) && System.currentTimeMillis() < end) {
				Thread.sleep(100);
			}
			assertEquals(90, ros.getBlacklistName(CROSUtils.inet_atob("10.6.6.6")).severity);
		} finally {
			ros.runningargs.remove("homeworldserver");
			// ROS.license is static, so expires is reset for the other tests even on failure.
			ROS.license.expires = 0;
			home.stop(0);
		}
	}

	@Test
	public void autosubscribeTakesAListTheCallHomeOffers() throws Exception {
		HttpServer home = home("{\"blacklists\":[{\"url\":\"home:offered\",\"name\":\"offered\",\"version\":3,\"listdata\":[" + CROSUtils.inet_atob("10.5.5.5") + "]}]}",
				new StringBuilder());
		try {
			// saving the setting calls home at once
			action(ros, "action", "Save Blacklist Settings", "autosubscribeblacklist", "true");
			long end = System.currentTimeMillis() + 10000;
			while (!ros.allBlacklists.containsKey(CROSUtils.inet_atob("10.5.5.5")) && System.currentTimeMillis() < end) {
				Thread.sleep(100);
			}
			assertEquals("offered", ros.getBlacklistName(CROSUtils.inet_atob("10.5.5.5")).display);
			// Exactly one source row for the offered url, stored as not customer provided.
			assertEquals(1L, ros.databaseManager.getLongFromDB("select count(*)::bigint from blacklistsources where url='home:offered' and not customerprovided", new Object[] {}, 0));
		} finally {
			ros.runningargs.remove("homeworldserver");
			home.stop(0);
		}
	}
}
