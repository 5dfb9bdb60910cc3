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

		ROS second = new ROS();
		second.runningargs.put("resourceLocation", "src/main/resourceLocation/");
		second.runningargs.put("httpport", "127.0.0.1:" + CTestServer.freePort());
		second.runningargs.put("httpsport", "" + CTestServer.freePort());
		second.runningargs.put("dbname", "rostest_websettings");
		second.start();
		assertEquals("Flows", second.runningargs.get("applicationName"));
	}
}
