/*
 * Connects to PostgreSQL through one connection pool and serves the rest of the server with
 * statement and query helpers, user, settings and MAC vendor updates, and graph building. It also
 * creates and drops the time-windowed child tables of events, ARPs, CAMs, summaries and flows. The
 * constructor needs a fixed order: it sets ros.databaseManager, reads storage settings, makes sure
 * the database exists, builds the pool, applies the schema to an empty database and seeds the
 * first user. It then loads serverparams, the flow table list and MAC vendors, and only after that
 * starts its daemon threads. The static per-slot maps of COPY buffers are shared with the
 * CSaveNamedTablesThread instances, and the housekeeping loop drives the hourly expiry and the
 * rollup and disk-check flags. Flow table names carry customer, version, device, window start and
 * window length, and several methods split those names on "_".
 */
package ros;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.dbcp.BasicDataSource;
import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

import ros.reports.CReports;

/**
 * PostgreSQL access: the connection pool, the query helpers, the period and per-device tables, and
 * the background writers (prepared batches, COPY of named tables, roll-up, housekeeping).
 */
public class CDatabaseManager {

	private static final Logger log = Logger.getLogger("CDatabaseManager");

	/**
	 * Milliseconds: DAY is 24·60·60·1000 = 86,400,000 and WEEK is 7·DAY = 604,800,000. The storage
	 * durations and the daily and weekly table windows below are built from them.
	 */
	static final long DAY = 86400000L;
	static final long WEEK = 604800000L;

	// COPY buffers: save when more rows than allowedCacheSize are pending, or when rows are pending
	// and allowedCacheAge ms have passed; a buffer holds at most allowedSavedTableSize rows.
	public static int allowedCacheSize = 10000;
	public static int allowedCacheAge = 5000;
	public static int allowedSavedTableSize = 1000000;
	// how long data is kept (ms); 0 keeps it for ever
	public static long allowedOldestEvents = 30L * DAY;
	/**
	 * readStorageSettings may replace each of these from running args, again in ms. For example
	 * 30L * DAY is 2,592,000,000.
	 */
	public static long arpstorageduration = 30L * DAY;
	public static long camstorageduration = 30L * DAY;
	public static long summaryeventsstorageduration = 365L * DAY;
	public static long summaryinterfacesstorageduration = 365L * DAY;
	/**
	 * expireTables treats flowsec children as one-hour windows when it applies this duration.
	 */
	public static long flowsecduration = 7L * DAY;
	// end of the oldest realtime (netflowrt) window not yet rolled up
	public static long oldestrealtime = 0;
	// one COPY thread and one map of named tables per slot
	public static int namedTablePartitions = 4;
	/**
	 * getSavedTable picks a slot with floorMod against namedTablePartitions, so that value must
	 * match the array length, which the static block fixes once at class load.
	 */
	public static ConcurrentHashMap<String, CSavedTable>[] namedTablesToSave;
	// no licence ships with the project
	public static String defaultLicense = "";
	// attribute type names; the index is the type (attributevalues_<type>)
	public static String[] attributetypes = { "None", "Device", "Interface", "Unused", "MAC", "IP", "User" };

	static {
		// Java cannot create an array of a parameterised type directly, so a raw array is made and
		// cast, which needs the unchecked suppression.
		@SuppressWarnings("unchecked")
		ConcurrentHashMap<String, CSavedTable>[] m = new ConcurrentHashMap[namedTablePartitions];
		// Every slot gets an empty map here, so getSavedTable and the stats and cleaning loops
		// never meet a null slot.
		for (int i = 0; i < m.length; i++) {
			m[i] = new ConcurrentHashMap<String, CSavedTable>();
		}
		namedTablesToSave = m;
	}

	public ROS ros;
	/**
	 * Created and started by the constructor; other code reaches it through this field.
	 */
	public CPreparedSaveRunner preparedRunner;
	// netflow/netflowrt child tables -> size in KB
	public ConcurrentHashMap<String, Long> netflowTables = new ConcurrentHashMap<String, Long>();
	public long deviceDiskSpaceDurationMaxLastCheck = 0;
	// request flags read by CDatabaseManagerLongLived
	public AtomicBoolean rollup = new AtomicBoolean(false);
	/**
	 * Set by checkFreeSpace and by each hourly housekeeping pass.
	 */
	public AtomicBoolean rollNetflowTableCleaner = new AtomicBoolean(false);
	/**
	 * A running arg wins over the value stored in serverparams, and housekeeping reapplies the
	 * running arg every hour.
	 */
	public String serverid = "";

	/**
	 * Every query helper borrows from this pool, so applySchema and the constructor's first
	 * queries may only run after it is configured.
	 */
	BasicDataSource dataSource;

	/**
	 * Matches netflow_ and netflowrt_ children with five numeric parts, for example
	 * netflowrt_1_9_42_7200000_3600000. loadNetflowTables hands the pattern text to the PostgreSQL
	 * ~ operator, so it has to stay valid there as well as in Java.
	 */
	static final Pattern NETFLOW_CHILD = Pattern.compile("^netflow(rt)?_[0-9]+_[0-9]+_[0-9]+_[0-9]+_[0-9]+$");
	/**
	 * Groups 1 to 5 are customer, version, device, window start and window length, in the order
	 * createTimedForensics builds the name.
	 */
	static final Pattern NETFLOWRT_CHILD = Pattern.compile("^netflowrt_([0-9]+)_([0-9]+)_([0-9]+)_([0-9]+)_([0-9]+)$");
	/**
	 * Group 1 is the parent table and group 2 the window start, with an optional number between
	 * them. For example, "arps_3_86400000" gives parent arps and start 86400000, and
	 * "events_600000" gives parent events and start 600000.
	 */
	static final Pattern PERIOD_CHILD = Pattern.compile("^(events|arps|cams|summarytrafficgroups)_(?:[0-9]+_)?([0-9]+)$");

	/**
	 * Connects (creating the database and applying /ros/schema.sql when needed) and starts the
	 * background writers. Running args: dbhost, dbport, dbname, dbuser, dbpassword.
	 */
	public CDatabaseManager(ROS ros) {
		this.ros = ros;
		// the threads started below reach the manager through ros.databaseManager
		ros.databaseManager = this;
		// Runs first so the cache and retention values are settled before any thread that reads
		// them starts.
		readStorageSettings();

		String host = arg("dbhost", "127.0.0.1");
		String port = arg("dbport", "5432");
		String dbname = arg("dbname", "ros");
		String user = arg("dbuser", "postgres");
		String password = arg("dbpassword", "");
		// The database name is appended later. createDatabase first uses this base with the
		// maintenance database "postgres", because the target may not exist yet.
		String base = "jdbc:postgresql://" + host + ":" + port + "/";
		createDatabase(base, dbname, user, password);

		dataSource = new BasicDataSource();
		dataSource.setDriverClassName("org.postgresql.Driver");
		// strings bound to non-text columns are typed by the server
		dataSource.setUrl(base + dbname + "?stringtype=unspecified");
		dataSource.setUsername(user);
		dataSource.setPassword(password);
		// the COPY threads unwrap the pooled connection to reach PGConnection
		dataSource.setAccessToUnderlyingConnectionAllowed(true);
		dataSource.setDefaultAutoCommit(true);
		// With the default 4 slots this allows 45 pooled connections, and the count grows with
		// namedTablePartitions, the number of COPY threads started below.
		dataSource.setMaxActive(namedTablePartitions + 41);
		dataSource.setMaxIdle(20);
		// A borrower waits up to 60 s when the pool is exhausted, after which getConnection throws
		// SQLException, which the helpers log.
		dataSource.setMaxWait(60000);
		// Each borrow is checked with "select 1", so a broken idle connection is discarded instead
		// of handed out.
		dataSource.setValidationQuery("select 1");
		dataSource.setTestOnBorrow(true);

		// Must come before any query on application tables, for example the users count just
		// below.
		applySchema();
		// A failed count also returns the default 0, so the insert is attempted then too. Type 1
		// makes insertUser hash the password.
		if (getLongFromDB("select count(*)::bigint from users", null, 0) == 0) {
			insertUser("admin", "admin", "admin", new JSONObject().put("permissions", new JSONArray().put("Full Admin")), 1, "");
			log.warn("Created the first user admin");
		}
		try {
			// serverparams stores text, so the value is trimmed and parsed. A missing row gives
			// "0" and unparsable text falls back to 0.
			oldestrealtime = Long.parseLong(getStringFromDB("select value from serverparams where key='oldestrealtime'", "0").trim());
		} catch (NumberFormatException e) {
			oldestrealtime = 0;
		}
		// The stored value is read even when the serverid running arg is set, and the arg then
		// replaces it.
		serverid = arg("serverid", getStringFromDB("select value from serverparams where key=?", new Object[] { "serverid" }, ""));
		loadNetflowTables();
		loadMacVendors();

		// The threads start last, after the pool, the schema and the flow table list are in place.
		preparedRunner = new CPreparedSaveRunner(this);
		startThread(preparedRunner, "CPreparedSaveRunner");
		for (int i = 0; i < namedTablePartitions; i++) {
			startThread(new CSaveNamedTablesThread(ros, i), "CSaveNamedTablesThread_" + i);
		}
		startThread(new CDatabaseManagerLongLived(this), "CDatabaseManagerLongLived");
		startThread(this::housekeeping, "CDatabaseManagerHousekeeping");
	}

	private String arg(String key, String dflt) {
		String v = ros.runningargs.get(key);
		return v == null ? dflt : v;
	}

	/**
	 * Daemon threads do not keep the JVM alive on shutdown.
	 */
	private static void startThread(Runnable r, String name) {
		Thread t = new Thread(r, name);
		t.setDaemon(true);
		t.start();
	}

	// storage settings given as running args (names as saved by the storage settings page)
	private void readStorageSettings() {
		// One try covers every parse, so the first bad value stops the rest. For example, if
		// forensicsCacheAge is "5s", allowedCacheSize is already set, while allowedCacheAge and
		// every later setting keep their previous values.
		try {
			allowedCacheSize = Integer.parseInt(arg("forensicsCacheSize", "" + allowedCacheSize).trim());
			allowedCacheAge = Integer.parseInt(arg("forensicsCacheAge", "" + allowedCacheAge).trim());
			allowedSavedTableSize = Integer.parseInt(arg("allowedSavedTableSize", "" + allowedSavedTableSize).trim());
			allowedOldestEvents = Long.parseLong(arg("eventstorageduration", "" + allowedOldestEvents).trim());
			arpstorageduration = Long.parseLong(arg("arpstorageduration", "" + arpstorageduration).trim());
			camstorageduration = Long.parseLong(arg("camstorageduration", "" + camstorageduration).trim());
			summaryeventsstorageduration = Long.parseLong(arg("summaryeventsstorageduration", "" + summaryeventsstorageduration).trim());
			summaryinterfacesstorageduration = Long.parseLong(arg("summaryinterfacesstorageduration", "" + summaryinterfacesstorageduration).trim());
			flowsecduration = Long.parseLong(arg("flowsecduration", "" + flowsecduration).trim());
		} catch (NumberFormatException e) {
			log.warn("Bad storage setting: " + e);
		}
	}

	private void createDatabase(String base, String dbname, String user, String password) {
		// Connects with DriverManager directly because the pool does not exist yet and points at
		// the target database.
		try (Connection c = DriverManager.getConnection(base + "postgres", user, password)) {
			boolean exists;
			try (PreparedStatement ps = c.prepareStatement("select 1 from pg_database where datname=?")) {
				ps.setString(1, dbname);
				try (ResultSet rs = ps.executeQuery()) {
					exists = rs.next();
				}
			}
			if (!exists) {
				try (Statement st = c.createStatement()) {
					// CREATE DATABASE cannot take a bound parameter, so the name is quoted as an
					// identifier with any inner double quote doubled.
					st.execute("create database \"" + dbname.replace("\"", "\"\"") + "\"");
				}
				log.warn("Created database " + dbname);
			}
		} catch (SQLException e) {
			// A failure is only logged, and construction goes on. Later pooled queries then log
			// their own errors.
			log.error("Cannot check or create database " + dbname + ": " + e.getMessage());
		}
	}

	// runs /ros/schema.sql when the database has no tables
	private void applySchema() {
		// A failed count returns the default -1, which counts as not empty, so a query error never
		// triggers the schema script.
		if (getLongFromDB("select count(*)::bigint from information_schema.tables where table_schema='public'", null, -1) != 0) {
			return;
		}
		try (InputStream in = CDatabaseManager.class.getResourceAsStream("/ros/schema.sql")) {
			if (in == null) {
				log.error("schema /ros/schema.sql not found");
				return;
			}
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[8192];
			// Reads 8 KB at a time until read returns -1 at end of stream.
			for (int n; (n = in.read(buf)) > 0;) {
				out.write(buf, 0, n);
			}
			try (Connection c = dataSource.getConnection(); Statement st = c.createStatement()) {
				// The whole script is sent as one statement string on a plain Statement, without
				// parameters.
				st.execute(new String(out.toByteArray(), StandardCharsets.UTF_8));
			}
			log.warn("Applied the schema");
		} catch (Exception e) {
			log.error("Applying the schema failed: " + e.getMessage(), e);
		}
	}

	// ---------------------------------------------------------------------------------------------
	// connections and queries
	// ---------------------------------------------------------------------------------------------

	/** A pooled connection; the caller closes it (returns it to the pool). */
	public Connection getDBConnection(String purpose) {
		// Returns null instead of throwing, so callers must check before use.
		try {
			return dataSource.getConnection();
		} catch (SQLException e) {
			log.error("getDBConnection " + purpose + ": " + e.getMessage());
			return null;
		}
	}

	// binds as CPreparedSaveRunner does; BigInteger addresses go in as numeric
	private static void bind(PreparedStatement ps, Object[] params) throws SQLException {
		// Null params binds nothing, so the SQL must then hold no placeholders.
		if (params == null) {
			return;
		}
		for (int i = 0; i < params.length; i++) {
			Object o = params[i];
			if (o == null) {
				// An untyped NULL lets the server take the column's type.
				ps.setNull(i + 1, Types.NULL);
			} else if (o instanceof Integer) {
				ps.setInt(i + 1, (Integer) o);
			} else if (o instanceof Long) {
				ps.setLong(i + 1, (Long) o);
			} else if (o instanceof String) {
				ps.setString(i + 1, (String) o);
			} else if (o instanceof Boolean) {
				ps.setBoolean(i + 1, (Boolean) o);
			} else if (o instanceof Double) {
				ps.setDouble(i + 1, (Double) o);
			} else if (o instanceof BigInteger) {
				ps.setBigDecimal(i + 1, new BigDecimal((BigInteger) o));
			} else if (o instanceof BigDecimal) {
				ps.setBigDecimal(i + 1, (BigDecimal) o);
			} else if (o instanceof Number) {
				ps.setObject(i + 1, o);
			} else {
				// Any other object is bound as its toString text, for example a JSONObject as its
				// JSON. The stringtype=unspecified URL option lets the server type it.
				ps.setString(i + 1, o.toString());
			}
		}
	}

	/** Runs one statement now, in autocommit. Without values the SQL is sent as written. */
	public void executePrepared(String sql, Object... params) {
		// With no values the varargs array is empty, which sends the SQL on a plain Statement. A
		// literal "?" then reaches the server unchanged.
		execute(sql, params, false);
	}

	/** As executePrepared; quiet logs a failure (e.g. an existing table) only at debug. */
	public void executePrepared(String sql, Object[] params, boolean quiet) {
		execute(sql, params, quiet);
	}

	/**
	 * Errors are logged and swallowed, so the caller cannot tell a failed statement from a
	 * successful one.
	 */
	private void execute(String sql, Object[] params, boolean quiet) {
		try (Connection c = dataSource.getConnection()) {
			if (params == null || params.length == 0) {
				try (Statement st = c.createStatement()) {
					st.execute(sql);
				}
			} else {
				try (PreparedStatement ps = c.prepareStatement(sql)) {
					bind(ps, params);
					ps.execute();
				}
			}
		} catch (SQLException e) {
			if (quiet) {
				log.debug("executePrepared: " + e.getMessage() + " sql:" + sql);
			} else {
				log.warn("executePrepared: " + e.getMessage() + " sql:" + sql);
			}
		}
	}

	// all rows as raw JDBC values; headings filled when given
	private Vector<Object[]> query(String sql, Object[] params, Vector<String> headings) throws SQLException {
		// Returns every row in memory. The fetch size only tunes how the driver pulls them.
		Vector<Object[]> v = new Vector<Object[]>();
		try (Connection c = dataSource.getConnection(); PreparedStatement ps = c.prepareStatement(sql)) {
			bind(ps, params);
			ps.setFetchSize(ROS.cursorSize);
			try (ResultSet rs = ps.executeQuery()) {
				ResultSetMetaData md = rs.getMetaData();
				int cols = md.getColumnCount();
				if (headings != null) {
					for (int i = 1; i <= cols; i++) {
						// Headings are added in column order, matching the array index of each
						// row.
						headings.add(md.getColumnName(i));
					}
				}
				while (rs.next()) {
					Object[] o = new Object[cols];
					for (int i = 0; i < cols; i++) {
						// Values stay as JDBC gives them, for example Long for bigint, BigDecimal
						// for numeric and String for text. Callers such as loadServerSubnets cast
						// on that basis.
						o[i] = rs.getObject(i + 1);
					}
					v.add(o);
				}
			}
		}
		return v;
	}

	/**
	 * A failed query returns an empty Vector, which looks the same as a query with no rows.
	 */
	private Vector<Object[]> queryLogged(String sql, Object[] params) {
		try {
			return query(sql, params, null);
		} catch (SQLException e) {
			log.warn("query: " + e.getMessage() + " sql:" + sql);
			return new Vector<Object[]>();
		}
	}

	// first column of the first row, or null
	private Object scalar(String sql, Object[] params) {
		// The whole result is fetched even though only the first cell is used. An empty result or
		// a zero-column row gives null.
		Vector<Object[]> v = queryLogged(sql, params);
		if (v.isEmpty() || v.get(0).length == 0) {
			return null;
		}
		return v.get(0)[0];
	}

	public Vector<Object[]> getVectorFromDB(String sql) {
		return queryLogged(sql, null);
	}

	/**
	 * Same as getVectorFromDB.
	 */
	public Vector<Object[]> getVectorFromDBKW2(String sql) {
		return queryLogged(sql, null);
	}

	public Vector<Object[]> getVectorFromDBprepared(String sql, Object[] params) {
		return queryLogged(sql, params);
	}

	public long getLongFromDB(String sql, long dflt) {
		return getLongFromDB(sql, null, dflt);
	}

	/**
	 * A Number is converted with longValue, so a numeric 4.7 becomes 4. Text is trimmed and
	 * parsed, so "42 " gives 42, while "4.5" logs a warning and returns dflt. SQL NULL, no row or
	 * a failed query also return dflt.
	 */
	public long getLongFromDB(String sql, Object[] params, long dflt) {
		Object o = scalar(sql, params);
		if (o instanceof Number) {
			return ((Number) o).longValue();
		}
		if (o != null) {
			try {
				return Long.parseLong(o.toString().trim());
			} catch (NumberFormatException e) {
				log.warn("getLongFromDB not a number: " + o + " sql:" + sql);
			}
		}
		return dflt;
	}

	public int getIntFromDB(String sql, Object[] params, int dflt) {
		// The cast keeps only the low 32 bits of a value outside the int range.
		return (int) getLongFromDB(sql, params, dflt);
	}

	public String getStringFromDB(String sql, String dflt) {
		return getStringFromDB(sql, null, dflt);
	}

	public String getStringFromDB(String sql, Object[] params, String dflt) {
		Object o = scalar(sql, params);
		// A SQL NULL in the first cell also yields dflt.
		return o == null ? dflt : o.toString();
	}

	/**
	 * {"headings":[names],"data":[[row]...],"totalcount":rows}; offset and limit are applied when
	 * not negative.
	 */
	public JSONObject getJsonArrayResults(CCustomerData cd, String sql, Object[] params, int offset, int limit) {
		// Limit comes before offset, as PostgreSQL accepts: limit 50 with offset 100 appends "
		// limit 50 offset 100". The SQL given must not already end in its own limit or offset.
		if (limit >= 0) {
			sql = sql + " limit " + limit;
		}
		if (offset >= 0) {
			sql = sql + " offset " + offset;
		}
		JSONObject jso = new JSONObject();
		JSONArray headings = new JSONArray();
		JSONArray data = new JSONArray();
		Vector<String> h = new Vector<String>();
		try {
			for (Object[] o : query(sql, params, h)) {
				JSONArray row = new JSONArray();
				for (Object v : o) {
					// JSONObject.NULL keeps each value at its column position and prints as null.
					row.put(v == null ? JSONObject.NULL : v);
				}
				data.put(row);
			}
		} catch (SQLException e) {
			log.warn("getJsonArrayResults: " + e.getMessage() + " sql:" + sql);
			// On failure the reply carries "error" with empty data, and headings only when the
			// failure came after the result metadata was read.
			jso.put("error", e.getMessage());
		}
		for (String s : h) {
			headings.put(s);
		}
		jso.put("headings", headings);
		jso.put("data", data);
		// totalcount is the number of rows returned after the limit, so with limit 50 it is at
		// most 50, not the full match count.
		jso.put("totalcount", data.length());
		return jso;
	}

	/** The series key of a row: its key columns joined by "_". */
	public String getHashKey(Object[] row, int[] keyIdx) {
		StringBuilder sb = new StringBuilder();
		for (int k : keyIdx) {
			if (k >= 0 && k < row.length) {
				sb.append(row[k]);
			}
			sb.append('_');
		}
		return sb.toString();
	}

	/**
	 * Null counts as 0. Text that does not parse throws NumberFormatException, which leaves
	 * getGraphFromDBKW2 unchecked.
	 */
	private static long num(Object o) {
		if (o instanceof Number) {
			return ((Number) o).longValue();
		}
		if (o == null) {
			return 0;
		}
		return Long.parseLong(o.toString().trim());
	}

	/**
	 * Runs a graph query: [0] the column names, [1] the rows of the top series (the customer setting
	 * forensicsgraphrows) with every time filled in, [2] the summary entries: top series, "others",
	 * then the totals.
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public Vector[] getGraphFromDBKW2(CReportDefinitionBase r, String sql, CTimeWindow tw, CUser u, CRunningQuery q, JSONObject request) throws SQLException {
		if (q != null) {
			q.sqlquery = sql;
		}
		Vector<String> headings = new Vector<String>();
		Vector<Object[]> rows = query(sql, null, headings);
		// A negative index means the heading was not found, which the check below handles.
		int timepos = CReports.getHeadingIndex(headings, r.graphTimeField);
		int countpos = CReports.getHeadingIndex(headings, r.graphValueField);
		if (timepos < 0 || countpos < 0) {
			// no series without a time and a value column; the summary stays empty as printGraphData expects
			return new Vector[] { headings, new Vector<Object[]>(), new Vector<CReportGraphSortingEntry>() };
		}
		// With no key fields every row gets the key "", so the graph has a single series.
		int[] keys = CReports.getKeyIndexes(headings, r.graphKeyfield == null ? new String[0] : r.graphKeyfield);
		// LinkedHashMap keeps first-seen order, and Collections.sort is stable, so series that
		// compare equal keep the order of the query rows.
		LinkedHashMap<String, CReportGraphSortingEntry> entries = new LinkedHashMap<String, CReportGraphSortingEntry>();
		// The TreeSet sorts the times ascending and drops duplicates, giving updateReturn the full
		// time axis used to fill gaps in each series.
		TreeSet<Long> times = new TreeSet<Long>();
		CReportGraphSortingEntry totals = null;
		for (Object[] o : rows) {
			long t = num(o[timepos]);
			long c = num(o[countpos]);
			times.add(t);
			String key = getHashKey(o, keys);
			CReportGraphSortingEntry e = entries.get(key);
			if (e == null) {
				e = new CReportGraphSortingEntry(keys, o, timepos, countpos, headings, tw, key, false, u);
				entries.put(key, e);
			}
			e.updateHash(t, c);
			// The totals entry copies its row data from the first row only and then adds every
			// row's count.
			if (totals == null) {
				totals = new CReportGraphSortingEntry(keys, o, timepos, countpos, headings, tw, "totals", false, u);
				totals.istotals = true;
			}
			totals.updateHash(t, c);
		}
		int topN = 10;
		// A missing or unparsable setting keeps 10. A value of 0 or less puts every series into
		// the data and makes no "others".
		try {
			topN = Integer.parseInt(u.getCustomerSetting("forensicsgraphrows", "10").trim());
		} catch (Exception e) {
			log.debug("forensicsgraphrows: " + e);
		}
		List<Map.Entry<String, CReportGraphSortingEntry>> sorted = new ArrayList<Map.Entry<String, CReportGraphSortingEntry>>(entries.entrySet());
		Collections.sort(sorted, new MyComparatorCReportGraphSortingEntry());
		List<Long> allTimes = new ArrayList<Long>(times);
		Vector<Object[]> data = new Vector<Object[]>();
		Vector<CReportGraphSortingEntry> summary = new Vector<CReportGraphSortingEntry>();
		CReportGraphSortingEntry others = null;
		// Example with topN 3 and five series: the first three in sorted order are written to data
		// and summary. The fourth and fifth merge their timedResults into "others", which takes
		// the fourth's dataRow, so the summary ends with three series, others and totals.
		for (int i = 0; i < sorted.size(); i++) {
			CReportGraphSortingEntry e = sorted.get(i).getValue();
			if (topN <= 0 || i < topN) {
				e.updateReturn(data, allTimes);
				summary.add(e);
			} else {
				if (others == null) {
					others = new CReportGraphSortingEntry(keys, e.dataRow, timepos, countpos, headings, tw, "others", true, u);
				}
				for (Map.Entry<Long, Long> te : e.timedResults.entrySet()) {
					others.updateHash(te.getKey(), te.getValue());
				}
			}
		}
		if (others != null) {
			summary.add(others);
		}
		if (totals != null) {
			summary.add(totals);
		}
		return new Vector[] { headings, data, summary };
	}

	/** A new id from the database-wide sequence. */
	public int getNewUniqueID() {
		// A failed call returns -1, and the cast to int keeps only the low 32 bits of the sequence
		// value.
		return (int) getLongFromDB("select nextval('uniqueids')", null, -1);
	}

	// ---------------------------------------------------------------------------------------------
	// audit and users
	// ---------------------------------------------------------------------------------------------

	/** Audit log of a UI or API action. */
	public void addUserEvent(CUser user, String remoteAddr, String area, String action, String details) {
		// The event time is in ms, and a null user is recorded with an empty email.
		executePrepared("insert into userevents (eventtime,email,remoteaddr,area,action,details) values (?,?,?,?,?,?)",
				System.currentTimeMillis(), user == null ? "" : user.getEmail(), remoteAddr, area, action, details);
	}

	private void insertUser(String email, String name, String password, JSONObject settings, int type, String by) {
		String salt = "";
		String stored = password;
		// Only type 1 gets a salt and a hash. Any other type stores the password text as given
		// with an empty salt.
		if (type == 1) {
			salt = CPasswordHasher.getSalt();
			stored = CPasswordHasher.createSaltedPassword(password, salt);
		}
		// Every new user starts with status 1 and dagid 1.
		executePrepared("insert into users (email,name,status,settings,salt,password,dagid,type,created,createdby) values (?,?,?,?,?,?,?,?,?,?)",
				email, name, 1, settings.toString(), salt, stored, 1, type, System.currentTimeMillis(), by);
	}

	/** kind 1 is a local user (the password is hashed), 2 an LDAP user (password "LDAP"). */
	public void addUser(String email, String display, String password, CUser by, int kind) {
		insertUser(email, display, password, new JSONObject().put("permissions", new JSONArray().put("Normal User")), kind, by == null ? "" : by.getEmail());
	}

	public void updatePassword(String email, String newPassword) {
		String salt = CPasswordHasher.getSalt();
		String hashed = CPasswordHasher.createSaltedPassword(newPassword, salt);
		executePrepared("update users set salt=?,password=? where lower(email)=lower(?)", salt, hashed, email);
		// userHash is keyed by the lower-cased email, so the cached user gets the same salt and
		// hash as the row.
		CUser u = ros.userHash.get(email.toLowerCase());
		if (u != null) {
			u.salt = salt;
			u.password = hashed;
		}
	}

	// one key of the settings JSON of a user
	private void updateUserSetting(String email, String key, Object value) {
		// Reads the settings JSON, sets one key and writes the whole object back. A missing row or
		// unparsable settings start from an empty object.
		JSONObject s;
		try {
			s = new JSONObject(getStringFromDB("select settings from users where lower(email)=lower(?)", new Object[] { email }, "{}"));
		} catch (Exception e) {
			s = new JSONObject();
		}
		s.put(key, value);
		executePrepared("update users set settings=? where lower(email)=lower(?)", s.toString(), email);
	}

	public void updatePermissions(String email, String perms) {
		// The permissions become a one-element array, replacing any earlier list.
		updateUserSetting(email, "permissions", new JSONArray().put(perms));
	}

	public void updateUserName(String email, String display) {
		executePrepared("update users set name=? where lower(email)=lower(?)", display, email);
	}

	public void updateUserTheme(String email, String theme) {
		updateUserSetting(email, "theme", theme);
	}

	public void updateUserReport(String email, String report) {
		updateUserSetting(email, "dashboard", report);
	}

	/**
	 * A String[] adds each element, any other non-null value adds its toString, and null gives an
	 * empty array.
	 */
	private static JSONArray toJSONArray(Object o) {
		JSONArray a = new JSONArray();
		if (o instanceof String[]) {
			for (String s : (String[]) o) {
				a.put(s);
			}
		} else if (o != null) {
			a.put(o.toString());
		}
		return a;
	}

	public void addLDAPGroup(String group, Object permissions, String byEmail) {
		executePrepared("insert into ldapgroups (name,dagid,settings,created,createdby) values (?,?,?,?,?)",
				group, 1, new JSONObject().put("permissions", toJSONArray(permissions)).toString(), System.currentTimeMillis(), byEmail);
	}

	public void removeLDAPGroup(String group, String byEmail) {
		log.warn(byEmail + " removing LDAP group " + group);
		executePrepared("delete from ldapgroups where name=?", group);
	}

	public void addLDAPNestedGroup(String group, String byEmail) {
		executePrepared("insert into ldapnestedgroups (name,created,createdby) values (?,?,?)", group, System.currentTimeMillis(), byEmail);
		// putIfAbsent keeps the member set of a group that is already known.
		ROS.nestedGroupMembers.putIfAbsent(group, new HashSet<String>());
	}

	public void removeLDAPNestedGroup(String group, String byEmail) {
		log.warn(byEmail + " removing nested LDAP group " + group);
		executePrepared("delete from ldapnestedgroups where name=?", group);
		ROS.nestedGroupMembers.remove(group);
	}

	/** Permissions, theme, default report and data access group of an LDAP group. */
	public void updateGroupSettings(String ldapGroup, Hashtable params) {
		JSONObject s;
		try {
			s = new JSONObject(getStringFromDB("select settings from ldapgroups where name=?", new Object[] { ldapGroup }, "{}"));
		} catch (Exception e) {
			s = new JSONObject();
		}
		// Only the keys present in params change, so the other settings keep their stored values.
		if (params.containsKey("permissions")) {
			s.put("permissions", toJSONArray(params.get("permissions")));
		}
		if (params.containsKey("theme")) {
			s.put("theme", CROSUtils.getParamValue(params, "theme", ""));
		}
		if (params.containsKey("defaultreport")) {
			s.put("dashboard", CROSUtils.getParamValue(params, "defaultreport", ""));
		}
		executePrepared("update ldapgroups set settings=? where name=?", s.toString(), ldapGroup);
		// dagid is a column of its own, so it is updated with a separate statement.
		if (params.containsKey("dagid")) {
			executePrepared("update ldapgroups set dagid=? where name=?", CROSUtils.getParamValueInt(params, "dagid", 0), ldapGroup);
		}
	}

	public void addPortalUser(String ipRegex, String userRegex) {
		// The id is widened to long because portalusers is keyed by Long.
		long id = getNewUniqueID();
		executePrepared("insert into portalusers (id,ipregex,userregex) values (?,?,?)", id, ipRegex, userRegex);
		ros.portalusers.put(id, new CPortalUser(ros, id, ipRegex, userRegex));
	}

	public void removePortalUser(int id, CUser u) {
		log.warn(u + " removing portal user " + id);
		// The (long) cast matters: removing with an Integer key would not match the Long keys that
		// addPortalUser stores.
		executePrepared("delete from portalusers where id=?", (long) id);
		ros.portalusers.remove((long) id);
	}

	// ---------------------------------------------------------------------------------------------
	// settings pages
	// ---------------------------------------------------------------------------------------------

	public void addMultiServerBackend(int id, String host, String port, String db, String user, String pass, long created, String by, boolean enabled) {
		// The delete before the insert lets a backend id be saved again, replacing the old row.
		executePrepared("delete from multiserverbackends where id=?", id);
		executePrepared("insert into multiserverbackends (id,host,port,dbname,username,password,created,createdby,enabled) values (?,?,?,?,?,?,?,?,?)",
				id, host, port, db, user, pass, created, by, enabled);
	}

	public void removeMultiServerBackend(int id) {
		executePrepared("delete from multiserverbackends where id=?", id);
	}

	/** key is username, password or dbname. */
	public void saveMultserverSettings(int id, String key, String value) {
		// Column names cannot be bound, so only these three names ever reach the SQL text.
		if (key.equals("username") || key.equals("password") || key.equals("dbname")) {
			executePrepared("update multiserverbackends set " + key + "=? where id=?", value, id);
		}
	}

	// the prefix as a MAC with the digits after prefixLen hex digits zeroed
	private static long macPrefixKey(String prefix, int prefixLen) {
		// Non-hex characters are stripped, the first prefixLen digits are kept and the rest are
		// zero-padded to 12. For example "00:1A:2B" with length 6 becomes "001A2B000000", which is
		// 0x001A2B000000.
		String hex = prefix.replaceAll("[^0-9A-Fa-f]", "");
		if (hex.length() > prefixLen) {
			hex = hex.substring(0, prefixLen);
		}
		StringBuilder sb = new StringBuilder(hex);
		while (sb.length() < 12) {
			sb.append('0');
		}
		return Long.parseLong(sb.toString(), 16);
	}

	/** A vendor name for a MAC prefix of prefixLen hex digits. */
	public void saveMacVendor(String prefix, String vendor, int prefixLen) {
		executePrepared("delete from macvendors where prefix=? and prefixlength=?", prefix, prefixLen);
		executePrepared("insert into macvendors (prefix,prefixlength,vendor) values (?,?,?)", prefix, prefixLen, vendor);
		// The inner map for a prefix length is created the first time that length is used. The
		// database and the in-memory map are updated together.
		CROSUtils.macVendorsprefixed.computeIfAbsent(prefixLen, k -> new HashMap<Long, String>()).put(macPrefixKey(prefix, prefixLen), vendor);
	}

	public void removeMacVendor(String prefix, int prefixLen) {
		executePrepared("delete from macvendors where prefix=? and prefixlength=?", prefix, prefixLen);
		HashMap<Long, String> h = CROSUtils.macVendorsprefixed.get(prefixLen);
		if (h != null) {
			h.remove(macPrefixKey(prefix, prefixLen));
		}
	}

	private void loadMacVendors() {
		try {
			for (Object[] o : getVectorFromDBprepared("select prefix,prefixlength,vendor from macvendors", null)) {
				// One try surrounds the loop, so a row that fails the casts stops the loading of
				// every later row.
				int len = ((Number) o[1]).intValue();
				CROSUtils.macVendorsprefixed.computeIfAbsent(len, k -> new HashMap<Long, String>()).put(macPrefixKey((String) o[0], len), (String) o[2]);
			}
		} catch (Exception e) {
			log.warn("loadMacVendors: " + e, e);
		}
	}

	private CCustomerData customer(int customerid) {
		// An unknown customer id falls back to ROS.customerData.
		CCustomerData cd = ros.getCustomer(customerid);
		return cd == null ? ROS.customerData : cd;
	}

	public void addServerSubnet(int customerid, String addr, String mask) {
		CCustomerData cd = customer(customerid);
		BigInteger a = CROSUtils.inet_atob(addr);
		BigInteger m = CROSUtils.inet_atob(mask);
		// The subnet is not added when an existing entry's check accepts the address and mask.
		for (CServerSubnets s : cd.serverSubnets.values()) {
			if (s.check(a, m)) {
				return;
			}
		}
		// The new subnet gets a fresh id and is saved before it is put in memory.
		CServerSubnets s = new CServerSubnets(cd, getNewUniqueID(), a, m);
		s.save();
		cd.serverSubnets.put(s.id, s);
	}

	public void removeServerSubnet(int customerid, long id) {
		// It is taken out of memory first, and only a subnet that was found is removed from the
		// database.
		CServerSubnets s = customer(customerid).serverSubnets.remove(id);
		if (s != null) {
			s.remove();
		}
	}

	public void addServerSubnetPort(int customerid, long subnetId, String port, String descr) {
		CServerSubnets s = customer(customerid).serverSubnets.get(subnetId);
		if (s != null) {
			s.addPort(false, port, descr);
		}
	}

	public void removeServerSubnetPort(int customerid, long subnetId, String port, String descr) {
		CServerSubnets s = customer(customerid).serverSubnets.get(subnetId);
		if (s != null) {
			s.removePort(port);
		}
	}

	public void loadServerSubnets(int customerid) {
		CCustomerData cd = customer(customerid);
		// numeric columns come back as BigDecimal, hence the conversion to BigInteger.
		for (Object[] o : getVectorFromDBprepared("select id,subnetaddress,subnetmask from serversubnets where customerid=?", new Object[] { customerid })) {
			long id = ((Number) o[0]).longValue();
			cd.serverSubnets.put(id, new CServerSubnets(cd, id, ((BigDecimal) o[1]).toBigInteger(), ((BigDecimal) o[2]).toBigInteger()));
		}
	}

	public void addReportlink(String url, String display, boolean popout) {
		new CReportLinks(url, display, popout).save(this);
	}

	public void removeReportlink(String url) {
		executePrepared("delete from reportlinks where url=?", url);
	}

	/** Saves the netflowEventStoreType_* and netflowEventScriptType_* settings. */
	public void changeNetflowEventHandling(Hashtable params, CUser u) {
		CCustomerData cd = customer(u.getCustomerID());
		for (Object k : params.keySet()) {
			String key = (String) k;
			// Other keys are ignored, and a missing value saves "false".
			if (key.startsWith("netflowEventStoreType_") || key.startsWith("netflowEventScriptType_")) {
				cd.addSettingSingle(key, CROSUtils.getParamValue(params, key, "false"), false);
			}
		}
	}

	/** Saves the interfaceEventSetting_* settings. */
	public void changeInterfaceEventHandling(Hashtable params, CUser u) {
		CCustomerData cd = customer(u.getCustomerID());
		for (Object k : params.keySet()) {
			String key = (String) k;
			if (key.startsWith("interfaceEventSetting_")) {
				cd.addSettingSingle(key, CROSUtils.getParamValue(params, key, ""), false);
			}
		}
	}

	/** Starts a call home now, when a homeworldserver is set (as ROS.doStats does). */
	public void callHome() {
		String home = ros.runningargs.get("homeworldserver");
		if (home != null && !home.isEmpty()) {
			// Each call starts a new thread.
			startThread(new CHomeCaller(ros), "CHomeCaller");
		}
	}

	// ---------------------------------------------------------------------------------------------
	// database activity
	// ---------------------------------------------------------------------------------------------

	public void killQuery(long pid) {
		log.warn("killQuery " + pid);
		// pg_terminate_backend takes an int, while the pid is bound as a bigint, hence the cast.
		executePrepared("select pg_terminate_backend(?::int)", pid);
	}

	/** Cancels the running statements whose text is sql. */
	public void cancelQuery(String sql, CUser u) {
		log.warn(u + " cancelQuery " + sql);
		// pg_stat_activity keeps only the first track_activity_query_size bytes of a query
		executePrepared("select pg_cancel_backend(pid) from pg_stat_activity where length(query)>0 and left(?,length(query))=query and pid<>pg_backend_pid()", sql);
	}

	/** pid -> [database, user, client, application, state, backend start, query start, query]. */
	public void getDatabaseConnections(Hashtable<Integer, List> stats, CUser u) {
		for (Object[] o : getVectorFromDBprepared("select pid,datname::text,usename::text,client_addr::text,application_name,state,backend_start::text,query_start::text,query from pg_stat_activity where datname is not null", null)) {
			// "datname is not null" leaves out backends with no database. copyOfRange drops the
			// pid, leaving the eight listed values.
			stats.put(((Number) o[0]).intValue(), Arrays.asList(Arrays.copyOfRange(o, 1, o.length)));
		}
	}

	/** row number -> [pid, lock type, relation, mode, granted, query]. */
	public void getDatabaseLocks(Hashtable<Integer, List> stats, CUser u) {
		// A pid can hold many locks, so the rows are keyed by position 0, 1, 2… in pid order.
		int i = 0;
		for (Object[] o : getVectorFromDBprepared("select l.pid,l.locktype,l.relation::regclass::text,l.mode,l.granted,a.query from pg_locks l left join pg_stat_activity a on a.pid=l.pid order by l.pid", null)) {
			stats.put(i++, Arrays.asList(o));
		}
	}

	// ---------------------------------------------------------------------------------------------
	// COPY buffers (named tables)
	// ---------------------------------------------------------------------------------------------

	/**
	 * The COPY buffer of a table (the name may carry a column list). When it is first asked for,
	 * createStatement runs, or else the period/device child table the name stands for is created.
	 */
	public CSavedTable getSavedTable(String table, String createStatement, boolean unlimited, long maxAge) {
		// floorMod keeps the slot in 0..namedTablePartitions−1 even for a negative hashCode. For
		// example, -7 with 4 slots gives 1, where % would give -3.
		int slot = Math.floorMod(table.hashCode(), namedTablePartitions);
		ConcurrentHashMap<String, CSavedTable> m = namedTablesToSave[slot];
		CSavedTable t = m.get(table);
		if (t != null) {
			return t;
		}
		// The first lookup takes no lock. The second lookup under the slot's lock makes sure the
		// create step and the new buffer happen once per name while other callers wait.
		synchronized (m) {
			t = m.get(table);
			if (t == null) {
				if (createStatement != null) {
					// Run quietly, since the table may already exist.
					executePrepared(createStatement, null, true);
				} else if (ROS.isPostgres) {
					createChildFor(table);
				}
				t = new CSavedTable(slot, table, createStatement, unlimited, maxAge);
				// The new buffer's idle time starts now.
				t.lastUsed = System.currentTimeMillis();
				m.put(table, t);
			}
		}
		return t;
	}

	// creates the child table a COPY target name stands for
	private void createChildFor(String table) {
		// A column list is cut off, so "events_600000(a,b)" becomes "events_600000".
		String name = table;
		int p = name.indexOf('(');
		if (p >= 0) {
			name = name.substring(0, p);
		}
		name = name.trim();
		Matcher m = NETFLOWRT_CHILD.matcher(name);
		if (m.matches()) {
			createTimedForensics(Long.parseLong(m.group(4)), Long.parseLong(m.group(5)), Integer.parseInt(m.group(1)), Integer.parseInt(m.group(3)), null, Integer.parseInt(m.group(2)));
			return;
		}
		m = PERIOD_CHILD.matcher(name);
		if (m.matches()) {
			String parent = m.group(1);
			// Any other parent PERIOD_CHILD accepts, which means summarytrafficgroups, uses the
			// summary report period.
			long window = parent.equals("events") ? ROS.eventsWindow
					: parent.equals("arps") ? ROS.ARPStoragePeriod : parent.equals("cams") ? ROS.CAMStoragePeriod : ROS.summaryReportPeriod;
			createPeriodTable(parent, name, Long.parseLong(m.group(2)), window);
		}
	}

	/** Statistics of the COPY buffers; flowTabledrops counts the rows dropped for netflow tables. */
	public JSONObject getNamedTableStatsNetflow() {
		long drops = 0;
		long flowDrops = 0;
		int tables = 0;
		int flowTables = 0;
		JSONObject details = new JSONObject();
		for (ConcurrentHashMap<String, CSavedTable> m : namedTablesToSave) {
			for (Map.Entry<String, CSavedTable> e : m.entrySet()) {
				tables++;
				// The "netflow" prefix counts netflow, netflowrt and netflowd buffers alike.
				long d = e.getValue().myvector.dropped;
				drops += d;
				if (e.getKey().startsWith("netflow")) {
					flowTables++;
					flowDrops += d;
				}
				details.put(e.getKey(), e.getValue().toJSON());
			}
		}
		return new JSONObject().put("flowTabledrops", flowDrops).put("flowTables", flowTables).put("tabledrops", drops).put("tables", tables).put("details", details);
	}

	/** Forgets buffers that are empty and unused for twice their maxAge. */
	public void cleanNamedTables(long now) {
		for (ConcurrentHashMap<String, CSavedTable> m : namedTablesToSave) {
			Iterator<Map.Entry<String, CSavedTable>> it = m.entrySet().iterator();
			while (it.hasNext()) {
				CSavedTable t = it.next().getValue();
				// Only a buffer that is old and has nothing pending is forgotten. A later
				// getSavedTable call for it runs the create step again.
				if (t.tooOld(now) && t.myvector.current.isEmpty() && t.myvector.processing.isEmpty()) {
					it.remove();
				}
			}
		}
	}

	public void clearNamedTablesDrops() {
		for (ConcurrentHashMap<String, CSavedTable> m : namedTablesToSave) {
			for (CSavedTable t : m.values()) {
				t.myvector.cleanStats();
			}
		}
	}

	// ---------------------------------------------------------------------------------------------
	// period and per-device tables
	// ---------------------------------------------------------------------------------------------

	private void createPeriodTable(String parent, String child, long start, long window) {
		// The check bounds firstseen to [start, start+window). For example, start 86400000 with a
		// one-day window allows 86400000 ≤ firstseen < 172800000. Inheriting the parent makes
		// queries on the parent see the child's rows.
		executePrepared("create table if not exists " + child + " (constraint " + child + "_time_check check (firstseen >= " + start + "::bigint and firstseen < " + (start + window)
				+ "::bigint)) inherits (" + parent + ")", null, true);
	}

	/**
	 * The realtime flow table netflowrt_<cust>_<ver>_<dev>_<start>_<window>; it inherits
	 * netflowrt_<cust>_<ver> and the per-device parent netflowd_<cust>_<ver>_<dev>.
	 */
	public synchronized void createTimedForensics(long start, long window, int customerid, int uniquedeviceid, BigInteger deviceIp, int version) {
		// Being synchronized, together with the netflowTables check, keeps this process from
		// building the same name twice. Tables loaded at start-up count as already present.
		String name = "netflowrt_" + customerid + "_" + version + "_" + uniquedeviceid + "_" + start + "_" + window;
		if (netflowTables.containsKey(name)) {
			return;
		}
		String parent = "netflowrt_" + customerid + "_" + version;
		String dparent = "netflowd_" + customerid + "_" + version + "_" + uniquedeviceid;
		// The customer/version parent inherits netflowrt.
		executePrepared("create table if not exists " + parent + " () inherits (netflowrt)", null, true);
		// The per-device parent copies netflow's columns and defaults with LIKE rather than
		// inheriting from it.
		executePrepared("create table if not exists " + dparent + " (like netflow including defaults)", null, true);
		// the constraint name is the one the roll-up drops
		executePrepared("create " + ROS.getUnlogged() + " table if not exists " + name + " (constraint netflowrt_" + customerid + "_" + uniquedeviceid + "_" + version + "_" + start + "_"
				+ window + "_time_check check (firstseen >= " + start + "::bigint and firstseen < " + (start + window) + "::bigint)) inherits (" + parent + ", " + dparent
				+ ") with (autovacuum_enabled = false, toast.autovacuum_enabled = false)", null, true);
		// The size stays 0 until the hourly loadNetflowTables. The constraint name built above
		// orders the device before the version, unlike the table name.
		netflowTables.putIfAbsent(name, 0L);
	}

	/** arps_<cust>_<window> and cams_<cust>_<window> for the storage windows holding t. */
	public void createTimedCamArps(long t, int customerid) {
		// The window start as CROSUtils.getModTime gives it goes into the name as its last number,
		// which is where PERIOD_CHILD and expireChildren read it back.
		long a = CROSUtils.getModTime(t, ROS.ARPStoragePeriod);
		createPeriodTable("arps", "arps_" + customerid + "_" + a, a, ROS.ARPStoragePeriod);
		long c = CROSUtils.getModTime(t, ROS.CAMStoragePeriod);
		createPeriodTable("cams", "cams_" + customerid + "_" + c, c, ROS.CAMStoragePeriod);
	}

	/** Creates the summary, daily and event tables of the periods holding t (and the next day/window). */
	public void doNewSummaryPeriod(long t) {
		long p = CROSUtils.getModTime(t, ROS.summaryReportPeriod);
		for (String s : new String[] { "summaryinterfaces", "summarydscp", "summarytrafficgroups", "summarytrafficinterfacein", "summarytrafficinterfaceout" }) {
			createPeriodTable(s, s + "_" + p, p, ROS.summaryReportPeriod);
		}
		long w = CROSUtils.getModTime(t, WEEK);
		for (String s : new String[] { "summarytraffic", "summarygroup", "profilingstats" }) {
			createPeriodTable(s, s + "_" + w, w, WEEK);
		}
		// If getModTime returns a start s no later than t, this makes the tables for s and s+DAY
		// only, since s+2·DAY is past t+DAY. The same holds for events with their window.
		for (long d = CROSUtils.getModTime(t, DAY); d <= t + DAY; d += DAY) {
			createPeriodTable("searchips", "searchips_0_" + d, d, DAY);
			createPeriodTable("interfacestats", "interfacestats_" + d, d, DAY);
		}
		for (long e = CROSUtils.getModTime(t, ROS.eventsWindow); e <= t + ROS.eventsWindow; e += ROS.eventsWindow) {
			createPeriodTable("events", "events_" + e, e, ROS.eventsWindow);
		}
	}

	/** At start-up: the summary tables the space savers write (previous, current and next period). */
	public void updateSpaceSavers() {
		long now = System.currentTimeMillis();
		// Covers the period before and the one after, so writes near a period boundary find their
		// table.
		doNewSummaryPeriod(now - ROS.summaryReportPeriod);
		doNewSummaryPeriod(now);
		doNewSummaryPeriod(now + ROS.summaryReportPeriod);
	}

	/** Adds the per-minute category counts of events in minutes from..to to summaryevents. */
	public void updateEventSummaries(long from, long to) {
		// On the first call after start-up, from moves to the minute after the newest stored
		// summary, so minutes already summarised are not counted twice.
		if (ros.lastEventSummary == 0) {
			long last = getLongFromDB("select coalesce(max(firstseen),0)::bigint from summaryevents", null, 0);
			if (last > 0) {
				from = last + 60000;
			}
		}
		from -= from % 60000;
		// When there is nothing to do, lastEventSummary is left unchanged.
		if (to < from) {
			return;
		}
		// from is rounded down to the minute and to+60000 makes minute "to" inclusive. For
		// example, from 120500 and to 180000 select firstseen in [120000, 240000), which covers
		// the minutes 120000 and 180000.
		executePrepared("insert into summaryevents (customerid,device,firstseen,category,eventcount) select customerid,device,firstseen-(firstseen%60000),category,count(*) from events"
				+ " where firstseen>=? and firstseen<? group by 1,2,3,4", from, to + 60000);
		ros.lastEventSummary = to;
	}

	public static String getTableSpaceCommand() {
		// Any non-empty setting gives the fixed netflowhistoric tablespace. The setting's own text
		// does not go into the command.
		if (ROS.doTableRollupTableSpace != null && ROS.doTableRollupTableSpace.length() > 0) {
			return " tablespace netflowhistoric";
		}
		return "";
	}

	public void dropNetflowTable(String reason, String table) {
		log.warn("dropNetflowTable " + reason + " " + table);
		executePrepared("drop table if exists " + table, null, false);
	}

	/** Drops every flow table of one device and its per-device parents. */
	public void removeDeviceNetflowTables(int uniquedeviceid) {
		// The device id sits in the third numeric place of both netflow_ and netflowrt_ names.
		for (Object[] o : getVectorFromDBprepared("select relname::text from pg_class where relkind='r' and relname ~ ?", new Object[] { "^netflow(rt)?_[0-9]+_[0-9]+_" + uniquedeviceid + "_[0-9]+_[0-9]+$" })) {
			dropNetflowTable("removeDevice", (String) o[0]);
			netflowTables.remove((String) o[0]);
		}
		// Split on "_", a flow name has six parts with the device at index 3. This also clears
		// names that the pg_class query did not return.
		netflowTables.keySet().removeIf(k -> {
			String[] d = k.split("_");
			return d.length == 6 && d[3].equals("" + uniquedeviceid);
		});
		// The per-device parents go last. PostgreSQL refuses to drop a parent that still has
		// children unless told to cascade.
		for (Object[] o : getVectorFromDBprepared("select relname::text from pg_class where relkind='r' and relname ~ ?", new Object[] { "^netflowd_[0-9]+_[0-9]+_" + uniquedeviceid + "$" })) {
			executePrepared("drop table if exists " + o[0], null, false);
		}
	}

	// every netflow/netflowrt child with its size in KB
	private void loadNetflowTables() {
		// Sizes are in KB by integer division. Existing entries are overwritten, but names no
		// longer in pg_class are not removed here.
		for (Object[] o : getVectorFromDBprepared("select relname::text,(pg_total_relation_size(oid)/1024)::bigint from pg_class where relkind='r' and relname ~ ?", new Object[] { NETFLOW_CHILD.pattern() })) {
			netflowTables.put((String) o[0], (Long) o[1]);
		}
	}

	/** Drops the flow tables older than ros.deviceDiskSpaceDurationMax days. */
	public void reclaimSpaceMax() {
		// A table is dropped once its window end, start plus length, is before the cutoff. For
		// example, a 30-day maximum gives a cutoff of now − 2,592,000,000 ms.
		long cutoff = System.currentTimeMillis() - ros.deviceDiskSpaceDurationMax * DAY;
		Iterator<Map.Entry<String, Long>> it = netflowTables.entrySet().iterator();
		while (it.hasNext()) {
			String k = it.next().getKey();
			String[] d = k.split("_");
			if (d.length == 6 && Long.parseLong(d[4]) + Long.parseLong(d[5]) < cutoff) {
				dropNetflowTable("reclaimSpaceMax", k);
				it.remove();
			}
		}
	}

	/** Drops the flow tables of the oldest window. */
	public void reclaimSpace() {
		// Finds the smallest window start across every customer and device.
		long oldest = Long.MAX_VALUE;
		for (String k : netflowTables.keySet()) {
			String[] d = k.split("_");
			if (d.length == 6) {
				oldest = Math.min(oldest, Long.parseLong(d[4]));
			}
		}
		// With no flow tables known, the method waits a minute and returns, so a caller looping on
		// disk space does not spin.
		if (oldest == Long.MAX_VALUE) {
			log.warn("reclaimSpace: no flow tables left to drop");
			try {
				// the caller loops until enough disk is free
				Thread.sleep(60000);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
			return;
		}
		Iterator<Map.Entry<String, Long>> it = netflowTables.entrySet().iterator();
		while (it.hasNext()) {
			String k = it.next().getKey();
			String[] d = k.split("_");
			// Every table starting in that oldest window is dropped, netflow and netflowrt alike,
			// whatever the customer or device.
			if (d.length == 6 && Long.parseLong(d[4]) == oldest) {
				dropNetflowTable("reclaimSpace", k);
				it.remove();
			}
		}
	}

	/** Asks CDatabaseManagerLongLived for a disk check. */
	public void checkFreeSpace() {
		rollNetflowTableCleaner.set(true);
	}

	// drops children of parent whose window ended before now-duration
	private void expireChildren(String parent, long duration, long window, long now) {
		// A duration of 0 or less keeps the tables for ever.
		if (duration <= 0) {
			return;
		}
		for (Object[] o : getVectorFromDBprepared("select c.relname::text from pg_inherits i join pg_class c on c.oid=i.inhrelid join pg_class p on p.oid=i.inhparent where p.relname=?",
				new Object[] { parent })) {
			String name = (String) o[0];
			// The last number of the name is the window start. With a one-hour window and a 30-day
			// duration, events_S is dropped once S + 3,600,000 < now − 2,592,000,000.
			Matcher m = Pattern.compile("_([0-9]+)$").matcher(name);
			if (m.find() && Long.parseLong(m.group(1)) + window < now - duration) {
				log.warn("Dropping expired table " + name);
				executePrepared("drop table if exists " + name, null, false);
			}
		}
	}

	private void expireTables(long now) {
		expireChildren("events", allowedOldestEvents, ROS.eventsWindow, now);
		expireChildren("arps", arpstorageduration, ROS.ARPStoragePeriod, now);
		expireChildren("cams", camstorageduration, ROS.CAMStoragePeriod, now);
		expireChildren("summaryinterfaces", summaryinterfacesstorageduration, ROS.summaryReportPeriod, now);
		expireChildren("flowsec", flowsecduration, 3600000L, now);
		if (summaryeventsstorageduration > 0) {
			// summaryevents is a single table, so it is pruned by row instead of by dropping a
			// child.
			executePrepared("delete from summaryevents where firstseen<?", now - summaryeventsstorageduration);
		}
	}

	// the minute/hour/day jobs; they wait until the server has loaded its settings
	private void housekeeping() {
		// All three markers start at 0, so the first pass after loading ends runs the minute, hour
		// and day jobs together.
		long lastMinute = 0;
		long lastHour = 0;
		long lastDay = 0;
		while (ROS.keepRunning) {
			try {
				// While the server is loading nothing runs, and the markers stay unchanged until
				// loading ends.
				if (!ros.loading) {
					long now = System.currentTimeMillis();
					// Each time is floored to its boundary, and a job runs when its boundary
					// changes. For example, now = 3,725,000 gives minute 3,720,000 and hour
					// 3,600,000.
					long minute = now - now % 60000;
					long hour = now - now % 3600000;
					long day = now - now % DAY;
					if (minute != lastMinute) {
						lastMinute = minute;
						CCapacityPlanning.doMinute(this, ros, minute);
					}
					if (hour != lastHour) {
						lastHour = hour;
						CCapacityPlanning.doHourly(this, ros, hour);
						if (ros.runningargs.get("serverid") != null) {
							serverid = ros.runningargs.get("serverid");
						}
						loadNetflowTables();
						cleanNamedTables(now);
						expireTables(now);
						// Raises the requests read by CDatabaseManagerLongLived each hour, after
						// the expiry above.
						rollup.set(true);
						rollNetflowTableCleaner.set(true);
					}
					if (day != lastDay) {
						lastDay = day;
						CCapacityPlanning.doDaily(this, ros, day);
					}
				}
			} catch (Exception e) {
				// A failure in one pass is logged and the loop keeps going.
				log.warn(e, e);
			}
			try {
				// Wakes once a second. A job fires within about a second of its boundary.
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				log.warn(e);
			}
		}
	}
}
