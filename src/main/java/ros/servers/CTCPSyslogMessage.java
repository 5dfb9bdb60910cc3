/*
 * Carries one received syslog line, with its source address and port, from a TCP handler to a
 * parser.
 */
package ros.servers;

import java.math.BigInteger;

public class CTCPSyslogMessage
{

    BigInteger ip;
    String message;
    int srcport;

    public CTCPSyslogMessage(BigInteger ip, int srcport, String message)
    {
        this.ip = ip;
        this.srcport = srcport;
        this.message = message;
    }
}
