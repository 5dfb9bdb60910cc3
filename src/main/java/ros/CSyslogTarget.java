/*
 * Holds one syslog destination parsed from a "host:port:facility:level" string and counts the
 * datagrams sent to it. Address and port belong to each instance. Facility and level are static,
 * so every target shares the values set by the last one parsed.
 */
package ros;

import java.net.InetAddress;
import java.net.UnknownHostException;

import org.apache.log4j.Logger;

public class CSyslogTarget {

    private final static Logger log = Logger.getLogger("CSyslogTarget");

    public InetAddress getAddress() {
        return address;
    }

    public int getPort() {
        return port;
    }

    public int getFacility() {
        return facility;
    }

    public int getLevel() {
        return level;
    }

    public long getSent() {
        return sent;
    }

    public String getAddressString() {
        return addressString;
    }
    public InetAddress address;
    public int port = 514;
    public static int facility = 23; // local7
    public static int level = 5; // notice
    public long sent = 0;
    public String addressString;

    /**
     * Missing trailing parts keep their defaults. An unknown host is logged and leaves address
     * null, with the later parts unparsed. A bad number throws NumberFormatException to the
     * caller.
     */
    CSyslogTarget(String target) {
        addressString = target;
        String[] parts = target.split(":");
        try {
            if ((parts.length) > 0) {
                address = InetAddress.getByName(parts[0]);
            }
            if ((parts.length) > 1) {
                port = Integer.parseInt(parts[1]);
            }
            if ((parts.length) > 2) {
                facility = Integer.parseInt(parts[2]);
            }
            if ((parts.length) > 3) {
                level = Integer.parseInt(parts[3]);
            }
        } catch (UnknownHostException ex) {
            log.warn(ex, ex.fillInStackTrace());
        }
        log.warn("Setting new " + this);
    }

    public String toString() {
        return addressString + ":" + (address == null ? "" : address.getHostAddress()) + ":" + port + ":" + facility + ":" + level + " sent:" + sent;
    }
}
