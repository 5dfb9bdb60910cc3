/*
 * Parses a version-2 flow datagram whose 16-bit record count sits at offset 2 and whose records
 * start at offset 4. Each record is a 45-byte fixed block followed by three length-prefixed
 * strings: domain, user and process. Each record is decoded into the shared flowRecord,
 * out-of-range times are clamped, and the record is handed to the device's process method. Parsing
 * stops at the first record that would read past the buffer.
 */
package ros.servers;

import java.math.BigInteger;

import org.apache.log4j.Logger;

import ros.CDevice;
import ros.CROSUtils;
import ros.ROS;

public class CNetflowV2 extends CNetflow
{
	CNetflowV2(int modderid, ROS ros)
	{
		super(modderid, ros, 2);
	}

	private final static Logger log = Logger.getLogger("Winflow");

	long sequence;
	int recordCount;
	long uptime;
	long sysStartTime;
	long endTime;
	long storeTime;
	int i;
	int off;
	
	void process(int address, int srcport, byte[] buffer, long now, CDevice currentDevice)
	{
		recordCount = CROSUtils.toUShort(buffer, 2);
		currentDevice.netflowV5 = true;
		off = 4;
		int domainsize = 0;
		int usersize = 0;
		int processsize = 0;
		for (i = 0; i < recordCount; i++)
		{
			// Requires the 45-byte fixed block plus the domain length byte.
			if (off + 46 > buffer.length) break;
			resetRecordFields(now, currentDevice);
			// Casting the unsigned value to int makes high addresses negative, so 0xC0000001 is
			// stored as a negative BigInteger.
			flowRecord.srcadd = BigInteger.valueOf((int) CROSUtils.toUInt(buffer, off + 0));
			flowRecord.dstadd = BigInteger.valueOf((int) CROSUtils.toUInt(buffer, off + 4));
			flowRecord.starttime = CROSUtils.toLong(buffer, off + 8, 8);
			flowRecord.duration = CROSUtils.toLong(buffer, off + 16, 8) - CROSUtils.toLong(buffer, off + 8, 8);
			// A duration above 90000 becomes 60000 and a negative one becomes 1, and each such
			// correction counts in resetflows.
			if (flowRecord.duration > 90 * 1000)
			{
				flowRecord.duration = 60 * 1000; // pipe out weird values..
				currentDevice.resetflows += 1;
			}
			if (flowRecord.duration < 0)
			{
				flowRecord.duration = 1; // pipe out weird values..
				currentDevice.resetflows += 1;
			}
			// A start time later than now, or more than 120000 before it, is replaced with now.
			if (flowRecord.starttime > now || flowRecord.starttime < now - 120 * 1000)
			{
				flowRecord.starttime = now;
				currentDevice.resetflows += 1;
			}
			flowRecord.srcport = CROSUtils.toUShort(buffer, off + 24);
			flowRecord.dstport = CROSUtils.toUShort(buffer, off + 26);
			flowRecord.inif = CROSUtils.toUShort(buffer, off + 28);
			// Egress is true only when the input interface is 1.
			flowRecord.egress = (flowRecord.inif == 1);
			flowRecord.outif = CROSUtils.toUShort(buffer, off + 30);
			flowRecord.proto = CROSUtils.unsignedByteToInt(buffer[off + 32]);
			flowRecord.tos = CROSUtils.unsignedByteToInt(buffer[off + 33]);
			flowRecord.flags = CROSUtils.unsignedByteToInt(buffer[off + 34]);
			flowRecord.bytes = CROSUtils.toUInt(buffer, off + 35);
			flowRecord.packets = CROSUtils.toUInt(buffer, off + 39);
			flowRecord.spare = CROSUtils.toUShort(buffer, off + 43);
			off += 45;
			domainsize = CROSUtils.unsignedByteToInt(buffer[off]);
			// The +2 makes sure the domain bytes and the following user length byte fit.
			if (off + domainsize + 2 > buffer.length) break;
			if (domainsize > 0) flowRecord.domain = new String(buffer, off + 1, domainsize).trim();
			else flowRecord.domain = "";
			off += domainsize + 1;
			usersize = CROSUtils.unsignedByteToInt(buffer[off]);
			if (off + usersize + 2 > buffer.length) break;
			if (usersize > 0)
			{
				flowRecord.userset = true;
				flowRecord.user = new String(buffer, off + 1, usersize).trim();
			}
			else
			{
				flowRecord.userset = false;
				flowRecord.user = "";
			}
			off += usersize + 1;
			processsize = CROSUtils.unsignedByteToInt(buffer[off]);
			if (processsize > 0 && off + processsize + 1 > buffer.length) break;
			// The process name is registered with customerData, and the returned code is kept as
			// fwextcode.
			if (processsize > 0) flowRecord.fwextcode = currentDevice.customerData.addFWExit(new String(buffer, off + 1, processsize).trim());
			else flowRecord.fwextcode = 0;
			off += processsize + 1;
			currentDevice.process(flowRecord);
		}
	}
}
