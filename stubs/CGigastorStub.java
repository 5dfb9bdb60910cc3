package stubs;

import java.io.File;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsServer;

/**
 * Stands in for a Gigastor appliance (trace server; web action "savenewgigastor", its URL
 * https://127.0.0.1:PORT/obs/api/v1; ros.servers.CGigastor), HTTPS with a self-signed certificate on
 * a loopback port. One user, a session cookie SessionAnalyzerId: POST …/session, DELETE …/session/me,
 * GET …/instances, GET …/jobs, POST …/gs/traces (filter, time range, file name), and
 * GET /tempStorage/<file>, the pcap it wrote for that trace request.
 */
public class CGigastorStub {

	public final HttpsServer server;
	final String user, password;
	final JSONArray instances = new JSONArray();
	final Map<String, Boolean> sessions = new ConcurrentHashMap<>();
	/** trace file name -> the trace request, and the pcap written from it */
	public final Map<String, JSONObject> traces = new ConcurrentHashMap<>();
	public final Map<String, byte[]> files = new ConcurrentHashMap<>();

	public CGigastorStub(int port, File keystore, String user, String password, String... instanceIds) throws Exception {
		this.user = user;
		this.password = password;
		for (String id : instanceIds) {
			instances.put(new JSONObject().put("id", id));
		}
		server = CStub.https(port, keystore);
		server.createContext("/obs/api/v1/", this::api);
		server.createContext("/tempStorage/", ex -> {
			String name = ex.getRequestURI().getPath().substring("/tempStorage/".length());
			if (!signedIn(ex) || !files.containsKey(name)) {
				CStub.reply(ex, 404, "text/plain", "no such trace".getBytes());
				return;
			}
			CStub.reply(ex, 200, "application/vnd.tcpdump.pcap", files.get(name));
		});
		CStub.started(server, "Gigastor stand-in");
	}

	/** DELETE …/session/me calls so far. */
	public final java.util.concurrent.atomic.AtomicInteger signOuts = new java.util.concurrent.atomic.AtomicInteger();

	boolean signedIn(HttpExchange ex) {
		String c = ex.getRequestHeaders().getFirst("Cookie");
		return c != null && sessions.containsKey(c.replace("SessionAnalyzerId=", ""));
	}

	static JSONObject data(String key, Object value) {
		return new JSONObject().put("data", new JSONObject().put(key, value));
	}

	void api(HttpExchange ex) throws java.io.IOException {
		String call = ex.getRequestMethod() + " " + ex.getRequestURI().getPath().substring("/obs/api/v1".length());
		JSONObject in = ex.getRequestMethod().equals("GET") ? new JSONObject() : CStub.body(ex);
		if (call.equals("POST /session")) {
			boolean ok = user.equals(in.optString("username")) && password.equals(in.optString("password"));
			if (ok) {
				String id = UUID.randomUUID().toString();
				sessions.put(id, true);
				ex.getResponseHeaders().add("Set-Cookie", "SessionAnalyzerId=" + id + "; Path=/; HttpOnly");
			}
			CStub.json(ex, ok ? 200 : 401, data("session", new JSONObject().put("authenticated", ok)));
		} else if (call.equals("DELETE /session/me")) {
			String c = ex.getRequestHeaders().getFirst("Cookie");
			if (c != null && sessions.remove(c.replace("SessionAnalyzerId=", "")) != null) {
				signOuts.incrementAndGet();
			}
			CStub.json(ex, 200, new JSONObject());
		} else if (!signedIn(ex)) {
			CStub.json(ex, 401, new JSONObject());
		} else if (call.equals("GET /instances")) {
			CStub.json(ex, 200, data("instances", instances));
		} else if (call.equals("GET /jobs")) {
			CStub.json(ex, 200, data("jobs", new JSONArray(traces.values())));
		} else if (call.equals("POST /gs/traces")) {
			String name = in.getString("traceFileName");
			traces.put(name, in);
			files.put(name, pcap(in));
			CStub.json(ex, 200, data("traceFileName", name));
		} else {
			CStub.json(ex, 404, new JSONObject());
		}
	}

	static String match(String filter, String what, String otherwise) {
		Matcher m = Pattern.compile(what + " (\\S+)").matcher(filter);
		return m.find() ? m.group(1) : otherwise;
	}

	/** A pcap (raw IPv4) of one UDP packet between the filter's hosts and ports, at the start of the time range. */
	static byte[] pcap(JSONObject request) throws java.io.IOException {
		String f = request.optString("filter");
		long start = request.getJSONObject("extractionTimeRange").getLong("start");
		ByteBuffer b = ByteBuffer.allocate(24 + 16 + 28).order(ByteOrder.LITTLE_ENDIAN);
		b.putInt(0xa1b2c3d4).putShort((short) 2).putShort((short) 4).putInt(0).putInt(0).putInt(65535).putInt(101);
		b.putInt((int) (start / 1000)).putInt((int) (start % 1000) * 1000).putInt(28).putInt(28);
		b.order(ByteOrder.BIG_ENDIAN).put((byte) 0x45).put((byte) 0).putShort((short) 28).putInt(0).put((byte) 64).put((byte) 17).putShort((short) 0);
		b.put(InetAddress.getByName(match(f, "src host", "127.0.0.1")).getAddress()).put(InetAddress.getByName(match(f, "dst host", "127.0.0.1")).getAddress());
		b.putShort((short) Integer.parseInt(match(f, "src port", "0"))).putShort((short) Integer.parseInt(match(f, "dst port", "0"))).putShort((short) 8).putShort((short) 0);
		return b.array();
	}

	/** args: port, keystore file, user:password, instance ids */
	public static void main(String[] args) throws Exception {
		String[] up = args[2].split(":", 2);
		new CGigastorStub(Integer.parseInt(args[0]), new File(args[1]), up[0], up[1], java.util.Arrays.copyOfRange(args, 3, args.length));
	}
}
