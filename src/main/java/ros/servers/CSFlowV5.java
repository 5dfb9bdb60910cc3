/*
 * Decodes sFlow version 5 datagrams into flow records and hands each one to the sending device.
 * process walks the datagram header and each flow sample (formats 1 and 3), storing the sampling
 * rate and interfaces in fields and in the inherited flowRecord. doFlowRecord then walks the
 * records inside a sample and, for raw Ethernet or IPv4 headers, calls one of the two decode
 * methods, which fill in addresses, ports, protocol and counts and pass flowRecord to the device.
 * Because flowRecord and fields such as samplerate are reused across samples and records, calls on
 * one instance must not overlap, and process must set samplerate before any decoder runs.
 */
package ros.servers;

import java.math.BigInteger;

import org.apache.log4j.Logger;

import ros.CDevice;
import ros.CROSUtils;
import ros.ROS;

public class CSFlowV5 extends CNetflow
{
    private static final Logger log=Logger.getLogger( CSFlowV5.class.getSimpleName());
    int recordCount;
    long uptime;
    long sysStartTime;
    long endTime;
    long storeTime;
    /**
     * Byte position of the current sample; 28 is where samples start after a datagram header with
     * a 4-byte agent address, and process resets it for each datagram.
     */
    int headeroffset=28;
    int agentid;
    long sequence;
    int samples;

    int samplecount;

    int headerProtocol;
    int ipversion;
    int tmpin;
    int tmpout;
    /**
     * Carries the current sample's rate into the decode methods, which copy it into flowRecord
     * after resetting it.
     */
    long samplerate;


    CSFlowV5(int id, ROS ros)
    {
        super(id, ros,15);
        // Default duration; each decoded sample overwrites it with 0.
        flowRecord.duration=60000L;
    }

    @Override
    void process(int address, int srcport, byte[] buffer, long currentSysTime, CDevice currentDevice)
    {
        flowRecord.appid=0;

        // The agent address is read at 8, the sequence at 16, the uptime at 20 and the sample
        // count at 24; the fields at 0 and 4 are not checked.
        agentid=(int)CROSUtils.toUInt(buffer, 8);
        sequence=CROSUtils.toUInt(buffer, 16);
        uptime=CROSUtils.toUInt(buffer, 20);
        samples=(int)CROSUtils.toUInt(buffer, 24); //int in java

        headeroffset=28;

        {
            currentDevice.sflow=true;
            flowRecord.starttime=currentSysTime;
            flowRecord.now=currentSysTime;

            // The device's configured rate is used until a sample supplies its own; samples of
            // other formats leave it unchanged.
            flowRecord.samplerate=samplerate=currentDevice.sampleRate;

            // The loop stops at the declared count or when fewer than 8 bytes remain for a
            // sample's format and length words.
            for ( samplecount=0; samplecount<samples && headeroffset + 8 <= buffer.length; samplecount++)
            {
                flowRecord.spare=-1; //invalid

                flowRecord.macsrc=0;
                flowRecord.macdst=0;

                // Only the low byte of the 4-byte format word is compared, so the bits above it
                // are ignored.
                int format=CROSUtils.unsignedByteToInt(buffer[headeroffset + 3]);
                int length=(int)CROSUtils.toUInt(buffer, headeroffset + 4);

                // The sample body must fit in the buffer; after the int cast, a length of 2^31 or
                // more becomes negative and also stops the loop.
                if(length < 0 || length > buffer.length - headeroffset - 8)
                    break;

                if(format == 1)
                {
                    // Flow sample layout: sequence at +8, rate at +16, input interface at +28,
                    // output at +32, record count at +36, records from +40.
                    int flowSequence=(int)CROSUtils.toUInt(buffer, headeroffset + 8);
                    flowRecord.samplerate=samplerate=CROSUtils.toUInt(buffer, headeroffset + 16);

                    flowRecord.inif= tmpin=(int)CROSUtils.toUInt(buffer, headeroffset + 28);
                    flowRecord.outif= tmpout=(int)CROSUtils.toUInt(buffer, headeroffset + 32);

                    currentDevice.getInterface(flowRecord.inif );
                    currentDevice.getInterface(flowRecord.outif);

                    int flowrecords=(int)CROSUtils.toUInt(buffer, headeroffset + 36);

                    int toffset=headeroffset + 40;
                    // doFlowRecord returns the bytes it consumed, so toffset steps from record to
                    // record; a bad record returns the rest of the buffer, which ends this loop.
                    for(int fr=0; fr<flowrecords && toffset + 8 <= buffer.length; fr++)
                        toffset+=doFlowRecord(sequence, buffer, toffset, currentSysTime, currentDevice, flowSequence);
                }
                else if(format == 3)
                {
                    // In the expanded sample each interface value is preceded by a 4-byte format
                    // word, so the offsets shift: rate at +20, input at +36, output at +44, count
                    // at +48, records from +52.
                    int flowSequence=(int)CROSUtils.toUInt(buffer, headeroffset + 8);
                    flowRecord.samplerate=samplerate=CROSUtils.toUInt(buffer, headeroffset + 20);

                    flowRecord.inif= tmpin=(int)CROSUtils.toUInt(buffer, headeroffset + 36);
                    flowRecord.outif= tmpout=(int)CROSUtils.toUInt(buffer, headeroffset + 44);

                    flowRecord.macsrc=0;
                    flowRecord.macdst=0;

                    currentDevice.getInterface(flowRecord.inif );
                    currentDevice.getInterface(flowRecord.outif);

                    int flowrecords=(int)CROSUtils.toUInt(buffer, headeroffset + 48);

                    int toffset=headeroffset + 52;
                    for(int fr=0; fr<flowrecords && toffset + 8 <= buffer.length; fr++)
                        toffset+=doFlowRecord(sequence, buffer, toffset, currentSysTime, currentDevice, flowSequence);
                }
                // Skips the 8-byte format and length prefix plus the body, so samples of unknown
                // formats are stepped over too; for example, a sample at 28 with length 100 leads
                // to the next one at 136.
                headeroffset+=length + 8;
            }
        }
    }

    private int doFlowRecord(long samplesequence, byte[] buffer, int off, long currentSysTime, CDevice dev, int flowSequence)
    {
        // The record format is taken from the low 16 bits of its 4-byte word.
        int flowRecordFormat=CROSUtils.toUShort(buffer, off + 2);
        int flowRecordDataLength=(int)CROSUtils.toUInt(buffer, off + 4);

        // With a bad length the rest of the buffer is reported as consumed, so the caller's loop
        // ends.
        if(flowRecordDataLength < 0 || flowRecordDataLength > buffer.length - off - 8)
            return buffer.length - off;

        // only sampled flow records are decoded; any other record is skipped

        if(flowRecordFormat != 1) //1 == flow sample data
            return flowRecordDataLength + 8;

        headerProtocol=(int)CROSUtils.toUInt(buffer, off + 8);

        if(headerProtocol == 1) //raw header data
        {
            // Header bytes start at off+24 with the Ethernet frame; the two MAC addresses take 12
            // bytes, so the EtherType is at off+36 and an IPv4 header starts at off+38.
            int etherNetType=CROSUtils.toUShort(buffer, off + 36);
            int enetheaderoffset=0;
            switch(etherNetType)
            {
                case 0x0800: //ipv4
                    enetheaderoffset=0;
                    break;

                case 0x8100: //802.1q
                    // An 802.1Q tag adds 4 bytes, moving the IP header to off+42; the inner
                    // EtherType is not checked.
                    enetheaderoffset=4;
                    break;
                default:
                    break;
            }
            // The byte count is the rate times the frame length at off+12; for example, rate 512
            // and a 1500-byte frame give 768000.
            if(etherNetType == 0x0800 || etherNetType == 0x8100)
                decodeRawPacketHeader(buffer, off, enetheaderoffset, dev, samplesequence, flowSequence, flowRecord.samplerate *CROSUtils.toUInt(buffer, off + 12));
        }

        else if(headerProtocol == 0x0b) //ipv4
            decodeIPv4PacketHeader(buffer, off, 24, dev, samplesequence, flowSequence, flowRecord.samplerate *CROSUtils.toUInt(buffer, off + 12));

        else
        {
            log.debug("Unsupported Header Protocol:"+headerProtocol+" "+dev+" sample sequence:"+samplesequence+" flowSequence:"+flowSequence);
        }

        return flowRecordDataLength + 8;
    }


    /**
     * Returns the count bits of the byte starting at bit offset as an integer; for example, 0x45
     * with offset 4 and count 4 gives 4.
     */
    public static int getBitSummer(byte bytes, int offset, int count)
    {
        int ret=0;
        for ( int i=0; i<count; i++)
            if((bytes >> offset + i & 0x1) != 0)
                ret+=Math.pow(2, i);
        return ret;
    }

    private void decodeRawPacketHeader(byte[] buffer, int off, int enetheaderoffset, CDevice dev, long samplesequence, int flowSequence, long bytes)
    {
        // The IP version is the high nibble of the first IP header byte.
        ipversion=getBitSummer(buffer[off + enetheaderoffset + 38], 4, 4);

        if(ipversion == 0x4)    // only ipv4 is decoded
        {
            resetRecordFieldsSflow(System.currentTimeMillis(), dev);

            flowRecord.samplerate=samplerate;
            flowRecord.bytes=bytes;
            // Each sampled packet stands for samplerate packets.
            flowRecord.packets=samplerate;

            flowRecord.starttime=flowRecord.now;
            flowRecord.duration=0;

            // TOS is read at IP +1, protocol at +9, source at +12 and destination at +16; ports at
            // +20 and +22 assume a 20-byte header with no options, and TCP flags sit at transport
            // +13 (38+33 = 71).
            flowRecord.tos=CROSUtils.unsignedByteToInt(buffer[off + enetheaderoffset + 39]);
            flowRecord.srcadd=BigInteger.valueOf((int)CROSUtils.toUInt(buffer, off + enetheaderoffset + 50));
            flowRecord.dstadd=BigInteger.valueOf((int)CROSUtils.toUInt(buffer, off + enetheaderoffset + 54));
            flowRecord.proto=CROSUtils.unsignedByteToInt(buffer[off + enetheaderoffset + 47]);

            switch(flowRecord.proto)
            {
                case 1: //ICMP
                    flowRecord.flags=0;
                    // For ICMP, the first two transport bytes are stored as the destination port.
                    flowRecord.dstport=CROSUtils.toUShort(buffer, off + enetheaderoffset + 58);
                    flowRecord.srcport=0;

                    break;
                case 6: //tcp
                    flowRecord.flags=CROSUtils.unsignedByteToInt(buffer[off + enetheaderoffset + 71]);
                    flowRecord.srcport=CROSUtils.toUShort(buffer, off + enetheaderoffset + 58);
                    flowRecord.dstport=CROSUtils.toUShort(buffer, off + enetheaderoffset + 60);
                    break;

                case 17: //UDP
                    flowRecord.flags=0;
                    flowRecord.srcport=CROSUtils.toUShort(buffer, off + enetheaderoffset + 58);
                    flowRecord.dstport=CROSUtils.toUShort(buffer, off + enetheaderoffset + 60);

                    break;

                case 47: //GRE tunnel
                    flowRecord.flags=0;
                    flowRecord.srcport=0;
                    flowRecord.dstport=0;

                    break;

                case 50: //ESP tunnel
                    flowRecord.flags=0;
                    flowRecord.srcport=0;
                    flowRecord.dstport=0;
                    break;

                case 51: //AH tunnel
                    flowRecord.flags=0;
                    flowRecord.srcport=0;
                    flowRecord.dstport=0;
                    break;

                default:
                    log.debug("Unknown Flow samplesequence:"+samplesequence+" flowSequence:"+flowSequence+" protocol:"+flowRecord.proto+" "+ CROSUtils.inet_btoa(flowRecord.srcadd)+" "+ CROSUtils.inet_btoa(flowRecord.dstadd));
                    // Returning here skips dev.process, so no record is emitted for other
                    // protocols.
                    return; // don't process these, not supported
            }
            dev.process(flowRecord);
        }
        else
            log.debug("Unsupported IP version:"+ipversion+" "+dev+" samplesequence:"+samplesequence);
    }


    /**
     * The IP header starts directly at the header bytes (off+24) with no Ethernet frame before it,
     * and the ports assume a 20-byte header.
     */
    private void decodeIPv4PacketHeader(byte[] buffer, int off, int enetheaderoffset, CDevice dev, long samplesequence, int flowSequence,long bytes)
    {
        resetRecordFieldsSflow(System.currentTimeMillis(), dev);
        ipversion=getBitSummer(buffer[off + enetheaderoffset], 4, 4);

        flowRecord.samplerate=samplerate;
        flowRecord.bytes=bytes;
        flowRecord.proto=CROSUtils.unsignedByteToInt(buffer[off + enetheaderoffset + 9]);

        flowRecord.srcadd=BigInteger.valueOf((int)CROSUtils.toUInt(buffer, off + enetheaderoffset + 12));
        flowRecord.dstadd=BigInteger.valueOf((int)CROSUtils.toUInt(buffer, off + enetheaderoffset + 16));

        flowRecord.srcport=CROSUtils.toUShort(buffer, off + enetheaderoffset + 20);
        flowRecord.dstport=CROSUtils.toUShort(buffer, off + enetheaderoffset + 22);
        flowRecord.tos=CROSUtils.unsignedByteToInt(buffer[off + enetheaderoffset + 1]);     // DSCP
        flowRecord.packets=samplerate;
        flowRecord.starttime=flowRecord.now;
        flowRecord.duration=0; // no duration given

        //if TCP
        flowRecord.flags=flowRecord.proto == 6 ? (short)((buffer[off + enetheaderoffset + 32] << 8 | buffer[off + enetheaderoffset + 33]) & 0x7f) : 0;

        dev.process(flowRecord);
    }



}
