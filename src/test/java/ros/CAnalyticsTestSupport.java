package ros;

import java.math.BigInteger;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.PortUnreachableException;
import java.net.SocketTimeoutException;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.util.function.Supplier;

import org.json.JSONArray;
import org.json.JSONObject;

import ros.servers.CFlowRecord;

/**
 * Test support for the reports/analytics tests: flows in (a NetFlow v5 datagram to a receiver, or a
 * record handed to CDevice.process as the receivers build it), the REST API and web actions out.
 */
public class CAnalyticsTestSupport {

	public static final String FLOW_PORTTYPE = "Netflow/IPFix/JFlow/Sflow";

	/** A NetFlow v5 packet with one TCP record src:40000 -> dst:443, 10 packets, 1500 bytes. */
	public static byte[] v5(String src, String dst) throws Exception {
		// A 24-byte v5 header plus one 48-byte record.
		ByteBuffer b = ByteBuffer.allocate(24 + 48);
		// Version 5, count 1, uptime 100000 ms, unix seconds now, nanoseconds 0, sequence 1. The
		// final zero int covers engine type, engine id and sampling.
		b.putShort((short) 5).putShort((short) 1).putInt(100000).putInt((int) (System.currentTimeMillis() / 1000)).putInt(0).putInt(1).putInt(0);
		// Source address, destination address, then next hop 0.0.0.0.
		b.put(InetAddress.getByName(src).getAddress()).put(InetAddress.getByName(dst).getAddress()).putInt(0);
		// Input if 1, output if 2, 10 packets, 1500 bytes, first 98000 and last 99000. Both are
		// uptime ms, so the flow ended 1 s before the header's uptime.
		b.putShort((short) 1).putShort((short) 2).putInt(10).putInt(1500).putInt(98000).putInt(99000);
		// Ports 40000 and 443, a pad byte, TCP flags 0x18 (PSH,ACK), protocol 6, TOS 0.
		b.putShort((short) 40000).putShort((short) 443).put((byte) 0).put((byte) 0x18).put((byte) 6).put((byte) 0);
		// Source and destination AS 0, both masks /24, two pad bytes.
		b.putShort((short) 0).putShort((short) 0).put((byte) 24).put((byte) 24).putShort((short) 0);
		return b.array();
	}

	/** Starts a flow receiver on a loopback port (as the web action savePortNew does) and sends the packet to it once. */
	public static void sendToReceiver(ROS ros, byte[] packet) throws Exception {
		int port = CTestServer.freePort();
		ros.addPortSettings("127.0.0.1:" + port, FLOW_PORTTYPE, "{}", 0, null, false);
		// UDP drops a datagram sent before the receiver binds, so the packet would be lost without
		// this wait.
		waitBound(port);
		try (DatagramSocket s = new DatagramSocket()) {
			s.send(new DatagramPacket(packet, packet.length, InetAddress.getLoopbackAddress(), port));
		}
	}

	/** Waits until a flow receiver listens on the loopback UDP port: a probe of no known version gets no port-unreachable. */
	public static void waitBound(int port) throws Exception {
		try (DatagramSocket s = new DatagramSocket()) {
			// A connected socket reports an ICMP port-unreachable as PortUnreachableException on
			// the next receive.
			s.connect(InetAddress.getLoopbackAddress(), port);
			s.setSoTimeout(300);
			// Gives up silently after 50 tries, roughly 20 s at most, and the caller sends anyway.
			for (int i = 0; i < 50; i++) {
				// Two bytes read as version 99, which no decoder answers. A timeout rather than a
				// port-unreachable means something is bound.
				s.send(new DatagramPacket(new byte[] { 0, 99 }, 2));
				try {
					s.receive(new DatagramPacket(new byte[1], 1));
				} catch (PortUnreachableException e) {
					Thread.sleep(100);
				} catch (SocketTimeoutException e) {
					return;
				}
			}
		}
	}

	/** A record as the v5 decoder fills it, for device at now. */
	public static CFlowRecord flow(CDevice device, long now, String src, int srcport, String dst, int dstport, int flags, long start, long bytes) {
		CFlowRecord f = new CFlowRecord();
		f.meta = new JSONObject();
		f.server = -1;
		f.now = now;
		f.samplerate = device.sampleRate;
		f.spare = -1;
		f.srcadd = CROSUtils.inet_atob(src);
		f.dstadd = CROSUtils.inet_atob(dst);
		f.srcport = srcport;
		f.dstport = dstport;
		f.proto = 6;
		f.flags = flags;
		f.starttime = start;
		f.duration = 100;
		f.bytes = bytes;
		// 1500 bytes gives 2 packets; under 1000 bytes gives 1.
		f.packets = 1 + bytes / 1000;
		f.inif = 1;
		f.outif = 2;
		return f;
	}

	public static CDevice device(ROS ros, String ip, long now) {
		return ros.deviceManager.getDevice(0, CROSUtils.inet_atob(ip), 5, now);
	}

	/** A JSON API request as admin; the answer as JSON. */
	public static JSONObject rest(ROS ros, JSONObject request) throws Exception {
		String out = CTestServer.http(ros, "/rest/", "userName=admin&userPass=admin&jsonRequest=" + URLEncoder.encode(request.toString(), "UTF-8"));
		return new JSONObject(out.trim());
	}

	/** A web action as admin (key, value, key, value...). */
	public static String action(ROS ros, String... kv) throws Exception {
		return page(ros, "/settings/", kv);
	}

	/** The page at path as admin, after the web action in kv (key, value, key, value...). */
	public static String page(ROS ros, String path, String... kv) throws Exception {
		StringBuilder b = new StringBuilder("userName=admin&userPass=admin");
		for (int i = 0; i < kv.length; i += 2) {
			// Values are URL-encoded but keys are not. kv must have an even length, or this throws
			// ArrayIndexOutOfBoundsException.
			b.append('&').append(kv[i]).append('=').append(URLEncoder.encode(kv[i + 1], "UTF-8"));
		}
		// Only spaces are escaped in the path.
		return CTestServer.http(ros, path.replace(" ", "%20"), b.toString());
	}

	/** The page at path as admin, or "" when the request fails (for polling). */
	public static String uncheckedPage(ROS ros, String path) {
		try {
			return page(ros, path);
		} catch (Exception e) {
			return "";
		}
	}

	/** The raw values of column heading in a Table answer. */
	public static JSONArray column(JSONObject table, String heading) {
		JSONArray headings = table.getJSONArray("headings");
		int col = -1;
		for (int i = 0; i < headings.length(); i++) {
			if (headings.getJSONObject(i).getString("raw").equals(heading)) {
				// If several headings match, the last one wins. With none, col stays -1 and the
				// result is empty.
				col = i;
			}
		}
		JSONArray out = new JSONArray();
		JSONArray data = table.getJSONArray("data");
		for (int r = 0; col >= 0 && r < data.length(); r++) {
			out.put(data.getJSONArray(r).getJSONObject(col).get("raw"));
		}
		return out;
	}

	/** Calls get until it gives a non-null value or the deadline passes; the last value. */
	public static <T> T poll(long ms, Supplier<T> get) throws InterruptedException {
		long end = System.currentTimeMillis() + ms;
		T v = get.get();
		// get is called at least once even when ms is 0 or less. The result is null if it never
		// gives a value.
		while (v == null && System.currentTimeMillis() < end) {
			Thread.sleep(250);
			v = get.get();
		}
		return v;
	}

	public static long count(ROS ros, String sql, Object... params) {
		return ros.databaseManager.getLongFromDB(sql, params, 0L);
	}

	public static BigInteger ip(String s) {
		return CROSUtils.inet_atob(s);
	}
}
