/*
 * Runs a real snmpd agent on a free loopback UDP port and checks device handling against it: web
 * actions add, map and remove devices, the collection manager polls one agent device, and the REST
 * types read back what was polled. CTestAgent.start and CTestServer.start run once for the class,
 * and polled() adds and polls the agent device only once for every test that needs it. Tests that
 * depend on the agent are skipped through Assume when snmpd is not installed. Other tests still
 * run against the server and its database.
 */
package ros;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.math.BigInteger;
import java.net.NetworkInterface;
import java.net.URLEncoder;
import java.util.function.BooleanSupplier;

import org.apache.commons.codec.binary.Base64;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Assume;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Devices and SNMP polling against a real net-snmp agent (snmpd) on a free 127.0.0.1 UDP port:
 * devices added by the web action, a device polled by CCollectionManager (system details,
 * ifTable, interface addresses, LLDP neighbours) into the device and its tables, and the REST
 * types devices, interfacelist, snmpget and snmpwalk.
 */
public class DevicePollingTest {
	/**
	 * Expected sysName and sysLocation: the agent is started with these, and the tests compare the
	 * polled device, the table row and the REST answers against them.
	 */
	private static final String NAME = "rostest-polled";
	private static final String LOCATION = "rostest-rack";
	private static final String DB = "rostest_devicepolling";

	/**
	 * The agent's UDP port, copied in start() before any AgentDevice is made, because getSNMPPort
	 * reads it on every call.
	 */
	private static int port;
	private static CTestAgent agent;
	private static ROS ros;

	/** The SNMP port is fixed at 161 in CDevice; this device's is the test agent's. */
	static class AgentDevice extends CDevice {
		AgentDevice(CCustomerData cd, int id, BigInteger ip) {
			super(cd, id, ip);
		}

		@Override
		int getSNMPPort() {
			return port;
		}
	}

	@BeforeClass
	public static void start() throws Exception {
		// A short SNMP timeout, so requests that get no answer (such as the wrong SNMPv3 password
		// at the end) fail quickly instead of stalling the test.
		ROS.snmpTimeout = 1000;
		// one LLDP neighbour (lldpRemTable row 0.3.1): chassis id subtype 5, network address 10.0.0.7
		String lldp = "1.0.8802.1.1.2.1.4.1.1.";
		// Returns null when snmpd cannot be started, which leaves port at 0 and makes polled()
		// skip the tests that depend on it.
		agent = CTestAgent.start(NAME, LOCATION, ""
				+ "override " + lldp + "4.0.3.1 integer 5\n"
				+ "override " + lldp + "5.0.3.1 octet_str 0x010a000007\n"
				+ "override " + lldp + "8.0.3.1 octet_str \"Gi0/7\"\n"
				+ "override " + lldp + "9.0.3.1 octet_str \"neighbour-sw\"\n"
				+ "override " + lldp + "10.0.3.1 octet_str \"Test platform\"\n");
		if (agent != null) {
			port = agent.port;
		}
		ros = CTestServer.start(DB);
	}

	@AfterClass
	public static void stop() throws Exception {
		if (agent != null) {
			agent.stop();
		}
	}

	/**
	 * Takes name/value pairs and always puts the admin credentials first. Only values are
	 * URL-encoded, and an odd count of arguments throws. For example, form("action", "x y") gives
	 * "userName=admin&userPass=admin&action=x+y".
	 */
	private static String form(String... kv) throws Exception {
		StringBuilder sb = new StringBuilder("userName=admin&userPass=admin");
		for (int i = 0; i < kv.length; i += 2) {
			sb.append('&').append(kv[i]).append('=').append(URLEncoder.encode(kv[i + 1], "UTF-8"));
		}
		return sb.toString();
	}

	private static JSONObject rest(JSONObject request) throws Exception {
		// Sends the request JSON as the form field jsonRequest to /rest/, then trims the answer
		// and parses it as a JSON object.
		return new JSONObject(CTestServer.http(ros, "/rest/", form("jsonRequest", request.toString())).trim());
	}

	private static void waitFor(String what, BooleanSupplier done) throws Exception {
		// Checks the condition every 100 ms for up to 20 seconds. On timeout it throws
		// AssertionError, so the test fails and names what it was waiting for.
		long end = System.currentTimeMillis() + 20000;
		while (!done.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting for " + what);
			}
			Thread.sleep(100);
		}
	}

	private static long count(String sql, Object... args) {
		// The default of -1 is returned when the query yields nothing, so a failed query can never
		// pass for a count of zero.
		return ros.databaseManager.getLongFromDB(sql, args, -1);
	}

	/**
	 * Shared by every test and filled once by polled(); it stays null if the first poll times out.
	 */
	private static CDevice polled;
	private static String polledCommunity;

	/**
	 * The agent's device, once: the customer's SNMP community is set by the web action, the device
	 * is added without one (as CCustomerData.addDevice does, but with the agent's port) and
	 * CCollectionManager polls it.
	 */
	private static synchronized CDevice polled() throws Exception {
		// Skips the calling test, rather than failing it, when no agent is running.
		Assume.assumeTrue("snmpd is not installed", agent != null);
		if (polled == null) {
			// Sets the customer's community before the device exists, so the first poll already
			// has it to use.
			CTestServer.http(ros, "/", form("action", "savecustomersettings", "settingname", "snmpsettings", "setting", "public"));
			CCustomerData cd = ROS.customerData;
			BigInteger ip = CROSUtils.inet_atob("127.0.0.1");
			// Built as an AgentDevice so that polling reaches the agent's port and not the fixed
			// one.
			CDevice dev = new AgentDevice(cd, ros.getUniqueDeviceID(0, ip), ip);
			dev.save();
			cd.devices.put(ip, dev);
			// The first poll is complete once a duration has been recorded and the device is no
			// longer running.
			waitFor("the first poll", () -> dev.lastPollDuration > 0 && !dev.isRunning);
			// Captured right after that first poll, so the test can check which community the
			// device kept.
			polledCommunity = dev.getSnmpCommunity().toString();
			polled = dev;
		}
		return polled;
	}

	@Test
	public void webActionsAddDevices() throws Exception {
		// loopback addresses: the collection manager polls them too
		CTestServer.http(ros, "/", form("settingType", "devices", "action", "saveDevicesNew",
				"devices", "# ip,community,name\r\n127.0.0.11,bulkcomm,edge-1\r\n127.0.0.12\r\n"));
		CTestServer.http(ros, "/", form("settingType", "device", "action", "saveDeviceNew", "device", "127.0.0.13", "snmpcommunity", "uicomm"));
		CCustomerData cd = ROS.customerData;
		CDevice d1 = cd.getDevice("127.0.0.11");
		assertNotNull(d1);
		assertEquals("edge-1", d1.name);
		assertEquals("bulkcomm", new String(Base64.decodeBase64(d1.getSnmpCommunity().getString("string"))));
		assertNotNull(cd.getDevice("127.0.0.12"));
		assertEquals("uicomm", new String(Base64.decodeBase64(cd.getDevice("127.0.0.13").getSnmpCommunity().getString("string"))));
		// Exactly three rows are expected for the three addresses, so a device must not be saved
		// twice.
		assertEquals(3L, count("select count(*)::bigint from devices where ip in ('127.0.0.11','127.0.0.12','127.0.0.13')"));
		assertEquals("edge-1", ros.databaseManager.getStringFromDB("select display from devices where ip=?", new Object[]{"127.0.0.11"}, ""));
		// The stored community is JSON whose "string" member holds the community in Base64,
		// matching the decoded value checked above.
		assertTrue(ros.databaseManager.getStringFromDB("select snmpcommunity from devices where ip=?", new Object[]{"127.0.0.13"}, "").contains("\"string\":\"dWljb21t\""));
	}

	@Test
	public void textThatIsNoAddressAddsNoDevice() throws Exception {
		CTestServer.http(ros, "/", form("settingType", "device", "action", "saveDeviceNew", "device", "router-one"));
		// Checks both the in-memory map and the table, so the unparsable text left no entry in
		// either place.
		assertNull(ROS.customerData.devices.get(BigInteger.ZERO));
		assertEquals(0L, count("select count(*)::bigint from devices where ip in ('0.0.0.0','255.255.255.255')"));
	}

	@Test
	public void removeDeviceDropsItsRow() throws Exception {
		CTestServer.http(ros, "/", form("settingType", "device", "action", "saveDeviceNew", "device", "127.0.0.14"));
		// The device row must exist before removal; otherwise the zero count after removal would
		// prove nothing.
		assertEquals(1L, count("select count(*)::bigint from devices where ip='127.0.0.14'"));
		CTestServer.http(ros, "/", form("settingType", "device", "action", "Remove Device", "device", "127.0.0.14"));
		assertNull(ROS.customerData.getDevice("127.0.0.14"));
		assertEquals(0L, count("select count(*)::bigint from devices where ip='127.0.0.14'"));
	}

	@Test
	public void sysOIDIsMappedToAProbeClass() throws Exception {
		CTestServer.http(ros, "/", form("action", "saveSysOIDToSNMPProbe", "sysoid", "1.3.6.1.4.1.99999.1", "snmpPollerClasses", "ros.snmpprobes.Linux_2_6_32_FC65_Probe"));
		assertEquals(1L, count("select count(*)::bigint from snmppollerclassesforsysoid where sysoid=? and pollerclass=?", "1.3.6.1.4.1.99999.1", "ros.snmpprobes.Linux_2_6_32_FC65_Probe"));
	}

	@Test
	public void interfacePeriodSettingSetsCounterPolling() throws Exception {
		// The value is passed as a string and read back as the poll period of the getIfOctets
		// collection entry.
		CTestServer.http(ros, "/", form("action", "Save Settings", "snmpinterfaceperiod", "120000"));
		JSONArray c = ROS.defaultCollector.getJSONArray("collections");
		long period = 0;
		for (int i = 0; i < c.length(); i++) {
			CCollectionEntry e = (CCollectionEntry) c.get(i);
			// Keeps the period of the last getIfOctets entry. If there is no such entry it stays
			// 0, and the assertion fails.
			period = e.calling.equals("getIfOctets") ? e.pollperiod : period;
		}
		assertEquals(120000L, period);
	}

	@Test
	public void collectionManagerPollsDevice() throws Exception {
		CDevice dev = polled();
		BigInteger ip = dev.getIp();
		// the customer's community was found and kept on the device
		assertTrue(polledCommunity, polledCommunity.contains("\"string\":\"cHVibGlj\""));
		assertTrue(dev.snmpOK);
		assertEquals(NAME, dev.getSysName());
		assertEquals(LOCATION, dev.getSysLocation());
		// ifTable: the agent's interfaces by kernel index, with ipAddrTable's address on lo
		CInterface lo = dev.interfaces.get(NetworkInterface.getByName("lo").getIndex());
		assertNotNull(dev.interfaces.keySet().toString(), lo);
		assertEquals("lo", lo.getIfDescr());
		assertEquals(CROSUtils.inet_atob("255.0.0.0"), lo.getInterfaceIPs().get(ip).mask);
		// LLDP: the neighbour's chassis network address
		assertEquals(1, dev.lldpEntries.size());
		CLLDPEntryBase n = dev.lldpEntries.values().iterator().next();
		assertEquals("10.0.0.7", n.getPeerAddress());
		assertEquals("neighbour-sw", n.getPeerName());
		// the tables
		Object[] row = (Object[]) ros.databaseManager.getVectorFromDBprepared("select sysname,syslocation,snmpstate,interfaces,lldps from devices where device=?", new Object[]{ip}).get(0);
		assertEquals(NAME, row[0]);
		assertEquals(LOCATION, row[1]);
		assertEquals(Boolean.TRUE, row[2]);
		assertEquals(dev.interfaces.size(), ((Number) row[3]).intValue());
		assertEquals(1, ((Number) row[4]).intValue());
		// Waits for the interface rows rather than asserting once. It needs both the full count
		// and a row named lo at its index.
		waitFor("interface rows", () -> count("select count(*)::bigint from deviceinterfaces where device=?", ip) == dev.interfaces.size()
				&& count("select count(*)::bigint from deviceinterfaces where device=? and ifindex=? and name='lo'", ip, lo.ifindex) > 0);
		// Exactly one event from the neighbour's address, so a repeated poll must not raise the
		// event again.
		waitFor("New Neighbour event", () -> count("select count(*)::bigint from events where device=? and eventtype=-130 and eventsrc='10.0.0.7'", ip) == 1);
	}

	@Test
	public void apiTypesAnswerFromPolledDevice() throws Exception {
		// Makes sure the agent device exists and has been polled; the REST answers below are read
		// from it.
		polled();
		JSONArray ips = new JSONArray().put("127.0.0.1");
		JSONObject d = rest(new JSONObject().put("type", "devices").put("device", ips)).getJSONArray("devices").getJSONObject(0);
		assertEquals(NAME, d.getString("sysName"));
		assertEquals(LOCATION, d.getString("sysLocation"));

		JSONArray ifs = rest(new JSONObject().put("type", "interfacelist").put("device", ips)).getJSONArray("devices").getJSONObject(0).getJSONArray("interfaces");
		JSONObject lo = null;
		for (int i = 0; i < ifs.length(); i++) {
			if (ifs.getJSONObject(i).getString("ifDescr").equals("lo")) {
				lo = ifs.getJSONObject(i);
			}
		}
		assertNotNull(ifs.toString(), lo);
		// The first address listed on lo must be the loopback address that the poll found.
		assertEquals("127.0.0.1", lo.getJSONArray("interfaceIPs").getJSONObject(0).getString("ip"));
		// the kind beside the numeric type (24, softwareLoopback)
		assertEquals("interface", lo.getString("type"));
		assertEquals(24, lo.getInt("ifType"));

		JSONObject get = rest(new JSONObject().put("type", "snmpget").put("device", "127.0.0.1").put("oid", "1.3.6.1.2.1.1.5.0"));
		assertEquals(NAME, get.getJSONArray("results").getJSONObject(0).getString("value"));
		JSONObject walk = rest(new JSONObject().put("type", "snmpwalk").put("device", "127.0.0.1").put("oid", "1.3.6.1.2.1.1"));
		assertFalse(walk.toString(), walk.has("error"));
		// Matches the exact JSON object that the walk returns for sysLocation: OID, type name and
		// value.
		assertTrue(walk.toString(), walk.getJSONArray("results").toString().contains("{\"oid\":\"1.3.6.1.2.1.1.6.0\",\"type\":\"OCTET STRING\",\"value\":\"" + LOCATION + "\"}"));

		// SNMPv3 credentials from the device settings action; a wrong password gets no answer
		String[] v3 = {"settingType", "device", "action", "saveDevicesnmpCommunity", "device", "127.0.0.1", "settingVersion", "3",
			"settingUser", "rostestv3", "settingAuth", "SHA", "settingPass", "rostestauth", "settingPriv", "AES", "settingPrivPass", "rostestpriv"};
		// Saves SNMPv3 user, SHA authentication and AES privacy for the device. The get that
		// follows must then succeed over v3.
		CTestServer.http(ros, "/", form(v3));
		get = rest(new JSONObject().put("type", "snmpget").put("device", "127.0.0.1").put("oid", "1.3.6.1.2.1.1.5.0"));
		assertEquals(get.toString(), NAME, get.getJSONArray("results").getJSONObject(0).getString("value"));
		// Index 13 is the value of settingPass, so only the authentication password is replaced.
		v3[13] = "wrongpassword";
		CTestServer.http(ros, "/", form(v3));
		// With the wrong password the agent gives no answer, and the REST call reports an error.
		assertTrue(rest(new JSONObject().put("type", "snmpget").put("device", "127.0.0.1").put("oid", "1.3.6.1.2.1.1.5.0")).has("error"));
	}
}
