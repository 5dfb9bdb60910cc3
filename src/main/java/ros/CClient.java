/*
 * Tracks one client seen talking to a server port through a device, and pairs flows by port number
 * to measure the gap between the two directions. addSrcFlow and addDstFlow share one map from port
 * to start time: the first call for a port stores the time and returns -1, and the next call for
 * that port removes it and returns the gap or -2. The map is pruned only when it grows past
 * allowedFlows.
 */
package ros;

import java.io.PrintWriter;
import java.math.BigInteger;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.log4j.Logger;
import org.json.JSONObject;

public class CClient
{
     int allowedFlows=20;

    public int getAllowedFlows() {
        return allowedFlows;
    }

    public BigInteger getIp() {
        return ip;
    }

    public long getLastSeen() {
        return lastSeen;
    }

    public int getServerPort() {
        return serverPort;
    }

    public BigInteger getServerip() {
        return serverip;
    }

    public BigInteger getDevip() {
        return devip;
    }

    public HashMap<Integer, Long> getFlows() {
        return flows;
    }

    private static final Logger log = Logger.getLogger( "CClient" );
    BigInteger ip;
    public long lastSeen = 0;
    public int serverPort;
    BigInteger serverip;
    BigInteger devip;


    @Override
    public String toString()
    {
        return "Serverip:" + CROSUtils.inet_btoa(serverip) + " devip:" + CROSUtils.inet_btoa(devip) + " client:" + CROSUtils.inet_btoa(ip) + " flows:" + flows.size() +" port:" + serverPort + " lastSeen:" + CROSUtils.getDateLong(lastSeen);
    }

    CClient( final BigInteger devip, final BigInteger serverip, final BigInteger ip, final int serverPort, final long time )
    {
       this.devip = devip;
        this.serverip = serverip;
        this.serverPort = serverPort;
        this.ip = ip;
        lastSeen=time;
    }
    HashMap<Integer, Long> flows = new HashMap<>();


    void processAPIGet(PrintWriter p, final JSONObject request, final CUser thisUser )
    {
        p.print("{");


        p.print("\"clientip\":\""+CROSUtils.inet_btoa(ip)+"\"");

        p.print("}");




    }

    /**
     * True only when the client was last seen strictly before cleanTime.
     */
    boolean tooOld(long cleanTime)
    {
        return lastSeen<cleanTime;
    }

    int addSrcFlow(long starttime, final int srcport)
    {
        if( flows.containsKey( srcport))
        {
            Long data=flows.get(srcport);
            flows.remove( srcport);
            // Gap is stored time minus new time, kept only from 1 to 999: stored 5000 and
            // starttime 4800 give 200, while stored 4800 and starttime 5000 give -2.
            if(data-starttime>0L && data-starttime<1000L)
                return (int) (data-starttime);
            else
                return -2;
        }
        else
        {
            flows.put(srcport,starttime);

            //clean list up to 60 seconds old

            cleanflows(starttime);



            return -1;

        }
    }

    int addDstFlow(long starttime, final int dstport)
    {
        if( flows.containsKey( dstport))
        {
            Long data=flows.get(dstport);
            flows.remove( dstport);
            // Mirror of addSrcFlow with the gap as new time minus stored time, so stored 5000 and
            // starttime 5300 give 300.
            if(starttime-data>0L && starttime-data<1000L)
                return (int) (starttime-data);
            else
                return -2;
        }
        else
        {
            flows.put(dstport,starttime);

            //clean list up to 60 seconds old

            cleanflows(starttime);

            return -1;

        }
    }

    private void cleanflows(long starttime) {
        long tooold=starttime-60000; //1 min
        // Pruning runs only above 20 entries; at or below that count, old entries stay whatever
        // their age.
        if(flows.size()>allowedFlows)
        {



            int cleaned=0;
            Iterator<Map.Entry<Integer, Long>> it = flows.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<Integer, Long> entry = it.next();
                if (entry.getValue() < tooold)
                {
                    it.remove();
                    cleaned++;
                }
            }

        }

    }
}
