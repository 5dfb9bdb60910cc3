package ros;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;

import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONObject;
import ros.kinetica.CKineticaTarget;
import ros.reports.CReportDefinition;
import ros.reports.CReports;
import ros.viavi.CKafkaTarget;

public class CCustomerData {

    public final void loadDevices() {
        log.warn("loadDevices");

        Vector v = ros.databaseManager.getVectorFromDBprepared("select uniquedeviceid,device,display,snmpcommunity,snmpversion,snmpretries,snmptimeout,sysdescr,sysobjectid,sysname from devices where customerid=?", new Object[]{
            customerid
        });
        for (int i = 0; i < v.size(); i++) {
            try {
                Object row[] = (Object[]) v.elementAt(i);

                // Column 0 is the integer device id and column 1 the numeric device address,
                // converted to BigInteger. Each row is in its own try, so a row with a bad cast or
                // failed parse is logged and skipped while the rest still load.
                CDevice d = addDevice(((Number) row[0]).intValue(), ((BigDecimal) row[1]).toBigInteger(), true);
                if (row[2] != null) {
                    d.name = CROSUtils.cleanText((String) row[2]);
                }

                // The community column is parsed as JSON only when it is longer than two
                // characters. That skips null, blank and trivial values such as "{}".
                if (row[3] != null && row[3] != null && ((String) row[3]).length() > 2) {
                    d.snmpCommunity = new JSONObject((String) row[3]);

                }
                if (row[7] != null) {
                    d.sysDescr = CROSUtils.cleanText((String) row[7]);

                }
                if (row[8] != null) {
                    d.sysOID = (String) row[8];
                    // The probe is set only when a sysOID is stored, and it is set after sysOID is
                    // assigned, which it depends on.
                    d.setSNMPProbe();
                }
                if (row[9] != null) {
                    d.sysName = CROSUtils.cleanText((String) row[9]);

                }
                // Interfaces load last, after name, community and system fields are in place on
                // the device.
                d.loadInterfaces();
            } catch (Exception e) {
                log.warn(e, e.fillInStackTrace());
            }
        }

    }

    private void loadSeenUsers() {
        log.warn("loadSeenUsers");
        Vector v;

        // only users first seen within the last two days
        if (ROS.isPostgres) {
            // The cutoff is now minus two days in milliseconds (1000*60*60*24*2 = 172800000). It
            // is computed in int arithmetic, which fits. Postgres "distinct on" with "lastseen
            // desc" keeps only the most recent row per user and domain.
            v = ros.databaseManager.getVectorFromDBprepared("select distinct on (userid,domain) userid,domain,lastseen ,ip from arps  where firstseen > (" + (System.currentTimeMillis() - (1000 * 60 * 60 * 24 * 2)) + ") and  customerid=? order by userid,domain,lastseen desc", new Object[]{
                customerid
            });

        } else {
            v = ros.databaseManager.getVectorFromDBprepared("select distinct (userid,domain) userid,domain,lastseen ,ip from arps  where firstseen > (" + (System.currentTimeMillis() - (1000 * 60 * 60 * 24 * 2)) + ") and  customerid=? order by userid,domain,lastseen desc", new Object[]{
                customerid
            });

        }

        for (int i = 0; i < v.size(); i++) {
            Object row[] = (Object[]) v.elementAt(i);
            try {

                if (row[0] != null && row[1] != null) {
                    // The key joins userid and domain with "___". Rows with a null userid or
                    // domain are skipped.
                    CUserSeen d = getUserSeen(((String) row[0]) + "___" + ((String) row[1]), (Long) row[2]);

                    // The map is keyed by the IP as BigInteger. A later row with the same IP
                    // replaces the earlier entry.
                    usersToIP.put(((BigDecimal) row[3]).toBigInteger(), new CUserToIP(d, (Long) row[2]));

                    d.currentIP = ((BigDecimal) row[3]).toBigInteger();
                }
            } catch (Exception e) {
                log.warn(e, e.fillInStackTrace());
            }

        }
    }
    public int syslog_forensics_storage = 10000;
    public boolean syslog_forensics_JSON = false;
    public ConcurrentHashMap<BigInteger, CUserToIP> usersToIP = new ConcurrentHashMap<>();

    /**
     * This reloads every customer setting into customerSettings by key and id, rebuilds the user
     * reports from forensicsreports, and then restarts the Kafka, ZeroMQ and syslog forensics
     * outputs. It runs again after every inserted setting.
     */
    private void loadCustomerSettings() {
        Vector v = ros.databaseManager.getVectorFromDBprepared("select id,key,settings from customersettings where customerid=?", new Object[]{
            customerid
        });

        for (int i = 0; i < v.size(); i++) {
            Object row[] = (Object[]) v.elementAt(i);
            int id = ((Number) row[0]).intValue();
            String key = (String) row[1];
            String value = (String) row[2];

            // setValues runs before the row is cached under its id in the per-key table.
            setValues(key, value);
            Hashtable<Integer, String> h = getSettingsHash(key);
            h.put(id, value);

        }
        v = ros.databaseManager.getVectorFromDBprepared("select customerid,name,tablequery,reporttablesortfield,graphquery,graphkeyfield,graphvaluefield,graphtimefield from forensicsreports where customerid=?", new Object[]{
            customerid
        });

        for (int i = 0; i < v.size(); i++) {
            Object row[] = (Object[]) v.elementAt(i);
            int id = ((Number) row[0]).intValue();
            String name = (String) row[1];
            String tablequery = (String) row[2];
            String reporttablesortfield = (String) row[3];
            String graphquery = (String) row[4];
            String graphkeyfield = (String) row[5];
            String graphvaluefield = (String) row[6];
            String graphtimefield = (String) row[7];

            String keyFields[];

            // A non-empty graph key field is split on "__" into several key fields. An empty one
            // gives no key fields, while a null one throws here.
            if (!graphkeyfield.isEmpty()) {
                keyFields = graphkeyfield.split("__");
            } else {
                keyFields = new String[0];
            }

            log.warn("Start");
            log.warn(ros);
            log.warn(ros.reports);
            log.warn(name);

            log.warn(4);
            log.warn(2);
            log.warn("end");

            CReports reports = ros.reports;
            // Each report is saved for this customer and registered with ros.reports. This happens
            // on every reload, not only the first.
            CReportDefinition report = new CReportDefinition(reports, name, new int[]{
                4
            }, 1000L, 2);

            report.setGraph(graphquery, keyFields, graphvaluefield, graphtimefield);

            report.setTable(tablequery, reporttablesortfield, true);

            report.userReport = true;

            report.save(customerid);

            ros.reports.addReport(report);

        }

        // The order of these calls is not known to matter.
        startKafka();
        startZeroMQ();
        startSyslog();

    }

    public static ROS ros;
    public int customerid;

    /**
     * ZeroMQ settings live in static ROS fields shared by all customers. The endpoint restarts
     * only when a value differs from the current one, or when no endpoint exists yet.
     */
    public void startZeroMQ() {
        boolean changed = false;

        Vector v = ros.databaseManager.getVectorFromDBprepared("select id,key,settings from customersettings where customerid=? and key like ('zeromq_%')", new Object[]{
            customerid
        });
        log.debug("Loading ZeroMQ:" + v.size());
        for (int i = 0; i < v.size(); i++) {
            Object row[] = (Object[]) v.elementAt(i);
            int id = ((Number) row[0]).intValue();
            String key = (String) row[1];
            String value = (String) row[2];

            if (key.equals("zeromq_topic_name")) {
                if (!ROS.ZEROMQ_TOPIC_NAME.equals(value)) {
                    changed = true;
                }
                ROS.ZEROMQ_TOPIC_NAME = value;
            } else if (key.equals("zeromq_brokers")) {

                // An empty broker value clears the brokers without marking a change. A value
                // without ":" is treated as a bare port and bound on all interfaces, so "5556"
                // becomes "*:5556".
                if (value.isEmpty()) {
                    ROS.ZEROMQ_BROKERS = value;
                } else if (value.contains(":")) {
                    if (!ROS.ZEROMQ_BROKERS.equals(value)) {
                        changed = true;
                    }
                    ROS.ZEROMQ_BROKERS = value;
                } else {
                    if (!ROS.ZEROMQ_BROKERS.equals("*:" + value)) {
                        changed = true;
                    }
                    ROS.ZEROMQ_BROKERS = "*:" + value;
                }
            } else if (key.equals("zeromq_truststore")) {
                if (!ROS.ZEROMQ_TRUSTSTORE.equals(value)) {
                    changed = true;
                }
                ROS.ZEROMQ_TRUSTSTORE = value;
            } else if (key.equals("zeromq_truststorepass")) {
                if (!ROS.ZEROMQ_TRUSTSTOREPASS.equals(value)) {
                    changed = true;
                }
                ROS.ZEROMQ_TRUSTSTOREPASS = value;
            }
        }
        if (ros.zeromqEndpoint != null && !changed) {
            log.debug("No Change");
        } else {
            if (ros.zeromqEndpoint != null) {
                log.debug("ros.zeromqEndpoint != null");
                ros.zeromqEndpoint.stop();
                int count = 0;
                // The old endpoint must report running=false before the reference is dropped and a
                // new one built. The loop polls every 100 ms and logs once per ten polls, about
                // once a second.
                while (ros.zeromqEndpoint.running) {
                    if (count % 10 == 0) {
                        log.debug("Waiting to stop ros.zeromqEndpoint.running:" + ros.zeromqEndpoint.running + " ros.zeromqEndpoint.running:" + ros.zeromqEndpoint.running + " ros.zeromqEndpoint.keeprunning:" + ros.zeromqEndpoint.keeprunning + " ros.zeromqEndpoint.socket:" + ros.zeromqEndpoint.socket);
                    }
                    count++;
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException ex) {
                        java.util.logging.Logger.getLogger(CCustomerData.class.getName()).log(Level.SEVERE, null, ex);
                    }
                }
                ros.zeromqEndpoint = null;
            } else {
                log.debug("ros.zeromqEndpoint == null");
            }
            // An empty broker string leaves no endpoint running after a restart.
            if (!ROS.ZEROMQ_BROKERS.isEmpty()) {
                ros.zeromqEndpoint = new CZeromqEndpoint(ros);
                ros.zeromqEndpoint.self = new Thread(ros.zeromqEndpoint);
                ros.zeromqEndpoint.self.setName("zeromqEndpoint");
                ros.zeromqEndpoint.self.start();
            }
        }

    }

    /**
     * Kafka is reconfigured when a setting changed or Kafka is not configured yet. It is never
     * reconfigured when no kafka_ rows exist.
     */
    public void startKafka() {
        Vector v = ros.databaseManager.getVectorFromDBprepared("select id,key,settings from customersettings where customerid=? and key like ('kafka_%')", new Object[]{
            customerid
        });
        log.debug("Loading kafka:" + v.size());

        boolean changed = false;
        for (int i = 0; i < v.size(); i++) {
            Object row[] = (Object[]) v.elementAt(i);
            int id = ((Number) row[0]).intValue();
            String key = (String) row[1];
            String value = (String) row[2];

            if (key.equals("kafka_group_id_config")) {
                if (!ROS.KAFKA_GROUP_ID_CONFIG.equals(value)) {
                    changed = true;
                }

                ROS.KAFKA_GROUP_ID_CONFIG = value;
            } else if (key.equals("kafka_topic_name")) {
                if (!ROS.KAFKA_TOPIC_NAME.equals(value)) {
                    changed = true;
                }
                // Raw flow output is on exactly when a topic name is set.
                ROS.KAFKA_RAWFLOW = !value.isEmpty();
                ROS.KAFKA_TOPIC_NAME = value;
            } else if (key.equals("kafka_brokers")) {
                if (!ROS.KAFKA_BROKERS.equals(value)) {
                    changed = true;
                }
                ROS.KAFKA_BROKERS = value;
            } else if (key.equals("kafka_truststore")) {
                if (!ROS.KAFKA_TRUSTSTORE.equals(value)) {
                    changed = true;
                }
                ROS.KAFKA_TRUSTSTORE = value;
            } else if (key.equals("kafka_truststorepass")) {
                if (!ROS.KAFKA_TRUSTSTOREPASS.equals(value)) {
                    changed = true;
                }
                ROS.KAFKA_TRUSTSTOREPASS = value;

            }
        }
        log.warn("CKafka Changed:" + changed + " configured:" + ROS.KAFKA_CONFIGURED);
        if ((changed||!ROS.KAFKA_CONFIGURED) && v.size() > 0) {
            CKafkaTarget.configure();
        }
    }

    /**
     * This sets the Kinetica URL and table name and reconfigures whenever any kinetica_ row
     * exists, changed or not.
     */
    public void startKinetica() {
        Vector v = ros.databaseManager.getVectorFromDBprepared("select id,key,settings from customersettings where customerid=? and key like ('kinetica_%')", new Object[]{
            customerid
        });
        log.debug("Loading Kinetica:" + v.size());

        for (int i = 0; i < v.size(); i++) {
            Object row[] = (Object[]) v.elementAt(i);
            int id = ((Number) row[0]).intValue();
            String key = (String) row[1];
            String value = (String) row[2];

            if (key.equals("kinetica_url")) {
                ROS.KINETICA_URL = value;
            }
            if (key.equals("kinetica_tablename")) {
                ROS.KINETICA_TABLENAME = value;
            }
        }

        if (v.size() > 0) {
            CKineticaTarget.configure();
        }
    }

    public void startSyslog() {
        Vector v = ros.databaseManager.getVectorFromDBprepared("select id,key,settings from customersettings where customerid=? and key like ('syslog_forensics_%')", new Object[]{
            customerid
        });
        log.debug("Loading syslog_forensics:" + v.size());
        for (int i = 0; i < v.size(); i++) {
            Object row[] = (Object[]) v.elementAt(i);
            int id = ((Number) row[0]).intValue();
            String key = (String) row[1];
            String value = (String) row[2];
            log.debug("Loading syslog_forensics:" + id + " " + key + " " + value);

            // An empty server value drops the forensics target reference. A value equal to the
            // running target's address leaves it alone. Any other value stops the old target and
            // starts a new one on its own thread.
            if (key.equals("syslog_forensics_server")) {
                if (value.length() == 0) {
                    ROS.syslogForensicsServer = null;

                } else if (ROS.syslogForensicsServer == null) {
                    //start it
                    ROS.syslogForensicsServer = new CSyslogTargetForensics(value, syslog_forensics_storage, syslog_forensics_JSON);
                    Thread t = new Thread(ROS.syslogForensicsServer);
                    t.setName("CSyslogTargetForensics");
                    t.start();
                } else {
                    if (ROS.syslogForensicsServer.addressString.equals(value)) {
                        //do nothing
                    } else {
                        CSyslogTargetForensics.stop();
                        ROS.syslogForensicsServer = new CSyslogTargetForensics(value, syslog_forensics_storage, syslog_forensics_JSON);
                        Thread t = new Thread(ROS.syslogForensicsServer);
                        t.setName("CSyslogTargetForensics");
                        t.start();
                    }
                }
            }
            // Stats are cleared for every syslog_forensics_ row, not only the server row.
            if (ROS.syslogForensicsServer != null) {
                ROS.syslogForensicsServer.clearStats();
            }
            log.debug(" ros.syslogForensicsServer:" + ROS.syslogForensicsServer);
        }
        if (v.size() > 0) {

        }
    }

    /**
     * This returns one JSON object per stored snmpsettings entry. A malformed entry throws out of
     * this method.
     */
    public JSONArray getSNMPCommunities() {
        JSONArray jsa = new JSONArray();
        if (customerSettings.containsKey("snmpsettings")) {
            Hashtable<Integer, String> h = getSettingsHash("snmpsettings");
            Iterator<String> it = h.values().iterator();
            while (it.hasNext()) {
                String s = it.next();
                jsa.put(new JSONObject(s));
            }

        } else {
            log.debug("no customer snmpsettings");

        }
        return jsa;
    }

    private static final Logger log = Logger.getLogger("CCustomerData");

    public Hashtable<String, Hashtable<Integer, String>> customerSettings;

    /**
     * This gets or creates the per-key table of setting values by row id. The created table is
     * stored, so later calls share it.
     */
    public Hashtable<Integer, String> getSettingsHash(String key) {
        Hashtable<Integer, String> h;
        if (!customerSettings.containsKey(key)) {
            h = new Hashtable<>();

            customerSettings.put(key, h);
        } else {
            h = customerSettings.get(key);

        }
        return h;
    }

    /**
     * This returns the first value stored under the key, or defaultValue when the key has no
     * entries. When several exist, Hashtable order decides which one is returned.
     */
    public String getSettingSingle(String key, String defaultValue) {
        if (customerSettings.containsKey(key)) {
            Hashtable<Integer, String> h = getSettingsHash(key);

            if (h.size() > 0) {
                //only 1 setting per counter
                return h.entrySet().iterator().next().getValue();
            }

        }
        return defaultValue;
    }

    /**
     * With loading=true nothing happens. Otherwise the row is inserted and all settings are
     * reloaded, which also restarts the outputs.
     */
    public void addSetting(String key, String value, boolean loading) {
        if (!loading) {
            ros.databaseManager.executePrepared("insert into customersettings (key,settings,customerid) values (?,?,?)", new Object[]{
                key,
                value,
                customerid
            });
            loadCustomerSettings();
        }

    }

    /**
     * This updates an existing single-valued setting in place, in memory and in the database. An
     * equal value returns without any write. A key with no entries falls through to an insert plus
     * a full reload, unless loading.
     */
    public void addSettingSingle(String key, String value, boolean loading) {
        if (customerSettings.containsKey(key)) {
            Hashtable<Integer, String> h = getSettingsHash(key);

            if (h.size() > 0) {
                //only 1 setting per counter
                Map.Entry<Integer, String> e = h.entrySet().iterator().next();
                if (e.getValue().equals(value)) {
                    return; // don't bother as we haven't changed anything
                } else {
                    setValues(key, value);
                    h.put(e.getKey(), value);
                    // The update matches every row for the key and customer, not only the cached
                    // id.
                    ros.databaseManager.executePrepared("update customersettings set settings=? where key=? and customerid=?", new Object[]{
                        value,
                        key,
                        customerid
                    });
                    return;
                }
            }

        }

        if (!loading) {
            ros.databaseManager.executePrepared("insert into customersettings (key,settings,customerid) values (?,?,?)", new Object[]{
                key,
                value,
                customerid
            });
            loadCustomerSettings();
        }

    }
}
