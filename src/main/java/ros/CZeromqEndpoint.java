/*
 * Runs a ZeroMQ REP server on a CURVE-encrypted TCP socket and answers JSON requests. "forensics"
 * requests get back one stored ".compressed" file newer than the given time. "interfaces" and
 * "devices" requests get a deflated JSON snapshot of the customer devices. The constructor indexes
 * the stored files into availablefiles and starts a CZMQCompressorManager thread that is handed
 * this endpoint, while addToSend tracks a per-window record rate and queues frames in vec. start()
 * owns the socket, and stop() or interrupt() close it from outside the loop.
 */
package ros;

import ValleTia.Interfaces.GFInterfaceRecord;

import com.google.flatbuffers.FlatBufferBuilder;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Vector;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

import net.jpountz.lz4.LZ4Factory;

import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.zeromq.ZContext;
import org.zeromq.ZMQ;

public class CZeromqEndpoint implements Runnable {

    private static final Logger log = Logger.getLogger("CZeromqEndpoint");
    ROS ros;
    Thread self;

    long recordid = 0;

    /**
     * Static, so every endpoint instance shares the rate, the running count and the newest buffer
     * window seen.
     */
    static long fps = 0;
    static long recordCount = 0;
    static long recordCountTime = 0;

    CZMQCompressorManager cm;

    CZeromqEndpoint(ROS ros) {
        log.warn("Starting");
        this.ros = ros;
        vec = new MyVectorZMQComposite(false);

        loadAvailable();

        cm = new CZMQCompressorManager(this);
        Thread t = new Thread(cm);
        t.setName("CZMQCompressor");
        t.start();
    }

    public CZMQCompressorManager getCM() {
        return cm;
    }

    public boolean isRunning() {
        return running;
    }

    public boolean isKeeprunning() {
        return keeprunning;
    }

    public boolean running = false;
    public boolean keeprunning = true;
    public long sent = 0;
    public long interfacessent = 0;
    public MyVectorZMQComposite vec;

    public long getSent() {
        return sent;
    }

    long thisMinute = 0;

    /**
     * Counts one record against the current buffer window. When a strictly newer window arrives,
     * the previous window's count becomes fps. For example, 6000 records with ZEROMQExpireDuration
     * 60000 give 6000 / 60 = 100, using integer division. A window value of 0 resets the count
     * without computing fps. An older window is counted into the current one.
     */
    void addToSend(byte[][] frames, long bufferwindow) {

        // New buffer window: derive the rate from the previous window's count
        if (recordCountTime < bufferwindow) {
            recordCountTime = bufferwindow;

            if (bufferwindow > 0) {
                fps = recordCount / (ros.ZEROMQExpireDuration / 1000);
            }
            recordCount = 0;
        }
        recordCount++;

        vec.addLimited(frames);

    }

    /**
     * Generated once per instance, so each new endpoint binds with a new public key that clients
     * must use for the CURVE handshake.
     */
    public final ZMQ.Curve.KeyPair rep_key = ZMQ.Curve.generateKeyPair();

    ByteArrayOutputStream bOutput = new ByteArrayOutputStream(32000);

    // used to store the compressed data write count
    int compressorcount = 0;
    byte[] timeHolder = new byte[8];
    byte[] recordCountHolder = new byte[4];

    /**
     * Writes value big-endian into the shared timeHolder, most significant byte first (i = 0 takes
     * bits 56..63). For example, 0x0102 becomes 00 00 00 00 00 00 01 02. Callers must read
     * timeHolder before the next call overwrites it.
     */
    void longToByte(long value) {
        for (int i = 0; i < 8; i++) {
            int offset = (timeHolder.length - 1 - i) * 8;
            timeHolder[i] = (byte) ((value >> offset) & 0xFF);
        }
    }

    /**
     * Same big-endian layout into the 4-byte recordCountHolder, where i = 0 takes bits 24..31.
     */
    void intToByte(int value) {
        for (int i = 0; i < 4; i++) {
            int offset = (recordCountHolder.length - 1 - i) * 8;
            recordCountHolder[i] = (byte) ((value >> offset) & 0xFF);
        }
    }

    public int compressionRatio = 0;
    /**
     * Fixed 25,000,000-byte output buffer that is reused rather than allocated per use.
     */
    byte[] compressedOutput = new byte[25000000];
    Deflater compresser = new Deflater(2);
    long lastsent = 0;
    int compressedSize;
    byte[] buff;

    LZ4Factory factoryFast = LZ4Factory.fastestInstance();

    public int getCompressorcount() {
        return compressorcount;
    }

    public int getCompressionRatio() {
        return compressionRatio;
    }

    public long getLastsent() {
        return lastsent;
    }

    ZMQ.Socket socket = null;

    /**
     * Blocking server loop that runs on the caller's thread until the socket fails or a stop flag
     * is seen. The flags are checked only between requests, because recv(0) waits for the next
     * message.
     */
    public void start() {
        keeprunning = true;
        running = true;

        try (ZContext context = new ZContext()) {
            // Socket to talk to clients
            log.warn("createSocket server");

            Charset utf8 = Charset.forName("UTF-8");
            log.warn("createSocket socket");
            socket = context.createSocket(ZMQ.REP);
            log.warn("createSocket rep_sk");
            byte[] rep_pk = rep_key.publicKey.getBytes(utf8);
            byte[] rep_sk = rep_key.secretKey.getBytes(utf8);
            // The CURVE server role and both keys are set before bind, so every connection to this
            // endpoint uses the key pair above.
            socket.setCurveServer(true);
            socket.setCurvePublicKey(rep_pk);
            socket.setCurveSecretKey(rep_sk);
            socket.bind("tcp://" + ROS.ZEROMQ_BROKERS);
            log.warn("while server");

            compressorcount = 0;
            while (!Thread.currentThread().isInterrupted() && ROS.keepRunning && keeprunning) {
                // Wait for next request from the client
                byte[] request = socket.recv(0);

                // The request is decoded with the platform default charset, and anything that is
                // not a JSON object gets an empty reply.
                String string = new String(request);
                log.debug("Received request: [" + string + "].");

                JSONObject arequest;
                try {
                    arequest = new JSONObject(string);
                } catch (JSONException je) {
                    log.debug("Invalid request: [" + string + "].");
                    socket.send(empty, 0);
                    continue;
                }

                log.debug("Received request: " + " " + arequest.toString());
                // Every branch sends exactly one reply, errors included, because a REP socket must
                // alternate recv and send. A request left without a reply would make the next recv
                // fail.
                if (arequest.has("type")) {
                    switch (arequest.getString("type")) {
                        case "forensics":
                            // lastseen is required, and getLong throws when it is missing. That
                            // exception reaches the outer catch and ends the loop. skip defaults
                            // to 0.
                            doForensics(socket, arequest.getLong("lastseen"), (arequest.has("skip") ? arequest.getInt("skip") : 0), arequest);

                            break;
                        case "interfaces":
                            doInterfacesJSON(socket, arequest);
                            break;
                        case "devices":
                            doDevicesJSON(socket, arequest);
                            break;
                        default:
                            log.debug("Unknown request type:" + arequest.toString());
                            socket.send(empty, 0);
                            break;
                    }
                } else {
                    log.debug("No request type:" + arequest.toString());
                    socket.send(empty, 0);
                }
            }
            log.warn("while server exiting");

            context.close();
            if (socket != null) {
                socket.close();
            }
        } catch (Exception ex) {
            log.warn(ex, ex.fillInStackTrace());
            if (socket != null) {
                socket.close();
            }
        }
        try {
            if (socket != null) {
                socket.close();
            }
        } catch (Exception e) {
            log.warn(e, e.fillInStackTrace());
        }
        // Cleared only after the loop and all socket closing are done, so isRunning() stays true
        // during shutdown.
        running = false;

    }

    byte[] empty = new byte[0];

    public MyVectorZMQComposite getVec() {
        return vec;
    }

    /**
     * Closes the socket but leaves keeprunning untouched, unlike stop().
     */
    public void interrupt() {
        try {
            if (socket != null) {
                socket.close();
            }
        } finally {

            log.debug("interrupt");
        }
    }

    /**
     * Clears keeprunning first so the loop condition fails, then closes the socket and interrupts
     * the thread held in self.
     */
    public void stop() {
        keeprunning = false;
        try {
            if (socket != null) {
                socket.close();
            }
        } finally {
            log.debug("interrupt");
        }
        self.interrupt();
    }

    /**
     * Sets both flags before entering the loop, then blocks inside start() until it ends.
     */
    @Override
    public void run() {
        keeprunning = true;
        running = true;
        start();
    }

    /**
     * Inflates into a 50,000,000-byte scratch buffer and reads the first two bytes as a big-endian
     * 16-bit record count, for logging only. For example, bytes 0x01 0x2C give 300.
     */
    private void showDecompressed(byte[] compressedOutput, int compressedSize) {

        Inflater inflater = new Inflater();
        inflater.setInput(compressedOutput, 0, compressedSize);
        byte[] result = new byte[50000000];
        try {
            int resultLength = inflater.inflate(result);
            int records = result[0] & 0xff;
            records = (records << 8) | (result[1] & 0xff);
            log.debug("de-Compressing " + compressedSize + " to " + resultLength + " records:" + records);
        } catch (DataFormatException ex) {
            log.warn(ex, ex.fillInStackTrace());
        }

        inflater.end();

    }

    /**
     * Builds the stored-file name whose parts loadAvailable splits back apart. For example,
     * filename(5000, 40, 12) gives "zeromq_5000_40_12.compressed".
     */
    static String filename(long currentTimeMillis, long compressionRatio, long compressorcount) {

        return "zeromq_" + currentTimeMillis + "_" + compressionRatio + "_" + compressorcount + ".compressed";
    }

    public Vector<CZMQStorageBuffer> availablefiles = new Vector<>();

    /**
     * Reads ZEROMQExpireMessageLocation, or resourceLocation/prepos when that setting is empty.
     * Each ".compressed" name has its size appended, so "zeromq_5000_40_12" of 900 bytes becomes
     * "zeromq_5000_40_12_900". That splits into created 5000, ratio 40, entries 12 and size 900.
     * An IOException while listing leaves the index empty.
     */
    private void loadAvailable() {
        log.debug("available loadAvailable");
        List<String> fileNames = new ArrayList<>();
        try (DirectoryStream<Path> directoryStream
                = Files.newDirectoryStream(Paths.get(ros.ZEROMQExpireMessageLocation.isEmpty() ? ros.runningargs.get("resourceLocation") + File.separator + "prepos" + File.separator : ros.ZEROMQExpireMessageLocation + File.separator))) {
            for (Path path : directoryStream) {
                if (path.getFileName().toString().endsWith(".compressed")) {
                    fileNames.add(path.getFileName().toString().replace(".compressed", "") + "_" + Files.size(path));
                }
            }

        } catch (IOException ex) {
        }
        // Sorted as strings, which matches creation order only while all timestamps have the same
        // number of digits. getOldestData depends on this order.
        Collections.sort(fileNames);

        for (String s : fileNames) {
            String[] parts = s.split("_");

            // Names with a different number of underscore parts are logged and skipped. A
            // non-numeric part makes parseLong throw out of the constructor.
            if (parts.length == 5) {
                availablefiles.add(new CZMQStorageBuffer(Long.parseLong(parts[1]), Long.parseLong(parts[3]), Long.parseLong(parts[4]), Long.parseLong(parts[2])));
                totalStoredSize += Long.parseLong(parts[4]);
            } else {
                log.warn("Unknown available file len:" + s + " " + parts.length);
            }
        }

        log.debug("available loadAvailable done " + availablefiles.size());
    }

    public long getTotalStoredSize() {
        return totalStoredSize;
    }

    /**
     * Integer mean of the stored ratios, or 0 with no files. For example, ratios 40, 50 and 61
     * give 151 / 3 = 50. If iteration fails, for instance from a concurrent change to the Vector,
     * the partial totals are used.
     */
    public long getPersistCompression() {
        long total = 0;
        long count = 0;
        try {
            for (CZMQStorageBuffer b : availablefiles) {

                total += b.compressionRatio;
                count++;
            }
        } catch (Exception e) {
            log.warn(e, e.fillInStackTrace());
        }
        if (count == 0) {
            return 0;
        } else {
            return total / count;
        }
    }

    /**
     * Sum of the size field of each indexed file. A failure mid-iteration is logged and the
     * partial sum is returned.
     */
    public long getPersistSize() {
        long total = 0;

        try {
            for (CZMQStorageBuffer b : availablefiles) {

                total += b.size;

            }
        } catch (Exception e) {
            log.warn(e, e.fillInStackTrace());
        }

        return total;
    }

    /**
     * Sum of the entries field of each indexed file, with the same partial-sum behaviour on
     * failure.
     */
    public long getCompressionEntries() {
        long total = 0;

        try {
            for (CZMQStorageBuffer b : availablefiles) {

                total += b.entries;

            }
        } catch (Exception e) {
            log.warn(e, e.fillInStackTrace());
        }

        return total;
    }

    /**
     * Accumulated once from the file sizes in loadAvailable.
     */
    long totalStoredSize = 0;

    public Vector<CZMQStorageBuffer> getAvailablefiles() {
        return availablefiles;
    }

    /**
     * Walks the files in index order and returns null at the first one created after
     * oldestAllowed. Among files newer than lastseen it passes over skip of them and reads the
     * next. For example, with lastseen 100, files 90, 120, 150 and 200, oldestAllowed 180 and skip
     * 1, it returns file 150. If that read fails or is empty, skipped moves past skip, so no later
     * file is read and the result is null.
     */
    private byte[] getOldestData(long lastseen, long oldestAllowed, int skip, JSONObject request) {

        int skipped = 0;

        log.debug("getting data beyond " + lastseen + " " + CROSUtils.getDate(lastseen) + " " + request);
        for (int i = 0; i < availablefiles.size(); i++) {
            CZMQStorageBuffer s = availablefiles.elementAt(i);

            if (s.created > oldestAllowed) {
                return null;
            }
            if (s.created > lastseen) {
                log.debug("got data beyond " + s.created + " " + CROSUtils.getDate(s.created) + " " + request);

                if (skip == (skipped)) {
                    byte[] b = null;
                    try {
                        b = Files.readAllBytes(Paths.get(ros.ZEROMQExpireMessageLocation.isEmpty() ? ros.runningargs.get("resourceLocation") + File.separator + "prepos" + File.separator + filename(s.created, s.compressionRatio, s.entries) : ros.ZEROMQExpireMessageLocation + File.separator + filename(s.created, s.compressionRatio, s.entries)));
                        if (b != null && b.length > 0) {
                            return b;
                        }
                    } catch (Exception e) {

                    }

                }
                skipped++;

            }
        }

        return null;
    }

    /**
     * Serves only when lastseen is more than 180000 ms old, and files created in those last 180000
     * ms are excluded through oldestAllowed. The reply is the stored file's raw bytes, or an empty
     * frame.
     */
    private void doForensics(ZMQ.Socket socket, long lastseen, int skip, JSONObject request) {

        if (lastseen < System.currentTimeMillis() - 180000L) {
            byte[] arrayTosend = getOldestData(lastseen, System.currentTimeMillis() - 180000L, skip, request);

            if (arrayTosend != null) {
                try {
                    socket.send(arrayTosend, 0);
                    sent++;

                    log.debug("doForensics Sent :" + sent + " len:" + arrayTosend.length + " " + lastseen + " " + CROSUtils.getDate(lastseen) + " skip:" + skip + " " + request.toString());
                } catch (Exception e) {
                    log.warn(e, e.fillInStackTrace());
                    socket.send(empty, 0);
                }

            } else {
                log.debug("doForensics no data after:" + lastseen + " " + CROSUtils.getDate(lastseen) + " skip:" + skip + " " + request.toString());
                socket.send(empty, 0);
            }

        } else {
            log.debug("doForensics no data after:" + lastseen + " " + CROSUtils.getDate(lastseen) + " skip:" + skip + " " + request.toString());
            socket.send(empty, 0);
        }

    }
    long interfacerecordid = 0;

    /**
     * Builds {"devices":[...]} where each device JSON carries an "interfaces" array of short
     * interface forms. The text is encoded with the platform charset and deflated at level 2 into
     * a buffer 10000 bytes larger than the input. The reply is the zlib stream trimmed to its
     * length.
     */
    private void doInterfacesJSON(ZMQ.Socket socket, JSONObject request) {

        JSONArray jsa = new JSONArray();
        ROS.customerData.devices.values().forEach((dev) -> {

            JSONObject d = dev.toJSON();

            JSONArray inters = new JSONArray();

            dev.interfaces.values().forEach((inter) -> {

                inters.put(inter.toJSONShort());
            });
            d.put("interfaces", inters);
            jsa.put(d);
        });
        JSONObject devices = new JSONObject().put("devices", jsa);

        Deflater interfaceDefalter = new Deflater(2);

        byte[] bi = devices.toString().getBytes();
        byte[] compressedInterfaceOutput = new byte[bi.length + 10000];
        interfaceDefalter.reset();
        interfaceDefalter.setInput(bi);
        interfaceDefalter.finish();
        int compressedInterfaceSize = interfaceDefalter.deflate(compressedInterfaceOutput);
        // Percent saved: 10000 input bytes compressed to 2500 give 75. The JSON text always holds
        // at least {"devices":[]}, so bi.length is never zero.
        int compressionInterfaceRatio = (int) (100.0f * (1.0f - ((float) compressedInterfaceSize / (float) (bi.length))));

        if (compressedInterfaceOutput != null) {
            try {
                socket.send(Arrays.copyOf(compressedInterfaceOutput, compressedInterfaceSize), 0);
                sent++;

                // Logs interfacessent while the counter incremented is sent.
                log.debug("doInterfaces Sent :" + interfacessent + " compressedInterfaceSize:" + compressedInterfaceSize + " compressionInterfaceRatio:" + compressionInterfaceRatio + " " + request.toString());
            } catch (Exception e) {
                log.warn(e, e.fillInStackTrace());
                socket.send(empty, 0);
            }

        } else {
            log.debug("doInterfaces no data  " + request.toString());
            socket.send(empty, 0);
        }

    }

    /**
     * Same deflate-and-reply path as doInterfacesJSON, but each device is sent without its
     * interfaces.
     */
    private void doDevicesJSON(ZMQ.Socket socket, JSONObject request) {

        JSONArray jsa = new JSONArray();
        ROS.customerData.devices.values().forEach((dev) -> {

            JSONObject d = dev.toJSON();

            jsa.put(d);
        });
        JSONObject devices = new JSONObject().put("devices", jsa);

        Deflater interfaceDefalter = new Deflater(2);

        byte[] bi = devices.toString().getBytes();
        byte[] compressedInterfaceOutput = new byte[bi.length + 10000];
        interfaceDefalter.reset();
        interfaceDefalter.setInput(bi);
        interfaceDefalter.finish();
        int compressedInterfaceSize = interfaceDefalter.deflate(compressedInterfaceOutput);
        int compressionInterfaceRatio = (int) (100.0f * (1.0f - ((float) compressedInterfaceSize / (float) (bi.length))));

        if (compressedInterfaceOutput != null) {
            try {
                socket.send(Arrays.copyOf(compressedInterfaceOutput, compressedInterfaceSize), 0);
                sent++;

                log.debug("doInterfaces Sent :" + interfacessent + " compressedInterfaceSize:" + compressedInterfaceSize + " compressionInterfaceRatio:" + compressionInterfaceRatio + " " + request.toString());
            } catch (Exception e) {
                log.warn(e, e.fillInStackTrace());
                socket.send(empty, 0);
            }

        } else {
            log.debug("doInterfaces no data " + request.toString());
            socket.send(empty, 0);
        }

    }

    /**
     * Writes one FlatBuffers GFInterfaceRecord per interface of every device behind an 8-byte
     * big-endian header taken from interfacecount. It then deflates the whole stream at level 2
     * into a 25,000,000-byte buffer and replies with the trimmed result.
     */
    private void doInterfaces(ZMQ.Socket socket) {

        log.debug("doInterfaces");
        FlatBufferBuilder interfacebuilder = new FlatBufferBuilder(0);

        ByteArrayOutputStream interfaceCompressorStream = new ByteArrayOutputStream(32000);
        Deflater interfaceDefalter = new Deflater(2);

        long interfacecount = 0;
        byte[] interfacecounttimeHolder = new byte[8];
        log.debug("doInterfaces interfaceCompressorStream");

        // Make place for the full size
        for (int i = 0; i < 8; i++) {
            interfaceCompressorStream.write(0);
        }
        log.debug("doInterfaces add devices");
        ROS.customerData.devices.values().forEach((dev) -> {
            log.debug("doInterfaces add interfaces " + dev);
            dev.interfaces.values().forEach((inter) -> {
                addInterface(dev, interfacebuilder, inter, interfaceCompressorStream);

            });
        });

        byte[] bi = interfaceCompressorStream.toByteArray();

        for (int i = 0; i < 8; i++) {
            int offset = (interfacecounttimeHolder.length - 1 - i) * 8;
            interfacecounttimeHolder[i] = (byte) ((interfacecount >> offset) & 0xFF);
        }

        System.arraycopy(interfacecounttimeHolder, 0, bi, 0, 8);

        interfaceDefalter.reset();
        interfaceDefalter.setInput(bi);
        interfaceDefalter.finish();
        byte[] compressedInterfaceOutput = new byte[25000000];
        int compressedInterfaceSize = interfaceDefalter.deflate(compressedInterfaceOutput);

        int compressionInterfaceRatio = (int) (100.0f * (1.0f - ((float) compressedInterfaceSize / (float) (bi.length))));

        if (compressedInterfaceOutput != null) {
            try {
                socket.send(Arrays.copyOf(compressedInterfaceOutput, compressedInterfaceSize), 0);
                sent++;

                log.debug("doInterfaces Sent :" + sent + " compressedInterfaceSize:" + compressedInterfaceSize + " compressionInterfaceRatio:" + compressionInterfaceRatio);
            } catch (Exception e) {
                log.warn(e, e.fillInStackTrace());
                socket.send(empty, 0);
            }

        } else {
            log.debug("doInterfaces no data ");
            socket.send(empty, 0);
        }

    }

    /**
     * FlatBuffers requires the byte vector and the strings to be created before the table that
     * refers to their offsets, so they are built first. The device IP bytes, ifindex, type, in and
     * out speeds, and the descr, name and alias strings form one record. A write failure is logged
     * and that record is dropped.
     */
    private void addInterface(CDevice dev, FlatBufferBuilder interfacebuilder, CInterface inter, ByteArrayOutputStream oStream) {
        int dev_ipOffset = interfacebuilder.createByteVector(dev.ip.toByteArray());
        int ifdescrOffset = interfacebuilder.createString(inter.ifDescr);
        int ifnameOffset = interfacebuilder.createString(inter.ifName);
        int ifaliasOffset = interfacebuilder.createString(inter.ifAlias);

        int i = GFInterfaceRecord.createGFInterfaceRecord(interfacebuilder,
                dev_ipOffset,
                inter.ifindex,
                inter.type,
                inter.speedIn,
                inter.speedOut,
                ifdescrOffset,
                ifnameOffset,
                ifaliasOffset
        );

        interfacebuilder.finish(i);
        try {
            oStream.write(interfacebuilder.sizedByteArray());

        } catch (IOException ex) {
            log.warn(ex, ex.fillInStackTrace());
        }
    }

}
