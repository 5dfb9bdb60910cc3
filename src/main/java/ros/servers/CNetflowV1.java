/*
 * Decodes NetFlow version 1 export packets: a 16-byte header followed by fixed 48-byte records.
 * Each record is read at its byte offset into the shared flowRecord, its times are converted from
 * exporter uptime to wall-clock, duration and start are clamped, and the record is passed to the
 * device's process method.
 */
package ros.servers;

import java.math.BigInteger;

import ros.CDevice;
import ros.CROSUtils;
import ros.ROS;

public class CNetflowV1 extends CNetflow
{

  CNetflowV1(int port, ROS ros)
  {
    super(port, ros, 1);
  }
  int recordCount;
  long uptime;
  long sysStartTime;
  long storeTime;
  int recordIndex;
  int offset;

  void process(int address, int srcport, byte[] buffer, long now, CDevice currentDevice)
  {

    flowRecord.now = now;
    if (buffer.length < 16)
    {
      return;
    }
    // The header count is capped by the whole records the buffer holds: 160 bytes fit (160-16)/48
    // = 3 records even if the header claims 5.
    recordCount = Math.min(CROSUtils.toUShort(buffer, 2), (buffer.length - 16) / 48);
    uptime = CROSUtils.toUInt(buffer, 4);
    // Subtracting the exporter's uptime from the receive time gives the wall-clock moment its
    // uptime counter read zero.
    sysStartTime = now - uptime;
    currentDevice.netflowV1 = true;
    flowRecord.samplerate = currentDevice.sampleRate;
    recordIndex = 0;
    while (recordIndex < recordCount)
    {
      resetRecordFields(now, currentDevice);
      offset = 16 + (48 * recordIndex);
      flowRecord.proto = CROSUtils.unsignedByteToInt(buffer[offset + 38]);
      // Duration is last-seen minus first-seen uptime, read at offsets 28 and 24.
      flowRecord.duration = CROSUtils.toUInt(buffer, offset + 28) - CROSUtils.toUInt(buffer, offset + 24);

      // Check if duration is crazy

      if (flowRecord.duration > 60000 * 1.5)
      {  // > 90 seconds
        flowRecord.duration = 60000;
        currentDevice.resetflows ++;
      } else if (flowRecord.duration < 0)
      { // negative
        flowRecord.duration = 1;
        currentDevice.resetflows ++;
      }

      // Example: now 1,000,000 and uptime 600,000 give sysStartTime 400,000, so a first-seen of
      // 590,000 starts at 990,000.
      flowRecord.starttime = sysStartTime + CROSUtils.toUInt(buffer, offset + 24);

      if (flowRecord.starttime > now
              || flowRecord.starttime < (now - 60000 * 2))
      { // older than now - 2 minutes
        flowRecord.starttime = now;
        currentDevice.resetflows ++;
      }
      flowRecord.srcport = CROSUtils.toUShort(buffer, offset + 32);
      flowRecord.dstport = CROSUtils.toUShort(buffer, offset + 34);
      flowRecord.srcadd = BigInteger.valueOf((int) CROSUtils.toUInt(buffer, offset + 0));
      flowRecord.dstadd = BigInteger.valueOf((int) CROSUtils.toUInt(buffer, offset + 4));

      flowRecord.flags = CROSUtils.unsignedByteToInt(buffer[offset + 40]);
      flowRecord.proto = CROSUtils.unsignedByteToInt(buffer[offset + 38]);
      flowRecord.tos = CROSUtils.unsignedByteToInt(buffer[offset + 39]);
      // Byte and packet counts are both scaled by the device's sample rate.
      flowRecord.bytes = CROSUtils.toUInt(buffer, offset + 20) * flowRecord.samplerate;
      flowRecord.nexthop = BigInteger.valueOf((int) CROSUtils.toUInt(buffer, offset + 8));

      flowRecord.inif = CROSUtils.toUShort(buffer, offset + 12);
      flowRecord.outif = CROSUtils.toUShort(buffer, offset + 14);

      flowRecord.packets = CROSUtils.toUInt(buffer, offset + 16) * flowRecord.samplerate;
      currentDevice.process(flowRecord);
      recordIndex ++;
    }
  }
}
