/*
 * Viptela probe that reads one table where everything except the MAC is carried in each column's
 * OID. Each entry is registered on the device and recorded as a row for an arps table. A row is
 * queued when an entry is first seen, when its storage window changes, or when its user lookup
 * changes. Otherwise only lastseen is updated through a prepared statement. VLANs are reduced to a
 * single local VLAN 0.
 */
package ros.snmpprobes;

import java.math.BigInteger;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;
import org.snmp4j.smi.OID;
import org.snmp4j.util.TableEvent;

import ros.CDevice;
import ros.CMACAddress;
import ros.CROSUtils;
import ros.CSNMPUtils;
import ros.CVLAN;
import ros.MyVector;
import ros.ROS;

public class CSNMP_Probe_viptela_1_3_6_1_4_1_41916_3_2_5 extends CiscoProbes {
	private static final Logger log = Logger.getLogger("CSNMP_Probe_viptela_1_3_6_1_4_1_41916_3_2_5"); 

	
	@Override
	public void getArp(CDevice thisDevice, int vlan, long now) {
		
		
		
		
		OID[] oids = {new OID(".1.3.6.1.4.1.41916.12.1.1.4")};
		
		List list = CSNMPUtils.getTable(thisDevice,oids);


		if (list !=null) {
			Iterator tableEventIter = list.iterator();

			long thisArpTimewindow=CROSUtils.getModTime(now,ROS.ARPStoragePeriod);

			MyVector m=thisDevice.customerData.ros.databaseManager.getSavedTable("arps"  + (ROS.isPostgres?"_0_" +thisArpTimewindow:""),null,false,86400000).myvector;


			String[] ud=new String[2];
			int udhash=0;
			
			
			while (tableEventIter.hasNext()) {
				TableEvent tableEvent= (TableEvent) tableEventIter.next();
				if (tableEvent!=null && tableEvent.getColumns()!=null) {
					
					OID t=tableEvent.getColumns()[0].getOid();
					
					String interfaceName=getInterfaceNameFromOID(thisDevice,t);
					int index=thisDevice.getInterfaceIndexByNames(interfaceName);
					
					// The vlan argument is overwritten with OID component 11 of each row.
					vlan=t.get(11);
					
					
					//ip address is the last 4 parts of the oid
					String ip=t.get(t.size()-4) +
							"." + 
							t.get(t.size()-3) +
							"." + 
							t.get(t.size()-2) +
							"." + 
							t.get(t.size()-1);
					
					
					// Dashes and spaces become colons before parsing, so 00-1A-2B-3C-4D-5E becomes
					// 00:1a:2b:3c:4d:5e.
					String macaddress=tableEvent.getColumns()[0].getVariable().toString().toLowerCase().replaceAll("-", ":").replaceAll(" ", ":");
					
					long macaslong=CROSUtils.macToLong(macaddress);
					
					CMACAddress.CMACSeenEntry arp=thisDevice.addArp(index, macaslong, CROSUtils.inet_atob(ip), now);
					
					ud=thisDevice.customerData.getUserForIP(arp.ip);
					// The two user strings are reduced to the sum of their hash codes, which is
					// compared against the stored value below.
					udhash=ud[0].hashCode()+ud[1].hashCode();
					
					thisDevice.addVLAN(1, index, 	vlan, 	"" + vlan, 	1, now);						
					
					// A zero first-seen time marks an entry not stored yet. Queued rows hold
					// customer, device ip, entry ip, MAC as a long, the two user strings and the
					// interface index, then now twice as first and last seen, tab separated and
					// ending in a newline.
					if (arp.arpfirstseen==0) {
						//new device, save start time
						arp.lastseenuserhash=udhash;
						arp.arpfirstseen=now;
						arp.arplastseen=now;
						
						//save to vector for database storage later
						if (!m.addLimited( 
								( 
										thisDevice.customerData.customerid 
										+ "\t" + thisDevice.ip 
										+ "\t" + arp.ip 
										+ "\t" + macaslong
										+ "\t" + ud[0]
										+ "\t" + ud[1]
										+ "\t" + index
										+ "\t" + now
										+ "\t" + now
										+ "\n")
										.getBytes())) {
							
							ROS.customerData.systemAlert("Dropping rows on table " + "arps" + (ROS.isPostgres?"_0_" +thisArpTimewindow:"") );
						}

						
						
					} else {
						// With the same window and the same user hash, only lastseen of the
						// existing row is updated, matched by its first-seen time. Otherwise a new
						// row starts with firstseen set to now.
						if (CROSUtils.getModTime(arp.arpfirstseen,ROS.ARPStoragePeriod)==thisArpTimewindow && arp.lastseenuserhash==udhash) {
							//still within window without user change
							arp.arplastseen=now;
							
							thisDevice.customerData.ros.databaseManager.preparedRunner.addPrepared("update arps"+ (ROS.isPostgres?"_0_" +thisArpTimewindow:"") +" set lastseen=? where mac=? and device=? and ip=? and ifindex=? and firstseen=?", 
									new Object[]{now,macaslong,arp.deviceip,arp.ip,arp.index,arp.arpfirstseen});
						} else {
							//new window or user changed, save a new row
							
							arp.arpfirstseen=now;
							arp.lastseenuserhash=udhash;
							if (!m.addLimited( 
									( 
											thisDevice.customerData.customerid 
											+ "\t" + thisDevice.ip 
											+ "\t" + arp.ip 
											+ "\t" + macaslong
											+ "\t" + ud[0]
											+ "\t" + ud[1]
											+ "\t" + index
											+ "\t" + now
											+ "\t" + now
											+ "\n")
											.getBytes())) {
								ROS.customerData.systemAlert("Dropping rows on table " + "arps" + (ROS.isPostgres?"_0_" +thisArpTimewindow:"") );
							}
						
						}
					}
					
					
					// Last seen is refreshed for every processed row, whichever branch ran.
					arp.arplastseen=now;
				}
			}
			// The stat is the size of the device's whole ARP map, not the number of rows in this
			// poll.
			thisDevice.addStat("Arp Entries",thisDevice.arps.size());
			list.clear();
		
		}
	}
	

	
	
	@Override
	public void getVLANs(CDevice thisDevice, long now) {
		
		if (!thisDevice.vlans.containsKey(0)) {
			// Added only when missing, so repeated polls keep the first creation time.
			thisDevice.vlans.put(0, new CVLAN(0,0,0,"local",1,1,now));
		}
	}	
	
	
}
