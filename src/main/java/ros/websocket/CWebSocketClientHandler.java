package ros.websocket;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.ByteBuffer;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.apache.log4j.Logger;
import org.eclipse.jetty.websocket.api.Session;
import org.eclipse.jetty.websocket.api.StatusCode;
import org.eclipse.jetty.websocket.api.annotations.OnWebSocketClose;
import org.eclipse.jetty.websocket.api.annotations.OnWebSocketConnect;
import org.eclipse.jetty.websocket.api.annotations.OnWebSocketMessage;
import org.eclipse.jetty.websocket.api.annotations.WebSocket;

import ros.CSummaryBuilderBI;
import ros.ROS;

/**
 * A web socket handler for this device, once connected, it sends the queued
 * summaries and checks the queue again every 1000 ms.
 */
@WebSocket
public class CWebSocketClientHandler {

    private static final Logger log = Logger.getLogger("CWebSocketClientHandler");
    private final CountDownLatch closeLatch;
    private Session session;

    /**
     * Basic constructor
     * @param ros ROS instance
     */
    public CWebSocketClientHandler(ROS ros) {
        this.ros = ros;
        this.closeLatch = new CountDownLatch(1);
    }

    /**
     * Waits until the connection is closed or the timeout expires
     * @param duration int
     * @param unit TimeUnit
     * @return true if the connection closed before the timeout
     * @throws InterruptedException Exception
     */
    public boolean awaitClose(int duration, TimeUnit unit) throws InterruptedException {
        log.debug("awaitClose");
        return this.closeLatch.await(duration, unit);
    }

    /**
     * Executes when the connection is closed, reporting the reason
     * @param statusCode int
     * @param reason String
     */
    @OnWebSocketClose
    public void onClose(int statusCode, String reason) {
        log.debug("Connection closed:" + statusCode + ":" + reason);
        // Clearing the session makes the client's run() loop see the connection as down and
        // reconnect.
        this.session = null;
        // The latch starts at 1, so only the first close releases awaitClose; later closes leave
        // it at zero.
        this.closeLatch.countDown(); // trigger latch
    }

    /**
     * Return the session opened to send and receive messages througth the 
     * established connection.
     * @return Session object
     */
    public Session getSession() {
        return this.session;
    }
    ROS ros;

    /**
     * Decompress some data retrieved 
     * @param data byte[]
     * @return String with the data processes
     */
    public static String decompress(byte[] data) {
        // Lines are joined without their line breaks, so "a\nb" decompresses to "ab"; on a read
        // error the text read so far is returned.
        StringBuilder sb = new StringBuilder();
        GZIPInputStream gzis = null;
        try {
            ByteArrayInputStream bais = new ByteArrayInputStream(data);
            gzis = new GZIPInputStream(bais);
            InputStreamReader reader = new InputStreamReader(gzis);
            BufferedReader in = new BufferedReader(reader);

            String readed;
            while ((readed = in.readLine()) != null) {
                sb.append(readed);
                System.out.println(readed);
            }
        } catch (IOException ex) {
            java.util.logging.Logger.getLogger(CSummaryBuilderBI.class.getName()).log(Level.SEVERE, null, ex);
        } finally {
            try {
                if (gzis != null) {
                    gzis.close();
                }
            } catch (IOException ex) {
                java.util.logging.Logger.getLogger(CSummaryBuilderBI.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
        return sb.toString();
    }

    /**
     * Compress some String and generate a compressed ByteBuffer accoding the input
     * @param str String
     * @return ByteBuffer with the data compressed
     * @throws IOException exception
     */
    public static ByteBuffer compress(String str) throws IOException {

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        GZIPOutputStream os = new GZIPOutputStream(baos);
        // Encodes as UTF-8 and calls finish() so the gzip trailer is written before the bytes are
        // copied out; the output stream is not closed.
        os.write(str.getBytes("UTF-8"));
        os.finish();
        byte[] compressedBytes = baos.toByteArray();

        return ByteBuffer.wrap(compressedBytes);
    }

    /**
     * Compress a String with gzip using the platform default charset
     * @param str String
     * @return byte[] with the data compressed, empty on null, empty input or error
     */
    public static byte[] compressOld(String str) {
        GZIPOutputStream gzip = null;
        try {

            // A null or empty input gives an empty array rather than a gzip header with no
            // content.
            if (str == null || str.length() == 0) {
                return new byte[0];
            }

            ByteArrayOutputStream out = new ByteArrayOutputStream();
            gzip = new GZIPOutputStream(out);
            gzip.write(str.getBytes());
            // Closing flushes the gzip trailer before toByteArray(); the second close in finally
            // has no further effect.
            gzip.close();
            return out.toByteArray();
        } catch (IOException ex) {
            java.util.logging.Logger.getLogger(CSummaryBuilderBI.class.getName()).log(Level.SEVERE, null, ex);
        } finally {
            try {
                if (gzip != null) {
                    gzip.close();
                }
            } catch (IOException ex) {
                java.util.logging.Logger.getLogger(CSummaryBuilderBI.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
        return new byte[0];
    }

    /**
     * Once connected, this method send message with the summaders added
     * during the last seconds when it was not connected
     * @param session Session object
     */
    @OnWebSocketConnect
    public void onConnect(Session session) {
        log.debug("Got connect:" + session);
        log.debug("Got open:" + session.isOpen());
        log.debug("Got isSecure:" + session.isSecure());
        this.session = session;
        try {
            log.debug("send first");

            // Sends the text "first" before any queued summaries.
            session.getRemote().sendString("first");

            // This loop runs on the thread that delivered the connect event and keeps it busy
            // until ROS.keepRunning is false, so this handler's other events wait behind it.
            while (ROS.keepRunning) {

                while (!ros.summaryManager.toSend.isEmpty()) {
                    log.debug("ros.summaryManager.toSend:" + ros.summaryManager.toSend.size());
                    // Summaries are taken from the head of the queue, so they go out oldest first;
                    // each is removed only after it is sent.
                    Future<Void> fut = session.getRemote().sendBytesByFuture(compress(ros.summaryManager.toSend.get(0)));
                    // Waits up to 2 s for each send; a timeout or send failure throws out to the
                    // outer catch, ending this loop and keeping the summary queued.
                    fut.get(2, TimeUnit.SECONDS);
                    ros.summaryManager.toSend.remove(0);
                }

                try {
                    log.debug("ros.summaryManager.toSend:" + ros.summaryManager.toSend.size());

                    Thread.sleep(1000);
                } catch (InterruptedException ex) {
                    log.warn(ex, ex.fillInStackTrace());
                }
            }

            log.debug("Thanks done");
            session.close(StatusCode.NORMAL, "I'm done");
        } catch (Throwable t) {
            t.printStackTrace();
            this.session = null;
            session.close(StatusCode.SERVER_ERROR, "send failed");
        }
    }

    /**
     * If there is any answer form the socket, this method show it
     * @param msg String with tthe message arrived
     */
    @OnWebSocketMessage
    public void onMessage(String msg) {
        log.debug("Got msg:" + msg);
    }

    /**
     * Logs the given error message
     * @param msg String with the message
     */
    public void onError(String msg) {
        log.debug("Got msg:" + msg);
    }
}
