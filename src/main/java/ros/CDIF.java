/*
 * Pairs a device address with an interface index and precomputes a string key, for example 10_3
 * for device 10 and index 3.
 */
package ros;

import java.math.BigInteger;

class CDIF {
    public BigInteger device;
    public int ifindex;
    public String key;
    public CDIF(BigInteger device,int ifindex) {
        this.device=device;
        this.ifindex=ifindex;
        key=device+"_"+ifindex;
    }

    public BigInteger getDevice() {
        return device;
    }

    public int getIfindex() {
        return ifindex;
    }
    
}
