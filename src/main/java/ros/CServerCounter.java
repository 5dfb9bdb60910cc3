package ros;

import java.math.BigInteger;
import java.util.HashMap;

/**
 * We are looking for "server ports" Ports that have many connections either in or out from a specific IP
 This class contains that info
 *
 */
public class CServerCounter {

    /**
     * @return the ip
     */
    public BigInteger getIp() {
        return ip;
    }

    /**
     * @return the srcports
     */
    public HashMap<Integer, CServerPortCounter> getSrcports() {
        return srcports;
    }

    /**
     * @return the dstports
     */
    public HashMap<Integer, CServerPortCounter> getDstports() {
        return dstports;
    }

    /**
     * @return the lastseen
     */
    public long getLastseen() {
        return lastseen;
    }
    final BigInteger ip;
    final HashMap<Integer, CServerPortCounter> srcports = new HashMap<>();
    final HashMap<Integer, CServerPortCounter> dstports = new HashMap<>();
    public long lastseen;

    CServerCounter(BigInteger ip) {
        this.ip = ip;
    }

    /**
     * Stores the counter for the port, replacing any existing one, and marks the IP as seen now.
     */
    void portAdd(boolean isSource, int port, CServerPortCounter spc, long now) {
        lastseen = now;
        if (isSource) {
            srcports.put(port, spc);
        } else {
            dstports.put(port, spc);
        }
    }

    /**
     * Kept as a no-op; calling it changes nothing.
     */
    void cleanServerPorts(boolean isSource, final int allowedFindServerPorts, final long now) {
    }

    /**
     * The port must have been added with portAdd first, or the map lookup yields null and update
     * throws.
     */
    void portUpdate(boolean isSource, int port, long now) {
        lastseen = now;
        if (isSource) {
            srcports.get(port).update(now);
        } else {
            dstports.get(port).update(now);
        }
    }

}
