/*
 * Collects records into one buffer, each as a 2-byte length plus its bytes after a 12-byte header
 * slot, and once a record count or a time period is reached, deflates the buffer and writes it to
 * a file. Each file's header timestamp is the start time plus a running file counter, and the file
 * is registered in the endpoint's availablefiles list, kept ordered by that value. When the
 * endpoint's total stored size in whole megabytes exceeds ZEROMQExpireMessageDuration, the oldest
 * files are dropped from the list and deleted from disk.
 */
package ros;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.zip.Deflater;

import org.apache.log4j.Logger;

public class CZMQCompressor {

    CZeromqEndpoint ep;
    private static final Logger log = Logger.getLogger("CZMQCompressor");
    ByteArrayOutputStream bOutput = new ByteArrayOutputStream(32000);
    int compressorcount = 0;
    int filecount = 0;
    long thisTopOfMinute;
    long lastsent;

    CZMQCompressor(long startTime, CZeromqEndpoint ep) {
        this.ep = ep;
        thisTopOfMinute = startTime;
        lastsent = System.currentTimeMillis();
        reset();
    }

    /**
     * Writes 12 zero bytes as placeholders for the 8-byte timestamp and the 4-byte record count
     * that compress overwrites, so records always start at offset 12.
     */
    void reset() {
        bOutput.reset();
        for (int i = 0; i < 8; i++) {
            bOutput.write(0);
        }
        for (int i = 0; i < 4; i++) {
            bOutput.write(0);
        }
    }
    public long compressdiff = 0;

    public long getCompressdiff() {
        return compressdiff;
    }

    /**
     * Only d[0] is stored; its length is written as two big-endian bytes, so 300 becomes 0x01 0x2C
     * and only the low 16 bits are kept. The flush test runs only here, so a partly filled buffer
     * waits for the next add even after the period has passed.
     */
    void add(byte[][] d, long now) throws IOException {

        bOutput.write((byte) ((d[0].length >> 8) & 0xFF));
        bOutput.write((byte) ((d[0].length) & 0xFF));
        bOutput.write(d[0]);
        compressorcount++;

        if ((compressorcount == CCustomerData.ros.ZEROMQExpireMessageFlows) || ((compressorcount > 0) && (now - lastsent > CCustomerData.ros.ZEROMQExpireMessagePeriod))) {
            compress();
            lastsent = System.currentTimeMillis();
        }

    }

    /**
     * Big-endian: since minus binds tighter than <<, i = 0 shifts by 56 bits and puts the most
     * significant byte at index 0; the result lands in the shared timeHolder field.
     */
    final void longToByte(long l) {
        for (int i = 0; i < 8; ++i) {
            timeHolder[i] = (byte) (l >> (8 - i - 1 << 3));
        }
    }

    /**
     * Same scheme over 4 bytes: i = 0 shifts by 24 bits, and the result lands in
     * recordCountHolder.
     */
    final void intToByte(int l) {
        for (int i = 0; i < 4; ++i) {
            recordCountHolder[i] = (byte) (l >> (4 - i - 1 << 3));
        }
    }
    byte[] timeHolder = new byte[8];
    byte[] recordCountHolder = new byte[4];

    Deflater compresser = new Deflater(ROS.compressionLevel);
    int compressedSize;
    byte[] buff;
    public int compressionRatio = 0;
    /**
     * Fixed 25,000,000-byte scratch output for a single deflate call; only the first
     * compressedSize bytes are copied out.
     */
    byte[] compressedOutput = new byte[25000000];
    byte[] bcompressedOutput;
    Path savepath;

    public void compress() {
        long start = System.currentTimeMillis();
        // Reading ROS.compressionLevel again here lets a changed level apply from the next file
        // on.
        compresser.setLevel(ROS.compressionLevel);
        compresser.reset();
        buff = bOutput.toByteArray();

        // Header: 8-byte timestamp followed by 4-byte record count
        longToByte(thisTopOfMinute + filecount);
        intToByte(compressorcount);
        // The header overwrites the 12 placeholder bytes from reset in the copied array, not in
        // bOutput.
        System.arraycopy(timeHolder, 0, buff, 0, 8);
        System.arraycopy(recordCountHolder, 0, buff, 8, 4);

        compresser.setInput(buff);
        compresser.finish();
        compressedSize = compresser.deflate(compressedOutput);
        // Percentage of size saved; for example, 1000 bytes deflated to 250 gives 100 * (1 - 0.25)
        // = 75.
        compressionRatio = (int) (100 * (1 - ((float) compressedSize / (float) buff.length)));

        try {
            bcompressedOutput = Arrays.copyOf(compressedOutput, compressedSize);
            save(thisTopOfMinute + filecount, bcompressedOutput, compressionRatio, compressorcount);
        } catch (Exception e) {
            log.warn(e, e.fillInStackTrace());
        }

        // Advances even when saving failed, so with start time 1000 the files carry 1000, 1001 and
        // so on.
        filecount++;
        reset();

        compressdiff = (System.currentTimeMillis() - start);
        if (compressdiff > 500) {
            log.warn("Compressing zlib at "
                    + "\tcompressorcount:" + compressorcount
                    + "\tbOutput.size():" + bOutput.size()
                    + "\tcompressedSize:" + compressedSize
                    + "\ttime:" + (System.currentTimeMillis() - start)
            );
        }

        // Zeroed only after the log, so the slow-compression message still shows the flushed
        // count.
        compressorcount = 0;

    }

    /**
     * Registers the file first, which may evict older files, then writes it to
     * ZEROMQExpireMessageLocation, or to prepos under resourceLocation when that setting is empty.
     */
    private void save(long thisTopOfMinutefc, byte[] compressedOutput, long compressionRatio, long compressorcount) throws IOException {
        addStoredFile(thisTopOfMinutefc, compressorcount, compressedOutput.length, compressionRatio);

        savepath = Paths.get((CCustomerData.ros.ZEROMQExpireMessageLocation.isEmpty()
                ? CCustomerData.ros.runningargs.get("resourceLocation") + File.separator + "prepos" + File.separator + CZeromqEndpoint.filename(thisTopOfMinutefc, compressionRatio, compressorcount)
                : CCustomerData.ros.ZEROMQExpireMessageLocation + File.separator + CZeromqEndpoint.filename(thisTopOfMinutefc, compressionRatio, compressorcount)));
        Files.write(savepath, compressedOutput);

    }

    private void addStoredFile(long currentTimeMillis, long compressorcount, int length, long compressionRatio) {
        if (ep.availablefiles.isEmpty()) {
            ep.availablefiles.add(new CZMQStorageBuffer(currentTimeMillis, compressorcount, length, compressionRatio));
        } else {

            // Keep the list ordered by creation time
            int i;
            // Scans back from the end to find the insertion point. If the new file is older than
            // every entry, i goes to -1 and the file is inserted at the front.
            for (i = ep.availablefiles.size() - 1; i >= 0 && ep.availablefiles.elementAt(i).created > currentTimeMillis; i--) {
            }
            ep.availablefiles.add(i + 1, new CZMQStorageBuffer(currentTimeMillis, compressorcount, length, compressionRatio));

        }
        ep.totalStoredSize += length;
        // Integer division counts whole megabytes; for example, a limit of 100 and 101,500,000
        // bytes stored gives 101, so the oldest file is removed and the test repeats.
        while (ep.totalStoredSize / 1000000 > CCustomerData.ros.ZEROMQExpireMessageDuration) {
            removeFile();
        }
    }

    /**
     * Removes the entry at index 0, the oldest by created, and rebuilds its path with the same
     * filename rule save used, so the two rules must stay in step.
     */
    private void removeFile() {
        if (!ep.availablefiles.isEmpty()) {
            CZMQStorageBuffer sb = ep.availablefiles.remove(0);
            // The entry is removed from the list, so its size is subtracted even if the delete
            // fails.
            ep.totalStoredSize -= sb.size;
            try {
                Path path = Paths.get((CCustomerData.ros.ZEROMQExpireMessageLocation.isEmpty() ? CCustomerData.ros.runningargs.get("resourceLocation") + File.separator + "prepos" + File.separator + CZeromqEndpoint.filename(sb.created, sb.compressionRatio, sb.entries) : CCustomerData.ros.ZEROMQExpireMessageLocation + File.separator + CZeromqEndpoint.filename(sb.created, sb.compressionRatio, sb.entries)));
                Files.delete(path);
            } catch (IOException ex) {
                log.warn(ex, ex.fillInStackTrace());

            }

        }
    }
}
