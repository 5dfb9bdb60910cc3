package ros;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.math.BigInteger;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;

import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Per-customer runtime state: parser rules, seen users, IPs, MACs and devices, mail settings and
 * the syslog exceptions, plus the handlers behind the settings screens.
 */
public class CCustomerData {
    public long sentMails;

    public static String[] fields_user = {"syslog_ip", "syslog_user", "syslog_userdomain", "syslog_device"};
    CSyslogParserRules allParserRules = new CSyslogParserRules();
    CSyslogParserDefaultRules defaultParserRules;
    CSyslogDeviceParsers deviceParsers = new CSyslogDeviceParsers();
    public int maxAllowedSeenIPs = 300000;
    public ConcurrentHashMap<BigInteger, CUserToIP> usersToIP = new ConcurrentHashMap<BigInteger, CUserToIP>();

    public ConcurrentHashMap<String, CUserSeen> allUsers = new ConcurrentHashMap<String, CUserSeen>();
    /**
     * Static, so one queue is shared by every customer instance. It is drained by processMail
     * using this instance's mail settings.
     */
    public static final Vector<CMail> mailQueue = new Vector<CMail>(10);

    public ConcurrentHashMap<BigInteger, CDevice> devices;
    public int customerid;
    public ConcurrentHashMap<Long, CMACAddress> allMACs;
    public ConcurrentHashMap<BigInteger, CIPAddress> allIPs;
    public static ROS ros;
    private static final Logger log = Logger.getLogger("CCustomerData");
    public CDNSCache dnsCache;
    public ConcurrentHashMap<Integer, String> fwExitCodes;
    public ConcurrentHashMap<Integer, String> fwEventCodes;
    boolean mailEnabled;
    String mailFrom;
    String mailTo;
    boolean mailTLS;
    String mailUser;
    String mailPass;
    String mailServer;
    int mailPort;
    public Vector<CSyslogException> syslogExceptions;

    public void saveZEROSettings(Hashtable params, CUser thisUser) {
        for (String s : new String[]{"zeromq_topic_name", "zeromq_brokers", "zeromq_truststore", "zeromq_truststorepass"}) {
            if (params.containsKey(s)) {
                addSettingSingle(s, CROSUtils.getParamValue(params, s, ""), false);
            }
        }
    }

    public void saveKafkaSettings(Hashtable params, CUser thisUser) {
        for (String s : new String[]{"kafka_topic_name", "kafka_group_id_config", "kafka_brokers", "kafka_truststore", "kafka_truststorepass"}) {
            if (params.containsKey(s)) {
                addSettingSingle(s, CROSUtils.getParamValue(params, s, ""), false);
            }
        }
    }

    public void saveKineticaSettings(Hashtable params, CUser thisUser) {
        for (String s : new String[]{"kinetica_url", "kinetica_tablename"}) {
            if (params.containsKey(s)) {
                addSettingSingle(s, CROSUtils.getParamValue(params, s, ""), false);
            }
        }
    }

    /**
     * Unlike the zeromq, kafka and kinetica savers, every key is written. An absent key is stored
     * as "".
     */
    public void saveSyslogSettings(Hashtable params, CUser thisUser) {
        for (String s : new String[]{"syslog_forensics_server"}) {
            addSettingSingle(s, CROSUtils.getParamValue(params, s, ""), false);
        }
    }

    public void testProxySettings(PrintWriter p, Hashtable params, CUser thisUser) {
        if (new CHomeCaller(ros).doHTTPTest()) {
            thisUser.addScreenMessage(new CScreenMessage("Test Success", 0));
        } else {
            thisUser.addScreenMessage(new CScreenMessage("Test Failed", 3));
        }
    }
    
    /**
     * Every key is written. A field missing from params is saved as "", not left unchanged.
     */
    public void saveMailSettings(Hashtable params, CUser thisUser) {
        for (String s : new String[]{"mailEnabled", "mailFrom", "mailTo", "mailTLS", "mailUser", "mailPass", "mailServer", "mailPort"}) {
            addSettingSingle(s, CROSUtils.getParamValue(params, s, ""), false);
        }
    }

    public void saveLogSettings(PrintWriter p, Hashtable params, CUser thisUser) {
        // WARN is the fallback only if the key is present with no usable value. An absent key
        // writes nothing.
        if (params.containsKey("logginglevel")) {
            addSettingSingle("logginglevel", CROSUtils.getParamValue(params, "logginglevel", "WARN"), false);
        }
    }

    /**
     * Uses the settings already loaded into the fields, not the values in params. Save before
     * testing to check new values.
     */
    public void testMailSettings(PrintWriter p, Hashtable params, CUser thisUser) {
        CMail mail = new CMail(mailTo, "Test Mail", "Test message text");
        boolean sent = false;
        String message = "";
        try {
            sent = mail.send(mailServer, mailPort, mailFrom, mailTLS, mailUser, mailPass);
            // Counted whenever send returns without throwing, even if it returned false.
            sentMails++;
        } catch (Exception e) {
            message = e.getMessage();
        }
        if (sent) {
            thisUser.addScreenMessage(new CScreenMessage("Test mail success", 0));
        } else {
            thisUser.addScreenMessage(new CScreenMessage("Test mail failed, see log for detail", 3));
        }
    }

    /**
     * Sends queued mail from the head of the queue. A mail is removed only after send returns, so
     * an exception ends the loop and leaves that mail first in line for the next call.
     */
    public void processMail() {
        int count = mailQueue.size();
        if (count == 0) {
            return;
        }
        long start = System.currentTimeMillis();
        int processed = 0;
        try {
            while (mailQueue.size() > 0) {
                processed++;
                // When mail is disabled the queue is still drained and counted in sentMails.
                // Nothing is sent, so stale mail is not kept.
                if (mailEnabled) {
                    mailQueue.elementAt(0).send(mailServer, mailPort, mailFrom, mailTLS, mailUser, mailPass);
                }
                sentMails++;
                mailQueue.remove(0);
            }
        } catch (Exception e) {
            log.warn(e, e.fillInStackTrace());
        }
        if ((processed > 0) && log.isDebugEnabled()) {
            log.debug("Processed " + processed + " mails in " + (System.currentTimeMillis() - start));
        }
    }

    /**
     * Returns the queue length after adding, or -1 when mail is disabled and nothing was queued.
     */
    public int addmail(String subject, String message) {
        if (mailEnabled) {
            try {
                mailQueue.add(new CMail(mailTo, subject, message));
            } catch (Exception e) {
                log.warn(e, e.fillInStackTrace());
            }
            return mailQueue.size();
        } else {
            return -1;
        }
    }

    /**
     * Same as above, but sends to the given recipient instead of the configured mailTo.
     */
    public int addmail(String mailTo, String subject, String message) {
        if (mailEnabled) {
            try {
                mailQueue.add(new CMail(mailTo, subject, message));
            } catch (Exception e) {
                log.warn(e, e.fillInStackTrace());
            }
            return mailQueue.size();
        } else {
            return -1;
        }
    }

    /**
     * Sends at once, bypassing the queue. Returns false when mail is disabled or the send throws.
     */
    public boolean sendMail(String subject, String message) {
        if (mailEnabled) {
            CMail mail = new CMail(mailTo, subject, message);
            boolean sent = false;
            try {
                sent = mail.send(mailServer, mailPort, mailFrom, mailTLS, mailUser, mailPass);
                sentMails++;
            } catch (Exception e) {
                message = e.getMessage();
            }
            return sent;
        }
        return false;
    }

    public boolean sendMail(String thismailTo, String subject, String message) {
        if (mailEnabled) {
            CMail mail = new CMail(thismailTo, subject, message);
            boolean sent = false;
            try {
                sent = mail.send(mailServer, mailPort, mailFrom, mailTLS, mailUser, mailPass);
                sentMails++;
            } catch (Exception e) {
                message = e.getMessage();
            }
            return sent;
        } else {
            return false;
        }

    }

    public String getLoggingLevel() {
        return Logger.getRootLogger().getLevel().toString();
    }

    /**
     * Counts for the call-home report. totalFlowsS is the sum of flowsPerSecond over all devices,
     * e.g. 120 + 30 gives 150.
     */
    JSONObject getCallHomeStats() {
        JSONObject jso = new JSONObject();
        jso.put("id", customerid);
        jso.put("macAddresses", allMACs.size());
        jso.put("ipAddresses", allIPs.size());
        jso.put("allowedSeenIPs", maxAllowedSeenIPs);
        jso.put("dnsCache", dnsCache.cache.size());
        jso.put("usersSeen", allUsers.size());
        jso.put("usersToIP", usersToIP.size());
        jso.put("eventCodes", fwEventCodes.size());
        jso.put("exitCodes", fwExitCodes.size());
        jso.put("interfaces", getInterfaceCount());
        jso.put("devices", devices.size());
        JSONArray deviceret = new JSONArray();
        long totalflowss = 0;

        for (CDevice d : devices.values()) {
            totalflowss += d.flowsPerSecond();
            deviceret.put(d.getCallHomeStats());
        }
        jso.put("totalFlowsS", totalflowss);
        return jso;
    }

    public Vector<CSyslogException> getSyslogExceptions() {
        return syslogExceptions;
    }

    public CSyslogParserRules getAllParserRules() {
        return allParserRules;
    }

    public CSyslogParserDefaultRules getDefaultParserRules() {
        return defaultParserRules;
    }

    public CSyslogDeviceParsers getDeviceParsers() {
        return deviceParsers;
    }

    /**
     * Every line goes to the first parser thread, whatever the address or the number of threads.
     */
    public void processSyslog(int address, long time, BigInteger srcIP, int srcport, byte[] buffer, String string) {
        ROS.syslogParsers[0].processSyslog(time, srcIP, srcport, buffer, string);
    }

    public CSyslogParsers[] getSyslogThreads() {
        return ROS.syslogParsers;
    }

    /**
     * Order matters. Default rules refer to matchers by id in allParserRules, so all rules are
     * loaded first. Parser threads are created last because they take the default rule set as it
     * stands then.
     */
    public final void loadAllParserRules() {
        defaultParserRules = new CSyslogParserDefaultRules(this);
        Vector<Object[]> v = ros.databaseManager.getVectorFromDBKW2("select id, type,name,description,testdata,pattern,tolowercase,fieldsjsa from syslogprocessors where customerid=" + customerid);
        log.warn("Loading loadAllParserRules size:" + v.size());
        for (Object[] o : v) {
            try {
                // A row with a bad type or bad fields JSON is logged and skipped, so one bad rule
                // does not stop the load.
                CSyslogMatcher matcher = new CSyslogMatcher(((Number) o[0]).intValue(), ((Number) o[1]).intValue(), (String) o[2],
                        (String) o[3], (String) o[4], (String) o[5], (Boolean) o[6], new JSONArray((String) o[7]));
                allParserRules.add(matcher);
            } catch (Exception e) {
                log.warn(e, e.fillInStackTrace());
            }
        }
        loadDefaultParseRules();
        createSyslogParserThreads();
    }

    /**
     * Old parsers are only told to stop through keepRunning. The new array is filled and started
     * before it replaces ROS.syslogParsers, so callers never see a half-built array.
     */
    public void createSyslogParserThreads() {
        log.warn("createSyslogParserThreads " + ROS.syslogThreadModder);
        if (ROS.syslogParsers != null) {
            for (int i = 0; i < ROS.syslogParsers.length; i++) {
                ROS.syslogParsers[i].keepRunning = false;
                ROS.syslogParsers[i] = null;
            }
        }
        // The thread count comes from ROS.syslogThreadModder. A value of 0 leaves no parser
        // threads.
        CSyslogParsers[] r = new CSyslogParsers[ROS.syslogThreadModder];
        for (int i = 0; i < ROS.syslogThreadModder; i++) {
            r[i] = new CSyslogParsers(i, defaultParserRules, syslogExceptions);
            Thread t = new Thread(r[i]);
            t.setName("Syslog Parser " + i);
            t.start();
        }
        ROS.syslogParsers = r;
    }

    private void loadDefaultParseRules() {
        // Rank ascending gives the order in which default matchers are added.
        Vector<Object[]> v = ros.databaseManager.getVectorFromDBKW2("select id from syslogprocessorsdefault where customerid=" + customerid + " order by rank asc");
        log.warn("Loading loadDefaultParseRules size:" + v.size());
        for (Object[] o : v) {
            try {
                CSyslogMatcher m = allParserRules.getMatcher(((Number) o[0]).intValue());
                // A default row whose id has no loaded matcher is logged and skipped.
                if (m != null) {
                    defaultParserRules.add(new CSyslogMatcherUser(m));
                } else {
                    log.warn("Trying to load a default non existent matcher :" + ((Number) o[0]).intValue());
                }
            } catch (Exception e) {
                log.warn(e, e.fillInStackTrace());
            }
        }
    }

    /**
     * Writes to a new file named with the current time, so the current keystore file is not
     * overwritten. keyStoreLocation is switched to the new file only if store and close both
     * succeeded.
     */
    public void saveKeyStore(KeyStore ks) {
        OutputStream writeStream = null;
        boolean ok = true;
        String newKeystore = ros.runningargs.get("resourceLocation") + File.separator + "prepos" + File.separator + "roskeystore.jks_" + System.currentTimeMillis();
        try {
            writeStream = new FileOutputStream(newKeystore);
            try {
                ks.store(writeStream, ros.getRunningArg("keyStorePassword", "KEYSTORE_PASSWORD").toCharArray());
            } catch (Exception ex) {
                ok = false;
                log.warn(ex, ex.fillInStackTrace());
            } finally {
                try {
                    writeStream.close();
                } catch (IOException ex) {
                    ok = false;
                    log.warn(ex, ex.fillInStackTrace());
                }
            }
        } catch (FileNotFoundException ex) {
            ok = false;
            java.util.logging.Logger.getLogger(CCustomerData.class.getName()).log(Level.SEVERE, null, ex);
        } finally {
            if (writeStream != null) {
                try {
                    writeStream.close();
                } catch (IOException ex) {
                    java.util.logging.Logger.getLogger(CCustomerData.class.getName()).log(Level.SEVERE, null, ex);
                }
            }
        }
        if (ok) {
            ros.addRunningParam("keyStoreLocation", newKeystore, false);
            log.warn("Saving to new keystore " + newKeystore);
        } else {
            log.warn("Not saving to new keystore " + newKeystore);
        }
    }

    public void removeCertificateAlias(PrintWriter p, Hashtable params, CUser thisUser) {
        if (params.containsKey("alias")) {
            try {
                String alias = CROSUtils.getParamValue(params, "alias", "");
                // If the keystore cannot be loaded this is null. The call below then throws, and
                // the catch reports the error to the user.
                KeyStore ks = getKeyStore();
                if (ks.containsAlias(alias)) {
                    ks.deleteEntry(alias);
                    thisUser.addScreenMessage(new CScreenMessage("Removal of " + alias + " Successful", 0));
                    // The alias is deleted in memory first, then persisted as a new keystore file.
                    saveKeyStore(ks);
                } else {
                    thisUser.addScreenMessage(new CScreenMessage("Removal of " + alias + " Failed", 3));
                }
            } catch (Exception ex) {
                log.warn(ex, ex.fillInStackTrace());
                thisUser.addScreenMessage(new CScreenMessage("KeyStoreException Error:" + ex.fillInStackTrace(), 3));
            }
        }
    }

    /**
     * Uses keyStoreLocation if set, otherwise prepos/roskeystore.jks under resourceLocation.
     * Returns null on any load failure, after logging it.
     */
    public KeyStore getKeyStore() {
        KeyStore keystore = null;
        File file
                = new File(ros.getRunningArg("keyStoreLocation",
                        ros.runningargs.get("resourceLocation") + File.separator + "prepos" + File.separator + "roskeystore.jks"));
        try {
            FileInputStream is = new FileInputStream(file);
            keystore = KeyStore.getInstance(KeyStore.getDefaultType());
            String password = ros.getRunningArg("keyStorePassword", "KEYSTORE_PASSWORD");
            keystore.load(is, password.toCharArray());
            return keystore;
        } catch (FileNotFoundException ex) {
            log.warn(ex, ex.fillInStackTrace());
        } catch (KeyStoreException ex) {
            log.warn(ex, ex.fillInStackTrace());
        } catch (IOException ex) {
            log.warn(ex, ex.fillInStackTrace());
        } catch (NoSuchAlgorithmException ex) {
            log.warn(ex, ex.fillInStackTrace());
        } catch (CertificateException ex) {
            log.warn(ex, ex.fillInStackTrace());
        }
        return null;
    }

    public void syslogRemoveExcpetion(PrintWriter p, Hashtable params, CUser thisUser) {
        if (params.containsKey("id")) {
            // The id is used as a position in the exceptions Vector, not as a stored key. Removing
            // an entry shifts the positions of the ones after it.
            syslogExceptions.remove(CROSUtils.getParamValueInt(params, "id", 0));
        } else {
            log.debug("No supplied id");
        }
    }

    public void syslogRemoveAllExcpetion(PrintWriter p, Hashtable params, CUser thisUser) {
        syslogExceptions.clear();
    }

    public CSyslogMatcher syslogGetPattern(int id) {
        for (CSyslogMatcher matcher : allParserRules.matchers) {
            if (matcher.id == id) {
                return matcher;
            }
        }
        return null;
    }

    public void syslogNewPatternFromExcpetion(PrintWriter p, Hashtable params, CUser thisUser) {
        if (params.containsKey("id")) {
            // The id is a position in syslogExceptions. The new matcher's test data is the trimmed
            // unmatched line, and its name and pattern are empty.
            CSyslogException ex = syslogExceptions.get(CROSUtils.getParamValueInt(params, "id", 0));
            // New matcher whose test data is the unmatched syslog line
            CSyslogMatcher matcher = new CSyslogMatcher(ros.databaseManager.getNewUniqueID(), 0, "", "", ex.exception.trim(), "", false,
                    new JSONArray()
            );
            // The matcher is saved before it is added in memory, so it already has its new unique
            // id in the database.
            matcher.save(ros.databaseManager, customerid);
            allParserRules.add(matcher);
        } else {
            log.debug("No supplied ID.");
        }

    }

    public void addDefaultSyslogParser(PrintWriter p, Hashtable params, CUser thisUser) {
        int parserid = CROSUtils.getParamValueInt(params, "parserid", 0);
        // Zero is the default when parserid is missing or unreadable, so it means no parser.
        if (parserid != 0) {
            CSyslogMatcher m = allParserRules.getMatcher(parserid);
            CSyslogMatcherUser existing = defaultParserRules.getMatcher(parserid);
            // Checked before the existence test, so a duplicate is reported even if the matcher
            // has since gone.
            if (existing != null) {
                thisUser.addScreenMessage(new CScreenMessage("Parser already exists: " + existing.matcher.name + " " + existing.id, 2));
                return;
            }
            if (m == null) {
                thisUser.addScreenMessage(new CScreenMessage("Parser does not exist: " + parserid, 3));
            } else {
                // The database row is inserted only if none exists. Its rank is the current count
                // of defaults, which places it last, e.g. 4 defaults give rank 4.
                if (ros.databaseManager.getLongFromDB("select count(*)::bigint from syslogprocessorsdefault where id =? and customerid =? ", new Object[]{m.id, customerid}, 0L) == 0L) {
                    ros.databaseManager.executePrepared("insert into syslogprocessorsdefault (id,customerid,rank) values (?,?,?)", new Object[]{m.id, customerid, defaultParserRules.matchers.size()});
                }
                defaultParserRules.add(new CSyslogMatcherUser(m));
                thisUser.addScreenMessage(new CScreenMessage("Syslog parser added.", 0));
                saveSyslogDefaultParserRank();
            }
        } else {
            log.warn("No parser supplied");
            thisUser.addScreenMessage(new CScreenMessage("No parser supplied.", 3));
        }
    }

    public void syslogSavePattern(PrintWriter p, Hashtable params, CUser thisUser) {
        if (params.containsKey("syslogeditid")) {
            CSyslogMatcher matcher = syslogGetPattern(CROSUtils.getParamValueInt(params, "syslogeditid", 0));
            if (matcher != null) {
                // Each param that is missing keeps the matcher's current value.
                matcher.name = CROSUtils.getParamValue(params, "syslogPatternName", matcher.name);
                matcher.description = CROSUtils.getParamValue(params, "syslogPatternDescription", matcher.description);
                matcher.pattern = CROSUtils.getParamValue(params, "syslogPattern", matcher.pattern);
                matcher.type = CROSUtils.getParamValueInt(params, "syslogPatternType", matcher.type);
                // Type 1 is a user pattern and uses fields_user. Other types use the session field
                // list.
                String fields[] = fields_session;
                if (matcher.type == 1) {
                    fields = fields_user;
                }
                JSONArray jsa = new JSONArray();
                Enumeration<String> e = params.keys();
                while (e.hasMoreElements()) {
                    String key = e.nextElement();
                    // Keys have the form syslog_field_<n>, and n becomes fieldid, e.g.
                    // syslog_field_3 gives 3. A non-numeric n throws NumberFormatException.
                    if (key.startsWith("syslog_field_")) {
                        String[] ids = key.split("_");
                        int i = Integer.parseInt(ids[2]);
                        // Empty field values are left out, so clearing a field on the form removes
                        // it from the matcher.
                        if (CROSUtils.getParamValue(params, key, "").length() > 0) {
                            jsa.put(new JSONObject().put("fieldid", i).put("fieldvalue", CROSUtils.getParamValue(params, key, "")));
                        }
                    }
                }
                matcher.updateSyslogFieldMatcher(jsa);
                matcher.save(ros.databaseManager, customerid);
            }
        } else {
            log.debug("No supplied id");
        }
    }

    public void removeDefaultSyslogParser(PrintWriter p, Hashtable params, CUser thisUser) {
        int parserid = CROSUtils.getParamValueInt(params, "parserid", 0);
        removeDefaultSyslogParser(p, parserid, thisUser);
    }

    /**
     * A parserid of 0 does nothing. The row is deleted from the database before the in-memory
     * default is removed.
     */
    public void removeDefaultSyslogParser(PrintWriter p, int parserid, CUser thisUser) {
        if (parserid != 0) {
            CSyslogMatcherUser existing = defaultParserRules.getMatcher(parserid);
            if (existing == null) {
                thisUser.addScreenMessage(new CScreenMessage("No Such Default Syslog Parser " + parserid, 2));
            } else {
                ros.databaseManager.executePrepared("delete from  syslogprocessorsdefault where id=? and customerid=?", new Object[]{existing.id, customerid});
                defaultParserRules.remove(existing.id);
                thisUser.addScreenMessage(new CScreenMessage("Default Syslog Parser Removed", 0));
            }
        }
    }
}
