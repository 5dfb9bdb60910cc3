/*
 * Checks the CROSUtils helpers: addresses as signed BigIntegers and their text forms, request
 * parameter lookups with defaults, flooring times to windows, big-endian byte reads, MAC address
 * text and protocol names.
 */
package ros;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.math.BigInteger;
import java.util.Hashtable;

import org.junit.Test;

public class CROSUtilsTest {

	private static BigInteger signed(int... bytes) {
		byte[] b = new byte[bytes.length];
		for (int i = 0; i < bytes.length; i++)
			b[i] = (byte) bytes[i];
		return new BigInteger(b);
	}

	@Test
	public void addressesAreSignedAndRoundTrip() {
		// as the packet decoders build them: new BigInteger(bytes)
		BigInteger v4 = signed(192, 168, 1, 1);
		assertEquals(BigInteger.valueOf(-1062731519), v4);
		assertEquals(v4, CROSUtils.inet_atob("192.168.1.1"));
		assertEquals("192.168.1.1", CROSUtils.inet_btoa(v4));

		// Includes edge values: zero, -1, Integer.MIN_VALUE, and negative and positive 16-byte
		// addresses. Each must survive inet_btoa followed by inet_atob.
		BigInteger[] values = { v4, BigInteger.ZERO, BigInteger.valueOf(-1), BigInteger.valueOf(Integer.MIN_VALUE),
				BigInteger.valueOf(167772161), // 10.0.0.1
				signed(0xfe, 0x80, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1), // fe80::1, negative
				signed(0x20, 0x01, 0x0d, 0xb8, 0, 0, 0, 0, 0, 0, 0xff, 0, 0, 0x42, 0x83, 0x29),
				signed(0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0xff, 0xff, 0xc0, 0xa8, 1, 1) }; // ::ffff:192.168.1.1
		for (BigInteger x : values)
			assertEquals(x, CROSUtils.inet_atob(CROSUtils.inet_btoa(x)));

		// Compressed IPv6 text parses to the same negative 16-byte value the decoders build.
		assertEquals(signed(0xfe, 0x80, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1), CROSUtils.inet_atob("fe80::1"));
		// Zero-compressed and full forms give equal values, as do a dotted IPv4 tail and its hex
		// form.
		assertEquals(CROSUtils.inet_atob("2001:db8:0:0:0:ff00:42:8329"), CROSUtils.inet_atob("2001:db8::ff00:42:8329"));
		assertEquals(CROSUtils.inet_atob("::ffff:c0a8:101"), CROSUtils.inet_atob("::ffff:192.168.1.1"));

		// never null, never throws; no address is -1, as the callers test; decimal text is the BigInteger itself
		assertEquals(BigInteger.valueOf(-1), CROSUtils.inet_atob(""));
		assertEquals(BigInteger.valueOf(-1), CROSUtils.inet_atob(null));
		assertEquals(BigInteger.valueOf(-1), CROSUtils.inet_atob("not an address"));
		assertEquals(BigInteger.valueOf(-1), CROSUtils.inet_atob("-1"));
		assertEquals(new BigInteger("3232235777"), CROSUtils.inet_atob("3232235777"));
		assertFalse(CROSUtils.isIP("3232235777"));
		assertTrue(CROSUtils.isIP("::1") && CROSUtils.isIP("10.1.2.3"));

		// All ones as an int is -1; the dotted text survives inet_atoi and inet_itoa.
		assertEquals(-1, CROSUtils.inet_atoi("255.255.255.255"));
		assertEquals("172.21.21.253", CROSUtils.inet_itoa(CROSUtils.inet_atoi("172.21.21.253")));

		BigInteger[] r = CROSUtils.getIPRange(new String[] { "192.168.7.9", "16" });
		assertEquals(CROSUtils.inet_atob("192.168.0.0"), r[0]);
		assertEquals(CROSUtils.inet_atob("192.168.255.255"), r[1]);
		assertEquals(CROSUtils.inet_atob("10.255.255.255"), CROSUtils.inet_atob("10.0.0.0").or(CROSUtils.invertBigInteger(CROSUtils.inet_atob("255.0.0.0"))));
	}

	@Test
	public void parameterLookups() {
		// The values mix String arrays, a plain String and an Integer, so each lookup must handle
		// every kind.
		Hashtable<String, Object> p = new Hashtable<String, Object>();
		p.put("multi", new String[] { "a", "b" });
		p.put("empty", new String[] { "" });
		p.put("plain", "x");
		p.put("alertExit", 1);
		p.put("num", new String[] { "42" });
		p.put("bad", new String[] { "4x2" });

		// The default is used only when the key is absent. An empty value stays "", an array gives
		// its first element, and an Integer gives its text.
		assertEquals("dflt", CROSUtils.getParamValue(p, "absent", "dflt"));
		assertEquals("", CROSUtils.getParamValue(p, "empty", "dflt"));
		assertEquals("a", CROSUtils.getParamValue(p, "multi", ""));
		assertEquals("x", CROSUtils.getParamValue(p, "plain", ""));
		assertEquals("1", CROSUtils.getParamValue(p, "alertExit", ""));
		// getParamValues joins all the elements with commas.
		assertEquals("a,b", CROSUtils.getParamValues(p, "multi", ""));
		assertArrayEquals(new String[] { "a", "b" }, CROSUtils.getParams(p, "multi"));

		// Unparsable, empty or absent values give the default, for example 7.
		assertEquals(1, CROSUtils.getParamValueInt(p, "alertExit", 0));
		assertEquals(42, CROSUtils.getParamValueInt(p, "num", 0));
		assertEquals(7, CROSUtils.getParamValueInt(p, "bad", 7));
		assertEquals(7, CROSUtils.getParamValueInt(p, "empty", 7));
		assertEquals(7, CROSUtils.getParamValueInt(p, "absent", 7));
		assertEquals(42L, CROSUtils.getParamValueLong(p, "num", 0));
		assertEquals(9L, CROSUtils.getParamValueLong(p, "bad", 9));
		assertEquals(9L, CROSUtils.getParamValueLongTime(p, "bad", 9));

		// selector text reads back to the same time
		long t = 1700000000000L;
		// Text from getDateForSelector parses back to the same milliseconds, and plain millisecond
		// text is accepted too.
		p.put("starttime", new String[] { CROSUtils.getDateForSelector(t) });
		assertEquals(t, CROSUtils.getParamValueLongTime(p, "starttime", 0));
		p.put("endtime", new String[] { "" + t });
		assertEquals(t, CROSUtils.getParamValueLongTime(p, "endtime", 0));
	}

	@Test
	public void modTimeFloorsToTheWindow() {
		// Each time is floored to the window start: 125000 with 60000 gives 120000, a time already
		// on a boundary is unchanged, and the last millisecond of the second hour floors to
		// 3600000.
		assertEquals(120000L, CROSUtils.getModTime(125000L, 60000L));
		assertEquals(120000L, CROSUtils.getModTime(120000L, 60000));
		assertEquals(3600000L, CROSUtils.getModTime(3600000L + 3599999L, 3600000L));
	}

	@Test
	public void bigEndianReads() {
		byte[] b = { 0x01, 0x02, (byte) 0xff, (byte) 0xfe, (byte) 0x80, 0, 0, 1 };
		// Bytes are read big-endian: 01 02 gives 258, and ff fe is 65534 unsigned or -2 as a
		// short. toUInt returns the unsigned value in a long, while toInt keeps the sign.
		assertEquals(258, CROSUtils.toUShort(b, 0));
		assertEquals(65534, CROSUtils.toUShort(b, 2));
		assertEquals(0x0102fffeL, CROSUtils.toUInt(b, 0));
		assertEquals(0xfffe8000L, CROSUtils.toUInt(b, 2));
		assertEquals(0xfffe8000, CROSUtils.toInt(b, 2));
		assertEquals(255, CROSUtils.unsignedByteToInt((byte) 0xff));
		assertEquals(-2, CROSUtils.toShort(b, 2));
		// The three-argument toLong reads the given number of bytes (6 here). The two-argument
		// form reads 8, and longToByte reverses it, negative values included.
		assertEquals(0x0102fffe8000L, CROSUtils.toLong(b, 0, 6));
		long v = -1234567890123L;
		assertEquals(v, CROSUtils.toLong(CROSUtils.longToByte(v), 0));
		assertEquals(0x0102fffe80000001L, CROSUtils.toLong(b, 0));
	}

	@Test
	public void macConversions() {
		// Colon or dash separators and either case are accepted; longToMac writes lowercase with
		// colons, and text that is not a MAC gives 0.
		assertEquals(0x001a2b3c4d5eL, CROSUtils.macToLong("00:1A:2b:3c:4d:5e"));
		assertEquals(0x001a2b3c4d5eL, CROSUtils.macToLong("00-1a-2b-3c-4d-5e"));
		assertEquals("00:1a:2b:3c:4d:5e", CROSUtils.longToMac(0x001a2b3c4d5eL));
		assertEquals(0L, CROSUtils.macToLong("not a mac"));
		assertTrue(CROSUtils.isMACAddress("00:1a:2b:3c:4d:5e"));
		assertFalse(CROSUtils.isMACAddress("192.168.1.1"));
	}

	@Test
	public void protocolNames() {
		// An unknown protocol number comes back as its decimal text. getProtocolNumber ignores
		// case and returns -1 for an unknown name.
		assertEquals("TCP", CROSUtils.getProtocolName(6));
		assertEquals("UDP", CROSUtils.getProtocolName(17));
		assertEquals("ICMP", CROSUtils.getProtocolName(1));
		assertEquals("250", CROSUtils.getProtocolName(250));
		assertEquals(6, CROSUtils.getProtocolNumber("tcp"));
		assertEquals(-1, CROSUtils.getProtocolNumber("bogus"));
		assertEquals(Integer.valueOf(47), CROSUtils.protocolNumbers.get("GRE"));
		// Protocol and port are packed as proto*65536+port, so 6*65536+80 reads as TCP/80 and
		// 17*65536+53 splits to {17, 53}.
		assertEquals("TCP/80", CROSUtils.getProtocolPortString(6 * 65536 + 80));
		assertArrayEquals(new int[] { 17, 53 }, CROSUtils.getProtocolPortInts(17 * 65536 + 53));
		// 18 = 16 + 2 sets the ACK and SYN bits, and SYN is listed first.
		assertEquals("SYN,ACK", CROSUtils.getTCPFlags(18));
	}
}
