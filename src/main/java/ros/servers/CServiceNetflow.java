/*
 * Routes flow-export datagrams from CServerUDP by the unsigned 16-bit version at offset 0. Version
 * 0 goes to checkSFlow. Versions 1, 2, 5, 7, 9 and 10 are pushed to a processor in the matching
 * array, at the absolute address modulo ROS.netflowThreadModder, so one source always lands in the
 * same slot; any other version is dropped. Slots start empty: pushing to one throws
 * NullPointerException, the handler creates and starts the processor for that version and slot,
 * and processPacket runs again. The constructor also makes every pcap runner deliver to this
 * server.
 */
package ros.servers;

import org.apache.log4j.Logger;

import ros.CPCAPRunner;
import ros.CROSUtils;
import ros.ROS;

/**
 * Class to handle the Netflow/IPFIX/sFlow UDP stream. It reads the version
 * from the header and hands the packet to the processor thread for that
 * version, creating the thread when it does not exist yet.
 *
 */
public class CServiceNetflow extends CServerUDP {

    private final static Logger log = Logger.getLogger("CServiceNetflow");

    public CServiceNetflow(ROS ros, String port, String type, String settings, int customer) {
        super(ros, port, type, settings, customer);
        // Each runner's netflowReceiver is overwritten, so with several such servers the one built
        // last receives.
        for (CPCAPRunner p : ros.pcapRunners) {
            p.netflowReceiver = this;
        }
        // Done in the constructor, so it has finished before start() can begin receiving.
        resizeProcessors();
    }

    @Override
    public void processPacket(int address, int srcport, byte[] buffer, long currenttime) {
        // version is read anew for each packet and selects the array below.
        version = CROSUtils.toUShort(buffer, 0);
        try {
            switch (version) {
                case 0:
                    // Only this branch passes the absolute address on; the others push the address
                    // unchanged and use its absolute value only to pick the slot.
                    checkSFlow(Math.abs(address), srcport, buffer, currenttime);
                    break;
                case 1:
                    // If ROS.netflowThreadModder were 4, address -7 would go to slot 7 % 4 = 3, as
                    // would addresses 3 and 11.
                    processorssv1[Math.abs(address) % ROS.netflowThreadModder].push(address, srcport, buffer, currenttime);
                    break;
                case 2:
                    processorssv2[Math.abs(address) % ROS.netflowThreadModder].push(address, srcport, buffer, currenttime);
                    break;
                case 5:
                    processorssv5[Math.abs(address) % ROS.netflowThreadModder].push(address, srcport, buffer, currenttime);
                    break;
                case 7:
                    processorssv7[Math.abs(address) % ROS.netflowThreadModder].push(address, srcport, buffer, currenttime);
                    break;
                case 9:
                    processorssv9[Math.abs(address) % ROS.netflowThreadModder].push(address, srcport, buffer, currenttime);
                    break;
                case 10:
                    processorsvIPFIX[Math.abs(address) % ROS.netflowThreadModder].push(address, srcport, buffer, currenttime);
                    break;
                // Unknown versions are dropped without a log line.
                default:
                    break;
            }
        } catch (NullPointerException e) {
            // An empty slot throws here. The processor thread for that slot is created, and the
            // packet is then handed to it below.
            log.warn("Checking create port Thread for version:" + version + " " + Math.abs(address) % ROS.netflowThreadModder);
            // Repeats the version switch. The null check means only a missing slot gets a
            // processor, and an existing one is left as it is.
            switch (version) {
                case 0:
                    if (processorssflowV5[Math.abs(address) % ROS.netflowThreadModder] == null) {
                        // The processor receives its slot number. Its thread is named from the
                        // array's class name and the slot, and is stored in mythread.
                        processorssflowV5[Math.abs(address) % ROS.netflowThreadModder] = new CSFlowV5(Math.abs(address) % ROS.netflowThreadModder, ros);
                        Thread t = new Thread(processorssflowV5[Math.abs(address) % ROS.netflowThreadModder]);
                        t.start();
                        t.setName(processorssflowV5.getClass().getSimpleName() + ":" + (Math.abs(address) % ROS.netflowThreadModder));
                        processorssflowV5[Math.abs(address) % ROS.netflowThreadModder].mythread = t;
                    }
                    break;
                case 1:
                    if (processorssv1[Math.abs(address) % ROS.netflowThreadModder] == null) {
                        // Each case follows the same create, start, name and record steps,
                        // differing only in the processor class.
                        processorssv1[Math.abs(address) % ROS.netflowThreadModder] = new CNetflowV1(Math.abs(address) % ROS.netflowThreadModder, ros);
                        Thread t = new Thread(processorssv1[Math.abs(address) % ROS.netflowThreadModder]);
                        t.start();
                        t.setName(processorssv1.getClass().getSimpleName() + ":" + (Math.abs(address) % ROS.netflowThreadModder));
                        processorssv1[Math.abs(address) % ROS.netflowThreadModder].mythread = t;
                    }
                    break;
                case 2:
                    if (processorssv2[Math.abs(address) % ROS.netflowThreadModder] == null) {
                        processorssv2[Math.abs(address) % ROS.netflowThreadModder] = new CNetflowV2(Math.abs(address) % ROS.netflowThreadModder, ros);
                        Thread t = new Thread(processorssv2[Math.abs(address) % ROS.netflowThreadModder]);
                        t.start();
                        t.setName(processorssv2.getClass().getSimpleName() + ":" + (Math.abs(address) % ROS.netflowThreadModder));
                        processorssv2[Math.abs(address) % ROS.netflowThreadModder].mythread = t;
                    }
                    break;
                case 5:
                    if (processorssv5[Math.abs(address) % ROS.netflowThreadModder] == null) {
                        processorssv5[Math.abs(address) % ROS.netflowThreadModder] = new CNetflowV5(Math.abs(address) % ROS.netflowThreadModder, ros);
                        Thread t = new Thread(processorssv5[Math.abs(address) % ROS.netflowThreadModder]);
                        t.start();
                        t.setName(processorssv5.getClass().getSimpleName() + ":" + (Math.abs(address) % ROS.netflowThreadModder));
                        processorssv5[Math.abs(address) % ROS.netflowThreadModder].mythread = t;
                    }
                    break;
                case 7:
                    if (processorssv7[Math.abs(address) % ROS.netflowThreadModder] == null) {
                        processorssv7[Math.abs(address) % ROS.netflowThreadModder] = new CNetflowV7(Math.abs(address) % ROS.netflowThreadModder,  ros);
                        Thread t = new Thread(processorssv7[Math.abs(address) % ROS.netflowThreadModder]);
                        t.start();
                        t.setName(processorssv7.getClass().getSimpleName() + ":" + (Math.abs(address) % ROS.netflowThreadModder));
                        processorssv7[Math.abs(address) % ROS.netflowThreadModder].mythread = t;
                    }
                    break;
                case 9:
                    if (processorssv9[Math.abs(address) % ROS.netflowThreadModder] == null) {
                        // Version 9 slots hold CNetflowV9_2 processors.
                        processorssv9[Math.abs(address) % ROS.netflowThreadModder] = new CNetflowV9_2(Math.abs(address) % ROS.netflowThreadModder,  ros);
                        Thread t = new Thread(processorssv9[Math.abs(address) % ROS.netflowThreadModder]);
                        t.start();
                        t.setName(processorssv9.getClass().getSimpleName() + ":" + (Math.abs(address) % ROS.netflowThreadModder));
                        processorssv9[Math.abs(address) % ROS.netflowThreadModder].mythread = t;
                    }
                    break;
                case 10:
                    if (processorsvIPFIX[Math.abs(address) % ROS.netflowThreadModder] == null) {
                        processorsvIPFIX[Math.abs(address) % ROS.netflowThreadModder] = new CNetflowIPFIX(Math.abs(address) % ROS.netflowThreadModder,  ros);
                        Thread t = new Thread(processorsvIPFIX[Math.abs(address) % ROS.netflowThreadModder]);
                        t.start();
                        t.setName(processorsvIPFIX.getClass().getSimpleName() + ":" + (Math.abs(address) % ROS.netflowThreadModder));
                        processorsvIPFIX[Math.abs(address) % ROS.netflowThreadModder].mythread = t;
                    }
                    break;
                default:
                    break;
            }
            // For version 0 the retry goes through checkSFlow again; for the other versions the
            // push now finds the new processor.
            processPacket(address, srcport, buffer, currenttime);
        } catch (Exception e) {
            log.warn(e, e.fillInStackTrace());
        }
    }

}
