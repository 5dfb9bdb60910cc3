/*
 * Builds the common JSON header for summary records: type, device address as text, bucket size,
 * server id, customer id, bucket start, a version of 1, and the build time in milliseconds.
 */
package ros;

import java.math.BigInteger;
import java.util.UUID;

import org.json.JSONObject;

class CSummaryBuilderBase {

    UUID customerid = UUID.fromString("00000000-0000-0000-0000-000000000000");

    JSONObject getBaseJsonObject(BigInteger device, String type, long modder, String serverid, long currentmod) {
        return new JSONObject()
                .put("type", type)
                .put("deviceid", CROSUtils.inet_btoa(device))
                .put("modder", modder)
                .put("serverid", serverid)
                .put("customerid", customerid)
                .put("currentmod", currentmod)
                .put("version", 1)
                .put("now", System.currentTimeMillis());
    }
}
