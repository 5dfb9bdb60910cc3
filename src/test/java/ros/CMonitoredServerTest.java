/*
 * Checks that CMonitoredServer turns a request to a monitored port and the server's reply into a
 * response time. The request registers the client under the port. The reply returns the difference
 * of the two start times, and only once.
 */
package ros;

import static org.junit.Assert.assertEquals;

import java.math.BigInteger;

import org.junit.Test;

import ros.servers.CFlowRecord;

public class CMonitoredServerTest {

	/**
	 * Builds a TCP record with flags 2 and spare -1; only the fields the server matching reads are
	 * set.
	 */
	private static CFlowRecord flow(BigInteger src, int srcport, BigInteger dst, int dstport, long start) {
		CFlowRecord f = new CFlowRecord();
		f.srcadd = src;
		f.srcport = srcport;
		f.dstadd = dst;
		f.dstport = dstport;
		f.starttime = start;
		f.flags = 2;
		f.proto = 6;
		f.spare = -1;
		return f;
	}

	@Test
	public void responseTimeGoesToSpare() {
		BigInteger server = BigInteger.valueOf(167772170L);
		BigInteger client = BigInteger.valueOf(-1062731519L);
		CMonitoredServer ms = new CMonitoredServer(server, null);
		ms.addPort(443);

		// the request keeps its spare, the response gets the delay since the request
		assertEquals(-1, ms.addDestRecord(BigInteger.ONE, flow(client, 40000, server, 443, 100000L)));
		assertEquals(1, ms.getPorts().get(443).clients.size());
		// 100042 - 100000 = 42 is returned as the response time.
		assertEquals(42, ms.addSourceRecord(BigInteger.ONE, flow(server, 443, client, 40000, 100042L)));
		// answered once; another client port or a port not monitored gives nothing
		assertEquals(-1, ms.addSourceRecord(BigInteger.ONE, flow(server, 443, client, 40000, 100050L)));
		// Port 80 was never added, so neither direction is matched.
		assertEquals(-1, ms.addDestRecord(BigInteger.ONE, flow(client, 40001, server, 80, 100000L)));
		assertEquals(-1, ms.addSourceRecord(BigInteger.ONE, flow(server, 80, client, 40001, 100007L)));
	}
}
