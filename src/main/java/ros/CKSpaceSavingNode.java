/*
 * One counted key in the device-wide top list: previous links toward smaller and next toward
 * larger byte totals, and the owning list reorders nodes after each increment. It holds byte,
 * packet and flow totals and renders them as JSON.
 */
package ros;

import java.math.BigInteger;

import org.json.JSONObject;

public class CKSpaceSavingNode {

    CKSpaceSavingNode previous = null;  //smaller
    CKSpaceSavingNode next = null;  //larger
    long bytes;
    long pkts;
    long flows;
    long error = 0;
    BigInteger key;

    /**
     * A node is made for a key's first sample, so flows starts at 1.
     */
    public CKSpaceSavingNode(BigInteger key, long bytes, long pkts, long now) {
        this.key = key;
        this.bytes = bytes;
        this.pkts = pkts;
        this.flows = 1;
    }

    public String toString() {
        return key + " bytes:" + bytes + " pkts:" + pkts + " flows:" + flows + " error:" + error;
    }

    /**
     * Adds one sample; the caller then reorders the node, since list order depends on bytes.
     */
    void increment(long bytes, long pkts) {
        this.bytes += bytes;
        this.pkts += pkts;
        flows += 1;
    }

    /**
     * Display text depends on type as in the list's toJSON; rank is added only when a list is
     * passed, so the two-argument overload leaves it out.
     */
    public JSONObject toJSON(int type, CCustomerData cd, CKSpaceSaving ss) {
        JSONObject jso = new JSONObject();
        switch (type) {
            case 8:
            case 12:
                jso.put("key", key);
                jso.put("display", CROSUtils.inet_btoa(key));
                break;
            case 10000:
                long tgpair = key.longValue();
                jso.put("key", key);
                jso.put("display", ROS.masterTrafficGroups.getTrafficGroupName((int) (tgpair >> 32)) + "-->" + ROS.masterTrafficGroups.getTrafficGroupName((int) tgpair));
                break;
            default:
                jso.put("key", key);
                jso.put("display", cd.getApplicationName(key.intValue()));
                break;
        }
        jso.put("bytes", bytes);
        jso.put("pkts", pkts);
        jso.put("flows", flows);
        if (ss != null) {
            jso.put("rank", ss.historicRank(key));
        }
        return jso;
    }

    public JSONObject toJSON(int type, CCustomerData cd) {
        return toJSON(type, cd, null);
    }
}
