/*
 * Linked entry counting flows for a composite server key, with JSON output that nests the key's
 * own JSON and adds a historic rank when a ranking list is given.
 */
package ros;

import org.json.JSONObject;

public class CKSpaceSavingServer {

    CKSpaceSavingServer previous = null;
    CKSpaceSavingServer next = null;
    long flows;
    long error = 0;
    CKSpaceSavingServerComposite key;

    /**
     * Starts at the given flow count; increment adds one per further flow.
     */
    public CKSpaceSavingServer(CKSpaceSavingServerComposite key, long now, long flows) {
        this.key = key;
        this.flows = flows;
    }

    public String toString() {
        return key + " flows:" + flows + " error:" + error;
    }

    void increment() {
        this.flows += 1;
    }

    public JSONObject toJSON(CKSpaceSavingServers ss) {
        JSONObject jso = new JSONObject();
        jso.put("flows", flows);
        jso.put("key", key.toJSON());

        if (ss != null) {
            jso.put("rank", ss.historicRank(key));
        }

        return jso;
    }

}
