/*
 * The agent is started once for the class; each test calls needsAgent first, so it is skipped when
 * there is no agent. Devices are made without running the CDevice constructor, carrying only an
 * SNMP community JSON whose strings are Base64 encoded. The tests cover get, walk and table reads
 * with v2c and v3, and the fallback values each call gives on a failed request.
 */
package ros;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.net.NetworkInterface;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.codec.binary.Base64;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Assume;
import org.junit.BeforeClass;
import org.junit.Test;
import org.snmp4j.smi.OID;
import org.snmp4j.util.TableEvent;

/**
 * CSNMPUtils against a real net-snmp agent (snmpd) that the test starts on a free loopback UDP port
 * with its own config: community "public" read-only and a v3 user. Skipped when snmpd is not installed.
 */
public class CSNMPUtilsTest {
	/**
	 * Passed to the agent at start and read back as sysName (1.3.6.1.2.1.1.5.0) and sysLocation
	 * (1.3.6.1.2.1.1.6.0).
	 */
	private static final String NAME = "rostest-agent";
	private static final String LOCATION = "rostest-lab";
	private static final OID IFDESCR = new OID("1.3.6.1.2.1.2.2.1.2");
	private static final OID IFNUMBER = new OID("1.3.6.1.2.1.2.1.0");
	private static final OID SYSNAME = new OID("1.3.6.1.2.1.1.5.0");

	private static int port;
	private static CTestAgent agent;

	/** A CDevice whose SNMP port is the test agent's (the real one is fixed at 161). */
	static class AgentDevice extends CDevice {
		/**
		 * Calls that take a device reach the test agent through the overridden getSNMPPort, which
		 * reads the static port, so the fields left unset on the device do not matter for it.
		 */
		AgentDevice() {
			super(null, 0, null);
		}

		@Override
		int getSNMPPort() {
			return port;
		}
	}

	@BeforeClass
	public static void startAgent() throws Exception {
		// A short timeout lets the wrong-community and wrong-password cases fail quickly.
		ROS.snmpTimeout = 1000;
		agent = CTestAgent.start(NAME, LOCATION, "");
		// A null agent means snmpd is missing; port then stays 0 and every test is skipped.
		if (agent != null) {
			port = agent.port;
		}
	}

	@AfterClass
	public static void stopAgent() throws Exception {
		if (agent != null) {
			agent.stop();
		}
	}

	private static void needsAgent() {
		Assume.assumeTrue("snmpd is not installed", agent != null);
	}

	private static String b64(String s) {
		return Base64.encodeBase64String(s.getBytes());
	}

	/** A device as the code builds it, without its constructor (which needs the whole server). */
	private static CDevice device(JSONObject community) throws Exception {
		// Unsafe.allocateInstance creates an AgentDevice without running any constructor, so all
		// its fields keep their default values. It is reached by reflection because it is not a
		// public API.
		Field f = Class.forName("sun.misc.Unsafe").getDeclaredField("theUnsafe");
		f.setAccessible(true);
		Object unsafe = f.get(null);
		CDevice d = (CDevice) unsafe.getClass().getMethod("allocateInstance", Class.class).invoke(unsafe, AgentDevice.class);
		// settingSNMPIP points the device at loopback, and retries 0 keeps a failed request from
		// being sent again.
		d.snmpCommunity = community.put("settingSNMPIP", "127.0.0.1").put("retries", 0);
		return d;
	}

	private static CDevice v2(String community) throws Exception {
		return device(new JSONObject().put("version", 2).put("string", b64(community)));
	}

	@Test
	public void getReturnsSysName() throws Exception {
		needsAgent();
		// The answer holds a results array of {oid, value} objects, here one entry for sysName.
		JSONObject res = CSNMPUtils.get(v2("public"), new JSONObject().put("device", "127.0.0.1").put("oid", "1.3.6.1.2.1.1.5.0"));
		JSONArray r = res.getJSONArray("results");
		assertEquals(1, r.length());
		assertEquals("1.3.6.1.2.1.1.5.0", r.getJSONObject(0).getString("oid"));
		assertEquals(NAME, r.getJSONObject(0).getString("value"));
	}

	@Test
	public void walkReturnsSystemGroup() throws Exception {
		needsAgent();
		// Every returned OID must lie under the system subtree, so the walk stops at the end of
		// it.
		JSONObject res = CSNMPUtils.walk(v2("public"), new JSONObject().put("device", "127.0.0.1").put("oid", "1.3.6.1.2.1.1"));
		assertFalse(res.toString(), res.has("error"));
		Map<String, String> values = new HashMap<>();
		JSONArray r = res.getJSONArray("results");
		for (int i = 0; i < r.length(); i++) {
			String oid = r.getJSONObject(i).getString("oid");
			assertTrue(oid, oid.startsWith("1.3.6.1.2.1.1."));
			values.put(oid, r.getJSONObject(i).getString("value"));
		}
		assertEquals(NAME, values.get("1.3.6.1.2.1.1.5.0"));
		assertEquals(LOCATION, values.get("1.3.6.1.2.1.1.6.0"));
		// sysDescr is expected to contain "Linux", which assumes a Linux host, and sysObjectID to
		// lie under the enterprises subtree.
		assertTrue(values.get("1.3.6.1.2.1.1.1.0").contains("Linux"));
		assertTrue(values.get("1.3.6.1.2.1.1.2.0").startsWith("1.3.6.1.4.1."));
	}

	@Test
	public void getTableReturnsIfTable() throws Exception {
		needsAgent();
		CDevice dev = v2("public");
		List<TableEvent> rows = CSNMPUtils.getTable(dev, new OID[]{CSNMPUtils.ifIndex, IFDESCR, CSNMPUtils.ifOperStatus});
		assertNotNull(rows);
		long ifNumber = CSNMPUtils.getLong("127.0.0.1", port, dev.getSnmpCommunity(), IFNUMBER, -1);
		// getTable returns one TableEvent per row, so the count must equal the agent's ifNumber.
		assertEquals(ifNumber, rows.size());
		Integer lo = null;
		for (TableEvent e : rows) {
			// Each row's index equals its ifIndex column.
			assertEquals(e.getIndex().get(0), e.getColumns()[0].getVariable().toInt());
			if (e.getColumns()[1].getVariable().toString().equals("lo")) {
				lo = e.getIndex().get(0);
				// ifOperStatus 1 means the loopback interface is up.
				assertEquals(1, e.getColumns()[2].getVariable().toInt());
			}
		}
		// the agent reports the kernel's interface index
		assertEquals(Integer.valueOf(NetworkInterface.getByName("lo").getIndex()), lo);
		// the community-string overload, with the "-1" (own) context, reads the same table
		List<TableEvent> same = CSNMPUtils.getTable("127.0.0.1", port, 2, 0, 1000, "public", new OID[]{IFDESCR}, "-1");
		// The overload taking a community string reads the same number of rows.
		assertEquals(rows.size(), same.size());
	}

	@Test
	public void wrongCommunityGivesFailureValues() throws Exception {
		needsAgent();
		CDevice dev = v2("wrong");
		// Each call has its own failure value: getTable gives null, get gives an object with
		// "error", and getText and getLong give the default passed in.
		assertNull(CSNMPUtils.getTable(dev, new OID[]{CSNMPUtils.ifIndex}));
		assertTrue(CSNMPUtils.get(dev, new JSONObject().put("oid", "1.3.6.1.2.1.1.5.0")).has("error"));
		assertEquals("dflt", CSNMPUtils.getText("127.0.0.1", port, 2, 0, 300, "wrong", SYSNAME, "dflt"));
		assertEquals(-7L, CSNMPUtils.getLong("127.0.0.1", port, dev.getSnmpCommunity(), IFNUMBER, -7));
	}

	@Test
	public void v3UserReadsSysName() throws Exception {
		needsAgent();
		// The v3 user, SHA auth and AES privacy settings must match the user the agent was started
		// with for sysName to be read.
		JSONObject v3 = new JSONObject().put("version", 3).put("user", b64("rostestv3")).put("auth", "SHA")
				.put("pass", b64("rostestauth")).put("priv", "AES").put("privpass", b64("rostestpriv")).put("context", b64(""));
		assertEquals(NAME, CSNMPUtils.getText("127.0.0.1", port, v3, SYSNAME, "dflt"));
		assertNotNull(CSNMPUtils.getTable(device(v3), new OID[]{IFDESCR}));
		// Changing only the auth password makes the read fail, so getText returns the default.
		v3.put("pass", b64("wrongpassword"));
		assertEquals("dflt", CSNMPUtils.getText("127.0.0.1", port, v3, SYSNAME, "dflt"));
	}

	@Test
	public void indexToMACDecodesFdbIndex() {
		// dot1qTpFdbPort index: fdbId 10, then the MAC 00:1a:2b:3c:4d:5e
		assertEquals(0x001a2b3c4d5eL, CSNMPUtils.IndexToMAC(new OID("10.0.26.43.60.77.94"), 1));
		// Fewer than six bytes after the start position gives 0.
		assertEquals(0L, CSNMPUtils.IndexToMAC(new OID("10.0.26.43"), 1));
	}
}
