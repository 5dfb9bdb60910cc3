/*
 * Forwards each UDP syslog datagram to the customer's syslog processing. The sender address is
 * passed both as an int and as a BigInteger, along with a text line made of the sender's dotted
 * address, a colon and the payload.
 */
package ros.servers;

import java.math.BigInteger;

import org.apache.log4j.Logger;

import ros.CROSUtils;
import ros.ROS;

public class CServiceSyslog extends CServerUDP
{

    private static final Logger log = Logger.getLogger(CServiceSyslog.class.getSimpleName());

    public CServiceSyslog(ROS ros, String port, String type, String settings, int customer)
    {
        super(ros, port, type, settings, customer);
    }
    long last = System.currentTimeMillis();

    @Override
    public void processPacket(int address, int srcport, byte[] buffer, long currentSysTime)
    {
        packetcount++;
        // The timestamp is the clock at processing time, not the currentSysTime argument.
        customerData.processSyslog(address, System.currentTimeMillis(), BigInteger.valueOf(address),
                srcport, buffer, CROSUtils.inet_btoa(BigInteger.valueOf(address)) + ":" + new String(buffer, 0, buffer.length));
    }

}
