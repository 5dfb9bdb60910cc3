/*
 * Decodes NetFlow v9 export packets from one device. process reads the packet header and walks its
 * flowsets through decodeFlowSetV9. That method parses template and options-template flowsets into
 * CNetFlowTemplate objects, stored in the device's v9decoders or nseldecoders maps. It decodes
 * data flowsets with the template stored under the same key. Options data fills NBAR application
 * names, event data becomes JSON rows or triggers, plain flows go to dev.process as flowRecord
 * values, and NSEL data is handed to CNetflowNSEL. Data whose template has not been seen only
 * counts as ignored.
 */
package ros.servers;

import java.math.BigInteger;
import java.util.Arrays;

import org.apache.log4j.Logger;
import org.json.JSONObject;

import ros.CDevice;
import ros.CROSUtils;
import ros.ROS;

public class CNetflowV9_2 extends CNetflow {

	/**
	 * Entry point for data flowsets whose template is marked isEvent; it hands the template,
	 * buffer, offset, flowset length, receive time and device to decodeEventValues.
	 */
	static void decodeEvents(
			int version,
			long sequence,
			long sourceid,
			int flowlen,
			byte[] buffer,
			int incomingOffset,
			CNetFlowTemplate t,
			long exporttime,
			CDevice dev,
			long now) {
		decodeEventValues(t, buffer, incomingOffset, flowlen, now, dev);
	}

	/**
	 * The index here is the event type id. It selects the field list in eventTypesFields, the
	 * flags in eventTypesStore and eventTypesScript, and the stored eventtype code -300-id, e.g.
	 * Bandwidth at index 4 becomes -304.
	 */
	public final static String[] eventTypes = {	"Netflow Unknown",
			"Netflow TCA",
			"Netflow Route Change",
			"Netflow Immitigable",
			"Netflow Bandwidth",
			"Netflow Egress Measurement",
			"Netflow Ingress Measurement" };
	/**
	 * These flags are all false until set elsewhere. A type's rows are stored only when its Store
	 * flag is set and triggered only when its Script flag is set, and its flowsets are skipped
	 * when both are false.
	 */
	public final static boolean[] eventTypesStore = new boolean[eventTypes.length];
	public final static boolean[] eventTypesScript = new boolean[eventTypes.length];

	// field ids a template must contain to be recognised as the event type at the same index
	public final static int eventTypesFields[][] = {
		{ /*Unknown*/ },
		{ /*TCA*/
			37021, 37081, 37098, 37099, 37100, 37103, 39000, 14, 66, 83, 195, 235, 359
		}, 
		{ /*Route Change*/
			37099, 37100, 37118, 39000, 13, 14, 15, 83, 95, 195, 235
		},
		{ /*Immitigable Attack*/
			37106, 37108, 37099, 37100, 39000, 14, 83, 195, 235, 359
		},
		{ /*Bandwidth Change*/
			39020, 37099, 39000, 359, 39017, 39018, 39019, 14, 235, 83
		},
		{ /*Egress Measurement*/
			37110, 37114, 37099, 37100, 1, 2, 4, 13, 14, 45, 195, 359
		},
		{ /*Ingress Measurement*/
			41000, 37099, 37100, 37021, 37103, 37081, 37063, 37098, 1, 2, 10, 195, 359
		}
	};

	/**
	 * Returns the first type, checked in order from 1, whose every listed field id is in the
	 * template, so a template matching several lists gets the lower index. A template marked
	 * isEvent by one id but matching no full list gets 0.
	 */
	private static int getEventType(CNetFlowTemplate t) {
		for(int i=1;i<eventTypesFields.length;i++)
			if(t.hasAllFields(eventTypesFields[i]))
				return i;
		return 0;
	}

	static {
		// Registers the names under -300 to -306, so the eventtype codes written to the events
		// table map back to text.
		for(int i=0;i<eventTypes.length;i++)
			ROS.postureToString.put(-300-i, eventTypes[i]);
	}

	/**
	 * Decodes each event record into a JSONObject of named fields plus the device IP, then stores
	 * and/or triggers it per its type's flags. Any exception, such as reading past the buffer, is
	 * logged and ends the whole flowset.
	 */
	private static void decodeEventValues(
			CNetFlowTemplate template,
			byte[] buffer,
			int incomingOffset,
			int flowlen,
			long now,
			CDevice dev) {
		try {
			int typeid = getEventType(template);
			if(!eventTypesStore[typeid] && !eventTypesScript[typeid])
				return;
			String type = eventTypes[typeid];

			int aoffset = incomingOffset;
			// flowlen counts the 4-byte flowset header, which incomingOffset already skips. A
			// record only starts more than 8 bytes before the flowset end, so a short tail is not
			// read as a record.
			int end = incomingOffset+ flowlen - 4 - 8;
			if(buffer.length >= end) {
				while (aoffset < end) {
					int recordStart = aoffset;
					JSONObject jso = new JSONObject();
					jso.put("device", dev.getIP());

					for(int[] flowfield: template.ipfixfields) {
						getEventValue(buffer, aoffset, flowfield, jso);
						// Length 65535 marks a variable-length field whose first byte holds the
						// data length, so the step is that byte plus one, e.g. a prefix of 5 moves
						// 6 bytes.
						if(flowfield[1] == 65535)
							aoffset += (1+CROSUtils.unsignedByteToInt(buffer[aoffset]));
						else
							aoffset += flowfield[1];
					}
					// Fields adding up to zero bytes would never move the offset; stopping here
					// keeps the loop from spinning.
					if (aoffset == recordStart)
						break;
					jso.put("tcatype", type).put("tcatypeid", typeid);

					if(eventTypesScript[typeid]) {
						// The trigger type is looked up by the event type name, so a scripted
						// type's name needs an entry in ROS.triggertypesByName.
						int triggertype = ROS.triggertypesByName.get(type).intValue();
						if(ROS.customerData.eventRunnerManager.hasTrigger[triggertype])
							ROS.customerData.eventRunnerManager.addTrigger(now, triggertype, jso);
					}
					if(eventTypesStore[typeid]) {
						// Only TCA rows take source, target and border-router address from decoded
						// fields; each falls back to the device IP when its key is absent.
						if(typeid == 1) {

							String message = CROSUtils.inet_btoa(dev.ip);
							String target = CROSUtils.inet_btoa(dev.ip);
							String source = CROSUtils.inet_btoa(dev.ip);
							if(jso.has("DESTINATION_SITE_ID")) target = jso.getString("DESTINATION_SITE_ID");
							if(jso.has("SOURCE_SITE_ID")) source = jso.getString("SOURCE_SITE_ID");
							if(jso.has("IPV4_PFR_BR_ADDR")) message += " BR:"+jso.getString("IPV4_PFR_BR_ADDR");

							// With Postgres, the table name gets the start of the current
							// eventsWindow, e.g. now 1,000,000 and a window of 600,000 give
							// events_600000. The row is tab-separated, one value per listed column
							// in that order, ending in a newline. A false result from addLimited
							// means the row was not queued and raises a system alert.
							if (!dev.customerData.ros.databaseManager
								.getSavedTable(
										"events" +
										(ROS.isPostgres?
												"_"+
												(now - now%ROS.eventsWindow) :
												"")+
										" (customerid,device,firstseen,eventtype,eventsrctype,eventsrc,message,datatype,data,datasource,category,confidence,severity,target)",
									null, false,
									ROS.eventsWindow).myvector.addLimited((""
																																							+0 //customerid
																																							+"\t"+dev.ip
																																							+"\t"+now
																																							+"\t"+(-300-typeid)
																																							+"\t"+0
																																							+"\t"+source
																																							+"\t"+type+" "+message
																																							+"\t1"
																																							+"\t"+jso.toString()
																																							+"\t"+CROSUtils.inet_btoa(dev.ip)
																																							+"\t"+"Netflow Event"
																																							+"\t"+100
																																							+"\t"+100
																																							+"\t"+target
																																							+ "\n").getBytes())) {
							ROS.customerData.systemAlert("Dropping rows on table events"+(ROS.isPostgres? "_" + (now - now % ROS.eventsWindow) :"")+" (customerid,device,firstseen,eventtype,eventsrctype,eventsrc,message,datatype,data,datasource,category,confidence,severity,target)");
						}
						} else {
							
							// Same row layout as the TCA branch, but source, the message suffix
							// and target are all the device IP.
							if (!dev.customerData.ros.databaseManager
									.getSavedTable(
											"events" +
											(ROS.isPostgres?
													"_"+
													(now - now%ROS.eventsWindow) :
													"")+
											" (customerid,device,firstseen,eventtype,eventsrctype,eventsrc,message,datatype,data,datasource,category,confidence,severity,target)",
										null, false,
										ROS.eventsWindow).myvector.addLimited((""
																																								+0 //customerid
																																								+"\t"+dev.ip
																																								+"\t"+now
																																								+"\t"+(-300-typeid)

																																								+"\t"+0
																																								+"\t"+CROSUtils.inet_btoa(dev.ip)
																																								+"\t"+type+" "+CROSUtils.inet_btoa(dev.ip)
																																								+"\t1"

																																								+"\t"+jso.toString()
																																								+"\t"+CROSUtils.inet_btoa(dev.ip)
																																								+"\t"+"Netflow Event"
																																								+"\t"+100
																																								+"\t"+100
																																								+"\t"+CROSUtils.inet_btoa(dev.ip)
																																								+ "\n").getBytes())) {
								ROS.customerData.systemAlert("Dropping rows on table events"+(ROS.isPostgres? "_" + (now - now % ROS.eventsWindow) :"")+" (customerid,device,firstseen,eventtype,eventsrctype,eventsrc,message,datatype,data,datasource,category,confidence,severity,target)");
							}						
						}
					}
				}
				} else {
					log.debug("Skipping erronous message "+ " start  "+0+":"+aoffset+" end:"+end +" "+type+" buffer.len"+buffer.length);
				}
			} catch (Exception e) {
				log.warn(e.toString());
			}
	}


	/**
	 * Adds one field to jso under the name from templateFieldIDToName and returns the same object.
	 * flowfield is {position, length, type, 0} as built by addV9FlowTemplate. Any 1-byte field is
	 * read as an unsigned byte, whatever its type.
	 */
	private static JSONObject getEventValue(byte[] buffer, int aoffset, int[] flowfield, JSONObject jso) {
			if(flowfield[1] == 1) {
				return jso.put(CNetFlowTemplate.templateFieldIDToName(flowfield[2], 0), CROSUtils.unsignedByteToInt(buffer[aoffset]));
			}

			switch(flowfield[2]) {
			case 14://"outputInterface":
			case 10://"inputInterface":
				int val = (int)getFieldValue(buffer, aoffset, flowfield[1]);	
				return jso.put(CNetFlowTemplate.templateFieldIDToName(flowfield[2], 0), val);
			case 39000:// "consumerId":
			case 37100:// "SOURCE_SITE_ID":
			case 37099:// "DESTINATION_SITE_ID":
			case 37110:// "LINK_AGGREGATION_SITE_ID":
			case 45:// "IPV4_PFR_BR_ADDR":
				// These ids are always read as 4 bytes from the field start, whatever length the
				// template declares, and turned into an address string; BigInteger treats the
				// bytes as a signed big-endian value.
				BigInteger bi = new BigInteger(Arrays.copyOfRange(buffer, aoffset, aoffset + 4));
				return jso.put(CNetFlowTemplate.templateFieldIDToName(flowfield[2], 0), CROSUtils.inet_btoa(bi));
			case 95:// "scopeApplicationName":
			case 83:// "applicationName":
			case 41000://"thresholdApplicationName":
				// A variable-length text field skips its length byte and reads that many bytes; a
				// fixed one reads its declared length. Both use the platform default charset and
				// are trimmed.
				if(flowfield[1] == 65535)
					return jso.put(CNetFlowTemplate.templateFieldIDToName(flowfield[2], 0), new String(buffer, aoffset + 1, CROSUtils.unsignedByteToInt(buffer[aoffset])).trim());
				return jso.put(CNetFlowTemplate.templateFieldIDToName(flowfield[2], 0), new String(buffer, aoffset, flowfield[1]).trim());
			default:
				// Other fields are read by width: 2 bytes via getFieldValue, 4 via toUInt, 8 via
				// toLong. Any other width stores a text naming the type and length instead of a
				// value.
				switch(flowfield[1]) {
				case 2: 
					return jso.put(CNetFlowTemplate.templateFieldIDToName(flowfield[2], 0), getFieldValue(buffer, aoffset, flowfield[1]));
				case 4: 
					return jso.put(CNetFlowTemplate.templateFieldIDToName(flowfield[2], 0), CROSUtils.toUInt(buffer, aoffset));
				case 8: 
					return jso.put(CNetFlowTemplate.templateFieldIDToName(flowfield[2], 0), CROSUtils.toLong(buffer, aoffset, flowfield[1]));
				default:
					log.debug("decodeEvent   0:"+flowfield[0]+" 1:"+flowfield[1]+" 2:"+flowfield[2]+" aoffset:"+aoffset);
					return jso.put(CNetFlowTemplate.templateFieldIDToName(flowfield[2], 0), "Unknown type:"+flowfield[2] + " len:"+flowfield[1]);
				}
			}
	}

	/**
	 * Decoder for NSEL data flowsets, built with this collector's modderid and ros.
	 */
	CNetflowNSEL NSEL;
	private final static Logger log = Logger.getLogger("CNetflowV9_2");
	/**
	 * These fields hold working state that process and its helpers overwrite on every packet, so
	 * one instance decodes one packet at a time. count is both the flowset guard in process and a
	 * counter changed by decodeFlowSet and addV9OptionsTemplate.
	 */
	int offlocal;
	int count;
	long storeTime;
	float loops;
	int flowCount;
	long uptime;
	long sequence;
	long sourceid;
	long sysStartTime;
	int pos;
	long unix_secs;
	int packetlength;
	int flowsetid;
	int flowsetlen;
	long flowtemplatekey;
	CNetFlowTemplate tempTemplate;

	CNetflowV9_2(int id, ROS ros) {
		super(id, ros, 9);
		NSEL = new CNetflowNSEL(modderid, ros);
	}
	
	// v9 =====================
	@Override
	void process(
			int address,
			int srcport,
			byte[] buffer,
			long recieved,
			CDevice dev) {
		// The v9 header holds uptime at byte 4, export seconds at 8, sequence at 12 and source id
		// at 16; flowsets begin at byte 20.
		uptime = CROSUtils.toUInt(buffer, 4);
		sequence = CROSUtils.toUInt(buffer, 12);
		sourceid = CROSUtils.toUInt(buffer, 16);
		unix_secs = CROSUtils.toUInt(buffer, 8);
		// Device boot time on the receive clock; decodeFlowSetV9 uses it to detect a recent
		// restart.
		sysStartTime = recieved - uptime;

		try {
			pos = 20;
			count = 0;
			// The walk continues only while at least 4 bytes, one flowset header, remain.
			packetlength = buffer.length - 3;
			while (pos < packetlength) {
				pos = decodeFlowSetV9(srcport, sequence, sourceid, buffer, pos, sysStartTime, dev, recieved, unix_secs, uptime);
				// A flowset length of 0 returns the same position, so this cap is what ends the
				// loop in that case.
				if (++count > 100)
					return;
			}
		} catch (Exception e) {
			log.debug(sequence + " " + e, e.fillInStackTrace());
		}

	}

	/**
	 * Handles the flowset at pos and returns the next flowset's position: pos plus the length from
	 * the header.
	 */
	private int decodeFlowSetV9(
			int srcport,
			long sequence,
			long sourceid,
			byte[] buffer,
			int pos,
			long sysStartTime,
			CDevice dev,
			long now,
			long unix_secs,
			long uptime) {

		dev.V9sysStartTime = sysStartTime;

		flowsetid = CROSUtils.toUShort(buffer, pos + 0);
		flowsetlen = CROSUtils.toUShort(buffer, pos + 2);

		// The key packs the flowset id into the top 16 bits, the source id into bits 16-47 and the
		// UDP source port into the low 16 bits. For example, id 256, source id 1 and port 2055
		// give (256<<48)+65536+2055, so one template id from two exporters or ports does not
		// collide.
		flowtemplatekey = ((long) flowsetid << 48) + (sourceid << 16) + (srcport);

		// If the device booted within the last 300000 ms and no template arrived in that span, all
		// its templates are dropped. Setting the time afterwards keeps this clear to once per
		// restart window.
		if(sysStartTime > now - 300000) {
			if(dev.lastTemplateUpdatedTime < now - 300000) {
				dev.v9decoders.clear();
				dev.nseldecoders.clear();
			}
			dev.lastTemplateUpdatedTime = now;
		}

		// Ids below 256 are template flowsets, with 1 an options template. Ids of 256 and above
		// are data flowsets named by their template id.
		if (flowsetid < 256) {
			addV9FlowTemplate(srcport, sequence, sourceid, flowsetlen, buffer, pos + 4, dev, now, flowsetid);
			dev.lastTemplateUpdatedTime = now;
		} else {
			if (dev.v9decoders.containsKey(flowtemplatekey)) {
				tempTemplate = dev.v9decoders.get(flowtemplatekey);
				tempTemplate.count++;
				if (tempTemplate.isOptions) {
					decodeFlowOptions(
							sequence,
							sourceid,
							flowsetlen,
							buffer,
							pos + 4,
							tempTemplate,
							sysStartTime,
							dev,
							now);
				} else if (tempTemplate.isEvent) {
					decodeEvents(
							9,
							sequence,
							sourceid,
							flowsetlen,
							buffer,
							pos + 4,
							tempTemplate,
							sysStartTime,
							dev,
							now);
				} else {
					decodeFlowSet(
							sequence,
							sourceid,
							flowsetlen,
							buffer,
							pos + 4,
							tempTemplate,
							sysStartTime,
							dev,
							now);
				}
			} else {
				if (dev.nseldecoders.containsKey(flowtemplatekey)) {
					tempTemplate = dev.nseldecoders.get(flowtemplatekey);
					if (!tempTemplate.isOptions) {
						tempTemplate.count++;
						// An NSEL template without doDecode goes to decodeFlowSetStarts only for
						// flowset id 256; all other NSEL data goes to NSEL.decodeFlowSet. Options
						// templates found in nseldecoders are skipped.
						if (!tempTemplate.doDecode && flowsetid == 256)
							NSEL.decodeFlowSetStarts(
									srcport,
									sequence,
									sourceid,
									flowsetlen,
									buffer,
									pos + 4,
									tempTemplate,
									sysStartTime,
									dev,
									now);
						else
							NSEL.decodeFlowSet(
									flowsetid,
									sourceid,
									sequence,
									flowsetlen,
									buffer,
									pos + 4,
									tempTemplate,
									sysStartTime,
									dev,
									now,
									unix_secs,
									uptime);
					}
				} else {
					ignored++;
				}
			}
		}

		return pos + flowsetlen;
	}

	String ssidtemp = "";

	/**
	 * Parses template records from pos, just past the flowset header, up to the flowset end, and
	 * stores each built template under its key.
	 */
	private void addV9FlowTemplate(int srcport, long sequence, long sourceid, int flowlen, byte[] buffer, int pos, CDevice dev, long now, int flowsetid) {
		end = pos + flowlen - 4;
		while (pos < end) {
			int flowtemplid = CROSUtils.toUShort(buffer, pos);
			// An options flowset is handed to addV9OptionsTemplate, and pos then moves past end,
			// so only its first record is parsed.
			if(flowsetid == 1) {
				addV9OptionsTemplate(srcport, sequence, sourceid, flowlen, buffer, pos, dev, now, flowtemplid);
				pos += flowlen;
				continue;
			} else {
				
				// pos always points at the last value read. +2 reaches the field count, each field
				// steps +2 to its type and +2 to its length, and the +2 after the loop moves past
				// the last length to the next record.
				pos += 2;
				int flowfieldcount = CROSUtils.toUShort(buffer, pos);
				long flowtempsource = ((long) flowtemplid << 48) + (sourceid << 16) + srcport;
				
				CNetFlowTemplate template = new CNetFlowTemplate(dev, srcport, sourceid, flowtemplid, flowfieldcount);
				
				int fieldpos = 0;
				int offsetinrecord = 0;
				boolean hasNSEL = false;
				boolean foundByteField = false;
				try {
					template.length(flowfieldcount);
					template.length = 0;
					for (fieldpos = 0; fieldpos < flowfieldcount; fieldpos++) {
						pos += 2;
						int ftype = CROSUtils.toUShort(buffer, pos);
						pos += 2;
						int len = CROSUtils.toUShort(buffer, pos);
						// Type 1 is the byte field, which a non-NSEL, non-event template needs to
						// be kept. Types 27 and 28 flag IPv6.
						if (ftype == 1)
							foundByteField = true;
						if (ftype == 27 || ftype == 28)
							template.ipv6 = true;

						// Types 85, 231, 33002 and 56701 mark the template as NSEL; 85 and 231
						// also set doDecode, and 231 also sets reverseFill. Any one of the listed
						// event ids marks it as an event.
						switch (ftype) {
						case 85:
							hasNSEL = true;
							template.doDecode = true;
							break;
						case 231:
							hasNSEL = true;
							template.reverseFill = true;
							template.doDecode = true;
							break;
						case 33002:
						case 56701:
							hasNSEL = true;
							break;
							/*TCA*/
						case 37021:
						case 37103:
						case 37081:
						case 37098:
						case 37099: // DESTINATION_SITE_ID
							template.isEvent = true;
							break;
						default:
							break;
						}
						// Each field is recorded both by type in the template and, in order, in
						// ipfixfields; the record decoders walk that list to find each field's
						// offset.
						template.set(flowtemplid, ftype, fieldpos, len, offsetinrecord);
						template.ipfixfields.add(new int[] { fieldpos, len, ftype, 0 });
						offsetinrecord += len;
					}

					// A template is set to decode as a flow only when both addresses, both ports
					// and bytes are present.
					if (template.srcadd[0] != -1
							&& template.dstadd[0] != -1
							&& template.srcport[0] != -1
							&& template.dstport[0] != -1
							&& template.bytes[0] != -1)
						template.doDecode = true;

				} catch (Exception e) {
					// A malformed template is discarded and the rest of its flowset abandoned;
					// templates stored earlier in the flowset stay.
					log.warn(e, e.fillInStackTrace());
					log.debug(
							"Exception in flowset template sourceid:"
									+ sourceid
									+ "   sequence:"
									+ sequence
									+ " flowlen:"
									+ flowlen
									+ " pos:"
									+ pos
									+ " fieldpos:"
									+ fieldpos
									+ " end:"
									+ end
									+ " flowtemplid:"
									+ flowtemplid
									+ " flowfieldcount:"
									+ flowfieldcount
									+ "dev:"
									+ dev);
					template.flowfields = null;
					return;
				}
	
				pos += 2;
				// Event templates always go to v9decoders. Other templates go to nseldecoders if
				// they have an NSEL field or the device is already flagged useNSEL. The flag is
				// then set, so every later non-event template from this device goes there.
				if (template.isEvent)
					dev.v9decoders.put(flowtempsource, template);
				else
					// no nsel
					if ((!dev.useNSEL) && (!hasNSEL)) {
						if (foundByteField)
							dev.v9decoders.put(flowtempsource, template);
					} else {// nsel
						if (dev.useNSEL || hasNSEL) {
							dev.useNSEL = true;
							dev.nseldecoders.put(flowtempsource, template);
						}
					}
			}
		}
	}

	long macseen = 0;
	/**
	 * offset is a field because the lambdas in decodeFlowSet advance it, and Java lambdas cannot
	 * assign captured locals. end is also reused by the template and options parsers.
	 */
	int offset, end;

	/**
	 * Decodes each plain flow record into flowRecord, normalises its times, splits long flows into
	 * one-minute slices and passes each to dev.process. An exception ends the flowset and is
	 * logged with the template.
	 */
	private void decodeFlowSet(
			long sequence,
			long sourceid,
			int flowsetlen,
			byte[] buffer,
			int incomingOffset,
			CNetFlowTemplate template,
			long sysStartTime,
			CDevice dev,
			long now) {
		dev.systStart = sysStartTime;

		try {
			offset = incomingOffset;
			end = incomingOffset + flowsetlen - 4 - 8;

			int l;
			while (offset < end) {
				int recordStart = offset;
				resetRecordFields(now, dev);
				// The stream is sequential, so each field is decoded at the current offset, and
				// only then does offset advance, before the next field is taken.
				template
					.ipfixfields
					.stream()
					.map(flowfield -> {
						decodeStandardV9Fields(flowfield, now, buffer, offset, template, dev);
						return flowfield;
					}).forEachOrdered(flowfield -> {
						if(flowfield[1] == 65535)
							offset += 1+CROSUtils.unsignedByteToInt(buffer[offset]);
						else
							offset += flowfield[1];
					});

				if (offset == recordStart)
					break;

				// Scales sampled counts up, e.g. 1500 bytes at a sample rate of 100 count as
				// 150000.
				flowRecord.bytes *= flowRecord.samplerate;

				if (dosave) {
					// A missing starttime or duration is filled from the other. Then a duration
					// over 90000 ms becomes 60000, a negative one becomes 1, and a starttime in
					// the future or more than 120000 ms old becomes now minus duration. Each
					// correction bumps dev.resetflows.
					if (flowRecord.starttime == 0) {
						flowRecord.starttime = now - flowRecord.duration;
					} else if(flowRecord.duration == 0 && flowRecord.endtime != 0) {
						flowRecord.duration = flowRecord.endtime - flowRecord.starttime; 
					}
					// check if duration is valid.. if not reset it
					// more than 1.5 minutes
					if (flowRecord.duration > 90000) {
						flowRecord.duration = 60000;
						dev.resetflows++;
					} else
					if (flowRecord.duration < 0) {
						flowRecord.duration = 1;
						dev.resetflows++;
					}
					// starttime greater than now() or less than 2 minutes
					if (flowRecord.starttime > now
							|| flowRecord.starttime < (now - 120000)) {
						flowRecord.starttime = now - flowRecord.duration;
						dev.resetflows++;
					}
					// loops is the flow's span in minutes. Up to one, the record is processed
					// once; over 60, it is logged and not processed. In between, bytes, packets
					// and duration are split evenly and processed once per minute, with starttime
					// moved 60000 ms each time; e.g. 3 loops turn 3000 bytes into three 1000-byte
					// slices.
					loops = flowRecord.duration / 60000;
					if (loops <= 1) {
						loops = 1.0f;
						dev.process(flowRecord);
						// When reverse is set, the reversed record is also processed, with its
						// user assignment cleared.
						if (reverse) {
							reverse(flowRecord);
							flowRecord.userset = false;
							flowRecord.forceAAUser = false;
							dev.process(flowRecord);
						}
					}
					else
					if (loops > 60) {
						log.warn(template.templateid
									+ " "
									+ sourceid
									+ "Too many loops loops:"
									+ loops
									+ " srcadd:"
									+ CROSUtils.inet_btoa(flowRecord.srcadd)
									+ " dstadd:"
									+ CROSUtils.inet_btoa(flowRecord.dstadd)
									+ " duration:"
									+ flowRecord.duration
									+ " bytes:"
									+ flowRecord.bytes
									+ " srcport:"
									+ flowRecord.srcport
									+ " "
									+ dev
									+ " sequence:"
									+ sequence
									+ " flowCount:"
									+ flowCount);
						loops = 0;
					} else {
						flowRecord.bytes = (long) (flowRecord.bytes / loops);
						flowRecord.packets = (long) (flowRecord.packets / loops);
						flowRecord.duration = (long) (flowRecord.duration / loops);
						for (l = 0; l < loops; l++) {
							if (l > 0)
								flowRecord.starttime += 60000;
							dev.process(flowRecord);
							if (reverse) {
								reverse(flowRecord);
								flowRecord.userset = false;
								flowRecord.forceAAUser = false;
								dev.process(flowRecord);
							}
						}
					}
				}
				count++;
			}
		} catch (Exception e) {
			log.warn(e.toString() +
					"\tsequence:" +
					sequence +
					" Device:" +
					dev +
					"\tnh 0:" +
					template.nexthop[0] +
					" 1:" +
					template.nexthop[1] +
					" 2:" +
					template.nexthop[2] +
					"\t" +
					template, e.fillInStackTrace());

		}
	}

	/**
	 * Parses one options template. The template id is followed by a 2-byte scope length and a
	 * 2-byte options length, both in bytes, and then 4-byte type/length pairs for scopes, then
	 * options. An existing template under the key is updated in place; otherwise a new one is
	 * made.
	 */
	private void addV9OptionsTemplate(int srcport, long sequence, long sourceid, int flowlen, byte[] buffer, int pos, CDevice dev, long now, int flowtemplid) {
			long flowtempsource = ((long) flowtemplid << 48) + (sourceid << 16) + srcport;

			int offsetinrecord = 0;
			
			offsetinrecord += 2;
			int scopelength = CROSUtils.toUShort(buffer, pos + offsetinrecord);

			offsetinrecord += 2;
			int optionslength = CROSUtils.toUShort(buffer, pos + offsetinrecord);
			
			CNetFlowTemplate template;
			if (dev.v9decoders.containsKey(flowtempsource)) {
				template = dev.v9decoders.get(flowtempsource);
				template.updateTime = now;
			} else if (dev.nseldecoders.containsKey(flowtempsource)) {
				template = dev.nseldecoders.get(flowtempsource);
				template.updateTime = now;
			}  else
				template = new CNetFlowTemplate(dev, srcport, sourceid, flowtemplid, 1+optionslength/4);

			int scopetotal;
			// decodeFlowOptions skips options data while template.length is 0; it is reset here
			// before the fields are set again.
			template.isOptions = true;
			template.length = 0;
			
			int scopepos = 0;
			count = 0;
			scopetotal = 0;
			// A scope length of 4 means one scope field. The scope type is read and discarded; the
			// field is set under type -2 at offset 0, and scope lengths are summed to find where
			// options start.
			while (scopepos < scopelength) {
				offsetinrecord += 2;
				CROSUtils.toUShort(buffer, pos + offsetinrecord);
				offsetinrecord += 2; // skip type length
				int scopelen = CROSUtils.toUShort(buffer, pos + offsetinrecord);
				
				scopetotal += scopelen;
				template.set(flowtemplid, -2, count, scopelen, 0);
				scopepos += 4;
				count++;
			}
			scopepos = 0;
			// Options follow the scope, e.g. with 4 scope bytes a 2-byte option sits at offset 4
			// and the next at 6. Type 96 also flags the device as sending NBAR options.
			while (scopepos < optionslength) {
				
				offsetinrecord += 2;
				int optionoftype = CROSUtils.toUShort(buffer, pos + offsetinrecord);
				offsetinrecord += 2; // skip type length
				int optionlen = CROSUtils.toUShort(buffer, pos + offsetinrecord);
				
				switch(optionoftype) {
				case 96:
					template.set(flowtemplid, optionoftype, count, optionlen, scopetotal);
					dev.hashNBAROptions = true;
					break;
				case 95:
					template.set(flowtemplid, optionoftype, count, optionlen, scopetotal);
					break;
				default:
					template.set(flowtemplid, optionoftype, count, optionlen, scopetotal);
					break;
				}

				scopetotal += optionlen;
				scopepos += 4;
				count++;
			}
			// The template always goes to v9decoders, even when found in nseldecoders, so its data
			// reaches decodeFlowOptions.
			if(template.isOptions)
				dev.v9decoders.put(flowtempsource, template);
	}
	/**
	 * Walks fixed-length options records and adds each new NBAR application id and name to the
	 * device. The end excludes the 4-byte header and 2 more bytes, so a short tail is not read as
	 * a record.
	 */
	private void decodeFlowOptions(
			long sequence,
			long sourceid,
			int flowlen,
			byte[] buffer,
			int incomingOffset,
			CNetFlowTemplate  template,
			long sysStartTime,
			CDevice dev,
			long now) {
		offlocal = incomingOffset;
		end = incomingOffset + flowlen - 4 - 2;

		// The offset advances by template.length, so a zero length would loop forever.
		if (template.length == 0)
			return;
		
		while (offlocal < end) {
			// Only templates with both a scope and an application-name field are read. Index 0 of
			// each field array is its offset in the record, and index 1 is its length.
			if (template.scope[0] != -1 && template.nbarappname[0] != -1) {
				
				long appid = 0;
        // An id longer than 4 bytes is read with toLong, starting length-minus-8 bytes into the
        // field when longer than 8, e.g. byte 2 of a 10-byte field. A shorter one is read with
        // toInt at the field start.
        if(template.nbarappid[1] > 4) {
    			appid = CROSUtils.toLong(buffer, 
    					template.nbarappid[0] + offlocal +
    					(template.nbarappid[1] > 8?template.nbarappid[1]-8:0));
        } else
          appid = CROSUtils.toInt(buffer, template.nbarappid[0] + offlocal);
				
				// Names are read only for ids the device lacks, so a known id keeps its first
				// name.
				if (!dev.nbarappids.containsKey(appid)) {
					String appname = new String(buffer, offlocal + template.nbarappname[0], template.nbarappname[1]).trim();
					dev.addNBARAppIDForFWEvent(appid, appname);
				}
			}
			offlocal += template.length;
		}
	}

	/**
	 * Clears the inherited receiver drop counter.
	 */
	public void resetDropsCounters() {
		droppedReceiver = 0;
	}

}
