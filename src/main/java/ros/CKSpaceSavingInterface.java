/*
 * Keeps the same hourly approximate top list as the device-wide summary, but for one interface and
 * one traffic direction. offer feeds a HashMap of keys to nodes and a doubly linked list ordered
 * by bytes from smallest to largest. doSwaps keeps that order, and the smallest node is replaced
 * when capacity is exceeded. When a sample arrives after the window end, save queues the top rows
 * for the in or out table and keeps them in previousStats, and the list is cleared. historicRank
 * only searches history; this class does not load it.
 */
package ros;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;

public class CKSpaceSavingInterface {

    public CInterface inter;
    public int type = 0;

    public int getType() {
        return type;
    }
    
   /**
    * Most entries the map keeps; one more key replaces the current smallest node.
    */
   public final int capacity;
    /**
     * How many of the largest entries save and getTopN walk.
     */
    public final int toReturn;
    /**
     * One hour in milliseconds: 60 * 1000 * 60 = 3,600,000.
     */
    private final long period = 60 * 1000 * 60;
    /**
     * End of the current window; offer saves and clears once a timestamp passes it, and rows get
     * thisPeriod - period as their time.
     */
    public long thisPeriod = CROSUtils.getModTime(System.currentTimeMillis() + period, period);

    public CKSpaceSavingNodeInterface getSmallest() {
        return smallest;
    }

    public CKSpaceSavingNodeInterface getLargest() {
        return largest;
    }

    public HashMap<BigInteger, CKSpaceSavingNodeInterface> getNodes() {
        return nodes;
    }
    private CKSpaceSavingNodeInterface smallest = null;
    private CKSpaceSavingNodeInterface largest = null;
    /**
     * Index from key to node; each node in it is also linked between smallest and largest.
     */
    HashMap<BigInteger, CKSpaceSavingNodeInterface> nodes;

    /**
     * Chooses the table in save: true writes to the incoming table, false to the outgoing one.
     */
    boolean incoming;

    /**
     * previousStats exists already because field initializers run before this body. It also
     * records the ifindex and starts with an empty topn, because largest is still null.
     */
    public CKSpaceSavingInterface(CInterface inter, int capacity, int toReturn, int type, boolean incoming) {
        this.incoming = incoming;
        nodes = new HashMap<>();
        this.type = type;
        this.inter = inter;
        this.capacity = capacity;
        this.toReturn = toReturn;
        previousStats.put("device", inter.device.getIP());
        previousStats.put("ifindex", inter.ifindex);
        previousStats.put("topn", getTopN());
    }

    /**
     * Empties the map and both list ends; offer calls it only after save has read the old list.
     */
    private void cleanUp() {
        nodes.clear();
        largest = null;
        smallest = null;
    }

    long lastHistoryload = CROSUtils.getModTime(System.currentTimeMillis(), 24 * 60 * 60 * 1000);

    /**
     * Must run before thisPeriod advances and before cleanUp, since it reads the old window end
     * and the old list.
     */
    private void save() {
        previousStats.put("topn", getCurrent().getJSONArray("topn"));
        previousStats.put("time", thisPeriod);
        CKSpaceSavingNodeInterface tmp = largest;
        int count = 0;
        // On Postgres the table suffix derives from the window's time at a granularity of
        // ROS.summaryReportPeriod.
        long thisTimewindow = CROSUtils.getModTime(thisPeriod-period, ROS.summaryReportPeriod);
        while (tmp != null && count < toReturn) {
            // Rows carry eight values, with inter.ifindex after the device address; only the table
            // name differs by direction.
            if(incoming)
            CCustomerData.ros.databaseManager.preparedRunner.addPrepared(
                    "insert into summarytrafficinterfacein" + (ROS.isPostgres ? "_" + thisTimewindow : "") + " values(?,?,?,?,?,?,?,?)",
                    new Object[]{inter.device.ip, inter.ifindex, tmp.key, thisPeriod - period, type, tmp.bytes, tmp.pkts, tmp.flows});
            else CCustomerData.ros.databaseManager.preparedRunner.addPrepared(
                    "insert into summarytrafficinterfaceout" + (ROS.isPostgres ? "_" + thisTimewindow : "") + " values(?,?,?,?,?,?,?,?)",
                    new Object[]{inter.device.ip, inter.ifindex, tmp.key, thisPeriod - period, type, tmp.bytes, tmp.pkts, tmp.flows});
            tmp = tmp.previous;
            count++;
        }
    }

    public void offer(BigInteger key, long bytes, long pkts, long now) {
        // A later timestamp closes the window: save, move the end forward from now, clear, then
        // count this sample in the new window.
        if (now > thisPeriod) {
            save();

            thisPeriod = CROSUtils.getModTime(now + period, period);
            cleanUp();

        }

        // Known key: add the sample, then move the node up as far as its bytes allow.
        if (nodes.containsKey(key)) {
            CKSpaceSavingNodeInterface node = nodes.get(key);
            node.increment(bytes, pkts);

            doSwaps(key, node);

        } else {
            CKSpaceSavingNodeInterface node = new CKSpaceSavingNodeInterface(key, bytes, pkts, now);
            nodes.put(key, node);

            // The first node of an empty list is both smallest and largest.
            if (smallest == null) {
                smallest = node;
                largest = node;

            } else {

                // The map already includes the new key, so exceeding capacity means the new node
                // replaces the smallest in the list and the old smallest leaves the map with its
                // counts; the new node keeps only its own counts.
                if (nodes.size() > capacity) {
                    //delete node
                    node.next = smallest.next;
                    node.next.previous = node;
                    nodes.remove(smallest.key);

                } else {
                    // Room left: link the new node below the current smallest.
                    node.next = smallest;
                    smallest.previous = node;

                }
                // The new node is now the small end and doSwaps lifts it past neighbours with no
                // more bytes.
                smallest = node;
                doSwaps(key, node);

            }
        }
    }

    // moves node towards the largest end while it is at least as big as its next neighbour
    private void doSwaps(BigInteger key, CKSpaceSavingNodeInterface node) {
        // Swaps node with its larger neighbour while that neighbour has no more bytes. Example
        // A(5) B(7) C(9): A rising to 8 gives B A C and stops at C. At most 999 swaps per call.
        CKSpaceSavingNodeInterface next = node.next;
        int count = 0;
        while (next != null && node != node.next && next.bytes <= node.bytes && ++count < 1000) {
            CKSpaceSavingNodeInterface previous = node.previous;
            CKSpaceSavingNodeInterface nextnext = next.next;
            if (previous != null) {
                previous.next = next;
            }
            next.previous = previous;
            next.next = node;
            node.previous = next;
            node.next = nextnext;
            if (nextnext != null) {
                nextnext.previous = node;
            } else {
                // Nothing beyond the neighbour means node is now the largest.
                largest = node;
            }
            next = node.next;
            // If node was the smallest, the neighbour it passed takes over the small end.
            if (smallest == node) {
                smallest = node.previous;
            }
        }
    }

    public void topN() {
        topN(toReturn);
    }

    /**
     * Sums netflowrt rows filtered by the device address only, not by ifindex or direction, so the
     * result covers the whole device, limited to n groups by byte sum.
     */
    public JSONArray getTopNDB(int n, long starttime, long endtime) {
        String groupby = "appid";
        switch (type) {
            case 8:
                groupby = "srcadd";
                break;
            case 12:
                groupby = "dstadd";
                break;
            case 95:
                groupby = "appid";
                break;
            case 10000:
                groupby = "customerid,engineid";
                break;
        }
        String keyselect = groupby;
        if (type == 10000) {
            keyselect = "customerid::bigint,engineid::bigint";
        } else if (type == 95) {
            keyselect = "appid::bigint";
        }
        Vector<Object[]> v = inter.device.customerData.getRos().databaseManager.getVectorFromDBprepared(
                "select " + keyselect + ",sum(bytes)::bigint as sb,sum(pkts)::bigint as pkts,count(*)::bigint as flows from netflowrt "
                + "where device=? and firstseen>? and firstseen<? group by " + groupby + " order by sb desc limit " + n, new Object[]{inter.device.ip, starttime, endtime});
        JSONArray jsa = new JSONArray();
        for (int i = 0; i < v.size(); i++) {
            Object[] o = v.elementAt(i);
            // One key column puts bytes, pkts and flows at positions 1 to 3; the two key columns
            // of type 10000 shift them to 2 to 4. Other types add no rows.
            switch (type) {
                case 8:
                case 12:
                    jsa.put(toJSON(type, (long) o[1], (long) o[2], (long) o[3],
                            ((BigDecimal) o[0]).toBigInteger()));
                    break;
                case 95:
                    jsa.put(toJSON(type, (long) o[1], (long) o[2], (long) o[3],
                            BigInteger.valueOf((long) o[0])));
                    break;
                // Example: customerid 3 and engineid 5 combine to 12884901893; toJSON splits it
                // again.
                case 10000:
                    // customer id in the high 32 bits, engine id in the low 32 bits
                    jsa.put(toJSON(type, (long) o[2], (long) o[3], (long) o[4],
                            BigInteger.valueOf((((long) o[0]) << 32) | ((long) o[1]) & 0xFFFFFFFFL)));
                    break;
            }
        }
        return jsa;
    }

    /**
     * Formats a database row like a node's toJSON and always adds the rank from historicRank.
     */
    public JSONObject toJSON(int type, long bytes, long pkts, long flows, BigInteger key) {
        JSONObject jso = new JSONObject();
        switch (type) {
            case 8:
            case 12:
                jso.put("key", key);
                jso.put("display", CROSUtils.inet_btoa(key));
                break;
            case 10000:
                long tgpair = (key).longValue();
                jso.put("key", key);
                // The key's high and low 32 bits each name a traffic group.
                jso.put("display", ROS.masterTrafficGroups.getTrafficGroupName((int) (tgpair >> 32)) + "-->" + ROS.masterTrafficGroups.getTrafficGroupName((int) tgpair));
                break;
            default:
                jso.put("key", key);
                jso.put("display", inter.device.customerData.getApplicationName(key.intValue()));
                break;
        }
        jso.put("bytes", bytes);
        jso.put("pkts", pkts);
        jso.put("flows", flows);
        jso.put("rank", historicRank(key));
        return jso;
    }

    public void topN(int max) {
        CKSpaceSavingNodeInterface tmp = largest;
        int count = 0;
        while (tmp != null && count < max) {
            tmp = tmp.previous;
            count++;
        }
    }

    public void bottomN() {
        bottomN(toReturn);
    }

    public void bottomN(int max) {
        CKSpaceSavingNodeInterface tmp = smallest;
        int count = 0;
        while (tmp != null && count < max) {
            tmp = tmp.next;
            count++;
        }
    }

    private void insertAfter(BigInteger key, CKSpaceSavingNodeInterface node, CKSpaceSavingNodeInterface newNode) {
        newNode.previous = node;
        newNode.next = node.next;
        if (node.next == null) {
            node.next = newNode;
        } else {
            node.next.previous = newNode;
        }
        node.next = newNode;
    }

    public void show(String text) {
        CKSpaceSavingNodeInterface tmp = smallest;
        while (tmp != null) {
            tmp = tmp.next;
        }
    }

    public JSONObject getPrevious() {
        return previousStats;
    }

    /**
     * Carries the device address but not the ifindex, unlike previousStats.
     */
    public JSONObject getCurrent() {
        JSONObject jso = new JSONObject();
        jso.put("device", inter.device.getIP());
        jso.put("topn", getTopN());
        jso.put("time", thisPeriod);
        return jso;
    }

    /**
     * Walks from largest down, at most toReturn nodes, each with its rank.
     */
    final public JSONArray getTopN() {
        JSONArray jsa = new JSONArray();
        CKSpaceSavingNodeInterface tmp = largest;
        int count = 0;
        while (tmp != null && count < toReturn) {
            jsa.put(tmp.toJSON(type, inter.device.customerData, this));
            tmp = tmp.previous;
            count++;
        }
        return jsa;
    }
    public JSONObject previousStats = new JSONObject();

    /**
     * This class adds nothing to history, so historicRank returns -1 for each key while it stays
     * empty.
     */
    public ArrayList<CKSpaceSavinghistory> history = new ArrayList<>(ROS.summaryHistoryListSize + 1);

    /**
     * Returns the key's 1-based position in history, or -1; unlike the device variant, no reload
     * happens here.
     */
    public int historicRank(BigInteger searchkey) {
        for (int i = 0; i < history.size(); i++) {
            if (history.get(i).key.equals(searchkey)) {
                return i + 1;
            }
        }
        return -1;
    }
}
