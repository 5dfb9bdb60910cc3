package ros.servers;

import java.math.BigInteger;

import org.apache.log4j.Logger;

import ros.CDevice;
import ros.CROSUtils;
import ros.ROS;

/**
 * Decodes NetFlow V5 export packets: a 24-byte header followed by fixed 48-byte records, each
 * passed to the device as flowRecord.
 */
public class CNetflowV5 extends CNetflow {  	
	CNetflowV5(int port, ROS ros) {	super(port, ros, 5); }
	private static final Logger log = Logger.getLogger("CNetflowV5");
	
	long sequence;
	int recordCount;
	long uptime, sysStartTime, endTime, storeTime;
	int i, off;
                
	@Override
	void process(int address, int srcport, byte[] buffer, long now, CDevice currentDevice) {
	// NetFlow V5 message. Build flow records
	        recordCount = CROSUtils.toUShort(buffer, 2);						// Number of records
	        // Caps the header's count so a truncated packet is never read past its end. Example: a
	        // 500-byte buffer holds (500-24)/48 = 9 records, even if the header claims 30.
	        recordCount = Math.min(recordCount, (buffer.length - 24) / 48);	// Only records present in the buffer
	        uptime = CROSUtils.toUInt(buffer, 4);
			// Uptime is milliseconds since the exporter booted, so subtracting it from now gives
			// the boot time on the local clock.
			sysStartTime = now - uptime;										// System startup time
            currentDevice.netflowV5 = true;
            // Set once per packet; the byte and packet counts below are multiplied by it.
            flowRecord.samplerate = currentDevice.sampleRate;

	// Work through the flow records, filling flowRecord for each

	        for (i = 0; i < recordCount; i++) {
	          // Clears fields left over from the previous record, since the same flowRecord object
	          // is reused.
	          resetRecordFields(now, currentDevice);
	          off = 24 + 48 * i;                      				        // Get to start of this record
                 		/*
				
	        	   srcaddr 0 32bit IPv4 address
	        	   dstaddr 4 32bit IPv4 address
	        	   nexthop 8 32bit IPv4 address
	        	   input   12 16bit SNMP index
	        	   output  14 16bit SNMP index
				   pkts    16 32bit Packet count
				   bytes   20 32bit Byte count
				   first   24 32bit SysUptime at first packet
				   last    28 32bit SysUptime at last packet
				   srcport 32 16bit Layer4 source port
				   dstport 34 16bit Layer4 destination port
	               pad     36 8bit
				   tcpflags 37 8bit Cumulated OR of TCP flags
				   proto   38 8bit IP protocol (6=tcp, 17=udp)
				   tos     39 8bit IP Type-of-service
				   srcas   40 16bit AS of the exporting device's source address
				   dstas   42 16bit AS of the exporting device's destination address
				   src_mask   44 8bit Source address prefix mask bits
				   dst_mask   45 8bit Destination address prefix mask bits
	                 */
				flowRecord.proto = CROSUtils.unsignedByteToInt(buffer[off + 38]);
		        // Record times are exporter uptime in milliseconds; adding the boot time turns
		        // them into local time.
		        flowRecord.starttime  = sysStartTime + CROSUtils.toUInt(buffer, off + 24);
                flowRecord.duration =  CROSUtils.toUInt(buffer, off + 28) - CROSUtils.toUInt(buffer, off + 24);
                
                 // Durations over 90 s are clamped to 60 s and counted in resetflows.
                 if (flowRecord.duration > 90000) {
                 	flowRecord.duration = 60000;
                 	currentDevice.resetflows++;
                 }
                 else if (flowRecord.duration < 0) {
                 	flowRecord.duration = 1;
                 	currentDevice.resetflows++;
                 }
                 
                 // Start times in the future or more than 120 s old are replaced by now and
                 // counted.
                 if (flowRecord.starttime > now || flowRecord.starttime < now - 120000) {
                 	flowRecord.starttime = now;
                 	currentDevice.resetflows++;
                 }
                                 
            	flowRecord.srcport = CROSUtils.toUShort(buffer, off + 32);
                flowRecord.dstport = CROSUtils.toUShort(buffer, off + 34);
            	flowRecord.srcadd = BigInteger.valueOf((int) CROSUtils.toUInt(buffer, off + 0));
            	flowRecord.dstadd = BigInteger.valueOf((int) CROSUtils.toUInt(buffer, off + 4));
            	flowRecord.srcas  = CROSUtils.toUShort(buffer, off + 40);
            	flowRecord.dstas  = CROSUtils.toUShort(buffer, off + 42);
            	flowRecord.flags = CROSUtils.unsignedByteToInt(buffer[off + 37]);
            	flowRecord.proto = CROSUtils.unsignedByteToInt(buffer[off + 38]);
            	flowRecord.tos = CROSUtils.unsignedByteToInt(buffer[off + 39]);
            	// Scales sampled counts up to an estimate of the real traffic. Example: 1000 bytes
            	// at a rate of 100 gives 100000.
            	flowRecord.bytes = CROSUtils.toUInt(buffer, off + 20) * flowRecord.samplerate;
            	flowRecord.nexthop = BigInteger.valueOf((int) CROSUtils.toUInt(buffer, off + 8));
            	flowRecord.inif = CROSUtils.toUShort(buffer, off + 12);
            	flowRecord.outif = CROSUtils.toUShort(buffer, off + 14);
            	flowRecord.packets = CROSUtils.toUInt(buffer, off + 16) * flowRecord.samplerate;

            	flowRecord.endtime = flowRecord.starttime + flowRecord.duration;
            	// Called once per record, with the same shared object.
            	currentDevice.process(flowRecord);
            }
	}
}
