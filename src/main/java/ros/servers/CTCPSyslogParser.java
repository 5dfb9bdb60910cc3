/*
 * Drains a double-buffered queue of TCP syslog lines on its own thread and hands each line to the
 * shared syslog processing. Handler threads add to buffer.current. The run loop sleeps 50 ms while
 * that list is empty; otherwise it toggles, reads the filled entries from buffer.processing with
 * one timestamp for the batch, and clears them. The loop ends once ROS.keepRunning is false.
 */
package ros.servers;

import org.apache.log4j.Logger;

import ros.ROS;

public class CTCPSyslogParser implements Runnable
{

    private static final Logger log = Logger.getLogger(CTCPSyslogParser.class.getSimpleName());

    public MyVectorTCPSyslog buffer = new MyVectorTCPSyslog(ROS.syslogParserBufferEntries);
    Thread thread;
    ROS ros;
    int threadid;
    long packets = 0;
    long ignored = 0;

    public long getIgnored()
    {
        return ignored;
    }

    CTCPSyslogParser(ROS ros, int threadid)
    {
        this.ros = ros;
        this.threadid = threadid;

    }

    @Override
    public void run()
    {
        thread = Thread.currentThread();
        thread.setName(threadid + " Server " + this);
        log.info(threadid + " Running" + this);
        int count = 0;
        while (ROS.keepRunning)
        {
            if (buffer.current.isEmpty())
            {
                try
                {
                    Thread.sleep(50);
                }
                catch (Exception e)
                {
                    log.warn(e, e.fillInStackTrace());
                }
                continue;
            }
            buffer.toggle();

            long n = System.currentTimeMillis();
            int processcount = buffer.processing.size();
            try
            {
                for (count = 0; count < processcount; count++)
                {
                    CTCPSyslogMessage temp = buffer.processing.get(count);
                    // Passes address 0 and a null raw buffer; the source IP travels as the
                    // BigInteger, and the text already carries the address prefix. Every message
                    // goes to ROS.customerData.
                    ROS.customerData.processSyslog(0, n, temp.ip, temp.srcport, null, temp.message);
                }
            }
            catch (Exception e)
            {
                log.warn(e, e.fillInStackTrace());
            }
            finally
            {
                // count is the number of messages processed before any failure. If the sixth
                // message throws, count is 5, the rest of the batch is cleared unprocessed, and
                // packets grows by 5.
                buffer.processing.clear();
                packets += count;
            }
        }
    }

    /**
     * @return the buffer
     */
    public MyVectorTCPSyslog getBuffer()
    {
        return buffer;
    }

    /**
     * @return the packets
     */
    public long getPackets()
    {
        return packets;
    }

}
