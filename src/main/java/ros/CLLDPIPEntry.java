/*
 * Holds one neighbour learned with an address, local interface, remote device id, remote port and
 * platform, and both constructors tag it with the LLDP type code. The base-class accessors map
 * onto these fields, and the key joins the type and all five fields with colons, so entries that
 * differ in any field stay distinct.
 */
package ros;

import java.math.BigInteger;

import org.apache.log4j.Logger;

public class CLLDPIPEntry extends CLLDPEntryBase {

	private static final Logger log = Logger.getLogger("CLLDPIPEntry");

	public BigInteger cdpCacheAddress;
	public String cdpCacheDeviceId;
	public String cdpCacheDevicePort;
	public String cdpCachePlatform;
	public String localint;

	public BigInteger getCdpCacheAddress() {
		return cdpCacheAddress;
	}

	public String getCdpCacheDeviceId() {
		return cdpCacheDeviceId;
	}

	public String getCdpCacheDevicePort() {
		return cdpCacheDevicePort;
	}

	@Override
	public String getPlatform() {
		return cdpCachePlatform;
	}

	public CLLDPIPEntry(long firstseen, long lastseen, BigInteger cdpCacheAddress,
			String localint,
			String cdpCacheDeviceId, String cdpCacheDevicePort,
			String cdpCachePlatform) {
		// Keeps the given first and last seen times apart, unlike the other constructor, which
		// sets both to one timestamp.
		super(CLLDPEntryBase.typeLDDP, firstseen, lastseen);
		this.cdpCacheAddress = cdpCacheAddress;
		this.cdpCacheDeviceId = cdpCacheDeviceId;
		this.cdpCacheDevicePort = cdpCacheDevicePort;
		this.cdpCachePlatform = cdpCachePlatform;
		this.localint = localint;
		log.debug(this);
	}

	public CLLDPIPEntry(long timesptamp, BigInteger cdpCacheAddress,
			String localint,
			String cdpCacheDeviceId, String cdpCacheDevicePort,
			String cdpCachePlatform) {
		super(CLLDPEntryBase.typeLDDP, timesptamp, timesptamp);
		this.localint = localint;
		this.cdpCacheAddress = cdpCacheAddress;
		this.cdpCacheDeviceId = cdpCacheDeviceId;
		this.cdpCacheDevicePort = cdpCacheDevicePort;
		this.cdpCachePlatform = cdpCachePlatform;
		log.debug(this);
	}

	@Override
	public String toString() {
		return "lldp cdpCacheAddress:" + cdpCacheAddress + " localint:" + localint + " cdpCacheDeviceId:" + cdpCacheDeviceId
				+ " cdpCacheDevicePort:" + cdpCacheDevicePort + " cdpCachePlatform:" + cdpCachePlatform + " fs:"
				+ CROSUtils.getDateLong(firstseen) + " ls:" + CROSUtils.getDateLong(lastseen);
	}

	@Override
	public String getKey() {
		// Example: type 2, address 10 and interface eth0 start the key as "2:10:eth0:", followed
		// by device id, port and platform; a null field appears as the text null.
		return type + ":" + cdpCacheAddress + ":" + localint + ":" + cdpCacheDeviceId
				+ ":" + cdpCacheDevicePort + ":" + cdpCachePlatform;
	}

	@Override
	public String getPeerAddress() {
		return CROSUtils.inet_btoa(cdpCacheAddress);
	}

	@Override
	public String getPeerName() {
		return cdpCacheDeviceId;
	}

	@Override
	public String getLocalinterface() {
		// Appending an empty string turns a null interface into the text "null" instead of
		// returning null.
		return localint + "";
	}

	@Override
	public String getRemoteinterface() {
		return cdpCacheDevicePort;
	}
}
