/*
 * Default SNMP probe behaviour. Each interface counter method picks a column set and passes it to
 * getIfStats, which walks the table, turns octet counts into bits and hands one in/out pair per
 * interface to the device. getArp only logs a debug line, and getCompleteCAM and getVLANs do
 * nothing here, so subclasses override them for specific hardware.
 */
package ros.snmpprobes;

import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;
import org.snmp4j.smi.OID;
import org.snmp4j.util.TableEvent;

import ros.CCollectionEntry;
import ros.CDevice;
import ros.CSNMPUtils;

public class CSNMPProbeBase {
	private static final Logger log = Logger.getLogger("CSNMPProbeBase"); 

	
	
	public void getArp(CDevice thisDevice, int vlan, long now) {
		log.debug("getArp " + thisDevice + " vlan:" + vlan);
		
	}
	

	
	
	/**
	 * Expects oids in the order index column, in-column, out-column, and skips any row missing one
	 * of the three. One clock reading is taken before the walk and shared by every row; the now
	 * argument is not used for it. The dodiff, dopersecond and onlygreater flags go to
	 * updateIfStats unchanged.
	 */
	public void getIfStats(CDevice thisDevice,String type, long now, OID[] oids, boolean dodiff, boolean dopersecond, boolean onlygreater,CCollectionEntry thisc) {
		List list=CSNMPUtils.getTable(thisDevice,oids);
		long time=System.currentTimeMillis();
		if (list !=null) {
			for (Iterator tableEventIter = list.iterator(); tableEventIter.hasNext();) {
				TableEvent tableEvent= (TableEvent) tableEventIter.next();
				try {
					// A failure on one row is caught and logged below, so the remaining rows are
					// still processed.
					if (
						tableEvent!=null &&
						tableEvent.getColumns()!=null &&
						tableEvent.getColumns()[0] !=null &&
						tableEvent.getColumns()[1] !=null &&
						tableEvent.getColumns()[2] !=null
					) {
						
						int thisifIndex=tableEvent.getColumns()[0].getVariable().toInt();
						long in= tableEvent.getColumns()[1].getVariable().toLong();
						long out=tableEvent.getColumns()[2].getVariable().toLong();
						
						
						//octet counters are converted to bits
						if (oids[1].equals(CSNMPUtils.ifHCInOctets) || oids[1].equals(CSNMPUtils.ifInOctets)) {
							in=in*8;
							out=out*8;
						}
						
						thisDevice.updateIfStats(thisifIndex, type, dodiff, dopersecond, onlygreater, time, new long[]{in,out}, thisc);
	
					}
				} catch (Exception e) {
					log.warn(e,e.fillInStackTrace());
				}
			}
		}
	}

	public void getIfOctets(CDevice thisDevice, long now, CCollectionEntry thisc) {
		// Devices above SNMP version 1 read the HC counter columns, and version 1 devices read
		// ifInOctets and ifOutOctets.
		if (thisDevice.getSnmpVersion()>1) 	getIfStats(thisDevice,"ifOctets", now, new OID[]{CSNMPUtils.ifIndex,CSNMPUtils.ifHCInOctets,CSNMPUtils.ifHCOutOctets}, true,true,true,thisc);
		else 								getIfStats(thisDevice,"ifOctets", now, new OID[]{CSNMPUtils.ifIndex,CSNMPUtils.ifInOctets,CSNMPUtils.ifOutOctets}, true,true,true,thisc);
	}

	public void getIfPackets(CDevice thisDevice, long now, CCollectionEntry thisc) {
		if (thisDevice.getSnmpVersion()>1)	getIfStats(thisDevice,"ifUcastPkts", now, new OID[]{CSNMPUtils.ifIndex,CSNMPUtils.ifInUcastPkts,CSNMPUtils.ifOutUcastPkts}, true,true,true,thisc);
		else 						  		getIfStats(thisDevice,"ifUcastPkts", now, new OID[]{CSNMPUtils.ifIndex,CSNMPUtils.ifInUcastPkts,CSNMPUtils.ifOutUcastPkts}, true,true,true,thisc);
	}

	public void getIfErrors(CDevice thisDevice, long now, CCollectionEntry thisc) {
		// Errors are diffed but not turned into a per-second rate.
		if (thisDevice.getSnmpVersion()>1)	getIfStats(thisDevice,"ifErrors", now, new OID[]{CSNMPUtils.ifIndex,CSNMPUtils.ifInErrors,CSNMPUtils.ifOutErrors}, true,false,true,thisc);
		else 						  		getIfStats(thisDevice,"ifErrors", now, new OID[]{CSNMPUtils.ifIndex,CSNMPUtils.ifInErrors,CSNMPUtils.ifOutErrors}, true,false,true,thisc);
	}	


	public void getIfState(CDevice thisDevice, long now, CCollectionEntry thisc) {
		// Admin and oper status are states rather than counters, so no diff, rate or greater-only
		// filter is applied.
		if (thisDevice.getSnmpVersion()>1)	getIfStats(thisDevice,"ifState", now, new OID[]{CSNMPUtils.ifIndex,CSNMPUtils.ifAdminStatus,CSNMPUtils.ifOperStatus}, false,false,false,thisc);
		else 						  		getIfStats(thisDevice,"ifState", now, new OID[]{CSNMPUtils.ifIndex,CSNMPUtils.ifAdminStatus,CSNMPUtils.ifOperStatus}, false,false,false,thisc);
	}	
	
	
	public void getCompleteCAM(CDevice thisDevice, long now) {}
	
	public void getVLANs(CDevice thisDevice, long now) {}
	
	
}
