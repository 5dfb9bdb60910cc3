/*
 * Decodes NetFlow version 10 (IPFIX) export packets. process reads the packet header and walks its
 * sets through decodeFlowSetV10. Sets with ids below 256 describe record layouts;
 * addV10FlowTemplate turns them into CNetFlowTemplate entries in the device's v10decoders or
 * nseldecoders map. Other sets are data, decoded with a stored template by decodeFlowSet or
 * decodeNvzFlowSet, which fill the shared flowRecord and hand it to dev.process, once per
 * one-minute slice. All per-packet state sits in instance fields, so one instance must not decode
 * two packets at once.
 */
package ros.servers;

import java.math.BigInteger;
import java.util.Arrays;

import org.apache.log4j.Logger;

import ros.CDevice;
import ros.CROSUtils;
import ros.ROS;

public class CNetflowV10 extends CNetflow
{

	CNetflowNSEL NSEL;

	CNetflowV10(int modderid, ROS ros)
	{
		super(modderid, ros, 10);
		NSEL = new CNetflowNSEL(this.modderid, ros);
	}

	private final static Logger log = Logger.getLogger("CNetflowV10");

	/**
	 * Scratch state reused across calls; offlocal is the read offset of the current record in
	 * decodeFlowSet, and count is the set counter that process uses to cap work per packet.
	 */
	int offlocal;
	int count;
	long tempend;
	long storeTime;
	float loops;
	int flowCount;

	long uptime;
	long sequence;
	long sourceid;
	long exporttime;

	int pos;
	long unix_secs;
	int packetlength;

	int flowsetid;
	int flowlen;
	long flowtemplatekey;
	long bytesReverse;
	String[] s;
	String temp;
	long endTime;
	int[] source;

	/**
	 * Reads the export time (seconds, scaled to milliseconds), sequence number and source id from
	 * the 16-byte header, then decodes sets until the buffer ends or 101 sets have been read. An
	 * exception drops the rest of the packet and is logged only at debug level.
	 */
	void process(int address, int srcport, byte[] buffer, long now, CDevice dev)
	{
		exporttime = 1000 * (CROSUtils.toUInt(buffer, 4));
		sequence = CROSUtils.toUInt(buffer, 8);
		sourceid = CROSUtils.toUInt(buffer, 12);
		try
		{
			pos = 16;
			count = 0;
			// A set header needs four bytes, so decoding stops once fewer than four bytes remain
			// after pos.
			packetlength = buffer.length - 3;
			do
			{
				if (pos >= packetlength)
				{
					break;
				}
				// The return value is where the next set starts; a set whose length is zero
				// returns the same pos, and only the 100-count cap ends that loop.
				pos = decodeFlowSetV10(srcport, sequence, sourceid, buffer, pos, exporttime, dev, now, unix_secs, uptime);
				count += 1;
			}
			while (count <= 100);
		}
		catch (Exception e)
		{
			log.debug(sequence + " " + e, e.fillInStackTrace());
		}
	}

	/**
	 * Reads the four-byte set header (id, then length including the header) and returns pos +
	 * flowlen. The lookup key packs the set id, source id and sender port; for set 256, source 5
	 * and port 2055 it is (256 << 48) + (5 << 16) + 2055.
	 */
	private int decodeFlowSetV10(int address, long sequence, long sourceid, byte[] buffer, int pos, long exporttimeNU, CDevice dev, long now, long unix_secs, long uptimeNU)
	{
		flowsetid = CROSUtils.toUShort(buffer, pos + 0);
		flowlen = CROSUtils.toUShort(buffer, pos + 2);
		// the template key combines the flow set id (top 16 bits), the source id and the sender port
		flowtemplatekey = ((long) flowsetid << 48) + (sourceid << 16) + address;
		if (flowsetid < 256)
		{
			// pos + 2 points at the length field because the template parser pre-increments by two
			// before each two-byte read.
			addV10FlowTemplate(address, sequence, sourceid, flowlen, buffer, pos + 2, dev, now, flowsetid);
		}
		else
		{
			// Data that arrives before its template is only counted in ignored; it is not buffered
			// for later.
			if (dev.v10decoders.containsKey(flowtemplatekey))
			{
				CNetFlowTemplate t = dev.v10decoders.get(flowtemplatekey);
				t.count++;
				// Templates flagged nvzFlow are read field by field in order, event templates are
				// skipped, and all others are read at fixed offsets.
				if (t.nvzFlow)
				{
					decodeNvzFlowSet(sequence, sourceid, flowlen, buffer, pos + 4, t, exporttimeNU, dev, now);
				}
				else if (!t.isEvent) decodeFlowSet(sequence, sourceid, flowlen, buffer, pos + 4, t, exporttimeNU, dev, now);
			}
			else ignored += 1;
		}
		return (pos + flowlen);
	}

	/**
	 * Returns true when bit 7 of the byte is set: the byte is sign-extended, so b & ~0x7f is -128
	 * for 0x80 and 0 for 0x7f.
	 */
	public boolean isFirstBitSet(byte b)
	{
		System.out.println(b & ~0x7f);
		return (b & ~0x7f) < 0;
	}

	/**
	 * Parses every template record in a template set. pos always points at the last two-byte value
	 * read, so the last field's length ends at end and the loop stops there. Each record either
	 * refreshes an existing template or builds a new one, which is stored only if it qualifies.
	 */
	private void addV10FlowTemplate(int address, long sequence, long sourceid, int flowlen, byte[] buffer, int pos, CDevice dev, long now, int flowsetid)
	{
		int end = (pos + flowlen - 4);
		int flowfieldcount;
		int flowtemplid;
		long flowtempsource;
		int ftype;
		int fieldpos;
		CNetFlowTemplate template;
		int len;
		int offsetinrecord;
		boolean foundByteField;
		boolean hasNSEL;
		boolean isnew;

		while (pos < end)
		{
			pos += 2;
			flowtemplid = CROSUtils.toUShort(buffer, pos);
			pos += 2;
			flowfieldcount = CROSUtils.toUShort(buffer, pos);

			// A field count above 1000 abandons the whole remaining set, not just this record.
			if (flowfieldcount > 1000)
			{
				log.debug("CNetFlowTemplate add v9template is skipping flowfieldcount > 40  sourceid:" + sourceid + " sequence:" + sequence + " flowlen:" + flowlen + " pos:" + pos + " end:" + end + " flowtemplid:" + flowtemplid + " flowsetid:" + flowsetid + " buffer.length" + buffer.length + " dev:" + dev);
				return;
			}

			// skip option templates
			if (flowsetid == 1 || flowsetid == 3)
			{
				// Pushing pos a full set length ahead moves it past end, so the first option
				// record ends the loop and the rest of the set is skipped.
				pos += flowlen;
				continue;
			}
			// Built with the same layout as the data-set key in decodeFlowSetV10, so data sets
			// whose id equals this template id find it.
			flowtempsource = ((long) flowtemplid << 48) + (sourceid << 16) + address;

			// A template already held in either map is updated in place and keeps its map entry;
			// only a new one is put into a map below.
			isnew = true;
			if (dev.v10decoders.containsKey(flowtempsource))
			{
				template = dev.v10decoders.get(flowtempsource);
				template.updateTime = now;
				isnew = false;
			}
			else if (dev.nseldecoders.containsKey(flowtempsource))
			{
				template = dev.nseldecoders.get(flowtempsource);
				template.updateTime = now;
				isnew = false;
			}
			else
			{
				template = new CNetFlowTemplate(dev, address, sourceid, flowtemplid, flowfieldcount);
			}
			hasNSEL = false;
			foundByteField = false;
			try
			{
				offsetinrecord = 0;
				template.length(flowfieldcount);
				template.length = 0;
				for (fieldpos = 0; fieldpos < flowfieldcount; fieldpos++)
				{
					pos += 2;
					ftype = CROSUtils.toUShort(buffer, pos);
					pos += 2;
					len = CROSUtils.toUShort(buffer, pos);
					// enterprise-specific field: strip the enterprise bit and step over the enterprise number
					if (((ftype & 0xFFFF) >> 15) == 1)
					{
						ftype = ftype & 0x7fff;
						pos += 2;
						// The four-byte enterprise number is stepped over in two moves and its
						// value is not kept, so enterprise and standard field numbers share one
						// number space after masking.
						CROSUtils.toUInt(buffer, pos);
						pos += 2;
					}
					// Field type 1 is the octet count; a template without it is stored only in
					// NSEL mode.
					if (ftype == 1)
					{
						foundByteField = true;
					}
					if (ftype == 27 || ftype == 28) template.ipv6 = true;

					switch (ftype)
					{
					case 231:
						hasNSEL = true;
						template.reverseFill = true;
						template.doDecode = true;
						break;
					case 33002:
					case 56701:
						hasNSEL = true;
						break;
					case 12347:
						template.nvzFlow = true;
						template.reverseFill = true;
						template.doDecode = true;
						foundByteField = true;
						break;
					case 12346:
						template.nvzFlow = true;
						template.reverseFill = true;
						template.doDecode = true;
						foundByteField = true;
						break;
					case 85:
						hasNSEL = true;
						template.doDecode = true;
						break;
					case 37103:
					case 37021:
					case 37081:
					case 37098:
					case 37099:
						template.isEvent = true;
						break;
					default:
						break;
					}

					// Offsets accumulate from the field lengths: fields of 4, 4 and 2 bytes get
					// offsets 0, 4 and 8.
					template.set(flowtemplid, ftype, fieldpos, len, offsetinrecord);
					offsetinrecord = offsetinrecord + len;
				}
				// The template is marked decodable when source and destination address, both ports
				// and the byte count are all mapped.
				if (template.srcadd[0] != -1 && template.dstadd[0] != -1 && template.srcport[0] != -1 && template.dstport[0] != -1 && template.bytes[0] != -1) template.doDecode = true;
			}
			catch (Exception e)
			{
				// On a parse error the template loses its field list and the rest of the set is
				// abandoned.
				log.warn(e, e.fillInStackTrace());
				template.flowfields = null;
				return;
			}
			// Without NSEL, only templates that carry a byte field are kept. Once any NSEL field
			// is seen, useNSEL stays true: the plain map is cleared and new templates go to
			// nseldecoders.
			if (!dev.useNSEL && !hasNSEL && foundByteField)
			{
				if (isnew) dev.v10decoders.put(flowtempsource, template);
			}
			else if (dev.useNSEL || hasNSEL)
			{
				dev.useNSEL = true;
				if (isnew)
				{
					dev.v10decoders.clear();
					dev.nseldecoders.put(flowtempsource, template);
				}
			}
		}

	}

	/**
	 * Walks the fixed-length records of a data set from just after its header to the set end,
	 * stepping template.length each time. Each record gets times, user, sample-rate-scaled
	 * counters and header fields, is clamped to sane values and is processed. An exception ends
	 * the set.
	 */
	private void decodeFlowSet(long sequence, long sourceid, int flowlen, byte[] buffer, int incomingOffset, CNetFlowTemplate template, long exporttimeNU, CDevice dev, long now)
	{
		long duration;
		flowRecord.now = now;
		offlocal = incomingOffset;
		int count = 1;
		flowRecord.samplerate = dev.sampleRate;

		try
		{
			flowCount = 0;
			while (offlocal < incomingOffset - 4 + flowlen)
			{
				resetRecordFields(now, dev);
				// Without a first-seen field the flow starts now with zero duration; a duration
				// over an hour, or a start of zero or outside the last hour, falls back to now -
				// duration.
				if (template.firstseen[0] == -1)
				{
					duration = 0;
					flowRecord.starttime = now;
				}
				else
				{
					flowRecord.starttime = CNetFlowTemplate.decodeValueToLong(template.firstseen, buffer, offlocal);
					if (template.lastseen[0] == -1) duration = 0;
					else duration = CNetFlowTemplate.decodeValueToLong(template.lastseen, buffer, offlocal) - flowRecord.starttime;
					if (duration > 60 * 60 * 1000l) duration = 0;
					if (flowRecord.starttime == 0) flowRecord.starttime = now - duration;
					else if (flowRecord.starttime < now - 60 * 60 * 1000l || flowRecord.starttime > now) flowRecord.starttime = now - duration;
				}

				flowRecord.fwevent = 0;
				flowRecord.fwextcode = 0;
				if (template.userid[0] > -1)
				{
					// A name like "CORP\Alice" is lowercased and split into domain corp and user
					// alice; any other backslash count leaves it whole.
					flowRecord.user = ((String) CNetFlowTemplate.decodeValue(template.userid, buffer, offlocal)).toLowerCase();
					if (flowRecord.user.contains("\\"))
					{
						s = flowRecord.user.split("\\\\");
						if (s.length == 2)
						{
							flowRecord.user = s[1];
							flowRecord.domain = s[0];
						}

					}
					flowRecord.userset = true;
				}
				else
				{
					flowRecord.user = "";
					flowRecord.domain = "";
					flowRecord.userset = false;
				}

				long bytes;
				// A missing byte field assumes 1000 bytes. A four-byte field decodes as Integer,
				// any other length as Long, and the value is multiplied by the sample rate: 1500
				// bytes at rate 10 gives 15000.
				if (template.bytes[0] == -1) bytes = 1000;
				else
				{
					if (template.bytes[1] == 4) bytes = flowRecord.samplerate * ((Integer) CNetFlowTemplate.decodeValue(template.bytes, buffer, offlocal));
					else bytes = flowRecord.samplerate * ((Long) CNetFlowTemplate.decodeValue(template.bytes, buffer, offlocal));
				}

				long packets;
				if (template.pkts[0] == -1) packets = 1;
				else
				{
					if (template.pkts[1] == 4) packets = flowRecord.samplerate * ((Integer) CNetFlowTemplate.decodeValue(template.pkts, buffer, offlocal));
					else packets = flowRecord.samplerate * ((Long) CNetFlowTemplate.decodeValue(template.pkts, buffer, offlocal));
				}

				flowRecord.srcport = (Integer) CNetFlowTemplate.decodeValue(template.srcport, buffer, offlocal);
				flowRecord.dstport = (Integer) CNetFlowTemplate.decodeValue(template.dstport, buffer, offlocal);
				flowRecord.srcadd = CNetFlowTemplate.decodeValueBI(template.srcadd, buffer, offlocal);
				flowRecord.dstadd = CNetFlowTemplate.decodeValueBI(template.dstadd, buffer, offlocal);
				flowRecord.inif = (Integer) CNetFlowTemplate.decodeValue(template.inif, buffer, offlocal);
				flowRecord.outif = (Integer) CNetFlowTemplate.decodeValue(template.outif, buffer, offlocal);
				flowRecord.srcas = (Integer) CNetFlowTemplate.decodeValue(template.srcas, buffer, offlocal);
				flowRecord.dstas = (Integer) CNetFlowTemplate.decodeValue(template.dstas, buffer, offlocal);
				flowRecord.nexthop = CNetFlowTemplate.decodeValueBI(template.nexthop, buffer, offlocal);
				flowRecord.proto = (Integer) CNetFlowTemplate.decodeValue(template.proto, buffer, offlocal);
				flowRecord.tos = (Integer) CNetFlowTemplate.decodeValue(template.tos, buffer, offlocal);
				flowRecord.flags = (Integer) CNetFlowTemplate.decodeValue(template.flags, buffer, offlocal);

				// Durations over 90 s become 60 s, negative ones become 1 ms, and a start outside
				// the last 120 s becomes now; each correction increments dev.resetflows.
				if (duration > 90 * 1000)
				{
					duration = 60 * 1000; // pipe out weird values..
					dev.resetflows += 1;
				}
				if (duration < 0)
				{
					duration = 1; // pipe out weird values..
					dev.resetflows += 1;
				}
				if (flowRecord.starttime > now || flowRecord.starttime < now - 120 * 1000)
				{
					flowRecord.starttime = now;
					dev.resetflows += 1;
				}

				// split the flow into one-minute slices
				loops = (duration / (60 * 1000));
				// Because duration is at most 90 s here, the integer division gives 0 or 1, so
				// loops ends at 1 and each record is processed once.
				flowCount++;
				if (loops < 1) loops = 1;
				else if (loops > 60)
				{
					log.warn(template);
					log.warn(template.templateid + " " + sourceid + "Too many loops loops:" + loops + " srcadd:" + CROSUtils.inet_btoa(flowRecord.srcadd) + " dstadd:" + CROSUtils.inet_btoa(flowRecord.dstadd) + " duration:"
							+ duration + " " + dev + " sequence:" + sequence + " flowCount:" + flowCount);
					loops = 0;
				}

				flowRecord.bytes = (int) (bytes / loops);
				flowRecord.packets = (int) (packets / loops);
				flowRecord.duration = (int) (duration / loops);

				for (int l = 0; l < loops; l++)
				{
					if (l > 0) flowRecord.starttime += 60 * 1000;
					if (flowRecord.starttime > now)
					{
					}
					// The start is rounded down to the device's forensics window: with a 300000 ms
					// window, 1000123 becomes 900000.
					storeTime = flowRecord.starttime - (flowRecord.starttime % dev.getDeviceForensicsWindow());
					// The same flowRecord object is passed for every slice and record, so each
					// slice overwrites the previous values.
					dev.process(flowRecord);
				}

				offlocal = offlocal + template.length;
				count++;
			}
		}
		catch (Exception e)
		{
			log.warn(e.toString() + "\tsequence:" + sequence + " Device:" + dev + "\tnh 0:" + template.nexthop[0] + " 1:" + template.nexthop[1] + " 2:" + template.nexthop[2] + "\t" + template, e
					.fillInStackTrace());
		}
	}

	/**
	 * Decodes one record by walking the template's fields in order; source[1] is the field length
	 * and source[2] its type. It emits the forward flow and, when reverse bytes are present, a
	 * swapped flow, then recurses for the next record in the set.
	 */
	private void decodeNvzFlowSet(long sequence, long sourceid, int flowlen, byte[] buffer, int incomingOffset, CNetFlowTemplate template, long sysStartTime, CDevice dev, long now)
	{
		dosave = false;
		flowRecord.starttime = now;
		reversebytes = 0;
		flowRecord.userset = false;
		flowRecord.bytes = 0;
		flowRecord.packets = 0;
		flowRecord.url = "";
		flowRecord.now = now;
		flowRecord.appid = 0;
		reverse = false;
		try
		{
			int offset = incomingOffset;
			for (int[] flowfield : template.flowfields)
			{
				source = flowfield;
				switch (source[2])
				{
				case 4: // proto
					flowRecord.proto = CROSUtils.unsignedByteToInt(buffer[offset]);
					break;
				case 7: // srcport
					flowRecord.srcport = CROSUtils.toUShort(buffer, offset);
					break;
				case 8: // srcip
					flowRecord.srcadd = new BigInteger(Arrays.copyOfRange(buffer, offset, offset + 4));
					// Only a record with a source address is emitted; dosave stays false
					// otherwise.
					dosave = true;
					break;
				case 11: // dstport
					flowRecord.dstport = CROSUtils.toUShort(buffer, offset);
					break;
				case 12: // dstip
					flowRecord.dstadd = new BigInteger(Arrays.copyOfRange(buffer, offset, offset + 4));
					break;
				case 150: // starttime
					// Seconds are scaled to milliseconds; a start outside the last hour becomes
					// now.
					flowRecord.starttime = 1000 * CROSUtils.toLong(buffer, offset, source[1]);
					if (flowRecord.starttime < now - 60 * 60 * 1000l || flowRecord.starttime > now) flowRecord.starttime = now;
					break;
				case 151: // endtime
					tempend = 1000 * CROSUtils.toLong(buffer, offset, source[1]);
					if (tempend < now - 60 * 60 * 1000l || tempend > now) tempend = now;
					// Duration uses whatever starttime holds at this point, so it depends on the
					// start field coming before the end field in the template.
					flowRecord.duration = tempend - flowRecord.starttime;
					break;
				case 12333: // username
					// The string has a one-byte length prefix followed by that many bytes.
					String user = new String(buffer, offset + 1, CROSUtils.unsignedByteToInt(buffer[offset]));
					flowRecord.user = user.trim().toLowerCase();
					if (flowRecord.user.contains("\\"))
					{
						s = flowRecord.user.split("\\\\");
						if (s.length == 2)
						{
							flowRecord.user = s[1];
							flowRecord.domain = s[0];
						}

					}
					flowRecord.userset = true;
					break;
				case 12345: // url
					flowRecord.url = new String(buffer, offset + 1, CROSUtils.unsignedByteToInt(buffer[offset])).trim();
					break;
				case 12346: // Bytes out
					flowRecord.bytes = CROSUtils.toLong(buffer, offset, source[1]);
					break;
				case 12347:
					reversebytes = CROSUtils.toLong(buffer, offset, source[1]);
					reverse = true;
					break;
				default:
					break;
				}
				// variable-length fields carry their length in the first byte
				if (source[1] == 65535) offset += CROSUtils.unsignedByteToInt(buffer[offset]) + 1;
				else offset += source[1];
			}
			if (dosave)
			{
				// For example, a 180000 ms duration gives 3 slices, each with a third of the
				// bytes, packets and duration, and the start advances 60 s per slice. Over 60
				// slices the record is logged and not emitted.
				loops = (flowRecord.duration / (60 * 1000));
				if (loops<=1)
				{
					loops=1;
					dev.process(flowRecord);
					// The swapped copy reuses flowRecord, which stays swapped after this branch.
					if (reverse)
					{
						tmpip = flowRecord.srcadd;
						flowRecord.srcadd = flowRecord.dstadd;
						flowRecord.dstadd = tmpip;
						tmpport = flowRecord.srcport;
						flowRecord.srcport = flowRecord.dstport;
						flowRecord.dstport = tmpport;
						flowRecord.bytes = reversebytes;
						flowRecord.userset = false;
						flowRecord.forceAAUser = false;		
						dev.process(flowRecord);
					}
				}
				else if (loops > 60)
				{
					log.warn(template);
					log.warn(template.templateid + " " + sourceid + "Too many loops loops:" + loops + " srcadd:" + CROSUtils.inet_btoa(flowRecord.srcadd) + " dstadd:" + CROSUtils.inet_btoa(flowRecord.dstadd) + " duration:" + flowRecord.duration + " bytes:"
							+ flowRecord.bytes + " srcport:" + flowRecord.srcport + " " + dev + " sequence:" + sequence + " flowCount:" + flowCount);
					loops = 0;
				}
				else
				{
					flowRecord.bytes = (int) (flowRecord.bytes / loops);
					flowRecord.packets = (int) (flowRecord.packets / loops);
					flowRecord.duration = (int) (flowRecord.duration / loops);
					// The forward values are saved so they can be restored after each reverse
					// emit, and every slice starts from the forward byte count, user and domain.
					long forwardbytes = flowRecord.bytes;
					boolean forwarduserset = flowRecord.userset;
					boolean forwardaauser = flowRecord.forceAAUser;
					String forwarduser = flowRecord.user;
					String forwarddomain = flowRecord.domain;
					for (int l = 0; l < loops; l++)
					{
						if (l > 0) flowRecord.starttime += 60 * 1000;
						if (flowRecord.starttime > now)
						{
						}
						dev.process(flowRecord);
						if (reverse)
						{
							tmpip = flowRecord.srcadd;
							flowRecord.srcadd = flowRecord.dstadd;
							flowRecord.dstadd = tmpip;
							tmpport = flowRecord.srcport;
							flowRecord.srcport = flowRecord.dstport;
							flowRecord.dstport = tmpport;
							flowRecord.bytes = (int) (reversebytes / loops);
							flowRecord.userset = false;
							flowRecord.forceAAUser = false;
							dev.process(flowRecord);
							reverse(flowRecord);
							flowRecord.bytes = forwardbytes;
							flowRecord.userset = forwarduserset;
							flowRecord.forceAAUser = forwardaauser;
							flowRecord.user = forwarduser;
							flowRecord.domain = forwarddomain;
						}
					}
				}
			}
			// This is the same count field that process checks, so each record decoded here counts
			// toward that per-packet cap.
			count++;
			// the set may hold more records: the next one starts where this one ended
			if (offset > incomingOffset && offset < incomingOffset - 4 + flowlen)
				decodeNvzFlowSet(sequence, sourceid, flowlen - (offset - incomingOffset), buffer, offset, template, sysStartTime, dev, now);
		}
		catch (Exception e)
		{
			log.warn(e.toString() + "\tsequence:" + sequence + " Device:" + dev + "\tnh 0:" + template.nexthop[0] + " 1:" + template.nexthop[1] + " 2:" + template.nexthop[2] + "\t" + template, e
					.fillInStackTrace());
		}
	}
}
