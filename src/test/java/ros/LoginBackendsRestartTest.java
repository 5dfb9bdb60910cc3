package ros;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;

/**
 * The LDAP settings and nested groups saved through the web are used again by the next start on
 * the same database: a user of a nested group logs in after the restart.
 */
public class LoginBackendsRestartTest {

	@Test
	public void ldapSettingsAndNestedGroupsAfterRestart() throws Exception {
		InMemoryDirectoryServer ldap = LoginBackendsTest.startDirectory();
		try {
			ROS first = CTestServer.start("rostest_loginrestart");
			String allstaff = "cn=allstaff,ou=groups," + LoginBackendsTest.BASE;
			LoginBackendsTest.admin(first, LoginBackendsTest.ldapSettings(ldap));
			LoginBackendsTest.admin(first, "action", "Add LDAP Nested Group", "ldapgroup", allstaff);
			LoginBackendsTest.admin(first, "action", "Add LDAP Group", "ldapgroup", allstaff, "permissions", "Normal User");
			assertTrue(LoginBackendsTest.waitLogin(first, "carol", "carolpw"));
			// The first server is shut down before the second starts, so only one server runs on
			// the database.
			first.shutdown2(0);

			// nestedGroupMembers is static, so the first server's members would still be there for
			// the second; clearing it means carol can only log in if the second start rebuilds the
			// members from the saved settings.
			ROS.nestedGroupMembers.clear(); // as in a new JVM
			ROS second = CTestServer.startOn("rostest_loginrestart");
			assertTrue(LoginBackendsTest.waitLogin(second, "carol", "carolpw"));
		} finally {
			ldap.shutDown(true);
		}
	}
}
