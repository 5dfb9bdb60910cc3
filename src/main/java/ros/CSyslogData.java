/*
 * Holds one received syslog message, with its arrival time, sender address and port, raw bytes and
 * text, all set once by the constructor.
 */
package ros;

import java.math.BigInteger;

/**
 *
 * Holds syslog data for later processing
 */
public class CSyslogData {

    CSyslogData(long time, BigInteger srcIP, int srcport, byte[] buffer, String string) {
        this.time = time;
        this.srcIP = srcIP;
        this.srcport = srcport;
        this.buffer = buffer;
        this.string = string;
    }

    long time;
    BigInteger srcIP;
    int srcport;
    byte[] buffer;
    String string;
}
