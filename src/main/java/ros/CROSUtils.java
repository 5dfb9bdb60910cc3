package ros;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.lang.management.ManagementFactory;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.text.DateFormat;
import java.text.FieldPosition;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.NavigableMap;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

import com.amazonaws.auth.AWSStaticCredentialsProvider;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.regions.Regions;
import com.amazonaws.services.ec2.AmazonEC2;
import com.amazonaws.services.ec2.AmazonEC2ClientBuilder;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.AmazonS3ClientBuilder;

/**
 * Static helpers used across the server: request parameters, addresses, byte decoding, time,
 * protocols, display formatting, system figures and HTTP.
 *
 * Addresses are BigIntegers of the address bytes read as signed (new BigInteger(bytes)), as the
 * packet decoders build them, so 192.168.1.1 is -1062731519.
 */
public class CROSUtils {
	private static final Logger log = Logger.getLogger("CROSUtils");

	/* ---------------------------------------------------------------- constants */

	public static final long minute5MS = 300000L;

	/** Candidate graph pane sizes in ms, ascending; CTimeWindow picks the first that fits. */
	public static final long[] windowPanes = { 1000L, 5000L, 10000L, 30000L, 60000L, 300000L, 600000L, 900000L, 1800000L,
			3600000L, 7200000L, 14400000L, 21600000L, 43200000L, 86400000L, 604800000L };

	/**
	 * The cast needs a runtime that provides the com.sun subtype. Without it, loading this class
	 * fails.
	 */
	public static final com.sun.management.OperatingSystemMXBean os = (com.sun.management.OperatingSystemMXBean) ManagementFactory
			.getOperatingSystemMXBean();

	/** Syslog (RFC 3164) timestamp; format is synchronized because devices share it. */
	public static final DateFormat formatterSyslog = new SimpleDateFormat("MMM dd HH:mm:ss", Locale.ENGLISH) {
		private static final long serialVersionUID = 1L;

		@Override
		public synchronized StringBuffer format(Date date, StringBuffer toAppendTo, FieldPosition pos) {
			return super.format(date, toAppendTo, pos);
		}
	};

	/**
	 * MAC vendor prefixes: key = prefix length in hex digits, value = map from the MAC with the
	 * low (12 - length) hex digits zeroed to the vendor name. Filled from the macvendors table.
	 */
	public static final NavigableMap<Integer, HashMap<Long, String>> macVendorsprefixed = new ConcurrentSkipListMap<Integer, HashMap<Long, String>>();

	/** IANA assigned internet protocol numbers (keywords). */
	public static final Map<Integer, String> protocolNames;
	/** Upper-case protocol keyword to number. */
	public static final Map<String, Integer> protocolNumbers;

	static {
		String[] names = { "HOPOPT", "ICMP", "IGMP", "GGP", "IPv4", "ST", "TCP", "CBT", "EGP", "IGP", "BBN-RCC-MON", "NVP-II", "PUP",
				"ARGUS", "EMCON", "XNET", "CHAOS", "UDP", "MUX", "DCN-MEAS", "HMP", "PRM", "XNS-IDP", "TRUNK-1", "TRUNK-2", "LEAF-1",
				"LEAF-2", "RDP", "IRTP", "ISO-TP4", "NETBLT", "MFE-NSP", "MERIT-INP", "DCCP", "3PC", "IDPR", "XTP", "DDP", "IDPR-CMTP",
				"TP++", "IL", "IPv6", "SDRP", "IPv6-Route", "IPv6-Frag", "IDRP", "RSVP", "GRE", "DSR", "BNA", "ESP", "AH", "I-NLSP",
				"SWIPE", "NARP", "Min-IPv4", "TLSP", "SKIP", "IPv6-ICMP", "IPv6-NoNxt", "IPv6-Opts", null, "CFTP", null, "SAT-EXPAK",
				"KRYPTOLAN", "RVD", "IPPC", null, "SAT-MON", "VISA", "IPCV", "CPNX", "CPHB", "WSN", "PVP", "BR-SAT-MON", "SUN-ND",
				"WB-MON", "WB-EXPAK", "ISO-IP", "VMTP", "SECURE-VMTP", "VINES", "IPTM", "NSFNET-IGP", "DGP", "TCF", "EIGRP", "OSPFIGP",
				"Sprite-RPC", "LARP", "MTP", "AX.25", "IPIP", "MICP", "SCC-SP", "ETHERIP", "ENCAP", null, "GMTP", "IFMP", "PNNI", "PIM",
				"ARIS", "SCPS", "QNX", "A/N", "IPComp", "SNP", "Compaq-Peer", "IPX-in-IP", "VRRP", "PGM", null, "L2TP", "DDX", "IATP",
				"STP", "SRP", "UTI", "SMP", "SM", "PTP", "ISIS over IPv4", "FIRE", "CRTP", "CRUDP", "SSCOPMCE", "IPLT", "SPS", "PIPE",
				"SCTP", "FC", "RSVP-E2E-IGNORE", "Mobility Header", "UDPLite", "MPLS-in-IP", "manet", "HIP", "Shim6", "WESP", "ROHC",
				"Ethernet", "AGGFRAG", "NSH" };
		LinkedHashMap<Integer, String> n = new LinkedHashMap<Integer, String>();
		LinkedHashMap<String, Integer> u = new LinkedHashMap<String, Integer>();
		// The array index is the protocol number. Null slots get no entry in either map, and names
		// are upper-cased so lookups ignore case.
		for (int i = 0; i < names.length; i++) {
			if (names[i] != null) {
				n.put(i, names[i]);
				u.put(names[i].toUpperCase(), i);
			}
		}
		protocolNames = Collections.unmodifiableMap(n);
		protocolNumbers = Collections.unmodifiableMap(u);
	}

	/** Summary report sources {table, key column, report name} over summarydscp. */
	public static final String[][] summaryReportDef = {
			{ "summarydscp", "device", "Summary Devices" },
			{ "summarydscp", "tos", "Summary TOS" },
			{ "summarydscp", "inif", "Summary Input Interface Index" },
			{ "summarydscp", "outif", "Summary Output Interface Index" } };

	/** Forensics report sources {table, String[] fields, report name} over netflow. */
	public static final Object[][] forensicsReportDef = {
			{ "netflow", new String[] { "srcadd" }, "Source Addresses" },
			{ "netflow", new String[] { "dstadd" }, "Destination Addresses" },
			{ "netflow", new String[] { "srcadd", "dstadd" }, "Conversations" },
			{ "netflow", new String[] { "srcadd", "dstadd", "proto", "dstport" }, "Conversations With Ports" },
			{ "netflow", new String[] { "appid" }, "Applications" },
			{ "netflow", new String[] { "proto" }, "Protocols" },
			{ "netflow", new String[] { "srcport" }, "Source Ports" },
			{ "netflow", new String[] { "dstport" }, "Destination Ports" },
			{ "netflow", new String[] { "proto", "dstport" }, "Protocols And Destination Ports" },
			{ "netflow", new String[] { "device" }, "Devices" },
			{ "netflow", new String[] { "device||'_'||inif as difin" }, "Interfaces In" },
			{ "netflow", new String[] { "device||'_'||outif as difout" }, "Interfaces Out" },
			{ "netflow", new String[] { "device||'_'||inif as difin", "device||'_'||outif as difout" }, "Interface Pairs" },
			{ "netflow", new String[] { "nexthop" }, "Next Hops" },
			{ "netflow", new String[] { "srcas" }, "Source AS" },
			{ "netflow", new String[] { "dstas" }, "Destination AS" },
			{ "netflow", new String[] { "tos&255 as tosbyte" }, "TOS" },
			{ "netflow", new String[] { "srcmac" }, "Source MAC Addresses" },
			{ "netflow", new String[] { "dstmac" }, "Destination MAC Addresses" },
			{ "netflow", new String[] { "userid", "userdomain" }, "Users" },
			{ "netflow", new String[] { "customerid as tgsrc" }, "Source Sites" },
			{ "netflow", new String[] { "engineid as tgdst" }, "Destination Sites" },
			{ "netflow", new String[] { "customerid as tgsrc", "engineid as tgdst" }, "Site Pairs" },
			{ "netflow", new String[] { "url" }, "URLs" } };

	/** FlowSec report sources {table, String[] fields, report name} over flowsec. */
	public static final Object[][] flowsecReportDef = {
			{ "flowsec", new String[] { "srcadd" }, "Source Addresses" },
			{ "flowsec", new String[] { "dstadd" }, "Destination Addresses" },
			{ "flowsec", new String[] { "srcadd", "dstadd" }, "Conversations" },
			{ "flowsec", new String[] { "appid" }, "Applications" },
			{ "flowsec", new String[] { "proto" }, "Protocols" },
			{ "flowsec", new String[] { "proto", "dstport" }, "Protocols And Destination Ports" },
			{ "flowsec", new String[] { "srcmac" }, "Source MAC Addresses" },
			{ "flowsec", new String[] { "dstmac" }, "Destination MAC Addresses" },
			{ "flowsec", new String[] { "postureid" }, "Postures" } };

	/** Trusts every certificate; used where the caller talks to appliances with self-signed certificates. */
	public static final TrustManager[] trustAllCerts = new TrustManager[] { new X509TrustManager() {
		public X509Certificate[] getAcceptedIssuers() {
			return new X509Certificate[0];
		}

		public void checkClientTrusted(X509Certificate[] certs, String authType) {
		}

		public void checkServerTrusted(X509Certificate[] certs, String authType) {
		}
	} };

	public static final HostnameVerifier allHostsValid = new HostnameVerifier() {
		public boolean verify(String hostname, SSLSession session) {
			return true;
		}
	};

	/* ---------------------------------------------------------------- request parameters */

	// Request tables hold String[] (first used); tables built in code hold String or Integer.
	private static String firstValue(Object o) {
		if (o == null)
			return null;
		if (o instanceof String[]) {
			String[] a = (String[]) o;
			// An empty array means the key was present with no value, so it gives "" rather than
			// dflt.
			return a.length > 0 ? a[0] : "";
		}
		if (o instanceof Object[]) {
			Object[] a = (Object[]) o;
			return a.length > 0 && a[0] != null ? a[0].toString() : "";
		}
		return o.toString();
	}

	private static String[] allValues(Object o) {
		if (o == null)
			return new String[0];
		// Cloned so the caller can't change the request table's array.
		if (o instanceof String[])
			return ((String[]) o).clone();
		if (o instanceof Object[]) {
			Object[] a = (Object[]) o;
			String[] r = new String[a.length];
			for (int i = 0; i < a.length; i++)
				r[i] = a[i] == null ? "" : a[i].toString();
			return r;
		}
		return new String[] { o.toString() };
	}

	/** dflt for an absent key, "" for an empty value, else the (first) value. */
	public static String getParamValue(Hashtable params, String key, String dflt) {
		if (params == null || key == null)
			return dflt;
		String v = firstValue(params.get(key));
		return v == null ? dflt : v;
	}

	public static int getParamValueInt(Hashtable params, String key, int dflt) {
		// Narrowed with a plain cast, so values outside the int range wrap.
		return (int) getParamValueLong(params, key, dflt);
	}

	public static long getParamValueLong(Hashtable params, String key, long dflt) {
		if (params == null || key == null)
			return dflt;
		Object o = params.get(key);
		// Tables built in code may hold numbers, which are used as they are.
		if (o instanceof Number)
			return ((Number) o).longValue();
		String v = firstValue(o);
		if (v == null)
			return dflt;
		try {
			// Whitespace is trimmed. A decimal such as "1.5" or any other non-integer gives dflt.
			return Long.parseLong(v.trim());
		} catch (NumberFormatException e) {
			return dflt;
		}
	}

	/** A time parameter: epoch ms or selector text (see getTimeValueAsLong). */
	public static long getParamValueLongTime(Hashtable params, String key, long dflt) {
		if (params == null || key == null)
			return dflt;
		Object o = params.get(key);
		if (o instanceof Number)
			return ((Number) o).longValue();
		String v = firstValue(o);
		if (v == null)
			return dflt;
		return getTimeValueAsLong(0, v, dflt);
	}

	/** All values of the key joined with ",", dflt when absent. */
	public static String getParamValues(Hashtable params, String key, String dflt) {
		// containsKey makes a key present with no values give "" rather than dflt.
		if (params == null || key == null || !params.containsKey(key))
			return dflt;
		return String.join(",", allValues(params.get(key)));
	}

	/** All values of the key; an empty array when absent. */
	public static String[] getParams(Hashtable params, String key) {
		if (params == null || key == null)
			return new String[0];
		return allValues(params.get(key));
	}

	private static boolean isSecretKey(String key) {
		String k = key.toLowerCase();
		return k.contains("pass") || k.contains("otp") || k.contains("secret");
	}

	/** The request parameters for the audit log, without passwords, one-time passwords or secrets. */
	public static JSONArray getParamsRequest(Hashtable params) {
		JSONArray jsa = new JSONArray();
		if (params == null)
			return jsa;
		Iterator it = params.keySet().iterator();
		while (it.hasNext()) {
			Object k = it.next();
			String key = String.valueOf(k);
			if (isSecretKey(key))
				continue;
			// Each key becomes its own object, {key:[values...]}.
			jsa.put(new JSONObject().put(key, new JSONArray(Arrays.asList(allValues(params.get(k))))));
		}
		return jsa;
	}

	/** A mutable copy of request.getParameterMap(); values stay String[]. */
	public static Hashtable getmodifiablemap(Map map) {
		Hashtable h = new Hashtable();
		if (map != null) {
			for (Object o : map.entrySet()) {
				Map.Entry e = (Map.Entry) o;
				if (e.getKey() != null && e.getValue() != null)
					h.put(e.getKey(), e.getValue());
			}
		}
		return h;
	}

	/**
	 * Copies request parameters missing from the JSON request into it, each as a JSONArray of its
	 * values (the form the report filters read). jsonRequest itself and secrets are left out.
	 */
	public static void populateJSONRequest(JSONObject request, Hashtable params) {
		if (request == null || params == null)
			return;
		Iterator it = params.keySet().iterator();
		while (it.hasNext()) {
			Object k = it.next();
			String key = String.valueOf(k);
			// Fields already in the JSON request win over request parameters of the same name.
			if (request.has(key) || key.equals("jsonRequest") || isSecretKey(key))
				continue;
			request.put(key, new JSONArray(Arrays.asList(allValues(params.get(k)))));
		}
	}

	public static boolean hashtableHasKeys(Hashtable params, String[] keys) {
		if (params == null)
			return false;
		for (String k : keys) {
			if (!params.containsKey(k))
				return false;
		}
		return true;
	}

	public static boolean getTruth(String value) {
		if (value == null)
			return false;
		String v = value.trim().toLowerCase();
		return v.equals("true") || v.equals("on") || v.equals("yes") || v.equals("1");
	}

	/**
	 * At most 9 digits, so Integer.parseInt can't overflow. 10-digit ints are rejected.
	 */
	private static final Pattern INTEGER = Pattern.compile("-?\\d{1,9}");

	/** True when the text is an int (it is then given to Integer.parseInt). */
	public static boolean isANumber(String value) {
		return value != null && INTEGER.matcher(value).matches();
	}

	public static String arrayToString(String[] values) {
		if (values == null)
			return "";
		return String.join(",", values);
	}

	/** Parses ids; null (no ids given) throws and unparsable entries are skipped. */
	public static int[] toIntArray(String[] values) {
		if (values == null)
			throw new IllegalArgumentException("no ids given");
		int[] r = new int[values.length];
		int n = 0;
		for (String s : values) {
			try {
				// A null or unparsable entry is skipped, and copyOf trims the unused tail. For
				// example, ["1","x","3"] gives [1,3].
				r[n] = Integer.parseInt(s.trim());
				n++;
			} catch (Exception e) {
				log.debug("toIntArray skips '" + s + "'");
			}
		}
		return Arrays.copyOf(r, n);
	}

	public static int[] getJSONIntArray(JSONArray arr, String key) {
		int[] r = new int[arr.length()];
		for (int i = 0; i < arr.length(); i++)
			r[i] = arr.getJSONObject(i).getInt(key);
		return r;
	}

	/** Same ids in the same order. */
	public static boolean arraysAreSame(int[] a, int[] b) {
		return Arrays.equals(a, b);
	}

	public static JSONArray hashSetToJSONArray(Collection<?> set) {
		JSONArray jsa = new JSONArray();
		if (set != null)
			for (Object o : set)
				jsa.put(o);
		return jsa;
	}

	/** Comma list for SQL "in (...)". */
	public static String hashSetToArrayCSV(Collection<?> set) {
		StringBuilder sb = new StringBuilder();
		if (set != null)
			for (Object o : set) {
				if (sb.length() > 0)
					sb.append(",");
				sb.append(o);
			}
		return sb.toString();
	}

	public static String toTabString(String[] values) {
		if (values == null)
			return "";
		return String.join("\t", values);
	}

	/** Device and SNMP text: control characters become spaces; quotes, backslashes and angle brackets go. */
	public static String cleanText(String s) {
		if (s == null)
			return "";
		StringBuilder sb = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			// Control characters become spaces rather than disappearing, so the words on either
			// side don't run together.
			if (Character.isISOControl(c))
				sb.append(' ');
			else if (c != '"' && c != '\\' && c != '<' && c != '>')
				sb.append(c);
		}
		return sb.toString().trim();
	}

	/** A user direct filter: no statement separators, comments, backslashes or control characters. */
	public static String cleanDirectFilter(String s) {
		if (s == null)
			return "";
		// Each token becomes a space so the text on either side doesn't join.
		String r = s.replace(";", " ").replace("--", " ").replace("/*", " ").replace("*/", " ").replace("\\", " ");
		StringBuilder sb = new StringBuilder(r.length());
		for (int i = 0; i < r.length(); i++) {
			char c = r.charAt(i);
			sb.append(Character.isISOControl(c) ? ' ' : c);
		}
		return sb.toString().trim();
	}

	/** The address the request comes from. */
	public static String getCurrentIP(HttpServletRequest request) {
		return request.getRemoteAddr();
	}

	/** The client address a proxy reports (X-Forwarded-For and similar), else the remote address. */
	public static String getReportedIP(HttpServletRequest request) {
		// The first non-blank header in this order wins. Of a comma list, the first item is taken.
		for (String h : new String[] { "X-Forwarded-For", "X-Coming-From", "Client-IP", "Coming-From", "X-Forwarded", "Forwarded" }) {
			String v = request.getHeader(h);
			if (v != null && !v.trim().isEmpty())
				return v.split(",")[0].trim();
		}
		return request.getRemoteAddr();
	}

	/** Streams a log file of the working directory (the caller checks the name starts with ros.log). */
	public static void showFile(HttpServletResponse response, String name, Hashtable params) {
		// Names with separators or ".." are refused, so the file is looked up only in the working
		// directory.
		if (name == null || name.contains("/") || name.contains("\\") || name.contains("..")) {
			log.warn("showFile refused:" + name);
			return;
		}
		File f = new File(name);
		if (!f.isFile()) {
			log.warn("showFile no such file:" + name);
			return;
		}
		response.setContentType("text/plain");
		response.setCharacterEncoding("utf-8");
		try (InputStream in = new FileInputStream(f); OutputStream out = response.getOutputStream()) {
			byte[] buf = new byte[65536];
			int n;
			while ((n = in.read(buf)) > 0)
				out.write(buf, 0, n);
		} catch (IOException e) {
			log.warn(e, e.fillInStackTrace());
		}
	}

	/* ---------------------------------------------------------------- addresses */

	private static final Pattern IPV4 = Pattern.compile("((25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)\\.){3}(25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)");
	private static final Pattern DECIMAL = Pattern.compile("-?\\d+");

	public static boolean isIPV4(String s) {
		return s != null && IPV4.matcher(s.trim()).matches();
	}

	public static boolean isIPV6(String s) {
		// ':' is required first, so dotted or decimal text never reaches the IPv6 parser.
		return s != null && s.indexOf(':') >= 0 && parseIPv6(s.trim()) != null;
	}

	/** IPv4 or IPv6 text; false for the decimal form of an address. */
	public static boolean isIP(String s) {
		return isIPV4(s) || isIPV6(s);
	}

	// IPv6 text (full, "::" compressed, trailing dotted quad, "%zone") to 16 bytes; null if invalid.
	private static byte[] parseIPv6(String s) {
		// The zone and any brackets are dropped; they are not part of the stored address.
		int pct = s.indexOf('%');
		if (pct >= 0)
			s = s.substring(0, pct);
		if (s.startsWith("[") && s.endsWith("]"))
			s = s.substring(1, s.length() - 1);
		if (s.isEmpty())
			return null;
		byte[] tail4 = null;
		int lastColon = s.lastIndexOf(':');
		if (lastColon < 0)
			return null;
		String last = s.substring(lastColon + 1);
		if (last.indexOf('.') >= 0) {
			if (!isIPV4(last))
				return null;
			int v = inet_atoi(last);
			tail4 = new byte[] { (byte) (v >> 24), (byte) (v >> 16), (byte) (v >> 8), (byte) v };
			// The dotted tail is replaced by two placeholder groups so the group count below still
			// comes to 8. Bytes 12 to 15 are overwritten with the IPv4 bytes afterwards.
			s = s.substring(0, lastColon + 1) + "0:0";
		}
		int dbl = s.indexOf("::");
		// A second "::" is ambiguous, so it is rejected.
		if (dbl >= 0 && s.indexOf("::", dbl + 1) >= 0)
			return null;
		String[] head;
		String[] rest;
		if (dbl >= 0) {
			String h = s.substring(0, dbl);
			String t = s.substring(dbl + 2);
			head = h.isEmpty() ? new String[0] : h.split(":", -1);
			rest = t.isEmpty() ? new String[0] : t.split(":", -1);
			// With "::", at most 7 groups may be written, so the gap covers at least one zero
			// group. For example, fe80::1 gives head [fe80] and rest [1], with groups 1 to 6 zero.
			if (head.length + rest.length > 7)
				return null;
		} else {
			head = s.split(":", -1);
			rest = new String[0];
			if (head.length != 8)
				return null;
		}
		int[] groups = new int[8];
		for (int i = 0; i < head.length; i++) {
			Integer g = hexGroup(head[i]);
			if (g == null)
				return null;
			groups[i] = g;
		}
		for (int i = 0; i < rest.length; i++) {
			Integer g = hexGroup(rest[i]);
			if (g == null)
				return null;
			// The groups after "::" are aligned to the end of the address.
			groups[8 - rest.length + i] = g;
		}
		byte[] b = new byte[16];
		for (int i = 0; i < 8; i++) {
			b[2 * i] = (byte) (groups[i] >> 8);
			b[2 * i + 1] = (byte) groups[i];
		}
		if (tail4 != null)
			System.arraycopy(tail4, 0, b, 12, 4);
		return b;
	}

	private static Integer hexGroup(String g) {
		if (g.isEmpty() || g.length() > 4)
			return null;
		try {
			return Integer.parseInt(g, 16);
		} catch (NumberFormatException e) {
			return null;
		}
	}

	/**
	 * Address text to the signed BigInteger. Accepts IPv4, IPv6 and the decimal form; anything
	 * else ("", null, garbage) gives -1, the "no address" value the callers test. Never throws,
	 * never null.
	 */
	public static BigInteger inet_atob(String s) {
		if (s == null)
			return BigInteger.ONE.negate();
		s = s.trim();
		if (s.isEmpty())
			return BigInteger.ONE.negate();
		if (isIPV4(s))
			return BigInteger.valueOf(inet_atoi(s));
		if (s.indexOf(':') >= 0) {
			byte[] b = parseIPv6(s);
			if (b != null)
				return new BigInteger(b);
		} else if (DECIMAL.matcher(s).matches()) {
			return new BigInteger(s);
		}
		log.debug("inet_atob: not an address '" + s + "'");
		return BigInteger.ONE.negate();
	}

	/** Signed BigInteger to text: values of up to 32 bits are IPv4, longer ones IPv6. */
	public static String inet_btoa(BigInteger b) {
		if (b == null)
			return "";
		// Any value that fits 32 bits prints as a dotted quad, so IPv6 values near zero, such as
		// ::1, come out as 0.0.0.1.
		if (b.bitLength() <= 32)
			return inet_itoa(b.intValue());
		byte[] raw = b.toByteArray();
		byte[] a = new byte[16];
		// Negative values are sign-extended with 0xff. toByteArray can be shorter than 16 bytes,
		// or 17 with a leading sign byte; only the last 16 are kept.
		byte fill = (byte) (b.signum() < 0 ? 0xff : 0);
		Arrays.fill(a, fill);
		int n = Math.min(raw.length, 16);
		System.arraycopy(raw, raw.length - n, a, 16 - n, n);
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < 8; i++) {
			if (i > 0)
				sb.append(':');
			sb.append(Integer.toHexString(((a[2 * i] & 0xff) << 8) | (a[2 * i + 1] & 0xff)));
		}
		return sb.toString();
	}

	public static String inet_btoa(BigDecimal b) {
		if (b == null)
			return "";
		return inet_btoa(b.toBigInteger());
	}

	/** Dotted quad to a<<24|b<<16|c<<8|d (signed); 0 when not IPv4 text. */
	public static int inet_atoi(String s) {
		if (s == null)
			return 0;
		s = s.trim();
		if (!IPV4.matcher(s).matches())
			return 0;
		String[] d = s.split("\\.");
		int r = 0;
		for (int i = 0; i < 4; i++)
			r = (r << 8) | Integer.parseInt(d[i]);
		return r;
	}

	public static String inet_itoa(int i) {
		return ((i >>> 24) & 0xff) + "." + ((i >>> 16) & 0xff) + "." + ((i >>> 8) & 0xff) + "." + (i & 0xff);
	}

	/**
	 * {first, last} address of {ip, prefix} (prefix as a length or a dotted mask), signed. A range
	 * that crosses the sign (only /0) gives the whole signed range.
	 */
	public static BigInteger[] getIPRange(String[] d) {
		String ip = d.length > 0 ? d[0].trim() : "";
		boolean v4 = isIPV4(ip);
		// Only dotted-quad text is IPv4 here. The decimal form and unreadable text are sized as
		// 128 bits, and unreadable text becomes -1, the top of that range.
		int bits = v4 ? 32 : 128;
		int prefix = bits;
		if (d.length > 1) {
			String p = d[1].trim();
			if (isIPV4(p)) {
				prefix = Integer.bitCount(inet_atoi(p));
			} else {
				try {
					prefix = Integer.parseInt(p);
				} catch (NumberFormatException e) {
					prefix = bits;
				}
			}
		}
		// Out-of-range lengths are clamped, e.g. /40 on IPv4 is /32 and -3 is /0.
		prefix = Math.max(0, Math.min(bits, prefix));
		BigInteger modulus = BigInteger.ONE.shiftLeft(bits);
		BigInteger half = BigInteger.ONE.shiftLeft(bits - 1);
		BigInteger unsigned = inet_atob(ip);
		// Moved to the unsigned range so the mask arithmetic works the same for addresses whose
		// high bit is set.
		if (unsigned.signum() < 0)
			unsigned = unsigned.add(modulus);
		BigInteger host = BigInteger.ONE.shiftLeft(bits - prefix).subtract(BigInteger.ONE);
		BigInteger first = unsigned.andNot(host);
		BigInteger last = first.or(host);
		// Only a range that straddles the unsigned midpoint can occur here, i.e. /0. For IPv4 that
		// becomes -2147483648..2147483647.
		if (first.compareTo(half) < 0 && last.compareTo(half) >= 0)
			return new BigInteger[] { half.negate(), half.subtract(BigInteger.ONE) };
		if (first.compareTo(half) >= 0)
			first = first.subtract(modulus);
		if (last.compareTo(half) >= 0)
			last = last.subtract(modulus);
		return new BigInteger[] { first, last };
	}

	/** Host bits of a signed mask (for ip.or(...) = broadcast). */
	public static BigInteger invertBigInteger(BigInteger mask) {
		return mask.not();
	}

	/**
	 * "c0:a8:01:01" (OctetString hex) to address text; 4 bytes IPv4, 16 IPv6. 5 or 17 bytes start with
	 * the address family (LLDP chassis id of subtype network address), which is skipped.
	 */
	public static String hexToIP(String hex) {
		if (hex == null)
			return "";
		String[] parts = hex.trim().split("[:\\s]+");
		byte[] b = new byte[parts.length];
		try {
			for (int i = 0; i < parts.length; i++)
				b[i] = (byte) Integer.parseInt(parts[i], 16);
		} catch (NumberFormatException e) {
			return "";
		}
		// A 5-byte form becomes IPv4 and a 17-byte form becomes IPv6 once the family byte is
		// dropped.
		if (b.length == 5 || b.length == 17)
			b = Arrays.copyOfRange(b, 1, b.length);
		if (b.length == 4)
			return inet_itoa(toInt(b, 0));
		if (b.length == 16)
			return inet_btoa(new BigInteger(b));
		return "";
	}

	/* ---------------------------------------------------------------- MAC addresses */

	private static final Pattern MAC = Pattern.compile("([0-9A-Fa-f]{2}[:-]){5}[0-9A-Fa-f]{2}");

	public static boolean isMACAddress(String s) {
		return s != null && MAC.matcher(s.trim()).matches();
	}

	/** "aa:bb:cc:dd:ee:ff" (":" "-" "." or " " separated, or 12 hex digits) to a long; 0 when unreadable. */
	public static long macToLong(String s) {
		if (s == null)
			return 0;
		s = s.trim();
		String[] g = s.split("[:\\- ]");
		StringBuilder hex = new StringBuilder();
		// In the six-group form, one-digit groups are padded, e.g. a:b:c:d:e:f becomes
		// 0a0b0c0d0e0f. Otherwise all separators, including the dots of aabb.ccdd.eeff, are
		// removed.
		if (g.length == 6) {
			for (String p : g) {
				if (p.isEmpty() || p.length() > 2)
					return 0;
				if (p.length() == 1)
					hex.append('0');
				hex.append(p);
			}
		} else {
			hex.append(s.replaceAll("[:\\-. ]", ""));
		}
		// Anything other than 12 hex digits, or digits that won't parse as hex, gives 0.
		if (hex.length() != 12)
			return 0;
		try {
			return Long.parseLong(hex.toString(), 16);
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	/** 48-bit value to lower-case "aa:bb:cc:dd:ee:ff"; "" for -1. */
	public static String longToMac(long mac) {
		// Only -1 prints as "". Any other value prints its low 48 bits.
		if (mac == -1)
			return "";
		StringBuilder sb = new StringBuilder(17);
		for (int i = 5; i >= 0; i--) {
			int b = (int) ((mac >>> (8 * i)) & 0xff);
			if (b < 16)
				sb.append('0');
			sb.append(Integer.toHexString(b));
			if (i > 0)
				sb.append(':');
		}
		return sb.toString();
	}

	/** Vendor of the longest matching prefix in macVendorsprefixed, "" when none. */
	public static String getMacVendor(long mac) {
		// Descending order tries longer prefixes first, so the most specific vendor wins.
		for (int i : macVendorsprefixed.descendingKeySet()) {
			HashMap<Long, String> h = macVendorsprefixed.get(i);
			if (h == null || i < 0 || i > 12)
				continue;
			// For example, a prefix of 6 hex digits gives value 1<<24, and subtracting mac % value
			// zeroes the low 6 digits. Keys outside 0..12 would shift outside 48 bits, so they are
			// skipped.
			long value = 1L << (4 * (12 - i));
			String v = h.get(mac - mac % value);
			if (v != null)
				return v;
		}
		return "";
	}

	/* ---------------------------------------------------------------- bytes (network order) */

	public static int unsignedByteToInt(byte b) {
		return b & 0xff;
	}

	public static int toUShort(byte[] b, int off) {
		return ((b[off] & 0xff) << 8) | (b[off + 1] & 0xff);
	}

	public static short toShort(byte[] b, int off) {
		return (short) toUShort(b, off);
	}

	public static int toShortBE(byte[] b, int off) {
		return toUShort(b, off);
	}

	public static int toInt(byte[] b, int off) {
		return ((b[off] & 0xff) << 24) | ((b[off + 1] & 0xff) << 16) | ((b[off + 2] & 0xff) << 8) | (b[off + 3] & 0xff);
	}

	public static long toUInt(byte[] b, int off) {
		// Masked so an int with its high bit set reads as a positive long.
		return toInt(b, off) & 0xffffffffL;
	}

	/** 8 bytes; the inverse of longToByte. */
	public static long toLong(byte[] b, int off) {
		return toLong(b, off, 8);
	}

	/** len bytes (up to 8), unsigned. */
	public static long toLong(byte[] b, int off, int len) {
		long r = 0;
		for (int i = 0; i < len; i++)
			r = (r << 8) | (b[off + i] & 0xff);
		return r;
	}

	public static byte[] longToByte(long v) {
		byte[] b = new byte[8];
		// Big-endian, most significant byte first, so toLong(b, 0) gives v back.
		for (int i = 7; i >= 0; i--) {
			b[i] = (byte) v;
			v >>>= 8;
		}
		return b;
	}

	public static String toHexString(byte[] b) {
		if (b == null)
			return "";
		StringBuilder sb = new StringBuilder(b.length * 2);
		for (byte x : b) {
			// forDigit gives lower-case hex.
			sb.append(Character.forDigit((x >> 4) & 0xf, 16));
			sb.append(Character.forDigit(x & 0xf, 16));
		}
		return sb.toString();
	}

	/** Bit i, 0 being the least significant. */
	public static boolean checkBitSet(byte b, int bit) {
		return ((b >> bit) & 1) == 1;
	}

	/* ---------------------------------------------------------------- time */

	public static long now() {
		return System.currentTimeMillis();
	}

	/** Start of the window of length period that holds t: t - t % period. */
	public static long getModTime(long t, long period) {
		// For example, t 125000 with period 60000 gives 120000.
		return t - t % period;
	}

	private static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
	private static final DateTimeFormatter DATE_LONG = DateTimeFormatter.ofPattern("EEE dd MMM yyyy HH:mm:ss.SSS z", Locale.ENGLISH);
	private static final DateTimeFormatter TIME_ONLY = DateTimeFormatter.ofPattern("HH:mm:ss");
	private static final DateTimeFormatter[] SELECTOR_IN = { DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"),
			DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm"), DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss"),
			DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm"), DateTimeFormatter.ofPattern("yyyy/MM/dd HH:mm:ss"),
			DateTimeFormatter.ofPattern("yyyy/MM/dd HH:mm") };

	/** "yyyy-MM-dd HH:mm:ss" in the server's zone; "never" for 0. */
	public static String getDate(long t) {
		if (t == 0)
			return "never";
		return DATE.format(Instant.ofEpochMilli(t).atZone(ZoneId.systemDefault()));
	}

	/** Long form with milliseconds and zone, e.g. "Mon 05 Feb 2024 13:45:10.123 CET" (no quotes). */
	public static String getDateLong(long t) {
		return DATE_LONG.format(Instant.ofEpochMilli(t).atZone(ZoneId.systemDefault()));
	}

	/** Date selector text "yyyy-MM-dd HH:mm:ss" in the server's zone; read back by getTimeValueAsLong. */
	public static String getDateForSelector(long t) {
		return DATE.format(Instant.ofEpochMilli(t).atZone(ZoneId.systemDefault()));
	}

	public static String getDateTimeOnly(long t) {
		return TIME_ONLY.format(Instant.ofEpochMilli(t).atZone(ZoneId.systemDefault()));
	}

	/**
	 * Epoch ms or selector text to ms. utcoffset is the browser's getTimezoneOffset() in minutes
	 * (UTC = local + offset); 0 (no offset sent) reads the text in the server's zone. dflt when
	 * unreadable.
	 */
	public static long getTimeValueAsLong(long utcoffset, String value, long dflt) {
		if (value == null)
			return dflt;
		String v = value.trim();
		if (v.isEmpty())
			return dflt;
		// Text that is all digits is taken as epoch ms. Too many digits for a long gives dflt.
		if (DECIMAL.matcher(v).matches()) {
			try {
				return Long.parseLong(v);
			} catch (NumberFormatException e) {
				return dflt;
			}
		}
		LocalDateTime ldt = null;
		// The first pattern that parses wins. A bare date falls through to midnight below.
		for (DateTimeFormatter f : SELECTOR_IN) {
			try {
				ldt = LocalDateTime.parse(v, f);
				break;
			} catch (Exception e) {
			}
		}
		if (ldt == null) {
			try {
				ldt = LocalDate.parse(v).atStartOfDay();
			} catch (Exception e) {
				return dflt;
			}
		}
		// 0 can't be told apart from a browser that is exactly on UTC; both read the text in the
		// server's zone.
		if (utcoffset == 0)
			return ldt.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
		// The text is read as UTC wall time, then utcoffset minutes are added. For example, 10:00
		// with offset -60 (a browser one hour east of UTC) gives 09:00 UTC.
		return ldt.toInstant(ZoneOffset.UTC).toEpochMilli() + utcoffset * 60000L;
	}

	/** Duration text such as "2d 3h 4m 5s"; "250ms" below a second. */
	public static String getTimeDiff(long ms) {
		String sign = ms < 0 ? "-" : "";
		ms = Math.abs(ms);
		if (ms < 1000)
			return sign + ms + "ms";
		long s = ms / 1000;
		// For example, 93784000 ms gives "1d 2h 3m 4s". Once a larger unit is shown, zeros of
		// smaller units are shown too, e.g. "1h 0m 0s".
		long d = s / 86400;
		long h = (s % 86400) / 3600;
		long m = (s % 3600) / 60;
		long sec = s % 60;
		StringBuilder sb = new StringBuilder(sign);
		if (d > 0)
			sb.append(d).append("d ");
		if (d > 0 || h > 0)
			sb.append(h).append("h ");
		if (d > 0 || h > 0 || m > 0)
			sb.append(m).append("m ");
		sb.append(sec).append("s");
		return sb.toString();
	}

	/** The server's time zone as JSON: {"id":..., "offset": ms east of UTC now}. */
	public static JSONObject getZone() {
		ZoneId z = ZoneId.systemDefault();
		// The offset is positive east of UTC, the opposite sign of the browser's
		// getTimezoneOffset.
		return new JSONObject().put("id", z.getId()).put("offset", z.getRules().getOffset(Instant.now()).getTotalSeconds() * 1000L);
	}

	/** Forensics table window for a device's flow rate: the longest that keeps a table under 10M rows. */
	public static long forensicsPeriod(int flowsPerSecond) {
		long[] windows = { 14400000L, 3600000L, 1800000L, 900000L, 600000L, 300000L };
		for (long w : windows) {
			// For example, 1000 flows/s over 4 h is 14.4M rows, which is too many, so 1 h (3.6M)
			// is used. Above about 33333 flows/s even 5 minutes is too many, but 5 minutes is
			// still returned.
			if ((long) flowsPerSecond * (w / 1000) <= 10000000L)
				return w;
		}
		return windows[windows.length - 1];
	}

	/* ---------------------------------------------------------------- protocols and display */

	/** Name of an IP protocol number, or the number as text. */
	public static String getProtocolName(int p) {
		String n = protocolNames.get(p);
		return n == null ? p + "" : n;
	}

	/** Number of a protocol name (any case) or number text; -1 when unknown. */
	public static int getProtocolNumber(String name) {
		if (name == null)
			return -1;
		String n = name.trim().toUpperCase();
		Integer i = protocolNumbers.get(n);
		if (i != null)
			return i;
		if (INTEGER.matcher(n).matches()) {
			// Safe to parse, because INTEGER allows at most 9 digits.
			int v = Integer.parseInt(n);
			if (v >= 0 && v <= 255)
				return v;
		}
		return -1;
	}

	/** Key proto*65536+port to "TCP/80". */
	public static String getProtocolPortString(int key) {
		int[] pp = getProtocolPortInts(key);
		return getProtocolName(pp[0]) + "/" + pp[1];
	}

	/** Key proto*65536+port to {proto, port}. */
	public static int[] getProtocolPortInts(int key) {
		// For example, key 393296 (6*65536+80) gives {6, 80}.
		return new int[] { key >>> 16, key & 0xffff };
	}

	private static final String[] TCP_FLAGS = { "FIN", "SYN", "RST", "PSH", "ACK", "URG", "ECE", "CWR", "NS" };

	/** TCP flags byte to names, e.g. 18 gives "SYN,ACK"; "" for none. */
	public static String getTCPFlags(int flags) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < TCP_FLAGS.length; i++) {
			// Bit i names TCP_FLAGS[i]. NS is bit 8, beyond the flags byte.
			if ((flags & (1 << i)) != 0) {
				if (sb.length() > 0)
					sb.append(',');
				sb.append(TCP_FLAGS[i]);
			}
		}
		return sb.toString();
	}

	/** Firewall event names are URL encoded for display (CReports); this decodes them back. */
	public static String decodeFWEventString(String s) {
		if (s == null)
			return "";
		try {
			// '+' decodes to a space. A malformed % escape throws, and the text is returned
			// unchanged.
			return URLDecoder.decode(s, "UTF-8");
		} catch (Exception e) {
			return s;
		}
	}

	/** Diagnosis for the SYN monitor from the peer IP and port counts. */
	public static String getSynDiag(boolean srcsyn, int ipcount, int portcount) {
		if (srcsyn) {
			if (ipcount > 1 && portcount > 1)
				return "Connection attempts to many hosts on many ports (scan)";
			if (ipcount > 1)
				return "Connection attempts to many hosts on one port (network sweep)";
			if (portcount > 1)
				return "Connection attempts to many ports on one host (port scan)";
			return "Repeated connection attempts to one host and port";
		}
		if (ipcount > 1 && portcount > 1)
			return "Connection attempts from many hosts to many ports";
		if (ipcount > 1)
			return "Connection attempts from many hosts (possible SYN flood)";
		if (portcount > 1)
			return "Ports probed by one host (port scan)";
		return "Repeated connection attempts from one host";
	}

	private static String human(double v, double base, String[] units) {
		int i = 0;
		// Stops at the last unit, so huge values show as large PB figures. For example, 1536 gives
		// "1.50 KB".
		while (Math.abs(v) >= base && i < units.length - 1) {
			v /= base;
			i++;
		}
		if (i == 0)
			return ((long) v) + " " + units[0];
		return String.format(Locale.ROOT, "%.2f %s", v, units[i]);
	}

	/** Memory size, 1024 based: "1.50 GB". */
	public static String toGMK(long bytes) {
		return human(bytes, 1024, new String[] { "B", "KB", "MB", "GB", "TB", "PB" });
	}

	/** Bit count, 1000 based: "1.50 Gb" (callers append "/s"). */
	public static String toGMKBits(long bits) {
		return human(bits, 1000, new String[] { "b", "Kb", "Mb", "Gb", "Tb", "Pb" });
	}

	public static String bytesToHuman(long bytes) {
		return human(bytes, 1024, new String[] { "B", "KB", "MB", "GB", "TB", "PB" });
	}

	/** Speed text to bits per second: "100000000", "100M", "1.5G", "10 Mbps"; 0 when unreadable. */
	public static long TextToSpeed(String s) {
		if (s == null)
			return 0;
		String v = s.trim().toLowerCase().replace(" ", "");
		// "bps" or a lone "b" is removed before the multiplier letter. For example, "10 Mbps"
		// becomes "10m", which gives 10000000.
		if (v.endsWith("bps"))
			v = v.substring(0, v.length() - 3);
		else if (v.endsWith("b"))
			v = v.substring(0, v.length() - 1);
		long mult = 1;
		if (!v.isEmpty()) {
			switch (v.charAt(v.length() - 1)) {
			case 'k':
				mult = 1000L;
				break;
			case 'm':
				mult = 1000000L;
				break;
			case 'g':
				mult = 1000000000L;
				break;
			case 't':
				mult = 1000000000000L;
				break;
			default:
				break;
			}
			if (mult != 1)
				v = v.substring(0, v.length() - 1);
		}
		try {
			// The fraction is dropped by longValue, so "1.5G" gives 1500000000. Values too big for
			// a long wrap.
			return new BigDecimal(v).multiply(BigDecimal.valueOf(mult)).longValue();
		} catch (Exception e) {
			return 0;
		}
	}

	/* ---------------------------------------------------------------- system */

	public static boolean isWindows() {
		return System.getProperty("os.name", "").toLowerCase().startsWith("windows");
	}

	/** Heap in use, bytes. */
	public static long memoryUsed(Runtime r) {
		return r.totalMemory() - r.freeMemory();
	}

	/** Heap in use as a percentage of the maximum heap. */
	public static long memoryUsedPCT(Runtime r) {
		// With no heap limit, maxMemory is Long.MAX_VALUE and this gives 0.
		return memoryUsed(r) * 100 / r.maxMemory();
	}

	/** Usable space on the drive/path in GB; -1 when it can't be read. */
	public static long getDiskSpaceGB(String drive) {
		if (drive == null || drive.isEmpty())
			return -1;
		File f = new File(drive);
		if (!f.exists())
			return -1;
		long free = f.getUsableSpace();
		// Zero usable and zero total space is taken as an unreadable path.
		if (free == 0 && f.getTotalSpace() == 0)
			return -1;
		// Rounds down, so less than 1 GB free gives 0.
		return free / (1024L * 1024 * 1024);
	}

	public static void createFolders(String label, String path) {
		File f = new File(path);
		if (f.isDirectory())
			return;
		if (f.mkdirs())
			log.warn("Created folder for " + label + ": " + path);
		else
			log.warn("Could not create folder for " + label + ": " + path);
	}

	/** Fills out for a "systemStats" dashboard source; reports: memory, cpu, disk, uptime. */
	public static void checkServerStats(JSONObject out, String report, ROS ros) {
		Runtime r = Runtime.getRuntime();
		JSONObject stats = new JSONObject();
		// Switching on a null String would throw, hence the "" guard.
		switch (report == null ? "" : report) {
		case "memory":
			stats.put("used", memoryUsed(r)).put("total", r.totalMemory()).put("max", r.maxMemory()).put("free", r.freeMemory())
					.put("pct", memoryUsedPCT(r)).put("physicalTotal", os.getTotalPhysicalMemorySize())
					.put("physicalFree", os.getFreePhysicalMemorySize());
			break;
		case "cpu":
			stats.put("processCpuLoad", os.getProcessCpuLoad()).put("systemCpuLoad", os.getSystemCpuLoad())
					.put("processors", os.getAvailableProcessors()).put("loadAverage", os.getSystemLoadAverage());
			break;
		case "disk":
			stats.put("drive", ROS.monitorDiskDrive == null ? "" : ROS.monitorDiskDrive).put("freeGB", getDiskSpaceGB(ROS.monitorDiskDrive));
			break;
		case "uptime":
			stats.put("uptime", ManagementFactory.getRuntimeMXBean().getUptime())
					.put("uptimeH", getTimeDiff(ManagementFactory.getRuntimeMXBean().getUptime()));
			break;
		default:
			log.debug("checkServerStats: unknown report " + report);
			return;
		}
		out.put("group", "systemStats").put("report", report).put("stats", stats);
	}

	/* ---------------------------------------------------------------- network */

	private static String formBody(String[][] fields) throws UnsupportedEncodingException {
		StringBuilder sb = new StringBuilder();
		if (fields != null)
			for (String[] f : fields) {
				// Entries with fewer than two items are skipped; a null value is sent as empty.
				if (f == null || f.length < 2)
					continue;
				if (sb.length() > 0)
					sb.append('&');
				sb.append(URLEncoder.encode(f[0], "UTF-8")).append('=').append(URLEncoder.encode(f[1] == null ? "" : f[1], "UTF-8"));
			}
		return sb.toString();
	}

	private static String readAll(InputStream in) throws IOException {
		if (in == null)
			return "";
		StringBuilder sb = new StringBuilder();
		try (BufferedReader br = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
			char[] buf = new char[8192];
			int n;
			while ((n = br.read(buf)) > 0)
				sb.append(buf, 0, n);
		}
		return sb.toString();
	}

	// Form POST; a connect timeout comes back as "... failed: connect timed out", other failures as "".
	private static String post(String url, String[][] fields) {
		HttpURLConnection conn = null;
		try {
			byte[] body = formBody(fields).getBytes(StandardCharsets.UTF_8);
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(60000);
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
			try (OutputStream out = conn.getOutputStream()) {
				out.write(body);
			}
			int code = conn.getResponseCode();
			// Error statuses read the error stream so the server's message still comes back. A
			// null stream gives "".
			return readAll(code >= 400 ? conn.getErrorStream() : conn.getInputStream());
		} catch (SocketTimeoutException e) {
			log.warn("POST " + url + " " + e);
			return "Connect to " + url + " failed: connect timed out";
		} catch (Exception e) {
			log.warn("POST " + url + " " + e);
			return "";
		} finally {
			if (conn != null)
				conn.disconnect();
		}
	}

	public static String HTTPClientPost(String url, String[][] fields) {
		return post(url, fields);
	}

	public static String HTTPSClientPost(String url, String[][] fields) {
		// Anything other than an https URL is refused with "".
		if (url == null || !url.toLowerCase().startsWith("https:")) {
			log.warn("HTTPSClientPost needs an https url: " + url);
			return "";
		}
		return post(url, fields);
	}

	/** The body of a GET; "" when it fails. */
	public static String getHTTPFile(ROS ros, String url) {
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(60000);
			// HttpURLConnection does not follow redirects that switch between http and https.
			conn.setInstanceFollowRedirects(true);
			int code = conn.getResponseCode();
			if (code >= 400) {
				log.warn("GET " + url + " returned " + code);
				return "";
			}
			return readAll(conn.getInputStream());
		} catch (Exception e) {
			log.warn("GET " + url + " " + e);
			return "";
		} finally {
			if (conn != null)
				conn.disconnect();
		}
	}

	/** 0 = port open, 1 = timed out, 2 = refused, unknown host or other error. */
	public static int tcpPortTest(String host, int port, int timeoutMs) {
		try (Socket s = new Socket()) {
			s.connect(new InetSocketAddress(host, port), timeoutMs);
			return 0;
		} catch (SocketTimeoutException e) {
			return 1;
		} catch (Exception e) {
			return 2;
		}
	}

	/**
	 * One-time password: HMAC-SHA256 keyed by the shared secret over user, ip and the current
	 * five-minute bucket, in hex. ROS.getUserOTP computes the same value to check it.
	 */
	public static String getShaTimed(String secret, String user, String ip) {
		if (secret == null || secret.isEmpty())
			return "";
		try {
			Mac mac = Mac.getInstance("HmacSHA256");
			mac.init(new SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
			// The value changes every 300000 ms; for example, ms 1500000 is bucket 5. A check made
			// after the bucket rolls over computes a different value.
			long bucket = System.currentTimeMillis() / minute5MS;
			// A checker must build the same "user|ip|bucket" text in UTF-8, or the hashes never
			// match.
			return toHexString(mac.doFinal((user + "|" + ip + "|" + bucket).getBytes(StandardCharsets.UTF_8)));
		} catch (GeneralSecurityException e) {
			log.warn(e, e.fillInStackTrace());
			return "";
		}
	}

	public static AmazonEC2 awsEC2Client(String key, String secret, String region) {
		BasicAWSCredentials awsCreds = new BasicAWSCredentials(key, secret);
		return AmazonEC2ClientBuilder.standard().withCredentials(new AWSStaticCredentialsProvider(awsCreds)).withRegion(Regions.fromName(region))
				.build();
	}

	public static AmazonS3 awsS3Client(String key, String secret, String region) {
		BasicAWSCredentials awsCreds = new BasicAWSCredentials(key, secret);
		return AmazonS3ClientBuilder.standard().withCredentials(new AWSStaticCredentialsProvider(awsCreds)).withRegion(Regions.fromName(region))
				.build();
	}

	/* ---------------------------------------------------------------- licence */

	/**
	 * AES-GCM with a key derived (SHA-256) from the key passed in; returns base64 of iv + cipher
	 * text.
	 */
	public static String encrypt(String plaintext, String key) throws GeneralSecurityException, UnsupportedEncodingException {
		if (key == null || key.isEmpty())
			throw new GeneralSecurityException("no key");
		// SHA-256 of the key text gives the 32-byte AES key whatever the key's length.
		byte[] k = MessageDigest.getInstance("SHA-256").digest(key.getBytes("UTF-8"));
		byte[] iv = new byte[12];
		// A new 12-byte IV on every call is required for GCM under the same key. It is stored in
		// front of the cipher text, where decrypt reads it.
		new SecureRandom().nextBytes(iv);
		Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
		c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(k, "AES"), new GCMParameterSpec(128, iv));
		byte[] ct = c.doFinal(plaintext.getBytes("UTF-8"));
		byte[] out = new byte[iv.length + ct.length];
		System.arraycopy(iv, 0, out, 0, iv.length);
		System.arraycopy(ct, 0, out, iv.length, ct.length);
		return Base64.getEncoder().encodeToString(out);
	}

	/** The inverse of encrypt(text, key); a wrong key or altered text throws. */
	public static String decrypt(String text, String key) throws GeneralSecurityException, UnsupportedEncodingException {
		if (key == null || key.isEmpty() || text == null)
			throw new GeneralSecurityException("no key or text");
		byte[] in;
		try {
			in = Base64.getDecoder().decode(text.trim());
		} catch (IllegalArgumentException e) {
			throw new GeneralSecurityException("not base64");
		}
		// 12 bytes of IV plus the 16-byte GCM tag is the smallest valid input.
		if (in.length < 12 + 16)
			throw new GeneralSecurityException("too short");
		byte[] k = MessageDigest.getInstance("SHA-256").digest(key.getBytes("UTF-8"));
		Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
		c.init(Cipher.DECRYPT_MODE, new SecretKeySpec(k, "AES"), new GCMParameterSpec(128, in, 0, 12));
		// doFinal checks the tag and throws AEADBadTagException for a wrong key or altered text.
		return new String(c.doFinal(in, 12, in.length - 12), "UTF-8");
	}

	/**
	 * Licence text. This project holds no licence key, so no licence string can be read here: the
	 * result is "" and CLicense's own rules apply.
	 */
	public static String decrypt(String text) {
		log.debug("decrypt: no licence key available");
		return "";
	}

	/** The licence as JSON: an empty object when it can't be read, which without a key is always. */
	public static JSONObject decryptLicense(String license) {
		log.debug("decryptLicense: no licence key available");
		return new JSONObject();
	}
}
