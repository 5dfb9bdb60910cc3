package ros;

import java.nio.ByteBuffer;

import org.apache.log4j.Logger;
import org.json.JSONArray;

/**
 * The stress test behind the "Start Stress Test" / "Stop Stress Test" actions. It runs one
 * CStressTestRunner at a time, which feeds the prebuilt NetFlow v9 packets below straight into its
 * own netflow service (nothing is sent on the network), and collects the runner's results.
 */
public class CStressTester {

	private static final Logger log = Logger.getLogger("CStressTester");

	/** Template id of the data flowset, the same in the template and in every data packet. */
	static final int TEMPLATE_ID = 256;
	/**
	 * RECORD_LENGTH must equal the sum of the FIELDS lengths (4+4+4+4+2+2+4+4+1+1+2+2+1+1+1+1+4+2
	 * = 44), or collectors decode the records wrongly.
	 */
	static final int RECORDS = 32;
	static final int RECORD_LENGTH = 44;
	/** The exporter's uptime in the headers; flows start 2 s and end 1 s before it. */
	static final int UPTIME = 3600000;

	/**
	 * Fields of one 44-byte record as {type, length}. Offsets: 0 bytes, 4 packets, 8 first switched,
	 * 12 last switched, 16 input, 18 output, 20 src IPv4, 24 dst IPv4, 28 protocol, 29 TCP flags,
	 * 30 src port, 32 dst port, 34 ToS, 35 src mask, 36 dst mask, 37 direction, 38 next hop,
	 * 42 src AS. CStressTestRunner rewrites bytes 8 and 20-33 in place.
	 */
	static final int[][] FIELDS = { { 1, 4 }, { 2, 4 }, { 22, 4 }, { 21, 4 }, { 10, 2 }, { 14, 2 }, { 8, 4 }, { 12, 4 },
			{ 4, 1 }, { 6, 1 }, { 7, 2 }, { 11, 2 }, { 5, 1 }, { 9, 1 }, { 13, 1 }, { 61, 1 }, { 15, 4 }, { 16, 2 } };

	/** The v9 template packet: 20-byte header, then one template flowset defining TEMPLATE_ID. */
	public static final byte[] templateV9_1B = buildTemplate();

	/** 10 v9 data packets: 20-byte header, 4-byte flowset header, then 32 records of 44 bytes. */
	public static final byte[][] V9_1B = new byte[10][];

	static {
		// Static initializers run in textual order. buildTemplate reads FIELDS, so FIELDS must
		// stay declared above templateV9_1B.
		for (int p = 0; p < V9_1B.length; p++) {
			V9_1B[p] = buildData(p);
		}
	}

	final ROS ros;
	/**
	 * Volatile so the runner thread sees stop() without locking.
	 */
	public volatile boolean keepRunning = false;
	public volatile CStressTestRunner runner = null;
	public JSONArray results = new JSONArray();

	public CStressTester(ROS ros) {
		this.ros = ros;
	}

	/**
	 * Starts a run unless one is going: device counts from devicesteps to devices, flow rates from
	 * flowsteps to flows, each combination for testduration ms, the simulated exporters numbered
	 * from startingip.
	 */
	public synchronized void start(int devices, int devicesteps, int flows, int flowsteps, long testduration, String startingip,
			String description, int iterations, boolean random) {
		// A non-null runner means a run is active. Only the runner clears it, so a start right
		// after stop() is still refused.
		if (runner != null) {
			log.warn("Stress test already running");
			return;
		}
		// Every count, step, iteration and duration must be at least 1.
		if (devices < 1 || devicesteps < 1 || flows < 1 || flowsteps < 1 || iterations < 1 || testduration < 1) {
			log.warn("Stress test needs positive counts, steps, iterations and duration");
			return;
		}
		log.warn("Starting stress test devices:" + devices + "/" + devicesteps + " flows:" + flows + "/" + flowsteps + " duration:"
				+ testduration + " startingip:" + startingip + " iterations:" + iterations + " random:" + random);
		keepRunning = true;
		runner = new CStressTestRunner(ros, this, devices, devicesteps, flows, flowsteps, testduration, startingip, description,
				iterations, random);
		Thread t = new Thread(runner);
		t.setName("StressTest");
		t.start();
	}

	/** The runner ends its current step, tears down and clears runner. */
	public void stop() {
		log.warn("Stopping stress test");
		// Only signals. The runner finishes its current step before it ends.
		keepRunning = false;
	}

	private static ByteBuffer header(ByteBuffer b, int count, int sequence) {
		// The header is 20 bytes: version, count, uptime, epoch seconds, sequence and source id.
		b.putShort((short) 9); // version
		b.putShort((short) count);
		b.putInt(UPTIME);
		b.putInt((int) (System.currentTimeMillis() / 1000));
		// The template packet uses sequence 0, and data packet p uses p+1 (1 to 10).
		b.putInt(sequence);
		b.putInt(0); // source id
		return b;
	}

	private static byte[] buildTemplate() {
		// 4 flowset header + 4 template header + 18 fields * 4 = 80, so the packet is 100 bytes.
		int flowsetLength = 4 + 4 + FIELDS.length * 4;
		ByteBuffer b = header(ByteBuffer.allocate(20 + flowsetLength), 1, 0);
		b.putShort((short) 0); // template flowset
		b.putShort((short) flowsetLength);
		b.putShort((short) TEMPLATE_ID);
		b.putShort((short) FIELDS.length);
		for (int[] f : FIELDS) {
			b.putShort((short) f[0]);
			b.putShort((short) f[1]);
		}
		return b.array();
	}

	/**
	 * Packet p: sources 10.p.0.(i+1), destinations 10.(100+p).0.(i+1), TCP SYN to port 80 for even
	 * records, UDP to port 53 for odd ones.
	 */
	private static byte[] buildData(int p) {
		// 4 + 32 * 44 = 1412, so each data packet is 1432 bytes.
		int flowsetLength = 4 + RECORDS * RECORD_LENGTH;
		ByteBuffer b = header(ByteBuffer.allocate(20 + flowsetLength), RECORDS, p + 1);
		b.putShort((short) TEMPLATE_ID);
		b.putShort((short) flowsetLength);
		for (int i = 0; i < RECORDS; i++) {
			boolean tcp = (i % 2) == 0;
			// From 1500 up to 48000 bytes for record 31.
			b.putInt(1500 * (i + 1)); // bytes
			b.putInt(i + 1); // packets
			b.putInt(UPTIME - 2000); // first switched
			b.putInt(UPTIME - 1000); // last switched
			b.putShort((short) 1); // input
			b.putShort((short) 2); // output
			b.put(new byte[] { 10, (byte) p, 0, (byte) (i + 1) });
			b.put(new byte[] { 10, (byte) (100 + p), 0, (byte) (i + 1) });
			b.put((byte) (tcp ? 6 : 17));
			// TCP flag 0x02 is SYN.
			b.put((byte) (tcp ? 2 : 0));
			b.putShort((short) (1024 + i));
			b.putShort((short) (tcp ? 80 : 53));
			b.put((byte) 0); // tos
			// Source and destination masks are both /24.
			b.put((byte) 24);
			b.put((byte) 24);
			// Direction 0 is ingress.
			b.put((byte) 0); // ingress
			b.put(new byte[] { 10, (byte) p, 0, (byte) 254 }); // next hop
			b.putShort((short) 0); // src AS
		}
		return b.array();
	}
}
