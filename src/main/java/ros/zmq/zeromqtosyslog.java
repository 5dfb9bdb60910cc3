/*
 * Polls a server over a CURVE-encrypted ZeroMQ request socket for compressed batches of flow
 * records and forwards each record as a tab-separated UDP syslog line. main loads a properties
 * file, writing defaults when it is missing or empty, then calls connect again and again. connect
 * fetches the server key and port over HTTP, opens the syslog socket and loops sending a request
 * and inflating each reply. inflate splits the reply into records, and sendRecord decodes each one
 * as a GFRecord and hands a formatted line to sendSyslog. Static fields carry shared state: props,
 * the last-seen timestamp echoed in every request, and the syslog target that setupSyslog must set
 * before sendSyslog runs.
 */
package ros.zmq;

import ValleTia.Data.GFRecord;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.math.BigInteger;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.HttpURLConnection;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.Properties;
import java.util.logging.Level;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.apache.log4j.Logger;
import org.json.JSONException;
import org.json.JSONObject;
import org.zeromq.ZContext;
import org.zeromq.ZMQ;

public class zeromqtosyslog {

    private static final org.apache.log4j.Logger log = Logger.getLogger("zeromqtosyslog");

    static long count = 0;
    static long misses = 0;
    static long outoforder = 0;
    static long last = 0;

    public static String inet_btoa(BigInteger add) {
        try {
            if (add.toByteArray().length < 4) {
                return inet_itoa(add.intValue());
            }
            return Inet6Address.getByAddress(add.toByteArray()).getHostAddress();
        } catch (UnknownHostException ex) {
            return add.toString();
        }
    }

    public static final String inet_itoa(int ip) {
        StringBuilder sb = new StringBuilder(15);
        for (int shift = 24; shift > 0; shift -= 8) {
            sb.append(Integer.toString((ip >>> shift) & 0xff));
            sb.append('.');
        }
        sb.append(Integer.toString(ip & 0xff));
        return sb.toString();
    }

    /**
     * Reads len bytes from the buffer and returns them as a BigInteger.
     */
    public static BigInteger getElement(ByteBuffer b, int len) {

        // The bytes are read in big-endian two's complement. A first byte with its high bit set,
        // such as 0xC0, therefore yields a negative BigInteger, and its toByteArray still has 4
        // bytes, which is what inet_btoa relies on.
        byte bu[] = new byte[len];

        b.get(bu, 0, len);

        return new BigInteger(bu);
    }

    /**
     * Treats the low 48 bits as a MAC address and prints six hex pairs from shift 40 down to 0.
     * For example, 0x001122334455 gives "00:11:22:33:44:55". A value of -1 yields an empty string.
     */
    public static String longToMac(final long val) {
        if (val == -1) {
            return "";
        }
        StringBuilder sb = new StringBuilder(15);
        for (int shift = 40; shift > 0; shift -= 8) {
            sb.append(longToHex((val >>> shift) & 0xff));
            sb.append(':');
        }
        sb.append(longToHex(val & 0xff));
        return sb.toString();
    }

    public static String longToHex(long val) {
        // Pads a single hex digit to two characters, so 0xa becomes "0a". Values of 0x10 and above
        // pass through unchanged.
        String str = Long.toHexString(val);
        if (str.length() < 2) {
            str = "0" + str;
        }
        return str;
    }

    /**
     * Filled by setProperties and changed later by getSettings, which stores serverpublickey and
     * serverzmqport. connect and setupSyslog read it.
     */
    static final Properties props = new Properties();
    static String propertiesfile = "zmqValletiaToSyslog.properties";

    /**
     * Returns early only when the file loaded and holds at least one entry. In both other cases,
     * an empty file or an IOException, it falls through to the defaults, which are then written
     * back to propertiesfile.
     */
    private static void setProperties() {
        try {
            FileInputStream fi = new FileInputStream(new File(propertiesfile));
            props.load(fi);
            fi.close();
            log.warn("After loading properties: " + props);
            if (props.isEmpty()) {
                log.warn("Empty, setting default properties");
            } else {
                return;
            }
        } catch (IOException ex) {
            log.warn(ex);
        }
        log.warn("Setting default properties");
        setDefaultProperties();
    }

    /**
     * The stream is closed both in the try and in finally. A second close on a FileOutputStream
     * has no effect.
     */
    static void saveProperties() {
        FileOutputStream fr = null;
        try {
            fr = new FileOutputStream(new File(propertiesfile));
            props.store(fr, "Properties");
            fr.close();
            log.warn("After saving default properties: " + props);
        } catch (FileNotFoundException ex) {
            log.warn(ex);
        } catch (IOException ex) {
            log.warn(ex);
        } finally {
            if (fr != null) {
                try {
                    fr.close();
                } catch (IOException ex) {
                    java.util.logging.Logger.getLogger(zeromqtosyslog.class.getName()).log(Level.SEVERE, null, ex);
                }
            }
        }

    }

    static void setDefaultProperties() {
        //server connections
        props.put("syslogip", "127.0.0.1");
        props.put("syslogport", "5145");
        props.put("syslogfacility", "13");//3 is daemon, 1 is user, 23 is local7
        props.put("sysloglevel", "6");//6 is usually considered information and 5 is notice

        props.put("serverip", "127.0.0.1");
        props.put("serverzmqport", "5555");
        props.put("serverprotocol", "http");
        props.put("serverhttpport", "7902");
        props.put("serveruser", "admin");
        props.put("serverpass", "admin");
        log.warn("After setting default properties: " + props);
        // Persists the defaults right away, so the next start loads them from the file.
        saveProperties();
    }

    /**
     * Starts two minutes (120000 ms) before startup. inflate overwrites it with the timestamp at
     * the head of each decompressed reply, and connect sends it back as "lastseen" in every
     * request.
     */
    static long lastseenforensics = System.currentTimeMillis() - 120000;

    /**
     * A single JSON object shared by every request. Its "lastseen" key is overwritten before each
     * send rather than built anew.
     */
    static JSONObject requestForensics = new JSONObject().put("type", "forensics");
    static String tab = "\t";
    /**
     * Counts records passed to sendSyslog. It is incremented before the send, so failed sends are
     * counted too.
     */
    static double sent = 0;
    static DatagramSocket socket = null;
    static int syslogport;
    static int syslogpriority;
    static InetAddress syslogaddress;//address of the syslog receiver
    static String msgPrefix = "";

    /**
     * Only a "config=path" argument has an effect, and it replaces the properties file name. It
     * must run before setProperties for that to matter. Other key=value pairs are only logged. An
     * argument without '=' is logged with data.length, which is always 2.
     */
    private static void processArguments(String[] args) {
        String[] data = new String[2];
        for (String arg : args) {
            if (arg.contains("=")) {
                data[0] = arg.substring(0, arg.indexOf("="));
                data[1] = arg.substring(arg.indexOf("=") + 1);
                if ("config".equals(data[0])) {
                    propertiesfile = data[1];
                }
                log.warn("Setting argument " + data[0] + " to " + data[1]);
            } else {
                log.warn("invalid arg length:" + data.length + " " + arg);
            }
        }
    }

    public static String getDate(long timestamp) {
        // Zero is shown as "never". Any other value is formatted with the JVM default locale and
        // time zone.
        if (timestamp == 0) {
            return "never";
        }
        return new Date(timestamp).toLocaleString();
    }

    public static String toBinary(byte b) {
        // Masking with 0xFF gives 0..255 before the value is padded to 8 digits. For example,
        // (byte)5 becomes "00000101" and (byte)-1 becomes "11111111".
        return String.format("%8s", Integer.toBinaryString(b & 0xFF)).replace(' ', '0');
    }

    static {
        disableSslVerification();
    }

    private static void disableSslVerification() {
        try {
            //// Create a trust manager that does not validate certificate chains
            TrustManager[] trustAllCerts = new TrustManager[]{new X509TrustManager() {
                public X509Certificate[] getAcceptedIssuers() {
                    return null;
                }

                public void checkClientTrusted(X509Certificate[] certs, String authType) {
                }

                public void checkServerTrusted(X509Certificate[] certs, String authType) {
                }
            }};

            //// Install the all-trusting trust manager
            SSLContext sc = SSLContext.getInstance("SSL");
            sc.init(null, trustAllCerts, new SecureRandom());
            HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());

            //// Create all-trusting host name verifier
            HostnameVerifier allHostsValid = new HostnameVerifier() {
                public boolean verify(String hostname, SSLSession session) {
                    return true;
                }
            };

            //// Install the all-trusting host verifier
            HttpsURLConnection.setDefaultHostnameVerifier(allHostsValid);
        } catch (NoSuchAlgorithmException e) {
            log.warn(e, e.fillInStackTrace());
        } catch (KeyManagementException e) {
            log.warn(e, e.fillInStackTrace());
        }
    }

    /**
     * Returns true whenever the reply parses as JSON, even if it has no publickey. It returns
     * false on any URL, HTTP, I/O or JSON failure, and connect then skips this round.
     */
    public static boolean getSettings() {
        String urlToRead = props.get("serverprotocol") + "://" + props.get("serverip") + ":" + props.get("serverhttpport") + "/rest/?jsonRequest={\"type\":\"apexfeed\"}";
        log.warn("Getting settings from :" + urlToRead);
        urlToRead += "&userName=" + props.get("serveruser") + "&userPass=" + props.get("serverpass");
        try {

            StringBuilder result = new StringBuilder();
            URL url = new URL(urlToRead);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("GET");
            try (BufferedReader rd = new BufferedReader(new InputStreamReader(conn.getInputStream()))) {
                String line;
                while ((line = rd.readLine()) != null) {
                    result.append(line);
                }
            }
            //{"name":"Example Site","asn":0,"publickey":"<server public key>","zeromqlistener":"tcp://127.0.0.1:5555"}
            JSONObject jso = new JSONObject(result.toString());
            // The server key and port in props are only replaced when the reply holds a publickey.
            // Otherwise the values from the file or an earlier call remain.
            if (jso.has("publickey")) {
                props.put("serverpublickey", jso.getString("publickey"));
                props.put("serverzmqport", jso.getString("zeromqlistener").split(":")[1]);
            }
            return true;
        } catch (MalformedURLException ex) {
            log.warn(ex, ex.fillInStackTrace());
        } catch (ProtocolException ex) {
            log.warn(ex, ex.fillInStackTrace());
        } catch (IOException ex) {
            log.warn(ex, ex.fillInStackTrace());
        } catch (JSONException ex) {
            log.warn(ex, ex.fillInStackTrace());
        }
        return false;
    }

    public static void main(String[] args) throws Exception {
        processArguments(args);
        setProperties();
        // connect returns after a failure or exception, so this loop retries every 5 seconds until
        // the main thread is interrupted.
        while (!Thread.currentThread().isInterrupted()) {
            connect();
            log.warn("Main Sleeping");
            Thread.sleep(5000);
        }
        log.warn("ending main");
        if (socket != null) {
            socket.close();
        }
    }

    private static void connect() {
        log.warn("connect client");
        // Each round gets fresh settings and a new syslog socket before the ZeroMQ socket is
        // built.
        if (getSettings()) {
            log.warn("gotKey:" + props.get("serverpublickey"));
            log.warn("starting client to " + props.get("serverip"));

            setupSyslog();

            try (ZContext context = new ZContext()) {
                final Charset utf8 = Charset.forName("UTF-8");
                //  Generate a random client keypair for the CURVE handshake
                ZMQ.Curve.KeyPair req_key = ZMQ.Curve.generateKeyPair();
                byte[] req_pk = req_key.publicKey.getBytes(utf8);
                byte[] req_sk = req_key.secretKey.getBytes(utf8);

                byte[] server_pk = ((String) props.get("serverpublickey")).getBytes();

                // A "publickey" entry in the properties file takes precedence over the key the
                // server reported as serverpublickey.
                if (props.containsKey("publickey")) {
                    log.debug("setting publickey to:" + props.get("publickey"));
                    server_pk = ((String) props.get("publickey")).getBytes();
                }                
                log.warn("createSocket client");

                // REQ sockets must strictly alternate send and recv. The 10-second send and
                // receive timeouts make recv return null instead of blocking when the server does
                // not answer.
                ZMQ.Socket clientsocket = context.createSocket(ZMQ.REQ);
                clientsocket.setTCPKeepAlive(1);
                clientsocket.setSendTimeOut(10000);
                clientsocket.setReceiveTimeOut(10000);
                clientsocket.setCurvePublicKey(req_pk);
                clientsocket.setCurveSecretKey(req_sk);
                clientsocket.setCurveServerKey(server_pk);
                log.warn("connect client to server tcp://" + props.get("serverip") + ":" + props.get("serverzmqport"));
                clientsocket.connect("tcp://" + props.get("serverip") + ":" + props.get("serverzmqport"));
                log.warn("while client");

                // Each pass sends the current lastseen value, waits for one reply and, when the
                // reply is non-empty, forwards its records. The lastseen value sent next time is
                // the one inflate extracted from this reply.
                while (!Thread.currentThread().isInterrupted()) {
                    requestForensics.put("lastseen", lastseenforensics);
                    clientsocket.send(requestForensics.toString()); // Sends the request to the server

                    byte[] fromServerMessage = clientsocket.recv(); // Waits for the reply from the server.

                    if (fromServerMessage == null || fromServerMessage.length == 0) {//This is no reply if the server cannot be reached
                        log.debug("Request:" + requestForensics + " got null Bytes, sleeping");
                        try {
                            Thread.sleep(10000);
                        } catch (InterruptedException ex) {
                            java.util.logging.Logger.getLogger(zeromqtosyslog.class.getName()).log(Level.SEVERE, null, ex);
                        }
                    } else {

                        log.debug("Requesting:" + requestForensics + " got Bytes " + fromServerMessage.length);
                        inflate(fromServerMessage);
                    }
                }
            } catch (Exception e) {
                // Any exception, including a failed send or recv, ends this connection. The
                // ZContext is closed by try-with-resources, and main reconnects after its sleep.
                log.warn(e, e.fillInStackTrace());
            }
        }
        log.warn("ending client");
    }

    private static void inflate(byte[] compressed) {
        Inflater inflater = new Inflater();
        inflater.setInput(compressed, 0, compressed.length);
        // The whole reply must fit into this fixed buffer in one inflate call. Output beyond the
        // buffer is not read.
        byte[] uncompressed = new byte[50000000];
        try {
            int resultLength = inflater.inflate(uncompressed);

            //The uncompressed format is:
            //<8 bytes timestamp> <4 bytes record count> then per record <2 bytes size> <n bytes record>

            lastseenforensics = toLong(uncompressed, 0);
            // Header fields are big-endian. Bytes 0..7 hold the timestamp and bytes 8..11 hold the
            // record count, so the first record starts at offset 12.
            int records = toInt(uncompressed, 8);

            log.debug("de-Compressing " + compressed.length + " to " + resultLength + " records:" + records + " timestamp:" + lastseenforensics + " " + getDate(lastseenforensics) + " sent:" + sent);
            short recordLen;
            byte[] t;
            int offset = 12;
            // Each record is a 2-byte big-endian length followed by that many bytes. For example,
            // a length of 300 at offset 12 copies bytes 14..313, and the next record starts at 12
            // + 2 + 300 = 314.
            for (int i = 0; i < records; i++) {
                recordLen = getShort(uncompressed, offset);//get size of the message

                t = new byte[recordLen];

                System.arraycopy(uncompressed, offset + 2, t, 0, recordLen);
                
                sendRecord(t);                
                offset = offset + 2 + recordLen;
            }

        } catch (DataFormatException ex) {
            log.debug(ex, ex.fillInStackTrace());
        }
        // Frees the Inflater's native memory. It is also reached after a DataFormatException,
        // because that exception is caught above.
        inflater.end();
    }

    /**
     * Logs the same decoded fields that sendRecord forwards, as labeled text at debug level. It
     * also logs tos as 8 binary digits.
     */
    static void showRecord(byte bytes[]) {

        GFRecord r = GFRecord.getRootAsGFRecord(ByteBuffer.wrap(bytes));
        BigInteger device = getElement(r.devIpAsByteBuffer(), r.devIpLength());
        BigInteger client = getElement(r.clientAddrAsByteBuffer(), r.clientAddrLength());
        BigInteger server = getElement(r.serverAddrAsByteBuffer(), r.serverAddrLength());

        try {
            log.debug("recordId:" + r.recordId()
                    + " device:" + inet_btoa(device)
                    + " trueStartTime:" + getDate(r.trueStartTime()) + " " + r.trueStartTime()
                    + " startTime:" + getDate(r.startTime()) + " " + r.startTime()
                    + " client:" + inet_btoa(client)
                    + " server:" + inet_btoa(server)
                    + " proto:" + r.proto()
                    + " port:" + r.port()
                    + " bytes1to2:" + r.bytes1to2()
                    + " bytes2to1:" + r.bytes2to1()
                    + " flows1to2:" + r.flows1to2()
                    + " flows2to1:" + r.flows2to1()
                    + " srcas:" + r.srcas()
                    + " dstas:" + r.dstas()
                    + " macsrc:" + longToMac(r.macsrc())
                    + " macdst:" + longToMac(r.macdst())
                    + " user:" + r.user()
                    + " fwevent:" + r.fwevent()
                    + " fwextcode:" + r.fwextcode()
                    + " tos:" + r.tos()
                    + " binary:" + toBinary((byte) r.tos())
                    + " direction:" + (r.tos() & 0x100)
                    + " binary:" + toBinary((byte) (r.tos() & 0x100))
            );
        } catch (Exception e) {
            // A failure while formatting one record is logged with its recordId and does not stop
            // the caller.
            log.warn("recordId:" + r.recordId() + " " + e.getMessage());
        }

    }

    /**
     * Decodes one GFRecord and sends its 28 fields as a single tab-separated line, in a fixed
     * order that receivers depend on. Addresses go through inet_btoa and MACs through longToMac.
     */
    static void sendRecord(byte bytes[]) {

        GFRecord r = GFRecord.getRootAsGFRecord(ByteBuffer.wrap(bytes));
        BigInteger device = getElement(r.devIpAsByteBuffer(), r.devIpLength());
        BigInteger client = getElement(r.clientAddrAsByteBuffer(), r.clientAddrLength());
        BigInteger server = getElement(r.serverAddrAsByteBuffer(), r.serverAddrLength());

        try {
            sent++;
            sendSyslog(inet_btoa(device) + tab
                    + r.trueStartTime() + tab
                    + r.duration1to2() + tab
                    + r.duration2to1() + tab
                    + inet_btoa(client) + tab
                    + inet_btoa(server) + tab
                    + r.proto() + tab
                    + r.port() + tab
                    + r.tos() + tab
                    + (r.tos() & 0x100) + tab//direction
                    + r.appName() + tab
                    + r.flags() + tab
                    + r.inif() + tab
                    + r.outif() + tab
                    + r.bytes1to2() + tab
                    + r.bytes2to1() + tab
                    + r.packets1to2() + tab
                    + r.packets2to1() + tab
                    + r.flows1to2() + tab
                    + r.flows2to1() + tab
                    + r.srcas() + tab
                    + r.dstas() + tab
                    + longToMac(r.macsrc()) + tab
                    + longToMac(r.macdst()) + tab
                    + r.user() + tab
                    + r.domain() + tab
                    + r.fwevent() + tab
                    + r.fwextcode()
            );
        } catch (Exception e) {
            // Failures are caught per record, including an IOException from sendSyslog, so one bad
            // record does not stop the rest of the batch.
            log.warn("recordId:" + r.recordId() + " " + e.getMessage());
        }

    }

    //send a message to the syslog receiver
    static void sendSyslog(String MsgText) throws IOException {    
        // msgPrefix holds "<priority>" from setupSyslog. The text is encoded with the platform
        // default charset and sent as one UDP datagram per record.
        MsgText = msgPrefix + MsgText;
        byte[] data = MsgText.getBytes();
        socket.send(new DatagramPacket(data, data.length, syslogaddress, syslogport));
    }

    static short getShort(byte[] b, int pos) {
        // Combines two big-endian bytes into a signed short. For example, 0x01 0x2C gives 256 + 44
        // = 300.
        int records = b[pos] & 0xff;
        return (short) ((records << 8) | b[pos + 1] & 0xff);
    }

    public static final int toInt(byte[] buffer, int pos) {
        // Big-endian 32-bit read. Only the first byte is left unmasked, so it supplies the sign.
        // For example, 0,0,0,5 gives 5.
        return (buffer[pos] << 24) + ((buffer[pos + 1] & 0xFF) << 16) + ((buffer[pos + 2] & 0xFF) << 8) + (buffer[pos + 3] & 0xFF);
    }

    public static final long toLong(byte[] buffer, int pos) {
        // Reads two unsigned 32-bit halves so that sign extension of the low half cannot clear the
        // high bits. The high half is shifted up by 32 and ORed with the low half.
        return ((toUInt(buffer, pos)) << 32) | (toUInt(buffer, pos + 4));
    }

    public static final long toUInt(byte[] buffer, int pos) {
        final long destLong = 0x00000000FFFFFFFFL;
        return ((long) toInt(buffer, pos)) & destLong;
    }

    private static void setupSyslog() {
        log.warn("setting syslog to:" + props.get("syslogip") + ":" + props.get("syslogport"));
        try {
            // The priority is facility * 8 + level. With the defaults 13 and 6, this gives 110, so
            // every message starts with "<110>".
            syslogpriority = Integer.parseInt((String) props.get("syslogfacility")) * 8 + Integer.parseInt((String) props.get("sysloglevel"));
            socket = new DatagramSocket();
            msgPrefix = "<" + syslogpriority + ">";
            syslogaddress = InetAddress.getByName((String) props.get("syslogip"));
            syslogport = Integer.parseInt((String) props.get("syslogport"));
        } catch (NumberFormatException | IOException e) {
            // On a parse or socket failure, the remaining fields keep their earlier values, or
            // their initial ones if this is the first round.
            log.warn(e, e.fillInStackTrace());
        }

    }

}
