/*
 * Decodes firewall-event flowsets against a template and feeds the resulting records to the owning
 * device. decodeFlowSetStarts reads flow-creation records and caches each flow id with its start
 * time and user in dev.NSELStarts, pruning that cache once it grows past maxCachedFlows.
 * decodeFlowSet later reads full records and, for flowset 263, pairs each with its cached start so
 * the duration and user come from the earlier record. Both methods walk the buffer through the
 * shared offlocal field and reuse the flowRecord, flowid and count fields, so one instance must
 * decode one flowset at a time.
 */
package ros.servers;

import java.util.Enumeration;
import java.util.Hashtable;

import org.apache.log4j.Logger;

import ros.CDevice;
import ros.CROSUtils;
import ros.ROS;

public class CNetflowNSEL extends CNetflow
{

  CNetflowNSEL(int port, ROS ros)
  {
    super(port, ros, 19);
  }
  /**
   * Upper bound on cached start entries per device; going past it triggers cleanStartsForFlows,
   * which prunes until the size is at or below this value.
   */
  private final int maxCachedFlows = 100000;
  private final static Logger log = Logger.getLogger("CNetflowNSEL");
  /**
   * Read cursor into the packet buffer, shared by both decode methods; decodeFlowSetStarts returns
   * it so the caller can continue after the records consumed.
   */
  int offlocal;

  /**
   * Returns the offset just past the last complete record read, or the offset of the record that
   * threw.
   */
  public int decodeFlowSetStarts(int srcport, long sequence, long sourceid, int flowlen, byte[] buffer, int offset, CNetFlowTemplate template, long sysStartTime, CDevice dev, long currentSysTime)
  {
    offlocal = offset;
    try
    {
      // A record is read only while all template.length bytes fit within flowlen minus 4 from the
      // start: with offset 20, flowlen 104 and length 50, records at 20 and 70 are read (70+50=120
      // ≤ 120) and 120 is returned.
      while (offlocal + template.length <= offset + flowlen - 4)
      {
        long startTime = Long.valueOf(CNetFlowTemplate.decodeValueToLong(template.observationTime, buffer, offlocal));
        // The cast expects decodeValue to return an Integer; any other type throws and ends
        // decoding through the catch.
        flowid = (Integer) CNetFlowTemplate.decodeValue(template.flowid, buffer, offlocal);
        // NUL padding is stripped and the name lowercased; decodeFlowSet later copies this stored
        // value straight into the end record.
        flowRecord.user = ((String) CNetFlowTemplate.decodeValue(template.userid, buffer, offlocal)).replaceAll("\0", "").toLowerCase();
        // A repeated flow id overwrites its earlier start time and user.
        dev.NSELStarts.put(flowid, new Object[]
                {
                  startTime, flowRecord.user
                });

        if (dev.NSELStarts.size() > maxCachedFlows)
        {
          cleanStartsForFlows(dev.NSELStarts);
        }
        offlocal += template.length();
      }
    } catch (Exception e)
    {
      // Any decoding failure stops the loop, leaving offlocal at the record that failed.
      log.warn(e, e.fillInStackTrace());
    }
    return offlocal;
  }

  /**
   * Repeatedly drops the entries whose start times fall in the oldest third of the span between
   * the earliest and latest cached starts, until the size is back within maxCachedFlows.
   */
  private void cleanStartsForFlows(Hashtable<Long, Object[]> hash)
  {
    Enumeration e = hash.keys();


    long start = 0;
    long latest = 0;
    // count is the shared field; it is reset here and summed over every pass so the log reports
    // the total removed.
    count = 0;
    boolean first = true;
    // Repeat until the cache is back under the limit
    while (true)
    {
      e = hash.keys();
      first = true;
      while (e.hasMoreElements())
      {
        long key = (Long) e.nextElement();
        Object[] o = (Object[]) hash.get(key);
        long thistime = (Long) o[0];
        // The first entry seeds both bounds; later entries only lower start or raise latest.
        if (first)
        {
          first = false;
          start = thistime;
          latest = thistime;
        } else
        {
          if (thistime < start)
          {
            start = thistime;
          } else
          {
            if (latest < thistime)
            {
              latest = thistime;
            }
          }
        }
      }
      // Each pass re-enumerates the remaining entries, so start, latest and oldest reflect what is
      // still cached.
      long oldest = start + (latest - start) / 3;


      // The cutoff lies one third of the way from the earliest to the latest start: with starts
      // 1000 and 4000 it is 2000, so every entry at or before 2000 goes. Each pass removes at
      // least the earliest entry, so the loop always progresses; if all entries share one start
      // time, all are removed.
      e = hash.keys();
      while (e.hasMoreElements())
      {
        long key = (Long) e.nextElement();
        Object[] o = (Object[]) hash.get(key);

        if ((Long) o[0] <= oldest)
        {  // if start time <= oldest
          hash.remove(key);
          count++;
        }
      }
      // Otherwise another pass recomputes the bounds from the surviving entries.
      if (hash.size() <= maxCachedFlows)
      {
        log.warn("cleanStartsForFlows removed:" + count + " latest :" + CROSUtils.getDate(latest));
        return;
      }
    }
  }
  /**
   * Counter shared between cleanStartsForFlows (entries removed) and decodeFlowSet (1-based record
   * index).
   */
  int count = 0;
  int flowCount = 0;
  /**
   * Flow id of the current record, -1 when none has been decoded. It is set only when the template
   * has a flow id field and is never reset per record.
   */
  long flowid = -1;
  long endTime;
  /**
   * Number of one-minute slices the current record is spread over.
   */
  long loops;
  String temp;
  String[] s;

  /**
   * Decodes each record of a data flowset into flowRecord, normalises its start time and duration,
   * and hands it to dev.process once per one-minute slice.
   */
  void decodeFlowSet(long flowsetid, long sequence, long sourceid, int flowlen, byte[] buffer, int incomingOffset, CNetFlowTemplate template, long sysStartTime, CDevice dev, long now, long unix_secs, long uptime)
  {
    // The device's sample rate multiplies every decoded byte and packet count below.
    flowRecord.samplerate = dev.sampleRate;
    offlocal = incomingOffset;
    count = 1;
    try
    {
      flowCount = 0;
      while (offlocal + template.length <= incomingOffset + flowlen - 4)
      {
        resetRecordFields(now, dev);
        endTime = 0;


        // Template field descriptors are arrays: element 0 is -1 when the field is absent, and
        // element 1 is the width that decides whether decodeValue yields an Integer (4) or a Long
        // (8).
        if (template.flowid[0] > -1)
        {
          if (template.flowid[1] == 4)
          {
            flowid = (Integer) CNetFlowTemplate.decodeValue(template.flowid, buffer, offlocal);
          } else
          {
            flowid = (Long) CNetFlowTemplate.decodeValue(template.flowid, buffer, offlocal);
          }
        }

        // With reverseFill, bytes fills the forward byte count while bytesTotal and pktsTotal fill
        // the reverse counts; without it, bytes falls back to bytesTotal when the bytes field is
        // absent.
        if (template.reverseFill)
        {
          if (template.bytes[1] == 8)
          {
            flowRecord.bytes = (Long) CNetFlowTemplate.decodeValue(template.bytes, buffer, offlocal) * flowRecord.samplerate;
          } else
          {
            flowRecord.bytes = (Integer) CNetFlowTemplate.decodeValue(template.bytes, buffer, offlocal) * flowRecord.samplerate;
          }

          if (template.bytesTotal[1] == 8)
          {
            flowRecord.bytes_reverse = ((Long) CNetFlowTemplate.decodeValue(template.bytesTotal, buffer, offlocal)).longValue() * flowRecord.samplerate;
          } else
          {
            flowRecord.bytes_reverse = ((Integer) CNetFlowTemplate.decodeValue(template.bytesTotal, buffer, offlocal)).intValue() * flowRecord.samplerate;
          }

          if (template.pktsTotal[0] != -1)
          {
            if (template.pktsTotal[1] == 8)
            {
              flowRecord.packets_reverse = ((Long) CNetFlowTemplate.decodeValue(template.pktsTotal, buffer, offlocal)) * flowRecord.samplerate;
            } else
            {
              flowRecord.packets_reverse = ((Integer) CNetFlowTemplate.decodeValue(template.pktsTotal, buffer, offlocal)) * flowRecord.samplerate;
            }
          } else
          {
            flowRecord.packets_reverse = 0;
          }

        } else
        {
          if (template.bytes[0] > -1)
          {

            if (template.bytes[1] == 8)
            {
              flowRecord.bytes = (Long) CNetFlowTemplate.decodeValue(template.bytes, buffer, offlocal) * flowRecord.samplerate;
            } else
            {
              flowRecord.bytes = ((Integer) CNetFlowTemplate.decodeValue(template.bytes, buffer, offlocal)) * flowRecord.samplerate;
            }
          } else if (template.bytesTotal[0] > -1)
          {
            if (template.bytesTotal[1] == 8)
            {
              flowRecord.bytes = ((Long) CNetFlowTemplate.decodeValue(template.bytesTotal, buffer, offlocal)) * flowRecord.samplerate;
            } else
            {
              flowRecord.bytes = ((Integer) CNetFlowTemplate.decodeValue(template.bytesTotal, buffer, offlocal)) * flowRecord.samplerate;
            }
          } else
          {
            // With neither byte field present, only the reverse counters are zeroed here; bytes is
            // not assigned.
            flowRecord.bytes_reverse = 0;
            flowRecord.packets_reverse = 0;
          }
        }




        // Only an end record whose flow id was cached by decodeFlowSetStarts takes its start and
        // user from the cache; removing the entry keeps the cache to flows still open.
        if (flowid > -1 && flowsetid == 263 && dev.NSELStarts.containsKey(flowid))
        { // 263 NSEL end
          Object[] o = dev.NSELStarts.get(flowid);
          flowRecord.starttime = (Long) o[0];
          endTime = Long.valueOf(CNetFlowTemplate.decodeValueToLong(template.observationTime, buffer, offlocal));
          flowRecord.duration = endTime - flowRecord.starttime;
          flowRecord.user = (String) o[1];

          dev.NSELStarts.remove(flowid);

        } else
        {

          if (template.userid[0] > -1)
          {
            flowRecord.user = ((String) CNetFlowTemplate.decodeValue(template.userid, buffer, offlocal)).replaceAll("\0", "").toLowerCase();
            if (flowRecord.user.contains("\\"))
            {
              // Splits on a single backslash: "corp\alice" gives domain "corp" and user "alice";
              // names with more than one backslash stay whole.
              s = flowRecord.user.split("\\\\");
              if (s.length == 2)
              {
                flowRecord.user = s[1];
                flowRecord.domain = s[0];
              }
            }
            flowRecord.userset = true;
            flowRecord.forceAAUser = true;
          } else
          {
            flowRecord.user = "";
            flowRecord.domain = "";

            flowRecord.userset = false;
            flowRecord.forceAAUser = false;
          }

          if (template.doObservationTime)
          {
            endTime = Long.valueOf(CNetFlowTemplate.decodeValueToLong(template.observationTime, buffer, offlocal));
            flowRecord.duration = Long.valueOf(CNetFlowTemplate.decodeValueToLong(template.flowStart, buffer, offlocal));
            // A zero or negative flowStart means no start was exported, so the record becomes a
            // zero-length flow at the observation time.
            if (flowRecord.duration > 0)
            {
              flowRecord.starttime = flowRecord.duration;
              flowRecord.duration = endTime - flowRecord.starttime;
            } else
            {
              flowRecord.starttime = endTime;
              flowRecord.duration = 0;
            }
          } else if (template.doFirstLastseen)
          {
            // firstseen and lastseen are uptime values shifted by sysStartTime: with sysStartTime
            // 1,000,000, firstseen 5,000 and lastseen 8,000, the start is 1,005,000 and the
            // duration 3,000.
            flowRecord.starttime = Long.valueOf(CNetFlowTemplate.decodeValueToLong(template.firstseen, buffer, offlocal));
            if (flowRecord.starttime == 0)
            {
              flowRecord.starttime = now;
              flowRecord.duration = 0;
            } else
            {
              flowRecord.starttime += sysStartTime;
              flowRecord.duration = sysStartTime + Long.valueOf(CNetFlowTemplate.decodeValueToLong(template.lastseen, buffer, offlocal)) - flowRecord.starttime;
            }
          } else
          {
            flowRecord.starttime = System.currentTimeMillis();
            flowRecord.duration = 0;
          }
        }



        // Starts more than an hour old move to now here, so the two-minute check below does not
        // count them in resetflows.
        if (flowRecord.starttime < (now - 60 * 60 * 1000))
        {
          flowRecord.starttime = now;
        }


        if (template.fwevent[0] != -1)
        {
          flowRecord.fwevent = (Integer) CNetFlowTemplate.decodeValue(template.fwevent, buffer, offlocal);
        } else
        {
          flowRecord.fwevent = 0;
        }

        if (template.fwextcode[0] != -1)
        {
          flowRecord.fwextcode = (Integer) CNetFlowTemplate.decodeValue(template.fwextcode, buffer, offlocal);
        } else
        {
          flowRecord.fwextcode = 0;
        }

        // A template without a packet field counts each record as one packet, not scaled by the
        // sample rate.
        if (template.pkts[0] == -1)
        {
          flowRecord.packets = 1;
        } else if (template.pkts[1] == 4)
        {
          flowRecord.packets = (Integer) CNetFlowTemplate.decodeValue(template.pkts, buffer, offlocal) * flowRecord.samplerate;
        } else
        {
          flowRecord.packets = (Long) CNetFlowTemplate.decodeValue(template.pkts, buffer, offlocal) * flowRecord.samplerate;
        }

        // The application id is decoded as text only when the appid descriptor's third element is
        // 56701; otherwise appid is not set here.
        if (template.appid[2] == 56701)
        {
          temp = ((String) CNetFlowTemplate.decodeValue(template.appid, buffer, offlocal)).replaceAll("\0", "").trim();
          flowRecord.appid = ROS.customerData.addFWEventToAppid(temp);
        } 

        flowRecord.srcport = (Integer) CNetFlowTemplate.decodeValue(template.srcport, buffer, offlocal);
        flowRecord.dstport = (Integer) CNetFlowTemplate.decodeValue(template.dstport, buffer, offlocal);
        flowRecord.srcadd = CNetFlowTemplate.decodeValueBI(template.srcadd, buffer, offlocal);
        flowRecord.dstadd = CNetFlowTemplate.decodeValueBI(template.dstadd, buffer, offlocal);

        flowRecord.nexthop = CNetFlowTemplate.decodeValueBI(template.nexthop, buffer, offlocal);

        // NAT takes over
        if (template.srcaddnat[0] != -1)
        {
          // A translated source replaces nexthop; when the source is unchanged, a translated
          // destination replaces it instead, and with neither translated the decoded nexthop
          // stays.
          tmpip = CNetFlowTemplate.decodeValueBI(template.srcaddnat, buffer, offlocal);
          if (tmpip.equals(flowRecord.srcadd)) // Snat unchanged
          {

            if (template.dstaddnat[0] != -1)
            {
              tmpip = CNetFlowTemplate.decodeValueBI(template.dstaddnat, buffer, offlocal);
              if (!tmpip.equals(flowRecord.dstadd)) // DNAT changed
              {
                flowRecord.nexthop = tmpip;
              }
            }
          } else
          {  // Snat
            flowRecord.nexthop = tmpip;
          }
        }


        flowRecord.inif = (Integer) CNetFlowTemplate.decodeValue(template.inif, buffer, offlocal);
        flowRecord.outif = (Integer) CNetFlowTemplate.decodeValue(template.outif, buffer, offlocal);

        dev.getInterface(flowRecord.inif);
        dev.getInterface(flowRecord.outif);

        flowRecord.srcas = (Integer) CNetFlowTemplate.decodeValue(template.srcas, buffer, offlocal);
        flowRecord.dstas = (Integer) CNetFlowTemplate.decodeValue(template.dstas, buffer, offlocal);
        flowRecord.proto = (Integer) CNetFlowTemplate.decodeValue(template.proto, buffer, offlocal);

        flowRecord.tos = (Integer) CNetFlowTemplate.decodeValue(template.tos, buffer, offlocal);
        flowRecord.flags = (Integer) CNetFlowTemplate.decodeValue(template.flags, buffer, offlocal);


        // Check if duration is crazy


        if (flowRecord.duration > 60000 * 1.5)
        {  // > 90 seconds
          // Example: a 120,000 ms duration is cut to 60,000 ms, while anything up to 90,000 ms
          // passes unchanged.
          flowRecord.duration = 60000;
          dev.resetflows++;
        } else if (flowRecord.duration < 0)
        { // negative
          flowRecord.duration = 1;
          dev.resetflows++;
        }

        // Example: with now at 1,000,000, a start of 870,000 is more than two minutes old and
        // becomes 1,000,000.
        if (flowRecord.starttime > now
                || flowRecord.starttime < (now - 60000 * 2))
        { // older than now - 2 minutes
          flowRecord.starttime = now;
          dev.resetflows++;
        }


        // Whole minutes of duration, at least 1: 59,000 ms and 90,000 ms both give 1.
        loops = flowRecord.duration / 60000;
        flowCount++;
        if (loops < 1)
        {
          loops = 1;
        }
        if (loops > 60)
        { // More than 60 mins


          log.debug(template.templateid
                  + " " + sourceid
                  + "Too many loops loops:" + loops
                  + " srcadd:" + CROSUtils.inet_btoa(flowRecord.srcadd)
                  + " dstadd:" + CROSUtils.inet_btoa(flowRecord.dstadd)
                  + " duration:" + flowRecord.duration + " "
                  + dev + " sequence:" + sequence + " flowCount:" + flowCount + " srcport:" + flowRecord.srcport + " dstport" + flowRecord.dstport);
          // A record needing more than 60 slices is logged and not passed to dev.process.
          loops = 0;




        } else
        {

          // Spread the flow over one-minute slices
          flowRecord.bytes /= loops;
          // Integer division truncates each share: 1,000 bytes over 3 slices gives 333 per slice.
          flowRecord.packets /= loops;
          flowRecord.duration /= loops;

          // The same flowRecord is changed and passed to dev.process for each slice, each slice
          // after the first starting one minute later.
          for (int l = 0; l < loops; l++)
          {
            if (l > 0)
            {
              flowRecord.starttime += 60000;
            }

            if (flowRecord.starttime > now) // start time lies in the future
            {
            }


            dev.process(flowRecord);
          }
        }



        // Records are fixed-width, so the cursor moves by exactly one template length.
        offlocal += template.length;
        count++;
      }
    } catch (Exception e)
    {
      // A failure ends the whole flowset, skipping its remaining records; the log includes the
      // template's nexthop descriptor.
      log.warn(e.toString() + "\t" + "sequence:" + sequence + " Device:" + dev + "\t" + "nh 0:" + template.nexthop[0] + " 1:" + template.nexthop[1] + " 2:" + template.nexthop[2] + "\t" + template, e.fillInStackTrace());
    }
  }

  void process(int address, int srcport, byte[] buffer, long now, CDevice dev)
  {
    throw new UnsupportedOperationException("Not supported yet.");
  }
}
