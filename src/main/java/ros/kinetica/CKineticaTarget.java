package ros.kinetica;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

import org.apache.log4j.Logger;

import ros.ROS;

/**
 * Flow output to a Kinetica table over JDBC (URL and table from the kinetica_url and
 * kinetica_tablename settings). Devices add rows to one of four buffers (device id modulo 4); a
 * CKineticaSaveThread per buffer writes them in batches with the shared connection and insert.
 * Any JDBC database with the table works (PostgreSQL stands in where there is no Kinetica).
 */
public class CKineticaTarget {

	/**
	 * Every message goes out at warn level, so starts and stops show in the log at the default
	 * level.
	 */
	private static final Logger log = Logger.getLogger("CKineticaTarget");

	/** The columns of the row CDevice builds, in its order. */
	static final String[] COLUMNS = { "customerid", "deviceid", "device", "engineid", "srcaddv4", "dstaddv4", "nexthopv4", "inif",
			"outif", "pkts", "bytes", "firstseen", "duration", "srcport", "dstport", "flags", "proto", "tos", "appid", "srcas", "dstas",
			"userid", "userdomain", "srcmac", "dstmac", "postureid", "spare", "url", "fwextcode", "fwevent", "meta", "srcadd", "dstadd",
			"nexthop" };

	/**
	 * Volatile because addFlows reads it without the class lock. It stays false after any failed
	 * start, so rows are dropped.
	 */
	public static volatile boolean keepRunning = false;
	public static Connection conn;
	public static String prepInsertStatement;

	static final MyVectorKinetica[] buffers = new MyVectorKinetica[4];
	static final Thread[] savers = new Thread[4];

	/** Applies changed settings: stops a running output and starts it again. */
	public static synchronized void configure() {
		// start returns at once while running, so without this stop the new URL or table would
		// never take effect.
		stop();
		start();
	}

	/**
	 * Connects and starts the four savers; nothing happens when already running or when the URL or
	 * table setting is missing.
	 */
	public static synchronized void start() {
		if (keepRunning) {
			return;
		}
		if (ROS.KINETICA_URL == null || ROS.KINETICA_URL.isEmpty() || ROS.KINETICA_TABLENAME == null || ROS.KINETICA_TABLENAME.isEmpty()) {
			log.warn("Kinetica url or table name not set");
			return;
		}
		StringBuilder sb = new StringBuilder("insert into " + ROS.KINETICA_TABLENAME + " (");
		StringBuilder q = new StringBuilder();
		for (int i = 0; i < COLUMNS.length; i++) {
			sb.append(i == 0 ? "" : ",").append(COLUMNS[i]);
			q.append(i == 0 ? "?" : ",?");
		}
		// With columns a,b this gives "insert into T (a,b) values (?,?)". Here it has 34
		// placeholders, one per COLUMNS entry, in the order the row values must come.
		prepInsertStatement = sb.append(") values (").append(q).append(")").toString();
		try {
			conn = DriverManager.getConnection(ROS.KINETICA_URL);
		} catch (SQLException e) {
			log.warn("Cannot connect to Kinetica: " + e.getMessage());
			// Left null so stop never closes a connection that was not opened; keepRunning is
			// still false.
			conn = null;
			return;
		}
		log.warn("Kinetica output to " + ROS.KINETICA_TABLENAME);
		// Set before the buffers exist. addFlows still drops rows for a slot until its buffer is
		// stored, because it tests the buffer for null.
		keepRunning = true;
		for (int i = 0; i < buffers.length; i++) {
			buffers[i] = new MyVectorKinetica(false);
			savers[i] = new Thread(new CKineticaSaveThread(buffers[i]));
			savers[i].setName("kineticaSave:" + i);
			savers[i].start();
		}
	}

	/** Stops the flow rows, lets the savers finish their batch and closes the connection. */
	public static synchronized void stop() {
		if (!keepRunning) {
			return;
		}
		ROS.KINETICA_CONFIGURED = false;
		keepRunning = false;
		for (int i = 0; i < savers.length; i++) {
			try {
				if (savers[i] != null) {
					// Waits at most 10 s per saver, so a stop can take up to 40 s.
					savers[i].join(10000);
				}
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
			savers[i] = null;
			// Once nulled, addFlows drops rows for this slot until the next start.
			buffers[i] = null;
		}
		try {
			if (conn != null) {
				conn.close();
			}
		} catch (SQLException e) {
			log.warn(e, e);
		}
		conn = null;
		log.warn("Kinetica output stopped");
	}

	/** Queues one 34-value row for the saver of this slot (0-3); dropped when not running. */
	public static void addFlows(int slot, Object[] row) {
		// Read once into a local, so a stop that nulls the slot between the test and the add
		// cannot cause a NullPointerException. A slot outside 0-3 throws
		// ArrayIndexOutOfBoundsException.
		MyVectorKinetica b = buffers[slot];
		if (b != null && keepRunning) {
			b.addLimited(row);
		}
	}
}
