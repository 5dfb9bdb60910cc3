package ros.websocket;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;

import org.apache.log4j.Logger;
import org.eclipse.jetty.websocket.client.ClientUpgradeRequest;
import org.eclipse.jetty.websocket.client.WebSocketClient;

import ros.CDeviceManager;
import ros.ROS;

/**
 * This class creates a instance for the client for
 * web sockets.
 */
public class CWebSocketClient implements Runnable {

    private static final Logger log = Logger.getLogger("CWebSocketClient");

    /**
     * A object to handle the web sockets client
     */
    public static CWebSocketClientHandler socket;
    /**
     * The destination IP and port
     */
    String dest;
    /**
     * The web sockets object
     */
    WebSocketClient client;

    /**
     * This method waits up to 5 seconds for the socket to close
     */
    public static void stop() {
        // Throws NullPointerException if called before start() has created the handler.
        try {
            socket.awaitClose(5, TimeUnit.SECONDS);
        } catch (InterruptedException ex) {
            log.warn(ex, ex.fillInStackTrace());
        }
    }

    /**
     * Return the web sockets instance
     * @return socket object
     */
    public static CWebSocketClientHandler getSocket() {
        return socket;
    }
    long lastStart = 0;

    /**
     * If the socket close for some mistake, this method try to start or
     * restart the connection.
     */
    public void start() {
        // Throttles reconnects: if more than 1000 ms have passed since the last attempt, sleep 1 s
        // first and record the new start time, so a flapping connection is retried at most about
        // once a second.
        if (System.currentTimeMillis() - lastStart > 1000) {
            log.debug("Sleeping");
            try {
                Thread.sleep(1000);
            } catch (InterruptedException ex) {
                java.util.logging.Logger.getLogger(CWebSocketClient.class.getName()).log(Level.SEVERE, null, ex);
            }
            lastStart = System.currentTimeMillis();
        }
        if (client == null) {
            log.debug("client == null");
            client = new WebSocketClient();
        }
        if (client == null) {
            log.debug("client == null");
        } else if (socket == null) {
            log.debug("socket == null");
            // The handler is static and shared, so it is created only once; later restarts reuse
            // it and its close latch, which counts down only once.
            socket = new CWebSocketClientHandler(ros);
            if (socket == null) {
                log.debug("socket == null");
            } else if (socket.getSession() == null) {
                log.debug("socket.getSession() == null");
            }
        } else if (socket.getSession() == null) {
            log.debug("socket.getSession() == null");
        }
        try {
            log.debug("client.start();");
            client.start();
            log.debug("request");
            ClientUpgradeRequest request = new ClientUpgradeRequest();
            log.debug("client.connect");
            if(echoUri == null){
                log.debug("echoUri==null");
            }
            if(socket== null){
                log.debug("socket==null");
            }
            if(client== null){
                log.debug("client==null");
            }
            if(dest== null){
                log.debug("dest==null");
            }
            if(request== null){
                log.debug("request==null");
            }
            // The connect call returns without waiting for the handshake, so the session may still
            // be null when the checks below run; run() polls it again a second later.
            client.connect(socket,
                    echoUri,
                    request);

            
            if (socket == null) {
                log.debug("socket == null");
            } else if (socket.getSession() == null) {
                log.debug("socket.getSession() == null");
            }
            log.debug("Connecting to " + dest + " " + echoUri);

            log.debug("after awaitClose");

        } catch (Exception e) {
            log.warn(e, e.fillInStackTrace());
        }
    }
    ROS ros;

    /**
     * Constructor method, receive the basic parameters to start the connection
     * @param ros ROS instance
     * @param dest String the destination IP and port to connect
     */
    public CWebSocketClient(ROS ros, String dest) {
        this.dest = dest;
        this.ros = ros;
        try {
            // On a bad URI echoUri stays null and every later connect attempt fails inside
            // start().
            echoUri = new URI(dest);
        } catch (URISyntaxException ex) {
            log.warn(ex, ex.fillInStackTrace());
        }
    }
    URI echoUri;

    /**
     * The method for the thread, this start the socket connection once connected
     */
    @Override
    public void run() {

        while (ROS.keepRunning) {
            // A reconnect is needed when there is no handler, no session yet, or a session that is
            // no longer open; onClose sets the session back to null.
            if (socket == null || socket.getSession() == null || !socket.getSession().isOpen()) {

                if (socket == null) {
                    log.warn("socket == null ");
                } else if (socket.getSession() == null) {
                    log.warn("socket.getSession() == null");
                } else if (!socket.getSession().isOpen()) {
                    log.warn("!socket.getSession().isOpen()");
                }

                start();
            }

            // Polls once per second until ROS.keepRunning turns false; an interrupt is logged and
            // does not stop the loop.
            try {
                Thread.sleep(1000);
            } catch (InterruptedException ex) {
                java.util.logging.Logger.getLogger(CDeviceManager.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
    }
}
