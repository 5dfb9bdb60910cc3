/*
 * Tracks one observed user: when it was first and last seen, the IP it was last seen on, and the
 * user string split into name and domain, and renders it as JSON or text. It is an
 * attribute-searchable record of type 6, and its JSON attributes use the category with the same
 * number.
 */
package ros;

import java.math.BigInteger;

import org.json.JSONObject;

public class CUserSeen extends CAttribSearch{

	String []stringArray; // user split into name and domain
	String user;
	long firstSeen;
	public long lastSeen;
	BigInteger currentIP;
	
	public CUserSeen(String user, long firstSeen, long lastSeen) {
		attribType=6;
		this.firstSeen = firstSeen;
		this.lastSeen = lastSeen;
		this.user = user;
		// Only a split into exactly two parts gives a domain: "jdoe___CORP" gives name jdoe and
		// domain CORP, "a___b___c" gives name a with an empty domain, and "___" splits to no
		// parts, giving two empty strings.
		String []s = user.split("___");
		if (s.length>0 ) {
			if (s.length==2) {
				stringArray = new String[] { s[0], s[1] };
			} else {
				stringArray = new String[] { s[0], "" };
			}
		} else {
				stringArray = new String[] { "", "" };
		}
	}
	
	JSONObject toJSON(CCustomerData customerData) {
		JSONObject jso = new JSONObject();
		if (currentIP != null) {
			jso.put("ip", CROSUtils.inet_btoa(currentIP));
		}
		jso.put("firstseen", firstSeen);
		jso.put("lastseen", lastSeen);
		jso.put("name",stringArray[0]);
		jso.put("domain",stringArray[1]);
		jso.put("type", "user");
		if (attribs!=null && attribs.length>0) {
			jso.put("attributes",
					toJSONTags(CCustomerData.categories.get(6)));
		}
		return jso;
	}
	public String getUserDomain() {
		return stringArray[1];
	}

	public String getUserName() {
		return stringArray[0];
	}
	public String getUser() {
		return user;
	}

	public long getFirstSeen() {
		return firstSeen;
	}

	public long getLastSeen() {
		return lastSeen;
	}

	public BigInteger getCurrentIP() {
		return currentIP;
	}

	/**
	 * firstSeen keeps the value set at construction.
	 */
	public void update(long lastSeen, BigInteger currentIP) {
		this.lastSeen = lastSeen;
		this.currentIP = currentIP;
	}
	
	@Override
	public String toString() {
		if (currentIP!=null) {
			return user +":"+CROSUtils.inet_btoa(this.currentIP)+":"+CROSUtils.getDateLong(firstSeen)+":"+CROSUtils.getDateLong(lastSeen)+" userName:"+stringArray[0]+" userDomain:"+stringArray[1];
		}
		return user +":No IP Recorded:"+CROSUtils.getDateLong(firstSeen)+":"+CROSUtils.getDateLong(lastSeen)+" userName:"+stringArray[0]+" userDomain:"+stringArray[1];
	}

	public boolean tooOld(long now) {
		// four hours
		if (now-lastSeen>14400000L) {
			return true;
		} else {
			return false;
		}
	}
}
