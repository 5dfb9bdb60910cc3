package ros;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

/**
 * Jobs that talk to an outside HTTP service, each against a loopback stub started here: the
 * NCIIMS identity service (logins through /rest/) and a Gigastor trace server (tracefile through
 * /rest/, over HTTPS with a self-signed certificate).
 */
public class ExternalServicesTest {

	static ROS ros;

	@BeforeClass
	public static void startServer() throws Exception {
		ros = CTestServer.start("rostest_external");
	}

	static String form(String... kv) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < kv.length; i += 2) {
			sb.append(sb.length() == 0 ? "" : "&").append(URLEncoder.encode(kv[i], StandardCharsets.UTF_8)).append('=').append(URLEncoder.encode(kv[i + 1], StandardCharsets.UTF_8));
		}
		return sb.toString();
	}

	static void reply(HttpExchange ex, int code, String type, byte[] body) throws java.io.IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, body.length);
		try (OutputStream o = ex.getResponseBody()) {
			o.write(body);
		}
	}

	static void json(HttpExchange ex, int code, JSONObject body) throws java.io.IOException {
		reply(ex, code, "application/json", body.toString().getBytes(StandardCharsets.UTF_8));
	}

	static JSONObject body(HttpExchange ex) throws java.io.IOException {
		String s = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		return s.isEmpty() ? new JSONObject() : new JSONObject(s);
	}

	@Test
	public void nciimsLoginThroughRestGetsMappedGroups() throws Exception {
		HttpServer ims = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		ims.createContext("/ims/v2/login", ex -> {
			JSONObject in = body(ex);
			if ("POST".equals(ex.getRequestMethod()) && "alice".equals(in.optString("username")) && "s3cret".equals(in.optString("password"))) {
				json(ex, 200, new JSONObject().put("success", new JSONObject().put("token", "token-alice")));
			} else {
				json(ex, 401, new JSONObject().put("error", "invalid credentials"));
			}
		});
		ims.createContext("/ims/v2/users/me", ex -> {
			if ("token-alice".equals(ex.getRequestHeaders().getFirst("Authorization"))) {
				JSONArray groups = new JSONArray().put(new JSONObject().put("name", "Settings, Global").put("description", "admins"))
						.put(new JSONObject().put("name", "Remote Only Group").put("description", "not known here"));
				json(ex, 200, new JSONObject().put("success", new JSONObject().put("groups", groups)));
			} else {
				json(ex, 401, new JSONObject().put("error", "bad token"));
			}
		});
		ims.start();
		try {
			String base = "http://127.0.0.1:" + ims.getAddress().getPort() + "/ims/";
			CTestServer.http(ros, "/", form("userName", "admin", "userPass", "admin", "action", "Save NCIIMS Settings", "nciims", base));
			assertEquals(base, ROS.nciims);

			String api = form("jsonRequest", new JSONObject().put("type", "testadminuser").toString());
			JSONObject r = new JSONObject(CTestServer.http(ros, "/rest/", form("userName", "alice", "userPass", "s3cret") + "&" + api).trim());
			assertEquals("success", r.getString("returnCode"));
			assertEquals("[\"Settings, Global\"]", r.getJSONObject("user").getJSONArray("permissions").toString());

			r = new JSONObject(CTestServer.http(ros, "/rest/", form("userName", "alice", "userPass", "wrong") + "&" + api).trim());
			assertEquals("notLoggedIn", r.getString("errors"));
		} finally {
			CTestServer.http(ros, "/", form("userName", "admin", "userPass", "admin", "action", "Save NCIIMS Settings", "nciims", ""));
			ims.stop(0);
		}
	}

	// a self-signed server context from a keystore made with the JDK's keytool
	static SSLContext selfSigned() throws Exception {
		File ks = File.createTempFile("stub", ".p12");
		ks.delete();
		ks.deleteOnExit();
		Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", "stub", "-keyalg", "RSA", "-keysize", "2048",
				"-dname", "CN=127.0.0.1", "-validity", "2", "-storetype", "PKCS12", "-keystore", ks.getPath(), "-storepass", "stubpass", "-keypass", "stubpass")
				.redirectErrorStream(true).start();
		p.getInputStream().readAllBytes();
		assertEquals(0, p.waitFor());
		KeyStore k = KeyStore.getInstance("PKCS12");
		try (FileInputStream in = new FileInputStream(ks)) {
			k.load(in, "stubpass".toCharArray());
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(k, "stubpass".toCharArray());
		SSLContext sc = SSLContext.getInstance("TLS");
		sc.init(kmf.getKeyManagers(), null, null);
		return sc;
	}

	@Test
	public void gigastorTraceStreamsPcapToRestClient() throws Exception {
		byte[] pcap = new byte[300];
		for (int i = 0; i < pcap.length; i++) {
			pcap[i] = (byte) (i * 7);
		}
		pcap[0] = (byte) 0xd4; pcap[1] = (byte) 0xc3; pcap[2] = (byte) 0xb2; pcap[3] = (byte) 0xa1;
		Map<String, JSONObject> traces = new ConcurrentHashMap<>(); // trace file name -> request
		Map<String, Boolean> sessions = new ConcurrentHashMap<>();
		CountDownLatch logout = new CountDownLatch(1);

		HttpsServer gs = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		gs.setHttpsConfigurator(new HttpsConfigurator(selfSigned()));
		gs.createContext("/obs/api/v1/session", ex -> {
			JSONObject in = body(ex);
			String cookie = ex.getRequestHeaders().getFirst("Cookie");
			if (ex.getRequestURI().getPath().endsWith("/session/me") && "DELETE".equals(ex.getRequestMethod())) {
				if (cookie != null) {
					sessions.remove(cookie.replace("SessionAnalyzerId=", ""));
				}
				logout.countDown();
				json(ex, 200, new JSONObject());
			} else if ("gsuser".equals(in.optString("username")) && "gspass".equals(in.optString("password"))) {
				String id = java.util.UUID.randomUUID().toString();
				sessions.put(id, true);
				ex.getResponseHeaders().add("Set-Cookie", "SessionAnalyzerId=" + id + "; Path=/; HttpOnly");
				json(ex, 200, new JSONObject().put("data", new JSONObject().put("session", new JSONObject().put("authenticated", true))));
			} else {
				json(ex, 401, new JSONObject().put("data", new JSONObject().put("session", new JSONObject().put("authenticated", false))));
			}
		});
		gs.createContext("/obs/api/v1/instances", ex -> json(ex, 200, new JSONObject().put("data", new JSONObject().put("instances", new JSONArray().put(new JSONObject().put("id", "inst1"))))));
		gs.createContext("/obs/api/v1/gs/traces", ex -> {
			String cookie = ex.getRequestHeaders().getFirst("Cookie");
			JSONObject in = body(ex);
			if (cookie == null || !sessions.containsKey(cookie.replace("SessionAnalyzerId=", ""))) {
				json(ex, 401, new JSONObject());
				return;
			}
			traces.put(in.getString("traceFileName"), in);
			json(ex, 200, new JSONObject().put("data", new JSONObject().put("traceFileName", in.getString("traceFileName"))));
		});
		gs.createContext("/tempStorage/", ex -> {
			String cookie = ex.getRequestHeaders().getFirst("Cookie");
			String name = ex.getRequestURI().getPath().substring("/tempStorage/".length());
			if (cookie == null || !sessions.containsKey(cookie.replace("SessionAnalyzerId=", "")) || !traces.containsKey(name)) {
				reply(ex, 404, "text/plain", "no such trace".getBytes(StandardCharsets.UTF_8));
				return;
			}
			reply(ex, 200, "application/vnd.tcpdump.pcap", pcap);
		});
		gs.start();
		try {
			String url = "https://127.0.0.1:" + gs.getAddress().getPort() + "/obs/api/v1";
			CTestServer.http(ros, "/", form("userName", "admin", "userPass", "admin", "action", "savenewgigastor", "gigastorURL", url, "gigastorDisplay", "GS",
					"gigastorUser", "gsuser", "gigastorPassword", "gspass"));
			assertEquals("inst1", ros.gigastors.get(url).getInstances().getJSONObject(0).getString("id"));

			long start = 1700000000000L, end = 1700000600000L;
			JSONObject req = new JSONObject().put("type", "tracefile").put("srcadd", "10.0.0.1").put("dstport", "443").put("instanceid", "inst1")
					.put("starttime", "" + start).put("endtime", "" + end);
			HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + CTestServer.httpPort(ros) + "/rest/").openConnection();
			c.setRequestMethod("POST");
			c.setDoOutput(true);
			c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			try (OutputStream o = c.getOutputStream()) {
				o.write(form("userName", "admin", "userPass", "admin", "jsonRequest", req.toString()).getBytes(StandardCharsets.UTF_8));
			}
			byte[] got = c.getInputStream().readAllBytes();
			assertArrayEquals(pcap, got);
			assertEquals("application/vnd.tcpdump.pcap", c.getContentType());
			// the download's session is closed afterwards
			assertTrue(logout.await(5, TimeUnit.SECONDS));

			assertEquals(1, traces.size());
			JSONObject sent = traces.values().iterator().next();
			assertEquals("src host 10.0.0.1 and dst port 443", sent.getString("filter"));
			assertEquals("inst1", sent.getString("instanceId"));
			assertEquals("pcap", sent.getString("traceFormat"));
			assertTrue(sent.getJSONObject("extractionTimeRange").toString(), sent.getJSONObject("extractionTimeRange").getLong("start") == start
					&& sent.getJSONObject("extractionTimeRange").getLong("end") == end);
		} finally {
			gs.stop(0);
		}
	}
}
