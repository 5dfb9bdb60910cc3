/*
 * Runs one shared CDatabaseManager against a freshly created database. The tests check that the
 * schema loaded, that prepared statements write and read values with their SQL types, that user
 * events write audit rows, and that a flow row is saved through a per-period table. Rows from one
 * test stay in the database for the others, so each assertion filters on its own values.
 */
package ros;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Against PostgreSQL on 127.0.0.1 (user postgres): database rostest_db is dropped, then created and
 * filled with the schema by CDatabaseManager.
 */
public class CDatabaseManagerTest {

	static CDatabaseManager dm;

	@BeforeClass
	public static void setUp() throws Exception {
		// The drop runs from the postgres maintenance database because a database cannot be
		// dropped while this session is connected to it. "with (force)" ends other sessions, such
		// as ones left over from an earlier run.
		try (Connection c = DriverManager.getConnection("jdbc:postgresql://127.0.0.1:5432/postgres", "postgres", ""); Statement st = c.createStatement()) {
			st.execute("drop database if exists rostest_db with (force)");
		}
		ROS r = new ROS();
		r.runningargs.put("dbname", "rostest_db");
		dm = new CDatabaseManager(r);
	}

	@Test
	public void schemaAppliesToEmptyDatabase() {
		// More than 80 public tables is a rough sign that the whole schema ran. The modulus check
		// after it shows that the signed value -1062731519 gives the non-negative remainder 1, the
		// host part within the /24. Plain truncating remainder would give -255.
		assertTrue(dm.getLongFromDB("select count(*)::bigint from information_schema.tables where table_schema='public'", null, 0) > 80);
		// 192.168.1.1 as a signed 32-bit value: the /24 network is 192.168.1.0
		assertEquals(1L, dm.getLongFromDB("select modulus(-1062731519::numeric,256)::bigint", null, -1));
		// The schema creates an admin user whose password is "admin" and whose settings include
		// the Full Admin role.
		Vector<Object[]> v = dm.getVectorFromDBprepared("select salt,password,settings from users where email=?", new Object[] { "admin" });
		assertEquals(1, v.size());
		assertTrue(CPasswordHasher.checkSaltedPassword("admin", (String) v.get(0)[0], (String) v.get(0)[1]));
		assertTrue(((String) v.get(0)[2]).contains("Full Admin"));
	}

	@Test
	public void executePreparedReadsBack() {
		BigInteger ip = new BigInteger("3232235777");
		dm.executePrepared("insert into whitelist (address,mask,firstseen,username,reason) values (?,?,?,?,?)", new Object[] { ip, BigInteger.valueOf(-256), 1234L, "tester", "test" });
		Vector<Object[]> v = dm.getVectorFromDBprepared("select address,firstseen,username from whitelist where address=?", new Object[] { ip });
		assertEquals(1, v.size());
		// The address column reads back as BigDecimal, so it is numeric, while firstseen comes
		// back as a Long.
		assertEquals(ip, ((BigDecimal) v.get(0)[0]).toBigInteger());
		assertEquals(Long.valueOf(1234L), v.get(0)[1]);
		assertEquals("tester", v.get(0)[2]);
		// With parameters, getLongFromDB returns the first column of the matching row. -1 is
		// returned only when nothing matches.
		assertEquals(1234L, dm.getLongFromDB("select firstseen from whitelist where address=?", new Object[] { ip }, -1));
	}

	@Test
	public void addUserEventWritesAuditRow() {
		dm.addUserEvent(null, "127.0.0.9", "Settings, Users", "Add User", "[{\"email\":\"x\"}]");
		// The details JSON is stored as text, so a LIKE on "%email%" finds the row along with the
		// address, area and action.
		assertEquals(1L, dm.getLongFromDB("select count(*)::bigint from userevents where remoteaddr=? and area=? and action=? and details like ?",
				new Object[] { "127.0.0.9", "Settings, Users", "Add User", "%email%" }, 0));
	}

	@Test
	public void flowRecordCopiedIntoPeriodTable() throws Exception {
		long window = 3600000L;
		long start = System.currentTimeMillis();
		// Floors start to the hour, for example 10:37:12.345 becomes 10:00:00.000, so the table
		// name matches the period createTimedForensics creates.
		start -= start % window;
		dm.createTimedForensics(start, window, 0, 77, BigInteger.ONE, 5);
		// The name puts the last argument 5 before 77, although createTimedForensics receives 0,
		// 77, ..., 5.
		String table = "netflowrt_0_5_77_" + start + "_" + window;
		assertEquals(1L, dm.getLongFromDB("select count(*)::bigint from pg_class where relname=?", new Object[] { table }, 0));
		assertTrue(dm.netflowTables.containsKey(table));

		// 30 fields in the column order of netflow
		String row = "0\t3232235777\t0\t167772161\t167772162\t0\t1\t2\t10\t1500\t" + (start + 1000) + "\t5\t1234\t80\t0\t6\t0\t0\t0\t0\tuser\tdomain\t0\t0\t0\t0\t\t0\t0\t{}\n";
		// The row goes in as COPY text, tab-separated and newline-terminated. addLimited returns
		// true when the buffer accepted it.
		assertTrue(dm.getSavedTable(table, null, false, window).myvector.addLimited(row.getBytes()));

		// the COPY thread saves once allowedCacheAge has passed
		long deadline = System.currentTimeMillis() + 30000;
		// Polls every 200 ms for up to 30 s. The final assertions then fail rather than hang if
		// the COPY thread never saves.
		while (dm.getLongFromDB("select count(*)::bigint from " + table, null, 0) == 0 && System.currentTimeMillis() < deadline) {
			Thread.sleep(200);
		}
		// The saved row is also visible through netflowrt and netflowd_0_5_77, so both of these
		// include the period table. Device and bytes match the second and tenth fields of the row.
		assertEquals(1L, dm.getLongFromDB("select count(*)::bigint from netflowrt where device=3232235777 and bytes=1500", null, 0));
		assertEquals(1L, dm.getLongFromDB("select count(*)::bigint from netflowd_0_5_77", null, 0));
	}
}
