/*
 * Records that a seen user was linked to an IP at a given time, ages that link out after four
 * hours and renders it as JSON.
 */
package ros;

import org.json.JSONObject;

public class CUserToIP {

	CUserSeen seenuser;
	public long seentime;
	public long savetime;

	public CUserSeen getSeenuser() {
		return seenuser;
	}

	public long getSeentime() {
		return seentime;
	}

	
	public CUserToIP(CUserSeen user, long seentime) {
		seenuser=user;
		this.seentime=seentime;
	}

	/**
	 * Age is measured from seentime, not from the user's lastSeen, and a link exactly four hours
	 * old is not yet too old.
	 */
	boolean tooOld(long start) {
		// four hours
		if (start - seentime > 14400000L) {
			return true;
		}
		return false;
	}

	JSONObject toJSON() {
		JSONObject jso = new JSONObject();
		// The IP comes from the user's current address, which update may have changed since
		// seentime.
		jso.put("ip", CROSUtils.inet_btoa(seenuser.currentIP));
		jso.put("firstseen", seenuser.firstSeen);
		jso.put("lastseen", seenuser.lastSeen);
		jso.put("name",this.seenuser.stringArray[0]);
		jso.put("domain",this.seenuser.stringArray[1]);
		jso.put("type", "userToIP");
		return jso;
	}

}
