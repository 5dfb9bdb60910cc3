/*
 * Runs a TCP listener for one configured port and hands each accepted connection to a handler
 * thread chosen by the service type: JSON text, syslog lines, or flow data captured off the wire.
 * run binds the socket and loops on accept until stop clears keepRunning and closes the socket;
 * stop then waits for run to set stopped. Syslog lines go through a pool of CTCPSyslogParser
 * threads created in the constructor. JSON text and flow data reach the subclass's processPacket
 * overloads.
 */
package ros.servers;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.io.PrintWriter;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.logging.Level;

import org.apache.log4j.Logger;
import org.pcap4j.core.BpfProgram;
import org.pcap4j.core.PacketListener;
import org.pcap4j.core.PcapHandle;
import org.pcap4j.core.PcapNetworkInterface;
import org.pcap4j.core.Pcaps;
import org.pcap4j.packet.IpV4Packet;
import org.pcap4j.packet.Packet;
import org.pcap4j.packet.TcpPacket;

import ros.CCustomerData;
import ros.CROSUtils;
import ros.ROS;
import ros.stats.CStatDatapoints;

public abstract class CServiceTCP extends CServerBase
{

    private static final Logger log = Logger.getLogger(CServiceTCP.class.getSimpleName());
    ServerSocket serverSocket = null;
    /**
     * bufferSize is 100 × 65535 = 6,553,500 characters, the cap on the total text read from one
     * JSON connection.
     */
    static final int packetBufferSize = 65535;
    static final int bufferSize = packetBufferSize * 100;
    public static final int packetSize = 1500;
    private Thread thread = null;
    int customer;
    CStatDatapoints stats;
    long packetcount = 0;
    long lastsaved = 0;

    CCustomerData customerData;

    /**
     * RequestHandlerSyslogTCP picks a slot from the peer address, and each parser drains its own
     * buffer on its own thread.
     */
    public CTCPSyslogParser[] tcpsyslogparser;

    public CTCPSyslogParser[] getTcpsyslogparser()
    {
        return tcpsyslogparser;
    }

    /**
     * Called from the constructor, so every service instance, whatever its type, gets its own
     * pool. The pool's threads run until ROS.keepRunning turns false.
     */
    public void createSyslogPools()
    {
        tcpsyslogparser = new CTCPSyslogParser[ROS.syslogParserBufferPoolSize];

        for (int i = 0; i < ROS.syslogParserBufferPoolSize; i++)
        {
            tcpsyslogparser[i] = new CTCPSyslogParser(ros, i);
            new Thread(tcpsyslogparser[i]).start();
        }

    }

    public CServiceTCP(ROS ros, String port, String type, String settings, int customer)
    {
        super(ros, port, type, settings);
        createSyslogPools();
        customerData = ros.getCustomer(customer);
        lastsaved = System.currentTimeMillis();
        // Rounds down to the start of the minute; for example, 125,000 ms becomes 120,000.
        lastsaved -= lastsaved % 60000;
        this.customer = customer;
        // The long literal keeps the last product long: 31 days is 2,678,400,000 ms, which is
        // above the int maximum of 2,147,483,647.
        stats = ros.addStat("CServerTCP " + port + " " + customer, "packets", 60000, 300000, 60 * 60 * 1000l * 24 * 31, ROS.statsDataPoints, true);
    }

    @Override
    public void stop()
    {

        // Closing the socket makes a blocked accept in run throw, so the loop sees keepRunning
        // false and exits. The field is nulled afterwards, so a second stop skips the close. The
        // caller then blocks until run has set stopped.
        log.warn("Stopping udp server " + this);
        keepRunning = false;
        if (serverSocket != null)
        {
            try
            {
                serverSocket.close();
            }
            catch (IOException ex)
            {
                java.util.logging.Logger.getLogger(CServiceTCP.class.getName()).log(Level.SEVERE, null, ex);
            }
            serverSocket = null;
        }

        while (!stopped)
        {
            try
            {
                log.info("Stopping tcp server " + this);
                Thread.sleep(25);
            }
            catch (InterruptedException ex)
            {
                log.warn("Interrupt");
            }
        }
        log.warn("Stopped  server " + this);

    }

    @Override
    public void run()
    {
        stopped = false;
        thread = Thread.currentThread();
        thread.setName("Server " + this);
        // Port "0" disables the listener; run marks itself stopped and returns.
        if (port.equals("0"))
        {
            log.info("No port set" + this);
        }
        else
        {
            keepRunning = true;
            log.info("Running" + this);

            try
            {
                if (port.contains(":"))
                {
                    String[] temp = port.split(":");
                    // host:N binds host, as the UDP receivers do
                    serverSocket = new ServerSocket(Integer.parseInt(temp[1]), 50, InetAddress.getByName(temp[0]));
                }
                else
                {
                    serverSocket = new ServerSocket(Integer.parseInt(port));
                }
                log.warn("New socket on port:" + port);
                RequestHandlerJSON requestHandler;
                RequestHandlerNetflowTCP requestHandlerNT;
                RequestHandlerSyslogTCP requestHandlerST;
                // Either flag turning false ends the loop once the current accept returns or
                // throws.
                while (ROS.keepRunning && keepRunning)
                {
                    try
                    {
                        Socket socket = serverSocket.accept();
                        log.warn("Accept socket on port:" + port + " " + socket.getInetAddress() + " type:" + type);
                        switch (type)
                        {
                            case "JSON":
                                requestHandler = new RequestHandlerJSON(socket, this);
                                requestHandler.start();
                                break;
                            case "Syslog TCP":
                                requestHandlerST = new RequestHandlerSyslogTCP(socket, this);
                                requestHandlerST.start();
                                break;
                            case "Netflow TCP":
                                requestHandlerNT = new RequestHandlerNetflowTCP(socket, this);
                                requestHandlerNT.start();
                                break;
                            default:
                                log.warn("Unknown type on accept socket on port:" + port + " " + socket.getInetAddress() + " type:" + type);
                                break;
                        }
                        // nstart is taken after the handler thread starts, so elapsed covers only
                        // the counting and stats update below, not the handler's work.
                        nstart = System.nanoTime();
                        // The Netflow and Syslog handler threads also increment packets, once per
                        // segment or line. The stat therefore gets 100 whenever this thread sees
                        // an exact multiple of 100.
                        packets++;
                        timeNow = System.currentTimeMillis();
                        if (packets % 100 == 0)
                        {
                            stats.increment(timeNow, 100);
                        }
                        elapsed += System.nanoTime() - nstart;
                        // Every 10000 counts, the window's mean nanoseconds per count updates the
                        // running min, max and sum, and both window counters reset. For example,
                        // 50,000,000 ns over 10000 counts gives 5000 ns.
                        if (packets % 10000 == 0)
                        {
                            elapsedcount++;
                            if (elapsedmin > elapsed / packets)
                            {
                                elapsedmin = elapsed / packets;
                            }
                            if (elapsedmax < elapsed / packets)
                            {
                                elapsedmax = elapsed / packets;
                            }
                            elapsedsum += elapsed / packets;
                            log.debug("average processing:" + (elapsed / packets) + " min:" + (elapsedmin) + " avg:" + (elapsedsum / elapsedcount) + " max:" + (elapsedmax));
                            packets = 0;
                            elapsed = 0;
                        }
                    }
                    catch (InterruptedIOException io)
                    {
                        // A timed-out or interrupted accept ends the service and closes the
                        // listening socket.
                        keepRunning = false;
                        serverSocket.close();
                    }
                    catch (Exception e)
                    {
                        // Other failures, including the exception from a socket closed by stop,
                        // are logged, and the loop then re-checks its flags.
                        log.warn(e, e.fillInStackTrace());
                    }
                }
            }
            catch (Exception e)
            {
                log.warn(e + " port :" + port, e.fillInStackTrace());
            }
        }
        stopped = true;
        log.info("Exiting" + this);

    }

    @Override
    public String toString()
    {
        return "packets:" + packets;
    }

    /**
     * The Netflow TCP handler calls this once per captured TCP segment.
     */
    public abstract void processPacket(int address, int srcport, byte[] buffer, long currentSysTime);

    public abstract void processPacket(int address, int srcport, String message, long currentSysTime);

    /**
     * Handles one JSON connection. It sends a greeting line and reads lines until an empty line or
     * the end of the stream. It then closes the connection and passes the joined text to
     * processPacket.
     */
    private static class RequestHandlerJSON extends Thread
    {

        private Socket socket;
        CServiceTCP service;

        private RequestHandlerJSON(Socket socket, CServiceTCP service)
        {
            this.socket = socket;
            this.service = service;
        }

        @Override
        public void run()
        {
            try
            {
                log.debug("Received a connection from:" + socket.getInetAddress());
                // For an IPv4 peer, InetAddress.hashCode yields the 32-bit address as an int,
                // which serves as the numeric source address.
                int ip = socket.getInetAddress().hashCode();
                BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
                PrintWriter out = new PrintWriter(socket.getOutputStream());

                out.println("Anuview FlowSec 1");
                out.flush();
                String line = readLine(in, bufferSize);

                StringBuilder sb = new StringBuilder();
                // Lines are appended without separators, so "ab" followed by "cd" becomes "abcd".
                // Each read is capped at the remaining budget; for example, after 6,000,000
                // characters the next line may hold at most 553,500.
                while (line != null && line.length() > 0)
                {
                    log.debug("Echo: " + line);
                    out.flush();
                    sb.append(line);
                    line = readLine(in, bufferSize - sb.length());
                }
                in.close();
                out.close();
                socket.close();

                log.debug("Connection closed");
                // Runs after the socket is closed; getPort still returns the port of a socket that
                // was connected. Any failure, including the size limit, is printed to stderr.
                service.processPacket(ip, socket.getPort(), sb.toString(), System.currentTimeMillis());
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }

        /**
         * Ends a line at \n, \r or \r\n. After a \r, mark and reset peek at one character, so a
         * following \n is consumed and anything else stays for the next line. A line longer than
         * limit throws IOException. At the end of the stream a partial line is returned; null
         * comes back only when no character was read.
         */
        private static String readLine(BufferedReader in, int limit) throws IOException
        {
            StringBuilder line = new StringBuilder();
            int c;
            while ((c = in.read()) != -1)
            {
                if (c == '\n')
                {
                    return line.toString();
                }
                if (c == '\r')
                {
                    in.mark(1);
                    if (in.read() != '\n')
                    {
                        in.reset();
                    }
                    return line.toString();
                }
                if (line.length() >= limit)
                {
                    throw new IOException("Message exceeds " + bufferSize + " characters");
                }
                line.append((char) c);
            }
            return line.length() > 0 ? line.toString() : null;
        }
    }

    /**
     * Serves one flow-export connection by capturing its TCP segments with pcap instead of parsing
     * the stream. Each segment's payload goes to processPacket, and the socket's own bytes are
     * read and discarded until the peer closes.
     */
    private static class RequestHandlerNetflowTCP extends Thread
    {

        private Socket socket;
        CServiceTCP service;

        private RequestHandlerNetflowTCP(Socket socket, CServiceTCP service)
        {
            this.socket = socket;
            this.service = service;
        }
        byte[] toprocess = new byte[packetSize];
        int pos = 0;

        @Override
        public void run()
        {

            // Arguments & Settings
            int snapshotLength = 65536; // in bytes
            int readTimeout = 50; // in milliseconds
            PcapHandle capture = null;

            try
            {
                // getDevByAddress finds the interface that owns the receiverip setting. If no
                // interface matches or pcap cannot load, the catch blocks below log it, and the
                // connection is still drained with nothing processed.
                PcapHandle handle = Pcaps.getDevByAddress(InetAddress.getByName(service.settings.getString("receiverip")))
                        .openLive(snapshotLength, PcapNetworkInterface.PromiscuousMode.NONPROMISCUOUS, readTimeout);

                handle.setFilter("tcp dst port " + service.port.substring(service.port.indexOf(':') + 1) + " and tcp[tcpflags] & (tcp-syn|tcp-rst|tcp-fin) != 1"
                        + " and src host " + socket.getInetAddress().getHostAddress() + " and src port " + socket.getPort(), BpfProgram.BpfCompileMode.OPTIMIZE);

                PacketListener listener
                        = new PacketListener()
                {

                    @Override
                    public void gotPacket(Packet packet)
                    {
                        // Each segment with a payload is handed over on its own, with no
                        // reassembly across segments. The port passed is the TCP destination port,
                        // which is the service port, and the time is the capture timestamp.
                        if (handle != null && service.keepRunning && ((TcpPacket) packet.get(TcpPacket.class)).getPayload() != null)
                        {
                            service.packets++;
                            service.processPacket(((IpV4Packet) packet.get(IpV4Packet.class)).getHeader()
                                    .getSrcAddr().hashCode(), ((TcpPacket) packet.get(TcpPacket.class)).getHeader().getDstPort().valueAsInt(), ((TcpPacket) packet.get(TcpPacket.class))
                                    .getPayload().getRawData(), handle.getTimestamp().getTime());
                        }
                    }

                };
                // A count of -1 makes loop run until breakLoop or an error. The loop has its own
                // thread so this one can drain the socket, and the finally block closes the
                // handle.
                int maxPackets = -1;
                // Tell the handle to loop using the listener we created
                new Thread(() ->
                {
                    try
                    {
                        handle.loop(maxPackets, listener);
                    }
                    catch (Exception e)
                    {
                        log.debug(e, e.fillInStackTrace());
                    }
                    finally
                    {
                        handle.close();
                    }
                }).start();
                // Set only after the loop thread has started, so a setup failure leaves it null
                // and the breakLoop below is skipped.
                capture = handle;

            }
            catch (Exception e)
            {
                log.warn(e, e.fillInStackTrace());
            }
            catch (Error e)
            {
                log.warn(e, e.fillInStackTrace());
            }

            try
            {
                log.debug("RequestHandlerNetflowTCPReceived a connection from:" + socket.getInetAddress());
                BufferedInputStream bis = new BufferedInputStream(socket.getInputStream());
                int ret = 0;

                // Drain the connection until the peer closes it
                while ((ret = bis.read()) != -1)
                {
                }

            }
            catch (Exception e)
            {
                log.warn(e, e.fillInStackTrace());
            }

            if (capture != null)
            {
                try
                {
                    // segments still in the capture buffer are read before the loop ends
                    Thread.sleep(4 * readTimeout);
                    capture.breakLoop();
                }
                catch (Exception ex)
                {
                    log.warn(ex, ex.fillInStackTrace());
                }
            }

            if (socket != null)
            {
                try
                {
                    socket.close();
                }
                catch (IOException ex)
                {
                    log.warn(ex, ex.fillInStackTrace());
                }
            }
        }
    }

    /**
     * Reads newline-delimited syslog from one connection and queues each line, prefixed with the
     * peer address, on one parser from the service's pool.
     */
    private static class RequestHandlerSyslogTCP extends Thread
    {

        private Socket socket;
        CServiceTCP service;
        int address;
        String ipString;
        BigInteger thisip;
        int srcport;

        private RequestHandlerSyslogTCP(Socket socket, CServiceTCP service)
        {
            this.socket = socket;
            this.service = service;
            address = socket.getInetAddress().hashCode();
            thisip = BigInteger.valueOf(address);
            ipString = CROSUtils.inet_btoa(thisip);
            srcport = socket.getPort();
        }
        byte[] toprocess = new byte[packetSize];
        int pos = 0;

        @Override
        public void run()
        {
            // The slot is the square of the address modulo the pool size; floorMod keeps it
            // between 0 and size - 1 even when the int product overflows to a negative value. For
            // example, address 3 with a pool of 4 gives 9 mod 4 = 1. A given peer always maps to
            // the same parser, so its lines keep their order.
            CTCPSyslogParser parser = service.tcpsyslogparser[Math.floorMod(address * address, ROS.syslogParserBufferPoolSize)];

            try
            {
                log.debug("RequestHandlerSyslogTCP a connection from:" + socket.getInetAddress());

                String line;
                BufferedReader br = new BufferedReader(new InputStreamReader(socket.getInputStream()));
                while ((line = br.readLine()) != null)
                {

                    // When addLimited returns false the line is dropped. The warning is logged
                    // only when the buffer's dropped count is a multiple of 100000.
                    if (!parser.buffer.addLimited(new CTCPSyslogMessage(thisip, srcport, ipString + ":" + line)))
                    {
                        if (parser.buffer.dropped % 100000 == 0)
                        {
                            log.warn("Cannot add to full syslog buffer dropped total:" + parser.buffer.dropped + " buffer:" + Math.floorMod(address * address, ROS.syslogParserBufferPoolSize));
                        }
                    }
                    // Counted whether or not the line was queued.
                    service.packets++;
                }
            }

            catch (Exception e)
            {
                log.warn(e, e.fillInStackTrace());
            }

            if (socket != null)
            {
                try
                {
                    socket.close();
                }
                catch (IOException ex)
                {
                    log.warn(ex, ex.fillInStackTrace());
                }
            }
        }
    }
}
