/*
 * Builds CAM entries for a NetGear switch from a single forwarding-table column. Each row gives
 * the port's ifIndex from its value and the VLAN and MAC from its row index. All rows are
 * collected first and then counted per interface. They are then stored through addCAM into a saved
 * table chosen by storage window, after which old CAM entries on the device are cleared.
 */
package ros.snmpprobes;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Logger;
import org.snmp4j.smi.OID;
import org.snmp4j.util.TableEvent;

import ros.CCAM;
import ros.CDevice;
import ros.CROSUtils;
import ros.CSNMPUtils;
import ros.MyVector;
import ros.ROS;

public class CSNMP_Probe_NetGear_M4100_1_3_6_1_4_1_4526_100_11_16 extends CiscoProbes {
	private static final Logger log = Logger.getLogger("CSNMP_Probe_NetGear_M4100_1_3_6_1_4_1_4526_100_11_16"); 

	
	@Override
	public void getCompleteCAM(CDevice thisDevice, long now) {
		Map<Integer,Integer> intCamCount=new ConcurrentHashMap<Integer,Integer>();
		
		OID[] oids = {CSNMPUtils.dot1qTpFdbPort};			//ifindex
		
		Vector<CCAM> CamsToAdd=new Vector<CCAM>(); 


		// The window is computed once, so every entry from this poll goes to the same table; under
		// Postgres, customer 7 with window 1000 gives the table name cams_7_1000.
		long thisTimewindow=CROSUtils.getModTime(now,ROS.CAMStoragePeriod);
		
		MyVector m=thisDevice.customerData.ros.databaseManager.getSavedTable(
				"cams" + (ROS.isPostgres?"_" + thisDevice.customerData.customerid + "_" +thisTimewindow:""),
				null,false,86400000).myvector;		
		
		List list = CSNMPUtils.getTable(thisDevice,oids);
		
		if (list !=null) {
			for (java.util.Iterator tableEventIter = list.iterator(); tableEventIter.hasNext();) {
				TableEvent tableEvent= (TableEvent) tableEventIter.next();
				if (tableEvent!=null && tableEvent.getColumns()!=null && tableEvent.getColumns()[0]!=null) {
					int ifIndex=tableEvent.getColumns()[0].getVariable().toInt();
					// The MAC is decoded from the row index starting at position 1, while position
					// 0 of the index is used as the VLAN id. A result of 0 is logged below and the
					// row is dropped.
					long mac= CSNMPUtils.IndexToMAC( tableEvent.getIndex(),1);	
					if (mac != 0) {
						CCAM thisCam=new CCAM(mac,thisDevice,	tableEvent.getIndex().get(0),	ifIndex,now,now);
						CamsToAdd.add(thisCam);						
						

					} else {
						log.warn("mac=0 ifindex:" + ifIndex + " " + tableEvent.getIndex().toString() + " " + mac);
					}
				}
			}
			
			// Counts need the whole batch, so they are taken only after the loop and then looked
			// up per entry by ifindex.
			intCamCount=getIntCamCount(CamsToAdd);
			
			//add vector to cams and database
			for (Iterator<CCAM> it = CamsToAdd.iterator() ; it.hasNext() ; ) {
				final CCAM thisCam=it.next();
				// The key is vlan:ifindex:mac, for example 10:5:1234.
				thisDevice.addCAM(m,thisCam.vlanid+":"+thisCam.ifindex+":"+thisCam.mac , thisCam, now,thisTimewindow,intCamCount.get(thisCam.ifindex));
			}
			
			CamsToAdd.clear();

			thisDevice.clearOldCams(now-172800000L);

		}
	}				
						
	
	@Override
	public void getVLANs(CDevice thisDevice, long now) {
		
	}
	
}
