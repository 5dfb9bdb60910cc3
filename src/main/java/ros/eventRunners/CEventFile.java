/*
 * Keeps a snapshot of one file found under the event-script folder: its path, name, size,
 * modification time and the last time a scan saw it. The snapshot can be exported as JSON for
 * display or as a log line. On each scan the manager calls check, which refreshes lastSeen and
 * records a new modification time when the file has changed. The manager then drops entries whose
 * lastSeen fell behind the current scan. Nothing here writes lastRun, so it stays 0 unless set
 * from outside.
 */
package ros.eventRunners;

import java.io.File;

import org.apache.log4j.Logger;
import org.json.JSONObject;

import ros.CROSUtils;

public class CEventFile {
    public long getSize() {
        return size;
    }

    public JSONObject toJSON(){
        return new JSONObject().put("path", path).put("filename", filename).put("lastSeen", lastSeen).put("lastModified", lastModified).put("size", size).put("lastRun",lastRun);
    }

    private long size;
    public String path;
    public String filename;
    public long lastSeen;
    public long lastModified;
    public String getPath() {
        return path;
    }
    public String getFilename() {
        return filename;
    }
    public long getLastSeen() {
        return lastSeen;
    }
    public long getLastModified() {
        return lastModified;
    }
    public long getLastRun() {
        return lastRun;
    }
    public long lastRun=0;
    private static Logger log=null;

    /**
     * Size is read only here; check never refreshes it, so a file edited after it was first seen
     * keeps its original size in JSON and log output.
     */
    public CEventFile(File f){
        this.log=Logger.getLogger("CEventFile:"+f.getName());
        this.size=f.length();
        this.path=f.getPath();
        this.filename=f.getName();
        this.lastSeen=System.currentTimeMillis();
        this.lastModified=f.lastModified();
        log.warn("New "+this);
    }

    @Override
    public String toString(){
        return path+" "+filename+" size:"+size+" lastSeen:"+CROSUtils.getDateLong(lastSeen)+" lastRun:"+CROSUtils.getDateLong(lastRun)+" lastModified:"+CROSUtils.getDateLong(lastModified);
    }
    public void update(long now){
        lastSeen=now;
        log.warn("update "+this);
    }

    /**
     * lastSeen is set before the comparison, so an unchanged file still counts as seen in this
     * scan. On a change, update sets it again to the same value and logs the entry.
     */
    public void check(File f, long now) {
        lastSeen=now;
        if(f.lastModified()!=lastModified){
            log.warn("modified "+CROSUtils.getDateLong(f.lastModified())+" " +this);
            lastModified=f.lastModified();
            update(now);
        }
    }

    public void destroy() {
        log.warn("destroy "+ this);
    }
}
