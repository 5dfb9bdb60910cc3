/*
 * Keeps one customer's map from a combined port/protocol key to an application name, mirrored in
 * the standardapplications table. The key is port + protocol * 65536. The constructor first seeds
 * customer 0 from a tab-separated file under the resourceLocation/prepos folder, then loads that
 * customer's database rows. Both sources go through add with loading=true, so nothing is written
 * back. Later calls to addStdApplicationName and removeStdApplicationName change both the map and
 * the table, scoped by the customer id.
 */
package ros.Applications;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.Vector;
import java.util.stream.Collectors;

import org.apache.log4j.Logger;

import ros.CCustomerData;
import ros.CROSUtils;

public class CStandardApplications {

    private final static Logger log = Logger.getLogger("CStandardApplications");

    public CStandardApplications(CCustomerData cd) {
        customerData = cd;
        // Only customer 0 gets file defaults; database rows load afterwards, so a stored name
        // replaces a file name for the same key.
        if (cd.customerid == 0) {
            this.loadAppsFromFile(CCustomerData.ros.runningargs.get("resourceLocation") + File.separator + "prepos" + File.separator + "standardapplications.tsv");
        }
        load();
    }
    public HashMap<Integer, String> applicationNames = new HashMap();
    int customerid;
    CCustomerData customerData;

    /**
     * Entries are sorted by name and collected into a LinkedHashMap so that order survives; keys
     * come from a HashMap and are distinct, so the merge function only satisfies the toMap
     * signature.
     */
    public Map<Integer, String> getApplicationNames() {
        Map<Integer, String> sortedMap
                = applicationNames.entrySet().stream()
                        .sorted(Map.Entry.<Integer, String>comparingByValue())
                        .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue,
                                        (e1, e2) -> e1, LinkedHashMap::new));
        return sortedMap;
    }

    public SortedSet<Integer> getApplicationNameKeys() {
        // A TreeSet gives ascending keys, which for ports below 65536 means grouped by protocol,
        // then by port.
        SortedSet<Integer> keys = new TreeSet(applicationNames.keySet());
        return keys;
    }

    public void removeStdApplicationName(int portProtocol) {
        // Keys absent from memory are ignored, so no delete is issued for them even if a row
        // exists in the table.
        if (applicationNames.containsKey(portProtocol)) {
            applicationNames.remove(portProtocol);
            CCustomerData.ros.databaseManager.executePrepared("delete from standardapplications where customerid=? and portprotocol=?", new Object[]{customerData.customerid, portProtocol});
        }
    }

    public void addStdApplicationName(int protocol, int port, String name) {
        // Example: protocol 6 and port 80 give 80 + 6 * 65536 = 393296.
        this.add(port + protocol * 65536, name, false);  //wasnt loading
    }

    /**
     * loading=true marks data that already came from the table or the file, so it is not saved;
     * re-adding the same name is a no-op.
     */
    public void add(int portProtocol, String name, boolean loading) {
        if (applicationNames.containsKey(portProtocol)) {
            if (!applicationNames.get(portProtocol).equals(name)) {
                applicationNames.put(portProtocol, name);
                if (!loading) {
                    save(portProtocol, name);
                }
            }
        } else {
            applicationNames.put(portProtocol, name);
            if (!loading) {
                save(portProtocol, name);
            }
        }

    }

    private void save(int portProtocol, String name) {
        // The first count skips rows that already hold this exact name; the second count chooses
        // between insert and update, keeping one row per customer and key.
        if (CCustomerData.ros.databaseManager.getLongFromDB("select count(*)::bigint from standardapplications where portprotocol=? and customerid=? and name=?", new Object[]{portProtocol, customerData.customerid, name}, 0L) == 0) {     //if we are here anew then add
            if (CCustomerData.ros.databaseManager.getLongFromDB("select count(*)::bigint from standardapplications where portprotocol=? and customerid=? ", new Object[]{portProtocol, customerData.customerid}, 0L) == 0) {
                CCustomerData.ros.databaseManager.executePrepared("insert into standardapplications (customerid,portprotocol,name) values (?,?,?)", new Object[]{customerData.customerid, portProtocol, name});
            } else { //update
                CCustomerData.ros.databaseManager.executePrepared("update standardapplications set name=? where portprotocol=? and customerid=? ", new Object[]{name, portProtocol, customerData.customerid});
            }
        }
    }

    private void load() {
        // Reads all of this customer's rows; column 0 is read through Number, so any numeric
        // column type converts to int.
        Vector<Object[]> rows = CCustomerData.ros.databaseManager.getVectorFromDBKW2("select portprotocol,name from standardapplications where customerid=" + customerData.customerid);
        for (int i = 0; i < rows.size(); i++) {
            Object[] row = (Object[]) rows.elementAt(i);
            this.add(((Number) row[0]).intValue(), (String) row[1], true);
        }
    }

    private void loadAppsFromFile(String appFile) {
        log.debug("loadAppsFromFile file:" + appFile);
        String line;
        try {
            File file = new File(appFile);
            // A directory path is skipped without logging anything.
            if (!file.isDirectory()) {
                try (FileInputStream fis = new FileInputStream(file);
                        InputStreamReader isr = new InputStreamReader(fis);
                        BufferedReader br = new BufferedReader(isr);) {
                    while ((line = br.readLine()) != null) {
                        // The '#' check runs before trim, so an indented '#' line is still parsed
                        // as data.
                        if (line.startsWith("#")) {
                            continue;
                        }
                        line = line.trim();
                        if (line.equals("")) {
                            continue;
                        }
                        // tab separated: protocols (split by '/'), port, name
                        String[] fields = line.split("\t");
                        // Lines without exactly three tab-separated fields are ignored silently.
                        if (fields.length == 3) {
                            // A protocol field such as "a/b" adds one entry per protocol name that
                            // getProtocolNumber recognises; unknown names return -1 and are
                            // skipped.
                            String[] protocols = fields[0].split("/");
                            for (String protocol : protocols) {
                                int protocolNumber = CROSUtils.getProtocolNumber(protocol);
                                if (protocolNumber != -1) {
                                    // A port that is not a number throws NumberFormatException;
                                    // the outer catch then stops reading the rest of the file.
                                    int port = Integer.parseInt(fields[1]);
                                    String name = fields[2];
                                    this.add(port + protocolNumber * 65536, name, true);    //this is a load
                                }
                            }
                        }
                    }
                }
            }
        } catch (Exception ex) {
            // Any failure, including a missing file, is only logged; the constructor then still
            // loads from the database.
            log.warn(ex, ex.fillInStackTrace());
        }
    }
}
