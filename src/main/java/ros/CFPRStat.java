/*
 * Tracks one monitored application's integer samples within a single time window (count, sum,
 * minimum, maximum), keyed by server IP, port and device IP, and renders them as JSON with the
 * average.
 */
package ros;

import org.json.JSONObject;

public class CFPRStat {

    
    public String getKey() {
        return key;
    }

    public int getCount() {
        return count;
    }

    public long getTotal() {
        return total;
    }

    public long getTime() {
        return time;
    }

    public long getMax() {
        return max;
    }
    
    public String key="";
    
     int count=0;
     long total=0;
     int max=0;
     int min=0;
     int clients=0;
     long flows=0;
     
    CMonitoredApplication app; 
    public long time;
    public CFPRStat(long t,CMonitoredApplication a) {
        app=a;
        time=t;
        // The key joins the server address, the application port and the device IP with
        // underscores.
        key=app.monitoredServer.getIpAddressH()+"_"+app.port+"_"+app.monitoredServer.device.getIP();
    }

    JSONObject toJSON() {
        return new JSONObject().put("time", time).put("count", count).put("max", max).put("min", min).put("avg", avg()).put("key",key).put("device",app.monitoredServer.device.getIP()).put("port",app.port).put("server",app.monitoredServer.getIpAddressH()).put("clients",clients).put("flows",flows);
    }
    public void update(long time2, int fpr) {
        // A sample for the same time adds to the window; a new time, or an empty window, starts
        // over. E.g. update(10,5) on an empty stat gives max=min=5 and count 1; update(10,3) gives
        // min 3, total 8, count 2; update(20,7) resets to 7.
        if (time==time2 && count>0) {
            if (fpr>max) {
                max=fpr;
            } else if (fpr<min) {
                min=fpr;
            }
            total+=fpr;
            count++;
        } else {
            time=time2;
            max=min=fpr;
            total=fpr;
            count=1;
        }
    }

    public int getMin() {
        return min;
    }
    
    public long avg() {
        // Integer division truncates, e.g. total 8 over count 3 gives 2.
        if (count!=0) {return total/count;}
        return 0;
    }
}
