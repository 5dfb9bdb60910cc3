/*
 * Sends text as UDP syslog datagrams to a list of targets, and turns event JSON into HTML mail
 * bodies. updateSyslog() parses a comma-separated server string into CSyslogTarget objects and
 * switches sending on or off. send() then writes one datagram per target through a single shared
 * socket. The public per-event syslog and mail flags are only exposed through getters here, and
 * send() never checks them. sendMail() hands a subject and a body built by prettyMail() to
 * ROS.customerData.addmail, which uses ROS.prettyValue and CReports headings for the table cells.
 */
package ros;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;
import org.json.JSONObject;

import ros.reports.CReports;

public class CSyslogSender {

    private final static Logger log = Logger.getLogger("CSyslogSender");
    /**
     * Owning ROS instance; prettyMail() uses it to format each cell value.
     */
    ROS ros;

    /**
     * Last raw value given to updateSyslog(). It is stored before parsing, so it stays even when
     * the string is empty or fails to parse.
     */
    public String syslogServer = "";
    /**
     * Stays null until updateSyslog() receives a non-empty value. A later empty value turns
     * sending off but leaves the old targets here.
     */
    CSyslogTarget[] syslogTargets = null;
    public boolean syslogEnabled = false;

    /**
     * Per-event switches for device flow start and stop, read through the getters below. send()
     * itself ignores them.
     */
    public boolean syslogEnabledDeviceRestartsSendingFlows = false;
    public boolean syslogEnabledDeviceStopsSendingFlows = false;
    public boolean mailEnabledDeviceRestartsSendingFlows = false;
    public boolean mailEnabledDeviceStopsSendingFlows = false;
	
    public boolean syslogEnabledInterfaceUsageTriggered = false;
	public boolean isSyslogEnabledInterfaceUsageTriggered() {
		return syslogEnabledInterfaceUsageTriggered;
	}
	public boolean isSyslogEnabledInterfaceUsageCleared() {
		return syslogEnabledInterfaceUsageCleared;
	}
	public boolean isMailEnabledInterfaceUsageTriggered() {
		return mailEnabledInterfaceUsageTriggered;
	}
	public boolean isMailEnabledInterfaceUsageCleared() {
		return mailEnabledInterfaceUsageCleared;
	}
	public boolean syslogEnabledInterfaceUsageCleared = false;
    public boolean mailEnabledInterfaceUsageTriggered = false;
    public boolean mailEnabledInterfaceUsageCleared = false;
	/**
	 * Unlike its neighbours, this reads the global ROS.customerData setting rather than a field of
	 * this class.
	 */
	public boolean isMailEnabled() {
		return ROS.customerData.mailEnabled;
	}
	public boolean syslogEnabledBlackListSrc = false;
    public boolean syslogEnabledBlackListDst = false;

    public boolean syslogEnabledSynDstNetworkAndPortSweep = false;
    public boolean syslogEnabledSynDstPortSweep = false;
    public boolean syslogEnabledSynDstUnreachableServer = false;
	public boolean syslogEnabledSynSrcNetworkAndPortSweep = false;
    public boolean syslogEnabledSynSrcPort = false;
    public boolean syslogEnabledSynSrcNetworkSweep = false;
    public boolean syslogEnabledProfile = false;

    public boolean mailEnabledBlackListSrc = false;
    public boolean mailEnabledBlackListDst = false;

    public boolean mailEnabledSynDstNetworkAndPortSweep = false;
    public boolean mailEnabledSynDstPortSweep = false;
    public boolean mailEnabledSynDstUnreachableServer = false;
    public boolean mailEnabledSynSrcNetworkAndPortSweep = false;
    public boolean mailEnabledSynSrcPort = false;
    public boolean mailEnabledSynSrcNetworkSweep = false;
    public boolean mailEnabledProfile = false;
    
	public boolean isMailEnabledBlackListSrc() {
		return mailEnabledBlackListSrc;
	}
	public boolean isMailEnabledBlackListDst() {
		return mailEnabledBlackListDst;
	}
	public boolean isMailEnabledSynDstNetworkAndPortSweep() {
		return mailEnabledSynDstNetworkAndPortSweep;
	}
	public boolean isMailEnabledSynDstPortSweep() {
		return mailEnabledSynDstPortSweep;
	}
	public boolean isMailEnabledSynDstUnreachableServer() {
		return mailEnabledSynDstUnreachableServer;
	}
	public boolean isMailEnabledSynSrcNetworkAndPortSweep() {
		return mailEnabledSynSrcNetworkAndPortSweep;
	}
	public boolean isMailEnabledSynSrcPort() {
		return mailEnabledSynSrcPort;
	}
	public boolean isMailEnabledSynSrcNetworkSweep() {
		return mailEnabledSynSrcNetworkSweep;
	}
	public boolean isMailEnabledProfile() {
		return mailEnabledProfile;
	}
	
    public boolean isSyslogEnabledSynDstNetworkAndPortSweep() {
		return syslogEnabledSynDstNetworkAndPortSweep;
	}
	public boolean isSyslogEnabledSynDstPortSweep() {
		return syslogEnabledSynDstPortSweep;
	}
	public boolean isSyslogEnabledSynDstUnreachableServer() {
		return syslogEnabledSynDstUnreachableServer;
	}
	public boolean isSyslogEnabledSynSrcNetworkAndPortSweep() {
		return syslogEnabledSynSrcNetworkAndPortSweep;
	}
	public boolean isSyslogEnabledSynSrcPort() {
		return syslogEnabledSynSrcPort;
	}
	public boolean isSyslogEnabledSynSrcNetworkSweep() {
		return syslogEnabledSynSrcNetworkSweep;
	}
	public boolean isSyslogEnabledBlackListSrc() {
		return syslogEnabledBlackListSrc;
	}
	public boolean isSyslogEnabledBlackListDst() {
		return syslogEnabledBlackListDst;
	}
	public boolean isSyslogEnabledProfile() {
		return syslogEnabledProfile;
	}
	public boolean isSyslogEnabledDeviceRestartsSendingFlows() {
		return syslogEnabledDeviceRestartsSendingFlows;
	}
	public boolean isSyslogEnabledDeviceStopsSendingFlows() {
		return syslogEnabledDeviceStopsSendingFlows;
	}
	public boolean isMailEnabledDeviceRestartsSendingFlows() {
		return mailEnabledDeviceRestartsSendingFlows;
	}
	public boolean isMailEnabledDeviceStopsSendingFlows() {
		return mailEnabledDeviceStopsSendingFlows;
	}

    
    /**
     * One unbound UDP socket shared by all targets. It stays null if creation failed in the
     * constructor.
     */
    DatagramSocket socket;

    /**
     * A SocketException while opening the socket is only logged, so the object is still built.
     */
    public CSyslogSender(ROS ros) {
        this.ros = ros;
        try {
            socket = new DatagramSocket();
        } catch (SocketException ex) {
            log.warn(ex, ex.fillInStackTrace());
        }
    }

    /**
     * Splits the value on commas and builds one CSyslogTarget per part, e.g.
     * "hostA:514,hostB:1514" gives two targets. The new array replaces the old one only once every
     * part has parsed.
     */
    void updateSyslog(String value) {
        syslogServer = value;
        log.debug("updateSyslog " + syslogServer);
        if (!syslogServer.isEmpty()) {
            // A NumberFormatException from a bad port, facility or level in any part is not caught
            // here. It leaves the previous targets and syslogEnabled as they were.
            String[] parts = syslogServer.split(",");
            CSyslogTarget[] targets = new CSyslogTarget[parts.length];
            for (int i = 0; i < parts.length; i++) {
                targets[i] = new CSyslogTarget(parts[i]);
            }
            syslogTargets = targets;
            syslogEnabled = true;
        } else {
            syslogEnabled = false;
        }
    }

    /**
     * Does nothing until updateSyslog() has turned sending on. An IOException on one target is
     * logged and skips the targets after it in the array.
     */
    public void send(String msgText) {
        if (!syslogEnabled) {
            return;
        }
        try {
            for (CSyslogTarget t : syslogTargets) {

                // The priority is facility*8+level, using the static values shared by all targets.
                // For example, facility 23 and level 5 put "<189>" before the text.
                temptext = "<" + (CSyslogTarget.facility * 8 + CSyslogTarget.level) + ">" + msgText;

                byte[] message = temptext.getBytes();
                DatagramPacket packet = new DatagramPacket(message, message.length, t.address, t.port);

                // Counted before the send, so a datagram that fails still raises the count.
                t.sent++;
                socket.send(packet);
            }

        } catch (NumberFormatException | IOException e) {
            log.warn(e, e.fillInStackTrace());
        }
    }

    public CSyslogTarget[] getSyslogTargets() {
        return syslogTargets;
    }

    public boolean isSyslogEnabled() {
        return syslogEnabled;
    }

    /**
     * Scratch field holding the last formatted datagram text; each send() iteration overwrites it.
     */
    String temptext ;

    /**
     * Uses the "recipient" key only when it is present and non-empty; otherwise calls the addmail
     * overload without a recipient. A missing "eventname" key makes getString throw.
     */
    void sendMail(JSONObject fd) {
        if ( fd.has("recipient") && !(fd.getString("recipient").isEmpty())) {
        ROS.customerData.addmail(fd.getString("recipient"), "Event Of Type \"" + fd.getString("eventname") + "\" from Anuview Flow",
                prettyMail(fd));
        } else {
          ROS.customerData.addmail("Event Of Type \"" + fd.getString("eventname") + "\" from Anuview Flow",
                prettyMail(fd));          
        }
    }

    /**
     * Builds an HTML table with one row per key, in the order keySet() yields them, then appends
     * the raw JSON between marker lines.
     */
    private String prettyMail(JSONObject fd) {

        StringBuilder sb = new StringBuilder();
        List<String> keys = new ArrayList<String>(fd.keySet());
        String eventer = null;
        sb.append("<table>");
        for (String k : keys) {
        	// The eventer value is picked up only when its key is reached. Only that row and later
        	// rows with the same value are bolded.
        	if (k.equalsIgnoreCase("eventer")) {
        		eventer = fd.get(k) + "";
        	}
        	sb.append("<tr><td>" + prettyKey(k) + "</td><td>");
        	
        	if (eventer != null && (fd.get(k) + "").equals(eventer)) {
        		sb.append("<b>" + ros.prettyValue(k, fd.get(k) + "") + "</b>");
        	} else {
        		sb.append(ros.prettyValue(k, fd.get(k) + ""));
        	}
            sb.append("</td></tr>");
        }
        sb.append("</table><p/>");
        sb.append("#JSON Start---------------------------------</p>\r\n");
        sb.append(fd.toString());
        sb.append("</p>\r\n#JSON End---------------------------------");
        return sb.toString();
    }

    /**
     * Uses the CReports display heading for the key, but falls back to the key itself when the
     * heading starts with "74_".
     */
    private String prettyKey(String k) {
        String r = CReports.getHeadingDisplay(k);
        if (r.startsWith("74_") ) {
            return k;
        }
        return r;
    }

   
}
