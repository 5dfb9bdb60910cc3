/*
 * Holds one VLAN seen on a device, with its interface index, name, state, type and last-seen time,
 * refreshed by update and rendered as text or JSON.
 */
package ros;

import org.json.JSONObject;

public class CVLAN {
	public int type;
	public int getType() {
		return type;
	}



	public long getLastSeen() {
		return lastSeen;
	}

	public int vlan;
	public int vlanid;
	public int ifindex;
	public String name;
	public int state;
	public long lastSeen;
	
	public CVLAN(int vlan, int vlanid, int ifindex, String name, int state,int type, long now) {
		super();
		this.type = type;
		this.vlan = vlan;
		this.vlanid = vlanid;
		this.ifindex = ifindex;
		this.name = name;
		this.state = state;
		this.lastSeen = now;
	}
	
	public int getVlan() {
		return vlan;
	}

	public int getVlanid() {
		return vlanid;
	}

	public int getIfindex() {
		return ifindex;
	}

	public String getName() {
		return name;
	}

	public int getState() {
		return state;
	}

	/**
	 * Only vlan and vlanid keep the values set at construction; every other field is overwritten.
	 */
	void update(int ifindex, String name, int state,int type, long now) {
		this.type = type;
		this.ifindex = ifindex;
		this.name = name;
		this.state = state;
		this.lastSeen = now;
	}
	
	/**
	 * Only state 1 counts as Ok.
	 */
	public boolean Ok() {
		if (state==1) {
			return true;
		} else {
			return false;
		}
	}

	@Override
	public String toString() {
		return "vlanid:"+vlanid+" name:"+name+" lastSeen:"+this.lastSeen+" type:"+type+" ifindex:"+ifindex;
	}

	/**
	 * The type field goes under vlanType because the type key holds the record kind, vlan.
	 */
	JSONObject toJSON() {
		JSONObject jso = new JSONObject();
		jso.put("type", "vlan");
		jso.put("vlanid",vlanid);
		jso.put("name",name);
		jso.put("lastSeen",lastSeen);
		jso.put("vlanType", type);
		jso.put("ifindex",ifindex);
		return jso;
	}

	/**
	 * For example vlanid 20 and name guest give 20 (guest).
	 */
	String getDisplayName() {
		return vlanid+" ("+name+")";
	}
}
