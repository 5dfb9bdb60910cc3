/*
 * Replays UDP payloads from a capture file into a netflow receiver as if they had just arrived.
 * run loops while ROS.keepRunning, reopening the file on each pass, and the shared handler
 * forwards each UDP packet's source address, port and payload to netflowReceiver, sleeping after
 * every checksBetweenDelays packets. netflowReceiver must be assigned from outside before anything
 * is replayed; until then run only idles.
 */
package ros;

import io.pkts.PacketHandler;
import io.pkts.Pcap;
import io.pkts.buffer.Buffer;
import io.pkts.framer.FramingException;
import io.pkts.packet.Packet;
import io.pkts.packet.UDPPacket;
import io.pkts.protocol.Protocol;

import java.io.IOException;
import java.util.logging.Level;

import org.apache.log4j.Logger;

import ros.servers.CServiceNetflow;

public class CPCAPRunner implements Runnable {

    String filename = null;
    ROS ros = null;

    /**
     * Milliseconds the handler sleeps each time its pause is taken.
     */
    long delayBetweenPackets = 100L;
    /**
     * UDP packets between pauses; used as a modulus, so it must not be zero.
     */
    int checksBetweenDelays = 1;

    private static final Logger log = Logger.getLogger("CPCAPRunner");

    public CPCAPRunner(ROS ros, String filename) {
        this.ros = ros;

        // filename may carry "|delay" or "|delay|checksBetweenDelays"
        if (filename.contains("|")) {
            // Example: "trace.pcap|50|10" gives file trace.pcap, a 50 ms sleep, taken after every
            // 10th UDP packet. With four or more parts nothing is assigned and this.filename stays
            // null.
            String[] parts = filename.split("\\|");
            if (parts.length == 2) {
                this.filename = parts[0];
                delayBetweenPackets = Long.parseLong(parts[1]);
            } else if (parts.length == 3) {
                this.filename = parts[0];
                delayBetweenPackets = Long.parseLong(parts[1]);
                checksBetweenDelays = Integer.parseInt(parts[2]);
            }
        } else {
            this.filename = filename;
        }
        log.warn("Starting with filename:" + filename + " delay:" + delayBetweenPackets+" checksBetweenDelays:"+checksBetweenDelays);
    }
    public CServiceNetflow netflowReceiver = null;
    public CServiceNetflow getNetflowReceiver() {
        return this.netflowReceiver;
    }
    /**
     * Counts UDP packets across all replays of the file and is never reset.
     */
    long packetCount = 0;
    PacketHandler handler = new PacketHandler() {
        public boolean nextPacket(Packet packet) throws IOException {
            // Returning false ends pcap.loop early when the program is shutting down.
            if (!ROS.keepRunning) {
                return false;
            }
            // Packets without UDP are skipped and not counted.
            if (packet.hasProtocol(Protocol.UDP)) {
                UDPPacket udpPacket = (UDPPacket) packet.getPacket(Protocol.UDP);
                Buffer buffer = udpPacket.getPayload();
                byte[] d = buffer.getArray();
                    // The receive time is the current clock, not the capture timestamp; the raw
                    // source address bytes are converted to an int from offset 0.
                    netflowReceiver.processPacket(CROSUtils.toInt(udpPacket.getParentPacket().getRawSourceIP(), 0), udpPacket.getSourcePort(), d, System.currentTimeMillis());
                    netflowReceiver.packets++;
                    packetCount++;
                    // With checksBetweenDelays 10 and a delay of 50, the handler sleeps 50 ms
                    // after packets 10, 20, 30 and so on.
                    if ((packetCount % checksBetweenDelays) == 0) {
                        try {
                            Thread.sleep(delayBetweenPackets);
                        } catch (InterruptedException ex) {
                            java.util.logging.Logger.getLogger(CPCAPRunner.class.getName()).log(Level.SEVERE, null, ex);
                        }
                    }
            }
            return true;
        }
    };

    @Override
    public void run() {
        try {
            while (ROS.keepRunning) {
                // Without a receiver the file is not opened and the pass only idles below.
                if (netflowReceiver != null) {

                    long t0 = System.currentTimeMillis();

                    Pcap pcap = null;
                    try {
                        pcap = Pcap.openStream(filename);
                    } catch (IOException ex) {
                        log.warn(ex, ex.fillInStackTrace());
                    }
                    // Reads the whole file; the next pass of the while loop reopens it from the
                    // start.
                    pcap.loop(handler); //loop over all packets
                }
                // The 100 ms idle happens only while no UDP packet has been counted, such as
                // before the receiver is set; after that, passes run back to back, paced only by
                // the handler's sleeps.
                if (packetCount == 0) {
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException ex) {
                        java.util.logging.Logger.getLogger(CPCAPRunner.class.getName()).log(Level.SEVERE, null, ex);
                    }
                }

            }
        } catch (IOException ex) {
            // An I/O or framing error from any pass ends the thread, since these catches sit
            // outside the while loop.
            java.util.logging.Logger.getLogger(CPCAPRunner.class.getName()).log(Level.SEVERE, null, ex);
        } catch (FramingException ex1) {
            java.util.logging.Logger.getLogger(CPCAPRunner.class.getName()).log(Level.SEVERE, null, ex1);
        }
    }

}
