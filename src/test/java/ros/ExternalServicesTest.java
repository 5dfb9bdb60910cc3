/*
 * Runs four jobs of one shared ROS server against local stub servers, each bound to port 0 so the
 * system picks the port. Every test saves a setting through a form post logged in as admin, drives
 * the job, and then asserts on both what the stub recorded and what the server stored. Each
 * finally block stops the stub's server. The NCIIMS and call-home tests also blank the setting
 * they saved, since the server started once in startServer serves every test.
 */
package ros;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;

import stubs.CEC2Stub;
import stubs.CGigastorStub;
import stubs.CHomeWorldStub;
import stubs.CNciimsStub;
import stubs.CStub;

/**
 * Jobs that talk to an outside service, each against its loopback stand-in from stubs/: the
 * NCIIMS identity service (logins through /rest/), a Gigastor trace server (tracefile through
 * /rest/, over HTTPS with a self-signed certificate), AWS EC2 (Add AWS Setting) and the call-home
 * server (Test Proxy Settings).
 */
public class ExternalServicesTest {

	/**
	 * Set once by startServer on database rostest_external and read by every test.
	 */
	static ROS ros;

	@BeforeClass
	public static void startServer() throws Exception {
		ros = CTestServer.start("rostest_external");
	}

	/**
	 * Builds an application/x-www-form-urlencoded body from alternating name and value arguments,
	 * each URL-encoded as UTF-8; for example form("a", "x y", "b", "1") gives a=x+y&b=1. Arguments
	 * must come in pairs, because an odd count makes kv[i + 1] throw
	 * ArrayIndexOutOfBoundsException.
	 */
	static String form(String... kv) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < kv.length; i += 2) {
			// The '&' is left out only while the builder is still empty, so the body never starts
			// with a separator.
			sb.append(sb.length() == 0 ? "" : "&").append(URLEncoder.encode(kv[i], StandardCharsets.UTF_8)).append('=').append(URLEncoder.encode(kv[i + 1], StandardCharsets.UTF_8));
		}
		return sb.toString();
	}

	/**
	 * Gives each stub its own fresh directory for the files it writes. deleteOnExit removes the
	 * directory at JVM exit only if it is empty by then.
	 */
	static File tempDir() throws Exception {
		File d = Files.createTempDirectory("stub").toFile();
		d.deleteOnExit();
		return d;
	}

	@Test
	public void nciimsLoginThroughRestGetsMappedGroups() throws Exception {
		// The bound port is read back from ims.server. Of the two groups in the account string,
		// only "Settings, Global" is expected in alice's permissions below, with its comma kept
		// inside one group.
		CNciimsStub ims = new CNciimsStub(0, "alice:s3cret:Settings, Global;Remote Only Group");
		try {
			String base = "http://127.0.0.1:" + ims.server.getAddress().getPort() + "/ims/";
			CTestServer.http(ros, "/", form("userName", "admin", "userPass", "admin", "action", "Save NCIIMS Settings", "nciims", base));
			// Saving through the web form sets the static ROS.nciims, and the logins below go
			// through it.
			assertEquals(base, ROS.nciims);

			// The same testadminuser request is sent with both passwords. Its success reply
			// carries the user's permissions.
			String api = form("jsonRequest", new JSONObject().put("type", "testadminuser").toString());
			// The credentials and jsonRequest travel in one form body. trim removes surrounding
			// whitespace before JSON parsing.
			JSONObject r = new JSONObject(CTestServer.http(ros, "/rest/", form("userName", "alice", "userPass", "s3cret") + "&" + api).trim());
			assertEquals("success", r.getString("returnCode"));
			assertEquals("[\"Settings, Global\"]", r.getJSONObject("user").getJSONArray("permissions").toString());

			// With a wrong password the reply carries errors=notLoggedIn instead of a user.
			r = new JSONObject(CTestServer.http(ros, "/rest/", form("userName", "alice", "userPass", "wrong") + "&" + api).trim());
			assertEquals("notLoggedIn", r.getString("errors"));
		} finally {
			// Blanks the NCIIMS URL before the stub stops, so later tests on the shared server do
			// not log in through its address.
			CTestServer.http(ros, "/", form("userName", "admin", "userPass", "admin", "action", "Save NCIIMS Settings", "nciims", ""));
			ims.server.stop(0);
		}
	}

	@Test
	public void gigastorTraceStreamsPcapToRestClient() throws Exception {
		// The stub serves HTTPS with a keystore written into a fresh temp directory, accepts
		// gsuser/gspass and offers instance inst1.
		CGigastorStub gs = new CGigastorStub(0, new File(tempDir(), "gs.p12"), "gsuser", "gspass", "inst1");
		try {
			String url = "https://127.0.0.1:" + gs.server.getAddress().getPort() + "/obs/api/v1";
			CTestServer.http(ros, "/", form("userName", "admin", "userPass", "admin", "action", "savenewgigastor", "gigastorURL", url, "gigastorDisplay", "GS",
					"gigastorUser", "gsuser", "gigastorPassword", "gspass"));
			// The save queries the stub at once: the instance list stored under the URL already
			// holds inst1 when the post returns.
			assertEquals("inst1", ros.gigastors.get(url).getInstances().getJSONObject(0).getString("id"));

			// A ten-minute window, because end minus start is 600000 ms.
			long start = 1700000000000L, end = 1700000600000L;
			JSONObject req = new JSONObject().put("type", "tracefile").put("srcadd", "10.0.0.1").put("dstport", "443").put("instanceid", "inst1")
					.put("starttime", "" + start).put("endtime", "" + end);
			// Sign-outs counted before the download, so the poll below can detect a new one.
			int signOuts = gs.signOuts.get();
			// Uses a raw connection instead of CTestServer.http, so the reply can be read as bytes
			// and its content type checked.
			HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + CTestServer.httpPort(ros) + "/rest/").openConnection();
			c.setRequestMethod("POST");
			c.setDoOutput(true);
			c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			try (OutputStream o = c.getOutputStream()) {
				o.write(form("userName", "admin", "userPass", "admin", "jsonRequest", req.toString()).getBytes(StandardCharsets.UTF_8));
			}
			// Reading the whole body makes the test wait until the server has relayed the complete
			// trace file.
			byte[] got = c.getInputStream().readAllBytes();
			// The stub records exactly one trace request, keyed by the file name it served.
			// gs.files holds that file's bytes.
			assertEquals(1, gs.traces.size());
			String name = gs.traces.keySet().iterator().next();
			assertArrayEquals(gs.files.get(name), got);
			assertEquals("application/vnd.tcpdump.pcap", c.getContentType());
			// the download's session is closed afterwards
			assertTrue(CAnalyticsTestSupport.poll(5000, () -> gs.signOuts.get() > signOuts ? true : null));

			JSONObject sent = gs.traces.get(name);
			assertEquals("src host 10.0.0.1 and dst port 443", sent.getString("filter"));
			assertEquals("inst1", sent.getString("instanceId"));
			assertEquals("pcap", sent.getString("traceFormat"));
			assertTrue(sent.getJSONObject("extractionTimeRange").toString(), sent.getJSONObject("extractionTimeRange").getLong("start") == start
					&& sent.getJSONObject("extractionTimeRange").getLong("end") == end);
		} finally {
			// Only the stub stops; the saved Gigastor entry stays on the shared server.
			gs.server.stop(0);
		}
	}

	@Test
	public void awsSettingFillsInstanceToIpFromEc2() throws Exception {
		// The EC2 stub answers for eu-west-1 with two instance-to-address pairs. It writes its
		// regions file and keystore into the temp directory.
		CEC2Stub ec2 = new CEC2Stub(0, tempDir(), "eu-west-1", "i-0aaa=10.20.0.5", "i-0bbb=10.20.0.6");
		try {
			// the JVM options of README "Stand-ins", set before the AWS SDK makes its first client
			System.setProperty("com.amazonaws.regions.RegionUtils.fileOverride", ec2.regions.getPath());
			// Makes the JVM trust the stub's keystore, opened with CStub.STOREPASS.
			System.setProperty("javax.net.ssl.trustStore", ec2.keystore.getPath());
			System.setProperty("javax.net.ssl.trustStorePassword", CStub.STOREPASS);
			CAnalyticsTestSupport.action(ros, "action", "Add AWS Setting", "awsAccessName", "stub", "awsAccessKey", "AKIASTUB", "awsAccessSecret", "secret",
					"awsRegion", "eu-west-1");
			// the hourly collection pass is due now rather than in an hour
			java.lang.reflect.Field last = ros.aws.CCloudConnectionManager.class.getDeclaredField("lastcollected");
			// setAccessible lets the test write the field whatever its access. A last-collected
			// time of zero makes the collection pass overdue.
			last.setAccessible(true);
			last.setLong(ros.awsmanager, 0L);
			// The address is bound as a numeric value built by ip(), and the count is cast to
			// bigint for the count helper.
			String sql = "select count(*)::bigint from cloudinstancetoip where instanceid=? and ip=?";
			// Polls for up to 15 s. The lambda returns null to keep waiting and true once exactly
			// one row pairs i-0bbb with its address.
			assertTrue(CAnalyticsTestSupport.poll(15000, () -> CAnalyticsTestSupport.count(ros, sql, "i-0bbb", new java.math.BigDecimal(CAnalyticsTestSupport.ip("10.20.0.6"))) == 1 ? true : null));
			// Once the second instance is seen, the first is checked once, without polling.
			assertEquals(1, CAnalyticsTestSupport.count(ros, sql, "i-0aaa", new java.math.BigDecimal(CAnalyticsTestSupport.ip("10.20.0.5"))));
		} finally {
			ec2.server.stop(0);
		}
	}

	@Test
	public void callHomeRefusalKeepsLicence() throws Exception {
		// The stub counts the calls it refuses in refused.
		CHomeWorldStub home = new CHomeWorldStub(0, null);
		// Kept to show that the refused call-home leaves the licence string unchanged.
		String licence = ROS.license.getLicenseString();
		try {
			CAnalyticsTestSupport.action(ros, "action", "Save Server Setting", "homeworldserver", "http://127.0.0.1:" + home.server.getAddress().getPort());
			// Makes the server call home to the stub address saved just before.
			CAnalyticsTestSupport.action(ros, "action", "Test Proxy Settings");
			assertTrue(home.refused.get() > 0);
			assertEquals(0, ROS.license.callHomeSuccess);
			// callhomeErrors doubles as the failure message and must contain the HTTP status 403.
			assertTrue(ros.callhomeErrors, ros.callhomeErrors.contains("403"));
			assertEquals(licence, ROS.license.getLicenseString());
		} finally {
			// Blanks homeworldserver again so the shared server no longer calls the stub.
			CAnalyticsTestSupport.action(ros, "action", "Save Server Setting", "homeworldserver", "");
			home.server.stop(0);
		}
	}
}
