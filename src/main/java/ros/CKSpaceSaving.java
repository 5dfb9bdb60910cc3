/*
 * Keeps an approximate top list of keys by byte count for one device over hour-long windows. It
 * uses a HashMap from key to node plus a doubly linked list ordered from smallest to largest
 * bytes. offer is the entry point: it adds to or creates a node, replaces the smallest entry when
 * the map outgrows capacity, and moves the node toward the large end with doSwaps. When a sample
 * arrives after the window end, save queues the top entries for database insert and copies them
 * into previousStats before the list is cleared. Output walks from largest down via previous, and
 * historicRank ranks keys against a seven-day average list reloaded about daily.
 */
package ros;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;

public class CKSpaceSaving {

    public static void main(String[] args) {
    }

    public CDevice device;
    /**
     * Selects grouping and display: 8, 12, 95 and 10000 have their own branches in getTopNDB and
     * toJSON, and toJSON shows any other value as an application name.
     */
    public int type = 0;

    public int getType() {
        return type;
    }
    /**
     * Most entries the map keeps; a new key that pushes nodes.size() past this replaces the
     * current smallest node.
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
     * End of the current window; offer flushes and resets once a timestamp passes it, and save
     * writes thisPeriod - period as the window's time.
     */
    public long thisPeriod = CROSUtils.getModTime(System.currentTimeMillis() + period, period);

    public CKSpaceSavingNode getSmallest() {
        return smallest;
    }

    public CKSpaceSavingNode getLargest() {
        return largest;
    }

    public HashMap<BigInteger, CKSpaceSavingNode> getNodes() {
        return nodes;
    }
    private CKSpaceSavingNode smallest = null;
    private CKSpaceSavingNode largest = null;
    /**
     * Index from key to node; each node in it is also linked into the list between smallest and
     * largest.
     */
    HashMap<BigInteger, CKSpaceSavingNode> nodes;

    /**
     * previousStats already exists here because field initializers run before the constructor
     * body, whatever their place in the file. getTopN returns an empty array now since largest is
     * still null, so no device lookup happens.
     */
    public CKSpaceSaving(CDevice device, int capacity, int toReturn, int type) {
        nodes = new HashMap<>();
        this.type = type;
        this.device = device;
        this.capacity = capacity;
        this.toReturn = toReturn;
        previousStats.put("device", device == null ? null : device.getIP()); // null: ros.ml.CTest
        previousStats.put("topn", getTopN());
    }

    /**
     * Drops all nodes and both list ends so the next window starts empty; offer calls it only
     * after save has read the list.
     */
    private void cleanUp() {
        nodes.clear();
        largest = null;
        smallest = null;
    }

    /**
     * Time at or after which historicRank reloads history; each reload moves it a day (86,400,000
     * ms) ahead via getModTime.
     */
    long lastHistoryload = CROSUtils.getModTime(System.currentTimeMillis(), 24 * 60 * 60 * 1000);

    /**
     * Must run before thisPeriod advances and before cleanUp, since it reads both the old window
     * end and the old list.
     */
    private void save() {
        previousStats.put("topn", getCurrent().getJSONArray("topn"));
        previousStats.put("time", thisPeriod);
        CKSpaceSavingNode tmp = largest;
        int count = 0;
        // With Postgres the table name gets a suffix derived from the window's time at a seven-day
        // granularity (604,800,000 ms).
        long thisTimewindow = CROSUtils.getModTime(thisPeriod-period, 604800000L);
        while (tmp != null && count < toReturn) {
            // Inserts are only queued on the prepared runner, from largest downward and at most
            // toReturn of them, with the window's time stored as thisPeriod - period.
            CCustomerData.ros.databaseManager.preparedRunner.addPrepared(
                    "insert into summarytraffic" + (ROS.isPostgres ? "_" + thisTimewindow : "") + " values(?,?,?,?,?,?,?)",
                    new Object[]{device.ip, tmp.key, thisPeriod - period, type, tmp.bytes, tmp.pkts, tmp.flows});
            tmp = tmp.previous;
            count++;
        }
    }

    public void offer(BigInteger key, long bytes, long pkts, long now) {
        // A timestamp past the window end closes it: the old window is saved, the end moves
        // forward from now, and the list is emptied before this sample is counted, so the sample
        // opens the new window.
        if (now > thisPeriod) {
            save();

            thisPeriod = CROSUtils.getModTime(now + period, period);
            cleanUp();

        }

        // Known key: accumulate, then move the node toward the large end as far as its new byte
        // total allows.
        if (nodes.containsKey(key)) {
            CKSpaceSavingNode node = nodes.get(key);
            node.increment(bytes, pkts);

            doSwaps(key, node);

        } else {
            CKSpaceSavingNode node = new CKSpaceSavingNode(key, bytes, pkts, now);
            nodes.put(key, node);

            // The first node of an empty list is both ends.
            if (smallest == null) {
                smallest = node;
                largest = node;

            } else {

                // The map already holds the new key, so a size above capacity means one too many.
                // The new node takes the smallest node's place, linking to its larger neighbour,
                // and the old smallest leaves the map with its counts. The new node starts from
                // its own counts only.
                if (nodes.size() > capacity) {
                    //delete node
                    node.next = smallest.next;
                    node.next.previous = node;
                    nodes.remove(smallest.key);

                } else {
                    // Room left: the new node goes in below the current smallest.
                    node.next = smallest;
                    smallest.previous = node;

                }
                // Either way the new node sits at the small end with a null previous, and doSwaps
                // then lifts it past each neighbour with no more bytes.
                smallest = node;
                doSwaps(key, node);

            }
        }
    }

    // moves node towards the largest end while it is at least as big as its next neighbour
    private void doSwaps(BigInteger key, CKSpaceSavingNode node) {
        // Each pass swaps node with its larger neighbour, relinking up to four nodes; the <= lets
        // a node pass neighbours with equal bytes. Example, smallest to largest A(5) B(7) C(9): A
        // growing to 8 passes B, giving B A C, and stops at C because 9 > 8. The counter caps one
        // call at 999 swaps.
        CKSpaceSavingNode next = node.next;
        int count = 0;
        while (next != null && node != node.next && next.bytes <= node.bytes && ++count < 1000) {
            CKSpaceSavingNode previous = node.previous;
            CKSpaceSavingNode nextnext = next.next;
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
                // No neighbour beyond next means node has reached the large end.
                largest = node;
            }
            next = node.next;
            // If node was the smallest, the neighbour it just passed becomes the small end.
            if (smallest == node) {
                smallest = node.previous;
            }
        }
    }

    public void topN() {
        topN(toReturn);
    }

    /**
     * Reads netflowrt rather than the in-memory list. It sums bytes and packets and counts rows
     * per group for this device with firstseen strictly between starttime and endtime, ordered by
     * byte sum and limited to n.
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
        // Types 95 and 10000 cast key columns to bigint so the loop below reads them as long; for
        // 8 and 12 the key is read as BigDecimal.
        String keyselect = groupby;
        if (type == 10000) {
            keyselect = "customerid::bigint,engineid::bigint";
        } else if (type == 95) {
            keyselect = "appid::bigint";
        }
        Vector<Object[]> v = device.customerData.getRos().databaseManager.getVectorFromDBprepared(
                "select " + keyselect + ",sum(bytes)::bigint as sb,sum(pkts)::bigint as pkts,count(*)::bigint as flows from netflowrt "
                + "where device=? and firstseen>? and firstseen<? group by " + groupby + " order by sb desc limit " + n, new Object[]{device.ip, starttime, endtime});
        JSONArray jsa = new JSONArray();
        for (int i = 0; i < v.size(); i++) {
            Object[] o = v.elementAt(i);
            // Column positions follow keyselect: one key column puts bytes, pkts and flows at 1 to
            // 3, and the two key columns of type 10000 shift them to 2 to 4. Types without a case
            // here add no rows.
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
                // Example: customerid 3 and engineid 5 give 3 << 32 | 5 = 12884901893; toJSON
                // splits it back with >> 32 and an int cast.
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
     * Same layout as a node's toJSON, for database rows; the rank field is always filled through
     * historicRank, which may reload history first.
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
                // The high and low 32 bits of the key each name a traffic group, joined by an
                // arrow.
                jso.put("display", ROS.masterTrafficGroups.getTrafficGroupName((int) (tgpair >> 32)) + "-->" + ROS.masterTrafficGroups.getTrafficGroupName((int) tgpair));
                break;
            default:
                jso.put("key", key);
                jso.put("display", device.customerData.getApplicationName(key.intValue()));
                break;
        }
        jso.put("bytes", bytes);
        jso.put("pkts", pkts);
        jso.put("flows", flows);
        jso.put("rank", historicRank(key));
        return jso;
    }

    public void topN(int max) {
        CKSpaceSavingNode tmp = largest;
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
        CKSpaceSavingNode tmp = smallest;
        int count = 0;
        while (tmp != null && count < max) {
            tmp = tmp.next;
            count++;
        }
    }

    private void insertAfter(BigInteger key, CKSpaceSavingNode node, CKSpaceSavingNode newNode) {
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
        CKSpaceSavingNode tmp = smallest;
        while (tmp != null) {
            tmp = tmp.next;
        }
    }

    public JSONObject getPrevious() {
        return previousStats;
    }

    /**
     * Snapshot of the live window; save copies its topn into previousStats before clearing, so
     * getPrevious returns the last finished window.
     */
    public JSONObject getCurrent() {
        JSONObject jso = new JSONObject();
        jso.put("device", device.getIP());
        jso.put("topn", getTopN());
        jso.put("time", thisPeriod);
        return jso;
    }

    /**
     * Walks from largest down through previous, at most toReturn nodes, each carrying its historic
     * rank.
     */
    final public JSONArray getTopN() {
        JSONArray jsa = new JSONArray();
        CKSpaceSavingNode tmp = largest;
        int count = 0;
        while (tmp != null && count < toReturn) {
            jsa.put(tmp.toJSON(type, device.customerData, this));
            tmp = tmp.previous;
            count++;
        }
        return jsa;
    }
    public JSONObject previousStats = new JSONObject();

    /**
     * Keys ordered by seven-day average bytes, highest first; a key's index plus one is its
     * historic rank.
     */
    public ArrayList<CKSpaceSavinghistory> history = new ArrayList<>(ROS.summaryHistoryListSize + 1);

    /**
     * Replaces history with up to ROS.summaryHistoryListSize keys of this device and type from
     * summarytraffic with firstseen in the last seven days (604,800,000 ms), ranked by average
     * bytes.
     */
    private void loadHistory() {
        long startTime = System.currentTimeMillis();
        long lookback = 604800000L;
        history.clear();
        Vector v = device.customerData.getDatabaseManager().getVectorFromDBprepared("select key,avg(bytes)::bigint as ab from summarytraffic where firstseen>"
                + (CROSUtils.now() - lookback) + " and device=? and type=? group by device,key order by ab desc limit " + ROS.summaryHistoryListSize
                , new Object[]{device.ip, type});
        for (int i = 0; i < v.size(); i++) {
            Object[] o = (Object[]) v.elementAt(i);
            history.add(new CKSpaceSavinghistory(((BigDecimal) o[0]).toBigInteger(), (long) o[1]));
        }
    }

    /**
     * Returns searchkey's 1-based position in history, or -1 when absent. It first reloads history
     * once the current time reaches lastHistoryload, then scans at most summaryHistoryListSize
     * entries linearly.
     */
    public int historicRank(BigInteger searchkey) {
        long now = System.currentTimeMillis();
        if (now >= lastHistoryload) {
            lastHistoryload = CROSUtils.getModTime(now + 24 * 60 * 60 * 1000, 24 * 60 * 60 * 1000);
            loadHistory();
        }
        for (int i = 0; i < history.size(); i++) {
            if (history.get(i).key.equals(searchkey)) {
                return i + 1;
            }
        }
        return -1;
    }
}
