/*
 * Holds the server's settings as static fields and its components and in-memory tables as instance
 * fields, and builds all of them in start. main turns key=value arguments into runningargs. start
 * then opens the database, merges saved running args and defaults, copies them into fields, and
 * creates the managers and their threads, the receivers and the web server, clearing loading last.
 * Most other methods serve the web layer: logins (NCIIMS, salted hashes, LDAP) and changes to
 * blacklists, whitelists, traffic groups, data access groups and receivers. Those changes mostly
 * update an in-memory map and the matching database table together. Static lookup maps tie trigger
 * ids and negative posture codes to display names.
 */
package ros;

import java.lang.management.ManagementFactory;
import java.math.BigInteger;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.management.ObjectName;

import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

import ros.aws.CCloudConnectionManager;
import ros.controllers.CControllerDefault;
import ros.reports.CReports;
import ros.riotmessenger.CMessageKafkaClient;
import ros.servers.CCollectionManager;
import ros.servers.CGigastor;
import ros.servers.CNetflow;
import ros.servers.CServerBase;
import ros.servers.CServiceJSON;
import ros.servers.CServiceNetflow;
import ros.servers.CServiceNetflowTCP;
import ros.servers.CServiceSyslog;
import ros.servers.CServiceSyslogTCP;
import ros.stats.CStatDatapoints;
import ros.viavi.CKafkaTarget;

/**
 * The server: settings, shared objects and the start that creates every component.
 * Run as: java ros.ROS key=value ... (see main for the keys and their defaults).
 */
public class ROS {

	/**
	 * Logger under the fixed name "ROS"; every message of this class, including the "Started ..."
	 * progress lines logged at warn level, goes through it.
	 */
	private static final Logger log = Logger.getLogger("ROS");

	// ---------------------------------------------------------------- settings (static)

	/** Above this many ms a netflow table drop is logged as slow. */
	public static long allowedDeleteTime = 10000;
	/** Tracked SYN sources/destinations; CSynMonitor grows them up to 1000. */
	public static int allowedSynnersSrc = 100;
	/**
	 * Same limit as allowedSynnersSrc, for the destination side.
	 */
	public static int allowedSynnersDst = 100;
	public static boolean allowExternalWebCalls = false;
	public static int allowPostFlowValues = 0;
	public static boolean allowUnlogged = false;
	public static boolean archiveEnabledNetflow = false;
	public static String archiveLocation = "";
	/** Partition windows of the arps and cams tables. */
	public static long ARPStoragePeriod = 86400000L;
	public static long CAMStoragePeriod = 86400000L;
	public static int compressionLevel = 1;
	/** JDBC fetch size of report queries (running arg dbcursorsize). */
	public static int cursorSize = 10000;
	public static boolean doRiot = false;
	public static long doTableRollup = 0;
	public static String doTableRollupTableSpace = "";
	public static int duplicateCacheSize = 10000;
	public static boolean duplicateIgnoreSummaries = false;
	public static boolean duplicateStoreForensics = false;
	/** Partition window of the events tables. */
	public static long eventsWindow = 3600000L;
	public static long forensicsMinDuration = 60000L;
	public static int ipAddressThreshold = 100;
	public static int portCountThreshold = 100;
	public static boolean isPostgres = true;
	public static boolean KAFKA_CONFIGURED = false;
	public static String KAFKA_BROKERS = "";
	public static String KAFKA_GROUP_ID_CONFIG = "";
	public static Integer KAFKA_MAX_NO_MESSAGE_FOUND_COUNT = 100;
	public static Integer KAFKA_MAX_POLL_RECORDS = 1;
	public static Integer KAFKA_MESSAGE_COUNT = 1000;
	public static String KAFKA_OFFSET_RESET_EARLIER = "earliest";
	public static String KAFKA_OFFSET_RESET_LATEST = "latest";
	public static boolean KAFKA_RAWFLOW = false;
	public static String KAFKA_TOPIC_NAME = "";
	public static String KAFKA_TRUSTSTORE = "";
	public static String KAFKA_TRUSTSTOREPASS = "";
	public static boolean KINETICA_CONFIGURED = false;
	public static String KINETICA_TABLENAME = "";
	public static String KINETICA_URL = "";
	/**
	 * Kept as a log4j 2 Level, although this class logs through the log4j 1 Logger above.
	 */
	public static org.apache.logging.log4j.Level loggingLevel = org.apache.logging.log4j.Level.WARN;
	public static String monitorDiskDrive = "";
	/** Identity service base URL; empty = off. */
	public static String nciims = "";
	/** Processor threads per flow receiver (a divisor). */
	public static int netflowThreadModder = 4;
	public static long periodPolledSNMPCAM = 3600000L;
	public static boolean populateAppIDFromFWEvent = false;
	public static long PTCSendCacheSize = 100000;
	public static boolean serverDiscoveryConfigured = false;
	public static int serverDiscoveryServers = 1000;
	public static long snmpinterfaceperiod = 60000;
	public static int snmpTimeout = 3000;
	public static int statsDataPoints = 1440;
	public static int summaryHistoryListSize = 60;
	/** Partition window of the summary tables: seven days. */
	public static long summaryReportPeriod = 604800000L;
	public static int summaryRowCount = 1000;
	public static int syslogParserBufferEntries = 10000;
	public static int syslogParserBufferPoolSize = 2;
	public static int syslogThreadModder = 2;
	public static String theme = "";
	public static String timeformat = "yyyy-MM-dd HH:mm:ss";
	public static String timezone = "UTC";
	/** Web session timeout in ms; 0 keeps Jetty's default. */
	public static long websessionTimeout = 0;
	public static String ZEROMQ_BROKERS = "";
	public static String ZEROMQ_TOPIC_NAME = "";
	public static String ZEROMQ_TRUSTSTORE = "";
	public static String ZEROMQ_TRUSTSTOREPASS = "";

	// LDAP settings (set by addLDAP)
	public static String LDAPGroupDN = "";
	public static String LDAPGroupField = "";
	public static String LDAPGroupSearch = "";
	public static String LDAPGroupSearchFilter = "";
	public static String LDAPNestedGroupField = "member";
	public static String LDAPTLS = "false";
	public static String LDAPUserDN = "";
	public static String LDAPUserDNField = "";
	public static String LDAPUserGroupMemberField = "";
	public static String LDAPUserSearchFilter = "";

	// Throughput self-test (CDeviceManager.testDeviceThroughput, when testRunTest)
	public static boolean testRunTest = false;
	public static long testEachDuration = 60000;
	public static int testIPStart = 1;
	public static int testIPEnd = 10;
	public static int testIPSteps = 1;
	public static int testIPPosition = 0;
	public static int testFlowsStart = 1000;
	public static int testFlowsEnd = 10000;
	public static int testFlowsSteps = 1000;
	public static int testFlowsPosition = 0;

	// ---------------------------------------------------------------- shared objects (static)

	public static CCustomerData customerData;
	public static CLicense license;
	public static CTrafficGroups masterTrafficGroups;
	public static CSummaryManager summaryManager;
	public static CFlowSec flowSec;
	public static CSyslogTargetForensics syslogForensicsServer = null;
	public static CSyslogParsers[] syslogParsers = null;
	/**
	 * Data access groups by id; addDataAccessGroup gives new groups negative ids, and
	 * loadDataAccessGroups fills this map at start.
	 */
	public static Map<Integer, CDataAccess> dataAccessGroups = new ConcurrentHashMap<>();
	public static Hashtable<Integer, CKafkaTarget> kafkaEndpoints = new Hashtable<>();
	public static ConcurrentHashMap<String, CLoadedArchive> loadedArchives = new ConcurrentHashMap<>();
	public static Hashtable<String, HashSet<String>> nestedGroupMembers = new Hashtable<>();
	public static Properties defaultProps = new Properties();
	/** Collection profiles for devices without their own (CDevice.getcollector). */
	public static JSONObject defaultCollector = collector(true);
	/**
	 * Both profiles are built once, when the class initialises. defaultCollector reads
	 * snmpinterfaceperiod at that moment; it is declared earlier, so it already holds 60000.
	 * Changing snmpinterfaceperiod later does not rebuild these objects here.
	 */
	public static JSONObject noIfStats = collector(false);

	// ---------------------------------------------------------------- lookup maps (static)

	/** Event/posture code -> name. SYN names equal their trigger names (CSynBase looks them up). */
	public static final Map<Integer, String> postureToString = new ConcurrentHashMap<>();
	/** Trigger names by id; ids are fixed by the code that tests them (CEventRunnerManager, CEventHandler, ...). */
	public static final String[] triggertypes = new String[38];
	/**
	 * Filled by the static block from names; ids with an empty name (0 and 33) are left out of
	 * this map and the two below.
	 */
	public static final Map<Integer, String> triggertypesByID = new ConcurrentHashMap<>();
	public static final Map<String, Integer> triggertypesByName = new ConcurrentHashMap<>();
	/**
	 * Same id-to-name pairs as triggertypesByID, with the id as a string key, e.g. "2" ->
	 * "Hourly".
	 */
	public static final JSONObject EventerTypesJSON = new JSONObject();

	static {
		// One name per trigger id, so this array must keep exactly triggertypes.length (38)
		// entries in id order; a shorter array makes the loop below fail at class load.
		String[] names = {
			"", "Daily", "Hourly", "15 Minute", "5 Minute", "1 Minute", "New Device", "Syslog", "New IP", "New MAC",
			"Black List Src", "Black List Dst", "Profile Exception", "Network Audit",
			"Syn Src Network Sweep", "Syn Src Port Sweep", "Syn Src Network And Port Sweep",
			"Syn Dst Unreachable Server", "Syn Dst Port Sweep", "Syn Dst Network And Port Sweep",
			"New Neighbour", "Lost Neighbour", "New ARP", "All ARP",
			"Device Restarts Sending Flows", "Device Stops Sending Flows",
			"Netflow Unknown", "Netflow TCA", "Netflow Route Change", "Netflow Immitigable", "Netflow Bandwidth",
			"Netflow Egress Measurement", "Netflow Ingress Measurement",
			"", "Scriptable", "Interface Usage Alarm", "Interface Usage Clear", "10 Seconds" };
		// Example: index 15 holds "Syn Src Port Sweep", so triggertypesByID.get(15) and
		// triggertypesByName.get("Syn Src Port Sweep") == 15 both hold.
		for (int i = 0; i < triggertypes.length; i++) {
			triggertypes[i] = names[i];
			if (!names[i].isEmpty()) {
				triggertypesByID.put(i, names[i]);
				triggertypesByName.put(names[i], i);
				EventerTypesJSON.put(i + "", names[i]);
			}
		}
		// Posture codes are negative and separate from the trigger ids above; -203 "Device
		// Disabled" has no trigger id of its own.
		postureToString.put(-11, "Black List Src");
		postureToString.put(-12, "Black List Dst");
		postureToString.put(-20, "Profile Exception");
		postureToString.put(-101, "Syn Src Port Sweep");
		postureToString.put(-102, "Syn Src Network Sweep");
		postureToString.put(-103, "Syn Src Network And Port Sweep");
		postureToString.put(-121, "Syn Dst Port Sweep");
		postureToString.put(-122, "Syn Dst Unreachable Server");
		postureToString.put(-123, "Syn Dst Network And Port Sweep");
		postureToString.put(-130, "New Neighbour");
		postureToString.put(-131, "Lost Neighbour");
		postureToString.put(-150, "Device Restarts Sending Flows");
		postureToString.put(-151, "Device Stops Sending Flows");
		postureToString.put(-201, "New Device");
		postureToString.put(-203, "Device Disabled");
		postureToString.put(-401, "Interface Usage Alarm");
		postureToString.put(-402, "Interface Usage Clear");
	}

	// ---------------------------------------------------------------- runtime flags (static)

	public static volatile boolean keepRunning = true;
	/**
	 * Plain static counters with no synchronisation in the shown code.
	 */
	public static long dbdrops = 0;
	public static long kafkadrops = 0;

	// ---------------------------------------------------------------- components and state

	public Hashtable<String, String> runningargs = new Hashtable<>();
	public CDatabaseManager databaseManager;
	public CSyslogSender syslogSender;
	public CReports reports;
	public CDeviceManager deviceManager;
	public Hashtable<Integer, CCustomerData> customers = new Hashtable<>();
	public CWebManager webManager;
	public CEventHandler eventHandler;
	public CSynMonitor synMonitor;
	public CLLDPManager lldpManager;
	public CPermissionsManager permissionsManager;
	public CNciims nciimsmanager;
	public CGeoIPManager geoipmanager;
	public CClusterManager clusterManager;
	public CAuditManager auditManager;
	public CCloudConnectionManager awsmanager;
	public CPENManager penmanager;
	public CCollectionManager collectionManager;
	public CSyslogDataParser syslogDataParser;
	public CMessageKafkaClient kafkaClient;
	public CStressTester stressTester;
	public CZeromqEndpoint zeromqEndpoint = null;
	public CLDAPserver ldapServer = null;

	/** Receivers by key type+" "+port. */
	public ConcurrentHashMap<String, CServerBase> servers = new ConcurrentHashMap<>();
	/** Keys of the receivers whose thread runs. */
	final Set<String> startedServers = ConcurrentHashMap.newKeySet();
	/**
	 * Stat series by name; addStat creates them and doStats advances and stores them.
	 */
	public Hashtable<String, CStatDatapoints> stats = new Hashtable<>();
	public Hashtable<String, CUser> userHash = new Hashtable<>();
	public Hashtable<Long, CPortalUser> portalusers = new Hashtable<>();
	public ConcurrentHashMap<String, CGigastor> gigastors = new ConcurrentHashMap<>();
	public ConcurrentHashMap<Integer, CInterfaceAlarmSetting> interfaceAlarmSettings = new ConcurrentHashMap<>();
	public ConcurrentHashMap<String, CBlacklistSubscription> subscriptedBlacklists = new ConcurrentHashMap<>();
	public HashMap<BigInteger, Integer> allBlacklists = new HashMap<>();
	public ConcurrentHashMap<BigInteger, CWhiteList> whitelist = new ConcurrentHashMap<>();
	public ConcurrentHashMap<String, CReportThread> reportThreads = new ConcurrentHashMap<>();
	public Vector<CPCAPRunner> pcapRunners = new Vector<>();
	public JSONObject testResults = new JSONObject();

	public boolean loading = true;
	public StringBuffer loadingMessages = new StringBuffer();
	/**
	 * Reset again by start, so uptime counts from the start call rather than from construction.
	 */
	public long startTime = System.currentTimeMillis();
	public long installtime = System.currentTimeMillis();
	public long lastEventSummary = 0;
	public long lastProflingStatsSummary = 0;
	public long lastSavedCallHome = 0;
	public String callhomeErrors = "";
	public JSONObject currentCallHomeData;
	public JSONObject currentCallHomeResponse;

	// settings from running args
	public boolean autoTunePostgresEnabled = false;
	public boolean dscpSummariesEnabled = false;
	public int deviceDiskSpace = 0;
	public int deviceDiskSpaceDuration = 0;
	public int deviceDiskSpaceDurationMax = 0;
	public int ipDiskSpaceDuration = 0;
	public String forensicsIndexs = "";
	public boolean monitorDiskEnabled = false;
	public int monitorDiskSpace = 0;

	// settings from customer settings
	public int devicethreads = 4;
	public boolean ipOnLogin = false;
	public String proxyServer = "";
	public String proxyUser = "";
	public String proxyPassword = "";
	public int proxyPort = 0;
	public long PTCCacheSize = 100000;
	public long PTCExpireDuration = 60000;
	public boolean reportingOnlyServer = false;
	public String serverName = "";
	public String serverRole = "";
	public int snmpinterfacelimit = 500;
	public long syslogCacheSize = 10000;
	public long syslogExpireDuration = 60000;
	public int tcpTestDeviceThreads = 1;
	public String tcpTestPorts = "";
	public int tcpTestPortThreads = 1;
	public long tcpTestPortTimeout = 1000;
	public long ZEROMQCacheSize = 100000;
	public long ZEROMQExpireDuration = 60000;
	public long ZEROMQExpireMessageDuration = 1000;
	public long ZEROMQExpireMessageFlows = 100000;
	public String ZEROMQExpireMessageLocation = "";
	public long ZEROMQExpireMessagePeriod = 60000;

	/**
	 * Builds an empty server; nothing works until start has created the database manager and the
	 * other components.
	 */
	public ROS() {
	}

	// ---------------------------------------------------------------------------------------------
	// Instance methods used by the controllers, the servlets and the managers (H7)
	// ---------------------------------------------------------------------------------------------

	// time of the last rebuild of allBlacklists
	long blackListLastUpdate = 0;

	// stands in when a blacklist hit races with the removal of its list
	private final CBlacklistSubscription unknownBlacklist = new CBlacklistSubscription("unknown", "Unknown", 0, true, this, 0, 0, true);

	// ---- users and logins ----

	/**
	 * Password login: NCIIMS first when it is configured, then the users table (salted hash, or
	 * LDAP for rows whose password is "LDAP"), then LDAP groups. Null when refused.
	 */
	public CUser getUser(String userName, String password) {
		// Blank or missing credentials are refused before any lookup, so no backend ever sees
		// them.
		if (userName == null || password == null || userName.trim().isEmpty()) {
			return null;
		}
		// The users table and LDAP are queried with the trimmed, lower-cased name, while NCIIMS
		// gets the trimmed name as typed.
		String email = userName.trim().toLowerCase();
		// NCIIMS is tried only when the nciims setting is non-empty and its manager exists; a null
		// result falls through to the local checks instead of refusing.
		if (ROS.nciims != null && !ROS.nciims.isEmpty() && nciimsmanager != null) {
			CUser u = nciimsmanager.login(userName.trim(), password);
			if (u != null) {
				return u;
			}
		}
		// A row found in users decides the outcome: a wrong password is refused here and never
		// falls through to the LDAP group path below.
		Object[] row = getUserRow(email);
		if (row != null) {
			// Index 6 is the isLDAP flag built by getUserRow: the password is "LDAP" or the type
			// is 2.
			if ((Boolean) row[6]) {
				return getLDAPUser(email, password, row);
			}
			// Index 3 is the salt and index 4 the stored hash, matching the column order of
			// getUserRow.
			if (CPasswordHasher.checkSaltedPassword(password, (String) row[3], (String) row[4])) {
				return storeUser(newUser(row, 1));
			}
			log.info("Login refused for " + email);
			return null;
		}
		// A name with no users row can still log in through LDAP if its groups match ldapgroups
		// rows.
		if (ldapServer != null) {
			return getLDAPUser(email, password, null);
		}
		log.info("Login refused for unknown user " + email);
		return null;
	}

	/**
	 * One-time password login from a cluster peer: the password is CROSUtils.getShaTimed of this
	 * server's shared secret, the user and the caller's address.
	 */
	public CUser getUserOTP(String user, String otp, String remoteIp) {
		if (user == null || otp == null || clusterManager == null) {
			return null;
		}
		// The secret is lower-cased before use, so it must be hashed the same way on the peer that
		// built the OTP.
		String secret = clusterManager.clusterInfo.optString("Shared Secret", "").toLowerCase();
		// The expected value is recomputed from secret, user and caller address, so an OTP
		// replayed from another address does not match. An empty secret refuses every OTP.
		if (secret.isEmpty() || !otp.equals(CROSUtils.getShaTimed(secret, user, remoteIp))) {
			log.info("OTP refused for " + user + " from " + remoteIp);
			return null;
		}
		// A matched OTP skips any password check and loads the user straight from the users table.
		return getLocalUser(user);
	}

	/**
	 * HTTP Basic login (Authorization: Basic base64(user:password)).
	 */
	public CUser getUserBasicAuth(javax.servlet.http.HttpServletRequest request) {
		if (loading || databaseManager == null || request == null) {
			return null;
		}
		String header = request.getHeader("Authorization");
		// The scheme name is matched case-insensitively, so "basic " is accepted as well as "Basic
		// ".
		if (header == null || !header.regionMatches(true, 0, "Basic ", 0, 6)) {
			return null;
		}
		try {
			// Malformed Base64 throws IllegalArgumentException, which the catch below turns into a
			// null login.
			String pair = new String(java.util.Base64.getDecoder().decode(header.substring(6).trim()), java.nio.charset.StandardCharsets.UTF_8);
			// The split is at the first colon, so a password may itself contain colons: "u:a:b"
			// gives user "u" and password "a:b".
			int colon = pair.indexOf(':');
			// colon < 1 rejects both a pair without a colon (-1) and an empty user name (0).
			if (colon < 1) {
				return null;
			}
			// Goes through getUser, so Basic logins follow the same NCIIMS, users-table and LDAP
			// order as form logins.
			return getUser(pair.substring(0, colon), pair.substring(colon + 1));
		} catch (IllegalArgumentException e) {
			log.debug("Bad basic auth header");
			return null;
		}
	}

	/**
	 * A user of the users table by e-mail, without a password check (portal users, OTP logins).
	 */
	public CUser getLocalUser(String user) {
		if (user == null || databaseManager == null) {
			return null;
		}
		// Same key as getUser uses: trimmed and lower-cased.
		Object[] row = getUserRow(user.trim().toLowerCase());
		if (row == null) {
			return null;
		}
		// LDAP rows get type 2 and others type 1, the same types getUser and getLDAPUser give for
		// row users.
		return storeUser(newUser(row, (Boolean) row[6] ? 2 : 1));
	}

	/**
	 * The first portal user whose address and user patterns match.
	 */
	public CPortalUser getPortalUser(String ip, String portalUser) {
		// portalusers is a Hashtable, so when several entries match, which one is returned depends
		// on its iteration order.
		for (Object o : portalusers.values()) {
			if (o instanceof CPortalUser && ((CPortalUser) o).matches(ip, portalUser)) {
				return (CPortalUser) o;
			}
		}
		return null;
	}

	/**
	 * Creates a logged-in user (NCIIMS logins) and keeps it in userHash.
	 */
	public CUser addUser(String email, String name, String passwordHash, String salt, JSONObject settings, int type, int dagid) {
		// Email is lower-cased so the userHash key matches the keys getUser uses; a null settings
		// object becomes an empty one.
		return storeUser(new CUser(this, email.toLowerCase(), name, passwordHash, salt, settings == null ? new JSONObject() : settings, type, dagid));
	}

	/**
	 * Every login path ends here, so a user is set up and cached by email in one place; a second
	 * login replaces the cached object for that email.
	 */
	private CUser storeUser(CUser u) {
		if (u != null) {
			u.setup(); // left navigation items
			userHash.put(u.email, u);
		}
		return u;
	}

	// email, name, settings, salt, password, dagid, isLDAP of one users row, or null
	private Object[] getUserRow(String email) {
		// The comparison uses lower(email), so rows stored with capitals still match the
		// lower-cased key.
		Vector<Object[]> v = databaseManager.getVectorFromDBprepared("select email,name,settings,salt,password,dagid,type from users where lower(email)=?", new Object[] { email });
		if (v == null || v.isEmpty()) {
			return null;
		}
		Object[] o = v.get(0);
		// LDAP users (type 2) have the password "LDAP"
		boolean ldap = "LDAP".equals(o[4]) || (o[6] != null && ((Number) o[6]).intValue() == 2);
		// Nulls become safe defaults: empty name, "{}" settings, empty salt and password, data
		// access group 0. The email is lower-cased again in case the stored value has capitals.
		return new Object[] { ((String) o[0]).toLowerCase(), o[1] == null ? "" : (String) o[1], o[2] == null ? "{}" : (String) o[2], o[3] == null ? "" : (String) o[3], o[4] == null ? "" : (String) o[4],
				o[5] == null ? 0 : ((Number) o[5]).intValue(), ldap };
	}

	private CUser newUser(Object[] row, int type) {
		JSONObject settings;
		try {
			// Settings that are not valid JSON yield an empty object rather than a failed login.
			settings = new JSONObject((String) row[2]);
		} catch (Exception e) {
			settings = new JSONObject();
		}
		return new CUser(this, (String) row[0], (String) row[1], (String) row[4], (String) row[3], settings, type, (Integer) row[5]);
	}

	/**
	 * LDAP login: the bind with the user's password must work. A users row with password "LDAP"
	 * keeps its own permissions (type 2); otherwise the user's LDAP groups must match rows of
	 * ldapgroups, which give the permissions and the data access group (type 3).
	 */
	private CUser getLDAPUser(String email, String password, Object[] row) {
		// An empty password is refused before the bind, so it never reaches the directory server.
		if (ldapServer == null || password.isEmpty()) {
			return null;
		}
		// The directory reply is a JSON object; any "Exception" key means the bind failed.
		JSONObject res = ldapServer.authenticateUser(email, password);
		if (res.has("Exception")) {
			log.info("LDAP login refused for " + email + ": " + res.optString("Exception"));
			return null;
		}
		// memberOf holds lower-cased group DNs so that inLDAPGroup can compare them with
		// lower-cased group names.
		java.util.HashSet<String> memberOf = new java.util.HashSet<>();
		JSONObject data = res.optJSONObject("data");
		// The membership attribute may come back as one value or as an array; both shapes are
		// collected.
		if (data != null && ROS.LDAPUserGroupMemberField != null && data.has(ROS.LDAPUserGroupMemberField)) {
			Object g = data.get(ROS.LDAPUserGroupMemberField);
			if (g instanceof JSONArray) {
				for (int i = 0; i < ((JSONArray) g).length(); i++) {
					memberOf.add(((JSONArray) g).getString(i).toLowerCase());
				}
			} else {
				memberOf.add(g.toString().toLowerCase());
			}
		}
		// Permissions of every matched group are appended in table order, so duplicates are
		// possible and kept.
		JSONArray permissions = new JSONArray();
		JSONObject groupSettings = new JSONObject();
		int dagid = 0;
		boolean matched = false;
		// Every ldapgroups row is checked against the membership, so one user can match several
		// groups.
		Vector<Object[]> groups = databaseManager.getVectorFromDBprepared("select name,settings,dagid from ldapgroups", null);
		for (int i = 0; groups != null && i < groups.size(); i++) {
			Object[] o = groups.get(i);
			String group = (String) o[0];
			if (group == null || !inLDAPGroup(group, memberOf)) {
				continue;
			}
			matched = true;
			// The first matched group with a non-null, non-zero dagid gives the data access group;
			// later groups do not override it.
			if (dagid == 0 && o[2] != null) {
				dagid = ((Number) o[2]).intValue();
			}
			// A group with bad settings JSON still counts as matched, and its dagid may already be
			// set; only its permissions and theme are lost.
			try {
				JSONObject gs = new JSONObject(o[1] == null ? "{}" : (String) o[1]);
				JSONArray p = gs.optJSONArray("permissions");
				for (int j = 0; p != null && j < p.length(); j++) {
					permissions.put(p.getString(j));
				}
				// theme and default report of the first group that has them
				for (String k : new String[] { "theme", "dashboard" }) {
					if (gs.has(k) && !groupSettings.has(k)) {
						groupSettings.put(k, gs.get(k));
					}
				}
			} catch (Exception e) {
				log.warn("Bad settings for ldap group " + group);
			}
		}
		JSONObject settings;
		int type;
		String name;
		// A users row marks a type 2 user. Name, dagid and settings come from the row, and its own
		// permissions are added after those of the groups.
		if (row != null) {
			type = 2;
			name = (String) row[1];
			dagid = (Integer) row[5];
			try {
				settings = new JSONObject((String) row[2]);
			} catch (Exception e) {
				settings = new JSONObject();
			}
			JSONArray own = settings.optJSONArray("permissions");
			for (int j = 0; own != null && j < own.length(); j++) {
				permissions.put(own.getString(j));
			}
		} else {
			// Without a users row, membership of at least one configured group is the only way in.
			if (!matched) {
				log.info("LDAP user " + email + " is in no configured group");
				return null;
			}
			type = 3;
			name = email.contains("\\") ? email.substring(email.indexOf('\\') + 1) : email;
			settings = groupSettings;
		}
		// personal settings (theme, ...) of LDAP users
		String personal = databaseManager.getStringFromDB("select settings from userldapsettings where email=?", new Object[] { email }, "");
		if (!personal.isEmpty()) {
			try {
				JSONObject p = new JSONObject(personal);
				for (String k : p.keySet()) {
					if (!k.equals("permissions")) {
						settings.put(k, p.get(k));
					}
				}
			} catch (Exception e) {
				log.warn("Bad userldapsettings for " + email);
			}
		}
		// Set last, so nothing in userldapsettings can change a user's permissions.
		settings.put("permissions", permissions);
		// The stored password marker "LDAP" and empty salt mean the object never carries a real
		// password hash.
		return storeUser(new CUser(this, email, name, "LDAP", "", settings, type, dagid));
	}

	// a configured group matches a memberOf DN by DN, by its CN, or through the nested groups
	private boolean inLDAPGroup(String group, java.util.Set<String> memberOf) {
		// Example: configured group "Admins" matches the DN "admins" exactly, or any DN starting
		// "cn=admins,", such as "cn=admins,ou=groups".
		String g = group.toLowerCase();
		for (String dn : memberOf) {
			if (dn.equals(g) || dn.startsWith("cn=" + g + ",")) {
				return true;
			}
		}
		// nestedGroupMembers is keyed by the group name as configured, not lower-cased, while its
		// members are lower-cased before comparison.
		java.util.HashSet<String> nested = ROS.nestedGroupMembers.get(group);
		if (nested != null) {
			for (String member : nested) {
				if (memberOf.contains(member.toLowerCase())) {
					return true;
				}
			}
		}
		return false;
	}

	// ---- LDAP settings ----

	/**
	 * Sets the LDAP settings, (re)creates the LDAP connection (an empty server turns LDAP off)
	 * and stores the settings in serverparams key "ldapsettings".
	 */
	public void addLDAP(String server, String user, String domain, String password, String userGroupMemberField, String userSearchFilter, String groupField, String groupSearch,
			String groupSearchFilter, String userDN, String userDNField, String groupDN, String tls) {
		// The search fields are static, so they take effect for every later LDAP login as soon as
		// this returns.
		ROS.LDAPUserGroupMemberField = userGroupMemberField;
		ROS.LDAPUserSearchFilter = userSearchFilter;
		ROS.LDAPGroupField = groupField;
		ROS.LDAPGroupSearch = groupSearch;
		ROS.LDAPGroupSearchFilter = groupSearchFilter;
		ROS.LDAPUserDN = userDN;
		ROS.LDAPUserDNField = userDNField;
		ROS.LDAPGroupDN = groupDN;
		// A null TLS setting is stored as "false".
		ROS.LDAPTLS = tls == null ? "false" : tls;
		// An empty server drops the connection object, which makes getUser and getLDAPUser refuse
		// LDAP logins; an existing connection is updated rather than rebuilt.
		if (server == null || server.isEmpty()) {
			ldapServer = null;
		} else if (ldapServer == null) {
			ldapServer = new CLDAPserver(this, server, user, domain, password);
		} else {
			ldapServer.update(server, user, domain, password);
		}
		// The same keys are read back by loadLDAP at the next start.
		JSONObject jso = new JSONObject().put("server", server).put("user", user).put("domain", domain).put("password", password).put("LDAPUserGroupMemberField", userGroupMemberField)
				.put("LDAPUserSearchFilter", userSearchFilter).put("LDAPGroupField", groupField).put("LDAPGroupSearch", groupSearch).put("LDAPGroupSearchFilter", groupSearchFilter)
				.put("LDAPUserDN", userDN).put("LDAPUserDNField", userDNField).put("LDAPGroupDN", groupDN).put("LDAPTLS", ROS.LDAPTLS);
		// Saved even when server is empty, so LDAP stays off after a restart.
		saveServerParam("ldapsettings", jso.toString());
	}

	// insert or update one serverparams row
	private void saveServerParam(String key, String value) {
		// Existence test then insert or update, so the table keeps at most one row per key written
		// through here.
		if (databaseManager.getLongFromDB("select count(*)::bigint from serverparams where key=?", new Object[] { key }, 0L) == 0) {
			databaseManager.executePrepared("insert into serverparams (key,value) values (?,?)", new Object[] { key, value });
		} else {
			databaseManager.executePrepared("update serverparams set value=? where key=?", new Object[] { value, key });
		}
	}

	// ---- licence ----

	/**
	 * Installs a licence; CLicense decodes it and keeps its checks (expiry, server id, limits).
	 */
	public void addLicense(CUser u, String newLicense) {
		// The false second argument contrasts with start, which passes true when loading the saved
		// licence.
		ROS.license.update(newLicense, false);
		// The result screen message depends only on ok() after the update.
		if (ROS.license.ok()) {
			u.addScreenMessage(new CScreenMessage("License updated", 0));
		} else {
			u.addScreenMessage(new CScreenMessage("License is not valid for this server", 2));
		}
	}

	/**
	 * Installs a licence issued for a server id; refused unless it is this server's id.
	 */
	public void addLicense(CUser u, String serverid, String newLicense) {
		// runningargs "serverid" is always set by loadServerIdentity during start, so a licence
		// for another server id is refused before it is decoded.
		if (serverid == null || !serverid.equals(runningargs.get("serverid"))) {
			u.addScreenMessage(new CScreenMessage("License is for server " + serverid + ", not for this server", 2));
			return;
		}
		addLicense(u, newLicense);
	}

	/**
	 * After a call home: lists served by the home server take the data of the reply (only under a
	 * valid licence; with autosubscribeblacklist a list not yet subscribed is subscribed first),
	 * lists given by URL are fetched again, then the merged set is rebuilt.
	 */
	public void updateBlackListDataFromLicense() {
		// Reads the reply data from the last call home kept by the licence; without a licence the
		// home-server part is skipped.
		JSONObject from = ROS.license == null ? null : ROS.license.getFromHomeworld();
		// Home-server lists are applied only while the licence is valid; the URL fetch and rebuild
		// below still run without it.
		if (from != null && from.has("blacklists") && ROS.license.ok()) {
			Object bl = from.get("blacklists");
			JSONArray lists = new JSONArray();
			// The reply may list the lists as an array of objects or as an object keyed by URL;
			// the second shape is turned into the first, e.g. {"u1":{"name":"A"}} becomes
			// [{"name":"A","url":"u1"}].
			if (bl instanceof JSONArray) {
				lists = (JSONArray) bl;
			} else if (bl instanceof JSONObject) {
				for (String url : ((JSONObject) bl).keySet()) {
					lists.put(((JSONObject) bl).getJSONObject(url).put("url", url));
				}
			}
			// Read once per call, so one setting decides for every list in this reply.
			boolean auto = CROSUtils.getTruth(customerData.getSettingSingle("autosubscribeblacklist", "false"));
			for (int i = 0; i < lists.length(); i++) {
				JSONObject l = lists.optJSONObject(i);
				if (l == null) {
					continue;
				}
				String url = l.optString("url", "");
				CBlacklistSubscription s = subscriptedBlacklists.get(url);
				// New subscriptions made here refresh every 3600000 ms (one hour), default to 50
				// for severity and confidence, and are marked as not customer-provided.
				if (s == null && auto && !url.isEmpty()) {
					// autosubscribeblacklist: a list the reply offers is subscribed
					s = new CBlacklistSubscription(url, l.optString("name", url), 3600000L, false, this, l.optInt("severity", 50), l.optInt("confidence", 50), false);
					subscriptedBlacklists.put(url, s);
					s.save();
				}
				// Lists the customer supplies by URL are never overwritten with home-server data.
				if (s != null && !s.customerprovided) {
					s.updateFromLicense(l);
				}
			}
		}
		for (CBlacklistSubscription s : subscriptedBlacklists.values()) {
			// Local lists are skipped: they have no URL to fetch.
			if (s.customerprovided && !s.isLocalList) {
				s.updateCustomerlist();
			}
		}
		// Runs on every call, even when no list changed, so blackListLastUpdate always moves
		// forward.
		rebuildBlacklists();
	}

	// merges every list into a new allBlacklists (address -> number of lists holding it)
	private void rebuildBlacklists() {
		// The map is filled completely before it is assigned, so allBlacklists is never set to a
		// partly built map.
		HashMap<BigInteger, Integer> all = new HashMap<>();
		for (CBlacklistSubscription s : subscriptedBlacklists.values()) {
			// Each subscription adds its own addresses to the shared map; per the method comment
			// each value counts the lists that hold that address.
			s.updateAll(all);
		}
		allBlacklists = all;
		blackListLastUpdate = System.currentTimeMillis();
	}

	public long getBlackListLastUpdate() {
		return blackListLastUpdate;
	}

	/**
	 * The subscribed lists for the call home: name, url and the version held.
	 */
	public JSONArray getSubscribedblacklists() {
		JSONArray jsa = new JSONArray();
		for (CBlacklistSubscription s : subscriptedBlacklists.values()) {
			// Local lists are not reported to the home server.
			if (!s.isLocalList) {
				jsa.put(s.toJSON().put("customerprovided", s.customerprovided).put("version", s.lastseen));
			}
		}
		return jsa;
	}

	/**
	 * The list holding the address (for blacklist events).
	 */
	public CBlacklistSubscription getBlacklistName(BigInteger address) {
		// Returns the first list holding the address in the map's iteration order; the order is
		// arbitrary when several lists hold it.
		for (CBlacklistSubscription s : subscriptedBlacklists.values()) {
			if (s.entries.contains(address)) {
				return s;
			}
		}
		// A fixed placeholder object rather than null, so callers can always read its fields.
		return unknownBlacklist;
	}

	/**
	 * "Subscribe Blacklist": url, display, updateperiod (ms), severity, confidence and
	 * customerprovided (true: the list is fetched from the url, else it comes with the call home).
	 */
	public void subscribeBlacklist(java.io.PrintWriter w, Hashtable params, CUser u) {
		String url = CROSUtils.getParamValue(params, "url", "").trim();
		if (url.isEmpty()) {
			w.println("No url provided");
			return;
		}
		// Omitting customerprovided makes it false; on an existing subscription that also clears
		// the flag.
		boolean customer = CROSUtils.getTruth(CROSUtils.getParamValue(params, "customerprovided", "false"));
		CBlacklistSubscription s = subscriptedBlacklists.get(url);
		// New subscriptions default to one hour (3600000 ms) and 50/50; existing ones keep every
		// value not given in params.
		if (s == null) {
			s = new CBlacklistSubscription(url, CROSUtils.getParamValue(params, "display", url), CROSUtils.getParamValueLong(params, "updateperiod", 3600000L), customer, this,
					CROSUtils.getParamValueInt(params, "severity", 50), CROSUtils.getParamValueInt(params, "confidence", 50), false);
			subscriptedBlacklists.put(url, s);
		} else {
			s.display = CROSUtils.getParamValue(params, "display", s.display);
			s.updatePeriod = CROSUtils.getParamValueLong(params, "updateperiod", s.updatePeriod);
			s.severity = CROSUtils.getParamValueInt(params, "severity", s.severity);
			s.confidence = CROSUtils.getParamValueInt(params, "confidence", s.confidence);
			s.customerprovided = customer;
		}
		// Saved before any fetch, so the row exists even if the fetch fails.
		s.save();
		// Only URL lists are fetched here; home-server lists wait for the next call home.
		if (customer) {
			final CBlacklistSubscription fetch = s;
			// The fetch and rebuild run on a separate thread so the web request returns at once.
			Thread t = new Thread(() -> {
				// lastseen is cleared before the fetch, so the new list starts with no held
				// version.
				fetch.lastseen = 0;
				fetch.updateCustomerlist();
				rebuildBlacklists();
			});
			t.setName("BlacklistFetch");
			t.start();
		}
	}

	/**
	 * "Save Local Blacklist": display (list name) and entries (addresses separated by commas,
	 * spaces or new lines). Kept as source "local:display" with id = its hashCode.
	 */
	public void subscribeLocalBlacklistEntries(java.io.PrintWriter w, Hashtable params, CUser u) {
		// The list name also makes its key: "Local Blacklist" becomes "local:Local Blacklist".
		String display = CROSUtils.getParamValue(params, "display", "Local Blacklist").trim();
		String url = "local:" + display;
		CBlacklistSubscription s = subscriptedBlacklists.get(url);
		if (s == null) {
			s = new CBlacklistSubscription(url, display, 0, true, this, CROSUtils.getParamValueInt(params, "severity", 50), CROSUtils.getParamValueInt(params, "confidence", 50), true);
			subscriptedBlacklists.put(url, s);
		}
		// The id is the key's hashCode, the same value loadBlacklistSubscriptions computes, so
		// local entries are found again after a restart.
		s.id = url.hashCode();
		java.util.HashSet<BigInteger> entries = new java.util.HashSet<>();
		for (String e : CROSUtils.getParamValue(params, "entries", "").split("[,;\\s]+")) {
			if (!e.isEmpty() && CROSUtils.isIP(e)) {
				entries.add(CROSUtils.inet_atob(e));
			} else if (!e.isEmpty()) {
				w.println("Not an address: " + e);
			}
		}
		// The new set replaces the old entries entirely; addresses left out of the request are
		// dropped.
		s.entries = entries;
		// A local list has no external version, so the save time stands in as lastseen.
		s.lastseen = System.currentTimeMillis();
		s.save();
		s.saveLocal();
		// Rebuilt at once so that new local entries count without waiting for a call home.
		rebuildBlacklists();
	}

	/**
	 * "UnSubscribe Blacklist": url.
	 */
	public void unSubscribeBlacklist(java.io.PrintWriter w, Hashtable params, CUser u) {
		String url = CROSUtils.getParamValue(params, "url", "");
		// Removed from memory before the database rows, and an unknown URL only prints a message.
		CBlacklistSubscription s = subscriptedBlacklists.remove(url);
		if (s == null) {
			w.println("Not subscribed: " + url);
			return;
		}
		databaseManager.executePrepared("delete from blacklistsources where url=?", new Object[] { url });
		// Local lists also lose their stored addresses, keyed by the same hashCode id.
		if (s.isLocalList) {
			databaseManager.executePrepared("delete from blacklistslocalentries where list=?", new Object[] { s.id });
		}
		rebuildBlacklists();
	}

	// ---- whitelists ----

	/**
	 * "Add Whitelist": address (or address/prefix), mask (default a single address; 0.0.0.0
	 * means the device's own address only) and reason.
	 */
	public void addWhiteList(java.io.PrintWriter w, Hashtable params, CUser u) {
		String a = CROSUtils.getParamValue(params, "address", "").trim();
		String m = CROSUtils.getParamValue(params, "mask", "255.255.255.255").trim();
		BigInteger mask;
		if (a.contains("/")) {
			try {
				// ipv4Mask throws NumberFormatException for prefixes outside 0..32 as well as for
				// non-numbers, so both are reported as invalid.
				mask = ipv4Mask(Integer.parseInt(a.substring(a.indexOf('/') + 1)));
			} catch (NumberFormatException e) {
				w.println("Invalid prefix: " + a);
				return;
			}
			a = a.substring(0, a.indexOf('/'));
		} else if (CROSUtils.isIP(m)) {
			mask = CROSUtils.inet_atob(m);
		} else {
			w.println("Invalid mask: " + m);
			return;
		}
		if (!CROSUtils.isIP(a)) {
			w.println("Invalid address: " + a);
			return;
		}
		BigInteger address = CROSUtils.inet_atob(a);
		if (!mask.equals(BigInteger.ZERO)) {
			address = address.and(mask);
		}
		CWhiteList wl = new CWhiteList(address, mask, u.getEmail(), CROSUtils.getParamValue(params, "reason", ""), System.currentTimeMillis());
		wl.save(this);
		// Keyed by the masked address, so a second entry for the same network replaces the first
		// in memory.
		whitelist.put(address, wl);
	}

	// IPv4 netmask for a prefix length, in the signed form CROSUtils.inet_atob gives
	private static BigInteger ipv4Mask(int prefix) {
		// Prefix outside 0..32 is rejected with NumberFormatException, the exception both callers
		// catch.
		if (prefix < 0 || prefix > 32) {
			throw new NumberFormatException("prefix " + prefix);
		}
		// Example: prefix 24 gives 0xFFFFFF00; prefix 32 gives 0xFFFFFFFF; prefix 0 gives 0.
		long m = prefix == 0 ? 0 : (0xFFFFFFFFL << (32 - prefix)) & 0xFFFFFFFFL;
		// Casting to int first makes masks with the top bit set negative: 0xFFFFFF00 becomes -256
		// and 0xFFFFFFFF becomes -1.
		return BigInteger.valueOf((int) m);
	}

	/**
	 * "Remove Whitelist": address.
	 */
	public void removeWhiteList(java.io.PrintWriter w, Hashtable params, CUser u) {
		String a = CROSUtils.getParamValue(params, "address", "").trim();
		if (a.contains("/")) {
			a = a.substring(0, a.indexOf('/'));
		}
		if (!CROSUtils.isIP(a)) {
			w.println("Invalid address: " + a);
			return;
		}
		BigInteger address = CROSUtils.inet_atob(a);
		// Removed from memory and database by the same address value; an address that is not
		// present is a silent no-op.
		whitelist.remove(address);
		databaseManager.executePrepared("delete from whitelist where address=?", new Object[] { address });
	}

	/**
	 * "Flush Whitelist": removes every entry.
	 */
	public void flushWhiteList(java.io.PrintWriter w, Hashtable params, CUser u) {
		// Clears memory and the whole table; the request parameters are not read.
		whitelist.clear();
		databaseManager.executePrepared("delete from whitelist", new Object[] {});
	}

	// ---- integrations (rows of the integrations table) ----

	/**
	 * "Add Integration": name, type, target, torun, inputfields.
	 */
	public void addIntegration(CUser u, Hashtable params) {
		// The id comes from the database manager, so every new integration gets a fresh id even
		// with the same name.
		CIntegration i = new CIntegration(databaseManager.getNewUniqueID(), CROSUtils.getParamValue(params, "name", ""), CROSUtils.getParamValue(params, "type", ""),
				CROSUtils.getParamValue(params, "target", ""), CROSUtils.getParamValue(params, "torun", ""), CROSUtils.getParamValue(params, "inputfields", ""));
		i.save(databaseManager);
	}

	/**
	 * "Update Integration": id plus the fields to change.
	 */
	public void updateIntegration(CUser u, Hashtable params) {
		// A missing id becomes -1, which finds no row and reports "No such integration -1".
		int id = CROSUtils.getParamValueInt(params, "id", -1);
		Vector<Object[]> v = databaseManager.getVectorFromDBprepared("select id,name,type,target,torun,inputfields from integrations where id=?", new Object[] { id });
		if (v == null || v.isEmpty()) {
			u.addScreenMessage(new CScreenMessage("No such integration " + id, 2));
			return;
		}
		Object[] o = v.get(0);
		CIntegration i = new CIntegration(id, (String) o[1], (String) o[2], (String) o[3], (String) o[4], (String) o[5]);
		// Each field keeps its stored value unless the request gives a new one.
		i.update(CROSUtils.getParamValue(params, "name", i.getName()), CROSUtils.getParamValue(params, "type", i.getType()), CROSUtils.getParamValue(params, "target", i.getTarget()),
				CROSUtils.getParamValue(params, "torun", i.getTorun()), CROSUtils.getParamValue(params, "inputfields", i.getInputs()));
		i.save(databaseManager);
	}

	/**
	 * "Remove Integration": id.
	 */
	public void removeIntegration(CUser u, Hashtable params) {
		// A missing or unknown id deletes nothing and reports nothing.
		databaseManager.executePrepared("delete from integrations where id=?", new Object[] { CROSUtils.getParamValueInt(params, "id", -1) });
	}

	// ---- data access groups ----

	/**
	 * New data access group. Its id is negative: CUser filters by negative group ids only
	 * (1 sees everything).
	 */
	public void addDataAccessGroup(String name, String description) {
		// Group ids are negative, so the smallest stored id is the one to go below; an empty table
		// yields 0.
		long lowest = databaseManager.getLongFromDB("select coalesce(min(dataccessroupid),0)::bigint from dataaccessgroups", new Object[] {}, 0L);
		// Never above -1: with a stored minimum of -3 the first candidate is -4.
		int id = (int) Math.min(lowest, 0) - 1;
		// In-memory groups are checked too. Example: candidate -4 and keys -4 and -5 give -6 in
		// either visiting order, below every key at or under the candidate.
		for (Integer k : dataAccessGroups.keySet()) {
			if (k <= id) {
				id = k - 1;
			}
		}
		CDataAccess d = new CDataAccess(this, id, name, description);
		d.save();
		dataAccessGroups.put(id, d);
	}

	/**
	 * "Save Access Group Members": new name and description, members = the traffic group ids.
	 */
	public void saveDataAccessGroupMembers(int dagid, String name, String desc, String[] trafficGroupIds) {
		CDataAccess d = dataAccessGroups.get(dagid);
		if (d == null) {
			log.warn("No data access group " + dagid);
			return;
		}
		d.name = name;
		d.description = desc;
		// The row with a null entryid is the group itself; rows with an entryid are its members.
		databaseManager.executePrepared("update dataaccessgroups set name=?,description=? where dataccessroupid=? and entryid is null", new Object[] { name, desc, dagid });
		// All members are deleted and then rebuilt from the request, so any traffic group left out
		// is dropped.
		databaseManager.executePrepared("delete from dataaccessgroups where dataccessroupid=? and entryid is not null", new Object[] { dagid });
		java.util.Vector<CDataAccessEntryBase> children = new java.util.Vector<>();
		if (trafficGroupIds != null) {
			for (String s : trafficGroupIds) {
				// Each member may be given by numeric id or by name; unknown groups are skipped
				// silently.
				CTrafficGroup tg = CROSUtils.isANumber(s) ? masterTrafficGroups.getTrafficGroupByID(Integer.parseInt(s)) : masterTrafficGroups.getTrafficGroup(s);
				if (tg != null) {
					CDataAccessEntryTG e = new CDataAccessEntryTG(dagid, tg);
					e.save(databaseManager, dagid);
					children.add(e);
				}
			}
		}
		// The members list is replaced with a new vector rather than edited in place.
		d.children = children;
	}

	/**
	 * "Remove Access Group".
	 */
	public void removeDataAccessGroup(int dagid) {
		// The map entry goes first; the delete removes both the group row and all its member rows.
		dataAccessGroups.remove(dagid);
		databaseManager.executePrepared("delete from dataaccessgroups where dataccessroupid=?", new Object[] { dagid });
	}

	/**
	 * Removes a member (type 1 = traffic group) from every data access group.
	 */
	public void removeDataAccessGroupEntry(int type, int entryId) {
		// Asks every group to drop the member, since one traffic group can belong to several data
		// access groups.
		for (CDataAccess d : dataAccessGroups.values()) {
			d.removeEntry(type, entryId);
		}
	}

	// ---- traffic groups (sites) ----

	/**
	 * Adds a range to the traffic group called name, creating the group when it is new. devices
	 * are "address_ifindex" texts. With loading set nothing is written (rows come from the
	 * database).
	 */
	public void addTrafficGroupFromUI(long now, String userEmail, String name, String desc, BigInteger start, BigInteger end, boolean loading, String[] devices, boolean natted) {
		// Groups are matched by name, so a second call with the same name adds ranges to the
		// existing group.
		CTrafficGroup tg = masterTrafficGroups.getTrafficGroup(name);
		if (tg == null) {
			// The -1 argument appears in every group creation in this class, including
			// loadTrafficGroups.
			tg = new CTrafficGroup(name, desc, now, userEmail, null, customerData, natted, -1);
			// The trafficgroups row is written only outside loading and only if no row with this
			// id exists yet.
			if (!loading && databaseManager.getLongFromDB("select count(*)::bigint from trafficgroups where id=?", new Object[] { tg.id }, 0L) == 0) {
				databaseManager.executePrepared("insert into trafficgroups (id,name,description,natted,created,userid) values (?,?,?,?,?,?)", new Object[] { tg.id, name, desc, natted, now, userEmail });
			}
		}
		// A call with no range is allowed and only creates the group or adds devices.
		if (start != null && end != null) {
			CTrafficGroupEntry e = new CTrafficGroupEntry(tg, start, end);
			// The size check detects whether addSubnetEntry accepted the range, so a duplicate
			// range does not insert a second row.
			int before = tg.subnetlists.size();
			tg.addSubnetEntry(e);
			if (!loading && tg.subnetlists.size() > before) {
				databaseManager.executePrepared("insert into trafficgroupsubnets (id,startip,endip) values (?,?,?)", new Object[] { tg.id, e.startEntry, e.endEntry });
			}
		}
		if (devices != null) {
			// While loading, devices go straight into tg.devices without addDevice, so nothing is
			// written back to the database.
			if (loading) {
				for (String d : devices) {
					String[] s = d.split("_");
					tg.devices.computeIfAbsent(CROSUtils.inet_atob(s[0]), k -> new java.util.HashSet<>()).add(s.length > 1 ? Integer.parseInt(s[1]) : -1);
				}
			} else {
				for (String d : devices) {
					String[] s = d.split("_");
					tg.addDevice(s[0], s.length > 1 ? Integer.parseInt(s[1]) : -1, this);
				}
			}
		}
		// Called on every path, for new and existing groups alike.
		masterTrafficGroups.addTrafficGroup(tg);
	}

	/**
	 * "Add Traffic Group Bulk": one group per line, "name,start,end[,description]" or
	 * "name,address/prefix[,description]" (IPv4), fields separated by commas or tabs.
	 */
	public void addTrafficGroupBulk(CUser u, String bulkText) {
		int added = 0;
		// Accepts both Unix and Windows line ends.
		for (String line : bulkText.split("\\r?\\n")) {
			String[] f = line.trim().split("\\s*[,\\t]\\s*");
			// Blank lines and lines with fewer than two fields are skipped without a message.
			if (f.length < 2 || f[0].isEmpty()) {
				continue;
			}
			try {
				BigInteger start;
				BigInteger end;
				int next;
				// A prefix field uses one column for the range, so the description moves to the
				// third field instead of the fourth.
				if (f[1].contains("/")) {
					String a = f[1].substring(0, f[1].indexOf('/'));
					// A bad prefix throws NumberFormatException, which extends
					// IllegalArgumentException and so becomes a skipped-line message below.
					BigInteger mask = ipv4Mask(Integer.parseInt(f[1].substring(f[1].indexOf('/') + 1)));
					if (!CROSUtils.isIP(a)) {
						throw new IllegalArgumentException("not an address " + a);
					}
					// Start clears the host bits and end sets them: for a /24 the low eight bits
					// become 0 for start and 1 for end.
					start = CROSUtils.inet_atob(a).and(mask);
					end = CROSUtils.inet_atob(a).or(mask.not());
					next = 2;
				} else {
					if (f.length < 3 || !CROSUtils.isIP(f[1]) || !CROSUtils.isIP(f[2])) {
						throw new IllegalArgumentException("not an address range");
					}
					start = CROSUtils.inet_atob(f[1]);
					end = CROSUtils.inet_atob(f[2]);
					next = 3;
				}
				String desc = f.length > next ? f[next] : "";
				// Each valid line is saved at once through the normal UI path, so earlier lines
				// stay saved when a later line fails.
				addTrafficGroupFromUI(System.currentTimeMillis(), u.getEmail(), f[0], desc, start, end, false, null, false);
				added++;
			} catch (IllegalArgumentException e) {
				// Only IllegalArgumentException is caught here; other exceptions stop the whole
				// import.
				u.addScreenMessage(new CScreenMessage("Skipped line \"" + line + "\": " + e.getMessage(), 1));
			}
		}
		// The count covers ranges passed on, including ranges the group already had.
		u.addScreenMessage(new CScreenMessage("Added " + added + " ranges", 0));
	}

	/**
	 * "Add Device To Traffic Group": ifindex -1 = every interface of the device.
	 */
	public void addDevicetoTrafficGroup(CUser u, int tgid, String device, int ifindex) {
		CTrafficGroup tg = masterTrafficGroups.getTrafficGroupByID(tgid);
		if (tg == null) {
			u.addScreenMessage(new CScreenMessage("No such traffic group " + tgid, 2));
			return;
		}
		tg.addDevice(device, ifindex, this);
	}

	/**
	 * "Add IP Range To Site".
	 */
	public void addIPRangetoSite(long now, String userEmail, int tgid, String startIp, String endIp) {
		// Both ends must be addresses and the group must exist; otherwise only a warning is
		// logged.
		CTrafficGroup tg = masterTrafficGroups.getTrafficGroupByID(tgid);
		if (tg == null || !CROSUtils.isIP(startIp) || !CROSUtils.isIP(endIp)) {
			log.warn("Cannot add range " + startIp + "-" + endIp + " to traffic group " + tgid);
			return;
		}
		// Reuses the group's name, description and natted flag, so this only adds a range to an
		// existing group.
		addTrafficGroupFromUI(now, userEmail, tg.name, tg.desc, CROSUtils.inet_atob(startIp), CROSUtils.inet_atob(endIp), false, null, tg.natted);
	}

	/**
	 * "Remove IP Range From Site".
	 */
	public void removeTrafficGroupEntryFromUI(long now, String userEmail, int tgid, BigInteger start, BigInteger end) {
		CTrafficGroup tg = masterTrafficGroups.getTrafficGroupByID(tgid);
		if (tg == null) {
			return;
		}
		BigInteger s = start.compareTo(end) < 1 ? start : end;
		BigInteger e = start.compareTo(end) < 1 ? end : start;
		tg.removeIPRange(s, e, this);
		// The shared range list is copied, filtered and then swapped in, rather than edited in
		// place.
		java.util.ArrayList<CTrafficGroupEntry> list = new java.util.ArrayList<>(masterTrafficGroups.subnetsList);
		// Only ranges of this group with exactly these ends are dropped; the same range in another
		// group stays.
		list.removeIf(x -> x.ownerGroup == tg && x.startEntry.equals(s) && x.endEntry.equals(e));
		masterTrafficGroups.subnetsList = list;
	}

	/**
	 * "removeTGInterface": devices = "address" or "address_ifindex", comma separated.
	 */
	public void removeTrafficGroupInterface(long now, String userEmail, int tgid, String devices) {
		CTrafficGroup tg = masterTrafficGroups.getTrafficGroupByID(tgid);
		if (tg == null) {
			return;
		}
		// Entries are trimmed and empty ones skipped, so "a, ,b" removes a and b.
		for (String d : devices.split(",")) {
			if (!d.trim().isEmpty()) {
				tg.removeInterface(d.trim());
			}
		}
	}

	/**
	 * "Remove Traffic Group": the group, its ranges, devices and data access memberships.
	 */
	public void removeTrafficGroup(int tgid) {
		// Looked up before remove(), because afterwards the group may no longer be found by id.
		CTrafficGroup tg = masterTrafficGroups.getTrafficGroupByID(tgid);
		// Runs even for an unknown id; only the block below needs the group object.
		masterTrafficGroups.remove(tgid, databaseManager);
		if (tg != null && masterTrafficGroups.allTrafficGroups.remove(tg)) {
			// a group without ranges is not in the range list, so remove() did not see it
			databaseManager.executePrepared("delete from trafficgroups where id=?", new Object[] { tgid });
			databaseManager.executePrepared("delete from trafficgroupsdeployed where id=?", new Object[] { tgid });
			removeDataAccessGroupEntry(1, tgid);
		}
	}

	/**
	 * Memory and database are updated together; an unknown id changes nothing.
	 */
	public void updateTrafficGroupDescription(long now, String userEmail, int tgid, String desc) {
		CTrafficGroup tg = masterTrafficGroups.getTrafficGroupByID(tgid);
		if (tg != null) {
			tg.desc = desc;
			databaseManager.executePrepared("update trafficgroups set description=? where id=?", new Object[] { desc, tgid });
		}
	}

	/**
	 * Same pattern as the description update: memory first, then the row.
	 */
	public void updateTrafficGroupNatted(long now, String userEmail, int tgid, boolean natted) {
		CTrafficGroup tg = masterTrafficGroups.getTrafficGroupByID(tgid);
		if (tg != null) {
			tg.natted = natted;
			databaseManager.executePrepared("update trafficgroups set natted=? where id=?", new Object[] { natted, tgid });
		}
	}

	// ---- interface alarm profiles ----

	/**
	 * "Add Interface Alarm Profile" with the default latch values.
	 */
	public void addInterfaceAlarmProfile(String name) {
		// New profiles start from fixed latch values: alarm threshold 5, clear threshold 3, alarm
		// value 80, clear value 50.
		JSONObject settings = new JSONObject().put("name", name).put("latchAlarmThreshold", 5).put("latchClearThreshold", 3).put("latchAlarmValue", 80).put("latchClearValue", 50);
		// The constructor is given the ros object and the new settings; the false last argument
		// differs from the true that loadInterfaceAlarmSettings passes.
		new CInterfaceAlarmSetting(this, databaseManager.getNewUniqueID(), settings, false);
	}

	public void addInterfaceAlertingProfileToDif(int settingId, String deviceIp, int ifindex) {
		CInterface iface = findInterface(deviceIp, ifindex);
		// The interface is saved only when setInterfaceAlarmProfile returns a positive value.
		if (iface != null && iface.setInterfaceAlarmProfile(settingId) > 0) {
			iface.save(13);
		}
	}

	public void removeInterfaceAlertingProfileToDif(int settingId, String deviceIp, int ifindex) {
		CInterface iface = findInterface(deviceIp, ifindex);
		// Only the profile currently on the interface can be removed; a request naming another
		// profile does nothing.
		if (iface != null && iface.interfaceAlarmSetting != null && iface.interfaceAlarmSetting.getId() == settingId) {
			// no profile has id 999999, so this detaches the interface
			iface.setInterfaceAlarmProfile(999999);
			iface.save(13);
		}
	}

	private CInterface findInterface(String deviceIp, int ifindex) {
		try {
			// getDevice may throw NumberFormatException for an unusable address text; this is
			// logged and null is returned.
			CDevice d = customerData.getDevice(deviceIp);
			if (d != null) {
				return d.interfaces.get(ifindex);
			}
		} catch (NumberFormatException e) {
			log.warn("No such device " + deviceIp);
		}
		return null;
	}

	// ---- gigastors ----

	/**
	 * A trace server; saved (settings encrypted by CGigastor.save) unless loading.
	 */
	public void addGigastor(String url, String display, String user, String password, boolean loading) {
		// Kept in memory by URL; a second call with the same URL replaces the earlier object.
		CGigastor g = new CGigastor(this, url, user, password, display);
		gigastors.put(url, g);
		if (!loading) {
			// An empty placeholder row is inserted first when none exists, so that CGigastor.save
			// has a row to write to.
			if (databaseManager.getLongFromDB("select count(*)::bigint from gigastors where url=?", new Object[] { url }, 0L) == 0) {
				databaseManager.executePrepared("insert into gigastors (url,settings) values (?,?)", new Object[] { url, "" });
			}
			g.save(databaseManager);
		}
	}

	/**
	 * "tracefile" request: asks the gigastor (request "gigastor" = its url, or the only one) for a
	 * pcap of the time window, filtered by request "filter" (BPF) or by the flow fields, and streams
	 * it back.
	 */
	public void getTraceFileOutput(javax.servlet.http.HttpServletResponse response, JSONObject request, CTimeWindow tw, CUser thisUser) {
		try {
			// With no "gigastor" given and exactly one configured, that one is used; with several,
			// the url must be given.
			String url = firstValue(request, "gigastor");
			CGigastor g = url.isEmpty() && gigastors.size() == 1 ? gigastors.values().iterator().next() : gigastors.get(url);
			if (g == null) {
				response.getWriter().println(new JSONObject().put("returnCode", "error").put("errors", "noSuchGigastor"));
				return;
			}
			// An explicit BPF filter wins; the flow fields are used only when it is empty.
			String filter = firstValue(request, "filter");
			if (filter.isEmpty()) {
				StringBuilder sb = new StringBuilder();
				// Each pair maps a request key to its BPF keyword prefix, in the order they are
				// joined.
				String[][] parts = { { "srcadd", "src host " }, { "dstadd", "dst host " }, { "srcport", "src port " }, { "dstport", "dst port " }, { "proto", "ip proto " } };
				for (String[] part : parts) {
					String v = firstValue(request, part[0]);
					if (!v.isEmpty()) {
						sb.append(sb.length() > 0 ? " and " : "").append(part[1]).append(v);
					}
				}
				filter = sb.toString();
			}
			// The time window goes to the trace server as JSON with start and end.
			String timerange = new JSONObject().put("start", tw.getStarttime()).put("end", tw.getEndtime()).toString();
			String filename = "trace_" + System.currentTimeMillis() + ".pcap";
			String requestid = java.util.UUID.randomUUID().toString();
			log.info(thisUser + " trace from " + g + " filter:" + filter + " " + timerange);
			// The file is requested under a name unique to this millisecond and fetched from
			// /tempStorage only when creation reports success.
			if (g.createTrace(requestid, filter, timerange, filename, firstValue(request, "instanceid"))) {
				g.getTrace(response, "/tempStorage/" + filename);
			} else {
				response.getWriter().println(new JSONObject().put("returnCode", "error").put("errors", "traceFailed").put("message", g.getError()));
			}
		} catch (Exception e) {
			log.warn(e, e);
		}
	}

	// a request value that may be a string or an array (first element)
	private static String firstValue(JSONObject request, String key) {
		// A missing key gives "" rather than an exception, which callers test with isEmpty.
		if (!request.has(key)) {
			return "";
		}
		Object o = request.get(key);
		// {"type":["Graph","x"]} gives "Graph"; an empty array gives "".
		if (o instanceof JSONArray) {
			return ((JSONArray) o).length() > 0 ? ((JSONArray) o).get(0).toString() : "";
		}
		return o.toString();
	}

	// ---- devices, lookups ----

	/**
	 * The stored id of a known device, or a new unique id.
	 */
	public int getUniqueDeviceID(int customerid, BigInteger ip) {
		// Long.MIN_VALUE is the not-found default, so any stored id, even a negative one, is told
		// apart from no row.
		long id = databaseManager.getLongFromDB("select uniquedeviceid::bigint from devices where customerid=? and device=?", new Object[] { customerid, ip }, Long.MIN_VALUE);
		if (id != Long.MIN_VALUE) {
			return (int) id;
		}
		// A new id comes from the PostgreSQL sequence deviceids; -1 means the sequence query
		// returned nothing.
		return (int) databaseManager.getLongFromDB("select nextval('deviceids')", null, -1);
	}

	/**
	 * Collection profile by name: the default profile or the one without interface stats; any
	 * other name gives null (the device then picks one itself).
	 */
	public JSONObject getCollector(CDevice device, String profileName) {
		if (profileName == null) {
			return null;
		}
		// "default" matches case-insensitively, and so does the profile's own name in case it ever
		// differs.
		if (ROS.defaultCollector != null && (profileName.equalsIgnoreCase("default") || profileName.equals(ROS.defaultCollector.optString("name", "default")))) {
			return ROS.defaultCollector;
		}
		if (ROS.noIfStats != null && (profileName.equalsIgnoreCase("noIfStats") || profileName.equals(ROS.noIfStats.optString("name", "noIfStats")))) {
			return ROS.noIfStats;
		}
		return null;
	}

	/**
	 * "\tcountry\tdivision\tlat\tlon" for events.
	 */
	public String getLocationString(BigInteger address) {
		// Any exception from the geo lookup is logged at debug and replaced by the empty default
		// below.
		try {
			if (geoipmanager != null) {
				return geoipmanager.getLocationString(address);
			}
		} catch (Exception e) {
			log.debug(e);
		}
		// Empty country and division, latitude and longitude 0, in the same five tab-separated
		// fields.
		return "\t\t\t0\t0";
	}

	/**
	 * Same fallback as getLocationString: failures or no geo manager give an empty object.
	 */
	public JSONObject getLocationJson(String ip) {
		try {
			if (geoipmanager != null) {
				return geoipmanager.getLocationJSON(ip);
			}
		} catch (Exception e) {
			log.debug(e);
		}
		return new JSONObject();
	}

	/**
	 * Display text for a typed value (filters, mails).
	 */
	public String prettyValue(String type, String value) {
		// Null or empty values are returned unchanged, so an empty filter stays empty.
		if (type == null || value == null || value.isEmpty()) {
			return value;
		}
		// Any parse or lookup failure returns the raw value, e.g. appid "abc" comes back as "abc".
		try {
			switch (type) {
			case "device":
				return deviceManager.getDeviceNameDisplay(toAddress(value), 0);
			case "dif":
			case "difin":
			case "difout":
				return deviceManager.getInterfaceNameDisplay(value, 0, true);
			case "vlan":
			case "dvlan":
				return deviceManager.getVLANNameDisplay(value, 0, true);
			case "appid":
			case "srcappid":
			case "dstappid":
				// An unknown application id gives whatever getApplicationName returns for it.
				return customerData.getApplicationName(Integer.valueOf(value));
			case "proto":
				return CROSUtils.protocolNames.getOrDefault(Integer.valueOf(value), value);
			case "flags":
				return CROSUtils.getTCPFlags(Integer.parseInt(value));
			case "fwevent":
				return customerData.fwEventCodes.getOrDefault(Integer.valueOf(value), value);
			case "fwextcode":
				return customerData.fwExitCodes.getOrDefault(Integer.valueOf(value), value);
			case "engineid":
			case "tg":
			case "tgid":
			case "tgsrc":
			case "tgdst":
				// The name is turned into an id and then back into the group's display name.
				return masterTrafficGroups.getTrafficGroupName(masterTrafficGroups.getTrafficGroupID(value));
			case "eventtype":
			case "postureid":
				return ROS.postureToString.getOrDefault(Integer.valueOf(value), value);
			case "time":
			case "firstseen":
			case "lastseen":
				// Values are epoch milliseconds given as text.
				return CROSUtils.getDateLong(Long.parseLong(value));
			default:
				return value;
			}
		} catch (Exception e) {
			return value;
		}
	}

	// address text or decimal number to the address value
	private static BigInteger toAddress(String value) {
		// Accepts dotted text or a decimal number; anything else throws, and prettyValue then
		// falls back to the raw value.
		if (CROSUtils.isIP(value)) {
			return CROSUtils.inet_atob(value);
		}
		return new BigInteger(value.trim());
	}

	/**
	 * Server description for the call home.
	 */
	public JSONObject getServerInfo() {
		// Called for the call home; each value is read at call time.
		JSONObject jso = new JSONObject();
		Runtime r = Runtime.getRuntime();
		jso.put("serverid", runningargs.getOrDefault("serverid", ""));
		jso.put("serverName", serverName);
		jso.put("startTime", startTime);
		jso.put("uptime", System.currentTimeMillis() - startTime);
		jso.put("installtime", installtime);
		jso.put("license", ROS.license == null ? "" : ROS.license.getLicenseString());
		jso.put("os", System.getProperty("os.name") + " " + System.getProperty("os.version"));
		jso.put("java", System.getProperty("java.version"));
		jso.put("processors", r.availableProcessors());
		jso.put("maxMemory", r.maxMemory());
		jso.put("usedMemory", r.totalMemory() - r.freeMemory());
		if (customerData != null) {
			jso.put("flowsPerSecond", customerData.flowsPerSecondAll());
			jso.put("devices", customerData.devices.size());
		}
		return jso;
	}

	/**
	 * "Add Distributer": kept in serverparams key "distributers" (a JSON array, one entry per
	 * name).
	 */
	public void queryDistributer(CUser u, String name, String serverUrl, String additionalParams) {
		// A missing row gives "[]", and stored text that is not JSON is replaced by an empty list.
		JSONArray list;
		try {
			list = new JSONArray(databaseManager.getStringFromDB("select value from serverparams where key=?", new Object[] { "distributers" }, "[]"));
		} catch (Exception e) {
			list = new JSONArray();
		}
		JSONArray updated = new JSONArray();
		// Any entry with the same name is dropped, so saving a name again replaces its entry.
		for (int i = 0; i < list.length(); i++) {
			if (!name.equals(list.getJSONObject(i).optString("name"))) {
				updated.put(list.getJSONObject(i));
			}
		}
		// The entry records who added it and when, in milliseconds.
		updated.put(new JSONObject().put("name", name).put("serverurl", serverUrl).put("additionalparams", additionalParams).put("addedby", u.getEmail()).put("added", System.currentTimeMillis()));
		saveServerParam("distributers", updated.toString());
		u.addScreenMessage(new CScreenMessage("Distributer " + name + " saved", 0));
	}

	// ---- search ----

	/**
	 * Search by request "searchValue": an address (users, ARP, LLDP, devices and interfaces), a MAC
	 * (ARP, CAM) or text (users, LLDP, interfaces). searchForClusterOnly (a query from a cluster
	 * peer) keeps to what is in memory and skips the database history.
	 */
	public void search(CUser user, JSONObject request, JSONArray out, boolean searchForClusterOnly) {
		// getString throws when searchValue is missing; an empty value returns with nothing added.
		String s = request.getString("searchValue").trim();
		if (s.isEmpty()) {
			return;
		}
		// Results come from the user's own customer data only.
		CCustomerData cd = getCustomer(user.getCustomerID());
		CTimeWindow tw = new CTimeWindow(user, this, request);
		if (CROSUtils.isIP(s)) {
			BigInteger address = CROSUtils.inet_atob(s);
			cd.userSearchIP(user, address, out);
			if (!searchForClusterOnly) {
				cd.searchARP(user, s, out, tw);
			}
			cd.searchLLDP(user, s, out);
			for (CDevice d : cd.devices.values()) {
				if (d.hasIP(address)) {
					out.put(new JSONObject().put("type", "device").put("search", s).put("device", d.toJSON()));
				}
				d.searchInterface(s, out);
			}
		} else if (s.matches("([0-9a-fA-F]{2}[:-]){5}[0-9a-fA-F]{2}|([0-9a-fA-F]{4}\\.){2}[0-9a-fA-F]{4}")) {
			if (!searchForClusterOnly) {
				cd.searchARPForMAC(s, out, tw);
				cd.searchCAM(s, out, tw);
			}
			// The in-memory MAC entry is checked on each device's CAM even when the database
			// searches were skipped.
			CMACAddress mac = cd.allMACs.get(CROSUtils.macToLong(s));
			if (mac != null) {
				for (CDevice d : cd.devices.values()) {
					d.searchCAM(out, mac);
				}
			}
		} else {
			// Text is lower-cased for the user search but passed as typed to the ARP, LLDP and
			// interface searches.
			cd.userSearch(user, s.toLowerCase(), out);
			if (!searchForClusterOnly) {
				cd.userSearchARP(user, s, out, tw);
			}
			cd.searchLLDP(user, s, out);
			for (CDevice d : cd.devices.values()) {
				d.searchInterface(s, out);
			}
		}
	}

	/**
	 * Attribute (tag) search: request "searchValue", "attribtype" (-1 = IPs, MACs and devices;
	 * 5 = IPs), "category" and "exact".
	 */
	public void searchAttributes(CUser user, JSONObject request, JSONArray out, boolean searchForClusterOnly) {
		// getString throws when searchValue is missing.
		String s = request.getString("searchValue").trim();
		int attribtype = request.optInt("attribtype", -1);
		boolean exact = request.optBoolean("exact", false);
		CCustomerData cd = getCustomer(user.getCustomerID());
		// -1 selects the tag search; any other type goes to searchAttribs, whose results are
		// written as CIPAddress entries with category 5.
		if (attribtype == -1) {
			cd.searchTags(s, out, exact);
		} else {
			for (Object o : cd.searchAttribs(attribtype, request.optInt("category", -1), s, exact)) {
				out.put(((CIPAddress) o).toJSON(CCustomerData.categories.get(5)));
			}
		}
	}

	// ---- JSON API ----

	/**
	 * The /rest/ JSON API. "type" is a string or an array whose first element is the type; the
	 * types are listed in API_TYPES.md. Unknown types get {"returnCode":"error","errors":"unknownType"}.
	 */
	public void processJSONAPI(java.io.PrintWriter p, JSONObject request, CUser thisUser, CTimeWindow tw, Hashtable params, javax.servlet.http.HttpServletRequest httpRequest) {
		// An array "type" uses its first element, so ["Graph"] and "Graph" dispatch the same way.
		String type = firstValue(request, "type");
		CCustomerData cd = getCustomer(thisUser.getCustomerID());
		log.debug(thisUser + " API " + type);
		// Each case writes its own reply to p; unknown types fall to the default error reply.
		switch (type) {
		case "Graph":
		case "Table":
			// With myid the report runs on its own thread and the reply only confirms the id;
			// without it the result is written to p at once.
			if (request.has("myid")) {
				// background query: the result is kept as saved report data
				String myid = firstValue(request, "myid");
				// The id is written back as a plain string, so an array-valued myid becomes its
				// first element for the report thread.
				request.put("myid", myid);
				CReportThread rt = new CReportThread(reports, request, thisUser, type, tw);
				rt.thread = new Thread(rt);
				rt.thread.setName("Report " + myid);
				// Registered before the thread starts, so the id can be looked up as soon as the
				// reply is sent.
				reportThreads.put(myid, rt);
				rt.thread.start();
				p.print(new JSONObject().put("returnCode", "success").put("myid", myid));
			} else {
				reports.processAPIGet(p, request, thisUser, type, tw);
			}
			break;
		case "apiv2":
			CRestAPIV2.process(p, request, thisUser, tw);
			break;
		case "devices":
			deviceManager.processAPIGet(p, request, thisUser);
			break;
		case "interfacelist":
			deviceManager.processInterfaceList(p, request, tw, thisUser);
			break;
		case "deviceconnections":
			deviceManager.deviceConnections(p, request, tw, thisUser);
			break;
		case "historicsummary":
			deviceManager.getDevicesHistoricsummary(p, request, thisUser, tw);
			break;
		case "snmpget":
			deviceManager.snmpget(p, request, tw, thisUser);
			break;
		case "snmpwalk":
			deviceManager.snmpwalk(p, request, tw, thisUser);
			break;
		case "search":
			thisUser.search(p, request, request.optBoolean("searchForClusterOnly", false));
			break;
		case "searchattributes":
			thisUser.searchAttributes(p, request, request.optBoolean("searchForClusterOnly", false));
			break;
		case "eventscript":
			cd.eventRunnerManager.processRest(p, request);
			break;
		case "getconfiguration": {
			JSONObject response = new JSONObject();
			cd.getConfigurationForNamedProtocols(response);
			cd.getConfigurationForNamedPorts(response);
			cd.getConfigurationForFlowObjects(response);
			cd.getConfigurationForDefinedApplications(response);
			cd.getConfigurationForProfiles(response);
			p.print(response);
			break;
		}
		case "setconfiguration": {
			if (!thisUser.hasRole("Settings, Profiling")) {
				p.print(new JSONObject().put("returnCode", "error").put("errors", "notAllowed"));
				break;
			}
			// Configuration may arrive under "data" or as the request itself.
			JSONObject data = request.optJSONObject("data") != null ? request.getJSONObject("data") : request;
			JSONObject response = new JSONObject();
			// flow objects first: applications and profiles refer to them
			if (data.has("NamedProtocols")) {
				cd.setConfigurationForNamedProtocols(data.getJSONArray("NamedProtocols"), response);
			}
			if (data.has("Named Ports")) {
				cd.setConfigurationForNamedPorts(data.getJSONArray("Named Ports"), response);
			}
			if (data.has("Flow Objects")) {
				cd.setConfigurationForFlowObjects(data.getJSONArray("Flow Objects"), response);
			}
			if (data.has("Defined Applications")) {
				cd.setConfigurationForDefinedApplications(data.getJSONArray("Defined Applications"), response);
			}
			if (data.has("Profiles")) {
				cd.setConfigurationForProfiles(data.getJSONArray("Profiles"), response);
			}
			// "success" is added only if none of the setters put a returnCode of its own into the
			// response.
			if (!response.has("returnCode")) {
				response.put("returnCode", "success");
			}
			p.print(response);
			break;
		}
		case "fprsummary":
			p.print(cd.getFPRSummary(request, tw));
			break;
		case "fprsummarysingle":
			p.print(cd.getFPRSummarySingle(request, tw));
			break;
		case "fproverview":
			p.print(cd.getFPROverview(request, tw));
			break;
		case "profilers":
			p.print(cd.getProfilersJSON());
			break;
		// The caller's remote address is passed on to the cluster manager.
		case "clusterservers":
			clusterManager.getServerList(httpRequest.getRemoteAddr(), p, request, thisUser);
			break;
		// Always replies success, whether or not a query with that id was running.
		case "cancelquery":
			reports.cancelRunningQuery(firstValue(request, "queryid"), thisUser);
			p.print(new JSONObject().put("returnCode", "success"));
			break;
		case "apexfeed":
			// settings for the ZeroMQ forensics feed: zeromqlistener is "host:port"
			if (zeromqEndpoint == null) {
				p.print(new JSONObject().put("returnCode", "error").put("errors", "zeromqNotConfigured"));
			} else {
				// asn is always 0 here; the listener address is the ZEROMQ_BROKERS setting.
				p.print(new JSONObject().put("name", serverName == null ? "" : serverName).put("asn", 0)
						.put("publickey", zeromqEndpoint.rep_key.publicKey).put("zeromqlistener", ROS.ZEROMQ_BROKERS));
			}
			break;
		case "user":
			p.print(new JSONObject().put("returnCode", "success").put("user", thisUser.toJSON()));
			break;
		case "testadminuser":
			// The reply keeps the user object either way; only returnCode shows whether the user
			// has the "Settings, Global" role.
			p.print(new JSONObject().put("returnCode", thisUser.hasRole("Settings, Global") ? "success" : "error").put("user", thisUser.toJSON()));
			break;
		case "testreportuser":
			p.print(new JSONObject().put("returnCode", "success").put("user", thisUser.toJSON()));
			break;
		case "tracefile":
			// a trace is streamed only for the jsonRequest parameter form (CRestWeb)
			p.print(new JSONObject().put("returnCode", "error").put("errors", "tracefileNeedsJsonRequestParameter"));
			break;
		// The unknown type is echoed back in the error reply.
		default:
			p.print(new JSONObject().put("returnCode", "error").put("errors", "unknownType").put("type", type));
			break;
		}
	}

	// ---------------------------------------------------------------- start

	/** Arguments are key=value pairs into runningargs; then the server starts. */
	public static void main(String[] args) {
		// Arguments are split at the first '=', so "a=b=c" gives key "a" and value "b=c".
		ROS ros = new ROS();
		for (String a : args) {
			int eq = a.indexOf('=');
			// eq > 0 also ignores arguments that start with '=', because the key would be empty.
			if (eq > 0) {
				ros.runningargs.put(a.substring(0, eq).trim(), a.substring(eq + 1).trim());
			} else {
				log.warn("Ignoring argument without '=': " + a);
			}
		}
		ros.start();
	}

	/** Defaults for the running args the code reads without a default of its own. */
	void setDefaultArgs() {
		// Each pair is a running arg key and the value used when it is missing or empty.
		String[][] defaults = {
			{ "resourceLocation", "src/main/resourceLocation/" },
			{ "httpport", "7902" },
			{ "httpsport", "8902" },
			{ "dnsmaxcachesize", "10000" },
			{ "dnsmaxcacheage", "3600000" },
			{ "devicethreads", "4" },
			{ "applicationName", "ROS" } };
		for (String[] d : defaults) {
			// An empty value counts as missing, so "httpport=" on the command line still ends up
			// as 7902.
			if (!runningargs.containsKey(d[0]) || runningargs.get(d[0]).isEmpty()) {
				runningargs.put(d[0], d[1]);
			}
		}
	}

	/** Creates and starts every component, in the order their users need them. */
	public void start() {
		// Reset here so that a start after shutdown2 runs the loops again.
		keepRunning = true;
		startTime = System.currentTimeMillis();
		started("arguments " + argsForLog());

		// Created first, because saved running args, the server identity and every load below read
		// from the database.
		databaseManager = new CDatabaseManager(this);
		// Set to true on every start, whatever its field initialiser says.
		isPostgres = true;
		started("databaseManager");
		// Precedence: command line, then saved serverparams values, then setDefaultArgs, each
		// filling only keys still missing.
		loadSavedRunningArgs();
		setDefaultArgs(); // after the saved ones, so that saved settings win over defaults
		// Every merged arg is copied into its field before any component is built, so the
		// constructors below see final settings.
		for (Map.Entry<String, String> e : runningargs.entrySet()) {
			applyRunningArg(e.getKey(), e.getValue());
		}
		// Must follow the running args so a serverid given on the command line is used. It must
		// also precede loadGigastors, which decrypts with the serverid.
		loadServerIdentity();
		started("running arguments serverid=" + runningargs.get("serverid"));

		syslogSender = new CSyslogSender(this);
		started("syslogSender");
		reports = new CReports(this);
		started("reports");
		// The licence reads the stored value after the server id is known.
		license = new CLicense(this);
		license.update(databaseManager.getStringFromDB("select value from serverparams where key=?", new Object[] { "license" }, null), true);
		started("license " + license);
		// Created before customer data and device manager so that traffic group lookups exist when
		// they start.
		masterTrafficGroups = new CTrafficGroups();
		started("masterTrafficGroups");
		deviceManager = new CDeviceManager(this);
		started("deviceManager");
		stressTester = new CStressTester(this);
		started("stressTester");

		// Customer 0 is the only customer created here; customers and the static customerData
		// refer to the same object.
		customerData = new CCustomerData(0, this);
		customers.put(0, customerData);
		customerData.init();
		// saved kinetica_ settings start the Kinetica output (Kafka, ZeroMQ, syslog start with the settings)
		customerData.startKinetica();
		started("customerData 0 (" + customerData.devices.size() + " devices)");
		// Runs after customerData exists, because each loaded group is built with it.
		loadTrafficGroups();
		started("traffic groups " + masterTrafficGroups.getAllTrafficGroups().size());

		// thread() runs each Runnable as a daemon, so these loops do not keep the JVM alive after
		// main ends.
		flowSec = new CFlowSec(this);
		thread(flowSec, "CFlowSec");
		summaryManager = new CSummaryManager();
		// Set right after construction and before the thread starts, since the no-argument
		// constructor takes no ros.
		summaryManager.ros = this;
		thread(summaryManager, "CSummaryManager");
		eventHandler = new CEventHandler(this);
		thread(eventHandler, "CEventHandler");
		synMonitor = new CSynMonitor(this);
		started("CSynMonitor");
		lldpManager = new CLLDPManager(this);
		started("CLLDPManager");
		permissionsManager = new CPermissionsManager(this);
		started("CPermissionsManager");
		nciimsmanager = new CNciims(this);
		started("CNciims");
		geoipmanager = new CGeoIPManager(this);
		started("CGeoIPManager");
		clusterManager = new CClusterManager(this);
		started("CClusterManager");
		auditManager = new CAuditManager(this);
		thread(auditManager, "CAuditManager");
		awsmanager = new CCloudConnectionManager(this);
		awsmanager.setup();
		thread(awsmanager, "CCloudConnectionManager");
		penmanager = new CPENManager();
		// A missing or broken PEN resource only logs a warning; start continues.
		try {
			penmanager.load(this);
		} catch (Exception e) {
			log.warn("PEN files not loaded from " + runningargs.get("resourceLocation") + "/prepos/pens: " + e);
		}
		started("CPENManager " + CPENManager.getPens().size() + " PENs");
		syslogDataParser = new CSyslogDataParser(this);
		thread(syslogDataParser, "CSyslogDataParser");
		// The Kafka client is created only when doRiot is set by a running arg.
		if (doRiot) {
			kafkaClient = new CMessageKafkaClient(this);
			thread(kafkaClient, "CMessageKafkaClient");
		}
		// Started only after the managers it may use are built.
		thread(deviceManager, "CDeviceManager");
		collectionManager = new CCollectionManager(this);
		collectionManager.init();
		thread(collectionManager, "CCollectionManager");

		// Needs traffic groups loaded, because members are resolved by traffic group id.
		loadDataAccessGroups();
		started("data access groups " + dataAccessGroups.size());
		loadInterfaceAlarmSettings();
		started("interface alarm settings " + interfaceAlarmSettings.size());
		loadPortalUsers();
		started("portal users " + portalusers.size());
		loadWhiteList();
		started("whitelist " + whitelist.size());
		loadBlacklistSubscriptions();
		started("blacklist subscriptions " + subscriptedBlacklists.size());
		loadGigastors();
		started("gigastors " + gigastors.size());
		// LDAP is loaded near the end; until then LDAP logins are refused, and Basic auth is
		// refused anyway while loading is true.
		loadLDAP();
		started("LDAP " + (ldapServer == null ? "not configured" : ldapServer.getServer()));

		// A failed MBean registration, e.g. the name already taken after a restart in the same
		// JVM, is logged and start goes on.
		try {
			ManagementFactory.getPlatformMBeanServer().registerMBean(new CValletiaStatus(this), new ObjectName("ros:type=CValletiaStatus"));
			started("CValletiaStatus MBean");
		} catch (Exception e) {
			log.warn("CValletiaStatus MBean not registered: " + e);
		}

		// pcap replay: pcapfiles=file[|delayMs[|packetsBetweenDelays]],... (each flow receiver made later takes the runners)
		for (String f : getRunningArg("pcapfiles", "").split(",")) {
			// Each pcap runner is started before the receivers are built, so the receivers can
			// take them.
			if (!f.trim().isEmpty()) {
				CPCAPRunner r = new CPCAPRunner(this, f.trim());
				pcapRunners.add(r);
				thread(r, "CPCAPRunner " + f.trim());
			}
		}
		// Receivers open their ports only now, after every component that handles their data
		// exists.
		loadReceivers();
		started("receivers " + servers.size() + " (" + startedServers.size() + " running)");

		// CWeb and CRestWeb take their session through a JSP page context: Jasper's factory
		if (javax.servlet.jsp.JspFactory.getDefaultFactory() == null) {
			javax.servlet.jsp.JspFactory.setDefaultFactory(new org.apache.jasper.runtime.JspFactoryImpl());
		}
		webManager = new CWebManager(this);
		webManager.addController(new CControllerDefault(this));
		started("web http:" + runningargs.get("httpport") + " https:" + getRunningArg("httpsport", "8902"));

		// The hook is added once per start call.
		Runtime.getRuntime().addShutdownHook(new Thread(new MyShutdown(this), "MyShutdown"));
		started("shutdown hook");
		// Cleared last: until here getUserBasicAuth refuses every request.
		loading = false;
		started("ROS up");
	}

	/**
	 * Every step is logged at warn level and appended to loadingMessages as an HTML line.
	 */
	private void started(String what) {
		log.warn("Started " + what);
		loadingMessages.append(what).append("<br>\n");
	}

	/**
	 * Every background loop started through here is a daemon thread named for the log.
	 */
	private void thread(Runnable r, String name) {
		Thread t = new Thread(r, name);
		t.setDaemon(true);
		t.start();
		started(name + " thread");
	}

	/** The args for the log, passwords hidden. */
	private String argsForLog() {
		StringBuilder sb = new StringBuilder();
		for (Map.Entry<String, String> e : runningargs.entrySet()) {
			// Any key containing "password" in any case is masked, e.g.
			// "KafkaTruststorePassword=***".
			boolean secret = e.getKey().toLowerCase().contains("password");
			sb.append(e.getKey()).append('=').append(secret ? "***" : e.getValue()).append(' ');
		}
		return sb.toString().trim();
	}

	// ---------------------------------------------------------------- running args

	static final String RUNNINGARG_PREFIX = "runningarg.";

	/**
	 * Missing and empty values both give the default.
	 */
	public String getRunningArg(String key, String adefault) {
		String v = runningargs.get(key);
		if (v == null || v.isEmpty()) {
			return adefault;
		}
		return v;
	}

	/**
	 * Saves to serverparams, since loading is false.
	 */
	public void addRunningParam(String key, String value) {
		addRunningParam(key, value, false);
	}

	/** Sets a running arg, applies it, and unless loading keeps it in serverparams for the next start. */
	public void addRunningParam(String key, String value, boolean loading) {
		// A null value is stored as "".
		if (value == null) {
			value = "";
		}
		runningargs.put(key, value);
		applyRunningArg(key, value);
		// Saved under "runningarg."+key, the prefix loadSavedRunningArgs strips at the next start.
		if (!loading) {
			String k = RUNNINGARG_PREFIX + key;
			if (databaseManager.getLongFromDB("select count(*)::bigint from serverparams where key=?", new Object[] { k }, 0) == 0) {
				databaseManager.executePrepared("insert into serverparams (key,value) values (?,?)", new Object[] { k, value });
			} else {
				databaseManager.executePrepared("update serverparams set value=? where key=?", new Object[] { value, k });
			}
		}
	}

	/** Saved running args; one given on the command line wins. */
	private void loadSavedRunningArgs() {
		// The LIKE pattern is "runningarg.%"; the dot is literal in SQL LIKE.
		Vector<Object[]> v = databaseManager.getVectorFromDBprepared("select key,value from serverparams where key like ?", new Object[] { RUNNINGARG_PREFIX + "%" });
		for (Object[] row : v) {
			// The prefix is removed, so "runningarg.httpport" restores key "httpport".
			String key = ((String) row[0]).substring(RUNNINGARG_PREFIX.length());
			if (!runningargs.containsKey(key) && row[1] != null) {
				runningargs.put(key, (String) row[1]);
			}
		}
	}

	/** Copies a running arg into the field that holds it; a bad number is logged and ignored. */
	void applyRunningArg(String key, String value) {
		// Only the keys listed here are copied into fields; all others stay in runningargs only.
		try {
			switch (key) {
			case "archiveLocation": archiveLocation = value; break;
			case "archiveEnabledNetflow": archiveEnabledNetflow = bool(value); break;
			case "allowUnlogged": allowUnlogged = bool(value); break;
			case "dscpSummariesEnabled": dscpSummariesEnabled = bool(value); break;
			case "autoTunePostgresEnabled": autoTunePostgresEnabled = bool(value); break;
			case "deviceDiskSpaceDurationMax": deviceDiskSpaceDurationMax = Integer.parseInt(value.trim()); break;
			case "deviceDiskSpaceDuration": deviceDiskSpaceDuration = Integer.parseInt(value.trim()); break;
			case "ipDiskSpaceDuration": ipDiskSpaceDuration = Integer.parseInt(value.trim()); break;
			case "deviceDiskSpace": deviceDiskSpace = Integer.parseInt(value.trim()); break;
			case "monitorDiskSpace": monitorDiskSpace = Integer.parseInt(value.trim()); break;
			case "monitorDiskDrive": monitorDiskDrive = value; break;
			case "monitorDiskEnabled": monitorDiskEnabled = bool(value); break;
			case "forensicsIndexs": forensicsIndexs = value; break;
			case "doTableRollup": doTableRollup = Long.parseLong(value.trim()); break;
			case "doTableRollupTableSpace": doTableRollupTableSpace = value.trim(); break;
			case "dbcursorsize": cursorSize = Integer.parseInt(value.trim()); break;
			case "syslogParserBufferEntries": syslogParserBufferEntries = Integer.parseInt(value.trim()); break;
			// Clamped to at least 1, so "0" or a negative value gives 1.
			case "syslogParserBufferPoolSize": syslogParserBufferPoolSize = Math.max(1, Integer.parseInt(value.trim())); break;
			// Same clamp as syslogParserBufferPoolSize.
			case "devicethreads": devicethreads = Math.max(1, Integer.parseInt(value.trim())); break;
			case "nciims": nciims = value; break;
			case "doRiot": doRiot = bool(value); break;
			// storage settings held by CDatabaseManager
			case "forensicsCacheSize": CDatabaseManager.allowedCacheSize = Integer.parseInt(value.trim()); break;
			case "forensicsCacheAge": CDatabaseManager.allowedCacheAge = Integer.parseInt(value.trim()); break;
			case "allowedSavedTableSize": CDatabaseManager.allowedSavedTableSize = Integer.parseInt(value.trim()); break;
			case "eventstorageduration": CDatabaseManager.allowedOldestEvents = Long.parseLong(value.trim()); break;
			case "arpstorageduration": CDatabaseManager.arpstorageduration = Long.parseLong(value.trim()); break;
			case "camstorageduration": CDatabaseManager.camstorageduration = Long.parseLong(value.trim()); break;
			case "summaryeventsstorageduration": CDatabaseManager.summaryeventsstorageduration = Long.parseLong(value.trim()); break;
			case "summaryinterfacesstorageduration": CDatabaseManager.summaryinterfacesstorageduration = Long.parseLong(value.trim()); break;
			// Unknown keys are ignored without a message.
			default: break;
			}
		} catch (NumberFormatException e) {
			log.warn("Bad value for running arg " + key + ": " + value);
		}
	}

	private static boolean bool(String v) {
		// "true", "on" (any case) and "1" are true, with surrounding spaces ignored; anything
		// else, including null, is false.
		return v != null && (v.trim().equalsIgnoreCase("true") || v.trim().equals("1") || v.trim().equalsIgnoreCase("on"));
	}

	/** serverid from the args, else from serverparams, else a new one kept there; the install time likewise. */
	private void loadServerIdentity() {
		String id = runningargs.get("serverid");
		// A serverid from the command line is never written to serverparams here; only a generated
		// one is.
		if (id == null || id.isEmpty()) {
			id = databaseManager.getStringFromDB("select value from serverparams where key=?", new Object[] { "serverid" }, "");
			if (id == null || id.isEmpty()) {
				// A random UUID is generated once and stored, so the id stays the same across
				// restarts.
				id = UUID.randomUUID().toString();
				databaseManager.executePrepared("insert into serverparams (key,value) values (?,?)", new Object[] { "serverid", id });
			}
			runningargs.put("serverid", id);
		}
		// The install time is written on first start and read back on later ones, so installtime
		// keeps the first start's time.
		String it = databaseManager.getStringFromDB("select value from serverparams where key=?", new Object[] { "installtime" }, "");
		if (it == null || it.isEmpty()) {
			databaseManager.executePrepared("insert into serverparams (key,value) values (?,?)", new Object[] { "installtime", "" + installtime });
		} else {
			installtime = Long.parseLong(it.trim());
		}
	}

	/**
	 * Server settings from the web form: each known running arg present in params is saved.
	 */
	public void saveServerSettings(Hashtable params) {
		for (Object k : params.keySet()) {
			String key = k.toString();
			// The form's own action field is never saved as a setting.
			if (key.equals("action")) {
				continue;
			}
			// Only keys already known as running args or listed in SERVER_SETTINGS are saved;
			// other form fields are ignored.
			if (runningargs.containsKey(key) || SERVER_SETTINGS.contains(key)) {
				addRunningParam(key, CROSUtils.getParamValue(params, key, ""), false);
			}
		}
	}

	/**
	 * Keys the settings form may save even when they are not yet in runningargs.
	 */
	static final Set<String> SERVER_SETTINGS = new HashSet<>(java.util.Arrays.asList(
			"applicationName", "homeworldserver", "riotserver", "doRiot", "devicethreads", "nciims",
			"X-FRAME-OPTIONS", "Strict-Transport-Security", "samesite", "samesitesecure",
			"monitorDiskDrive", "monitorDiskSpace", "monitorDiskEnabled", "archiveLocation", "archiveEnabledNetflow"));

	// ---------------------------------------------------------------- loads at start

	/** Traffic groups from trafficgroups(id,name,description,created,userid,natted), their ranges and devices. */
	private void loadTrafficGroups() {
		// Each group row is followed by its ranges and deployed devices.
		Vector<Object[]> v = databaseManager.getVectorFromDBprepared("select id,name,description,created,userid,natted from trafficgroups", new Object[] {});
		for (Object[] row : v) {
			// A bad row is logged and skipped, so one broken group does not stop the others from
			// loading.
			try {
				int id = ((Number) row[0]).intValue();
				String name = (String) row[1];
				CTrafficGroup tg = new CTrafficGroup(name, row[2] == null ? "" : (String) row[2], row[3] == null ? 0 : ((Number) row[3]).longValue(),
						(String) row[4], null, customerData, row[5] != null && (Boolean) row[5], -1);
				for (Object[] r : databaseManager.getVectorFromDBprepared("select startip,endip from trafficgroupsubnets where id=?", new Object[] { id })) {
					tg.addSubnetEntry(new CTrafficGroupEntry(tg, big(r[0]), big(r[1])));
				}
				// A null ifindex is loaded as -1, the same value used for a whole device
				// elsewhere.
				for (Object[] r : databaseManager.getVectorFromDBprepared("select device,ifindex from trafficgroupsdeployed where id=?", new Object[] { id })) {
					tg.devices.computeIfAbsent(big(r[0]), k -> new HashSet<>()).add(r[1] == null ? -1 : ((Number) r[1]).intValue());
				}
				masterTrafficGroups.addTrafficGroup(tg);
			} catch (Exception e) {
				log.warn("Traffic group not loaded " + java.util.Arrays.toString(row), e);
			}
		}
	}

	/**
	 * Turns a database value into an address number: numeric columns convert directly, and text
	 * goes through address parsing.
	 */
	private static BigInteger big(Object o) {
		// BigDecimal is checked first, because it is also a Number and longValue would lose digits
		// beyond the long range.
		if (o instanceof java.math.BigDecimal) {
			return ((java.math.BigDecimal) o).toBigInteger();
		}
		if (o instanceof Number) {
			return BigInteger.valueOf(((Number) o).longValue());
		}
		return CROSUtils.inet_atob(o.toString());
	}

	/** Groups: rows of dataaccessgroups with a name; members: rows with a type (1 = traffic group). */
	private void loadDataAccessGroups() {
		// Pass one builds the groups from rows that have a name.
		for (Object[] row : databaseManager.getVectorFromDBprepared("select dataccessroupid,name,description from dataaccessgroups where name is not null", new Object[] {})) {
			int id = ((Number) row[0]).intValue();
			dataAccessGroups.put(id, new CDataAccess(this, id, (String) row[1], row[2] == null ? "" : (String) row[2]));
		}
		// Pass two attaches members; only type 1 (traffic group) members are loaded, and members
		// of unknown groups are dropped.
		for (Object[] row : databaseManager.getVectorFromDBprepared("select dataccessroupid,type,entryid from dataaccessgroups where type is not null", new Object[] {})) {
			CDataAccess dag = dataAccessGroups.get(((Number) row[0]).intValue());
			if (dag != null && ((Number) row[1]).intValue() == 1) {
				CTrafficGroup tg = masterTrafficGroups.getTrafficGroupByID(((Number) row[2]).intValue());
				if (tg != null) {
					dag.children.add(new CDataAccessEntryTG(dag.id, tg));
				}
			}
		}
	}

	/**
	 * Each row's settings must parse as JSON; a bad row is logged and skipped.
	 */
	private void loadInterfaceAlarmSettings() {
		for (Object[] row : databaseManager.getVectorFromDBprepared("select id,settings from interfacealertsettings", new Object[] {})) {
			try {
				new CInterfaceAlarmSetting(this, ((Number) row[0]).intValue(), new JSONObject((String) row[1]), true);
			} catch (Exception e) {
				log.warn("Interface alarm setting not loaded " + row[0], e);
			}
		}
	}

	/**
	 * Keyed by the row id, so portalusers holds one entry per row.
	 */
	private void loadPortalUsers() {
		for (Object[] row : databaseManager.getVectorFromDBprepared("select id,ipregex,userregex from portalusers", new Object[] {})) {
			long id = ((Number) row[0]).longValue();
			portalusers.put(id, new CPortalUser(this, id, (String) row[1], (String) row[2]));
		}
	}

	/**
	 * Nulls in firstseen become 0.
	 */
	private void loadWhiteList() {
		for (Object[] row : databaseManager.getVectorFromDBprepared("select address,mask,firstseen,username,reason from whitelist", new Object[] {})) {
			BigInteger address = big(row[0]);
			whitelist.put(address, new CWhiteList(address, big(row[1]), (String) row[3], (String) row[4], row[2] == null ? 0 : ((Number) row[2]).longValue()));
		}
	}

	/**
	 * Subscriptions from blacklistsources; a source "local:<name>" is a local list (id = url hash)
	 * whose addresses are in blacklistslocalentries. Lists given by URL are fetched in the background.
	 */
	private void loadBlacklistSubscriptions() {
		for (Object[] row : databaseManager.getVectorFromDBprepared("select url,display,updateperiod,customerprovided,severity,confidence from blacklistsources", new Object[] {})) {
			String url = (String) row[0];
			// The "local:" prefix alone marks a local list.
			boolean local = url.startsWith("local:");
			CBlacklistSubscription bs = new CBlacklistSubscription(url, (String) row[1], row[2] == null ? 0 : ((Number) row[2]).longValue(), row[3] != null && (Boolean) row[3], this,
					row[4] == null ? 0 : ((Number) row[4]).intValue(), row[5] == null ? 0 : ((Number) row[5]).intValue(), local);
			if (local) {
				// The id is the url's hashCode, the same value subscribeLocalBlacklistEntries uses
				// when it saves entries.
				bs.id = url.hashCode();
				for (Object[] e : databaseManager.getVectorFromDBprepared("select entry from blacklistslocalentries where list=?", new Object[] { bs.id })) {
					bs.entries.add(CROSUtils.inet_atob((String) e[0]));
				}
			}
			subscriptedBlacklists.put(url, bs);
		}
		// Fetching and merging run on a daemon thread so that start does not wait for remote
		// lists.
		Thread t = new Thread(() -> updateBlackListDataFromLicense(), "blacklists");
		t.setDaemon(true);
		t.start();
	}

	/** gigastors(url, settings): settings is the JSON CGigastor.save encrypts with the serverid. */
	private void loadGigastors() {
		for (Object[] row : databaseManager.getVectorFromDBprepared("select url,settings from gigastors", new Object[] {})) {
			try {
				// The settings are decrypted with this server's id; rows saved under another id
				// fail and are logged, not loaded.
				JSONObject s = new JSONObject(CROSUtils.decrypt((String) row[1], runningargs.get("serverid")));
				gigastors.put((String) row[0], new CGigastor(this, (String) row[0], s.optString("username"), s.optString("password"), s.optString("display")));
			} catch (Exception e) {
				log.warn("Gigastor not loaded " + row[0] + ": " + e);
			}
		}
	}

	/** LDAP settings as addLDAP keeps them: serverparams 'ldapsettings'. */
	private void loadLDAP() {
		// Nothing happens when no settings were saved, leaving LDAP off.
		String s = databaseManager.getStringFromDB("select value from serverparams where key=?", new Object[] { "ldapsettings" }, "");
		if (s == null || s.isEmpty()) {
			return;
		}
		try {
			// Reads the keys that addLDAP writes, with LDAPTLS defaulting to "false".
			JSONObject j = new JSONObject(s);
			LDAPUserGroupMemberField = j.optString("LDAPUserGroupMemberField");
			LDAPUserSearchFilter = j.optString("LDAPUserSearchFilter");
			LDAPGroupField = j.optString("LDAPGroupField");
			LDAPGroupSearch = j.optString("LDAPGroupSearch");
			LDAPGroupSearchFilter = j.optString("LDAPGroupSearchFilter");
			LDAPUserDN = j.optString("LDAPUserDN");
			LDAPUserDNField = j.optString("LDAPUserDNField");
			LDAPGroupDN = j.optString("LDAPGroupDN");
			LDAPTLS = j.optString("LDAPTLS", "false");
			// A saved empty server keeps the connection off.
			if (!j.optString("server").isEmpty()) {
				ldapServer = new CLDAPserver(this, j.optString("server"), j.optString("user"), j.optString("domain"), j.optString("password"));
				// the nested groups, read in the background
				Vector<Object[]> nested = databaseManager.getVectorFromDBprepared("select name from ldapnestedgroups", null);
				for (int i = 0; nested != null && i < nested.size(); i++) {
					// Every configured nested group starts with an empty member set; putIfAbsent
					// keeps any set already filled.
					nestedGroupMembers.putIfAbsent((String) nested.get(i)[0], new HashSet<String>());
				}
				ldapServer.getNestedLDAPGroups();
			}
		} catch (Exception e) {
			log.warn("LDAP settings not loaded: " + e);
		}
	}

	// ---------------------------------------------------------------- receivers

	static String serverKey(String port, String portType) {
		// Example: port "514" and type "Syslog" give the key "Syslog 514".
		return portType + " " + port;
	}

	/** Receivers kept in table receivers(port,porttype,settings,customerid,running). */
	private void loadReceivers() {
		// The table is created on demand, so a new database starts with no receivers.
		databaseManager.executePrepared("create table if not exists receivers (port text not null, porttype text not null, settings text, customerid int default 0, running boolean default true, primary key (port,porttype))", new Object[] {});
		for (Object[] row : databaseManager.getVectorFromDBprepared("select port,porttype,settings,customerid,running from receivers", new Object[] {})) {
			String port = (String) row[0];
			String type = (String) row[1];
			// Built with loading true, so this neither writes the row back nor starts the
			// receiver.
			addPortSettings(port, type, row[2] == null ? "{}" : (String) row[2], row[3] == null ? 0 : ((Number) row[3]).intValue(), null, true);
			// A null running flag counts as running, matching the column default.
			if (row[4] == null || (Boolean) row[4]) {
				startPort(port, type, null, true);
			}
		}
	}

	/** The receiver class for a type: UDP flows, UDP syslog, or one of the TCP services. */
	CServerBase newServer(String port, String portType, String settings, int customerid) {
		// The type name decides the class; any other name, such as a UDP flow type, gets
		// CServiceNetflow.
		switch (portType) {
		case "Netflow TCP":
			return new CServiceNetflowTCP(this, port, portType, settings, customerid);
		case "Syslog TCP":
			return new CServiceSyslogTCP(this, port, portType, settings, customerid);
		case "JSON":
			return new CServiceJSON(this, port, portType, settings, customerid);
		case "Syslog":
			return new CServiceSyslog(this, port, portType, settings, customerid);
		default:
			return new CServiceNetflow(this, port, portType, settings, customerid);
		}
	}

	/** Creates (or replaces) a receiver; unless loading it is saved and started. */
	public void addPortSettings(String port, String portType, String settingsJson, int customerid, CUser u, boolean loading) {
		// Port and type form the key, so both must be non-empty.
		if (port == null || port.isEmpty() || portType == null || portType.isEmpty()) {
			log.warn("addPortSettings needs port and type: '" + port + "' '" + portType + "'");
			return;
		}
		// A missing settings text becomes "{}".
		if (settingsJson == null || settingsJson.isEmpty()) {
			settingsJson = "{}";
		}
		String key = serverKey(port, portType);
		// An existing receiver with the same key is stopped before it is replaced; loading true
		// keeps its stored running flag unchanged.
		if (servers.containsKey(key)) {
			stopPort(port, portType, u, true);
		}
		// The new receiver is only created here; it starts later through startPort.
		servers.put(key, newServer(port, portType, settingsJson, customerid));
		log.warn("Receiver " + key + " settings " + settingsJson + (u == null ? "" : " by " + u.getEmail()));
		if (!loading) {
			// Delete then insert replaces any stored row and marks it running.
			databaseManager.executePrepared("delete from receivers where port=? and porttype=?", new Object[] { port, portType });
			databaseManager.executePrepared("insert into receivers (port,porttype,settings,customerid,running) values (?,?,?,?,?)", new Object[] { port, portType, settingsJson, customerid, true });
			startPort(port, portType, u, true);
		}
	}

	public void startPort(String port, String portType, CUser u, boolean loading) {
		String key = serverKey(port, portType);
		CServerBase sb = servers.get(key);
		if (sb == null) {
			log.warn("No receiver " + key);
			return;
		}
		// add() is false when the key is already running, so start() runs at most once per running
		// receiver.
		if (startedServers.add(key)) {
			sb.start();
		}
		// Outside loading the stored running flag is set, so the receiver also starts after a
		// restart.
		if (!loading) {
			databaseManager.executePrepared("update receivers set running=? where port=? and porttype=?", new Object[] { true, port, portType });
		}
	}

	/**
	 * Unknown keys are ignored, apart from the database update.
	 */
	public void stopPort(String port, String portType, CUser u, boolean loading) {
		String key = serverKey(port, portType);
		CServerBase sb = servers.get(key);
		// remove() is true only for a running receiver, so stop() is not called twice.
		if (sb != null && startedServers.remove(key)) {
			sb.stop();
		}
		if (!loading) {
			databaseManager.executePrepared("update receivers set running=? where port=? and porttype=?", new Object[] { false, port, portType });
		}
	}

	public void removePortSettings(String port, String portType, CUser u, boolean loading) {
		// Stopped with loading true, so no running-flag update is written just before the row is
		// deleted.
		stopPort(port, portType, u, true);
		servers.remove(serverKey(port, portType));
		if (!loading) {
			databaseManager.executePrepared("delete from receivers where port=? and porttype=?", new Object[] { port, portType });
		}
	}

	/** {drops, ignored} over every flow processor of every receiver. */
	private long[] receiverCounts() {
		// Index 0 holds drops and index 1 holds ignored, as receiverDrops and receiverIgnored read
		// them.
		long[] ret = new long[2];
		for (CServerBase sb : servers.values()) {
			// Only receivers whose type contains "flow" in any case are counted; syslog and JSON
			// receivers are skipped.
			if (!sb.type.toLowerCase().contains("flow")) {
				continue;
			}
			// Every flow version's processor array is checked; null arrays are skipped.
			CNetflow[][] all = { sb.getProcessorssv1(), sb.getProcessorssv2(), sb.getProcessorssv5(), sb.getProcessorssv7(),
					sb.getProcessorssv9(), sb.getProcessorsvIPFIX(), sb.getProcessorssflowV5() };
			for (CNetflow[] ps : all) {
				if (ps != null) {
					// The JSONArray argument is a fresh one that is thrown away; only the two
					// returned counts are used.
					long[] r = sb.addProcessorStat(ps, new JSONArray(), false);
					ret[0] += r[0];
					ret[1] += r[1];
				}
			}
		}
		return ret;
	}

	/**
	 * Each call walks every processor again; receiverIgnored walks them separately.
	 */
	public long receiverDrops() {
		return receiverCounts()[0];
	}

	public long receiverIgnored() {
		return receiverCounts()[1];
	}

	// ---------------------------------------------------------------- stats

	/** A named stat series, kept in stats; a second call with the same name returns the first. */
	public CStatDatapoints addStat(String name, String type, long checkperiod, long storeperiod, long storeage, int capacity, boolean save) {
		// Creates the series only for a new name; on later calls the other arguments are ignored.
		return stats.computeIfAbsent(name, k -> new CStatDatapoints(this, name, type, capacity, checkperiod, storeperiod, storeage, save));
	}

	/**
	 * Start of the hour in which the last call home was triggered; 0 before the first call.
	 */
	long lastStatsHour = 0;

	/** Per-minute work (CDeviceManager calls it each minute): stat rows due; each hour a call home when homeworldserver is set; the devices' flow check. */
	public void doStats(long minute) {
		// The minute is rounded down to its hour: 7260000 gives 3600000 * 2 = 7200000.
		long hour = minute - (minute % 3600000L);
		// The first call after start always differs from 0 unless the time is in the first hour
		// after the epoch, so a call home is made soon after start.
		if (hour != lastStatsHour) {
			lastStatsHour = hour;
			// With no homeworldserver set, the hour still advances but no call home is made.
			String home = runningargs.get("homeworldserver");
			if (home != null && !home.isEmpty()) {
				new Thread(new CHomeCaller(this), "CHomeCaller").start();
			}
		}
		// each device closes its minute of flows (flow rates; Device Stops/Restarts Sending Flows events)
		for (CCustomerData cd : customers.values()) {
			for (CDevice d : cd.devices.values()) {
				d.checkFlowsBeingReceived(minute);
			}
		}
		// each series closes its check interval; it is stored when its period is over and it holds a checkpointed value
		for (CStatDatapoints s : stats.values()) {
			// Each series takes a zero increment for this minute, so a series with no data still
			// closes its interval.
			s.increment(minute, 0);
			// Stored only after a full storeperiod since the last store and when thismincount is
			// not -1.
			if (minute - s.laststoreupdated >= s.storeperiod && s.thismincount != -1) {
				s.store(minute, 0);
			}
		}
	}

	public static JSONObject healthJSON(ROS ros, boolean withReceivers) {
		JSONObject h = CStatsGatherer.get(ros, System.currentTimeMillis());
		// Receiver details are added only on request; each entry gives type, port, packet count
		// and stopped flag.
		if (withReceivers) {
			JSONArray r = new JSONArray();
			for (CServerBase sb : ros.servers.values()) {
				r.put(new JSONObject().put("type", sb.type).put("port", sb.port).put("packets", sb.packets).put("stopped", sb.stopped));
			}
			h.put("receivers", r);
		}
		return h;
	}

	/**
	 * Gives 0 until customer data exists.
	 */
	public long getFlowsPSHourly() {
		return customerData == null ? 0 : customerData.flowsPerSecondAllHour();
	}

	/** Devices that have sent flows. */
	public int getFlowDevices() {
		// Counts only devices of customer 0 whose flowsSeen flag is set.
		int n = 0;
		if (customerData != null) {
			for (CDevice d : customerData.devices.values()) {
				if (d.flowsSeen) {
					n++;
				}
			}
		}
		return n;
	}

	// ---------------------------------------------------------------- accessors

	public CCustomerData getCustomer(int customerid) {
		return customers.get(customerid);
	}

	public long getStartTime() {
		return startTime;
	}

	public long getUptime() {
		return System.currentTimeMillis() - startTime;
	}

	public CLicense getLicense() {
		return license;
	}

	public CReports getReports() {
		return reports;
	}

	public CTrafficGroups getMasterTrafficGroups() {
		return masterTrafficGroups;
	}

	public CTrafficGroups getCTrafficGroups() {
		return masterTrafficGroups;
	}

	public long getWebsessionTimeout() {
		return websessionTimeout;
	}

	/**
	 * Static, so it needs masterTrafficGroups, which start creates.
	 */
	public static int getTrafficGroupID(String name) {
		return masterTrafficGroups.getTrafficGroupID(name);
	}

	public static String getTrafficGroupName(int id) {
		return masterTrafficGroups.getTrafficGroupName(id);
	}

	/**
	 * The text is inserted into SQL where a table is created; with allowUnlogged off it is empty.
	 */
	public static String getUnlogged() {
		return allowUnlogged ? "UNLOGGED" : "";
	}

	/**
	 * Matches a dotted address followed by /n; \b stops it from matching inside longer digit runs.
	 */
	private static final Pattern IPV4_RANGE = Pattern.compile("\\b(\\d{1,3}(?:\\.\\d{1,3}){3})/(\\d{1,2})\\b");
	private static final Pattern IPV4 = Pattern.compile("\\b\\d{1,3}(?:\\.\\d{1,3}){3}\\b");

	/** A user's direct filter as SQL: dotted addresses become numbers, a.b.c.d/n a range. */
	public static String getDirectFilter(String direct) {
		Matcher m = IPV4_RANGE.matcher(direct);
		StringBuffer sb = new StringBuffer();
		while (m.find()) {
			BigInteger[] r = CROSUtils.getIPRange(new String[] { m.group(1), m.group(2) });
			m.appendReplacement(sb, "between symmetric " + r[0] + " and " + r[1]);
		}
		m.appendTail(sb);
		// Second pass: each remaining dotted address becomes its decimal number from inet_atob.
		m = IPV4.matcher(sb.toString());
		sb = new StringBuffer();
		while (m.find()) {
			m.appendReplacement(sb, CROSUtils.inet_atob(m.group()).toString());
		}
		m.appendTail(sb);
		return sb.toString();
	}

	/** Collection profile: system, interfaces, addresses, ARP/CAM, VLAN, LLDP; with interface counters if ifStats. */
	static JSONObject collector(boolean ifStats) {
		// The base entries poll hourly (3600000 ms) or every 15 minutes (900000 ms).
		JSONArray a = new JSONArray();
		Object[][] entries = {
			{ "getSystemDetails", 3600000L }, { "getInterfaceDetails", 3600000L }, { "getInterfaceIPs", 3600000L },
			{ "getIPNetToMedia", 900000L }, { "getARP", 900000L }, { "getCompleteCAM", 900000L }, { "getVLANs", 3600000L },
			{ "getLLDP", 3600000L } };
		// Interface counters poll at snmpinterfaceperiod, except errors, which poll every 300000
		// ms (five minutes).
		Object[][] ifEntries = { { "getIfOctets", snmpinterfaceperiod }, { "getIfPackets", snmpinterfaceperiod }, { "getIfErrors", 300000L }, { "getIfState", snmpinterfaceperiod } };
		for (Object[] e : entries) {
			a.put(entry(e));
		}
		// Only the "default" profile gets the interface entries; "noIfStats" has the eight base
		// entries alone.
		if (ifStats) {
			for (Object[] e : ifEntries) {
				a.put(entry(e));
			}
		}
		// The profile name is what getCollector matches against.
		return new JSONObject().put("name", ifStats ? "default" : "noIfStats").put("collections", a);
	}

	/**
	 * Each entry is an snmp collection whose name and calling method are the same string.
	 */
	private static CCollectionEntry entry(Object[] e) {
		return new CCollectionEntry((String) e[0], new JSONObject().put("name", e[0]).put("type", "snmp").put("calling", e[0]).put("pollPeriod", e[1]));
	}

	// ---------------------------------------------------------------- shutdown

	/** Stops the loops, the receivers and the web server. */
	public void shutdown2(int exitCode) {
		// The exit code is only logged; this method does not end the JVM.
		log.warn("shutdown2 " + exitCode);
		// Volatile, so loops on other threads see the change at their next check.
		keepRunning = false;
		// The key set is concurrent, so removing keys while iterating over it is allowed.
		for (String key : startedServers) {
			CServerBase sb = servers.get(key);
			// Removed before stop(), so a later stopPort or shutdown call does not stop it again.
			startedServers.remove(key);
			if (sb != null) {
				// A receiver that fails to stop is logged, and the loop goes on to the rest.
				try {
					sb.stop();
				} catch (Exception e) {
					log.warn("Stopping " + key + ": " + e);
				}
			}
		}
		// The web server is stopped after the receivers.
		if (webManager != null) {
			webManager.stop();
		}
		log.warn("shutdown2 done");
	}
}
