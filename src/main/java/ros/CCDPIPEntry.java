/*
 * Holds one neighbour record learned over CDP: the peer's address as a BigInteger, its device id,
 * port and platform, and the local interface it was seen on. First- and last-seen times are kept
 * by the base class under the typeCCDP tag. The overrides map these fields onto the base class's
 * generic peer view, and getKey gives an identity that leaves out the times.
 */
package ros;

import java.math.BigInteger;

import org.apache.log4j.Logger;

public class CCDPIPEntry extends CLLDPEntryBase
{
    private final static Logger log = Logger.getLogger( "CCDPIPEntry" );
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

    /**
     * Full constructor; writes the new entry to the debug log through toString.
     */
    public CCDPIPEntry(long firstseen, long lastseen, BigInteger cdpCacheAddress, String localint, String cdpCacheDeviceId, String cdpCacheDevicePort, String cdpCachePlatform)
    {
        super(typeCCDP,firstseen,lastseen);
        this.cdpCacheAddress=cdpCacheAddress;
        this.cdpCacheDeviceId=cdpCacheDeviceId;
        this.cdpCacheDevicePort=cdpCacheDevicePort;
        this.cdpCachePlatform=cdpCachePlatform;
        this.localint=localint;

        log.debug(this);
    }

    /**
     * Single-sighting constructor: passes lastseen as both first and last seen, and unlike the
     * other constructor it writes no debug line.
     */
    public CCDPIPEntry(long lastseen, BigInteger cdpCacheAddress, String localint, String cdpCacheDeviceId, String cdpCacheDevicePort, String cdpCachePlatform)
    {
        super( typeCCDP, lastseen, lastseen );
        this.localint=localint;
        this.cdpCacheAddress=cdpCacheAddress;
        this.cdpCacheDeviceId=cdpCacheDeviceId;
        this.cdpCacheDevicePort=cdpCacheDevicePort;
        this.cdpCachePlatform=cdpCachePlatform;
    }


    @Override
    public String toString()
    {
        return "lldp cdpCacheAddress:" + cdpCacheAddress + " localint:" + localint + " cdpCacheDeviceId:" + cdpCacheDeviceId + " cdpCacheDevicePort:" + cdpCacheDevicePort + " cdpCachePlatform:" + cdpCachePlatform + " fs:" + CROSUtils.getDateLong(firstseen) + " ls:" + CROSUtils.getDateLong(lastseen);
    }

    @Override
    public String getKey()
    {
            // Joins the type and all five neighbour fields with colons but no times, so repeated
            // sightings of the same neighbour on the same local interface give equal keys.
            return type + ":" +  cdpCacheAddress + ":" + localint + ":" + cdpCacheDeviceId + ":" + cdpCacheDevicePort + ":" + cdpCachePlatform;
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
        // String concatenation turns a null interface into the text "null" rather than returning
        // null.
        return this.localint +""; //ensure we pass back string so theres no null/empty issue
    }

    @Override
    public String getRemoteinterface() {
        return cdpCacheDevicePort;
    }



}
