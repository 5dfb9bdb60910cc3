/*
 * Binds a UDP socket and, in run(), receives datagrams until this server or the whole ROS instance
 * is told to stop. Each datagram is copied into an array of its exact length and handed, with a
 * source address and the receive time, to processPacket, which a subclass implements. The loop
 * also adds packets to a per-customer statistic in steps of 100. Every 10000 packets it folds the
 * average handling time into the timing fields of CServerBase. stop() closes the socket to wake a
 * blocked receive and then waits until run() sets stopped.
 */
package ros.servers;

import java.io.InterruptedIOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

import org.apache.log4j.Logger;

import ros.CCustomerData;
import ros.CROSUtils;
import ros.ROS;
import ros.stats.CStatDatapoints;

/**
 * This class is the parent of a modularized UDP receptor
 *
 */
public abstract class CServerUDP extends CServerBase {

    private final static Logger log = Logger.getLogger("CServerUDP");
    /**
     * Created in run(). stop() closes it from another thread so that a blocked receive() throws.
     */
    DatagramSocket socket = null;
    static final int packetBufferSize = 65535;
    /**
     * Asks the OS for a 6,553,500-byte receive buffer; the OS may grant less, and the granted size
     * is logged.
     */
    static final int bufferSize = packetBufferSize * 100;
    /**
     * Length of the single receive buffer; the socket discards datagram bytes beyond it.
     */
    public static final int packetSize = 50000;
    private Thread thread = null;
    // Data
    int customer;
    CStatDatapoints stats;
    long packetcount = 0;
    long lastsaved = 0;

    CCustomerData customerData;

    public CServerUDP(ROS ros, String port, String type, String settings, int customer) {
        super(ros, port, type, settings);

        customerData = ros.getCustomer(customer);
        lastsaved = System.currentTimeMillis();
        // Rounds down to a whole minute, e.g. 125,000 ms becomes 120,000.
        lastsaved -= lastsaved % 60000;

        this.customer = customer;
        // The cast makes 60000 * 60 * 24 * 31 a long, since 2,678,400,000 would overflow an int.
        stats = ros.addStat("CServerUDP " + port + " " + customer, "packets", 60000, 300000, (long) 60000 * 60 * 24 * 31, ROS.statsDataPoints, true);
    }

    @Override
    public void stop() {
        log.warn("Stopping udp server " + this);
        keepRunning = false;

        if (socket != null) {
            socket.close();
            socket = null;
        }

        // Polls every 25 ms until run() leaves its loop and sets stopped.
        while (stopped == false) {
            try {
                log.info("Stopping udp server " + this);
                Thread.sleep(25);
            } catch (InterruptedException ex) {
                log.warn("Interrupt");
            }
        }
        log.warn("Stopped  server " + this);
    }

    @Override
    public void run() {
        stopped = false;
        thread = Thread.currentThread();
        thread.setName("Server " + this.toString());

        // Port "0" opens no socket; run() just marks the server stopped.
        if (port.equals("0")) {
            log.info("No port set" + this);
        } else {
            // Reset so that a server stopped earlier runs again when run() is entered anew.
            keepRunning = true;
            log.info("Running" + this);
            try {
                // One packet object serves every receive. receive() shrinks its length to the
                // datagram, so the length is restored after each one.
                DatagramPacket packet = new DatagramPacket(new byte[packetSize], packetSize);
                if (port.contains(":")) {
                    String[] temp = port.split(":");
                    socket = new DatagramSocket(Integer.parseInt(temp[1]), InetAddress.getByName(temp[0]));
                } else {
                    socket = new DatagramSocket(Integer.parseInt(port));
                }
                socket.setReceiveBufferSize(bufferSize);

                log.warn("New socket on port:" + port + " buffer size:" + socket.getReceiveBufferSize());
                while (ROS.keepRunning && (keepRunning == true)) {
                    try {
                        socket.receive(packet);
                        // Taken after receive() returns, so time spent waiting is not counted.
                        nstart = System.nanoTime();

                        packets++;

                        timeNow = System.currentTimeMillis();

                        // The statistic moves in steps of 100, so up to 99 packets are counted
                        // late. Because 10000 is a multiple of 100, the window reset loses no
                        // step.
                        if (packets % 100 == 0) {
                            stats.increment(timeNow, 100);
                        }
                        int address;
                        if (setIP) {
                            address = sourceIP;
                        } else {
                            address = subnetmask & packet.getAddress().hashCode();
                        }
                        try {
                            // An exact-length copy lets processPacket keep the bytes while the
                            // next receive() overwrites the shared buffer.
                            byte[] bufferTemp = new byte[packet.getLength()];
                            System.arraycopy(packet.getData(), packet.getOffset(), bufferTemp, 0, bufferTemp.length);
                            processPacket(address, packet.getPort(), bufferTemp, timeNow);
                        } catch (Exception e) {
                            log.warn(e + " port :" + port + " " + CROSUtils.inet_itoa(address), e.fillInStackTrace());
                        }
                        elapsed += System.nanoTime() - nstart;
                        // Every 10000 packets the window average is elapsed / packets, e.g.
                        // 50,000,000 ns / 10000 = 5000 ns. packets is reset too, so the packets
                        // value in toJSON counts only the open window.
                        if (packets % (10000) == 0) {
                            elapsedcount++;
                            if (elapsedmin > (elapsed / packets)) {
                                elapsedmin = (elapsed / packets);
                            }
                            if (elapsedmax < (elapsed / packets)) {
                                elapsedmax = (elapsed / packets);
                            }
                            elapsedsum += (elapsed / packets);
                            packets = 0;
                            elapsed = 0;
                        }
                        packet.setLength(packetSize);
                    } catch (InterruptedIOException io) {
                        // A socket timeout or interrupt ends this server.
                        keepRunning = false;
                        socket.close();
                    } catch (Exception e) {
                        log.warn(packet.getAddress() + " " + e + " " + this, e.fillInStackTrace());
                    }
                }
            } catch (Exception e) {
                log.warn(e + " port :" + port, e.fillInStackTrace());
            }
        }
        // Releases the wait in stop().
        stopped = true;
        log.info("Exiting" + this);
    }

    @Override

    public String toString() {
        // Also becomes the thread name when run() starts.
        return "packets:" + packets;
    }

    /**
     * Receives the chosen address, the sender's UDP port, a fresh array holding only the datagram,
     * and the receive time in milliseconds.
     */
    abstract public void processPacket(int address, int srcport, byte[] buffer, long currenttime);
}
