/*
 * Holds an interface address and its mask, both as BigInteger, plus a lastseen time; the
 * constructor sets them and getters read them.
 */
package ros;

import java.math.BigInteger;

public class CInterfaceIP {
    BigInteger ip;
    BigInteger mask;
    long lastseen;
    public long getLastseen() {
        return lastseen;
    }
    public BigInteger getIp() {
        return ip;
    }
    public BigInteger getMask() {
        return mask;
    }
    public CInterfaceIP(BigInteger ip, BigInteger mask,long lastseen) {
        this.ip = ip;
        this.mask = mask;
        this.lastseen =lastseen;
    }
}
