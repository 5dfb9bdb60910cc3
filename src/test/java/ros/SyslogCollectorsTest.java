/*
 * Starts one server on database rostest_syslog, with resourceLocation set to a temp copy of
 * src/main/resourceLocation, so dropped files and parser changes touch only the copy. Setup
 * installs a FLOW parser through the same web actions a user posts. The receiver tests then send
 * lines over UDP, TCP, the JSON protocol or a dropped file, and assertFlow waits for the user,
 * address and device state that the parse produced. Other tests feed lines straight to
 * processSyslog. Every wait goes through await, which fails after ten seconds. Parsers installed
 * by one test stay for the rest, since all tests share customer 0.
 */
package ros;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Syslog and JSON collectors: UDP syslog, TCP syslog, JSON (VPC flow logs) over TCP, files dropped in
 * <resourceLocation>/syslogdata/, the syslog parser web actions and the "Syslog" event. One server
 * for the class, on loopback, with its own database and a temporary copy of the resourceLocation.
 */
public class SyslogCollectorsTest {

	/**
	 * Shared server, set once in start and used by every helper.
	 */
	static ROS ros;
	/**
	 * Customer 0 of the shared server, whose parsers, exceptions, users and devices the assertions
	 * read.
	 */
	static CCustomerData cd;
	/**
	 * Root of the temporary resource copy; stop deletes it.
	 */
	static Path res;

	/**
	 * Seven capture groups in order: source and destination address, source and destination port,
	 * protocol number, bytes and user. FLOW_FIELDS gives the field for group n at index n-1.
	 */
	static final String FLOW = "FLOW src=(\\S+) dst=(\\S+) sport=(\\d+) dport=(\\d+) proto=(\\d+) bytes=(\\d+) user=(\\S+)";
	static final String[] FLOW_FIELDS = { "syslog_srcip", "syslog_dstip", "syslog_srcport", "syslog_dstport", "syslog_protonum", "syslog_bytes", "syslog_user" };

	@BeforeClass
	public static void start() throws Exception {
		// Files.walk lists each directory before its contents, so every target directory exists
		// before its files are copied.
		res = Files.createTempDirectory("rostest_syslog");
		Path src = Paths.get("src/main/resourceLocation");
		try (Stream<Path> s = Files.walk(src)) {
			for (Path p : (Iterable<Path>) s::iterator) {
				// Resolving the relative path as a string maps each source path into the copy. The
				// root itself maps to res, which createDirectories accepts as already existing.
				Path t = res.resolve(src.relativize(p).toString());
				if (Files.isDirectory(p)) {
					Files.createDirectories(t);
				} else {
					Files.copy(p, t);
				}
			}
		}
		ros = CTestServer.start("rostest_syslog", "resourceLocation", res + "/");
		cd = ros.getCustomer(0);
		// one flow matcher for the receivers' tests, through the parser web actions
		installMatcher("FLOW src=10.0.0.1 dst=10.0.0.2 sport=1 dport=2 proto=6 bytes=3 user=x", FLOW, 0, FLOW_FIELDS);
	}

	@AfterClass
	public static void stop() throws Exception {
		// ros stays null if start failed before the server came up.
		if (ros != null) {
			ros.shutdown2(0);
		}
		try (Stream<Path> s = Files.walk(res)) {
			// Reverse order deletes children before their directories, because a directory must be
			// empty to be deleted.
			s.sorted(java.util.Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
		}
	}

	/**
	 * Checks ok every 20 ms until it holds. Once ten seconds have passed, it fails with a message
	 * naming what.
	 */
	static void await(String what, BooleanSupplier ok) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		while (!ok.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				fail("timed out: " + what);
			}
			Thread.sleep(20);
		}
	}

	/** A parser web action as the settings page posts it, logged in as admin. */
	static String web(String action, String... kv) throws Exception {
		// Every post starts with the admin login and the action name. In kv only the values are
		// URL-encoded, not the names.
		StringBuilder b = new StringBuilder("userName=admin&userPass=admin&action=" + URLEncoder.encode(action, "UTF-8"));
		for (int i = 0; i < kv.length; i += 2) {
			b.append('&').append(kv[i]).append('=').append(URLEncoder.encode(kv[i + 1], "UTF-8"));
		}
		// The space in the area name is written as %20 in the path.
		return CTestServer.http(ros, "/settings/menu/Syslog%20Parsers/", b.toString());
	}

	/**
	 * As a user does it: the unmatched line shows in the exceptions, a pattern is made from it, edited
	 * (pattern, type, group n -> field) and added to the default parsers. Returns the parser id.
	 */
	static int installMatcher(String line, String pattern, int type, String... fields) throws Exception {
		// Clearing first makes this line the only exception, so index 0 below refers to it.
		web("Syslog Remove All Exceptions");
		cd.processSyslog(0, System.currentTimeMillis(), CROSUtils.inet_atob("127.0.0.1"), 514, null, "127.0.0.1:" + line);
		await("exception for " + line, () -> cd.syslogExceptions.size() == 1);
		assertTrue(cd.syslogExceptions.get(0).exception.endsWith(line));
		web("New Pattern From Exceptions", "id", "0");
		// The new matcher is identified by test data ending in the line; the lookup gives null if
		// no pattern was made.
		CSyslogMatcher m = cd.getAllParserRules().getMatchers().stream().filter(x -> x.testdata.endsWith(line)).findFirst().orElse(null);
		assertNotNull("pattern made from the exception", m);
		// Eight slots hold the four fixed name and value pairs, then two per field: three fields
		// give 14 entries.
		String[] kv = new String[8 + 2 * fields.length];
		kv[0] = "syslogeditid";
		kv[1] = "" + m.id;
		kv[2] = "syslogPatternName";
		kv[3] = "p" + m.id;
		kv[4] = "syslogPattern";
		kv[5] = pattern;
		kv[6] = "syslogPatternType";
		kv[7] = "" + type;
		for (int i = 0; i < fields.length; i++) {
			// Field names are numbered from 1: fields[0] becomes syslog_field_1.
			kv[8 + 2 * i] = "syslog_field_" + (i + 1);
			kv[9 + 2 * i] = fields[i];
		}
		web("Syslog Save Pattern", kv);
		// Puts the saved parser among the default parsers; the next line checks that it is there.
		web("Add Default Syslog Parser", "parserid", "" + m.id);
		assertNotNull("default parser " + m.id, cd.getDefaultParserRules().getMatcher(m.id));
		return m.id;
	}

	/**
	 * Returns the user last seen on the address, or null if there is none.
	 */
	static String userOf(String ip) {
		CUserToIP u = cd.getUsersToIP().get(CROSUtils.inet_atob(ip));
		return u == null ? null : u.seenuser.user;
	}

	static CDevice device(String ip) {
		return cd.devices.get(CROSUtils.inet_atob(ip));
	}

	/** A matched line is a flow (and its mirror) on the sending device: user to source IP, both IPs seen. */
	static void assertFlow(String deviceIP, String src, String dst, String user) throws Exception {
		// The stored user is the name followed by "___"; the UDP test sends Alice and waits for
		// alice___.
		await("user " + user + " on " + src, () -> (user + "___").equals(userOf(src)));
		// The destination address must now be known to the customer's address data.
		assertNotNull(cd.getIPAddress(dst));
		CDevice d = device(deviceIP);
		assertNotNull("device " + deviceIP, d);
		assertTrue(d.syslog);
		// firstFlow stays 0 until a flow has been stored for the device.
		await("flow stored on " + deviceIP, () -> d.firstFlow != 0);
	}

	@Test
	public void udpSyslogLineBecomesFlow() throws Exception {
		int port;
		try (DatagramSocket s = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
			port = s.getLocalPort();
		}
		ros.addPortSettings("127.0.0.1:" + port, "Syslog", "{}", 0, null, false);
		ros.servers.CServerBase sb = ros.servers.get(ROS.serverKey("127.0.0.1:" + port, "Syslog"));
		try (DatagramSocket s = new DatagramSocket(new InetSocketAddress("127.0.0.2", 0))) {
			byte[] b = "<134>fw FLOW src=10.3.0.1 dst=10.3.0.2 sport=40000 dport=443 proto=6 bytes=1500 user=Alice".getBytes(StandardCharsets.UTF_8);
			// until the receiver's socket is bound
			for (int i = 0; i < 100 && sb.packets == 0; i++) {
				s.send(new DatagramPacket(b, b.length, InetAddress.getLoopbackAddress(), port));
				Thread.sleep(50);
			}
		}
		assertFlow("127.0.0.2", "10.3.0.1", "10.3.0.2", "alice");
	}

	@Test
	public void tcpSyslogLinesBecomeFlows() throws Exception {
		int port = CTestServer.freePort();
		ros.addPortSettings("127.0.0.1:" + port, "Syslog TCP", "{}", 0, null, false);
		// Both lines go over one connection, separated by newlines, and each must become its own
		// flow.
		try (Socket s = connect(port, "127.0.0.3")) {
			OutputStream o = s.getOutputStream();
			o.write(("<134>fw FLOW src=10.4.0.1 dst=10.4.0.2 sport=40000 dport=22 proto=6 bytes=700 user=bob\n"
					+ "<134>fw FLOW src=10.4.0.3 dst=10.4.0.4 sport=40001 dport=22 proto=6 bytes=700 user=carol\n").getBytes(StandardCharsets.UTF_8));
		}
		assertFlow("127.0.0.3", "10.4.0.1", "10.4.0.2", "bob");
		assertFlow("127.0.0.3", "10.4.0.3", "10.4.0.4", "carol");
	}

	/**
	 * Connects from the address from, retrying a refused connection every 20 ms while the receiver
	 * binds. After ten seconds the last refusal is rethrown.
	 */
	static Socket connect(int port, String from) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			try {
				return new Socket(InetAddress.getLoopbackAddress(), port, InetAddress.getByName(from), 0);
			} catch (java.net.ConnectException e) {
				if (System.currentTimeMillis() > end) {
					throw e;
				}
				Thread.sleep(20);
			}
		}
	}

	@Test
	public void jsonVpcFlowLogsBecomeFlows() throws Exception {
		int port = CTestServer.freePort();
		ros.addPortSettings("127.0.0.1:" + port, "JSON", "{}", 0, null, false);
		// VPC records carry Unix seconds, so the milliseconds are divided by 1000.
		long t = System.currentTimeMillis() / 1000;
		try (Socket s = connect(port, "127.0.0.4")) {
			BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
			// The receiver greets each connection with this line before reading anything.
			assertEquals("Anuview FlowSec 1", in.readLine());
			OutputStream o = s.getOutputStream();
			// a NODATA record has no addresses or counts and does not cost the records after it
			o.write(("{\"sourceName\":\"vpc-a\",\"logEvents\":[\n"
					+ "{\"message\":\"2 123 eni-1 - - - - - - - " + (t - 60) + " " + t + " - NODATA\"},\n"
					+ "{\"message\":\"2 123 eni-1 172.31.9.104 66.228.42.59 53058 123 17 1 76 " + (t - 60) + " " + t + " ACCEPT OK\"},\n"
					+ "{\"message\":\"2 123 eni-1 60.210.141.213 172.31.9.104 55577 23 6 1 40 " + (t - 30) + " " + t + " REJECT OK\"},\n"
					+ "{\"message\":\"3 123 eni-1 1.1.1.1 2.2.2.2 1 2 6 1 40 " + t + " " + t + " ACCEPT OK\"}]}\n\n").getBytes(StandardCharsets.UTF_8));
			o.flush();
			// After the empty line the server closes the connection, so readLine returns null.
			assertNull("closed after the empty line", in.readLine());
		}
		// Of the four records, only the two version 2 records with addresses count, giving
		// totalFlows 2: the NODATA record has none, and the version 3 record is not counted.
		await("device 127.0.0.4", () -> device("127.0.0.4") != null && device("127.0.0.4").totalFlows == 2);
		CDevice d = device("127.0.0.4");
		// The device takes its name from sourceName. REJECT, from the third record, is kept among
		// the firewall event codes.
		assertEquals("vpc-a", d.name);
		assertTrue(cd.getFwEventCodes().containsValue("REJECT"));
	}

	@Test
	public void syslogDataFileIsParsedAndDeleted() throws Exception {
		// A file written here is picked up by the server, and its lines count as coming from
		// device 127.0.0.1.
		Path f = res.resolve("syslogdata").resolve("upload.log");
		Files.write(f, ("<134>fw FLOW src=10.7.0.1 dst=10.7.0.2 sport=5000 dport=53 proto=17 bytes=90 user=dave\n").getBytes(StandardCharsets.UTF_8));
		assertFlow("127.0.0.1", "10.7.0.1", "10.7.0.2", "dave");
		// Any listing error counts as not deleted yet, so the wait goes on.
		await("file deleted", () -> {
			try (Stream<Path> s = Files.list(res.resolve("syslogdata"))) {
				return s.count() == 0;
			} catch (Exception e) {
				return false;
			}
		});
	}
	/**
	 * Reads one value as a string, with null as the default when the query yields nothing.
	 */
	static String db(String sql, Object... args) {
		return ros.databaseManager.getStringFromDB(sql, args, null);
	}

	@Test
	public void parserWebActionsMakeSaveAndRemoveAUserPattern() throws Exception {
		// Type 1, with group 1 as the user and group 2 as the address.
		int id = installMatcher("LOGIN user=eve ip=10.8.0.5", "LOGIN user=(\\S+) ip=(\\S+)", 1, "syslog_user", "syslog_ip");
		// saved with its fields, tried against the test data, and ranked last among the defaults
		assertEquals("LOGIN user=(\\S+) ip=(\\S+)", db("select pattern from syslogprocessors where id=? and type=1", id));
		assertTrue(db("select fieldsjsa from syslogprocessors where id=?", id).contains("syslog_ip"));
		assertEquals("eve", cd.getAllParserRules().getMatcher(id).matchResults.get(1));
		// With n default parsers the last rank is n-1; for example, four defaults give this parser
		// rank 3.
		assertEquals("" + (cd.getDefaultParserRules().getMatchers().size() - 1), db("select rank::text from syslogprocessorsdefault where id=?", id));

		// Unlike the FLOW line in the UDP test, this one keeps the user's case: Eve is stored as
		// Eve___.
		cd.processSyslog(0, System.currentTimeMillis(), CROSUtils.inet_atob("127.0.0.1"), 514, null, "127.0.0.1:<38>sshd LOGIN user=Eve ip=10.8.0.6");
		await("user to ip", () -> "Eve___".equals(userOf("10.8.0.6")));
		// Only the LOGIN line from installMatcher is an exception; the matched line added none.
		assertEquals("matched lines are no exceptions", 1, cd.syslogExceptions.size());

		// Removes the parser from both tables, so the next LOGIN line is unmatched and becomes the
		// second exception.
		web("Remove Syslog Parser From All Usage", "parserid", "" + id);
		assertNull(db("select id::text from syslogprocessors where id=?", id));
		assertNull(db("select id::text from syslogprocessorsdefault where id=?", id));
		cd.processSyslog(0, System.currentTimeMillis(), CROSUtils.inet_atob("127.0.0.1"), 514, null, "127.0.0.1:<38>sshd LOGIN user=gus ip=10.8.0.7");
		await("unmatched again", () -> cd.syslogExceptions.size() == 2);
		assertNull(userOf("10.8.0.7"));
	}

	@Test
	public void eventPatternTriggersSyslogEventScripts() throws Exception {
		// A fresh id, so the script cannot collide with one already stored.
		int sid = ros.databaseManager.getNewUniqueID();
		// The script stores field_1 of the event's second fields entry under disk in its
		// scriptMemory. The last argument binds the script to the Syslog trigger.
		cd.eventRunnerManager.addScript(sid, "on syslog", "", "scriptMemory.put('disk', data.getJSONArray('fields').getJSONObject(1).getString('field_1'));", true, "admin",
				System.currentTimeMillis(), ROS.triggertypesByName.get("Syslog"));
		// Type 2 with no field names; the single group still reaches the script as field_1.
		installMatcher("ALERT disk=sda1 full", "ALERT disk=(\\S+) full", 2);
		cd.processSyslog(0, System.currentTimeMillis(), CROSUtils.inet_atob("127.0.0.1"), 514, null, "127.0.0.1:<10>kernel ALERT disk=sdb2 full");
		// The script's memory map, read while processSyslog's event reaches the script.
		HashMap mem = cd.eventRunnerManager.scripts.get(sid).scriptMemory;
		await("script ran on the Syslog event", () -> "sdb2".equals(mem.get("disk")));
	}

	/** Default parsers are tried in rank order, first hit wins; promote/demote reorder, ranks are kept. */
	@Test
	public void firstDefaultParserWinsInRankOrder() throws Exception {
		// a takes the first token as the address and the last as the user. b's pattern also
		// matches ORDER lines, because the B is optional, but it takes the middle token as the
		// address.
		int a = installMatcher("ORDER 10.9.0.1 10.9.0.2 x", "ORDER (\\S+) \\S+ (\\S+)", 1, "syslog_ip", "syslog_user");
		int b = installMatcher("ORDERB 10.9.0.3 10.9.0.4 y", "ORDERB? \\S+ (\\S+) (\\S+)", 1, "syslog_ip", "syslog_user");
		send("ORDER 10.9.1.1 10.9.1.2 u1");
		await("a wins", () -> "u1___".equals(userOf("10.9.1.1")));
		assertNull(userOf("10.9.1.2"));

		web("Promote Default Syslog Parser", "parserid", "" + b);
		send("ORDER 10.9.2.1 10.9.2.2 u2");
		await("b wins", () -> "u2___".equals(userOf("10.9.2.2")));
		assertNull(userOf("10.9.2.1"));

		// the order comes back from the ranks saved in the database
		String order = ids();
		assertTrue(order, order.contains(b + "," + a));
		// Reloading from the database must give the same order as the one held in memory.
		cd.loadAllParserRules();
		assertEquals(order, ids());

		// Demoting b puts it back after a, so the first token gets the user again.
		web("Demote Default Syslog Parser", "parserid", "" + b);
		send("ORDER 10.9.3.1 10.9.3.2 u3");
		await("a wins again", () -> "u3___".equals(userOf("10.9.3.1")));
		assertNull(userOf("10.9.3.2"));
	}

	/**
	 * Feeds one line straight to processSyslog with the same fixed arguments installMatcher uses.
	 */
	static void send(String line) {
		cd.processSyslog(0, System.currentTimeMillis(), CROSUtils.inet_atob("127.0.0.1"), 514, null, "127.0.0.1:" + line);
	}

	/**
	 * Lists the default parser ids in their current order, each followed by a comma, so a sequence
	 * such as "b,a" can be found with contains.
	 */
	static String ids() {
		StringBuilder b = new StringBuilder();
		for (CSyslogMatcherUser m : cd.getDefaultParserRules().getMatchers()) {
			b.append(m.id).append(',');
		}
		return b.toString();
	}
}
