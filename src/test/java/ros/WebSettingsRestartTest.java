package ros;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * A server setting saved through the web ("Save Server Setting") is used again by the next start
 * on the same database, over the built-in default; an AWS connection saved through the web ("Add
 * AWS Setting") is loaded again by the next start.
 */
public class WebSettingsRestartTest {

	@Test
	public void savedSettingWinsOverDefaultAfterRestart() throws Exception {
		ROS first = CTestServer.start("rostest_websettings");
		CTestServer.http(first, "/", "userName=admin&userPass=admin&action=Save+Server+Setting&applicationName=Flows");
		assertEquals("Flows", first.runningargs.get("applicationName"));
		// The first server is stopped before the second one opens the same database.
		first.shutdown2(0);

		// The second server opens the same database name, so "Flows" can only come from what the
		// first server stored there. The built-in default would otherwise be used.
		ROS second = CTestServer.startOn("rostest_websettings");
		assertEquals("Flows", second.runningargs.get("applicationName"));
	}

	@Test
	public void savedAWSConnectionIsLoadedAtStart() throws Exception {
		// region "none" is no AWS region: the manager's poll fails before any call out
		ROS first = CTestServer.start("rostest_awsrestart");
		CTestServer.http(first, "/", "userName=admin&userPass=admin&action=Add+AWS+Setting&awsAccessName=acct&awsAccessKey=KEY1&awsAccessSecret=s&awsRegion=none");
		first.shutdown2(0);

		ROS second = CTestServer.startOn("rostest_awsrestart");
		// Connections are keyed by access key ("KEY1"), not by name; the cast is needed to reach
		// getName.
		assertEquals("acct", ((ros.aws.CAWSConnections) second.awsmanager.getConnections().get("KEY1")).getName());
	}
}
