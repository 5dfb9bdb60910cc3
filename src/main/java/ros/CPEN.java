/*
 * Holds one numbered vendor's field types keyed by field id, with addPen merging a repeated id
 * into the existing CPENType through update.
 */
package ros;

import java.util.HashMap;

public class CPEN {

    int penid;
    String name;

    public CPEN(int penid, String name) {
        this.penid = penid;
        this.name = name;
    }
    HashMap<Integer,CPENType> entries = new HashMap<Integer,CPENType>();

    public int getPenid() {
        return penid;
    }

    public String getName() {
        return name;
    }

    public HashMap<Integer, CPENType> getEntries() {
        return entries;
    }
    public enum decoderType {
        UNKNOWN,
        BUFFER, 
        CHAR, 
        INT8, 
        INT16, 
        INT32, 
        INT64, 
        IPV4ADDRESS, 
        IPV6ADDRESS, 
        MACADDRESS, 
        PATH, 
        STRING, 
        STRING_INDEX, 
        TIMEVAL, 
        UNSIGNEDINT16, 
        UNSIGNEDINT32, 
        UNSIGNEDINT64, 
        UNSIGNEDINT8
    }

    /**
     * A later definition for an id already present updates that entry in place instead of
     * replacing the object.
     */
    void addPen(String name, int id, String type, String description, String storageField) {
        if (!entries.containsKey(id)) {           
            entries.put(id,new CPENType(id,name,type,description,storageField));
        } else {
            entries.get(id).update(name, type, description, storageField);
        }
    }

}
