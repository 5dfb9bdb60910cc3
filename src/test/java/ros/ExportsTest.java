/*
 * Tests three flow exports on one server with its own database: each test saves settings through
 * the Global settings page with web, then feeds flows and reads what arrives at a loopback syslog
 * socket, an in-process single-node Kafka broker or a table in the test database. Flows are built
 * by flow and handed to CDevice.process, except in the Kafka test, which sends v5 packets to the
 * receiver.
 */
package ros;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.math.BigInteger;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.kafka.clients.admin.Admin;
import org.apache.kafka.clients.admin.NewTopic;
import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.apache.kafka.common.TopicPartition;
import org.apache.kafka.common.Uuid;
import org.apache.kafka.common.serialization.StringDeserializer;
import org.apache.kafka.common.utils.Time;
import org.apache.kafka.metadata.storage.Formatter;
import org.apache.kafka.server.common.MetadataVersion;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;

import kafka.server.KafkaConfig;
import kafka.server.KafkaRaftServer;
import ros.servers.CFlowRecord;

/**
 * Flow exports set through the Global settings web actions: syslog forensics (aggregated flows as
 * UDP syslog lines), Kafka (a single-node KRaft broker from the kafka_2.13 jars, in-process on
 * loopback) and the Kinetica output, with this machine's PostgreSQL standing in for Kinetica.
 */
public class ExportsTest {

	/**
	 * Also the database the Kinetica test connects to and creates its table in.
	 */
	static final String DB = "rostest_exports";
	static ROS ros;

	@BeforeClass
	public static void start() throws Exception {
		ros = CTestServer.start(DB);
	}

	static void web(String action, String... kv) throws Exception {
		// Credentials and the URL-encoded action name go first; each following key, value pair has
		// only its value encoded.
		StringBuilder b = new StringBuilder("userName=admin&userPass=admin&action=" + URLEncoder.encode(action, "UTF-8"));
		for (int i = 0; i < kv.length; i += 2) {
			b.append('&').append(kv[i]).append('=').append(URLEncoder.encode(kv[i + 1], "UTF-8"));
		}
		CTestServer.http(ros, "/settings/menu/Global/", b.toString());
	}

	static CFlowRecord flow(long start, int srcport, int dstport) {
		CFlowRecord f = new CFlowRecord(0, 5, System.currentTimeMillis(), 0, CROSUtils.inet_atob("10.8.0.1"), CROSUtils.inet_atob("10.8.0.2"),
				BigInteger.ZERO, 1, 2, 3, 1500, start, 1000, srcport, dstport, 0x18, 6, 0, 0, 0, 0, "", "", 0, 0, 0, -1, "", 0, 0, 1, new JSONObject());
		// Sets the end to one second after the start.
		f.endtime = start + 1000;
		return f;
	}

	@Test
	public void syslogForensicsSendsAggregatedFlow() throws Exception {
		try (DatagramSocket syslog = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
			syslog.setSoTimeout(10000);
			web("Save Syslog Settings", "syslog_forensics_server", "127.0.0.1:" + syslog.getLocalPort());
			// The saved setting must reach the static ROS.syslogForensicsServer at once.
			assertEquals(syslog.getLocalPort(), ROS.syslogForensicsServer.port);

			// the same flow again one expiry period (60 s) later sends the first aggregate
			CDevice dev = ROS.customerData.getDevice(CROSUtils.inet_atob("127.0.0.8"), 5);
			// Starting 90 s back puts the second flow, 60 s later, still 30 s in the past.
			long start = System.currentTimeMillis() - 90000;
			dev.process(flow(start, 40000, 443));
			dev.process(flow(start + 60000, 40000, 443));

			DatagramPacket d = new DatagramPacket(new byte[4096], 4096);
			// Blocks up to the 10 s timeout and throws SocketTimeoutException if no line arrives.
			syslog.receive(d);
			String line = new String(d.getData(), 0, d.getLength(), StandardCharsets.UTF_8);
			assertTrue(line, line.startsWith("<189>"));
			assertTrue(line, line.contains(" DVC_IP=127.0.0.8 SRC=10.8.0.1 DEST=10.8.0.2 PKTS=3 BYTES=1500 DST_PORT=443 PROTOCOL="));
			// The aggregate sent holds only the first of the two flows.
			assertTrue(line, line.contains(" FLOW_COUNT=1 "));

			// a new address replaces the target, and the new one sends
			try (DatagramSocket other = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
				other.setSoTimeout(10000);
				web("Save Syslog Settings", "syslog_forensics_server", "127.0.0.1:" + other.getLocalPort());
				assertEquals(other.getLocalPort(), ROS.syslogForensicsServer.port);
				// A new port pair, so the line checked on the new socket carries DST_PORT=8080.
				dev.process(flow(start, 40001, 8080));
				dev.process(flow(start + 60000, 40001, 8080));
				other.receive(d);
				line = new String(d.getData(), 0, d.getLength(), StandardCharsets.UTF_8);
				assertTrue(line, line.contains(" DVC_IP=127.0.0.8 SRC=10.8.0.1 DEST=10.8.0.2 PKTS=3 BYTES=1500 DST_PORT=8080 "));
			}
		}
	}

	@Test
	public void kafkaTopicGetsAggregatedV5Flow() throws Exception {
		// Two free loopback ports: one for clients, one for the KRaft controller listener.
		int port = CTestServer.freePort(), controller = CTestServer.freePort();
		String dir = Files.createTempDirectory("kafka").toString();
		Properties p = new Properties();
		p.put("process.roles", "broker,controller");
		p.put("node.id", "1");
		p.put("controller.quorum.voters", "1@127.0.0.1:" + controller);
		p.put("listeners", "PLAINTEXT://127.0.0.1:" + port + ",CONTROLLER://127.0.0.1:" + controller);
		p.put("controller.listener.names", "CONTROLLER");
		p.put("log.dirs", dir);
		// The log directory must be formatted with a node id and cluster id before a KRaft server
		// can start on it.
		new Formatter().setNodeId(1).setClusterId(Uuid.randomUuid().toString()).addDirectory(dir).setMetadataLogDirectory(dir)
				.setReleaseVersion(MetadataVersion.LATEST_PRODUCTION).setControllerListenerName("CONTROLLER").setPrintStream(System.out).run();
		KafkaRaftServer broker = new KafkaRaftServer(new KafkaConfig(p), Time.SYSTEM);
		broker.startup();
		String brokers = "127.0.0.1:" + port;
		try (Admin admin = Admin.create(Map.of("bootstrap.servers", brokers));
				KafkaConsumer<String, String> consumer = new KafkaConsumer<>(Map.of("bootstrap.servers", brokers, "auto.offset.reset", "earliest"),
						new StringDeserializer(), new StringDeserializer())) {
			// One partition, replication 1, since only one broker exists.
			admin.createTopics(List.of(new NewTopic("flows", 1, (short) 1))).all().get();
			// Assigning the partition directly avoids a consumer group; earliest makes the first
			// poll read records written before it.
			consumer.assign(List.of(new TopicPartition("flows", 0)));
			web("Save Kafka Settings", "kafka_brokers", brokers, "kafka_topic_name", "flows", "PTCExpireDuration", "1000");

			// the second flow of the device sends the aggregate of the first (its expiry period has passed)
			CAnalyticsTestSupport.sendToReceiver(ros, CAnalyticsTestSupport.v5("10.9.0.1", "10.9.0.2"));
			// The 1.5 s pause exceeds the 1000 set as PTCExpireDuration, so the next packet finds
			// the first aggregate expired.
			Thread.sleep(1500);
			CAnalyticsTestSupport.sendToReceiver(ros, CAnalyticsTestSupport.v5("10.9.0.3", "10.9.0.4"));
			String[] f = null;
			// Polls in 500 ms steps for up to 30 s; f keeps the last record of a batch and the
			// loop stops once any arrived.
			for (long end = System.currentTimeMillis() + 30000; f == null && System.currentTimeMillis() < end;) {
				for (ConsumerRecord<String, String> r : consumer.poll(Duration.ofMillis(500))) {
					f = r.value().split("\t");
				}
			}
			assertTrue("no record", f != null);
			// device, client, server, ..., duration client to server (7), ..., start, true start, end (30)
			assertEquals("2130706433", f[0]);
			assertEquals(CROSUtils.inet_atob("10.9.0.1").toString(), f[1]);
			assertEquals("1000", f[7]);
			// The end field must equal the start field plus the 1000 duration.
			assertEquals(Long.parseLong(f[29]) + 1000, Long.parseLong(f[30]));
		} finally {
			// Shuts the broker down even when an assertion fails; the try-with-resources has
			// closed the admin and consumer by then.
			broker.shutdown();
		}
	}

	@Test
	public void kineticaTableGetsFlows() throws Exception {
		String url = "jdbc:postgresql://127.0.0.1:5432/" + DB + "?user=postgres";
		try (Connection c = DriverManager.getConnection(url); Statement st = c.createStatement()) {
			// Created in the same test database the JDBC url names, with the columns the output
			// writes.
			st.execute("create table kinetica_flows (customerid int, deviceid int, device text, engineid int, srcaddv4 text, dstaddv4 text,"
					+ " nexthopv4 text, inif int, outif int, pkts bigint, bytes bigint, firstseen bigint, duration bigint, srcport int, dstport int,"
					+ " flags int, proto int, tos int, appid int, srcas int, dstas int, userid text, userdomain text, srcmac bigint, dstmac bigint,"
					+ " postureid int, spare int, url text, fwextcode int, fwevent int, meta text, srcadd text, dstadd text, nexthop text)");

			web("Save Kinetica Settings", "kinetica_url", url, "kinetica_tablename", "kinetica_flows");
			web("Start Kinetica integration");
			long end = System.currentTimeMillis() + 10000;
			// KINETICA_CONFIGURED is a static flag; it is polled every 20 ms and the test fails
			// after 10 s.
			while (!ROS.KINETICA_CONFIGURED) {
				if (System.currentTimeMillis() > end) {
					fail("Kinetica output not started");
				}
				Thread.sleep(20);
			}

			// rows are written in batches of 500
			CDevice dev = ROS.customerData.getDevice(CROSUtils.inet_atob("127.0.0.7"), 5);
			long start = System.currentTimeMillis() - 30000;
			// 500 flows with source ports 20000 to 20499 fill exactly one batch of 500.
			for (int i = 0; i < 500; i++) {
				dev.process(flow(start, 20000 + i, 80));
			}
			end = System.currentTimeMillis() + 10000;
			int n = 0;
			// Counts rows every 50 ms until all 500 are there, failing after 10 s.
			while (n < 500) {
				try (ResultSet r = st.executeQuery("select count(*) from kinetica_flows where device='127.0.0.7'")) {
					r.next();
					n = r.getInt(1);
				}
				if (System.currentTimeMillis() > end) {
					fail("rows in kinetica_flows: " + n);
				}
				Thread.sleep(50);
			}
			// Source port 20007 picks one row; addresses are checked as dotted text and firstseen
			// as the flow start.
			try (ResultSet r = st.executeQuery("select srcaddv4, dstaddv4, bytes, firstseen, dstport, proto from kinetica_flows where srcport=20007")) {
				assertTrue(r.next());
				assertEquals("10.8.0.1", r.getString(1));
				assertEquals("10.8.0.2", r.getString(2));
				assertEquals(1500, r.getLong(3));
				assertEquals(start, r.getLong(4));
				assertEquals(80, r.getInt(5));
				assertEquals(6, r.getInt(6));
			}
		}
	}
}
