/*
 * Node of a per-interface top list, matching the device-wide node in fields and behaviour but tied
 * to the interface list for rank lookup. previous links toward smaller and next toward larger byte
 * totals; it counts bytes, packets and flows and renders JSON.
 */
package ros;

import java.math.BigInteger;

import org.json.JSONObject;

public class CKSpaceSavingNodeInterface {

    CKSpaceSavingNodeInterface previous = null;  //smaller
    CKSpaceSavingNodeInterface next = null;  //larger
    long bytes;
    long pkts;
    long flows;
    long error = 0;
    BigInteger key;

    /**
     * Created for a key's first sample, so flows starts at 1.
     */
    public CKSpaceSavingNodeInterface(BigInteger key, long bytes, long pkts, long now) {
        this.key = key;
        this.bytes = bytes;
        this.pkts = pkts;
        this.flows = 1;
    }

    public String toString() {
        return key + " bytes:" + bytes + " pkts:" + pkts + " flows:" + flows + " error:" + error;
    }

    /**
     * Adds one sample; the owning list must reorder the node afterwards because order follows
     * bytes.
     */
    void increment(long bytes, long pkts) {
        this.bytes += bytes;
        this.pkts += pkts;
        flows += 1;
    }

    /**
     * Rank appears only when a list is given; the two-argument overload passes null and omits it.
     */
    public JSONObject toJSON(int type, CCustomerData cd, CKSpaceSavingInterface ss) {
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
                // The key's high and low 32 bits each name a traffic group.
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
        return jso;    }

    public JSONObject toJSON(int type, CCustomerData cd){
        return toJSON(type, cd, null);
    }
}
