package ros;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.URLEncoder;

import org.json.JSONObject;
import org.junit.Test;

/**
 * The start as the README runs it, in-process, against PostgreSQL on 127.0.0.1 (database
 * rostest_rosstart, dropped first): HTTP login on /rest/, a receiver kept in the database, a running
 * param kept for the next start, and shutdown2.
 */
public class ROSStartTest {

	/**
	 * The form body /rest/ takes: the login, plus a JSON request of type "user", with each value
	 * URL-encoded.
	 */
	private static String login(String user, String pass) throws Exception {
		return "userName=" + URLEncoder.encode(user, "UTF-8") + "&userPass=" + URLEncoder.encode(pass, "UTF-8") + "&jsonRequest="
				+ URLEncoder.encode("{\"type\":\"user\"}", "UTF-8");
	}

	@Test
	public void startsServesLoginAndStops() throws Exception {
		ROS ros = CTestServer.start("rostest_rosstart");
		try {
			assertFalse(ros.loading);
			assertNotNull(ros.getCustomer(0));
			// This is an identity check: customer 0 is the very object held in ROS.customerData.
			assertTrue(ROS.customerData == ros.getCustomer(0));

			JSONObject ok = new JSONObject(CTestServer.http(ros, "/rest/", login("admin", "admin")));
			assertEquals("success", ok.getString("returnCode"));
			assertEquals("admin", ok.getJSONObject("user").getString("userid"));
			JSONObject refused = new JSONObject(CTestServer.http(ros, "/rest/", login("admin", "wrong")));
			assertEquals("notLoggedIn", refused.getString("errors"));

			// a receiver is saved and bound; removing it frees the port and the row
			int udp;
			// Binding port 0 yields a free UDP port number. The socket is closed at once so the
			// receiver can bind that port.
			try (DatagramSocket s = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
				udp = s.getLocalPort();
			}
			String port = "127.0.0.1:" + udp;
			ros.addPortSettings(port, "Netflow/IPFix/JFlow/Sflow", "{}", 0, null, false);
			assertEquals(1L, ros.databaseManager.getLongFromDB("select count(*)::bigint from receivers where port=? and running", new Object[] { port }, 0));
			// the receiver counts a datagram sent to it
			ros.servers.CServerBase sb = ros.servers.get(ROS.serverKey(port, "Netflow/IPFix/JFlow/Sflow"));
			try (DatagramSocket s = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
				// The receiver may not be bound yet, so datagrams are resent until one is counted:
				// up to 50 tries, 100 ms apart, about 5 s.
				for (int i = 0; i < 50 && sb.packets == 0; i++) {
					s.send(new java.net.DatagramPacket(new byte[] { 0, 99 }, 2, InetAddress.getLoopbackAddress(), udp));
					Thread.sleep(100);
				}
			}
			assertTrue("receiver got a packet", sb.packets > 0);
			ros.removePortSettings(port, "Netflow/IPFix/JFlow/Sflow", null, false);
			assertEquals(0L, ros.databaseManager.getLongFromDB("select count(*)::bigint from receivers where port=?", new Object[] { port }, -1));
			// Binding the same port again succeeds only if removePortSettings released it.
			// Otherwise this throws.
			new DatagramSocket(udp, InetAddress.getLoopbackAddress()).close();

			// a running param is applied and kept in serverparams
			ros.addRunningParam("monitorDiskSpace", "7", false);
			assertEquals(7, ros.monitorDiskSpace);
			// Running params are kept under the key "runningarg." followed by the param name.
			assertEquals("7", ros.databaseManager.getStringFromDB("select value from serverparams where key=?", new Object[] { "runningarg.monitorDiskSpace" }, ""));
		} finally {
			ros.shutdown2(0);
		}
		// shutdown2 clears the static keepRunning flag. It is set back at the end so later tests
		// in the same JVM start normally.
		assertFalse(ROS.keepRunning);
		try {
			// A refused connection is the expected result here.
			CTestServer.http(ros, "/rest/", login("admin", "admin"));
			fail("web server still answers after shutdown2");
		} catch (java.net.ConnectException expected) {
			// stopped
		}
		ROS.keepRunning = true;
	}
}
