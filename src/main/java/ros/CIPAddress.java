/*
 * Tracks one IP address: when it was first and last seen, the last layer-3 device, interface and
 * MAC on which it appeared, and a per-device record of flow sightings. hasBeenSeenOn and
 * addLoadedSeen keep seenDevices keyed by device, interface index and user. saveToAllIPs turns
 * those sightings into at most one database row per hour for each entry. toJSON and toString
 * render the address through CROSUtils helpers, and toRemove decides when the object may be
 * dropped.
 */
package ros;

import java.math.BigInteger;
import java.util.HashMap;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

import ros.servers.CFlowRecord;

public class CIPAddress extends CAttribSearch {

	BigInteger ip;

	/**
	 * The public constructor sets lastSeen and firstSeen to the same time; the one-argument
	 * constructor leaves both at 0.
	 */
	long lastSeen; // time in epoch miliseconds format
	long firstSeen;
	long lastSeenL3MAC;

	/**
	 * Starts as zero rather than null, which toJSON relies on when it calls equals.
	 */
	BigInteger lastSeenL3Device = BigInteger.ZERO;

	public long getLastSeenL3time() {
		return lastSeenL3time;
	}

	int lastSeenL3Int;
	long lastSeenL3time;

	HashMap<String, CIPSeenEntry> seenDevices = new HashMap<String, CIPSeenEntry>(2, 0.9f);

	public BigInteger getIp() {
		return ip;
	}

	public long getLastSeen() {
		return lastSeen;
	}

	public long getLastSeenL3MAC() {

		return lastSeenL3MAC;
	}

	public BigInteger getLastSeenL3Device() {
		return lastSeenL3Device;
	}

	public int getLastSeenL3Int() {
		return lastSeenL3Int;
	}

	public HashMap<String, CIPSeenEntry> getSeenDevices() {
		return seenDevices;
	}

	public CIPAddress(BigInteger ip, long lastSeen) {
		this.ip = ip;
		this.firstSeen = lastSeen;
		this.lastSeen = lastSeen;
		attribType = 5;
	}

	CIPAddress(BigInteger ip) {
		this.ip = ip;
		attribType = 5;
	}

	@Override
	public String toString() {
		// Handles a null address or device so a partly filled object still prints.
		if (this.ip != null)
			if (this.lastSeenL3Device != null)
				return CROSUtils.inet_btoa(this.ip) + " mac:" + CROSUtils.longToMac(this.lastSeenL3MAC) + " device:" + CROSUtils.inet_btoa(this.lastSeenL3Device) + " lastSeen:" + CROSUtils.getDateLong(this.lastSeen);
			else
				return CROSUtils.inet_btoa(this.ip) + " mac:" + CROSUtils.longToMac(this.lastSeenL3MAC) + " device:null lastSeen:" + CROSUtils.getDateLong(this.lastSeen);
		else
			return "noip mac:" + CROSUtils.longToMac(this.lastSeenL3MAC) + " device:null lastSeen:" + CROSUtils.getDateLong(this.lastSeen);

	}

	public String toH() {
		return CROSUtils.inet_btoa(this.ip);
	}

	boolean toRemove(long yesterday) {
		// An address may be dropped only when no L3 MAC was recorded, it was last seen before the
		// cutoff, and it carries no attributes; any one of these keeps it.
		return lastSeenL3MAC == 0 && this.lastSeen < yesterday && this.attribs == null;
	}

	public JSONObject toJSON(ConcurrentHashMap<Integer, CAttribCategory> categories) {
		JSONObject jso = new JSONObject();
		jso.put("id", ip);
		jso.put("type", "ip");
		jso.put("ip", this.toH());
		jso.put("lastSeen", this.lastSeen);
		jso.put("lastSeenH", CROSUtils.getDateLong(this.lastSeen));
		if (categories != null && this.attribs != null && this.attribs.length > 0)
			jso.put("attributes", this.toJSONTags(categories));

		if (this.ip != null) {
			if (this.lastSeenL3MAC != 0) {
				jso.put("l3mac", CROSUtils.longToMac(this.lastSeenL3MAC));
				jso.put("l3macvendor", CROSUtils.getMacVendor(this.lastSeenL3MAC));
			}
			// Zero is the unset device value, so it is left out of the JSON.
			if (!this.lastSeenL3Device.equals(BigInteger.ZERO))
				jso.put("lastSeenL3Device", CROSUtils.inet_btoa(this.lastSeenL3Device));
		}

		return jso;
	}

	/**
	 * Overwrites all four L3 fields together so they describe one sighting.
	 */
	void updateL3(BigInteger deviceip, int index, long macAddress, long time) {
		this.lastSeenL3Device = deviceip;
		this.lastSeenL3Int = index;
		this.lastSeenL3MAC = macAddress;
		this.lastSeenL3time = time;
	}

	/**
	 * Keys here are "device_index_user", as in hasBeenSeenOn, so loaded entries match live ones.
	 */
	void addLoadedSeen(long alastseen, BigInteger deviceip, int index, long flows, String user) {
		String key = deviceip + "_" + index + "_" + user;
		CIPSeenEntry seenentry;
		if (this.seenDevices.containsKey(key)) {
			seenentry = this.seenDevices.get(key);
			seenentry.lastseen = alastseen;
			seenentry.flows = flows;
		} else {
			seenentry = new CIPSeenEntry(deviceip, index, alastseen, true, flows);
			seenentry.flows = flows;
			this.seenDevices.put(key, seenentry);
		}
		// Storing the loaded hour in savedhour stops saveToAllIPs from writing a second row for an
		// hour already in the database.
		seenentry.savedhour = CROSUtils.getModTime(alastseen, 60l * 60l * 1000l);
	}

	void hasBeenSeenOn(CFlowRecord flowRecord, String user, String domain, int index, long time, CDatabaseManager db) {
		String t = flowRecord.device.ip + "_" + index + "_" + user;
		if (this.seenDevices.containsKey(t)) {
			CIPSeenEntry s = this.seenDevices.get(t);
			s.lastseen = time;
			// flows accumulates the flows' byte counts, and that running total is what gets saved.
			s.flows += flowRecord.bytes;
			s.isNetflow = true;
			this.saveToAllIPs(db, time, flowRecord.device.ip, index, s.flows, s, user, domain);
		} else {
			CIPSeenEntry s = new CIPSeenEntry(flowRecord.device.ip, index, time, true, flowRecord.bytes);
			this.seenDevices.put(t, s);
			// A new entry is saved with a flows value of 1, while the entry itself starts at the
			// flow's byte count.
			this.saveToAllIPs(db, time, flowRecord.device.ip, index, (long) 1, s, user, domain);
		}
	}

	void saveToAllIPs(CDatabaseManager db, long now, BigInteger deviceip, int deviceifindex, long flows, CIPSeenEntry s, String user, String domain) {
		// The hour comes from this address's lastSeen, not from now, so a row is written only once
		// lastSeen has moved into a later hour than the one saved for this entry.
		long savetimeHour = CROSUtils.getModTime(this.lastSeen, 60l * 60l * 1000l);
		// only write one row per hour for each seen entry
		if (savetimeHour > s.savedhour) {
			s.savedhour = savetimeHour;
			// On PostgreSQL the table name gets a _0_ suffix with the day value from getModTime;
			// address zero is never written.
			if (!this.ip.equals(BigInteger.ZERO))
				db.preparedRunner.addPrepared("insert into searchips" + (ROS.isPostgres ? "_0_" + CROSUtils.getModTime(this.lastSeen, 24l * 60l * 60l * 1000l) : "") + " values(?,?,?,?,?,?,?) ",
						new Object[] { this.ip, this.lastSeen, deviceip, deviceifindex, flows, user, domain });
		}

	}

	/**
	 * One sighting of this address on a device interface; savedhour starts at 0 so the first save
	 * check passes.
	 */
	public static class CIPSeenEntry {
		long savedhour = 0;
		int index;
		boolean isNetflow = false;
		long lastseen;
		long flows;
		BigInteger deviceip;

		public boolean isIsNetflow() {
			return isNetflow;
		}

		public int getIndex() {
			return index;
		}

		public long getLastseen() {
			return lastseen;
		}

		public BigInteger getDeviceip() {
			return deviceip;
		}

		public long getFlows() {
			return flows;
		}

		public CIPSeenEntry(BigInteger deviceip, int index, long lastseen, boolean isNetflow, long bytes) {
			this.deviceip = deviceip;
			this.index = index;
			this.lastseen = lastseen;
			this.isNetflow = isNetflow;
			// flows starts at 0, so += leaves it equal to bytes.
			this.flows += bytes;
		}

	}

}
