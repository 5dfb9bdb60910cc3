/*
 * Runs a private snmpd for tests: start picks an executable snmpd, reserves a loopback UDP port,
 * writes the config into a new temporary directory, launches the agent there and polls sysName.0
 * until it answers. stop ends the process and deletes that directory.
 */
package ros;

import java.io.File;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.file.Files;
import java.util.Comparator;
import java.util.stream.Stream;

import org.snmp4j.smi.OID;

/**
 * Test support: a net-snmp agent (snmpd) on a free 127.0.0.1 UDP port with its own config:
 * community "public" read-only and the v3 user rostestv3 (SHA rostestauth, AES rostestpriv).
 */
public class CTestAgent {
	public int port;
	Process snmpd;
	File dir;

	/** The started agent, answering; null where snmpd is not installed. */
	public static CTestAgent start(String sysName, String sysLocation, String moreConfig) throws Exception {
		// The loop does not break, so when several paths are executable the last one in the list
		// is used.
		String bin = null;
		for (String p : new String[] { "/usr/sbin/snmpd", "/usr/local/sbin/snmpd", "/sbin/snmpd" }) {
			if (new File(p).canExecute()) {
				bin = p;
			}
		}
		if (bin == null) {
			return null;
		}
		CTestAgent a = new CTestAgent();
		// Binding port 0 and closing the socket only picks a port that was free a moment ago;
		// snmpd binds it afterwards.
		try (DatagramSocket s = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
			a.port = s.getLocalPort();
		}
		a.dir = Files.createTempDirectory("rostest_snmpd").toFile();
		File conf = new File(a.dir, "snmpd.conf");
		Files.write(conf.toPath(), ("rocommunity public 127.0.0.1\n"
				+ "sysName " + sysName + "\n"
				+ "sysLocation " + sysLocation + "\n"
				+ "createUser rostestv3 SHA rostestauth AES rostestpriv\n"
				+ "rouser rostestv3 priv\n" + moreConfig).getBytes());
		ProcessBuilder pb = new ProcessBuilder(bin, "-f", "-C", "-c", conf.getPath(),
				"-Lf", new File(a.dir, "snmpd.log").getPath(), "udp:127.0.0.1:" + a.port);
		pb.environment().put("SNMP_PERSISTENT_DIR", a.dir.getPath());
		pb.redirectErrorStream(true).redirectOutput(new File(a.dir, "snmpd.out"));
		a.snmpd = pb.start();
		// Up to 50 tries; a non-empty sysName.0 answer means snmpd is serving, otherwise start
		// throws.
		for (int i = 0; i < 50; i++) {
			if (!CSNMPUtils.getText("127.0.0.1", a.port, 2, 0, 200, "public", new OID("1.3.6.1.2.1.1.5.0"), "").isEmpty()) {
				return a;
			}
		}
		throw new IllegalStateException("snmpd did not answer on 127.0.0.1:" + a.port);
	}

	public void stop() throws Exception {
		snmpd.destroy();
		snmpd.waitFor();
		try (Stream<java.nio.file.Path> w = Files.walk(dir.toPath())) {
			// Reverse order puts each file before its parent directory, so directories are empty
			// when deleted.
			w.sorted(Comparator.reverseOrder()).map(java.nio.file.Path::toFile).forEach(File::delete);
		}
	}
}
