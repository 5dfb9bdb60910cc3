package ros;

import java.math.BigInteger;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

import ros.servers.CFlowRecord;

/**
 * The Class CInterface.
 */
public class CInterface extends CAttribSearch {

	/** The log. */
	private final static Logger log = Logger.getLogger( "CInterface" );
	
	/** The ifindex. */
	public int ifindex;

	/** The device. */
	public CDevice device;

	/** The if name. */
	String ifName = "";

	/** The if alias. */
	String ifAlias = "";

	/** The if descr. */
	String ifDescr = "";

	/** The interface IPs. */
	public ConcurrentHashMap<BigInteger, CInterfaceIP> interfaceIPs = new ConcurrentHashMap<BigInteger, CInterfaceIP>();

	/** The admin status. */
	public int adminStatus;

	/** The oper status. */
	public int operStatus;

	/** The manualspeed. */
	public boolean manualspeed = false;

	/** The manualalias. */
	public boolean manualalias = false;

	/** The manualname. */
	public boolean manualname = false;

	/** The manualdesc. */
	public boolean manualdesc = false;

	/** The if stats. */
	CIfStats ifStats;

	/** The if stats bps. */
	CStatsValues ifStatsBps;

	/** The if stats pkts. */
	CStatsValues ifStatsPkts;

	/** The if stats state. */
	CStatsValues ifStatsState;

	/** The if stats errors. */
	CStatsValues ifStatsErrors;

	public int savestats = 0;

	/**
	 * Starts at construction time, so a new interface accepts no flow-derived samples until the
	 * gap windows have elapsed.
	 */
	long lastseensnmp = System.currentTimeMillis();
	
	/**
	 * Ok to insert non SNSMP.
	 *
	 * @param now the now
	 * @return true, if successful
	 */
	public boolean okToInsertNonSNSMP(long now) {
		// Strictly more than minute5MS since the last SNMP sample. This is a separate, shorter
		// window than the 10-minute gate in updateCapacity.
		return (now - lastseensnmp) > CROSUtils.minute5MS;
	}

	/** The capacity ret. */
	// 0 total in, 1 total out, 2-5 in per threshold band, 6-9 out per threshold band, 10 sample count
	int capacityRet[] = new int[11];

	/**
	 * Gets the capacity data.
	 *
	 * @return the capacity data
	 */
	public int[] getCapacityData() {
		// Returns the live array, not a copy, so callers see later updates and the hourly reset.
		return capacityRet;
	}

	/**
	 * Clear capacity results.
	 */
	void clearCapacityResults() {
		for (int i = 0; i < capacityRet.length; i++) {
			capacityRet[i] = 0;
		}
	}

	/** The last hour. */
	long lastHour = CROSUtils.getModTime(System.currentTimeMillis(), 1000 * 60 * 60);

	public int latchAlarmed = 0;
	public int latchClear = 0;
	
	// alerts after latchAlarmThreshold consecutive high samples, clears after latchClearThreshold low ones
	void checkAlarm(long inpct,long outpct, boolean snmpdata) {
		// Either direction above latchAlarmValue counts as a high sample. The in/out flag passed
		// to alert only records whether incoming crossed, so when both cross it reports incoming.
		if (inpct > interfaceAlarmSetting.latchAlarmValue || outpct > interfaceAlarmSetting.latchAlarmValue) {
			latchAlarmed++;
			latchClear = 0;
			// Equality rather than >= means the alert fires once per high run. For example, with
			// threshold 3 the third consecutive high sample alerts and the fourth and later ones
			// do not, because latchAlarmed keeps counting past 3.
			if ( latchAlarmed== interfaceAlarmSetting.latchAlarmThreshold) {
				alert(inpct > interfaceAlarmSetting.latchAlarmValue,inpct, outpct,  snmpdata);
			}
		} else { 
			latchClear++;
			if (latchAlarmed < interfaceAlarmSetting.latchAlarmThreshold) {
				latchAlarmed = 0;
			}
			// The clear event fires only once an alert has actually fired (latchAlarmed reached
			// the threshold) and exactly on the latchClearThreshold-th consecutive low sample. A
			// single high sample resets latchClear to 0, so the low run must be unbroken. The low
			// test reuses latchAlarmValue; latchClearValue is never compared here.
			if (latchAlarmed>=interfaceAlarmSetting.latchAlarmThreshold &&  latchClear == interfaceAlarmSetting.latchClearThreshold) {
				clear(inpct, outpct,  snmpdata);
				latchAlarmed = 0;
			}
		}
	}
	
	public String alertString() {
		if(interfaceAlarmSetting==null) {
			return "Not Set";
		} else { 
			return " latchAlarmed:"+latchAlarmed+" latchClear:"+latchClear+" latchAlarmThreshold:"+interfaceAlarmSetting.latchAlarmThreshold+" latchClearThreshold:"+interfaceAlarmSetting.latchClearThreshold+" latchAlarmValue:"+interfaceAlarmSetting.latchAlarmValue+" latchClearValue:"+interfaceAlarmSetting.latchClearValue;
		}
	}
	
	void alert(boolean in, long pctin, long pctout, boolean snmpdata) {
        if(interfaceAlarmSetting!=null) {
        		long now = System.currentTimeMillis();
        		if(in) {
        			log.debug( "Interface alert set by Incoming traffic :" + this +" "+ alertString() );
        		} else {
        			log.debug( "Interface alert set by Outgoing traffic :" + this +" "+ alertString() );
        		}
        		
                JSONObject fd = new JSONObject().put("time",now).put("timeH", CROSUtils.getDateLong(now));
                fd.put("Eventer", CROSUtils.inet_btoa(device.ip));
                fd.put("ifindex", ifindex );
                fd.put("incoming", in);
                fd.put("snmpdata", snmpdata);
                fd.put("pctin",pctin);
                fd.put("pctout",pctout);
                fd.put("triggeralert", interfaceAlarmSetting.latchAlarmValue);
                fd.put("triggerclear", interfaceAlarmSetting.latchClearValue);
                fd.put("triggeralertcount", interfaceAlarmSetting.latchAlarmThreshold);
                fd.put("triggerclearcount", interfaceAlarmSetting.latchClearThreshold);
                fd.put("recipient", interfaceAlarmSetting.recipient);
                fd.put("alarm", interfaceAlarmSetting.name);
    	        fd.put("interface",toJSON());
    	        fd.put("eventname","Interface Usage Alert Triggered");
                // The table name gains a window-aligned suffix on Postgres (now minus now mod
                // eventsWindow). The two tab-separated strings must match the column list in
                // order, and the location string is appended twice, once for source and once for
                // destination columns.
                device.customerData.addDNSToEventAndSubmit(now, ROS.triggertypesByName.get("Interface Usage Alarm"), fd, "events"+(ROS.isPostgres ? "_"+(now-now%ROS.eventsWindow):"")+"(customerid,device,firstseen,eventtype,eventsrctype,eventsrc,message,datatype,data,datasource,category,confidence,severity,target,country_src,division_src,latit_src,longd_src,country_dst,division_dst,latit_dst,longd_dst)", null, false, ROS.eventsWindow, 
                		"0\t"+device.ip+"\t"+now+"\t-401\t8\t"+CROSUtils.inet_btoa(device.ip)+"\tInterface Usage Alert Triggered By "+(snmpdata?"SNMP":"Flow")+" "+CROSUtils.inet_btoa(device.ip)+"("+ifindex+" "+getDisplayName()+")\t1\t","\tInterface Usage Alert Triggered\tInterface Alerts\t100\t100\t"+CROSUtils.inet_btoa(device.ip)+device.customerData.ros.getLocationString(device.ip) + device.customerData.ros.getLocationString(device.ip) +"\n") ;      							                                                             
        	}
	}
	
	void clear(long pctin, long pctout, boolean snmpdata) {
        if(interfaceAlarmSetting!=null) {
        		long now = System.currentTimeMillis();
        		log.warn( "Interface alert clear:" + this +" "+ alertString() );
                JSONObject fd = new JSONObject().put("time",now).put("timeH", CROSUtils.getDateLong(now));
                fd.put("Eventer", CROSUtils.inet_btoa(device.ip));
                fd.put("ifindex", ifindex );
                fd.put("snmpdata", snmpdata);
                fd.put("pctin",pctin);
                fd.put("pctout",pctout);
                fd.put("triggeralert", interfaceAlarmSetting.latchAlarmValue);
                fd.put("triggerclear", interfaceAlarmSetting.latchClearValue);
                fd.put("triggeralertcount", interfaceAlarmSetting.latchAlarmThreshold);
                fd.put("triggerclearcount", interfaceAlarmSetting.latchClearThreshold);
                fd.put("recipient", interfaceAlarmSetting.recipient);
                fd.put("alarm", interfaceAlarmSetting.name);
    	        fd.put("interface",toJSON());
    	        fd.put("eventname","Interface Usage Alert Cleared");
                // Mirrors alert with a different event type and code, and confidence 50 instead of
                // 100. Keep the column order in sync with alert.
                device.customerData.addDNSToEventAndSubmit(now, ROS.triggertypesByName.get("Interface Usage Clear"), fd, "events"+(ROS.isPostgres ? "_"+(now-now%ROS.eventsWindow):"")+"(customerid,device,firstseen,eventtype,eventsrctype,eventsrc,message,datatype,data,datasource,category,confidence,severity,target,country_src,division_src,latit_src,longd_src,country_dst,division_dst,latit_dst,longd_dst)", null, false, ROS.eventsWindow, 
                		"0\t"+device.ip+"\t"+now+"\t-402\t8\t"+CROSUtils.inet_btoa(device.ip)+"\tInterface Usage Alert Cleared By "+( snmpdata?"SNMP":"Flow")+" "+CROSUtils.inet_btoa(device.ip)+"("+ifindex+" "+getDisplayName()+")\t1\t","\tInterface Usage Alert Cleared\tInterface Alerts\t100\t50\t"+CROSUtils.inet_btoa(device.ip)+device.customerData.ros.getLocationString(device.ip) + device.customerData.ros.getLocationString(device.ip) +"\n") ;      							                                                             
        	}
	}
	
	/**
	 * Update capacity.
	 *
	 * @param dm the dm
	 * @param now the now
	 */
	void updateCapacity(CDatabaseManager dm,long now, boolean snmp, long inpct,long outpct) {
		// Flushes the previous hour's buckets only when samples exist and the hour boundary has
		// changed. Averages are integer division by the sample count: 250 total in over 4 samples
		// gives 62. Index 10 must be above 0 here or the division would throw.
		if (capacityRet[10] > 0 && lastHour != CROSUtils.getModTime(now, 1000 * 60 * 60)) {
			// On Postgres the table name gets a week-aligned suffix. With week = 604800000 ms,
			// lastHour 700000000 becomes "_604800000_604800000", the start of its week followed by
			// the week length.
			dm.preparedRunner.addPrepared("insert into capacitystats" + (ROS.isPostgres ? "_" + ((lastHour - (lastHour % (1000 * 60 * 60 * 24 * 7))) + "_" + (1000 * 60 * 60 * 24 *7)) : "")+" values (?,?,?,?,?,?,?,?,?,?,?,?,?,?)",
					new Object[] { device.ip, ifindex, lastHour, (int) capacityRet[2], (int) capacityRet[3],
							(int) capacityRet[4], (int) capacityRet[5], (int) capacityRet[6], (int) capacityRet[7],
							(int) capacityRet[8], (int) capacityRet[9], (int) capacityRet[10],
							capacityRet[0] / capacityRet[10], capacityRet[1] / capacityRet[10] });
			
			// lastHour moves to the current hour before the buckets are zeroed, so the sample
			// added below lands in the new hour.
			lastHour = CROSUtils.getModTime(now, 1000 * 60 * 60);
			clearCapacityResults();
		}
		// Flow-derived samples are counted only when no SNMP sample has arrived for over 10
		// minutes, so SNMP takes precedence and the two sources are not mixed in one hour.
		if (snmp || (now - lastseensnmp)>1000*60*10) {
		   // The alarm latch sees the same samples that feed capacity, so it too is fed by SNMP,
		   // or by flow only during an SNMP gap.
		   if(interfaceAlarmSetting!=null) {
			   checkAlarm(inpct,outpct, snmp);
			}
			capacityRet[0] += inpct;
			capacityRet[1] += outpct;
			// Each sample increments exactly one of four bands per direction. Bands are half-open
			// and ascending, so a value equal to thresholdBands[0] falls in the second band.
			if (inpct < CCapacityPlanning.thresholdBands[0]) {
				capacityRet[2]++;
			} else if (inpct < CCapacityPlanning.thresholdBands[1]) {
				capacityRet[3]++;
			} else if (inpct < CCapacityPlanning.thresholdBands[2]) {
				capacityRet[4]++;
			} else {
				capacityRet[5]++;
			}
			if (outpct < CCapacityPlanning.thresholdBands[0]) {
				capacityRet[6]++;
			} else if (outpct < CCapacityPlanning.thresholdBands[1]) {
				capacityRet[7]++;
			} else if (outpct < CCapacityPlanning.thresholdBands[2]) {
				capacityRet[8]++;
			} else {
				capacityRet[9]++;
			}
			capacityRet[10]++;
		}
		// Only SNMP samples refresh lastseensnmp. Flow samples never suppress themselves.
		if(snmp) {
			lastseensnmp = now;
		}
	}

	/**
	 * Ifstats to string.
	 *
	 * @param curr the curr
	 * @return the string
	 */
	public String ifstatsToString(long curr[]) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < curr.length; i++) {
			sb.append(i + ":" + curr[i]);
			if (i < curr.length - 1)
				sb.append(",");
		}
		return sb.toString();
	}

	/**
	 * Update stats.
	 *
	 * @param type the type
	 * @param dodiff the dodiff
	 * @param dopersecond the dopersecond
	 * @param onlygreater the onlygreater
	 * @param newlastSeen the newLastSeen
	 * @param data the curr
	 */
	public void updateStats(String type,boolean dodiff, boolean dopersecond, boolean onlygreater, long newlastSeen, long data[],CCollectionEntry thisc) {
		ifStats.duration = thisc.pollperiod;
		ifStats.udpdate(this,type,dodiff, dopersecond, onlygreater, newlastSeen, data);
	}

	@Override
	public String toString() {
		return device.getDeviceNameDisplay() + " " + ifindex + " ifName:" + ifName + " ifAlias:" + ifAlias + " ifDescr:"
				+ ifDescr + " manualspeed:" + manualspeed + " manualalias:" + manualalias + " manualname:" + manualname;
	}

	/**
	 * Matches the name against ifName, ifAlias or ifDescr.
	 *
	 * @param names the name
	 * @return true, if one of them is equal
	 */
	public boolean matchName(String names) {
		return ifName.equals(names) || ifAlias.equals(names) || ifDescr.equals(names);
	}

	/** The type. */
	public int type;

	/** The duplex. */
	public int duplex;

	/** The speed in. */
	public long speedIn;

	/** The speed out. */
	public long speedOut;

	/** The phys address. */
	long physAddress;

	/** The space saver source IP in. */
	public CKSpaceSavingInterface spaceSaverSourceIPIn;

	/** The space saver dst IP in. */
	public CKSpaceSavingInterface spaceSaverDstIPIn;

	/** The space saver app ID in. */
	public CKSpaceSavingInterface spaceSaverAppIDIn;

	/** The space saver TG pairs in. */
	public CKSpaceSavingInterface spaceSaverTGPairsIn;

	public CKSpaceSavingInterface spaceSaverSourceIPOut;

	/** The space saver dst IP out. */
	public CKSpaceSavingInterface spaceSaverDstIPOut;

	/** The space saver app ID out. */
	public CKSpaceSavingInterface spaceSaverAppIDOut;

	/** The space saver TG pairs out. */
	public CKSpaceSavingInterface spaceSaverTGPairsOut;

	public CInterfaceAlarmSetting getInterfaceAlarmSetting() {
		return interfaceAlarmSetting;
	}

	public CInterfaceAlarmSetting interfaceAlarmSetting = null;

	/**
	 * Instantiates a new c interface.
	 *
	 * @param device the device
	 * @param ifIndex the if index
	 */
	CInterface(CDevice device, int ifIndex) {
		super();

		this.device = device;
		this.ifindex = ifIndex;
		// Marks this attribute holder as an interface; toJSON looks up category 2 for its tags.
		attribType = 2;
		ifStats = new CIfStats(this);
	}

	/**
	 * Gets the ifindex.
	 *
	 * @return the ifindex
	 */
	public int getIfindex() {
		return ifindex;
	}

	/**
	 * Sets the ifindex.
	 *
	 * @param ifindex the new ifindex
	 */
	public void setIfindex(int ifindex) {
		this.ifindex = ifindex;
	}

	/**
	 * Gets the if name.
	 *
	 * @return the if name
	 */
	public String getIfName() {
		return ifName;
	}

	/**
	 * Sets the if name.
	 *
	 * @param ifName the if name
	 * @return the int
	 */
	public int setIfName(String ifName, boolean save) {

		// Returns 1 when the value changed and 0 otherwise, so callers can sum changes. With save
		// set, each change triggers a database check.
		if (!this.ifName.equals(ifName)) {
			this.ifName = ifName;
			if(save)
				save(4);
			return 1;
		} else {
			return 0;
		}

	}

	/**
	 * Sets the if speed in.
	 *
	 * @param value the value
	 * @return the int
	 */
	public int setIfSpeedIn(long value, boolean save) {

		if (this.speedIn != value) {
			this.speedIn = value;
			if(save)
				save(5);
			return 1;
		} else {
			return 0;
		}

	}

	/**
	 * Sets the if speed out.
	 *
	 * @param value the value
	 * @return the int
	 */
	public int setIfSpeedOut(long value, boolean save) {

		if (this.speedOut != value) {
			this.speedOut = value;
			if(save)
				save(6);
			return 1;
		} else {
			return 0;
		}

	}

	/**
	 * Gets the if alias.
	 *
	 * @return the if alias
	 */
	public String getIfAlias() {
		return ifAlias;
	}

	/**
	 * Sets the if alias.
	 *
	 * @param ifAlias the if alias
	 * @return the int
	 */
	public int setIfAlias(String ifAlias,boolean save) {
		if (!this.ifAlias.equals(ifAlias)) {
			this.ifAlias = ifAlias;
			if(save)
				save(7);
			return 1;
		} else {
			return 0;
		}
	}

	public String getIfDescr() {
		return ifDescr;
	}

	/**
	 * Sets the if descr.
	 * @return the int
	 *
	 * @param ifDescr the if descr
	 */
	public int setIfDescr(String ifDescr,boolean save) {
		if (!this.ifDescr.equals(ifDescr)) {
			this.ifDescr = ifDescr;
			if(save)
				save(8);
			return 1;
		} else {
			return 0;
		}
	}

	/**
	 * Prefers description, then name, then the numeric index, and never returns empty.
	 */
	public String getDisplayName() {
		if (ifDescr.length() != 0)
			return ifDescr;
		if (ifName.length() != 0)
			return ifName;
		return ifindex + "";
	}
	
	/**
	 * Uses a different order from getDisplayName: name, then alias, then index. Description is
	 * never used here.
	 */
	public String getDisplayNameWithDevice() {
		if (ifName.length() != 0)
			return device.getDeviceNameDisplay()+" "+ifName;
		if (ifAlias.length() != 0)
			return device.getDeviceNameDisplay()+" "+ifAlias;
		return device.getDeviceNameDisplay()+" "+ifindex + "";
	}

	void search(String search, JSONArray v) {
		String s = search.toLowerCase();
		 // Text fields are matched case-insensitively as substrings. The IP match is exact and
		 // applies only when the whole query parses as IPv4 or IPv6. Inherited attribute search is
		 // the last resort.
		 if (ifAlias.toLowerCase().contains(s) || ifName.toLowerCase().contains(s) || ifDescr.toLowerCase().contains(s) || ( (CROSUtils.isIPV4(search) || CROSUtils.isIPV6(search)) && interfaceIPs.containsKey(CROSUtils.inet_atob(search))) || search(search,false)) {
			v.put(toJSON(true).put("search", search));
		 }		
	}
	
	/**
	 * To JSON.
	 *
	 * @return the JSON object
	 */
	public JSONObject toJSON() {
		return toJSON(true);
	}

	public JSONObject toJSONShort() {
		JSONObject jso = new JSONObject();
		jso.put("type", "interface").put("ifAlias", ifAlias).put("ifName", ifName).put("ifDescr", ifDescr)
				.put("ifType", type).put("speedIn", speedIn).put("speedOut", speedOut).put("physAddress", physAddress)
				.put("ifindex", ifindex).put("camcount", getCamCount());
		return jso;
	}

	public JSONObject toJSON(boolean showdevice) {
		JSONArray jsa = new JSONArray();
		Enumeration<BigInteger> e = interfaceIPs.keys();
		while (e.hasMoreElements()) {
			BigInteger key = e.nextElement();
			CInterfaceIP in = interfaceIPs.get(key);
			JSONObject ino = new JSONObject().put("ip", CROSUtils.inet_btoa(key)).put("mask", CROSUtils.inet_btoa(in.mask))
					.put("ipint", key).put("maskint", in.mask).put("subnet", CROSUtils.inet_btoa(key.and(in.mask)))
					.put("subnetint", key.and(in.mask));

			jsa.put(ino);
		}
		JSONObject jso = new JSONObject();
		if (showdevice) {
			// With showdevice, camcount is left out.
			jso.put("type", "interface").put("device",device.toJSONShort()).put("ifAlias", ifAlias).put("ifName", ifName).put("ifDescr", ifDescr)
					.put("ifType", type).put("speedIn", speedIn).put("speedOut", speedOut).put("physAddress", physAddress)
					.put("ifAdmin", adminStatus).put("ifOper", operStatus).put("ifindex", ifindex)
					.put("interfaceIPs", jsa);
			if (attribs != null && attribs.length > 0)
				jso.put("attributes", toJSONTags(device.customerData.categories.get(2)));
		} else {
		jso.put("type", "interface").put("ifAlias", ifAlias).put("ifName", ifName).put("ifDescr", ifDescr)
				.put("ifType", type).put("speedIn", speedIn).put("speedOut", speedOut).put("physAddress", physAddress)
				.put("ifAdmin", adminStatus).put("ifOper", operStatus).put("ifindex", ifindex)
				.put("interfaceIPs", jsa).put("camcount", getCamCount());
			if (attribs != null && attribs.length > 0)
				jso.put("attributes", toJSONTags(device.customerData.categories.get(2)));
		}
		return jso;
	}

	public String getIPs() {
		StringBuilder sb = new StringBuilder();
		Enumeration<BigInteger> e = interfaceIPs.keys();
		while (e.hasMoreElements()) {
			BigInteger key = e.nextElement();
			CInterfaceIP in = interfaceIPs.get(key);
			sb.append("<div>");
			sb.append(CROSUtils.inet_btoa(key));sb.append("/"); sb.append(CROSUtils.inet_btoa(in.mask));
			sb.append("</div>");
		}
		return sb.toString();
	}

	void addInterfaceIP(BigInteger address, BigInteger mask) {
		// A new address is stored and persisted. For an existing one, a mask change is persisted
		// but the lastseen refresh alone is not.
		if (!interfaceIPs.containsKey(address)) {
			CInterfaceIP in = new CInterfaceIP(address, mask, System.currentTimeMillis());
			interfaceIPs.put(address, in);
			save(9);
		} else {
			CInterfaceIP in = interfaceIPs.get(address);
			// Objects.equals tolerates a null mask on either side.
			if (!Objects.equals(in.mask, mask)) {
				in.mask = mask;
				save(10);
			}
			in.lastseen = System.currentTimeMillis();
		}
	}

	boolean hasIP(BigInteger address) {
		return interfaceIPs.containsKey(address);
	}

	public CDevice getDevice() {
		return device;
	}

	public ConcurrentHashMap<BigInteger, CInterfaceIP> getInterfaceIPs() {
		return interfaceIPs;
	}

	public int getType() {
		return type;
	}

	public long getSpeedIn() {
		return speedIn;
	}

	public long getSpeedOut() {
		return speedOut;
	}

	/**
	 * Reports only the inbound speed; speedOut is ignored.
	 */
	public long getSpeed() {
		return speedIn;
	}

	public int getIfDuplex() {
		return duplex;
	}

	public String getIfDuplexS() {
		// Only 2 and 3 are named; every other value reads as unknown.
		if (duplex == 3) {
			return "Full Duplex";
		} else if (duplex == 2) {
			return "Half Duplex";
		} else {
			return "Unknown Duplex";
		}
	}
	
	public void save(int pos) {
		// Normalise nulls so the equality query and the insert never bind null for these columns.
		if(ifName==null)
			ifName = "";
		if(ifAlias==null)
			ifAlias = "";
		if(ifDescr==null)
			ifDescr = "";
		// 999999 is stored when no alarm profile is attached, so the column is never null.
		// removeInterfaceAlertProfile relies on this.
		int interfaceAlertProfileid = interfaceAlarmSetting==null ? 999999 : interfaceAlarmSetting.id ;
		// Inserts if no row exists for this device and ifindex. Otherwise it updates only when
		// some stored field differs, which avoids rewrites when nothing changed. The pos argument
		// is not used in this method.
		if (device.customerData.ros.databaseManager.getLongFromDB("select count(*)::bigint from deviceinterfaces where device=? and customerid=? and ifindex=? ",
				new Object[] { device.ip,0, ifindex }, 0) == 0l) {
			device.customerData.ros.databaseManager.executePrepared(
					"insert into deviceinterfaces (customerid,uniquedeviceid,device,ifindex,ifip,ifmask,name,alias,descr,fixedname,type,speedin,speedout,physaddress,manualspeed,manualalias,manualname,manualdesc,interfacealarmprofile) values(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)",
					new Object[] { 0,device.uniquedeviceid,device.ip, ifindex, 0,0, ifName,ifAlias,ifDescr,"",type,speedIn,speedOut,physAddress,manualspeed,manualalias,manualname,manualdesc,interfaceAlertProfileid });
		} else {
			if (device.customerData.ros.databaseManager.getLongFromDB(
					"select count(*)::bigint from deviceinterfaces where ifip=? and ifmask=? and name=? and alias=? and descr=? and fixedname=? and type=? and speedin=? and speedout=? and physaddress=? and manualspeed=? and manualalias=? and manualname=? and manualdesc=? and interfacealarmprofile=? and device=? and customerid=? and ifindex=? ",
					new Object[] { 0, 0, ifName,ifAlias,ifDescr,"",type,speedIn,speedOut,physAddress,manualspeed,manualalias,manualname,manualdesc,interfaceAlertProfileid,device.ip,0, ifindex }, 0) == 0l) {
				device.customerData.ros.databaseManager.executePrepared(
						"update deviceinterfaces set ifip=?,ifmask=?,name=?,alias=?,descr=?,fixedname=?,type=?,speedin=?,speedout=?,physaddress=?,manualspeed=?,manualalias=?,manualname=?,manualdesc=?,interfacealarmprofile=? "
						+ "     where device=? and customerid=? and ifindex=?",
						new Object[] {  0, 0,ifName,ifAlias,ifDescr,"",type,speedIn,speedOut,physAddress,manualspeed,manualalias,manualname,manualdesc,interfaceAlertProfileid,device.ip,0, ifindex});
			}
		}
	}

	/**
	 * Sets the if type.
	 *
	 * @param tifType the tif type
	 * @return the int
	 */
	int setIfType(int tifType) {
		if (this.type != tifType) {
			this.type = tifType;
			return 1;
		} else {
			return 0;
		}

	}

	/**
	 * Sets the if admin status.
	 *
	 * @param tifAdminStatus the tif admin status
	 * @return the int
	 */
	int setIfAdminStatus(int tifAdminStatus) {
		if (this.adminStatus != tifAdminStatus) {
			this.adminStatus = tifAdminStatus;
			return 1;
		} else {
			return 0;
		}

	}

	/**
	 * Sets the if oper status.
	 *
	 * @param tifOperStatus the tif oper status
	 * @return the int
	 */
	int setIfOperStatus(int tifOperStatus) {
		if (this.operStatus != tifOperStatus) {
			this.operStatus = tifOperStatus;
			return 1;
		} else {
			return 0;
		}

	}

	/**
	 * Gets the admin status.
	 *
	 * @return the admin status
	 */
	public int getAdminStatus() {
		return adminStatus;
	}

	/**
	 * Gets the oper status.
	 *
	 * @return the oper status
	 */
	public int getOperStatus() {
		return operStatus;
	}

	/**
	 * Gets the phys address.
	 *
	 * @return the phys address
	 */
	public long getPhysAddress() {
		return physAddress;
	}

	/**
	 * Sets the if phys address.
	 *
	 * @param tifPhysAddress the phys address
	 * @return the int
	 */
	int setIfPhysAddress(long tifPhysAddress) {
		if (this.physAddress != tifPhysAddress) {
			this.physAddress = tifPhysAddress;
			return 1;
		} else {
			return 0;
		}

	}

	/**
	 * Sets the if manual speed.
	 *
	 * @param value the new if manual speed
	 * @return the int
	 */
	int setIfManualSpeed(boolean value) {
		if (this.manualspeed != value) {
			this.manualspeed = value;
			return 1;
		} else {
			return 0;
		}

	}

	/**
	 * Sets the if manual alias.
	 *
	 * @param value the new if manual alias
	 * @return the int
	 */
	int setIfManualAlias(boolean value) {
		if (this.manualalias != value) {
			this.manualalias = value;
			return 1;
		} else {
			return 0;
		}

	}

	/**
	 * Sets the if manual name.
	 *
	 * @param value the new if manual name
	 * @return the int
	 */
	int setIfManualName(boolean value) {
		if (this.manualname != value) {
			this.manualname = value;
			return 1;
		} else {
			return 0;
		}

	}

	/**
	 * Sets the if manual desc.
	 *
	 * @param value the new if manual desc
	 * @return the int
	 */
	int setIfManualDesc(boolean value) {
		if (this.manualdesc != value) {
			this.manualdesc = value;
			return 1;
		} else {
			return 0;
		}

	}

	/**
	 * Sets the interface alarm profile.
	 *
	 * @param value the value
	 * @return the int
	 */
	int setInterfaceAlarmProfile(int value) {
		// The new profile gets this interface added to its members before the same-profile check.
		// Re-applying the current profile therefore adds a duplicate member entry.
		CInterfaceAlarmSetting neiap = device.customerData.getRos().interfaceAlarmSettings.get(value);
		if(neiap!=null)
			neiap.members.add(new JSONObject().put("key", device.getIP()+"_"+ifindex).put("deviceName", device.getDeviceNameDisplay()).put("ifname", getDisplayName()));
		if (interfaceAlarmSetting == neiap) {
			return 0;
		} else {
			if(interfaceAlarmSetting!=null) {
				// Removes every member entry with this device_ifindex key from the old profile
				// before switching.
				Iterator<JSONObject> it = interfaceAlarmSetting.members.iterator();
				String thiskey = device.getIP()+"_"+ifindex;
				while(it.hasNext()) {
					JSONObject j = it.next();
					if(j.getString("key").equals(thiskey)) 
						it.remove();
				}
				// members holds JSONObjects, so removing by the key string matches nothing; the
				// iterator loop above does the removal.
				interfaceAlarmSetting.members.remove(device.getIP()+"_"+ifindex);	
			}	
			interfaceAlarmSetting = neiap;
			return 1;
		}

	}

	public long getCamCount() {
		return device.getCamCount(ifindex);
	}

	void updateSummaries(CFlowRecord flowRecord, boolean indirection) {
		// All eight summaries are created together on first use, so a non-null
		// spaceSaverSourceIPIn implies the rest exist.
		if (spaceSaverSourceIPIn == null) {
			spaceSaverSourceIPIn = new CKSpaceSavingInterface(this, 20, 10, 8,true);
			spaceSaverDstIPIn = new CKSpaceSavingInterface(this, 20, 10, 12,true);
			spaceSaverAppIDIn = new CKSpaceSavingInterface(this, 20, 10, 95,true);
			spaceSaverTGPairsIn = new CKSpaceSavingInterface(this, 20, 10, 10000,true);
			
			spaceSaverSourceIPOut = new CKSpaceSavingInterface(this, 20, 10, 8,false);
			spaceSaverDstIPOut = new CKSpaceSavingInterface(this, 20, 10, 12,false);
			spaceSaverAppIDOut = new CKSpaceSavingInterface(this, 20, 10, 95,false);
			spaceSaverTGPairsOut = new CKSpaceSavingInterface(this, 20, 10, 10000,false);
			
		}
		if (indirection) {
			spaceSaverSourceIPIn.offer(flowRecord.srcadd, flowRecord.bytes, flowRecord.packets, flowRecord.now);
			spaceSaverDstIPIn.offer(flowRecord.dstadd, flowRecord.bytes, flowRecord.packets, flowRecord.now);
			spaceSaverAppIDIn.offer(BigInteger.valueOf(flowRecord.appid), flowRecord.bytes, flowRecord.packets,
					flowRecord.now);
			// Packs customerid into the high 32 bits and engineid into the low 32. Masking
			// engineid stops a negative value from sign-extending over the customer bits. For
			// example, customerid 1 and engineid -1 give 0x1FFFFFFFF.
			spaceSaverTGPairsIn.offer(
					BigInteger.valueOf(((long) flowRecord.customerid << 32) | (flowRecord.engineid & 0xffffffffL)),
					flowRecord.bytes, flowRecord.packets, flowRecord.now);
		} else {
			spaceSaverSourceIPOut.offer(flowRecord.srcadd, flowRecord.bytes, flowRecord.packets, flowRecord.now);
			spaceSaverDstIPOut.offer(flowRecord.dstadd, flowRecord.bytes, flowRecord.packets, flowRecord.now);
			spaceSaverAppIDOut.offer(BigInteger.valueOf(flowRecord.appid), flowRecord.bytes, flowRecord.packets,
					flowRecord.now);
			spaceSaverTGPairsOut.offer(
					BigInteger.valueOf(((long) flowRecord.customerid << 32) | (flowRecord.engineid & 0xffffffffL)),
					flowRecord.bytes, flowRecord.packets, flowRecord.now);
		}
	}

	/**
	 * Detaches the profile, removes this interface's member entries, and persists. save then
	 * writes 999999 as the profile id.
	 */
	void removeInterfaceAlertProfile() {
		if(interfaceAlarmSetting!=null) {
			Iterator<JSONObject> it = interfaceAlarmSetting.members.iterator();
			String thiskey = device.getIP()+"_"+ifindex;
			while(it.hasNext()) {
				JSONObject j = it.next();
				if(j.getString("key").equals(thiskey)) 
					it.remove();
			}				
		}
		interfaceAlarmSetting = null;
		save(999999);
	}
	
}
