/*
 * Starts an in-memory LDAP directory on loopback and a test server, then checks the login paths
 * that do not use the local password. For LDAP it covers group and per-user access, nested groups,
 * and the order of StartTLS and bind, which it reads from the directory's access log. It also
 * checks cluster one-time passwords on /rest/ and HTTP Basic on a page. Tests change the server's
 * settings through admin form posts and judge a login by the text of the returned page. The
 * directory and server are shared by all tests, so the StartTLS test restores the plain LDAP
 * settings when it finishes.
 */
package ros;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Handler;
import java.util.logging.LogRecord;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;

/**
 * Login back-ends other than the local password, through a started server: LDAP (a directory on
 * loopback), the cluster one-time password on /rest/, and HTTP Basic on a page.
 */
public class LoginBackendsTest {

	static ROS ros;
	static InMemoryDirectoryServer ldap;
	static final String BASE = "dc=example,dc=com";
	/** The directory's access log, one line a request or result. */
	static final List<String> requests = new CopyOnWriteArrayList<>();

	@BeforeClass
	public static void start() throws Exception {
		ldap = startDirectory();
		ros = CTestServer.start("rostest_loginbackends");
	}

	/** A directory on loopback: users with memberOf, groups with member; carol is in subteam, itself in allstaff. */
	static InMemoryDirectoryServer startDirectory() throws Exception {
		InMemoryDirectoryServerConfig cfg = new InMemoryDirectoryServerConfig(BASE);
		// Port 0 lets the system pick a free port; ldapSettings later reads it back with
		// getListenPort.
		cfg.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", InetAddress.getLoopbackAddress(), 0, null));
		cfg.setSchema(null); // memberOf kept on the user entries, as a directory with that overlay gives it
		cfg.setAccessLogHandler(new Handler() {
			public void publish(LogRecord r) {
				requests.add(r.getMessage());
			}

			public void flush() {
			}

			public void close() {
			}
		});
		InMemoryDirectoryServer d = new InMemoryDirectoryServer(cfg);
		// Parents are listed before their children, because an entry can only be added under an
		// entry that already exists.
		d.addEntries(entry(BASE, "objectClass: domain"), entry("ou=people," + BASE, "objectClass: organizationalUnit"),
				entry("ou=groups," + BASE, "objectClass: organizationalUnit"),
				user("svc", "svcpw", null), user("alice", "alicepw", "analysts"), user("bob", "bobpw", "others"), user("carol", "carolpw", "subteam"),
				group("analysts", "uid=alice,ou=people," + BASE), group("others", "uid=bob,ou=people," + BASE),
				group("subteam", "uid=carol,ou=people," + BASE), group("allstaff", "cn=subteam,ou=groups," + BASE));
		d.startListening();
		return d;
	}

	/** The "Save Ldap Settings" form for that directory, without a domain (the user DN is looked up). */
	static String[] ldapSettings(InMemoryDirectoryServer d) {
		// Alternating form names and values. The last element is the LDAPTLS value, which the
		// StartTLS test replaces through tls.length - 1.
		return new String[] { "action", "Save Ldap Settings", "ldapServer", "ldap://127.0.0.1:" + d.getListenPort(), "ldapUser", "uid=svc,ou=people," + BASE, "ldapDomain", "",
				"ldapPassword", "svcpw", "LDAPUserGroupMemberField", "memberOf", "LDAPUserSearchFilter", "(uid=$USERID)", "LDAPGroupField", "cn",
				"LDAPGroupSearch", "(objectClass=groupOfNames)", "LDAPGroupSearchFilter", "(&(objectClass=groupOfNames)(cn=*$FILTER*))", "LDAPUserDN", "ou=people," + BASE,
				"LDAPUserDNField", "entryDN", "LDAPGroupDN", "ou=groups," + BASE, "LDAPTLS", "false" };
	}

	/**
	 * Retries the login every 100 ms for up to 10 seconds. The final call gives the result, so a
	 * success at the deadline still counts.
	 */
	static boolean waitLogin(ROS r, String user, String pass) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		while (!loggedIn(r, user, pass) && System.currentTimeMillis() < end) {
			Thread.sleep(100);
		}
		return loggedIn(r, user, pass);
	}

	@AfterClass
	public static void stop() {
		// Shuts the directory down and closes its open connections.
		ldap.shutDown(true);
	}

	static com.unboundid.ldap.sdk.Entry entry(String dn, String... lines) throws Exception {
		// Builds LDIF lines with the dn line first, followed by the given attribute lines.
		String[] l = new String[lines.length + 1];
		l[0] = "dn: " + dn;
		System.arraycopy(lines, 0, l, 1, lines.length);
		return new com.unboundid.ldap.sdk.Entry(l);
	}

	static com.unboundid.ldap.sdk.Entry user(String uid, String pw, String group) throws Exception {
		String dn = "uid=" + uid + ",ou=people," + BASE;
		// Adds a memberOf line only when a group is given, so svc belongs to no group.
		return group == null ? entry(dn, "objectClass: inetOrgPerson", "uid: " + uid, "cn: " + uid, "sn: " + uid, "userPassword: " + pw)
				: entry(dn, "objectClass: inetOrgPerson", "uid: " + uid, "cn: " + uid, "sn: " + uid, "userPassword: " + pw, "memberOf: cn=" + group + ",ou=groups," + BASE);
	}

	static com.unboundid.ldap.sdk.Entry group(String cn, String member) throws Exception {
		return entry("cn=" + cn + ",ou=groups," + BASE, "objectClass: groupOfNames", "cn: " + cn, "member: " + member);
	}

	static String form(String... kv) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < kv.length; i += 2) {
			// Both names and values are URL-encoded, and pairs are joined with & with none in
			// front.
			sb.append(sb.length() == 0 ? "" : "&").append(URLEncoder.encode(kv[i], StandardCharsets.UTF_8)).append('=').append(URLEncoder.encode(kv[i + 1], StandardCharsets.UTF_8));
		}
		return sb.toString();
	}

	static String admin(ROS r, String... kv) throws Exception {
		// Puts the admin credentials before the given pairs, so every settings post runs as admin.
		return CTestServer.http(r, "/", form("userName", "admin", "userPass", "admin") + "&" + form(kv));
	}

	static String admin(String... kv) throws Exception {
		return admin(ros, kv);
	}

	static boolean loggedIn(ROS r, String user, String pass) throws Exception {
		// A login counts as successful only when the returned page contains "Logged in as".
		return CTestServer.http(r, "/", form("userName", user, "userPass", pass)).contains("Logged in as");
	}

	static boolean loggedIn(String user, String pass) throws Exception {
		return loggedIn(ros, user, pass);
	}

	@Test
	public void ldapSettingsGroupsUsersAndLogin() throws Exception {
		admin(ldapSettings(ldap));
		// Saving the settings runs a test against the directory, and the directory's groups then
		// become available.
		assertTrue(ros.ldapServer.isTestGood());
		assertTrue(ros.ldapServer.getAdGroups().contains("analysts"));

		admin("action", "Add LDAP Group", "ldapgroup", "analysts", "permissions", "Normal User");
		assertTrue(loggedIn("alice", "alicepw"));
		assertFalse(loggedIn("alice", "wrong"));
		assertFalse(loggedIn("bob", "bobpw")); // in no configured group
		// An unknown user is refused.
		assertFalse(loggedIn("nobody", "x"));

		// a user added by name logs in without a group, with the directory's password
		admin("action", "Add LDAP User", "userdomain", "example", "userid", "bob");
		assertTrue(loggedIn("example\\bob", "bobpw"));
		assertFalse(loggedIn("example\\bob", "wrong"));

		// carol is in subteam, a member of the nested group allstaff (read in the background)
		String allstaff = "cn=allstaff,ou=groups," + BASE;
		// Before the nested group is configured, carol's direct group (subteam) grants nothing.
		assertFalse(loggedIn("carol", "carolpw"));
		admin("action", "Add LDAP Nested Group", "ldapgroup", allstaff);
		admin("action", "Add LDAP Group", "ldapgroup", allstaff, "permissions", "Normal User");
		// Waits for the login to succeed, because the nested membership is read in the background.
		assertTrue(waitLogin(ros, "carol", "carolpw"));
	}

	@Test
	public void startTlsComesBeforeTheBind() throws Exception {
		String[] tls = ldapSettings(ldap);
		tls[tls.length - 1] = "true";
		// Clears the log so that only requests from this settings save are checked.
		requests.clear();
		try {
			admin(tls);
			// this directory has no StartTLS: the settings test asks for it first, so the service password is never sent
			assertFalse(ros.ldapServer.isTestGood());
			// Gets the connection numbers that carried the StartTLS extended request (OID
			// 1.3.6.1.4.1.1466.20037), using the conn= value in each log line.
			List<String> tlsConns = requests.stream().filter(l -> l.contains("requestOID=\"1.3.6.1.4.1.1466.20037\"")).map(l -> l.replaceAll(".* conn=(\\d+) .*", "$1")).toList();
			assertFalse(tlsConns.isEmpty());
			// No logged operation naming the service account's DN may share a connection with
			// those StartTLS requests.
			assertFalse(requests.stream().anyMatch(l -> l.contains("dn=\"uid=svc") && tlsConns.contains(l.replaceAll(".* conn=(\\d+) .*", "$1"))));
		} finally {
			// Restores the plain settings, so tests that run later find a working LDAP
			// configuration.
			admin(ldapSettings(ldap));
		}
	}

	@Test
	public void clusterOneTimePasswordOnRest() throws Exception {
		String secret = ros.clusterManager.clusterInfo.getString("Shared Secret");
		// this server as its own cluster peer: the peer code signs the OTP for the address it is seen from
		admin("action", "Add New Cluster Server", "serverurl", "http://127.0.0.1:" + CTestServer.httpPort(ros), "myip", "127.0.0.1", "adminuser", "admin",
				"standarduser", "admin", "sharedsecret", secret);
		// Takes the last entry of remoteservers as the peer that was just added.
		CClusterServer peer = ros.clusterManager.remoteservers.lastEntry().getValue();
		JSONObject r = peer.getAdminStatus();
		assertEquals("success", r.getString("returnCode"));
		assertEquals("admin", r.getJSONObject("user").getString("userid"));

		String req = "&jsonRequest=" + URLEncoder.encode("{\"type\":\"user\"}", StandardCharsets.UTF_8);
		// An arbitrary OTP is refused, and the REST answer reports notLoggedIn.
		assertTrue(CTestServer.http(ros, "/rest/", form("otpUser", "admin", "otp", "0123abcd") + req).contains("notLoggedIn"));
		// signed for another address
		String otherIp = CROSUtils.getShaTimed(secret.toLowerCase(), "admin", "10.1.2.3");
		assertTrue(CTestServer.http(ros, "/rest/", form("otpUser", "admin", "otp", otherIp) + req).contains("notLoggedIn"));
	}

	static String basicGet(String user, String pass) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + CTestServer.httpPort(ros) + "/").openConnection();
		// Sends the credentials as an HTTP Basic header only, with no login form fields.
		c.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString((user + ":" + pass).getBytes(StandardCharsets.UTF_8)));
		return new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
	}

	@Test
	public void httpBasicLoginOnPage() throws Exception {
		assertTrue(basicGet("admin", "admin").contains("Logged in as <b>admin</b>"));
		// A wrong password returns the login form, which contains the userPass field, and not a
		// logged-in page.
		assertTrue(basicGet("admin", "wrong").contains("name=\"userPass\""));
	}
}
