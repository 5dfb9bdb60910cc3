/*
 * Holds one whitelist rule, an address with a mask, which tests devices against the rule, counts
 * matches and writes itself to the whitelist table.
 */
package ros;

import java.math.BigInteger;

import org.apache.log4j.Logger;

public class CWhiteList {

    private static final Logger log = Logger.getLogger("CWhiteList");

    public BigInteger getAddress() {
        return address;
    }

    public boolean deviceonlycheck = false;
    public BigInteger address;
    public BigInteger mask;
    public String username;
    public String reason;
    public long entered;
    public long hits;

    public String getUsername() {
        return username;
    }

    public String getReason() {
        return reason;
    }

    public long getEntered() {
        return entered;
    }

    public BigInteger getMask() {
        return mask;
    }

    public long getHits() {
        return hits;
    }

    public boolean match(CDevice device, BigInteger checker) {
        if (deviceonlycheck) {
            if (device.ip.compareTo(address) == 0) {
                hits++;
                return true;
            }
        } else if (checker.and(mask).compareTo(address) == 0) {
            hits++;
            return true;
        }
        return false;
    }

    @Override
    public String toString() {
        return CROSUtils.inet_btoa(address) + " mask:" + CROSUtils.inet_btoa(mask) + " hits:" + hits;
    }

    public CWhiteList(BigInteger address, BigInteger mask, String username, String reason, long entered) {
        // A zero mask switches the entry to exact comparison of the device ip.
        this.deviceonlycheck = mask.equals(BigInteger.ZERO);
        this.address = address;
        this.username = username;
        this.reason = reason;
        this.entered = entered;
        this.mask = mask;
        log.debug("CWhiteList:" + address + " (" + CROSUtils.inet_btoa(address) + ") " + mask);
    }

    /**
     * Inserts a row when none exists for this address, otherwise updates that row; hits is not
     * stored.
     */
    public void save(ROS ros) {
        if (ros.databaseManager.getLongFromDB("select count(*)::bigint from whitelist where address=?", new Object[]{address}, 0L) == 0) {
            ros.databaseManager.executePrepared("insert into whitelist (address,mask,firstseen,username,reason) values (?,?,?,?,?)", new Object[]{address, mask, entered, username, reason});
        } else {
            ros.databaseManager.executePrepared("update whitelist set firstseen=?, username=? , mask=? , reason=?   where address=?", new Object[]{entered, username, mask, reason, address});
        }

    }

    void hit() {
        hits++;
    }
}
