/*
 * Collects ARP, VLAN and MAC forwarding (CAM) data from a switch over SNMP table walks, and
 * records it on the CDevice and in buffered database tables. getCompleteCAM drives the CAM path.
 * It refreshes the device's VLAN list; then, for each usable VLAN, getIndexedCAM refreshes two
 * per-VLAN lookup maps cached on the device before getbridgeForwardingTable turns forwarding
 * entries into CCAM objects. The collected CCAMs are counted per interface and handed to the
 * device in one pass. getArp and getIPNetToMedia keep ARP history the same way: each sighting
 * either opens a row in the current time window's arps table or extends an open row's lastseen.
 */
package ros.snmpprobes;

import java.math.BigInteger;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Logger;
import org.snmp4j.smi.OID;
import org.snmp4j.util.TableEvent;

import ros.CCAM;
import ros.CCustomerData;
import ros.CDevice;
import ros.CMACAddress;
import ros.CROSUtils;
import ros.CSNMPUtils;
import ros.CVLAN;
import ros.MyVector;
import ros.ROS;

public class CiscoProbes extends CSNMPProbeBase {

	private static final Logger log=Logger.getLogger( "CiscoProbes" );

	/**
	 * Rebuilds a name from an OID by treating each sub-identifier from position 13 onward as one
	 * character. It stops at the first sub-identifier equal to 4, or four positions before the
	 * end. For an OID of 20 sub-identifiers at most positions 13 to 15 are read, so the name has
	 * at most three characters; an OID of 17 or fewer gives an empty string.
	 */
	public static String getInterfaceNameFromOID(CDevice thisDevice,OID oid)
	{
		StringBuilder sb = new StringBuilder();
	
		int i=13;
		while (i<(oid.size()-4)&&oid.get(i)!=4)
			sb.append((char)oid.get(i++));

		return sb.toString();
	}

	/**
	 * @param vlan -1 for local
	 */
	@Override
	public void getArp(CDevice thisDevice, final int vlan, final long now)
	{
		OID oids[]=null;
		
		// Without a VLAN the three ipNetToMedia columns are walked whole; otherwise the same
		// columns are walked in that VLAN's context.
		if (vlan==-1){
		oids = new OID[] {
			new OID(".1.3.6.1.2.1.3.1.1.1" ),
			new OID(".1.3.6.1.2.1.3.1.1.2" ),
			new OID(".1.3.6.1.2.1.3.1.1.3" )};	
		}
		else
		{
			oids = new OID[] {
					new OID(".1.3.6.1.2.1.3.1.1.1") ,
					new OID(".1.3.6.1.2.1.3.1.1.2") ,
					new OID(".1.3.6.1.2.1.3.1.1.3") ,
			};
		}
		
		// A VLAN of -1 walks without a context; any other VLAN number is passed as the context
		// string, e.g. 10 becomes "10".
		List list=(vlan==-1)?CSNMPUtils.getTable(thisDevice,oids):CSNMPUtils.getTable(thisDevice,oids,vlan+"");
		
		if (list!=null)
		{
			Iterator tableEventIter=list.iterator();
			// Rows are grouped into time windows keyed by getModTime. Under Postgres each window
			// has its own arps table, so a new window means a new table name.
			long thisArpTimewindow=CROSUtils.getModTime(now,ROS.ARPStoragePeriod);
			MyVector m=(MyVector)thisDevice.customerData.ros.databaseManager.getSavedTable("arps"+(ROS.isPostgres?"_0_"+thisArpTimewindow:""),null,false,24*60*60*1000).myvector;
			String ud[]=new String[2];
			int udhash=0;
			while (tableEventIter.hasNext())
			{
				TableEvent tableEvent=(TableEvent)tableEventIter.next();
				if (tableEvent!=null&&tableEvent.getColumns()!=null)
				{
					int index=tableEvent.getColumns()[0].getVariable().toInt();
					// Column 0 gives the interface index and column 1 the MAC. MAC text is
					// normalized before conversion, e.g. "00-1A-2B-3C-4D-5E" becomes
					// "00:1a:2b:3c:4d:5e".
					String macaddress= tableEvent.getColumns()[1].getVariable().toString().toLowerCase().replaceAll("-", ":").replaceAll(" ", ":");
					long macaslong=CROSUtils.macToLong(macaddress);
					// The address column's hashCode, wrapped in a BigInteger, is the IP key given
					// to addArp and written to the row.
					CMACAddress.CMACSeenEntry arp = thisDevice.addArp(index,macaslong,BigInteger.valueOf(tableEvent.getColumns()[2].getVariable().hashCode()), now);
					ud=thisDevice.customerData.getUserForIP(arp.ip);
					// The user for the IP is reduced to the sum of the two returned strings' hash
					// codes, so both must be non-null. A change in this sum is how a different
					// user on the same ARP entry is detected.
					udhash=ud[0].hashCode()+ud[1].hashCode();	
					// There are three cases. A never-seen entry opens a row. An entry first seen
					// in the current window with the same user only has lastseen updated. Anything
					// else, a rolled-over window or a changed user, opens a fresh row with
					// firstseen reset to now.
					if (arp.arpfirstseen==0)
					{
						arp.lastseenuserhash=udhash;
						arp.arpfirstseen=now;
						arp.arplastseen=now;
						// Rows are tab-separated in the order customer, device IP, address key,
						// MAC, both user fields, ifindex, firstseen, lastseen. When addLimited
						// refuses a row, the row is lost and only a system alert records it.
						if (!m.addLimited((thisDevice.customerData.customerid+"\t"+thisDevice.ip+"\t"+BigInteger.valueOf(tableEvent.getColumns()[2].getVariable().hashCode())+"\t"+macaslong+"\t"+ud[0]+"\t"+ud[1]+"\t"+index+"\t"+now+"\t"+now+"\n").getBytes()))
							ROS.customerData.systemAlert("Dropping rows on table arps"+(ROS.isPostgres?"_0_"+thisArpTimewindow:""));
	
						
					}
					else if ((CROSUtils.getModTime(arp.arpfirstseen,ROS.ARPStoragePeriod)==thisArpTimewindow)&&arp.lastseenuserhash==udhash)
					{
						arp.arplastseen=now;
						CCustomerData deviceCustomerData=thisDevice.customerData;
						// The update also matches on firstseen, so only the row opened at this
						// entry's current firstseen gets the new lastseen.
						deviceCustomerData.ros.databaseManager.preparedRunner.addPrepared("update arps"+(ROS.isPostgres?"_0_"+thisArpTimewindow:"")+" set lastseen=? where mac=? and device=? and ip=? and ifindex=? and firstseen=?",new Object[]{now,macaslong,arp.deviceip,arp.ip,arp.index,arp.arpfirstseen});
						
					}
					else
					{
						arp.arpfirstseen=now;
						arp.lastseenuserhash=udhash;
						if (!m.addLimited((thisDevice.customerData.customerid+"\t"+thisDevice.ip+"\t"+BigInteger.valueOf(tableEvent.getColumns()[2].getVariable().hashCode())+"\t"+macaslong+"\t"+ud[0]+"\t"+ud[1]+"\t"+index+"\t"+now+"\t"+now+"\n").getBytes()))
						{
							ROS.customerData.systemAlert("Dropping rows on table arps"+(ROS.isPostgres?"_0_"+thisArpTimewindow:""));
	
						}
					}
					// lastseen is set after every branch, so the in-memory entry reflects this
					// poll.
					arp.arplastseen=now;
				}
			}
			// The stat records the size of the device's whole ARP map, not just the rows walked in
			// this call.
			thisDevice.addStat("Arp Entries", thisDevice.arps.size());
			list.clear();

		}
		return;
	}

	@Override
public void getVLANs(CDevice thisDevice, long now) {

		// VLAN 0 named "local" is kept present; getCompleteCAM recognises that name and walks it
		// without a context (-1).
		if (!thisDevice.vlans.containsKey(0))
			thisDevice.vlans.put(new Integer(0),new CVLAN(0,0,0,"local",1,1,now));

		OID oids[]= new OID[]{CSNMPUtils.vtpVlanState,CSNMPUtils.vtpVlanName,CSNMPUtils.vtpVlanType,CSNMPUtils.vtpVlanIfIndex};
		
		List list = CSNMPUtils.getTable(thisDevice,oids);
		
		if (list!=null)
		{

			Iterator tableEventIter = list.iterator();

			while (tableEventIter.hasNext()) {
				TableEvent tableEvent = (TableEvent) tableEventIter.next();

				if (tableEvent == null) {
					if (log.isDebugEnabled()) {
					}
				} else {
					if (tableEvent.getIndex() != null) {
						// The row index must parse as a single integer; any other index throws
						// NumberFormatException out of this method.
						int vlanid = Integer
								.parseInt(tableEvent.getIndex().toString());
						
						// Missing columns fall back to defaults: state 1, type 1, and the VLAN id
						// itself for both the name and the ifindex.
						int state = 1;
						if (tableEvent.getColumns()[0] != null)
							state = tableEvent.getColumns()[0].getVariable()
									.toInt();

						String name;
						if (tableEvent.getColumns()[1] != null)
							name = tableEvent.getColumns()[1].getVariable()
									.toString();
						else
							name = vlanid + "";

						int type = 1;
						if (tableEvent.getColumns()[2] != null)
							type = tableEvent.getColumns()[2].getVariable()
									.toInt();

						int ifindex;

						if (tableEvent.getColumns()[3] != null)
							ifindex = tableEvent.getColumns()[3].getVariable()
									.toInt();
						else
							ifindex = vlanid;

						thisDevice.addVLAN(type, ifindex, vlanid, name, state, now);

					}
				}

			}
			// The count includes null rows and rows without an index.
			thisDevice.addStat("VLAN Entries", list.size());
			list.clear();
		}
		return;
	}

	@Override
	public void getCompleteCAM(CDevice thisDevice,long now)
	{
		long s=System.currentTimeMillis();
		int camcount=0;
	
		 // CCAMs from every VLAN are gathered here first, so the per-interface counts cover all
		 // VLANs before any CCAM is stored.
		 Vector CamsToAdd=new Vector();
		 
		 try {

		getVLANs(thisDevice,now);
		
		Enumeration e=thisDevice.vlans.elements();
		CVLAN vlan;
		String vlanName;
		while (e.hasMoreElements())
		{
			vlan=(CVLAN)e.nextElement();
			// Only VLANs of type 1 that report Ok() are walked.
			if (vlan.type!=1)
				continue;
			if (!vlan.Ok())
				continue;
			vlanName=vlan.name;
			if (vlanName.equals("local"))
				camcount+=getIndexedCAM(CamsToAdd,thisDevice,-1,now);
			else {

				camcount+=getIndexedCAM(CamsToAdd,thisDevice,vlan.vlanid,now);
			}
		}
		
		 // Every CCAM in the vector was counted, so the later lookup by its ifindex always finds
		 // an Integer.
		 HashMap intCamCount=getIntCamCount(CamsToAdd);
		
		
		thisDevice.addStat("CAM Entries",camcount);
		 Iterator it=CamsToAdd.iterator();
		 
			long thisTimewindow=CROSUtils.getModTime(now,ROS.CAMStoragePeriod);
			// Under Postgres the cams table is separate per customer and per time window.
			MyVector m=(MyVector)thisDevice.customerData.ros.databaseManager.getSavedTable("cams"+(ROS.isPostgres?"_"+thisDevice.customerData.customerid+"_"+thisTimewindow:""),null,false,24*60*60*1000).myvector;
		 CCAM thisCam;
		 while (it.hasNext())
		 {
			 thisCam=(CCAM) it.next();
			 // VLAN 10, ifindex 5 and MAC value 42 give the key "10:5:42". The last argument is
			 // how many collected CAMs share that ifindex.
			 thisDevice.addCAM(m,thisCam.vlanid+":"+thisCam.ifindex+":"+thisCam.mac, thisCam, now,thisTimewindow,((Integer)intCamCount.get(thisCam.ifindex)).intValue());
		 }
		 
		 CamsToAdd.clear();
		 thisDevice.clearOldCams(now-172800000);//2 days
		 } catch(Exception e)
		 {
				// Any exception, including one from a VLAN walk, ends the whole collection after
				// logging. CAMs gathered so far are not stored, and the CAM stat is skipped if it
				// had not yet been reached.
				log.warn("getCompleteCAM "+thisDevice,e.fillInStackTrace());
		 }
		
		return;
	}

	public int getIndexedCAM(Vector CamsToAdd,CDevice thisDevice,int vlan,long now)
	{
		// Both per-VLAN maps are cached on the device. A later walk is merged in with updateHash,
		// which overwrites matching keys but keeps keys the new walk lacks.
		if (!(thisDevice.bridgePortNumbers.containsKey(vlan)))
		{
				thisDevice.bridgePortNumbers.put(vlan, getBridgeToPortNumbers(thisDevice,vlan,now));
		}
		else
		{

			updateHash(thisDevice.bridgePortNumbers.get(vlan),getBridgeToPortNumbers(thisDevice,vlan,now));

		}
		
		if (!(thisDevice.bridgePortNumbersToIFIndex.containsKey(vlan)))
			thisDevice.bridgePortNumbersToIFIndex.put(vlan,getPortToIfIndex(thisDevice,vlan));
		else
		{
			
			updateHash(thisDevice.bridgePortNumbersToIFIndex.get(vlan),getPortToIfIndex(thisDevice,vlan));
		}

	// The forwarding walk runs only after both maps for this VLAN have been refreshed; its count
	// is added to the caller's total.
	return getbridgeForwardingTable(CamsToAdd,thisDevice,vlan,now);
	}

	
	/*
	 * Converts Cisco port numbers to snmp port numbers
	 */
public static ConcurrentHashMap getPortToIfIndex(CDevice thisDevice,int vlan)
{
	// Keys are the bridge port row indexes as strings and values are the ifIndex text from column
	// 0. A failed walk is logged, and whatever was collected before the failure is returned.
	ConcurrentHashMap hash=new ConcurrentHashMap();
	
	try {
		OID oids[]= new OID[1];
		
		oids[0]=CSNMPUtils.dot1dBasePortIfIndex; 
		
		List list = CSNMPUtils.getTable(thisDevice,oids,vlan+"");
		
	if (list!=null)
	{
		Iterator tableEventIter = list.iterator();

		while (tableEventIter.hasNext()) {
			TableEvent tableEvent = (TableEvent) tableEventIter.next();

			if (tableEvent != null) {

				if (tableEvent.getColumns() != null) {
					if (tableEvent.getColumns()[0] != null) {
						String name = tableEvent.getColumns()[0].getVariable().toString();
						hash.put(tableEvent.getIndex().toString(), name);

					}
				}
			}
		}
	}
	
	
	} catch (Exception e) {
		log.warn("done getPortToIfIndex "+thisDevice,e.fillInStackTrace());
		
	}	
	return hash;
}

/**
 * Walks the forwarding-table MAC column in the VLAN's context. It adds a CCAM for each entry whose
 * index resolves to an interface and whose MAC is non-zero, and returns how many were added.
 * Exceptions are logged and the count so far is returned.
 */
public int getbridgeForwardingTable(Vector CamsToAdd, CDevice thisDevice,int vlan,long now) {
	int ret=0;
	try {
	OID oids[]; // the only column is the mac address
	
	oids = new OID[1];

	oids[0] = CSNMPUtils.dot1dTpFdbAddress; 

	List list = CSNMPUtils.getTable(thisDevice,oids,vlan+"");
	
	if (list!=null)
	{
		Iterator tableEventIter = list.iterator();
		while (tableEventIter.hasNext()) {
			TableEvent tableEvent = (TableEvent) tableEventIter.next();

			if (tableEvent != null) {
				if (tableEvent.getColumns() != null) {
					if (tableEvent.getColumns()[0] != null) {
						if ((tableEvent.getColumns()[0].getVariable() != null)) {
							String macs = tableEvent.getColumns()[0].getVariable().toString();
							String eventIndex = tableEvent.getIndex().toString();
							// Entries for which getIfIndexFromCAM returns -1 are skipped.
							int ifIndex = thisDevice.getIfIndexFromCAM(vlan, eventIndex);
							if (ifIndex != -1) {
								long mac = CROSUtils.macToLong(macs.toLowerCase());
								if (mac != 0) {
									ret++;
									// The no-context walk (-1) is stored under VLAN 0, matching
									// the "local" VLAN entry.
									if (vlan==-1)
										CamsToAdd.add(new CCAM(mac, thisDevice, 0,ifIndex, now,now));
									else
										CamsToAdd.add(new CCAM(mac, thisDevice, vlan,ifIndex, now,now));
								}
							}
						}
					}
				}
			}

		}
		list.clear();
	}
	
	} catch (Exception e) {
	log.warn( e, e.fillInStackTrace());
	

}
	return ret;
}

/**
 * Copies every source entry into target, replacing values for existing keys; nothing is removed
 * from target. Keys must be Strings.
 */
public static void updateHash(ConcurrentHashMap target,ConcurrentHashMap source)
{
	Enumeration e=source.keys();
	String key;
	while (e.hasMoreElements())
	{
		key=(String)e.nextElement();
		target.put(key, source.get(key));
	}
}

/**
 * Maps each forwarding-table row index to its bridge port text. This method catches nothing, so a
 * failed walk propagates through getIndexedCAM to getCompleteCAM's handler.
 */
public static ConcurrentHashMap<String,String> getBridgeToPortNumbers(CDevice thisDevice,int vlan, long now)
{
	ConcurrentHashMap<String,String> hash=new ConcurrentHashMap<String,String>();
		OID oids[]= new OID[1];
		
		oids[0]=CSNMPUtils.dot1dTpFdbPort;
		
		List list = CSNMPUtils.getTable(thisDevice,oids,vlan+"");
		
	if (list!=null)
	{
		Iterator tableEventIter = list.iterator();

		while (tableEventIter.hasNext()) {
			TableEvent tableEvent = (TableEvent) tableEventIter.next();

			if (tableEvent != null) {

				if (tableEvent.getColumns() != null) {
					if (tableEvent.getColumns()[0] != null) {
						String name = tableEvent.getColumns()[0].getVariable().toString();
						hash.put(tableEvent.getIndex().toString(), name);

					}
				}
			}
		}
	}

	
	return hash;
}



/**
 * Keeps ARP history the same way as getArp. It walks without a VLAN context, skips rows whose MAC
 * is zero and only logs rows that have no columns.
 */
public static void getIPNetToMedia(CDevice thisDevice,long now)
{
	OID oids[]= new OID[]{CSNMPUtils.ipNetToMediaIndex,CSNMPUtils.ipNetToMediaPhysAddress,CSNMPUtils.ipNetToMediaNetAddress};
	
	List list = CSNMPUtils.getTable(thisDevice,oids);
	
	if (list!=null)
	{
		Iterator tableEventIter = list.iterator();
		long thisArpTimewindow=CROSUtils.getModTime(now,ROS.ARPStoragePeriod);
		MyVector m=(MyVector)thisDevice.customerData.ros.databaseManager.getSavedTable("arps"+(ROS.isPostgres?"_0_"+thisArpTimewindow:""),null,false,24*60*60*1000).myvector;
		while (tableEventIter.hasNext())
		{
			TableEvent tableEvent=(TableEvent)tableEventIter.next();
			
				if (tableEvent!=null)
				{
				
					
					if (tableEvent.getColumns()==null)
					{
						log.debug("getIPNetToMedia tableEvent.getColumns()==null getArp on:"+thisDevice);
					}
					else
					{
						int index=tableEvent.getColumns()[0].getVariable().toInt();
						String macaddress= tableEvent.getColumns()[1].getVariable().toString().toLowerCase().replaceAll("-", ":").replaceAll(" ", ":");
							long macaslong=CROSUtils.macToLong(macaddress);
							CROSUtils.inet_atob(tableEvent.getColumns()[2].getVariable().toString());
	
							
							// A MAC that macToLong reduces to 0 produces no ARP entry and no row.
							if (macaslong!=0)
							{
								CMACAddress.CMACSeenEntry arp = thisDevice.addArp(index,macaslong,BigInteger.valueOf(tableEvent.getColumns()[2].getVariable().hashCode()), now);
								String[] ud=thisDevice.customerData.getUserForIP(arp.ip);
								int udhash=ud[0].hashCode()+ud[1].hashCode();	
								if (arp.arpfirstseen==0)
								{
									arp.lastseenuserhash=udhash;
									arp.arpfirstseen=now;
									arp.arplastseen=now;
									if (!m.addLimited((thisDevice.customerData.customerid+"\t"+thisDevice.ip+"\t"+BigInteger.valueOf(tableEvent.getColumns()[2].getVariable().hashCode())+"\t"+macaslong+"\t"+ud[0]+"\t"+ud[1]+"\t"+index+"\t"+now+"\t"+now+"\n").getBytes()))
										ROS.customerData.systemAlert("Dropping rows on table arps"+(ROS.isPostgres?"_0_"+thisArpTimewindow:""));
								}
								else if ((CROSUtils.getModTime(arp.arpfirstseen,ROS.ARPStoragePeriod)==thisArpTimewindow)&&arp.lastseenuserhash==udhash)
								{
									arp.arplastseen=now;
									CCustomerData deviceCustomerData=thisDevice.customerData;
									deviceCustomerData.ros.databaseManager.preparedRunner.addPrepared("update arps"+(ROS.isPostgres?"_0_"+thisArpTimewindow:"")+" set lastseen=? where mac=? and device=? and ip=? and ifindex=? and firstseen=?",new Object[]{now,macaslong,arp.deviceip,arp.ip,arp.index,arp.arpfirstseen});
									
								}
								else
								{
									arp.arpfirstseen=now;
									arp.lastseenuserhash=udhash;
									if (!m.addLimited((thisDevice.customerData.customerid+"\t"+thisDevice.ip+"\t"+BigInteger.valueOf(tableEvent.getColumns()[2].getVariable().hashCode())+"\t"+macaslong+"\t"+ud[0]+"\t"+ud[1]+"\t"+index+"\t"+now+"\t"+now+"\n").getBytes()))
									{
										ROS.customerData.systemAlert("Dropping rows on table arps"+(ROS.isPostgres?"_0_"+thisArpTimewindow:""));
									}
								}
								arp.arplastseen=now;
							}
						}
				}
			
		}
		thisDevice.addStat("Arp Entries", thisDevice.arps.size());
		list.clear();
	}
}


/**
 * Counts CCAMs per ifindex; e.g. three CAMs on ifindex 5 and one on 7 give {5=3, 7=1}. An empty
 * vector gives an empty map.
 */
public static HashMap getIntCamCount(Vector CamsToAdd)
{
	HashMap ret=new HashMap();
	
	Iterator it=CamsToAdd.iterator();
	
	CCAM thisCam;
	
	while (it.hasNext())
	{
		thisCam=(CCAM)it.next();
		
		if (!ret.containsKey(thisCam.ifindex))
		{
			ret.put(thisCam.ifindex,1);
		}
		else
			ret.put(thisCam.ifindex,((Integer)ret.get(thisCam.ifindex)).intValue()+1);
	}
	return ret;
}



}
