/*
 * Describes an archive file that was loaded into a named database table for a user and server. It
 * can render itself as JSON, record itself in the loadedarchives table and undo the load.
 */
package ros;

import org.apache.log4j.Logger;
import org.json.JSONObject;

public class CLoadedArchive {

    private final static Logger log = Logger.getLogger("CLoadedArchive");

    String user;

    String memoryname;

    String serverid;
    String filename;

    long loaded;
    long size;

    /**
     * The memory name is both the table that holds the archive's rows and the table that remove()
     * drops.
     */
    public CLoadedArchive(String serverid, String user, String filename, long loaded, long size, String memoryname) {
        this.memoryname = memoryname;
        this.user = user;
        this.serverid = serverid;
        this.filename = filename;
        this.loaded = loaded;
        this.size = size;
    }

    public String getServerid() {
        return serverid;
    }

    public String getMemoryname() {
        return memoryname;
    }

    public String getUser() {
        return user;
    }

    public String getFilename() {
        return filename;
    }

    public long getLoaded() {
        return loaded;
    }

    public long getSize() {
        return size;
    }

    public JSONObject toJSON() {
        return new JSONObject()
                .put("user", user)
                .put("serverid", serverid)
                .put("filename", filename).
                put("loaded", loaded)
                .put("memoryname", memoryname).
                put("size", size);
    }

    void save(CDatabaseManager dm) {
        dm.executePrepared("insert into loadedarchives (serverid,userid,filename,loaded,size,memoryname) values(?,?,?,?,?,?) ",
                new Object[]{serverid, user, filename, loaded, size, memoryname});

    }

    /**
     * Undoes the load in three steps: it drops the in-memory registry entry keyed by filename,
     * drops the table named by memoryname, then deletes the loadedarchives row for that filename.
     * Logging the JSON first records what was removed.
     */
    void remove(CDatabaseManager databaseManager) {
        log.warn("Removing archive " + toJSON());
        ROS.loadedArchives.remove(filename);
        databaseManager.executePrepared("DROP table " + memoryname, null);
        databaseManager.executePrepared("delete from loadedarchives where filename=?", new Object[]{filename});
    }
}
