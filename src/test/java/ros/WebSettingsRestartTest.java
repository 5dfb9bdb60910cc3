package ros;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * A server setting saved through the web ("Save Server Setting") is used again by the next start
 * on the same database, over the built-in default.
 */
public class WebSettingsRestartTest {

	@Test
	public void savedSettingWinsOverDefaultAfterRestart() throws Exception {
		ROS first = CTestServer.start("rostest_websettings");
		CTestServer.http(first, "/", "userName=admin&userPass=admin&action=Save+Server+Setting&applicationName=Flows");
		assertEquals("Flows", first.runningargs.get("applicationName"));
		first.shutdown2(0);

		ROS second = CTestServer.startOn("rostest_websettings");
		assertEquals("Flows", second.runningargs.get("applicationName"));
	}
}
