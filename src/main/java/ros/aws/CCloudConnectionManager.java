/*
 * Holds every cloud connection keyed by API key and every instance seen, keyed by id. It also
 * keeps an instance-id-to-primary-IP map persisted in cloudinstancetoip. The constructor loads
 * only that IP map; setup loads the awsconnections rows with loading=true, so nothing is
 * rewritten. run loops while ROS.keepRunning and calls test() on every connection about once an
 * hour.
 */
package ros.aws;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;

import org.apache.log4j.Logger;
import org.json.JSONObject;

import ros.CROSUtils;
import ros.ROS;

public class CCloudConnectionManager implements Runnable {

    private final static Logger log = Logger.getLogger("CCloudConnectionManager");

    public ROS ros;

    public ConcurrentHashMap<String, CCloudConnections> connections = new ConcurrentHashMap();

    public ConcurrentHashMap<String, CCloudConnections> getConnections() {
        return connections;
    }

    ConcurrentHashMap<String, CCloudInstance> allInstances = new ConcurrentHashMap();

    public ConcurrentHashMap<String, CCloudInstance> getAllInstances() {
        return allInstances;
    }

    public Thread thread;

    ConcurrentHashMap<String, BigInteger> instanceToIP = new ConcurrentHashMap();  // instance id -> primary IP, persisted in cloudinstancetoip

    void addInstanceToIP(String id, BigInteger primaryIP) {
        // A missing entry compares as zero, so a new IP is stored and an unchanged IP only logs;
        // an IP of zero is never stored.
        if (primaryIP.compareTo(instanceToIP.getOrDefault(id, BigInteger.ZERO))!=0) {
            instanceToIP.put(id, primaryIP);
            // The row count chooses between insert and update, keeping one row per instance id.
            if (ros.databaseManager.getLongFromDB("select count(*)::bigint from cloudinstancetoip where instanceid=?", new Object[]{id}, 0L) == 0) {
                ros.databaseManager.executePrepared("insert into cloudinstancetoip (instanceid,ip) values (?,?)", new Object[]{id, primaryIP});
            } else { //update
                ros.databaseManager.executePrepared("update cloudinstancetoip set ip=? where instanceid=? ", new Object[]{primaryIP, id});
            }
        } else {
            log.debug("Already have ip for instance " + id + " " + CROSUtils.inet_btoa(primaryIP) + " " + CROSUtils.inet_btoa(instanceToIP.getOrDefault(id, BigInteger.ZERO)));
        }
    }

    public BigInteger instanceToRegionIP(String instanceid) {
        return instanceToIP.get(instanceid);
    }

    public void loadAWSConnections() {
        log.debug("Loading");
        Vector<Object[]> rows = ros.databaseManager.getVectorFromDBKW2("select name ,api_key ,api_secret ,api_region,created,userid  from awsconnections where connectiontype='aws';");
        for (Object[] row : rows) {
            // The (long) cast unboxes row[4], so the created column must come back as a Long or a
            // ClassCastException is thrown.
            addAWSConnection(
                    (String) row[0],
                    (String) row[1],
                    (String) row[2],
                    (String) row[3],
                    (long) row[4],
                    (String) row[5],
                    true
            );
        }
        log.debug("Loading Done");
    }

    public CCloudConnectionManager(ROS ros) {
        this.ros = ros;
        load();
    }

    public CAWSConnections addAWSConnection(String name, String api_key, String api_secret, String api_region, long created, String userid, boolean loading) {
        CAWSConnections awsc = null;
        // An existing key is updated in place and keeps its instances map; otherwise a new
        // connection is created, and with loading=false either path is saved.
        if (connections.containsKey(api_key)) {
            awsc = (CAWSConnections) connections.get(api_key);
            log.debug("addAWSConnection Existing old " + awsc);
            awsc.update(name, api_secret, api_region, created, userid);
            log.debug("addAWSConnection Existing new " + awsc);
            if (!loading) {
                ros.databaseManager.executePrepared("update awsconnections set connectiontype=?,name=?,api_secret=?,api_region=?,created=?,userid=? where api_key=?", awsc.getSaveObject());
            }
        } else {

            awsc = new CAWSConnections(this, name, api_key, api_secret, api_region, created, userid);
            log.debug("addAWSConnection Adding new " + awsc);
            connections.put(api_key, awsc);
            if (!loading) {
                ros.databaseManager.executePrepared("insert into awsconnections (connectiontype,name,api_secret,api_region,created,userid,api_key) values (?,?,?,?,?,?,?)", awsc.getSaveObject());
            }
        }
        return awsc;
    }

    public void setup() {
        loadAWSConnections();
    }

    public void removeAWSConnection(String key) {
        // The row is deleted before the map entry; instances already in allInstances are not
        // removed.
        ros.databaseManager.executePrepared("delete from awsconnections where  api_key=?", new Object[]{key});
        connections.remove(key);
    }

    public JSONObject getTestResults(String apikey, String region) {
        if (connections.containsKey(apikey)) {
            return connections.get(apikey).test(region);
        }
        // An unknown key yields an empty JSON object.
        return new JSONObject();//return empty one
    }

    public BigInteger getPrimaryIP(String id) {
        return instanceToIP.get(id);
    }

    private void load() {
        Vector rows = ros.databaseManager.getVectorFromDBprepared("select instanceid,ip from cloudinstancetoip ", null);
        for (int i = 0; i < rows.size(); i++) {
            Object[] row = (Object[]) rows.elementAt(i);
            // The ip column is read as a BigDecimal and converted to BigInteger.
            instanceToIP.put( (String) row[0], ((java.math.BigDecimal) row[1]).toBigInteger());
        }
    }

    long lastcollected = 0;

    public void run() {  // collects the cloud data once an hour
        while (ROS.keepRunning) {
            // With lastcollected at 0, the first pass collects at once; after that, 1000 * 60 * 60
            // = 3,600,000 ms must pass, checked every 5 seconds.
            if (System.currentTimeMillis() - lastcollected > 1000 * 60 * 60) {
                getAllData();
                lastcollected = System.currentTimeMillis();
            }
            try {
                Thread.sleep(5000);
            } catch (InterruptedException ex) {
                // An interrupt is logged and the loop keeps going while keepRunning is true.
                java.util.logging.Logger.getLogger(CCloudConnectionManager.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
    }

    private void getAllData() {
        for (CCloudConnections c : connections.values()) {
            try {

                // Each connection is guarded separately, so one failure does not skip the rest.
                c.test();
            } catch (Exception e) {
                log.warn(e, e.fillInStackTrace());
            }
        }
    }

}
