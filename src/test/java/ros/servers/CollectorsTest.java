package ros.servers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static ros.CAnalyticsTestSupport.poll;
import static ros.CAnalyticsTestSupport.waitBound;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.Socket;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import ros.CDevice;
import ros.CROSUtils;
import ros.CTestServer;
import ros.ROS;

/**
 * Flow collectors: hand-built NetFlow v5, v9 (also NSEL), IPFIX and sFlow v5 datagrams sent over UDP on
 * loopback to a receiver made by the web action savePortNew, v5 over a Netflow TCP connection captured
 * on lo, a pcap replayed by a runner named in
 * the running arg pcapfiles, and the stress test; the flow rows land in netflowrt by COPY.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CollectorsTest {

	static final String TYPE = "Netflow/IPFix/JFlow/Sflow";
	static ROS ros;
	static int udp;
	static DatagramSocket[] senders = new DatagramSocket[5];
	static long startTime;

	@BeforeClass
	public static void up() throws Exception {
		File pcap = File.createTempFile("collectors", ".pcap");
		pcap.deleteOnExit();
		try (FileOutputStream o = new FileOutputStream(pcap)) {
			o.write(pcapFile(ip("10.77.0.1"), v5(ip("10.77.1.1"), ip("10.77.2.2"), 4242)));
		}
		ros = CTestServer.start("rostest_collectors", "pcapfiles", pcap.getPath() + "|200");
		startTime = System.currentTimeMillis();
		// one exporter address per version: a device's flows are stored by one processor thread
		for (int i = 0; i < senders.length; i++) {
			// This needs every 127.0.0.x address on loopback. Senders 0 to 3 serve the four
			// versions and sender 4 serves the NSEL test, so each gets its own device.
			senders[i] = new DatagramSocket(0, InetAddress.getByName("127.0.0." + (i + 1)));
		}
		// Binds a free port, then releases it for the receiver made below.
		try (DatagramSocket s = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
			udp = s.getLocalPort();
		}
		action("savePortNew", "port=127.0.0.1:" + udp + "&porttype=" + URLEncoder.encode(TYPE, "UTF-8"));
		// Nothing is sent before the receiver is bound, because a datagram to an unbound UDP port
		// is dropped.
		waitBound(udp);
	}

	static String action(String action, String params) throws Exception {
		return CTestServer.http(ros, "/", "userName=admin&userPass=admin&action=" + URLEncoder.encode(action, "UTF-8") + "&" + params);
	}

	static int ip(String s) {
		return CROSUtils.inet_atoi(s);
	}

	static long rows(String where) {
		return ros.databaseManager.getLongFromDB("select count(*)::bigint from netflowrt where " + where, new Object[] {}, -1);
	}

	static String flow(String device, String src, String dst, long bytes) {
		// The device is compared as the unsigned address, while srcadd and dstadd are compared as
		// signed ints. The two forms agree only below 128.0.0.0.
		return "device=" + (ip(device) & 0xffffffffL) + " and srcadd=" + ip(src) + " and dstadd=" + ip(dst) + " and bytes=" + bytes;
	}

	// ---------------------------------------------------------------- datagrams

	static byte[] v5(int src, int dst, long bytes) {
		// v5 layout: a 24-byte header (version, count 1, uptime 3600000 ms, export seconds) and
		// one 48-byte record.
		ByteBuffer b = ByteBuffer.allocate(24 + 48);
		b.putShort((short) 5).putShort((short) 1).putInt(3600000).putInt((int) (System.currentTimeMillis() / 1000)).putInt(0).putInt(1).putShort((short) 0).putShort((short) 0);
		// First and last are relative to the uptime, so the flow ran from 2 s to 1 s before
		// export. Packets 7 and interfaces 3 and 4 are the values the tests look for.
		b.putInt(src).putInt(dst).putInt(0).putShort((short) 3).putShort((short) 4).putInt(7).putInt((int) bytes).putInt(3600000 - 2000).putInt(3600000 - 1000);
		b.putShort((short) 40000).putShort((short) 443).put((byte) 0).put((byte) 0x18).put((byte) 6).put((byte) 0).putShort((short) 0).putShort((short) 0).put((byte) 24).put((byte) 24).putShort((short) 0);
		return b.array();
	}

	/** v9: header, template flowset (id 0) for template 260, data flowset with one record. */
	static byte[] v9(int src, int dst, long bytes) {
		int[][] fields = { { 1, 4 }, { 2, 4 }, { 22, 4 }, { 21, 4 }, { 8, 4 }, { 12, 4 }, { 7, 2 }, { 11, 2 }, { 4, 1 }, { 5, 1 }, { 10, 2 }, { 14, 2 } };
		ByteBuffer r = ByteBuffer.allocate(36);
		// The record takes 34 bytes in template order. The 36-byte buffer leaves two zero bytes
		// that pad the data flowset to 40, a multiple of 4.
		r.putInt((int) bytes).putInt(9).putInt(3600000 - 2000).putInt(3600000 - 1000).putInt(src).putInt(dst).putShort((short) 50000).putShort((short) 53).put((byte) 17).put((byte) 0).putShort((short) 5).putShort((short) 6);
		return v9(fields, r.array());
	}

	/** v9: header, template flowset (id 0) for template 260 of fields {type, length}, data flowset of the records. */
	static byte[] v9(int[][] fields, byte[] records) {
		// Layout: a 20-byte header, a template flowset of 8 bytes plus 4 per field, a 4-byte data
		// flowset header, then the records with no padding added.
		ByteBuffer b = ByteBuffer.allocate(20 + 8 + fields.length * 4 + 4 + records.length);
		// Count 2 covers the template and one record; the sequence is 1 and the source id 0.
		b.putShort((short) 9).putShort((short) 2).putInt(3600000).putInt((int) (System.currentTimeMillis() / 1000)).putInt(1).putInt(0);
		// With the twelve fields of v9(int, int, long) the template flowset is 8 + 12 × 4 = 56
		// bytes.
		b.putShort((short) 0).putShort((short) (8 + fields.length * 4)).putShort((short) 260).putShort((short) fields.length);
		for (int[] f : fields) {
			b.putShort((short) f[0]).putShort((short) f[1]);
		}
		b.putShort((short) 260).putShort((short) (4 + records.length)).put(records);
		return b.array();
	}

	/** IPFIX: header, template set (id 2) for template 300, data set with one record. */
	static byte[] ipfix(int src, int dst, long bytes) {
		int[][] fields = { { 1, 8 }, { 2, 8 }, { 152, 8 }, { 153, 8 }, { 8, 4 }, { 12, 4 }, { 7, 2 }, { 11, 2 }, { 4, 1 }, { 5, 1 }, { 10, 4 }, { 14, 4 } };
		int tlen = 8 + fields.length * 4;
		// One 54-byte record: four 8-byte counters and times, two addresses, two ports, protocol,
		// TOS and two 4-byte interfaces.
		int dlen = 4 + 54;
		long now = System.currentTimeMillis();
		ByteBuffer b = ByteBuffer.allocate(16 + tlen + dlen);
		b.putShort((short) 10).putShort((short) (16 + tlen + dlen)).putInt((int) (now / 1000)).putInt(1).putInt(0);
		b.putShort((short) 2).putShort((short) tlen).putShort((short) 300).putShort((short) fields.length);
		for (int[] f : fields) {
			b.putShort((short) f[0]).putShort((short) f[1]);
		}
		b.putShort((short) 300).putShort((short) dlen);
		// IPFIX times here are absolute milliseconds, unlike the uptime offsets of v5 and v9.
		b.putLong(bytes).putLong(11).putLong(now - 2000).putLong(now - 1000).putInt(src).putInt(dst).putShort((short) 50001).putShort((short) 80).put((byte) 6).put((byte) 0).putInt(7).putInt(8);
		return b.array();
	}

	/** sFlow v5 from agent, one flow sample (rate 10) holding one raw Ethernet/IPv4/TCP header of a 1000-byte frame. */
	static byte[] sflow(int agent, int src, int dst) {
		// Sizes: 28-byte datagram header, 8-byte sample header, 32 bytes of sample fields, 8-byte
		// record header, 16 bytes of raw-header fields, and 56 bytes holding the 54 captured bytes
		// plus 2 of padding.
		ByteBuffer b = ByteBuffer.allocate(28 + 8 + 32 + 8 + 16 + 56);
		// Datagram header: version 5, IPv4 agent address, sub-agent 0, sequence 1, uptime, one
		// sample.
		b.putInt(5).putInt(1).putInt(agent).putInt(0).putInt(1).putInt(3600000).putInt(1);
		b.putInt(1).putInt(32 + 8 + 16 + 56); // flow sample
		// Sampling rate 10, pool 100, input 1, output 2. The expected row therefore has bytes 1000
		// × 10 = 10000 and packets 10.
		b.putInt(1).putInt(3).putInt(10).putInt(100).putInt(0).putInt(1).putInt(2).putInt(1);
		b.putInt(1).putInt(16 + 56); // raw packet header record
		// Ethernet header type, frame length 1000, 4 bytes stripped, 54 bytes captured (14 + 20 +
		// 20).
		b.putInt(1).putInt(1000).putInt(4).putInt(54);
		b.put(new byte[] { 0, 1, 2, 3, 4, 5, 0, 1, 2, 3, 4, 6 }).putShort((short) 0x0800);
		b.put((byte) 0x45).put((byte) 0).putShort((short) 986).putShort((short) 0).putShort((short) 0).put((byte) 64).put((byte) 6).putShort((short) 0).putInt(src).putInt(dst);
		b.putShort((short) 40001).putShort((short) 22).putInt(0).putInt(0).put((byte) 0x50).put((byte) 0x10).putShort((short) 0).putInt(0);
		return b.array();
	}

	/** A pcap file with one Ethernet/IPv4/UDP packet from src to port 2055 carrying payload. */
	static byte[] pcapFile(int src, byte[] payload) {
		int frame = 14 + 20 + 8 + payload.length;
		// The pcap file header and record header are little-endian, matching the magic written
		// first. The frame itself switches to network order below.
		ByteBuffer b = ByteBuffer.allocate(24 + 16 + frame).order(ByteOrder.LITTLE_ENDIAN);
		// Version 2.4, snap length 65535, link type 1 (Ethernet).
		b.putInt(0xa1b2c3d4).putShort((short) 2).putShort((short) 4).putInt(0).putInt(0).putInt(65535).putInt(1);
		b.putInt((int) (System.currentTimeMillis() / 1000)).putInt(0).putInt(frame).putInt(frame);
		b.order(ByteOrder.BIG_ENDIAN);
		b.put(new byte[] { 0, 1, 2, 3, 4, 5, 0, 1, 2, 3, 4, 6 }).putShort((short) 0x0800);
		// The IP source is the exporter, so the replayed device is 10.77.0.1.
		b.put((byte) 0x45).put((byte) 0).putShort((short) (20 + 8 + payload.length)).putShort((short) 0).putShort((short) 0).put((byte) 64).put((byte) 17).putShort((short) 0).putInt(src).putInt(ip("127.0.0.1"));
		b.putShort((short) 2055).putShort((short) 2055).putShort((short) (8 + payload.length)).putShort((short) 0).put(payload);
		return b.array();
	}

	// ---------------------------------------------------------------- tests

	@Test
	public void flowsOfEachVersionLandInNetflowrt() throws Exception {
		byte[][] packets = { v5(ip("10.1.2.3"), ip("10.4.5.6"), 12345), v9(ip("10.2.0.1"), ip("10.2.0.2"), 2222), ipfix(ip("10.3.0.1"), ip("10.3.0.2"), 3333),
				sflow(ip("10.99.0.1"), ip("10.5.0.1"), ip("10.5.0.2")) };
		String[] wanted = { flow("127.0.0.1", "10.1.2.3", "10.4.5.6", 12345) + " and srcport=40000 and dstport=443 and proto=6 and pkts=7 and inif=3 and outif=4",
				flow("127.0.0.2", "10.2.0.1", "10.2.0.2", 2222) + " and srcport=50000 and dstport=53 and proto=17 and pkts=9 and inif=5 and outif=6",
				flow("127.0.0.3", "10.3.0.1", "10.3.0.2", 3333) + " and srcport=50001 and dstport=80 and proto=6 and pkts=11 and inif=7 and outif=8",
				// sFlow: the agent is the device; bytes and packets are scaled by the sampling rate 10
				flow("10.99.0.1", "10.5.0.1", "10.5.0.2", 10000) + " and srcport=40001 and dstport=22 and proto=6 and pkts=10 and inif=1 and outif=2" };
		// one datagram each: the first packet of an exporter starts its processor and is decoded too
		for (int i = 0; i < packets.length; i++) {
			senders[i].send(new DatagramPacket(packets[i], packets[i].length, InetAddress.getLoopbackAddress(), udp));
		}
		for (String w : wanted) {
			assertTrue("no row " + w, poll(30000, () -> rows(w) > 0 ? w : null) != null);
		}
		// the device's top-N saver holds the source address
		CDevice dev = ROS.customerData.getDevice("127.0.0.1");
		assertTrue(dev.getSpaceSaverSourceIP().getCurrent().getJSONArray("topn").toString().contains("10.1.2.3"));
	}

	@Test
	public void netflowTcpReceiverCapturesOnLoopback() throws Exception {
		// the capture needs libpcap and raw-socket rights (root)
		int port = CTestServer.freePort();
		action("savePortNew", "port=127.0.0.1:" + port + "&porttype=" + URLEncoder.encode("Netflow TCP", "UTF-8") + "&receiverip=127.0.0.1");
		CServerBase sb = null;
		for (CServerBase b : ros.servers.values()) {
			if (b.port.equals("127.0.0.1:" + port) && b.type.equals("Netflow TCP")) {
				sb = b;
			}
		}
		assertEquals("127.0.0.1", sb.settings.getString("receiverip"));
		assertTrue(ros.databaseManager.getStringFromDB("select settings from receivers where porttype=?", new Object[] { "Netflow TCP" }, "").contains("receiverip"));
		CServiceNetflowTCP tcp = (CServiceNetflowTCP) sb;
		try (Socket s = poll(5000, () -> {
			try {
				return new Socket(InetAddress.getLoopbackAddress(), port);
			} catch (IOException e) {
				return null;
			}
		})) {
			// Without Nagle's delay, each two-byte write leaves as its own segment.
			s.setTcpNoDelay(true);
			// segments of no known version until the capture, opened on accept, hands one over; then one v5 packet
			for (long end = System.currentTimeMillis() + 10000; tcp.packetcount == 0 && System.currentTimeMillis() < end; Thread.sleep(100)) {
				s.getOutputStream().write(new byte[] { 0, 99 });
			}
			s.getOutputStream().write(v5(ip("10.6.0.1"), ip("10.6.0.2"), 4343));
			String w = flow("127.0.0.1", "10.6.0.1", "10.6.0.2", 4343);
			assertTrue("no row " + w, poll(20000, () -> rows(w) > 0 ? w : null) != null);
		}
	}

	@Test
	public void nselDataSetAfterTemplateKeepsAllRecords() throws Exception {
		// fw_ext_event (33002) makes it an NSEL template; its data set follows the template set in the packet
		int[][] fields = { { 8, 4 }, { 12, 4 }, { 7, 2 }, { 11, 2 }, { 4, 1 }, { 1, 4 }, { 33002, 2 } };
		ByteBuffer r = ByteBuffer.allocate(3 * 19);
		for (int i = 1; i <= 3; i++) {
			r.putInt(ip("10.9.0." + i)).putInt(ip("10.9.1.1")).putShort((short) 50000).putShort((short) 443).put((byte) 6).putInt(100 * i).putShort((short) 0);
		}
		byte[] p = v9(fields, r.array());
		senders[4].send(new DatagramPacket(p, p.length, InetAddress.getLoopbackAddress(), udp));
		String w = "device=" + (ip("127.0.0.5") & 0xffffffffL) + " and dstadd=" + ip("10.9.1.1");
		poll(20000, () -> rows(w) >= 3 ? w : null);
		assertEquals(3, rows(w));
	}

	@Test
	public void pcapReplayLandsFlows() throws Exception {
		// This is the flow inside the pcap written in up(), exported from 10.77.0.1.
		String where = flow("10.77.0.1", "10.77.1.1", "10.77.2.2", 4242);
		long deadline = System.currentTimeMillis() + 20000;
		while (System.currentTimeMillis() < deadline && rows(where) == 0) {
			Thread.sleep(200);
		}
		assertTrue(rows(where) > 0);
	}

	@Test
	public void stressTestStopEndsTheRun() throws Exception {
		// three steps of 60 s; a stop in the first ends the run after its result and tear-down (5 s)
		try (DatagramSocket hold = new DatagramSocket(60035, InetAddress.getLoopbackAddress())) {
			action("Start Stress Test", "devices=3&devicesteps=1&flows=1000&flowsteps=1000&testduration=60000&startingip=10.201.0.1&description=stopped&testiterations=1");
			Thread.sleep(1000);
			action("Stop Stress Test", "");
			// The 12 s wait covers 1 s of run plus the 5 s tear-down, with room to spare.
			assertTrue(poll(12000, () -> ros.stressTester.runner == null ? true : null) != null);
		}
		// Exactly one result row is expected even though the run was stopped.
		assertEquals(1, ros.databaseManager.getLongFromDB("select count(*)::bigint from stresstestresults where description=?", new Object[] { "stopped" }, -1));
	}

	@Test
	public void stressTestStoresResults() throws Exception {
		// the runner's own receiver binds UDP 60035 on all addresses; holding it on loopback keeps it off
		try (DatagramSocket hold = new DatagramSocket(60035, InetAddress.getLoopbackAddress())) {
			action("Start Stress Test", "devices=2&devicesteps=2&flows=20000&flowsteps=20000&testduration=2000&startingip=10.200.0.1&description=collectors&testiterations=1");
			long deadline = System.currentTimeMillis() + 30000;
			// The runner becomes null once the run and its tear-down end. The 30 s deadline lets
			// the assertions fail instead of hanging.
			while (System.currentTimeMillis() < deadline && ros.stressTester.runner != null) {
				Thread.sleep(200);
			}
		}
		Vector<Object[]> v = ros.databaseManager.getVectorFromDBprepared("select devices,flows,results from stresstestresults where description=?", new Object[] { "collectors" });
		assertEquals(1, v.size());
		assertEquals(2, ((Number) v.get(0)[0]).intValue());
		JSONObject res = new JSONObject((String) v.get(0)[2]);
		JSONArray devs = res.getJSONArray("devicesstats");
		assertEquals(2, devs.length());
		assertTrue(res.getLong("total") > 0);
		// the tear-down removed the simulated devices
		assertTrue(ROS.customerData.getDevice("10.200.0.1") == null);
	}

	@Test
	public void summariesPerMinute() throws Exception {
		// runs last (name order): the replayed device's DSCP totals of a minute are written once a flow of the next minute comes
		long dev = ip("10.77.0.1") & 0xffffffffL;
		// The deadline counts from server start in up(), so time spent by earlier tests comes off
		// it.
		long deadline = startTime + 80000;
		// The bytes and interfaces match the v5 record inside the replayed pcap.
		String sql = "select count(*)::bigint from summarydscp where device=" + dev + " and bytes>=4242 and inif=3 and outif=4";
		while (System.currentTimeMillis() < deadline && ros.databaseManager.getLongFromDB(sql, new Object[] {}, -1) <= 0) {
			Thread.sleep(500);
		}
		assertTrue(ros.databaseManager.getLongFromDB(sql, new Object[] {}, -1) > 0);
	}
}
