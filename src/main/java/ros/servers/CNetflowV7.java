package ros.servers;

import java.math.BigInteger;

import org.apache.log4j.Logger;

import ros.CDevice;
import ros.CROSUtils;
import ros.ROS;

/**
 * Decodes NetFlow V7 export packets. The layout matches V5 except that each record is 52 bytes,
 * with an extra flags field and router address at the end, which are not read.
 */
public class CNetflowV7 extends CNetflow {  	
	CNetflowV7(int port, ROS ros) {	super(port, ros, 7); }
	private static final Logger log = Logger.getLogger("CNetflowV5");
	
	long sequence;
	int recordCount;
	long sysStartTime, storeTime, uptime, endTime;
	int i, off;
	  	    
	@Override
	void process(int address, int srcport, byte[] buffer, long now, CDevice currentDevice) {

	// NetFlow V7 message. Build flow records
		flowRecord.now = now;
		// Set once per packet, so it holds for every record; resetRecordFields does not clear it
		// here.
		flowRecord.appid = 0; 			// There is no application ID in NF7

        recordCount =  CROSUtils.toUShort(buffer, 2);				// Number of records
        // Caps the header's count at what the buffer holds. Example: a 1064-byte buffer fits
        // (1064-24)/52 = 20 records.
        recordCount = Math.min(recordCount, (buffer.length - 24) / 52);	// Only records present in the buffer
        uptime =  CROSUtils.toUInt(buffer, 4);
        // Exporter boot time on the local clock; uptime is in milliseconds.
        sysStartTime = now - uptime;
		currentDevice.netflowV7 = true;

		// Work through the flow records, filling flowRecord for each
        for (i = 0; i < recordCount; i++) {
          // Clears fields from the previous record, since one flowRecord is reused for the whole
          // packet.
          resetRecordFields(now, currentDevice);
          // Record offsets step by 52 bytes, not 48 as in V5.
          off = 24 + 52 * i;                              				// Get to start of this record
            /*
     *  0      srcaddr    Source IP address
     *  4      dstaddr    Destination IP address
     *  8      nexthop    Next hop router IP address
     *  12     input      Input interface index
     *  14     output     Output interface index
     *  16     dPkts      Packets in the flow
     *  20     dOctets    Total number of Layer 3 bytes in the packets of the flow
     *  24     first      SysUptime at start of flow
     *  28     last       SysUptime at the time the last packet of the flow was received
     *  32     srcport    TCP/UDP source port number or equivalent
     *  34     dstport    TCP/UDP destination port number or equivalent
     *  36     flags      Reserved for future use
     *  37     tcp_flags  Cumulative OR of TCP flags
     *  38     prot       IP protocol type (e.g., TCP = 6; UDP = 17)
     *  39     tos        IP Type of Service
     *  40     src_as     Autonomous system number of the source, either origin or peer
     *  42     dst_as     Autonomous system number of the destination, either origin or peer
     *  44     src_mask   Source address prefix mask bits
     *  45     dst_mask   Destination address prefix mask bits
     *  46     flags      Bitmask representing the type of flow for the Catalyst 5000 family switches
     *  48     router_sc  Router IP address for the Catalyst 5000 family switches
             */

            flowRecord.proto = CROSUtils.unsignedByteToInt(buffer[off + 38]);
            // Converts exporter uptime at the first packet into local time.
            flowRecord.starttime  = sysStartTime + CROSUtils.toUInt(buffer, off + 24);
            flowRecord.duration =  CROSUtils.toUInt(buffer, off + 28) - CROSUtils.toUInt(buffer, off + 24);
                 
            // Over 90 s is clamped to 60 s; below zero becomes 1 ms. Each clamp is counted in
            // resetflows.
            if (flowRecord.duration > 90000) {
            	flowRecord.duration = 60000;
            	currentDevice.resetflows++;
            }
            else if (flowRecord.duration < 0) {
            	flowRecord.duration = 1;
            	currentDevice.resetflows++;
            }
                 
            // Start times in the future or more than 120 s before now are replaced by now and
            // counted.
            if (flowRecord.starttime > now || flowRecord.starttime < now - 120000) {
            	flowRecord.starttime = now;
            	currentDevice.resetflows++;
            }
                                 
            flowRecord.srcport = CROSUtils.toUShort(buffer, off + 32);
            flowRecord.dstport = CROSUtils.toUShort(buffer, off + 34);
            flowRecord.srcadd = BigInteger.valueOf((int) CROSUtils.toUInt(buffer, off + 0));
            flowRecord.dstadd = BigInteger.valueOf((int) CROSUtils.toUInt(buffer, off + 4));
            flowRecord.srcas = CROSUtils.toUShort(buffer, off + 40);
            flowRecord.dstas = CROSUtils.toUShort(buffer, off + 42);
            flowRecord.flags = CROSUtils.unsignedByteToInt(buffer[off + 37]);
            flowRecord.proto = CROSUtils.unsignedByteToInt(buffer[off + 38]);
            flowRecord.tos = CROSUtils.unsignedByteToInt(buffer[off + 39]);
            // flowRecord.samplerate is not set in this method, so the value comes from elsewhere,
            // possibly resetRecordFields; this multiplies sampled counts up to estimated totals.
            flowRecord.bytes = CROSUtils.toUInt(buffer, off + 20) * flowRecord.samplerate;
            flowRecord.nexthop = BigInteger.valueOf((int) CROSUtils.toUInt(buffer, off + 8));
            flowRecord.inif = CROSUtils.toUShort(buffer, off + 12);
            flowRecord.outif = CROSUtils.toUShort(buffer, off + 14);
            flowRecord.packets = CROSUtils.toUInt(buffer, off + 16) * flowRecord.samplerate;
            currentDevice.process(flowRecord);
        }
    }
}
