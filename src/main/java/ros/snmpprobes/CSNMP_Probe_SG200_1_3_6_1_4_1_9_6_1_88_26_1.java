/*
 * Cisco SG200 probe. VLAN names come from a static VLAN table, and a bridge-port to VLAN map comes
 * from the index of ciscoSB200VlanTable. The forwarding table is read for a given VLAN to produce
 * CAM entries tagged from that map. getCompleteCAM refreshes VLANs, gathers entries through the
 * inherited indexed walk, and writes them with per-interface counts into a window-named saved
 * table before old entries are cleared.
 */
package ros.snmpprobes;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import org.apache.log4j.Logger;
import org.snmp4j.smi.OID;
import org.snmp4j.util.TableEvent;

import ros.CCAM;
import ros.CDevice;
import ros.CROSUtils;
import ros.CSNMPUtils;
import ros.MyVector;
import ros.ROS;

public class CSNMP_Probe_SG200_1_3_6_1_4_1_9_6_1_88_26_1 extends CiscoProbes {
	private static final Logger log = Logger.getLogger("SG200_1_3_6_1_4_1_9_6_1_88_26_1"); 



	
	/**
	 * Keys are the bridge-port part of each row index as a string, and values are the VLAN at
	 * index position 0; for index 10.3 the map gets "3" mapped to 10. An exception stops the walk
	 * and returns the entries gathered so far, and a null table gives an empty map.
	 */
	public static  HashMap<String,Integer> getbridgeToVlan(CDevice thisDevice, long now) {
		HashMap<String,Integer> bridgeToVlan=new HashMap<String,Integer>();
		
		try {
			
			OID[] oids = {CSNMPUtils.ciscoSB200VlanTable};
			
			List list=CSNMPUtils.getTable(thisDevice,oids);
			
			if (list !=null) {
				for (Iterator tableEventIter = list.iterator(); tableEventIter.hasNext();) {
				
					
					TableEvent tableEvent= (TableEvent) tableEventIter.next();
					
					if (
							tableEvent!=null &&
							tableEvent.getColumns()!=null &&
							tableEvent.getColumns()[0] !=null &&
							tableEvent.getColumns()[0].getVariable()!=null
							) {

						//index is vlan followed by the bridge port
						OID bridgeport=new OID(tableEvent.getIndex().getValue(),1,tableEvent.getIndex().size()-1);
						bridgeToVlan.put(bridgeport.toString(), tableEvent.getIndex().get(0));
						
	
	
					}
				}	
				list.clear();
			}
		} catch (Exception e) {
			log.warn(e,e.fillInStackTrace());
		}
		return bridgeToVlan;
	}

		
	
	@Override
	public void getCompleteCAM(CDevice thisDevice, long now) {
		
		int camcount=0;
		
		Vector<CCAM> CamsToAdd=new Vector<CCAM>(); 

		try {
		
			getVLANs(thisDevice,now);
			
			// -1 is passed as the VLAN, and whatever count the walk returns is recorded as the CAM
			// Entries stat below.
			camcount+=getIndexedCAM(CamsToAdd,thisDevice,-1,now);
			
			HashMap<Integer,Integer> intCamCount=getIntCamCount(CamsToAdd);
			
			thisDevice.addStat("CAM Entries",camcount);
			
			//add vector to cams and database
			Iterator<CCAM> it = CamsToAdd.iterator();
			
			//update storage
			long thisTimewindow=CROSUtils.getModTime(now,ROS.CAMStoragePeriod);
			
			MyVector m=thisDevice.customerData.ros.databaseManager.getSavedTable("cams"  + (ROS.isPostgres?"_" + thisDevice.customerData.customerid  + "_" +thisTimewindow:""),null,false,86400000).myvector;
			
			while (it.hasNext() ) {
				CCAM thisCam=it.next();
				thisDevice.addCAM(m,thisCam.vlanid+":"+thisCam.ifindex+":"+thisCam.mac , thisCam, now,thisTimewindow,intCamCount.get(thisCam.ifindex));
			}
			
			CamsToAdd.clear();
			
			thisDevice.clearOldCams(now-172800000L);

		
		} catch (Exception e) {
    		// Any failure, including one in getVLANs, aborts the store and is logged together with
    		// the device.
    		log.warn ("getCompleteCAM "+ thisDevice,e.fillInStackTrace());
		}
	}					
	
	
	@Override
	public int getbridgeForwardingTable(Vector CamsToAdd, CDevice thisDevice, int vlan, long now) {
    	int ret=0;
    	try {
    		//make hash of bridge port to vlan
        	HashMap<String, Integer> bridgeToVlan=getbridgeToVlan(thisDevice,now);
        	

        	

        	//mac & ifindex index
        	OID[] oids = {CSNMPUtils.dot1dTpFdbAddress};
    	
        	List list = CSNMPUtils.getTable(thisDevice,oids,vlan+"");
        	
        	if (list !=null) {
        		for (Iterator tableEventIter = list.iterator(); tableEventIter.hasNext();) {
        		
        			TableEvent tableEvent= (TableEvent) tableEventIter.next();
        			
        			if (
        					tableEvent!=null &&
        					tableEvent.getColumns()!=null &&
        					tableEvent.getColumns()[0] !=null &&
        					tableEvent.getColumns()[0].getVariable()!=null
        			) {
        				
	        			String macs=tableEvent.getColumns()[0].getVariable().toString().toLowerCase();
	        			
	        			String eventIndex=tableEvent.getIndex().toString();
	        			int ifIndex=thisDevice.getIfIndexFromCAM(vlan, eventIndex);
	        			
	        			
	        			if (ifIndex!=-1) {				//only if in ifindex list
        			
		        			long mac = CROSUtils.macToLong(macs);
							if (mac != 0) {
		        				ret++;
		        				// The VLAN is looked up by the row index string in the bridge-port
		        				// map, and an entry with no match gets -2.
		        				CamsToAdd.add(new CCAM( mac,	thisDevice,	bridgeToVlan.getOrDefault(tableEvent.getIndex().toString(),-2),	ifIndex,	now,	now));
		    				}
	        			}
        			}
        		}	
        		list.clear();
        	}
        	
    	} catch (Exception e) {
    		// An exception ends the walk, but entries already added stay in CamsToAdd and ret
    		// still counts them.
    		log.warn (e,e.fillInStackTrace());
    	}
    
    	return ret;
	}

	
	
	@Override
	public void getVLANs(CDevice thisDevice, long now) {
		OID[] oids =new OID[]{CSNMPUtils.rldot1qVlanStaticName};
		
		List list = CSNMPUtils.getTable(thisDevice,oids);
		
		if (list !=null) {
			try {
				for (Iterator tableEventIter = list.iterator(); tableEventIter.hasNext();) {
					TableEvent tableEvent= (TableEvent) tableEventIter.next();

					if (tableEvent!=null) {
						if (tableEvent.getIndex()!=null) {
							// A non-numeric index throws here, and the catch below ends the loop,
							// skipping the remaining rows.
							int vlanid=Integer.parseInt(tableEvent.getIndex().toString());
							log.debug("getVLANs   tableEvent.getIndex().toString()"+ vlanid +  "=" + tableEvent.getColumns()[0].getVariable().toString());
	
							
							// vlanid is passed both as the index and as the VLAN id, and the
							// column value becomes the name.
							thisDevice.addVLAN(1,  vlanid,  vlanid,  tableEvent.getColumns()[0].getVariable().toString(),  1,  now);
						}
					} else {
						if (log.isDebugEnabled())  log.debug ("getVLANs tableEvent null" + thisDevice);
					}
				}
			} catch (Exception e) {
				log.warn(e,e.fillInStackTrace());
			}
			
			// Counts every returned row, including the ones skipped as null.
			thisDevice.addStat("VLAN Entries",list.size());

			list.clear();
		}
	}	
	
}
