package ros;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;

/**
 * Test support: starts ROS in-process as main does, on loopback ports, against its own fresh
 * database on this machine's PostgreSQL; plain HTTP calls to it.
 */
public class CTestServer {

	public static int freePort() throws Exception {
		// The socket only learns a free port; it is closed before ROS binds it.
		try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			return s.getLocalPort();
		}
	}

	public static void dropDatabase(String dbname) throws Exception {
		try (Connection c = DriverManager.getConnection("jdbc:postgresql://127.0.0.1:5432/postgres", "postgres", ""); Statement st = c.createStatement()) {
			// with (force) ends sessions still connected to the database, which would otherwise
			// make the drop fail.
			st.execute("drop database if exists " + dbname + " with (force)");
		}
	}

	/** A server started on a fresh database; args are more running args as key, value pairs. */
	public static ROS start(String dbname, String... args) throws Exception {
		dropDatabase(dbname);
		return startOn(dbname, args);
	}

	/** A server started on the database as it stands; its HTTP port is runningargs "httpport" after the colon. */
	public static ROS startOn(String dbname, String... args) throws Exception {
		ROS ros = new ROS();
		ros.runningargs.put("resourceLocation", "src/main/resourceLocation/");
		// httpport is host:port while httpsport is a bare port; httpPort reads what follows the
		// colon.
		ros.runningargs.put("httpport", "127.0.0.1:" + freePort());
		ros.runningargs.put("httpsport", "" + freePort());
		ros.runningargs.put("dbname", dbname);
		// The pairs are put after the defaults, so they override them; an unpaired last argument
		// is ignored.
		for (int i = 0; i + 1 < args.length; i += 2) {
			ros.runningargs.put(args[i], args[i + 1]);
		}
		ros.start();
		return ros;
	}

	public static int httpPort(ROS ros) {
		String p = ros.runningargs.get("httpport");
		return Integer.parseInt(p.substring(p.indexOf(':') + 1));
	}

	/** POST of a form body (or GET when body is null) to path; the answer's text, also for error codes. */
	public static String http(ROS ros, String path, String body) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + httpPort(ros) + path).openConnection();
		if (body != null) {
			c.setRequestMethod("POST");
			c.setDoOutput(true);
			c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			try (OutputStream o = c.getOutputStream()) {
				o.write(body.getBytes(StandardCharsets.UTF_8));
			}
		}
		// getResponseCode sends the request. For codes of 400 and up getInputStream throws, so the
		// error stream is read instead; it may be null when there is no body.
		InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream();
		try (InputStream i = in) {
			return i == null ? "" : new String(i.readAllBytes(), StandardCharsets.UTF_8);
		}
	}
}
