/*
 * Represents one customer's server subnet: an address, a mask and the ports its servers listen on,
 * stored in the serversubnets and serversubnetport tables. The constructor precomputes the masked
 * address and loads the stored ports, after which match tests an address and port against them.
 * addPort, removePort, save and remove keep the database rows and the in-memory port list in step,
 * and removePort also tells every device of the customer to drop the monitored server.
 */
package ros;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Vector;

import org.apache.log4j.Logger;

/**
 * This class represents a user defined "server ip subnet": an address, a mask, and the "ports" its servers listen on.
 *
 */
public class CServerSubnets {

    private static Logger log = Logger.getLogger("CServerSubnets");

    /**
     * @return the id
     */
    public long getId() {
        return id;
    }

    /**
     * @return the subnetaddress
     */
    public BigInteger getSubnetaddress() {
        return subnetaddress;
    }

    /**
     * @return the subnetmask
     */
    public BigInteger getSubnetmask() {
        return subnetmask;
    }

    public String getSubnetaddressH() {
        return CROSUtils.inet_btoa(subnetaddress);
    }

    public String getSubnetmaskH() {
        return CROSUtils.inet_btoa(subnetmask);
    }

    /**
     * @return the ports
     */
    public ArrayList<Integer> getPorts() {
        return ports;
    }
    public long id;
    BigInteger subnetaddress, subnetmask;
    ArrayList<Integer> ports = new ArrayList<>();
    CCustomerData cd;
    /**
     * Precomputed so match needs one AND per call.
     */
    BigInteger matchingAddress;//the result of ip*mask

    public CServerSubnets(CCustomerData cd, long id, BigInteger subnetaddress, BigInteger subnetmask) {
        this.cd = cd;
        this.id = id;
        this.subnetaddress = subnetaddress;
        this.subnetmask = subnetmask;
        this.matchingAddress = subnetaddress.and(subnetmask);
        loadPorts();
    }

    boolean check(BigInteger subnetaddress, BigInteger subnetmask) {
        // Compares the raw address and mask as given, not their masked forms.
        return this.subnetaddress.equals(subnetaddress) && this.subnetmask.equals(subnetmask);
    }

    @Override
    public String toString() {
        return id + " " + CROSUtils.inet_btoa(subnetaddress) + " " + CROSUtils.inet_btoa(subnetmask);
    }

    void addServerPort(int i) {
        // Duplicates are ignored; the lookup is a linear scan of the list.
        if (!ports.contains(i)) {
            ports.add(i);
        }
    }

    void save() {
        // The values are joined into the SQL text; the BigIntegers appear as decimal numbers.
        CCustomerData.ros.databaseManager.executePrepared("insert into serversubnets (customerid,id,subnetaddress,subnetmask) values (" + cd.customerid + "," + id + "," + subnetaddress + "," + subnetmask + ")");
    }

    void remove() {
        CCustomerData.ros.databaseManager.executePrepared("delete from serversubnets where customerid=" + cd.customerid + " and id=" + id);
        CCustomerData.ros.databaseManager.executePrepared("delete from serversubnetport where  customerid=" + cd.customerid + " and serversubnetid=" + id);
    }

    /**
     * With loading true the ports only go into memory; otherwise each port's row is inserted
     * first. A list like "53, 80" is split and trimmed to 53 and 80; a non-numeric part is still
     * inserted before parseInt fails and the warning is logged.
     */
    void addPort(boolean loading, String port, String description) {
        String ports[];
        if (port.contains(",")) {
            ports = port.split(",");
        } else {
            ports = new String[]{port};
        }
        for (String p : ports) {
            p = p.trim();
            try {
                if (!loading) {
                    CCustomerData.ros.databaseManager.executePrepared("insert into serversubnetport (customerid,serversubnetid,port,description) values (?,?,?,?)", cd.customerid, id, p, description.trim());
                }
                addServerPort(Integer.parseInt(p));
            } catch (Exception e) {
                log.warn(e, e.fillInStackTrace());
            }
        }
    }

    /**
     * Loads the stored ports of this subnet from the database. The Google DNS subnets get default ports when none are stored.
     */
    private void loadPorts() {
        Vector v = CCustomerData.ros.databaseManager.getVectorFromDBKW2("select port,description from serversubnetport where customerid=" + cd.customerid + "  and serversubnetid=" + id);
        for (int i = 0; i < v.size(); i++) {
            // Each row is an Object[] of port and description, both cast to String.
            Object[] o = (Object[]) (Object[]) v.elementAt(i);
            try {
                addPort(true, ((String) o[0]).trim(), ((String) o[1]).trim());
            } catch (Exception e) {
                log.warn(e, e.fillInStackTrace());
            }
        }
        if (CROSUtils.inet_btoa(this.subnetaddress).equals("8.8.8.0") || CROSUtils.inet_btoa(this.subnetaddress).equals("8.8.4.0")) {//add google
            // Defaults are added only when nothing is stored, and with loading false they are
            // written to the database, so later loads find rows and skip this step.
            if (v.isEmpty()) {
                addPort(false, "53", "Google DNS Service");
                addPort(false, "80", "Google HTTP Service");
                addPort(false, "443", "Google HTTPS Service");
            }
        }
    }

    /**
     * This method matches an IP address to determine if it matched the address/mask well enough and the port was listed. If so, we have a
     * server
     *
     * @param add
     * @param port
     * @return
     */
    boolean match(BigInteger add, int port) {
        return ports.contains(port) && add.and(subnetmask).equals(matchingAddress);
    }

    void removePort(String port) {
        CCustomerData.ros.databaseManager.executePrepared("delete from serversubnetport where customerid=? and serversubnetid=? and port = ?;", cd.customerid, id, port.trim());
        // If the port is not in the list, indexOf gives -1 and remove throws after the database
        // row has already been deleted.
        ports.remove(ports.indexOf(Integer.parseInt(port.trim())));

        // Each of the customer's devices is told to stop tracking this subnet on the removed port.
        cd.devices.values().forEach(dev->{
            dev.removeMonitoredServer(this, Integer.parseInt(port.trim()));
        });

    }

}
