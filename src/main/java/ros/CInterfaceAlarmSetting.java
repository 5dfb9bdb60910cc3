/*
 * Keeps one interface alarm setting as a JSON object (name, optional recipient and four latch
 * numbers) and mirrors those values into fields. The object is stored as text in the
 * interfacealertsettings table under its id. The constructor runs update and then registers the
 * instance in ros.interfaceAlarmSettings. update copies the values from JSON into the fields and
 * calls save unless loading is set. save writes the row, inserting or updating it. remove takes
 * the entry out of the map and deletes its row.
 */
package ros;

import java.util.HashSet;

import org.json.JSONObject;

public class CInterfaceAlarmSetting {
    public JSONObject getSettings() {
        // Puts the members set into the stored settings object under "Members" on every call and
        // returns that same object, so a later save also writes the members.
        return settings.put("Members", (Object) members);
    }
    public HashSet<JSONObject> getMembers() {
        return members;
    }
    public HashSet<JSONObject> members = new HashSet<>();
    ROS ros;
    public JSONObject settings = new JSONObject();
    public int getId() {
        return id;
    }
    public String getName() {
        return name;
    }
    int id = 0;
    public String name;
    /**
     * update runs before registration. If settings lacks "name" or any latch key, getString or
     * getInt throws and the instance never reaches interfaceAlarmSettings. With loading false, the
     * row is also written at once.
     */
    CInterfaceAlarmSetting(ROS ros1, Integer id,JSONObject settings, boolean loading) {
        this.ros=ros1;
        this.id = id;
        update(settings,loading);
        ros1.interfaceAlarmSettings.put(id, this);
    }
    public void remove() {
        ros.interfaceAlarmSettings.remove(id);

       ros.databaseManager.executePrepared( "delete from interfacealertsettings where id=?",new Object[]{id});
    }
    public int getLatchAlarmThreshold() { return latchAlarmThreshold; }
    public void setLatchAlarmThreshold(int latchAlarmThreshold) { this.latchAlarmThreshold = latchAlarmThreshold; }
    public int getLatchClearThreshold() { return latchClearThreshold; }
    public void setLatchClearThreshold(int latchClearThreshold) { this.latchClearThreshold = latchClearThreshold; }
    public long getLatchAlarmValue() { return latchAlarmValue; }
    public String getRecipient() { return recipient; }
    public void setLatchAlarmValue(long latchAlarmValue) { this.latchAlarmValue = latchAlarmValue; }
    public long getLatchClearValue() { return latchClearValue; }
    public void setLatchClearValue(long latchClearValue) { this.latchClearValue = latchClearValue; }
    /**
     * These defaults are always overwritten in the constructor, because update reads all four
     * latch values and the recipient from settings.
     */
    public String recipient = "";
    public int latchAlarmThreshold = 5;
    public int latchClearThreshold = 3;
    public long latchAlarmValue = 80;
    public long latchClearValue = 50;

    public void save() {
        // save reloads every field from settings, so a value changed only through a setter is
        // replaced by the JSON value here. The latch values are read with getInt, so they stay in
        // int range although the fields are long.
        latchAlarmThreshold = settings.getInt("latchAlarmThreshold");
        latchClearThreshold = settings.getInt("latchClearThreshold");
        latchAlarmValue = settings.getInt("latchAlarmValue");
        latchClearValue = settings.getInt("latchClearValue");
        name = settings.getString("name");
        if (settings.has("recipient")) {
            recipient = settings.getString("recipient");
        }else{
            recipient = "";
        }
        // Upsert by id: a count of 0 inserts the row, and any other count updates the settings
        // text of the existing row.
        if(ros.databaseManager.getLongFromDB( "select count(*)::bigint from interfacealertsettings where id=?",new Object[]{id},0)==0) {
            ros.databaseManager.executePrepared( "insert into interfacealertsettings (id,settings) values(?,?)",new Object[]{id,settings.toString()});
        }else {
            ros.databaseManager.executePrepared("update interfacealertsettings set settings=? where id=?",new Object[]{settings.toString(),id});
        }
    }
    void update(JSONObject settings,boolean loading) {
        // The caller's JSON object is kept by reference, and "id" is written into it, so the
        // caller sees that key too.
        this.settings = settings;
        this.settings.put("id", id);
        this.name = settings.getString("name");
        if (settings.has("recipient")) {
            recipient = settings.getString("recipient");
        }else{
            recipient = "";
        }
        this.latchAlarmThreshold = settings.getInt("latchAlarmThreshold");
        this.latchClearThreshold = settings.getInt("latchClearThreshold");
        this.latchAlarmValue = settings.getInt("latchAlarmValue");
        this.latchClearValue = settings.getInt("latchClearValue");
        // With loading true nothing is written to the database; only the fields are filled.
        if (!loading) {
            save();
        }
    }
}
