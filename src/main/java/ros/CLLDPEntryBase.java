/*
 * Base for neighbour-discovery entries, each with a type code and first and last seen times.
 * Subclasses supply the key, platform, peer and interface details that toJSON and match read.
 * Callers refresh lastseen through touch, and tooOld flags an entry whose lastseen differs from
 * the given time.
 */
package ros;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class CLLDPEntryBase {

	public static int typeCCDP = 1;
	public static int typeLDDP = 2;
	public long lastseen, firstseen;
	public int type;

	public CLLDPEntryBase(int type, long f, long l) {
		this.type = type;
		this.firstseen = f;
		this.lastseen = l;
	}

	public abstract String getKey();

	public abstract String getPeerAddress();

	/**
	 * Any type code other than the two constants gives "Unknown:" plus the number, e.g. 5 gives
	 * "Unknown:5".
	 */
	public String getTypeS() {
		if (type == typeCCDP) {
			return "CDP";
		}
		if (type == typeLDDP) {
			return "LLDP";
		}
		return "Unknown:" + type;
	}

	public long getLastseen() {
		return lastseen;
	}

	public long getFirstseen() {
		return firstseen;
	}

	public int getType() {
		return type;
	}

	public abstract String getPeerName();

	public abstract String getLocalinterface();

	public abstract String getRemoteinterface();

	public abstract String getPlatform();

	public void touch(long now) {
		this.lastseen = now;
	}

	JSONObject toJSON() {
		return new JSONObject().put("platform", getPlatform()).put("peerName", getPeerName())
				.put("localInterface", getLocalinterface()).put("remoteInterface", getRemoteinterface())
				.put("peerAddress", getPeerAddress());
	}

	/**
	 * With no platform filter every entry matches. Otherwise only an exact, case-sensitive string
	 * in the array matches, so an empty array matches nothing.
	 */
	boolean match(JSONObject request) {
		if (request.has("platform")) {
			JSONArray jsa = request.getJSONArray("platform");
			for (int i = 0; i < jsa.length(); i++) {
				if (this.getPlatform().equals(jsa.getString(i))) {
					return true;
				}
			}
			return false;
		}
		return true;
	}

	// an entry is stale once it was not touched in the current poll
	boolean tooOld(long now) {
		return now != this.lastseen;
	}

}
