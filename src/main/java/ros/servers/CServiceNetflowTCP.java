/*
 * Receives flow-export packets from the TCP capture in CServiceTCP and routes each one to a
 * per-version worker. The version value read from the start of the buffer picks the worker family:
 * sFlow, NetFlow 1, 2, 5, 7 or 9, or IPFIX. The source address modulo ROS.netflowThreadModder
 * picks the slot, so one exporter always lands on the same worker thread. Workers are created
 * lazily. The first push into an empty slot fails with a NullPointerException, and the handler
 * then builds and starts the worker and replays the packet.
 */
package ros.servers;

import org.apache.log4j.Logger;

import ros.CROSUtils;
import ros.ROS;

/**
 * Each captured TCP payload reaches the byte-array processPacket as one buffer, together with the
 * exporter's address as an int.
 */
public class CServiceNetflowTCP extends CServiceTCP
{

    private static final Logger log = Logger.getLogger(CServiceNetflowTCP.class.getSimpleName());
    String testData = "{ 'messageType': 'DATA_MESSAGE', 'owner': '123456789012', 'logGroup': 'VPCToFlowSec', 'logStream': 'eni-89539fd8-all', 'subscriptionFilters': [ 'VPCToFlowSecFilter' ], 'logEvents': [ "
            + "{  'id': '33964523925802107227373744113083769472984007266894413827',  'timestamp': 1523021927000,  'message': '2 123456789012 eni-89539fd8 172.31.9.104 203.0.113.10 53058 123 17 1 76 1523021927 1523021965 ACCEPT OK' }, "
            + "{  'id': '33964523925802107227373744113083769472984007266894413828',  'timestamp': 1523021927000,  'message': '2 123456789012 eni-89539fd8 203.0.113.10 172.31.9.104 123 53058 17 1 76 1523021927 1523021965 ACCEPT OK' }, "
            + "{  'id': '33964523925802107227373744113083769472984007266894413829',  'timestamp': 1523021927000,  'message': '2 123456789012 eni-89539fd8 172.31.9.104 203.0.113.11 40120 123 17 1 76 1523021927 1523021965 ACCEPT OK' }, "
            + "{  'id': '33964523925802107227373744113083769472984007266894413830',  'timestamp': 1523021927000,  'message': '2 123456789012 eni-89539fd8 203.0.113.11 172.31.9.104 123 40120 17 1 76 1523021927 1523021965 ACCEPT OK' }, "
            + "{  'id': '33964524862433405565659916057583936924215190518071885831',  'timestamp': 1523021969000,  'message': '2 123456789012 eni-89539fd8 203.0.113.12 172.31.9.104 55577 23 6 1 40 1523021969 1523022025 REJECT OK' }, "
            + "{  'id': '33964524862433405565659916057583936924215190518071885832',  'timestamp': 1523021969000,  'message': '2 123456789012 eni-89539fd8 172.31.9.104 203.0.113.13 60708 80 6 11 692 1523021969 1523022025 ACCEPT OK' }, "
            + "{  'id': '33964524862433405565659916057583936924215190518071885833',  'timestamp': 1523021969000,  'message': '2 123456789012 eni-89539fd8 172.31.9.104 203.0.113.14 50700 80 6 13 796 1523021969 1523022025 ACCEPT OK' }, "
            + "{  'id': '33964524862433405565659916057583936924215190518071885834',  'timestamp': 1523021969000,  'message': '2 123456789012 eni-89539fd8 203.0.113.15 172.31.9.104 51550 21879 6 1 40 1523021969 1523022025 REJECT OK' } ]}";

    /**
     * Calls resizeProcessors after the base constructor. processPacket indexes each processor
     * array with a value from 0 to ROS.netflowThreadModder - 1, so every array needs at least that
     * many slots.
     */
    public CServiceNetflowTCP(ROS ros, String port, String type, String settings, int customer)
    {
        super(ros, port, type, settings, customer);
        resizeProcessors();
    }

    @Override
    public void processPacket(int address, int srcport, byte[] buffer, long currentSysTime)
    {
        // Counted before any decoding, so packets with an unhandled version are still counted. A
        // packet that goes through worker creation is counted a second time by the replayed call.
        packetcount++;

        // The version value comes from the first bytes of the buffer and selects the branch below.
        // A value with no case falls through the switch, so the packet is dropped without a log
        // line.
        version = CROSUtils.toUShort(buffer, 0);

        try
        {

            switch (version)
            {

                case 0: //sflow
                    // sFlow goes through checkSFlow rather than a direct push. A
                    // NullPointerException raised inside it leads the handler below to create the
                    // processorssflowV5 worker for this slot.
                    checkSFlow(Math.abs(address), srcport, buffer, currentSysTime);
                    break;

                case 1:
                    processorssv1[Math.abs(address) % ROS.netflowThreadModder].push(address, srcport, buffer, currentSysTime);
                    break;

                case 2:
                    processorssv2[Math.abs(address) % ROS.netflowThreadModder].push(address, srcport, buffer, currentSysTime);
                    break;

                case 5: //netflow
                    processorssv5[Math.abs(address) % ROS.netflowThreadModder].push(address, srcport, buffer, currentSysTime);
                    break;

                case 7: //netflow
                    processorssv7[Math.abs(address) % ROS.netflowThreadModder].push(address, srcport, buffer, currentSysTime);
                    break;

                case 9: //netflow
                    processorssv9[Math.abs(address) % ROS.netflowThreadModder].push(address, srcport, buffer, currentSysTime);
                    break;

                case 10: //IPFIX
                    processorsvIPFIX[Math.abs(address) % ROS.netflowThreadModder].push(address, srcport, buffer, currentSysTime);
                    break;

            }
        }
        catch (java.lang.NullPointerException e)
        {
            // The processor for this slot does not exist yet: create and start it, then hand it the packet
            log.warn("Checking create port Thread for version:" + version + " " + Math.abs(address) % ROS.netflowThreadModder);
            // Only the family named by the version is touched, and the null check keeps a worker
            // that already exists in the slot from being replaced.
            switch (version)
            {

                case 0: //sflow
                    if (processorssflowV5[Math.abs(address) % ROS.netflowThreadModder] == null)
                    {
                        // The worker receives the slot number as its id, so the worker and its
                        // thread name identify the same slot.
                        processorssflowV5[Math.abs(address) % ROS.netflowThreadModder] = new CSFlowV5(Math.abs(address) % ROS.netflowThreadModder, ros);
                        Thread t = new Thread(processorssflowV5[Math.abs(address) % ROS.netflowThreadModder]);
                        t.start();
                        // The thread is named after it has started. getClass on the array returns
                        // the array type, so the name is the component's simple name ending in [],
                        // then ':' and the slot.
                        t.setName(processorssflowV5.getClass().getSimpleName() + ":" + Math.abs(address) % ROS.netflowThreadModder);
                    }
                    break;

                case 1:
                    if (processorssv1[Math.abs(address) % ROS.netflowThreadModder] == null)
                    {
                        processorssv1[Math.abs(address) % ROS.netflowThreadModder] = new CNetflowV1(Math.abs(address) % ROS.netflowThreadModder, ros);
                        Thread t = new Thread(processorssv1[Math.abs(address) % ROS.netflowThreadModder]);
                        t.start();
                        t.setName(processorssv1.getClass().getSimpleName() + ":" + Math.abs(address) % ROS.netflowThreadModder);
                    }
                    break;

                case 2:
                    if (processorssv2[Math.abs(address) % ROS.netflowThreadModder] == null)
                    {
                        processorssv2[Math.abs(address) % ROS.netflowThreadModder] = new CNetflowV2(Math.abs(address) % ROS.netflowThreadModder, ros);
                        Thread t = new Thread(processorssv2[Math.abs(address) % ROS.netflowThreadModder]);
                        t.start();
                        t.setName(processorssv2.getClass().getSimpleName() + ":" + Math.abs(address) % ROS.netflowThreadModder);
                    }
                    break;

                case 5: //netflow
                    if (processorssv5[Math.abs(address) % ROS.netflowThreadModder] == null)
                    {
                        // Slots are never cleared here, so later packets from exporters in this
                        // slot take the direct push above.
                        processorssv5[Math.abs(address) % ROS.netflowThreadModder] = new CNetflowV5(Math.abs(address) % ROS.netflowThreadModder, ros);
                        Thread t = new Thread(processorssv5[Math.abs(address) % ROS.netflowThreadModder]);
                        t.start();
                        t.setName(processorssv5.getClass().getSimpleName() + ":" + Math.abs(address) % ROS.netflowThreadModder);
                    }
                    break;

                case 7: //netflow
                    if (processorssv7[Math.abs(address) % ROS.netflowThreadModder] == null)
                    {
                        processorssv7[Math.abs(address) % ROS.netflowThreadModder] = new CNetflowV7(Math.abs(address) % ROS.netflowThreadModder, ros);
                        Thread t = new Thread(processorssv7[Math.abs(address) % ROS.netflowThreadModder]);
                        t.start();
                        t.setName(processorssv7.getClass().getSimpleName() + ":" + Math.abs(address) % ROS.netflowThreadModder);
                    }
                    break;

                case 9: //netflow
                    // The version 9 branch logs the address, the modulus and the array length at
                    // each step, so a failed creation shows how far it got.
                    log.warn(Math.abs(address) + " " + ROS.netflowThreadModder);
                    log.warn(processorssv9.length);
                    if (processorssv9[Math.abs(address) % ROS.netflowThreadModder] == null)
                    {
                        log.warn(Math.abs(address) + " " + ROS.netflowThreadModder);
                        // Version 9 packets are handled by CNetflowV9_2.
                        processorssv9[Math.abs(address) % ROS.netflowThreadModder] = new CNetflowV9_2(Math.abs(address) % ROS.netflowThreadModder, ros);
                        log.warn(Math.abs(address) + " " + ROS.netflowThreadModder);
                        Thread t = new Thread(processorssv9[Math.abs(address) % ROS.netflowThreadModder]);
                        log.warn(Math.abs(address) + " " + ROS.netflowThreadModder);
                        t.start();
                        log.warn(Math.abs(address) + " " + ROS.netflowThreadModder);
                        t.setName(processorssv9.getClass().getSimpleName() + ":" + Math.abs(address) % ROS.netflowThreadModder);
                        log.warn(Math.abs(address) + " " + ROS.netflowThreadModder);
                    }
                    break;

                case 10: //IPFIX
                    if (processorsvIPFIX[Math.abs(address) % ROS.netflowThreadModder] == null)
                    {
                        processorsvIPFIX[Math.abs(address) % ROS.netflowThreadModder] = new CNetflowIPFIX(Math.abs(address) % ROS.netflowThreadModder, ros);
                        Thread t = new Thread(processorsvIPFIX[Math.abs(address) % ROS.netflowThreadModder]);
                        t.start();
                        t.setName(processorsvIPFIX.getClass().getSimpleName() + ":" + Math.abs(address) % ROS.netflowThreadModder);
                    }
                    break;

            }
            // Replays the packet once the slot holds a running worker; the version is read again
            // and the dispatch repeats from the top.
            processPacket(address, srcport, buffer, currentSysTime);
        }
        catch (Exception e)
        {
            // Any other failure during dispatch, such as one from checkSFlow or from a push, is
            // logged and the packet is dropped.
            log.warn(e, e.fillInStackTrace());
        }
    }

    /**
     * Only raw byte payloads are accepted. A text call, such as the one made by
     * RequestHandlerJSON, throws, and that handler catches the exception and prints it.
     */
    @Override
    public void processPacket(int address, int srcport, String message, long currentSysTime)
    {
        throw new UnsupportedOperationException("Not supported yet.");
    }

}
