/*
 * Base type for a cloud account connection, holding its provider type and manager and requiring a
 * background and a per-region test.
 */
package ros.aws;

import org.json.JSONObject;

public abstract class CCloudConnections {

    public String type;
    public CCloudConnectionManager manager;

    abstract void test();

    abstract JSONObject test(String testregion);

    CCloudConnections(CCloudConnectionManager manager, String type) {
        this.type = type;
        this.manager = manager;
    }
}
