/*
 * Accepts raw TCP syslog payloads and only logs them at debug level. Nothing is stored or
 * forwarded, and the text form of processPacket is not supported.
 */
package ros.servers;

import org.apache.log4j.Logger;

import ros.CROSUtils;
import ros.ROS;

public class CServiceSyslogTCP extends CServiceTCP
{

    private static final Logger log = Logger.getLogger(CServiceSyslogTCP.class.getSimpleName());

    public CServiceSyslogTCP(ROS ros, String port, String type, String settings, int customer)
    {
        super(ros, port, type, settings, customer);
    }

    @Override
    public void processPacket(int address, int srcport, byte[] buffer, long currentSysTime)
    {
        packetcount++;
        // packets is the shared counter from CServiceTCP, so the logged value includes accepts and
        // lines counted elsewhere.
        log.debug("processing at:" + currentSysTime + " " + packets + " address:" + CROSUtils.inet_itoa(address));
        try
        {
            log.debug(new String(buffer));
        }
        catch (Exception e)
        {
            log.warn(e, e.fillInStackTrace());
        }
    }

    @Override
    public void processPacket(int address, int srcport, String message, long currentSysTime)
    {
        throw new UnsupportedOperationException("Not supported yet.");
    }

}
