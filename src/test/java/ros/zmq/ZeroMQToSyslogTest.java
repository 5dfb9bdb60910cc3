package ros.zmq;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileOutputStream;
import java.math.BigInteger;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import org.json.JSONObject;
import org.junit.Test;

import ros.CDevice;
import ros.CROSUtils;
import ros.CTestServer;
import ros.ROS;
import ros.servers.CFlowRecord;

/**
 * The ZeroMQ export chain on loopback: the endpoint set by the web action "Save ZeroMQ Settings", a
 * flow on a device, its compressed file, then the separate program zeromqtosyslog (its own main, in
 * a thread) that takes the CURVE key from the REST type apexfeed, pulls the records and sends them as
 * UDP syslog lines. The endpoint hands out only files older than three minutes, and the compressor
 * takes only flows that started in the last two, so the test waits about a minute.
 */
public class ZeroMQToSyslogTest {

	static CFlowRecord flow(long now, long start, int dstport) {
		CFlowRecord f = new CFlowRecord(0, 5, now, 0, CROSUtils.inet_atob("10.9.0.1"), CROSUtils.inet_atob("10.9.0.2"), BigInteger.ZERO, 1, 2,
				3, 1500, start, 1000, 40000, dstport, 0x18, 6, 0, 0, 0, 0, "", "", 0, 0, 0, -1, "", 0, 0, 1, new JSONObject());
		// The flow lasts one second.
		f.endtime = start + 1000;
		return f;
	}

	@Test
	public void flowReachesSyslogThroughZeroMQ() throws Exception {
		ROS ros = CTestServer.start("rostest_zmqsyslog");
		Path store = Files.createTempDirectory("rostest_zmq");
		int zmqPort = CTestServer.freePort();
		String body = "userName=admin&userPass=admin&action=" + URLEncoder.encode("Save ZeroMQ Settings", "UTF-8") + "&zeromq_brokers=127.0.0.1:" + zmqPort
				+ "&ZEROMQExpireDuration=1000&ZEROMQExpireMessageFlows=1&ZEROMQExpireMessageLocation=" + URLEncoder.encode(store.toString(), "UTF-8");
		CTestServer.http(ros, "/settings/menu/Global/", body);
		assertNotNull("endpoint started", ros.zeromqEndpoint);
		assertEquals("127.0.0.1:" + zmqPort, ROS.ZEROMQ_BROKERS);

		try (DatagramSocket syslog = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
			// the bridge runs from before the flow, as it would be left running
			Properties p = new Properties();
			p.put("syslogip", "127.0.0.1");
			p.put("syslogport", "" + syslog.getLocalPort());
			p.put("syslogfacility", "13");
			p.put("sysloglevel", "6");
			p.put("serverip", "127.0.0.1");
			// This value gets replaced: the last assertion expects the bridge to hold the endpoint
			// port it got from the server.
			p.put("serverzmqport", "1");
			p.put("serverprotocol", "http");
			p.put("serverhttpport", "" + CTestServer.httpPort(ros));
			p.put("serveruser", "admin");
			p.put("serverpass", "admin");
			File conf = store.resolve("zmq.properties").toFile();
			try (FileOutputStream o = new FileOutputStream(conf)) {
				p.store(o, null);
			}
			Thread t = new Thread(() -> {
				try {
					zeromqtosyslog.main(new String[] { "config=" + conf });
				} catch (Exception e) {
					// ends when interrupted
				}
			}, "zeromqtosyslog");
			// The thread is a daemon, so a bridge that is still blocked does not keep the JVM
			// running.
			t.setDaemon(true);
			t.start();
			try {
				// a flow that began just under two minutes ago; the next one, a second later, expires it to the endpoint
				CDevice dev = ROS.customerData.getDevice(CROSUtils.inet_atob("127.0.0.9"), 5);
				long now = System.currentTimeMillis();
				// 117 s ago, which is 3 s inside the compressor's two-minute window.
				long start = now - 117000;
				dev.process(flow(now, start, 443));
				Thread.sleep(1100);
				dev.process(flow(System.currentTimeMillis(), System.currentTimeMillis(), 8443));

				long created = 0;
				long end = System.currentTimeMillis() + 10000;
				while (created == 0) {
					for (File f : store.toFile().listFiles()) {
						// zeromq_<created>_<ratio>_<records>.compressed
						String[] n = f.getName().replace(".compressed", "").split("_");
						// Only a file holding one record is taken.
						if (n.length == 4 && n[3].equals("1")) {
							created = Long.parseLong(n[1]);
						}
					}
					if (System.currentTimeMillis() > end) {
						fail("no compressed file in " + store);
					}
					Thread.sleep(50);
				}
				// The file time is the flow start cut to the second: a start of 5,123,456 ms gives
				// 5,123,000.
				assertEquals(start - start % 1000, created);

				// served once older than three minutes; the bridge asks every ten seconds
				syslog.setSoTimeout((int) Math.max(1000, created + 200000 - System.currentTimeMillis()));
				DatagramPacket d = new DatagramPacket(new byte[4096], 4096);
				syslog.receive(d);
				String line = new String(d.getData(), 0, d.getLength(), StandardCharsets.UTF_8);
				// <facility*8+level>device, true start, durations, client, server, proto, port, ...
				assertTrue(line, line.startsWith("<110>127.0.0.9\t" + start + "\t"));
				String[] f = line.split("\t");
				assertEquals(line, "10.9.0.1", f[4]);
				assertEquals(line, "10.9.0.2", f[5]);
				assertEquals(line, "6", f[6]);
				assertEquals(line, "443", f[7]);
				assertEquals(line, "" + zmqPort, zeromqtosyslog.props.get("serverzmqport"));
			} finally {
				t.interrupt();
				for (File f : store.toFile().listFiles()) {
					f.delete();
				}
				// This succeeds only once the directory is empty.
				store.toFile().delete();
			}
		}
	}
}
