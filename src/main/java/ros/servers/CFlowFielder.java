/*
 * Holds per-slot flow-packet processors in one array per protocol version and starts one thread
 * for each version in each slot. Version numbers select the type: 1, 2, 5, 7 and 9 map to the
 * Netflow processors, 10 to IPFIX and 15 to the sFlow v5 processor. checkSFlow routes a packet to
 * slot floorMod(address, modder), so one address always lands on the same processor.
 * resizeProcessors has to run before init or createProcessorThread, since those write into the
 * arrays it allocates. checkDuplicateDeviceProcessing later gathers which versions each device has
 * been seen with across all slots.
 */
package ros.servers;

import java.util.HashMap;
import java.util.HashSet;

import org.apache.log4j.Logger;

import ros.CROSUtils;
import ros.ROS;

public class CFlowFielder {

    ROS ros;

    public CFlowFielder(ROS ros) {
        this.ros = ros;

    }
    private final static Logger log = Logger.getLogger(
            "CFlowFielder");

    /**
     * Each array is indexed by slot number, and its entries stay null until createProcessorThread
     * fills them.
     */
    CSFlowV5[] processorssflowV5;
    CNetflowV1[] processorssv1;
    CNetflowV2[] processorssv2;
    CNetflowV5[] processorssv5;
    CNetflowV7[] processorssv7;
    public CNetflowV9_2[] processorssv9;
    CNetflowIPFIX[] processorsvIPFIX;

    /**
     * An array is replaced only when it is missing or shorter than the current modder, and the
     * replacement starts empty. Arrays that are long enough keep their processors, and each of the
     * first modder slots has its counters reset. A failure in one slot is logged, that slot's
     * remaining resets are skipped, and the loop moves on to the next slot.
     */
    public final void resizeProcessors() {
        if (processorssflowV5 == null || processorssflowV5.length < ROS.netflowThreadModder) {
            processorssflowV5 = new CSFlowV5[ROS.netflowThreadModder];
        }
        if (processorssv1 == null || processorssv1.length < ROS.netflowThreadModder) {
            processorssv1 = new CNetflowV1[ROS.netflowThreadModder];
        }
        if (processorssv5 == null || processorssv5.length < ROS.netflowThreadModder) {
            processorssv5 = new CNetflowV5[ROS.netflowThreadModder];
        }
        if (processorssv2 == null || processorssv2.length < ROS.netflowThreadModder) {
            processorssv2 = new CNetflowV2[ROS.netflowThreadModder];
        }
        if (processorssv7 == null || processorssv7.length < ROS.netflowThreadModder) {
            processorssv7 = new CNetflowV7[ROS.netflowThreadModder];
        }
        if (processorssv9 == null || processorssv9.length < ROS.netflowThreadModder) {
            processorssv9 = new CNetflowV9_2[ROS.netflowThreadModder];
        }
        if (processorsvIPFIX == null || processorsvIPFIX.length < ROS.netflowThreadModder) {
            processorsvIPFIX = new CNetflowIPFIX[ROS.netflowThreadModder];
        }
        for (int i = 0; i < ROS.netflowThreadModder; i++) {
            try {
                if (processorssflowV5[i] != null) {
                    processorssflowV5[i].resetCounters();
                }
                if (processorssv1[i] != null) {
                    processorssv1[i].resetCounters();
                }
                if (processorssv5[i] != null) {
                    processorssv5[i].resetCounters();
                }
                if (processorssv2[i] != null) {
                    processorssv2[i].resetCounters();
                }
                if (processorssv7[i] != null) {
                    processorssv7[i].resetCounters();
                }
                if (processorssv9[i] != null) {
                    processorssv9[i].resetCounters();
                }
                if (processorsvIPFIX[i] != null) {
                    processorsvIPFIX[i].resetCounters();
                }
            } catch (Exception e) {
                log.warn(e + " at:" + i, e.fillInStackTrace());
            }

        }
    }

    /**
     * Builds the processor for one version in one slot, stores it at index modder of that
     * version's array, overwriting whatever was there, and starts its thread. modder must be below
     * the array length.
     */
    public void createProcessorThread(
            int modder, int version) {
        switch (version) {
            case 15:
                CSFlowV5 sflowV5 = new CSFlowV5(
                        modder, ros);
                processorssflowV5[modder] = sflowV5;
                Thread sflowV5Thread = new Thread(
                        sflowV5);
                sflowV5Thread.start();
                // The name, for example "CNetflowV5:3 5", is set after start, so the thread's
                // first moments run under its default name.
                sflowV5Thread.setName(
                        sflowV5.getClass().getSimpleName()
                        + ":" + modder + " " + version);
                // mythread gives the processor a reference back to its own thread.
                sflowV5.mythread = sflowV5Thread;
                break;
            case 5:
                CNetflowV5 v5 = new CNetflowV5(
                        modder, ros);
                processorssv5[modder] = v5;
                Thread v5thread = new Thread(
                        v5);
                v5thread.start();
                v5thread.setName(
                        v5.getClass().getSimpleName()
                        + ":" + modder + " " + version);
                v5.mythread = v5thread;
                break;
            case 9:
                CNetflowV9_2 v9 = new CNetflowV9_2(
                        modder, ros);
                processorssv9[modder] = v9;
                Thread v9thread = new Thread(
                        v9);
                v9thread.start();
                v9thread.setName(
                        v9.getClass().getSimpleName()
                        + ":" + modder + " " + version);
                v9.mythread = v9thread;
                break;
            case 1:
                CNetflowV1 v1 = new CNetflowV1(
                        modder, ros);
                processorssv1[modder] = v1;
                Thread v1thread = new Thread(
                        v1);
                v1thread.start();
                v1thread.setName(
                        v1.getClass().getSimpleName()
                        + ":" + modder + " " + version);
                v1.mythread = v1thread;
                break;
            case 2:
                CNetflowV2 v2 = new CNetflowV2(
                        modder, ros);
                processorssv2[modder] = v2;
                Thread v2thread = new Thread(
                        v2);
                v2thread.start();
                v2thread.setName(
                        v2.getClass().getSimpleName()
                        + ":" + modder + " " + version);
                v2.mythread = v2thread;
                break;
            case 7:
                CNetflowV7 v7 = new CNetflowV7(
                        modder, ros);
                processorssv7[modder] = v7;
                Thread v7thread = new Thread(
                        v7);
                v7thread.start();
                v7thread.setName(
                        v7.getClass().getSimpleName()
                        + ":" + modder + " " + version);
                v7.mythread = v7thread;
                break;
            case 10:
                CNetflowIPFIX f9 = new CNetflowIPFIX(
                        modder, ros);
                processorsvIPFIX[modder] = f9;
                Thread f9thread = new Thread(
                        f9);
                f9thread.start();
                f9thread.setName(
                        f9.getClass().getSimpleName()
                        + ":" + modder + " " + version);
                f9.mythread = f9thread;
                break;

            // Any other version only logs a warning and creates nothing, leaving the slot as it
            // was.
            default:
                log.warn(
                        "Unknown thread type thread" + modder + " version:" + version);
        }
    }
    /**
     * init creates one processor of every listed version for each slot, so a modder of 4 starts 4
     * × 7 = 28 threads.
     */
    int[] versions = {1, 2, 5, 7, 9, 10, 15};
    byte[] buffer;
    int version;

    void init(
    ) {
        for (int i = 0; i < ROS.netflowThreadModder; i++) {
            for (
                    int v = 0; v < versions.length; v++) {
                createProcessorThread(
                        i, versions[v]);
            }
        }
    }

    public int getModder() {
        return ROS.netflowThreadModder;
    }

    /**
     * These getters return the live arrays rather than copies, so callers see slot changes and can
     * alter slots directly.
     */
    public CSFlowV5[] getProcessorssflowV5() {
        return processorssflowV5;
    }

    public CNetflowV1[] getProcessorssv1() {
        return processorssv1;
    }

    public CNetflowV5[] getProcessorssv5() {
        return processorssv5;
    }

    public CNetflowV2[] getProcessorssv2() {
        return processorssv2;
    }

    public CNetflowV7[] getProcessorssv7() {
        return processorssv7;
    }

    public CNetflowV9_2[] getProcessorssv9() {
        return processorssv9;
    }

    public CNetflowIPFIX[] getProcessorsvIPFIX() {
        return processorsvIPFIX;
    }

    /**
     * Accepts a packet only when the 16-bit value at offset 2 is 5 and the 32-bit value at offset
     * 4 is 1. The processor's push then receives the 32-bit value at offset 8 along with the port,
     * buffer and time.
     */
    public void checkSFlow(
            int address, int srcport, byte[] buffer, long currentSysTime) {
        // Fewer than 12 bytes cannot hold the fields read below at offsets 2 to 11, so such
        // packets are logged and dropped.
        if (buffer == null || buffer.length < 12) {
            log.debug(
                    "Short sflow packet From " + CROSUtils.inet_itoa(
                            address));
            return;
        }
        switch (CROSUtils.toUShort(
                buffer, 2)) {
            case 5:
                switch ((int) (CROSUtils.toUInt(
                        buffer, 4))) {

                    case 1:
                        // floorMod keeps the slot non-negative when the address's int value is
                        // negative: -7 with a modder of 4 gives slot 1, where % would give -3.
                        processorssflowV5[Math.floorMod(address, ROS.netflowThreadModder)].push(
                                (int) CROSUtils.toUInt(
                                        buffer, 8), srcport, buffer, currentSysTime);
                        break;
                    default:
                        log.debug(
                                "Unsupported Address Type :" + ((int) CROSUtils.toUInt(
                                        buffer, 4))
                                + " From " + CROSUtils.inet_itoa(
                                        address));
                        break;

                }
                break;

            default:
                log.debug(
                        "Unknown version:" + (CROSUtils.toUShort(
                                buffer, 2)) + " From " + CROSUtils.inet_itoa(
                                        address));
        }
    }

    /**
     * Merges into h, for every slot, the devices each processor reports as seen, as device mapped
     * to a set of versions. The version tags are fixed per array (15 for sFlow, 10 for IPFIX,
     * otherwise the Netflow number), while listSeendevice is passed the processor's own version
     * field. A device whose set holds more than one version was seen by several processor types.
     */
    public void checkDuplicateDeviceProcessing(
            HashMap<Integer, HashSet<Integer>> h) {

        // Only the first modder slots are read, and every array must already have been allocated
        // by resizeProcessors; null processors are skipped.
        for (int i = 0; i < ROS.netflowThreadModder; i++) {

            if (processorssflowV5[i] != null) {
                int[] devices = processorssflowV5[i].listSeendevice(
                        processorssflowV5[i].version);
                for (int d = 0; d < devices.length; d++) {
                    addDeviceVersion(
                            h, devices[d], 15);
                }
            }

            if (processorssv1[i] != null) {
                int[] devices = processorssv1[i].listSeendevice(
                        processorssv1[i].version);
                for (int d = 0; d < devices.length; d++) {
                    addDeviceVersion(
                            h, devices[d], 1);
                }
            }

            if (processorssv5[i] != null) {
                int[] devices = processorssv5[i].listSeendevice(
                        processorssv5[i].version);
                for (int d = 0; d < devices.length; d++) {
                    addDeviceVersion(
                            h, devices[d], 5);
                }
            }

            if (processorssv2[i] != null) {
                int[] devices = processorssv2[i].listSeendevice(
                        processorssv2[i].version);
                for (int d = 0; d < devices.length; d++) {
                    addDeviceVersion(
                            h, devices[d], 2);
                }
            }

            if (processorssv7[i] != null) {
                int[] devices = processorssv7[i].listSeendevice(
                        processorssv7[i].version);
                for (int d = 0; d < devices.length; d++) {
                    addDeviceVersion(
                            h, devices[d], 7);
                }
            }

            if (processorssv9[i] != null) {
                int[] devices = processorssv9[i].listSeendevice(
                        processorssv9[i].version);
                for (int d = 0; d < devices.length; d++) {
                    addDeviceVersion(
                            h, devices[d], 9);
                }
            }

            if (processorsvIPFIX[i] != null) {
                int[] devices = processorsvIPFIX[i].listSeendevice(
                        processorsvIPFIX[i].version);
                for (int d = 0; d < devices.length; d++) {
                    addDeviceVersion(
                            h, devices[d], 10);
                }
            }

        }

    }

    /**
     * Adds version i to the device's set, creating the set on first sight, and the HashSet absorbs
     * duplicates. Example: adding (7, 5), then (7, 9), then (7, 5) leaves h as {7: {5, 9}}.
     */
    private void addDeviceVersion(
            HashMap<Integer, HashSet<Integer>> h, int device, int i) {
        if (!h.containsKey(
                device)) {
            h.put(
                    device, new HashSet<Integer>());
        }
        h.get(
                device).add(
                        i);
    }

}
