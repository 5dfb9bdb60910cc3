/*
 * A neighbour record whose peer is identified by a MAC address packed into a long, carrying the
 * peer's device ID, port, platform and the local interface, tagged as typeLDDP in CLLDPEntryBase.
 * Both constructors log the new entry through toString. getKey joins every field with colons, so
 * entries for the same peer on different local interfaces get different keys.
 */
package ros;

import org.apache.log4j.Logger;

public class CLLDPMACEntry  extends CLLDPEntryBase{	

	private static final Logger log=Logger.getLogger("CLLDPIPEntry");
	
	/**
	 * Peer MAC held as a long; getPeerAddress turns it back into MAC text with
	 * CROSUtils.longToMac.
	 */
	public long cdpCacheAddress; 
    public String localint;
	
	public String cdpCacheDeviceId; 
	public String cdpCacheDevicePort;
	public String cdpCachePlatform; 
	public long getCdpCacheAddress() {
		return cdpCacheAddress;
	}
	public String getCdpCacheDeviceId() {
		return cdpCacheDeviceId;
	}
	public String getCdpCacheDevicePort() {
		return cdpCacheDevicePort;
	}
	public String getPlatform() {
		return cdpCachePlatform;
	}
	public CLLDPMACEntry(long firstseen, long lastseen, long cdpCacheAddress,  String localint, String cdpCacheDeviceId, String cdpCacheDevicePort,
			String cdpCachePlatform) {
		super(typeLDDP, firstseen, lastseen);
		this.cdpCacheAddress = cdpCacheAddress;
		this.cdpCacheDeviceId = cdpCacheDeviceId;
		this.cdpCacheDevicePort = cdpCacheDevicePort;
		this.cdpCachePlatform = cdpCachePlatform;
		this.localint=localint;
		log.debug(this);
	}
	/**
	 * Used for a first sighting: firstseen and lastseen both get the same timestamp.
	 */
	public CLLDPMACEntry(long lastseen, long cdpCacheAddress,  String localint, String cdpCacheDeviceId, String cdpCacheDevicePort,
			String cdpCachePlatform) {
		super(typeLDDP, lastseen, lastseen);
		this.localint=localint;
		this.cdpCacheAddress = cdpCacheAddress;
		this.cdpCacheDeviceId = cdpCacheDeviceId;
		this.cdpCacheDevicePort = cdpCacheDevicePort;
		this.cdpCachePlatform = cdpCachePlatform;
		log.debug(this);
	}
	public String toString(){
		return "lldp cdpCacheAddress:"+cdpCacheAddress+" localint:"+localint+" cdpCacheDeviceId:"+cdpCacheDeviceId+" cdpCacheDevicePort:"+cdpCacheDevicePort+" cdpCachePlatform:"+cdpCachePlatform+" fs:"+CROSUtils.getDateLong(firstseen)+" ls:"+CROSUtils.getDateLong(lastseen);
	}
	 
	/**
	 * Key is type, address, local interface, device ID, port and platform joined by ':', for
	 * example "<type>:1:Gi0/1:sw1:Gi0/2:plat"; a change in any field, even the platform text,
	 * yields a new key.
	 */
	public String getKey(){
		return this.type+":"+this.cdpCacheAddress+":"+this.localint+":"+this.cdpCacheDeviceId+":"+this.cdpCacheDevicePort+":"+this.cdpCachePlatform;
	}
	
	@Override
	public String getPeerAddress() {
		return CROSUtils.longToMac(this.cdpCacheAddress);
	}
	@Override
	public String getPeerName() {
		return this.cdpCacheDeviceId;
	}
	@Override
	public String getLocalinterface() {
		 
		// Concatenating with "" returns the text "null" rather than a null reference when localint
		// is null.
		return this.localint+"";
	}
	@Override
	public String getRemoteinterface() {
		return this.cdpCacheDevicePort;
	}

}
