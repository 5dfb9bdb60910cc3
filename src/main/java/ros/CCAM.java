/*
 * Records where a MAC address, held as a long, was seen: the device, VLAN and interface index,
 * with first and last seen times.
 */
package ros;

public class CCAM {
    public long mac;

    public long getMac() {
        return mac;
    }
    public CDevice device;
    public CDevice getDevice() {
        return device;
    }
    public int vlanid;

    public int getVlanid() {
        return vlanid;
    }
    public int ifindex;

    public int getIfindex() {
        return ifindex;
    }
    public long lastSeen;
    public long firstSeen;
    public long getLastSeen() {
        return lastSeen;
    }
    @Override
    public String toString(){
          // Prints the MAC via CROSUtils.longToMac, then the VLAN, interface, last seen time and
          // the device's own text.
          return CROSUtils.longToMac(mac)+" "+vlanid+" "+ifindex+" "+ lastSeen+" "+device;
    }
    public CCAM(long mac,CDevice device,int vlanid,int ifindex,long firstSeen,long lastSeen)
    {
		 this.firstSeen=	firstSeen;
          this.mac = mac;
          this.device = device;
                this.vlanid = vlanid;
                this.ifindex=ifindex;
          this.lastSeen = lastSeen;
    }
    /**
     * Moves the entry to a new device, VLAN and interface while keeping firstSeen, so the first
     * sighting time survives moves.
     */
    public void update(CDevice device,int vlanid,int ifindex,long lastSeen)
    {
          this.device = device;
                this.vlanid = vlanid;
                this.ifindex=ifindex;
          this.lastSeen = lastSeen;
    }
	/**
	 * Refreshes only lastSeen and leaves the device, VLAN and interface unchanged.
	 */
	void touch(long now) {
          this.lastSeen=now;
     }

}
