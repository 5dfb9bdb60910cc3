/*
 * Polls network devices over SNMP through one lazily started snmp4j session that every call
 * shares. Each public entry point builds a fresh PDU factory and turns either the device's
 * credentials JSON or plain community arguments into a target; building the target also sets the
 * factory's PDU type and, for v3, its context and the user in the session's USM. Single GETs,
 * table walks and subtree walks then run on that target. Failures come back as null, a caller's
 * default or an "error" key rather than as exceptions. The device readers fill CDevice with
 * system, interface and address data.
 */
package ros;

import java.io.IOException;
import java.math.BigInteger;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.codec.binary.Base64;
import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONObject;
import org.snmp4j.CommunityTarget;
import org.snmp4j.PDU;
import org.snmp4j.Snmp;
import org.snmp4j.Target;
import org.snmp4j.UserTarget;
import org.snmp4j.event.ResponseEvent;
import org.snmp4j.mp.MPv3;
import org.snmp4j.mp.SnmpConstants;
import org.snmp4j.security.AuthHMAC128SHA224;
import org.snmp4j.security.AuthHMAC192SHA256;
import org.snmp4j.security.AuthHMAC256SHA384;
import org.snmp4j.security.AuthHMAC384SHA512;
import org.snmp4j.security.AuthMD5;
import org.snmp4j.security.AuthSHA;
import org.snmp4j.security.Priv3DES;
import org.snmp4j.security.PrivAES128;
import org.snmp4j.security.PrivAES192;
import org.snmp4j.security.PrivAES256;
import org.snmp4j.security.PrivDES;
import org.snmp4j.security.SecurityLevel;
import org.snmp4j.security.SecurityModels;
import org.snmp4j.security.SecurityProtocols;
import org.snmp4j.security.USM;
import org.snmp4j.security.UsmUser;
import org.snmp4j.smi.IpAddress;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.UdpAddress;
import org.snmp4j.smi.Variable;
import org.snmp4j.smi.VariableBinding;
import org.snmp4j.transport.DefaultUdpTransportMapping;
import org.snmp4j.util.TableEvent;
import org.snmp4j.util.TableUtils;
import org.snmp4j.util.TreeEvent;
import org.snmp4j.util.TreeUtils;

import ros.snmpprobes.CiscoProbes;

/**
 * SNMP polling of devices (v1/v2c by community, v3 by user) over one shared snmp4j session.
 * Device credentials are the device's snmpCommunity JSON: {"version":2,"string":Base64,"retries"} or
 * {"version":3,"user","pass","auth","priv","privpass","context" (Base64 secrets),"retries"}.
 * Timeouts come from ROS.snmpTimeout.
 */
public class CSNMPUtils {
	private static final Logger log = Logger.getLogger("CSNMPUtils");

	// IF-MIB ifTable / ifXTable columns
	public static final OID ifIndex = new OID("1.3.6.1.2.1.2.2.1.1");
	public static final OID ifAdminStatus = new OID("1.3.6.1.2.1.2.2.1.7");
	public static final OID ifOperStatus = new OID("1.3.6.1.2.1.2.2.1.8");
	public static final OID ifInOctets = new OID("1.3.6.1.2.1.2.2.1.10");
	public static final OID ifInUcastPkts = new OID("1.3.6.1.2.1.2.2.1.11");
	public static final OID ifInErrors = new OID("1.3.6.1.2.1.2.2.1.14");
	public static final OID ifOutOctets = new OID("1.3.6.1.2.1.2.2.1.16");
	public static final OID ifOutUcastPkts = new OID("1.3.6.1.2.1.2.2.1.17");
	public static final OID ifOutErrors = new OID("1.3.6.1.2.1.2.2.1.20");
	/**
	 * The ifXTable 64-bit octet counters, for callers that need them where the 32-bit ifInOctets
	 * and ifOutOctets would wrap quickly.
	 */
	public static final OID ifHCInOctets = new OID("1.3.6.1.2.1.31.1.1.1.6");
	public static final OID ifHCOutOctets = new OID("1.3.6.1.2.1.31.1.1.1.10");
	private static final OID ifDescr = new OID("1.3.6.1.2.1.2.2.1.2");
	private static final OID ifType = new OID("1.3.6.1.2.1.2.2.1.3");
	private static final OID ifSpeed = new OID("1.3.6.1.2.1.2.2.1.5");
	private static final OID ifPhysAddress = new OID("1.3.6.1.2.1.2.2.1.6");
	private static final OID ifLastChange = new OID("1.3.6.1.2.1.2.2.1.9");
	private static final OID ifName = new OID("1.3.6.1.2.1.31.1.1.1.1");
	private static final OID ifHighSpeed = new OID("1.3.6.1.2.1.31.1.1.1.15");
	private static final OID ifAlias = new OID("1.3.6.1.2.1.31.1.1.1.18");

	// SNMPv2-MIB system group scalars
	private static final OID sysDescr = new OID("1.3.6.1.2.1.1.1.0");
	private static final OID sysObjectID = new OID("1.3.6.1.2.1.1.2.0");
	private static final OID sysUpTime = new OID("1.3.6.1.2.1.1.3.0");
	private static final OID sysName = new OID("1.3.6.1.2.1.1.5.0");
	private static final OID sysLocation = new OID("1.3.6.1.2.1.1.6.0");

	// IP-MIB ipAddrTable and ipNetToMediaTable
	private static final OID ipAdEntAddr = new OID("1.3.6.1.2.1.4.20.1.1");
	private static final OID ipAdEntIfIndex = new OID("1.3.6.1.2.1.4.20.1.2");
	private static final OID ipAdEntNetMask = new OID("1.3.6.1.2.1.4.20.1.3");
	public static final OID ipNetToMediaIndex = new OID("1.3.6.1.2.1.4.22.1.1"); // ipNetToMediaIfIndex
	public static final OID ipNetToMediaPhysAddress = new OID("1.3.6.1.2.1.4.22.1.2");
	public static final OID ipNetToMediaNetAddress = new OID("1.3.6.1.2.1.4.22.1.3");

	// BRIDGE-MIB and Q-BRIDGE-MIB
	public static final OID dot1dBasePortIfIndex = new OID("1.3.6.1.2.1.17.1.4.1.2");
	/**
	 * dot1dTpFdbTable rows are indexed by the six MAC bytes, so IndexToMAC(index, 0) recovers the
	 * address from a row.
	 */
	public static final OID dot1dTpFdbAddress = new OID("1.3.6.1.2.1.17.4.3.1.1");
	public static final OID dot1dTpFdbPort = new OID("1.3.6.1.2.1.17.4.3.1.2");
	/**
	 * The first index sub-identifier is the fdbId, so IndexToMAC(index, 1) reads the MAC; the
	 * ciscoSB200VlanTable constant below holds the same OID.
	 */
	public static final OID dot1qTpFdbPort = new OID("1.3.6.1.2.1.17.7.1.2.2.1.2"); // index fdbId.mac
	// Cisco SB switches: the Q-BRIDGE forwarding table, rows indexed vlan(fdbId).mac
	public static final OID ciscoSB200VlanTable = new OID("1.3.6.1.2.1.17.7.1.2.2.1.2");
	// Cisco SB switches: VLAN names, rows indexed by VLAN id (Q-BRIDGE dot1qVlanStaticName)
	public static final OID rldot1qVlanStaticName = new OID("1.3.6.1.2.1.17.7.1.4.3.1.1");

	// LLDP-MIB lldpRemTable and lldpRemManAddrTable
	public static final OID lldpRemChassisIdSubtype = new OID("1.0.8802.1.1.2.1.4.1.1.4");
	public static final OID lldpRemChassisId = new OID("1.0.8802.1.1.2.1.4.1.1.5");
	public static final OID lldpRemPortId = new OID("1.0.8802.1.1.2.1.4.1.1.7");
	public static final OID lldpRemPortDesc = new OID("1.0.8802.1.1.2.1.4.1.1.8");
	public static final OID lldpRemSysName = new OID("1.0.8802.1.1.2.1.4.1.1.9");
	public static final OID lldpRemSysDesc = new OID("1.0.8802.1.1.2.1.4.1.1.10");
	public static final OID lldpRemSysCapEnabled = new OID("1.0.8802.1.1.2.1.4.1.1.12");
	public static final OID lldpRemManAddrIfSubtype = new OID("1.0.8802.1.1.2.1.4.2.1.3");

	// CISCO-CDP-MIB cdpCacheTable
	public static final OID cdpCacheAddressType = new OID("1.3.6.1.4.1.9.9.23.1.2.1.1.3");
	public static final OID cdpCacheAddress = new OID("1.3.6.1.4.1.9.9.23.1.2.1.1.4");
	public static final OID cdpCacheDeviceId = new OID("1.3.6.1.4.1.9.9.23.1.2.1.1.6");
	public static final OID cdpCacheDevicePort = new OID("1.3.6.1.4.1.9.9.23.1.2.1.1.7");
	public static final OID cdpCachePlatform = new OID("1.3.6.1.4.1.9.9.23.1.2.1.1.8");

	// CISCO-VTP-MIB vtpVlanTable columns of management domain 1, so the row index is the VLAN id
	public static final OID vtpVlanState = new OID("1.3.6.1.4.1.9.9.46.1.3.1.1.2.1");
	public static final OID vtpVlanType = new OID("1.3.6.1.4.1.9.9.46.1.3.1.1.3.1");
	public static final OID vtpVlanName = new OID("1.3.6.1.4.1.9.9.46.1.3.1.1.4.1");
	public static final OID vtpVlanIfIndex = new OID("1.3.6.1.4.1.9.9.46.1.3.1.1.18.1");

	/**
	 * Written only inside the synchronized session(), which every other method goes through, so it
	 * is created and set listening exactly once.
	 */
	private static Snmp snmp = null;

	/** The shared session, started on first use. */
	private static synchronized Snmp session() throws IOException {
		if (snmp == null) {
			// The USM is registered with the process-wide SecurityModels singleton and gets a
			// fresh local engine id, which is why this runs only on first use.
			SecurityProtocols sp = SecurityProtocols.getInstance().addDefaultProtocols();
			// MD5 and SHA-1 are left out of snmp4j's defaults but are what most devices use
			sp.addAuthenticationProtocol(new AuthMD5());
			sp.addAuthenticationProtocol(new AuthSHA());
			SecurityModels.getInstance().addSecurityModel(new USM(sp, new OctetString(MPv3.createLocalEngineID()), 0));
			Snmp s = new Snmp(new DefaultUdpTransportMapping());
			// listen() starts the UDP transport's receive side; without it send() would get no
			// responses.
			s.listen();
			snmp = s;
		}
		return snmp;
	}

	/** A v1/v2c target; a context other than null or "-1" is sent as community@context (per-VLAN tables). */
	private static Target<UdpAddress> communityTarget(String ip, int port, int version, int retries, int timeout, String community, String context, CKPDUFactory f) throws IOException {
		// With community "public" and context "20", the target's community becomes "public@20".
		String c = community;
		if (context != null && !context.isEmpty() && !context.equals("-1")) {
			c = community + "@" + context;
		}
		CommunityTarget<UdpAddress> t = new CommunityTarget<>(new UdpAddress(InetAddress.getByName(ip), port), new OctetString(c));
		t.setVersion(version == 1 ? SnmpConstants.version1 : SnmpConstants.version2c);
		t.setRetries(retries);
		t.setTimeout(timeout);
		// SNMPv1 has no GETBULK, so v1 walks use GETNEXT; every other version number goes out as
		// v2c with GETBULK.
		f.setPduType(version == 1 ? PDU.GETNEXT : PDU.GETBULK);
		return t;
	}

	/** A target from the credentials JSON; for v3 the user is localized to the agent's engine id. */
	private static Target<UdpAddress> target(String ip, int port, JSONObject cred, int timeout, String context, CKPDUFactory f) throws IOException {
		// A missing credentials object yields a null target, which get() and table() both turn
		// into a null result.
		if (cred == null || !cred.has("version")) {
			return null;
		}
		int version = cred.getInt("version");
		// Any version other than 3, including an unknown number, is treated as a community
		// credential.
		int retries = cred.optInt("retries", 2);
		if (version != 3) {
			return communityTarget(ip, port, version, retries, timeout, decode(cred, "string"), context, f);
		}
		UdpAddress address = new UdpAddress(InetAddress.getByName(ip), port);
		OctetString user = new OctetString(decode(cred, "user"));
		OID auth = authProtocol(cred.optString("auth", ""));
		// Privacy is considered only when authentication is set, so an unknown or absent auth name
		// always ends in noAuthNoPriv, whatever priv says.
		OID priv = auth == null ? null : privProtocol(cred.optString("priv", ""));
		Snmp s = session();
		// Engine discovery costs one network round trip on every call. The user has to be
		// localized to this engine id before the request, or the agent answers with a REPORT.
		byte[] engine = s.discoverAuthoritativeEngineID(address, timeout);
		if (engine == null) {
			log.debug("no SNMPv3 engine id from " + ip + ":" + port);
			return null;
		}
		// Users are added to the shared USM under the agent's engine id, so another device with
		// the same user name but a different engine gets its own entry.
		s.getUSM().addUser(new UsmUser(user, auth, auth == null ? null : new OctetString(decode(cred, "pass")),
				priv, priv == null ? null : new OctetString(decode(cred, "privpass"))), new OctetString(engine));
		UserTarget<UdpAddress> t = new UserTarget<>(address, user, engine,
				auth == null ? SecurityLevel.NOAUTH_NOPRIV : (priv == null ? SecurityLevel.AUTH_NOPRIV : SecurityLevel.AUTH_PRIV));
		t.setRetries(retries);
		t.setTimeout(timeout);
		// Cisco names the per-VLAN bridge contexts "vlan-N"; otherwise the configured context
		String ctx = decode(cred, "context");
		if (context != null && !context.isEmpty() && !context.equals("-1")) {
			ctx = "vlan-" + context;
		}
		f.setContextName(new OctetString(ctx));
		f.setPduType(PDU.GETBULK);
		return t;
	}

	private static String decode(JSONObject cred, String key) {
		// new String(byte[]) uses the platform default charset, so secrets are expected to decode
		// cleanly in it.
		return new String(Base64.decodeBase64(cred.optString(key, "")));
	}

	private static OID authProtocol(String name) {
		// Case and hyphens are normalized first, so "sha-256" becomes "SHA256" and maps to
		// AuthHMAC192SHA256. Unrecognized names return null, which target() treats as no
		// authentication.
		switch (name.toUpperCase().replace("-", "")) {
			case "MD5": return AuthMD5.ID;
			case "SHA": case "SHA1": return AuthSHA.ID;
			case "SHA224": return AuthHMAC128SHA224.ID;
			case "SHA256": return AuthHMAC192SHA256.ID;
			case "SHA384": return AuthHMAC256SHA384.ID;
			case "SHA512": return AuthHMAC384SHA512.ID;
			default: return null;
		}
	}

	private static OID privProtocol(String name) {
		// "aes-128" normalizes to "AES128" and maps to PrivAES128. Anything unmatched returns
		// null, meaning no privacy.
		switch (name.toUpperCase().replace("-", "")) {
			case "DES": return PrivDES.ID;
			case "3DES": return Priv3DES.ID;
			case "AES": case "AES128": return PrivAES128.ID;
			case "AES192": return PrivAES192.ID;
			case "AES256": return PrivAES256.ID;
			default: return null;
		}
	}

	/** One GET; null on timeout, SNMP error or v3 report. */
	private static PDU get(Target<?> t, CKPDUFactory f, OID... oids) {
		if (t == null) {
			return null;
		}
		try {
			// The factory may carry a v3 context name from target(). The type it set there is for
			// walks, so it is overridden here with GET.
			PDU pdu = f.createPDU(t);
			pdu.setType(PDU.GET);
			for (OID o : oids) {
				pdu.add(new VariableBinding(o));
			}
			ResponseEvent<?> ev = session().send(pdu, t);
			PDU resp = ev.getResponse();
			// A v3 REPORT, such as one for an unknown user or a time-window failure, counts as a
			// failure just like a timeout.
			if (resp == null || resp.getType() == PDU.REPORT || resp.getErrorStatus() != PDU.noError) {
				log.debug("SNMP get failed " + t.getAddress() + " " + (resp == null ? "timeout" : resp.getErrorStatusText()));
				return null;
			}
			return resp;
		} catch (IOException ex) {
			log.warn("SNMP get " + t.getAddress() + " " + ex);
			return null;
		}
	}

	private static Variable getVariable(Target<?> t, CKPDUFactory f, OID oid) {
		PDU resp = get(t, f, oid);
		// Only the first binding is read. isException covers noSuchObject, noSuchInstance and
		// endOfMibView, so a missing scalar returns null instead of a placeholder value.
		if (resp == null || resp.size() == 0 || resp.get(0).isException()) {
			return null;
		}
		return resp.get(0).getVariable();
	}

	/** The rows of a table; error events are dropped, null when the walk failed with no row. */
	private static List<TableEvent> table(Target<?> t, CKPDUFactory f, OID[] columns) {
		if (t == null) {
			return null;
		}
		try {
			// Null lower and upper bounds ask TableUtils for the whole table, in rows of the
			// listed columns.
			List<TableEvent> events = new TableUtils(session(), f).getTable(t, columns, null, null);
			List<TableEvent> rows = new ArrayList<>(events.size());
			String error = null;
			for (TableEvent e : events) {
				if (e.isError()) {
					error = e.getErrorMessage();
				} else {
					rows.add(e);
				}
			}
			// A walk that errors after some rows still returns those rows. Null comes back only
			// when the error left no rows at all, while a clean walk of an empty table returns an
			// empty list.
			if (error != null) {
				log.debug("SNMP table " + t.getAddress() + " " + columns[0] + ": " + error);
				if (rows.isEmpty()) {
					return null;
				}
			}
			return rows;
		} catch (IOException ex) {
			log.warn("SNMP table " + t.getAddress() + " " + ex);
			return null;
		}
	}

	public static List<TableEvent> getTable(CDevice dev, OID[] columns) {
		// "-1" selects the device's own context in both communityTarget and target.
		return getTable(dev, columns, "-1");
	}

	/** context: a VLAN for per-VLAN bridge tables; "-1" or null is the device's own context. */
	public static List<TableEvent> getTable(CDevice dev, OID[] columns, String context) {
		try {
			CKPDUFactory f = new CKPDUFactory();
			// The same factory is passed to target and table so the PDU type and context set while
			// building the target apply to the walk.
			return table(target(dev.getSNMPIP(), dev.getSNMPPort(), dev.getSnmpCommunity(), dev.getSnmpTimeout(), context, f), f, columns);
		} catch (Exception ex) {
			log.warn("getTable " + dev.getSNMPIP() + " " + ex);
			return null;
		}
	}

	public static List<TableEvent> getTable(String ip, int port, int version, int retries, int timeout, String community, OID[] columns, String context) {
		try {
			CKPDUFactory f = new CKPDUFactory();
			return table(communityTarget(ip, port, version, retries, timeout, community, context, f), f, columns);
		} catch (Exception ex) {
			log.warn("getTable " + ip + " " + ex);
			return null;
		}
	}

	public static long getLong(String ip, int port, JSONObject community, OID oid, long dflt) {
		try {
			CKPDUFactory f = new CKPDUFactory();
			// This uses the global ROS.snmpTimeout rather than a per-device timeout, and it sends
			// no context.
			return toLong(getVariable(target(ip, port, community, ROS.snmpTimeout, null, f), f, oid), dflt);
		} catch (Exception ex) {
			log.warn("getLong " + ip + " " + oid + " " + ex);
			return dflt;
		}
	}

	public static long getLong(String ip, int port, int version, int retries, int timeout, String community, OID oid, long dflt) {
		try {
			CKPDUFactory f = new CKPDUFactory();
			return toLong(getVariable(communityTarget(ip, port, version, retries, timeout, community, null, f), f, oid), dflt);
		} catch (Exception ex) {
			log.warn("getLong " + ip + " " + oid + " " + ex);
			return dflt;
		}
	}

	public static String getText(String ip, int port, JSONObject community, OID oid, String dflt) {
		try {
			CKPDUFactory f = new CKPDUFactory();
			Variable v = getVariable(target(ip, port, community, ROS.snmpTimeout, null, f), f, oid);
			return v == null ? dflt : v.toString();
		} catch (Exception ex) {
			log.warn("getText " + ip + " " + oid + " " + ex);
			return dflt;
		}
	}

	public static String getText(String ip, int port, int version, int retries, int timeout, String community, OID oid, String dflt) {
		try {
			CKPDUFactory f = new CKPDUFactory();
			Variable v = getVariable(communityTarget(ip, port, version, retries, timeout, community, null, f), f, oid);
			return v == null ? dflt : v.toString();
		} catch (Exception ex) {
			log.warn("getText " + ip + " " + oid + " " + ex);
			return dflt;
		}
	}

	/**
	 * A variable whose type throws UnsupportedOperationException from toLong also yields dflt.
	 */
	private static long toLong(Variable v, long dflt) {
		if (v == null) {
			return dflt;
		}
		try {
			return v.toLong();
		} catch (UnsupportedOperationException ex) {
			return dflt;
		}
	}

	/** The OIDs of the API request: "oid" as a string or an array of strings. */
	private static OID[] requestOIDs(JSONObject request) {
		// A request with neither an "oid" array nor an "oid" string throws JSONException from
		// getString. The API methods catch it and report it as "error".
		JSONArray a = request.optJSONArray("oid");
		if (a == null) {
			a = new JSONArray().put(request.getString("oid"));
		}
		OID[] oids = new OID[a.length()];
		for (int i = 0; i < oids.length; i++) {
			// One leading dot is stripped, so ".1.3.6.1.2.1.1.5.0" parses as "1.3.6.1.2.1.1.5.0".
			oids[i] = new OID(a.getString(i).replaceFirst("^\\.", ""));
		}
		return oids;
	}

	private static JSONObject toJSON(VariableBinding vb) {
		return new JSONObject()
				.put("oid", vb.getOid().toDottedString())
				.put("type", vb.getVariable().getSyntaxString())
				.put("value", vb.toValueString());
	}

	/** API "snmpget": {"results":[{oid,type,value}]}, or {"error"} when the device does not answer. */
	public static JSONObject get(CDevice dev, JSONObject request) {
		JSONObject res = new JSONObject();
		JSONArray results = new JSONArray();
		CKPDUFactory f = new CKPDUFactory();
		try {
			// A null target from bad credentials or a failed v3 engine discovery ends up as the
			// same "No response" error as a timeout.
			PDU resp = get(target(dev.getSNMPIP(), dev.getSNMPPort(), dev.getSnmpCommunity(), dev.getSnmpTimeout(), null, f), f, requestOIDs(request));
			if (resp == null) {
				return res.put("error", "No response from " + dev.getSNMPIP());
			}
			for (VariableBinding vb : resp.getVariableBindings()) {
				results.put(toJSON(vb));
			}
		} catch (Exception ex) {
			log.warn("snmpget " + dev.getSNMPIP() + " " + ex);
			return res.put("error", ex.toString());
		}
		return res.put("results", results);
	}

	/** API "snmpwalk" of the subtree under "oid": {"results":[{oid,type,value}]}, plus "error" on failure. */
	public static JSONObject walk(CDevice dev, JSONObject request) {
		JSONObject res = new JSONObject();
		JSONArray results = new JSONArray();
		CKPDUFactory f = new CKPDUFactory();
		try {
			Target<UdpAddress> t = target(dev.getSNMPIP(), dev.getSNMPPort(), dev.getSnmpCommunity(), dev.getSnmpTimeout(), null, f);
			if (t == null) {
				return res.put("error", "No response from " + dev.getSNMPIP());
			}
			// Only the first requested OID is walked; any further OIDs in the request are ignored.
			List<TreeEvent> events = new TreeUtils(session(), f).getSubtree(t, requestOIDs(request)[0]);
			for (TreeEvent e : events) {
				if (e.isError()) {
					// An error event sets "error" but does not stop the loop, so rows from other
					// events are still returned and "results" is always present.
					res.put("error", e.getErrorMessage());
				} else if (e.getVariableBindings() != null) {
					for (VariableBinding vb : e.getVariableBindings()) {
						results.put(toJSON(vb));
					}
				}
			}
		} catch (Exception ex) {
			log.warn("snmpwalk " + dev.getSNMPIP() + " " + ex);
			res.put("error", ex.toString());
		}
		return res.put("results", results);
	}

	/**
	 * Looks for working credentials: the device's own first, then the customer's snmpsettings entries.
	 * The first that answers sysObjectID is stored on the device (keeping its settingSNMPIP).
	 */
	public static void findCommunity(CDevice dev, JSONArray communities) {
		JSONObject own = dev.getSnmpCommunity();
		// A device with no stored credentials gets a null target, which fails here, so the list is
		// tried next.
		if (answers(dev, own)) {
			dev.snmpOK = true;
			return;
		}
		for (int i = 0; communities != null && i < communities.length(); i++) {
			// Round-tripping through a string makes a separate object, so adding settingSNMPIP
			// does not change the shared communities array.
			JSONObject cred = new JSONObject(communities.getJSONObject(i).toString());
			if (own != null && own.has("settingSNMPIP")) {
				cred.put("settingSNMPIP", own.getString("settingSNMPIP"));
			}
			if (answers(dev, cred)) {
				dev.setSnmpCommunity(cred);
				dev.snmpOK = true;
				return;
			}
		}
		// Reached when neither the device's credentials nor any list entry answered, including a
		// null or empty list.
		dev.snmpOK = false;
	}

	private static boolean answers(CDevice dev, JSONObject cred) {
		try {
			CKPDUFactory f = new CKPDUFactory();
			// sysObjectID exists on essentially every agent, so any non-exception answer proves
			// the credentials work.
			return getVariable(target(dev.getSNMPIP(), dev.getSNMPPort(), cred, dev.getSnmpTimeout(), null, f), f, sysObjectID) != null;
		} catch (Exception ex) {
			log.debug("findCommunity " + dev.getSNMPIP() + " " + ex);
			return false;
		}
	}

	/** sysDescr, sysObjectID (which picks the device's probe), sysUpTime, sysName and sysLocation. */
	public static void getSystemDetails(CDevice dev) {
		try {
			CKPDUFactory f = new CKPDUFactory();
			PDU resp = get(target(dev.getSNMPIP(), dev.getSNMPPort(), dev.getSnmpCommunity(), dev.getSnmpTimeout(), null, f), f,
					sysDescr, sysObjectID, sysUpTime, sysName, sysLocation);
			if (resp == null) {
				return;
			}
			// Bindings are matched by OID, not by position, so the order of the agent's answer
			// does not matter.
			for (VariableBinding vb : resp.getVariableBindings()) {
				if (vb.isException()) {
					continue;
				}
				OID o = vb.getOid();
				Variable v = vb.getVariable();
				if (o.equals(sysDescr)) {
					dev.setsysDescr(v.toString());
				} else if (o.equals(sysObjectID)) {
					// The cast assumes the agent returned an OID-typed value. Any exception here
					// ends the loop in the outer catch, leaving later bindings unset.
					dev.setsysObjectid(((OID) v).toDottedString());
				} else if (o.equals(sysUpTime)) {
					// sysUpTime is TimeTicks, so toLong gives hundredths of a second.
					dev.getsysUpTime(v.toLong());
				} else if (o.equals(sysName)) {
					dev.setsysName(v.toString());
				} else if (o.equals(sysLocation)) {
					dev.setsysLocation(v.toString());
				}
			}
		} catch (Exception ex) {
			log.warn("getSystemDetails " + dev.getSNMPIP() + " " + ex);
		}
	}

	/** Reads ifTable/ifXTable into the device's interfaces; false when the device did not answer. */
	public static boolean getInterfaceDetails(CDevice dev) {
		List<TableEvent> list = getTable(dev, new OID[]{ifDescr, ifType, ifSpeed, ifPhysAddress, ifAdminStatus,
			ifOperStatus, ifLastChange, ifName, ifAlias, ifHighSpeed});
		if (list == null) {
			return false;
		}
		for (TableEvent e : list) {
			// The column array follows the OID array above: 0 ifDescr, 1 ifType, 2 ifSpeed, 3
			// ifPhysAddress, 4 admin, 5 oper, 6 ifLastChange, 7 ifName, 8 ifAlias and 9
			// ifHighSpeed.
			if (e.getColumns() == null || e.getIndex() == null || e.getIndex().size() == 0) {
				continue;
			}
			VariableBinding[] c = e.getColumns();
			long speed = c[2] == null ? 0 : c[2].getVariable().toLong();
			// ifSpeed saturates at 4294967295; ifHighSpeed is in Mbit/s
			if (speed >= 4294967295L && c[9] != null && c[9].getVariable().toLong() > 0) {
				// For a 10 Gbit/s port, ifSpeed reads 4294967295 and ifHighSpeed 10000, giving
				// 10,000,000,000 bit/s.
				speed = c[9].getVariable().toLong() * 1000000L;
			}
			long mac = 0;
			// Only 6-byte addresses are packed, most significant byte first: 00:1a:2b:3c:4d:5e
			// becomes 0x001A2B3C4D5E. Any other length leaves 0.
			if (c[3] != null && c[3].getVariable() instanceof OctetString && ((OctetString) c[3].getVariable()).length() == 6) {
				for (byte b : ((OctetString) c[3].getVariable()).getValue()) {
					mac = (mac << 8) | (b & 0xff);
				}
			}
			try {
				// The row index is the single ifIndex sub-identifier. The same speed value fills
				// both speed arguments.
				dev.addInterfaceFromSNMP(e.getIndex().get(0), text(c[0]), text(c[8]), text(c[7]), (int) number(c[1]),
						(int) number(c[4]), (int) number(c[5]), speed, speed, mac, number(c[6]), false);
			} catch (Exception ex) {
				log.warn("getInterfaceDetails " + dev.getSNMPIP() + " " + e.getIndex() + " " + ex);
			}
		}
		// True means the walk answered, even if no rows were usable.
		return true;
	}

	private static String text(VariableBinding vb) {
		return vb == null || vb.isException() ? "" : vb.getVariable().toString();
	}

	private static long number(VariableBinding vb) {
		// Missing, exception and non-numeric columns all read as 0, so the int casts above get 0
		// for absent values.
		return vb == null || vb.isException() ? 0 : toLong(vb.getVariable(), 0);
	}

	/** Reads ipAddrTable: each IPv4 address and mask onto its interface. */
	public static void getInterfaceIPs(CDevice dev) {
		List<TableEvent> list = getTable(dev, new OID[]{ipAdEntAddr, ipAdEntIfIndex, ipAdEntNetMask});
		if (list == null) {
			return;
		}
		for (TableEvent e : list) {
			VariableBinding[] c = e.getColumns();
			// A row missing any of the three columns, or with a non-IPv4 address or mask, is
			// skipped.
			if (c == null || c[0] == null || c[1] == null || c[2] == null
					|| !(c[0].getVariable() instanceof IpAddress) || !(c[2].getVariable() instanceof IpAddress)) {
				continue;
			}
			// addresses are signed big-endian BigIntegers throughout
			BigInteger address = new BigInteger(((IpAddress) c[0].getVariable()).getInetAddress().getAddress());
			BigInteger mask = new BigInteger(((IpAddress) c[2].getVariable()).getInetAddress().getAddress());
			// The middle column is the ifIndex that the address belongs to.
			dev.addInterfaceIPFromSNMP(address, mask, c[1].getVariable().toInt());
		}
	}

	public static void getIPNetToMedia(CDevice dev, long now) {
		// Delegates entirely to CiscoProbes, which receives the device and the current time.
		CiscoProbes.getIPNetToMedia(dev, now);
	}

	/** Six index sub-identifiers from start as a MAC; 0 when the index cannot hold one. */
	public static long IndexToMAC(OID index, int start) {
		// The index must hold six sub-identifiers starting at start, or the result is 0.
		if (index == null || start < 0 || index.size() < start + 6) {
			return 0;
		}
		long mac = 0;
		for (int i = start; i < start + 6; i++) {
			int b = index.get(i);
			// Sub-identifiers are unsigned 32-bit, so values above Integer.MAX_VALUE read as
			// negative ints. Those and values over 255 cannot be MAC bytes.
			if (b < 0 || b > 255) {
				return 0;
			}
			// For index 10.0.26.43.60.77.94 and start 1, the bytes 0, 26, 43, 60, 77 and 94 give
			// 0x001A2B3C4D5E.
			mac = (mac << 8) | b;
		}
		return mac;
	}
}
