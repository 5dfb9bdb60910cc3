/*
 * Holds the state shared by the receiving servers: the listen port, type name, settings JSON,
 * packet count, per-packet timing statistics and an optional source mask, and turns the processor
 * arrays inherited from CFlowFielder into a JSON status report. The constructor parses the
 * settings once. start() runs run() on a new thread, and stop() only clears keepRunning, which a
 * subclass loop must poll. CServerUDP fills the timing fields from its receive loop, and toJSON
 * reports them together with the processor counters.
 */
package ros.servers;

import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

import ros.CROSUtils;
import ros.ROS;

public class CServerBase extends CFlowFielder implements Runnable {

    /**
     * Constants
     */
    private final static Logger log = Logger.getLogger("CServerBase");

    public String port;
    public long packets = 0;
    public boolean keepRunning = true;
    public boolean stopped = false;
    public String type = "";
    /**
     * All-ones by default. CServerUDP ANDs this with each sender's address hash, so the default
     * keeps every bit.
     */
    public int subnetmask = CROSUtils.inet_atoi("255.255.255.255");
    public JSONObject settings = new JSONObject("{}");
    long timeNow;
    /**
     * System.nanoTime() taken right after a packet arrives; that packet's handling time is then
     * added to elapsed.
     */
    long nstart;
    /**
     * Nanoseconds spent handling packets in the current window; the window closes and resets every
     * 10000 packets.
     */
    long elapsed = 0;
    long elapsedcount = 0;
    /**
     * Sum of the per-packet averages of all closed windows; together with elapsedcount it gives
     * getElapsedavg.
     */
    long elapsedsum = 0;
    long elapsedmax = 0;
    /**
     * Starts at Long.MAX_VALUE so the first closed window always sets it.
     */
    long elapsedmin = Long.MAX_VALUE;
    long ndiff;
    public ROS ros;

    /**
     * @return the nstart
     */
    public long getNstart() {
        return nstart;
    }

    /**
     * @return the elapsed
     */
    public long getElapsed() {
        return elapsed;
    }

    /**
     * @return the elapsedcount
     */
    public long getElapsedcount() {
        return elapsedcount;
    }

    /**
     * @return the elapsedsum
     */
    public long getElapsedsum() {
        return elapsedsum;
    }

    /**
     * @return the elapsedmax
     */
    public long getElapsedmax() {
        return elapsedmax;
    }

    /**
     * @return the elapsedavg
     */
    public long getElapsedavg() {
        // An average of window averages, e.g. windows of 4000 and 6000 ns give 10000 / 2 = 5000.
        // Before any window closes this returns zero, which also avoids dividing by zero.
        return elapsedcount == 0 ? 0 : elapsedsum / elapsedcount;
    }

    /**
     * Appends one status object per created processor to ret and returns {drops, ignored} summed
     * over them; toJSON reads the result by index in that order. Empty slots add nothing, so an
     * array with no processors returns {0, 0}.
     */
    public long[] addProcessorStat(CNetflow[] processor, JSONArray ret, boolean full) {
        long drops = 0;
        long ignored = 0;
        for (int i = 0; i < processor.length; i++) {
            // A null slot has had no packet of its version yet, so no processor or thread exists
            // for it.
            if (processor[i] == null) {
            } else {
                JSONObject jso = new JSONObject().
                        put("type", type).
                        put("thread", i).
                        put("port", processor[i].getReceived()).
                        put("received", processor[i].getReceived()).
                        put("dropped", processor[i].getDroppedReceiver()).
                        put("current", processor[i].getReceivedPackets().size()).
                        put("max", processor[i].getMax()).
                        put("deviceCount", processor[i].seendevice.size());
                // The device list is added only for the full report; deviceCount is always
                // present.
                if (full) {
                    jso.put("devices", processor[i].seendevice());
                }
                ret.put(jso);
                ignored += processor[i].getIgnored();
                drops += processor[i].getDroppedReceiver();
            }
        }
        return new long[]{drops, ignored};
    }

    public JSONObject toJSON() {
        return toJSON(true);
    }

    /**
     * Processor statistics are gathered only when the type contains "flow" in any letter case,
     * e.g. "NetFlow" becomes "netflow" and matches. Otherwise processors stays empty and drops and
     * ignored are 0.
     */
    public JSONObject toJSON(boolean full) {
        JSONObject ret = new JSONObject();
        ret.put("type", type);
        ret.put("settings", new JSONObject(settings));
        ret.put("port", port);
        ret.put("stopped", stopped);
        ret.put("packets", packets);
        long drops = 0;
        long ignored = 0;
        JSONArray processors = new JSONArray();
        if (type.toLowerCase().contains("flow")) {
            long[] aret = addProcessorStat(getProcessorssv1(), processors, full);
            drops += aret[0];
            ignored += aret[1];
            aret = addProcessorStat(getProcessorssv5(), processors, full);
            drops += aret[0];
            ignored += aret[1];
            aret = addProcessorStat(getProcessorssv7(), processors, full);
            drops += aret[0];
            ignored += aret[1];
            aret = addProcessorStat(getProcessorssv9(), processors, full);
            drops += aret[0];
            ignored += aret[1];
            aret = addProcessorStat(getProcessorsvIPFIX(), processors, full);
            drops += aret[0];
            ignored += aret[1];
            aret = addProcessorStat(getProcessorssflowV5(), processors, full);
            drops += aret[0];
            ignored += aret[1];
            aret = addProcessorStat(getProcessorssv2(), processors, full);
            drops += aret[0];
            ignored += aret[1];
        }
        // drops and ignored are totals over all seven processor arrays.
        ret.put("processors", processors);
        ret.put("drops", drops);
        ret.put("ignored", ignored);
        return ret;
    }

    /**
     * @return the elapsedmin
     */
    public long getElapsedmin() {
        return elapsedmin;
    }

    /**
     * @return the ndiff
     */
    public long getNdiff() {
        return ndiff;
    }

    /**
     * @return the type
     */
    public String getType() {
        return type;
    }

    /**
     * @return the settings
     */
    public JSONObject getSettings() {
        return settings;
    }

    /**
     * @return the port
     */
    public String getPort() {
        return port;
    }

    /**
     * @return the packets
     */
    public long getPackets() {
        return packets;
    }

    /**
     * @return the stopped
     */
    public boolean isStopped() {
        return stopped;
    }
    
    /**
     * Set only when sourcemask has the form address/mask. CServerUDP then credits every packet to
     * sourceIP instead of its sender.
     */
    boolean setIP=false;
    int sourceIP=0;

    /**
     * Constructor
     */
    public CServerBase(ROS ros, String port, String type, String settings) {
        super(ros);

        log.debug("Settings:" + settings + " port:" + port + " type:" + type);

        this.ros = ros;
        this.type = type;
        this.settings = new JSONObject(settings);
        this.port = port;
        if (this.settings.has("sourcemask")) {
            try {
                if (this.settings.getString("sourcemask").contains("/")) {
                    String[] d = this.settings.getString("sourcemask").split("/");
                    subnetmask = CROSUtils.inet_atoi(d[1]);
                    this.sourceIP = CROSUtils.inet_atoi(d[0]);
                    // Set last, so a failure while parsing either part leaves setIP false.
                    setIP=true;
                } else {
                    subnetmask = CROSUtils.inet_atoi(this.settings.getString("sourcemask"));
                }
            } catch (Exception e) {
                subnetmask = CROSUtils.inet_atoi("255.255.255.255");
                log.warn(e, e.fillInStackTrace());
            }
        }
    }

    /**
     * Does nothing here; a subclass supplies the receive loop.
     */
    @Override
    public void run() {
    }

    /**
     * Returns at once; run() proceeds on the new thread.
     */
    public void start() {
        log.warn("Starting Server " + this);
        new Thread(this).start();
    }

    public void stop() {
        log.warn("Stopping server " + this);
        // Only signals the loop; the loop ends when run() next checks the flag, not here.
        keepRunning = false;
    }

    @Override
    public String toString() {
        // Used in log lines; CServerUDP replaces it with the packet count.
        return port + "";
    }
}
