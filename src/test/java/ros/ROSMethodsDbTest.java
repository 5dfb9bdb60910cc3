/*
 * Recreates database rostest_rosmethods on the local PostgreSQL and builds a ROS on it by hand,
 * without the web server. It then calls the login and device-id methods directly. All tests share
 * that one ROS and database, so rows one test adds stay visible to the others.
 */
package ros;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.math.BigInteger;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * ROS methods against database rostest_rosmethods (recreated here): logins (the first user admin/admin, a
 * wrong password, an LDAP user while no LDAP server is set), the stored device id, traffic groups.
 */
public class ROSMethodsDbTest {

	static ROS ros;

	@BeforeClass
	public static void setUp() throws Exception {
		// Connects to the postgres database, because PostgreSQL cannot drop a database while
		// connected to it.
		try (Connection c = DriverManager.getConnection("jdbc:postgresql://127.0.0.1:5432/postgres", "postgres", "");
				Statement s = c.createStatement()) {
			s.execute("drop database if exists rostest_rosmethods");
			s.execute("create database rostest_rosmethods");
		}
		ros = new ROS();
		ros.runningargs.put("dbname", "rostest_rosmethods");
		// The new manager is not assigned here; the tests reach it afterwards as
		// ros.databaseManager.
		new CDatabaseManager(ros);
		ros.permissionsManager = new CPermissionsManager(ros);
		ROS.masterTrafficGroups = new CTrafficGroups();
	}

	@Test
	public void passwordLogin() {
		// The user name is matched without regard to case: Admin logs in as admin and is cached
		// under admin.
		CUser u = ros.getUser("Admin", "admin");
		assertNotNull(u);
		assertEquals("admin", u.getEmail());
		assertEquals(u, ros.userHash.get("admin"));
		assertNull(ros.getUser("admin", "wrong"));
		assertNull(ros.getUser("nobody", "admin"));
	}

	@Test
	public void ldapUserNeedsLdapServer() {
		// An account stored with password LDAP is refused while no LDAP server is set. Typing LDAP
		// itself as the password does not log in either.
		ros.databaseManager.addUser("corp\\bob", "bob", "LDAP", null, 2);
		assertNull(ros.getUser("corp\\bob", "LDAP"));
		assertNull(ros.getUser("corp\\bob", "anything"));
	}

	@Test
	public void knownDeviceKeepsItsId() {
		// Device 5 of customer 0 already has id 77 stored, so that id is returned. Device 6 has no
		// row and gets a different id.
		ros.databaseManager.executePrepared("insert into devices (customerid,uniquedeviceid,device,ip) values (?,?,?,?)", new Object[] { 0, 77, BigInteger.valueOf(5), "0.0.0.5" });
		assertEquals(77, ros.getUniqueDeviceID(0, BigInteger.valueOf(5)));
		int fresh = ros.getUniqueDeviceID(0, BigInteger.valueOf(6));
		assertTrue(fresh != 77);
	}
}
