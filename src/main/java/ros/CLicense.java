/*
 * Holds the active license: a license string is decrypted into a JSON object, and update(boolean)
 * copies its Expires, Duration, Flow Devices, Non Flow Devices and Flows Per Second keys into
 * fields, storing the string in the serverparams table unless loading. The check methods compare
 * those fields with the clock, the running server id and the shared customer data, and ok()
 * combines the expiry, server and disabled-device checks. updateFromHomeWorld sends a remotely
 * supplied license through the same path with saving enabled.
 */
package ros;

import org.apache.log4j.Logger;
import org.json.JSONObject;

public class CLicense {

    private final static Logger log = Logger.getLogger("CLicense");
    ROS ros;
    /**
     * Starts at -1, and nothing in this class assigns it.
     */
    public int callHomeSuccess = -1;

    public int isCallHomeSuccess() {
        return callHomeSuccess;
    }

    public CLicense(ROS ros) {
        this.ros = ros;
    }

    public JSONObject getLicenseJSON() {
        return licenseJSON;
    }
    /**
     * Expiry in epoch milliseconds; 0 means the license never expires, which both expired() and
     * getExpirationDate() honour.
     */
    long expires = 0;
    /**
     * A limit of 0 here means no limit to devicesExceeded().
     */
    public long flowdevices = 0;
    long nonflowdevices = 0;

    public long getFlowdevices() {
        return flowdevices;
    }

    public long getNonflowdevices() {
        return nonflowdevices;
    }
    long flows = 0;

    public long getFlows() {
        return flows;
    }

    public long getExpires() {
        return expires;
    }

    public long getDevices() {
        return flowdevices;
    }
    public boolean disabledDevices = false;

    public boolean disabledDevices() {
        return disabledDevices;
    }
    public JSONObject licenseJSON;
    public String licenseString;
    public JSONObject fromHomeworld;

    /**
     * Returns false when no limit is set or the seen flow rate is at or under the limit; with a
     * limit of 1000, a rate of 1000 is not exceeded but 1001 is. It also returns true when ros or
     * the customer data is null, since the middle test then cannot pass.
     */
    public boolean flowsExceeded() {
        if (flows == 0) {
            return false;
        }
        if (ros != null && ROS.customerData != null && ROS.customerData.flowsPerSecondAll() <= flows) {
            return false;
        }
        return true;
    }

    /**
     * Counts entries in the shared customer device map against the limit, with the same null
     * handling as flowsExceeded.
     */
    public boolean devicesExceeded() {
        if (flowdevices == 0) {
            return false;
        }
        if (ros != null && ROS.customerData != null && ROS.customerData.devices != null
                && ROS.customerData.devices.size() <= flowdevices) {
            return false;
        }
        return true;
    }

    /**
     * Falls back to a fixed mail link when the license has no reseller contact field.
     */
    public String resellerContactDetails() {
        if (licenseJSON != null && licenseJSON.has("Reseller Contact Details")) {
            return licenseJSON.getString("Reseller Contact Details");
        }
        return "<a href=\"mailto:license.vendor.example\" target=\"_top\">Send Mail</a>";
    }

    /**
     * An expiry equal to the current time counts as expired, since only a strictly later time
     * passes.
     */
    public boolean expired() {
        if (expires == 0) {
            return false;
        }
        if (expires > System.currentTimeMillis()) {
            return false;
        }
        return true;
    }

    public String getExpirationDate() {
        if (expires == 0) {
            return "Never";
        }
        return CROSUtils.getDate(expires);
    }

    public String getLicenseString() {
        return licenseString;
    }

    /**
     * Resets the held string to the default and applies the decoded license without saving, then
     * compares the incoming string with that default. A different string longer than 10 characters
     * replaces it and is applied with the caller's loading flag. In the other branch, a string of
     * at least 10 characters is adopted as is, so exactly 10 characters lands there. Null or
     * shorter input takes the default path before the second apply.
     */
    public void update(String licenseString, boolean loading) {
        log.debug("licenseString:" + licenseString);
        this.licenseString = CDatabaseManager.defaultLicense;
        licenseJSON = CROSUtils.decryptLicense(licenseString);
        // Passing true applies the decoded fields at once but skips the database write.
        update(true);
        //update now but wait to save until we load.
        if (licenseString != null && this.licenseString != null && licenseString.length() > 10) {
            if (!licenseString.equals(this.licenseString)) {
                this.licenseString = licenseString;
                licenseJSON = CROSUtils.decryptLicense(licenseString);
                log.warn("Updating license to:" + CROSUtils.decryptLicense(licenseString) + " from:" + licenseJSON + " loading:" + loading);
                update(loading);
            } else {
                log.warn("Not Updating Same License loading:" + loading);
            }
        } else {
            if (licenseString != null && licenseString.length() >= 10) {
                log.warn("Updating new License loading:" + loading + " got:" + CROSUtils.decrypt(licenseString));
                log.warn("Updating new License loading:" + loading + " got:" + CROSUtils.decryptLicense(licenseString));
                this.licenseString = licenseString;
                licenseJSON = CROSUtils.decryptLicense(licenseString);
            } else {
                log.warn("Updating Null License loading:" + loading);
                this.licenseString = ros.databaseManager.defaultLicense;
                licenseJSON = CROSUtils.decryptLicense(licenseString);
            }
            update(loading);
        }

    }

    /**
     * Requires licenseJSON to be non-null. With loading false it writes licenseString to
     * serverparams, inserting the 'license' row when the count is 0 and updating it otherwise.
     * Fields change only for keys that are present, so a key missing from a new license leaves the
     * earlier value in place.
     */
    public void update(boolean loading) {
        log.warn("Updating license to:" + licenseJSON + " from:" + licenseJSON + " loading:" + loading);
        if (!loading) {
            if (ros.databaseManager.getLongFromDB("select count(*)::bigint from serverparams where key=?", new Object[]{"license"}, 0) == 0) {
                ros.databaseManager.executePrepared("insert into serverparams values('license',?)", new Object[]{licenseString});
            } else {
                ros.databaseManager.executePrepared("update serverparams set value=? where key=?", new Object[]{licenseString, "license"});
            }
        }
        if (licenseJSON.has("Expires")) {
            expires = licenseJSON.getLong("Expires");
            log.warn("Updating Expiry ros.installtime:" + CROSUtils.getDate(ros.installtime) + " expires:" + CROSUtils.getDate(expires));
        }
        // Duration counts from install time and is used only when expires is already in the past
        // (including 0) and the duration is positive; an install time T with a 30-day Duration
        // gives T + 2,592,000,000 ms.
        if (licenseJSON.has("Duration")) {
            if (expires < System.currentTimeMillis()) {
                if (licenseJSON.getLong("Duration") > 0) {
                    expires = ros.installtime + licenseJSON.getLong("Duration");
                    log.warn("Updating Duration ros.installtime:" + CROSUtils.getDate(ros.installtime) + " expires:" + CROSUtils.getDate(expires));
                }
            }
        }
        if (licenseJSON.has("Flow Devices")) {
            flowdevices = licenseJSON.getLong("Flow Devices");
            log.warn("Updating Flow Devices:" + flowdevices);
        }
        if (licenseJSON.has("Non Flow Devices")) {
            nonflowdevices = licenseJSON.getLong("Non Flow Devices");
            log.warn("Updating Non Flow Devices:" + nonflowdevices);
        }
        if (licenseJSON.has("Flows Per Second")) {
            flows = licenseJSON.getLong("Flows Per Second");
            log.warn("Updating Flows:" + flows);
        }

    }

    /**
     * A missing decoded license counts as ok. Otherwise expiry, server binding and disabledDevices
     * can each veto; the device and flow limits are not checked here.
     */
    public boolean ok() {
        if (licenseJSON == null) {
            return true;
        }
        if (expired()) {
            return false;
        }

        if (wrongServer()) {
            return false;
        }
        if (disabledDevices()) {
            return false;
        }
        return true;
    }

    public JSONObject getFromHomeworld() {
        return fromHomeworld;
    }

    /**
     * Always stores the remote object, but only a 'license' key triggers an update, and that
     * update saves.
     */
    void updateFromHomeWorld(JSONObject fromHomeworld) {
        this.fromHomeworld = fromHomeworld;
        if (fromHomeworld != null && fromHomeworld.has("license")) {
            update(fromHomeworld.getString("license"), false);
        }

    }

    @Override
    public String toString() {
        if (licenseJSON != null) {
            return licenseJSON.toString();
        }
        return "null";
    }

    /**
     * A license with a serverid fits only an exactly matching serverid running argument; a license
     * without the key fits any server.
     */
    public boolean wrongServer() {
        if (licenseJSON != null && licenseJSON.has("serverid")) {
            return !licenseJSON.getString("serverid").equals(ros.runningargs.get("serverid"));
        }
        return false;

    }

    /**
     * Reads ROS.customerData and its device map directly, so both must be set before this is
     * called.
     */
    JSONObject toJSON() {
        return new JSONObject().put("license", licenseJSON).put("devicesExceeded", devicesExceeded()).put("flowsExceeded", flowsExceeded()).put("serverId", ros.runningargs.get("serverid")).put("flowsPerSecond seen", ROS.customerData.flowsPerSecondAll()).put("flowsAllowed", flows).put("devicesAllowed", flowdevices).put("expired", expired()).put("expires", expires).put("expiresH", expires == 0 ? "Never" : CROSUtils.getDateLong(expires)).put("devicesSeen", ROS.customerData.devices.size());
    }
}
