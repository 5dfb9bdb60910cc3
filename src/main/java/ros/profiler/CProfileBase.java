/*
 * Defines the shared state and contract of flow-record profiles: numeric type codes, two lookup
 * maps between those codes and input form IDs, descriptive fields, hit and check counters, and
 * JSON export. Subclasses implement match to test one CFlowRecord, and updateValue to parse the
 * value string into whatever match reads. setValue stores the string before calling updateValue,
 * so parsing always sees the new text. The constructor only stores it, so a subclass constructor
 * must call updateValue itself, as the address matchers do.
 */
package ros.profiler;

import java.util.HashMap;

import org.json.JSONObject;

import ros.CDatabaseManager;
import ros.servers.CFlowRecord;

/**
 * Abstract class. match returns true if the profile matched, else false.
 *
 * constructors are package-private. updateValue() should be called after the value is
 * updated
 *
 */
public abstract class CProfileBase {

    /**
     * profiling types
     */
    public static final int srcadd = 1;
    public static final int dstadd = 2;
    public static final int add = 3;
    public static final int srcport = 4;
    public static final int dstport = 5;
    public static final int port = 6;
    public static final int protocol = 7;
    public static final int srcmac = 8;
    public static final int dstmac = 9;
    public static final int macadd = 10;
    public static final int device = 11;
    public static final int tos = 12;
    public static final int appid = 801;
    public static final int srctg = 810;
    public static final int dsttg = 811;
    public static final int tg = 812;
    public static final int subobjectAND = 898;
    public static final int subobjectOR = 899;
    public static final int and = 900;

    /**
     * converts a profiling type to the it's input form
     */
    public static final HashMap<Integer, String> typeToInputID = new HashMap<Integer, String>() {
        {
            // Each of the 19 type codes maps to its own input ID here, and InputIDToType holds the
            // exact reverse. Both maps must be edited together when a type is added.
            put(add, "profileObjectAdd");
            put(srcadd, "profileObjectAddSrc");
            put(dstadd, "profileObjectAddDst");
            put(port, "profileObjectPort");
            put(srcport, "profileObjectPortSrc");
            put(dstport, "profileObjectPortDst");
            put(and, "profileObjectAnd");
            put(subobjectOR, "profileObjectSubObjectOR");
            put(subobjectAND, "profileObjectSubObjectAND");
            put(protocol, "profileObjectProtocol");
            put(srcmac, "profileObjectMACSrc");
            put(dstmac, "profileObjectMACDst");
            put(macadd, "profileObjectMAC");
            put(device, "profileObjectDevice");
            put(tos, "profileObjectTOS");
            put(tg, "profileObjectTG");
            put(srctg, "profileObjectTGSrc");
            put(dsttg, "profileObjectTGDst");
            put(appid, "profileObjectAppID");
        }
    };

    /**
     * converts an input form to it's profiling type int
     */
    public static final HashMap<String, Integer> InputIDToType = new HashMap<String, Integer>() {
        {
            put("profileObjectProtocol", protocol);
            put("profileObjectTOS", tos);
            put("profileObjectMACSrc", srcmac);

            put("profileObjectMACDst", dstmac);
            put("profileObjectMAC", macadd);
            put("profileObjectDevice", device);

            put("profileObjectTG", tg);
            put("profileObjectTGSrc", srctg);
            put("profileObjectTGDst", dsttg);
            put("profileObjectAppID", appid);

            put("profileObjectAdd", add);
            put("profileObjectAddSrc", srcadd);
            put("profileObjectAddDst", dstadd);
            put("profileObjectPort", port);

            put("profileObjectPortSrc", srcport);
            put("profileObjectPortDst", dstport);
            put("profileObjectSubObjectOR", subobjectOR);
            put("profileObjectSubObjectAND", subobjectAND);
            put("profileObjectAnd", and);
        }
    };

    /**
     * The address matchers bump these in match: checked once per call, and hits only when the
     * configured list matched, before negate is applied.
     */
    public long hits = 0;
    public long checked = 0;

    public String name;
    public String description;
    public int id;
    public int type;
    public boolean negate;
    /**
     * Raw configuration text as entered; the constructor overwrites this empty default.
     */
    public String value = "";

    public String getName() {
        return name;
    }

    public String getValueDisplay(int type) {
        // Returns the value only when the caller asks for this profile's own type. For example, a
        // srcadd profile asked with dstadd returns an empty string.
        if (this.type == type) {
            return value;
        }
        return "";
    }

    public String getDescription() {
        return description;
    }

    public int getId() {
        return id;
    }

    public int getType() {
        return type;
    }

    public boolean isNegate() {
        return negate;
    }

    public long getHits() {
        return hits;
    }

    public long getChecks() {
        return checked;
    }

    public String getValue() {
        return value;
    }

    /**
     * Package-private, so profiles can only be built directly from inside ros.profiler.
     */
    CProfileBase(int id, int type, String name, String description, boolean negate, String value) {
        this.value = value;
        this.negate = negate;
        this.type = type;
        this.name = name;
        this.description = description;
        this.id = id;
    }

    /**
     * does the profiling
     *
     * @param flowRecord
     * @return true if profile hit
     */
    public abstract boolean match(CFlowRecord flowRecord);

    @Override
    public String toString() {
        return "id:" + id + " type:" + type + " name:" + name + " description:" + description + " negate:" + negate + " value:" + value + "\t";
    }

    /**
     * Defaults for profiles without child rules: no rules, no other profile id in use, and nothing
     * to remove. Subclasses with children can override them.
     */
    public int getRuleCount() {
        return 0;
    }

    public boolean isUsing(int id) {
        return false;
    }

    public void removeChildren(CDatabaseManager databaseManager) {

    }

    /**
     * sets the value and lets the child process it through updateValue()
     *
     * @param paramValue
     */
    public void setValue(String paramValue) {
        this.value = paramValue;
        this.updateValue();
    }

    /**
     * value updater children should overwrite, to process the value that was
     * set
     *
     */
    public abstract void updateValue();

    /**
     * converts to JSON object for client
     */
    public JSONObject toJSON() {
        // JSONObject.put returns the same object, so the chain builds one object with six keys.
        return new JSONObject()
                .put("name", name)
                .put("value", value)
                .put("negate", negate)
                .put("type", type)
                .put("description", description)
                .put("id", id);
    }

}
