/*
 * Polls one device over SNMP for its CDP cache and its LLDP remote table and turns each usable row
 * into a neighbour entry handed to device.addLLDP. When addLLDP returns false, a "New Neighbour"
 * trigger is raised and a tab-separated event row with type -130 is appended to the saved events
 * table. After a successful CDP read, CDP entries on the device that are too old raise "Lost
 * Neighbour" with type -131 and are removed. getLLDP runs the CDP pass before the LLDP pass. LLDP
 * rows may take their IPv4 address from the management-address table, which getSubIFIps reads
 * first into a map.
 */
package ros;

import java.math.BigInteger;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.json.JSONObject;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;
import org.snmp4j.util.TableEvent;

public class CLLDPManager {

	private static final Logger log=Logger.getLogger("CLLDPManager");

	/**
	 * Owner used only to reach databaseManager when event rows are saved.
	 */
	ROS ros;

	public CLLDPManager(ROS ros){
		this.ros=ros;
	}


	/**
	 * The boolean results of both passes are discarded, so a failed SNMP read is not reported to
	 * the caller.
	 */
	public void getLLDP( CDevice device){
		doCDP(device);
		doLLDP(device);
	}


	public static String hexStringToIP(String hex) {
		String data[]=hex.split(":");
		String ret="";
		switch (data.length){
		case 4:
			ret+=Integer.parseInt(data[0],16);
			ret+=".";
			ret+=Integer.parseInt(data[1],16);
			ret+=".";
			ret+=Integer.parseInt(data[2],16);
			ret+=".";
			ret+=Integer.parseInt(data[3],16);
			break;
		case 5:
			ret+=Integer.parseInt(data[1],16);
			ret+=".";
			ret+=Integer.parseInt(data[2],16);
			ret+=".";
			ret+=Integer.parseInt(data[3],16);
			ret+=".";
			ret+=Integer.parseInt(data[4],16);
			break;
		default:
			return hex;
		}
		return ret;
	}
	/**
	 * Columns are read in the order address type, address, device ID, port, platform, and the
	 * numeric indexes below depend on that order. Returns true once any row carries an address
	 * type.
	 */
	private boolean doCDP(CDevice device){
		boolean isok=false;
		OID cols[]=new OID[]{CSNMPUtils.cdpCacheAddressType,CSNMPUtils.cdpCacheAddress,CSNMPUtils.cdpCacheDeviceId,CSNMPUtils.cdpCacheDevicePort,CSNMPUtils.cdpCachePlatform};
		List<TableEvent> list=CSNMPUtils.getTable(device, cols);
		long now=System.currentTimeMillis();
		if (list!=null){
			for (Iterator<TableEvent> tableEventIter = list.iterator(); tableEventIter.hasNext();){
				TableEvent tableEvent = tableEventIter.next();
				if (tableEvent==null || tableEvent.getColumns()==null){
					continue;
				}
				if (tableEvent.getColumns()[0]!=null){
					
				}else{
					log.warn("doCDP failed:"+device.getIP());
					continue;
				}
				isok=true;
				// Only rows whose address type is 1 are converted. Every other column of the row
				// must also be present, or the row is silently ignored.
				if (tableEvent.getColumns()[0].getVariable().toInt()==1){
					if ( (tableEvent.getColumns()[1]!=null) && (tableEvent.getColumns()[2]!=null) &&
							(tableEvent.getColumns()[3]!=null ) && (tableEvent.getColumns()[4]!=null)){
						// The address bytes go to colon hex, then through hexStringToIP to dotted
						// text, then to a BigInteger; bytes c0 a8 01 01 end up as 192.168.1.1.
						BigInteger ip=CROSUtils.inet_atob(hexStringToIP(((OctetString)tableEvent.getColumns()[1].getVariable()).toHexString(':')));
						// Element 14 of the address-type column's OID is used as the local
						// interface index. Line breaks in the platform text become three spaces so
						// the event row stays on one line.
						CCDPIPEntry entry=new CCDPIPEntry(now,ip,
								device.getInterfaceNameDisplay( tableEvent.getColumns()[0].getOid().get(14),false),//localint
								tableEvent.getColumns()[2].getVariable().toString(),//cdpCacheDeviceId
								tableEvent.getColumns()[3].getVariable().toString(),//cdpCacheDevicePort
								tableEvent.getColumns()[4].getVariable().toString().replaceAll("\\R","   ").trim()//cdpCachePlatform
								);
					
				if (!device.addLLDP(entry)){
							JSONObject fd=new JSONObject()
							.put("time", now)
							.put("timeH", CROSUtils.getDate(now))
							.put("peerAddress",entry.getPeerAddress())
							.put("deviceAddress", CROSUtils.inet_btoa(device.getIp()))
							.put("peerName", entry.getPeerName())
							.put("localInterface", entry.getLocalinterface())
							.put("remoteInterface", entry.getRemoteinterface())
							.put("peerPlatform", entry.getPlatform());
					ROS.customerData.eventRunnerManager.addTrigger( now, ROS.triggertypesByName.get("New Neighbour"), fd);
							// On Postgres the table name gets a suffix of now rounded down to a
							// multiple of eventsWindow; with a window of 86400000 and now 90000000
							// the table is "events_86400000".
							addLLDPEvent("events"+(ROS.isPostgres ? "_"+(now-(now%ROS.eventsWindow)) : "")+
									" (customerid,device,firstseen,eventtype,eventsrctype,eventsrc,message,datatype,data,datasource,category,confidence,severity,target)",
									null, false, ROS.eventsWindow, 
									"0\t"+device.ip+"\t"+now+"\t"+(-130)+"\t"+12+"\t"+entry.getPeerAddress()+"\t"+"New LLDP Neighbour "+entry.getPeerAddress()+"("+entry.getPeerName()+") on "+CROSUtils.inet_btoa(device.getIp())+"\t"+"1\t" + fd,"\tLLDP\tLLDP Neighbour\t100\t10\t" + entry.getPeerAddress()+"\n");							
						}
					}
				}
				
			}
			// Aging only runs when the table read returned a list, so a device that stops
			// answering keeps its CDP neighbours. Only typeCCDP entries are checked here.
			for (Iterator<Map.Entry<String,CLLDPEntryBase>> it = device.lldpEntries.entrySet().iterator(); it.hasNext();) {
				Map.Entry<String,CLLDPEntryBase> e = it.next();
				CLLDPEntryBase entry = e.getValue();
				if (entry.type==CLLDPEntryBase.typeCCDP){
					if (entry.tooOld(now)){
						JSONObject fd=new JSONObject()
								.put("time", now)
								.put("timeH", CROSUtils.getDate(now))
								.put("peerAddress",entry.getPeerAddress())
								.put("deviceAddress", CROSUtils.inet_btoa(device.getIp()))
								.put("peerName", entry.getPeerName())
								.put("localInterface", entry.getLocalinterface())
								.put("remoteInterface", entry.getRemoteinterface())
								.put("peerPlatform", entry.getPlatform());
						ROS.customerData.eventRunnerManager.addTrigger( now, ROS.triggertypesByName.get("Lost Neighbour"), fd);
						
						addLLDPEvent("events"+(ROS.isPostgres ? "_"+(now-(now%ROS.eventsWindow)) : "")+
								"(customerid,device,firstseen,eventtype,eventsrctype,eventsrc,message,datatype,data,datasource,category,confidence,severity,target)",
								null, false, ROS.eventsWindow, 
								"0\t"+device.ip+"\t"+now+"\t"+(-131)+"\t"+12+"\t"+entry.getPeerAddress()+"\t"+"Lost LLDP Neighbour "+entry.getPeerAddress()+"("+entry.getPeerName()+") on "+CROSUtils.inet_btoa(device.getIp())+"\t"+"1\t" + fd, "\tLLDP\tLLDP Neighbour\t100\t10\t"+entry.getPeerAddress()+"\n" );
								// Removing through the iterator keeps the entry-set iteration
								// valid while the map is modified.
								it.remove();
						
						}

				}
				
			}
		}
		return isok;
	}

	/**
	 * Reads the LLDP remote table. Chassis subtype 4 is handled as a MAC; every other subtype goes
	 * through addLLDPByIP using the management address if one was found, else the chassis ID bytes.
	 */
	private boolean doLLDP( CDevice device){
		boolean isok=false;
		long now=System.currentTimeMillis();
		OID cols[]=new OID[]{CSNMPUtils.lldpRemChassisIdSubtype,CSNMPUtils.lldpRemChassisId,CSNMPUtils.lldpRemPortId,
				CSNMPUtils.lldpRemPortDesc,CSNMPUtils.lldpRemSysName,CSNMPUtils.lldpRemSysDesc,CSNMPUtils.lldpRemSysCapEnabled};
		List<TableEvent> list=CSNMPUtils.getTable(device, cols);
		if (list!=null){
			// Management addresses are fetched once per poll, keyed by "localPort.remIndex",
			// matching index elements 1 and 2 of each remote-table row.
			HashMap<String,String> subInterfaceIPs=getSubIFIps(device);
			for (Iterator<TableEvent> tableEventIter = list.iterator(); tableEventIter.hasNext();){
				TableEvent tableEvent = tableEventIter.next();
				if (tableEvent==null || tableEvent.getColumns()==null || tableEvent.getColumns()[0]==null){
					continue;
				}
				isok=true;
				for (int i=0;i<tableEvent.getColumns().length;i++) {
					if (tableEvent.getColumns()[i]==null) {
						log.debug("doLLDP tableEvent.getColumns()["+i+"]==null  for doLLDP:"+device.getIP());
					}
				}
				if ((tableEvent.getColumns()!=null)){
					// Rows lacking the chassis ID are skipped with a warning, even though the
					// subtype was present.
					if ((tableEvent.getColumns()[0]!=null) && (tableEvent.getColumns()[1]!=null)){}
					else{
						log.warn("doLLDP failed:"+device.getIP());
						continue;
					}
				}

				
				int lldpRemChassisIdSubtype=tableEvent.getColumns()[0].getVariable().toInt();
				String remoteAddress=null;
				// Subtype 4 parses the chassis ID as a MAC, and an all-zero result counts as no
				// address. Subtype 5 keeps no address here and falls through to the chassis bytes
				// later. Any other subtype needs both a system name and a management address for
				// its index.
				if (lldpRemChassisIdSubtype==4) {
					if (tableEvent.getColumns()[1]!=null && !tableEvent.getColumns()[1].getVariable().toString().equals("")) {
						String newmac=tableEvent.getColumns()[1].getVariable().toString().replaceAll("\"", "").replaceAll(" ",":");
						long mac=CROSUtils.macToLong(newmac);
						if (mac!=0) {
							
							remoteAddress=CROSUtils.longToMac(mac);
						}
					}
				}else
				if (lldpRemChassisIdSubtype==5) {

				}else
				if (tableEvent.getColumns()[4]!=null && subInterfaceIPs.containsKey(tableEvent.getIndex().get(1)+"."+tableEvent.getIndex().get(2))) {
					remoteAddress=subInterfaceIPs.get(tableEvent.getIndex().get(1)+"."+tableEvent.getIndex().get(2));
				}
				// Rows of a subtype other than 4 or 5 that found no management address are dropped
				// here.
				if (lldpRemChassisIdSubtype==5 || lldpRemChassisIdSubtype==4 || remoteAddress!=null) {
				//do nothing
				}else {
					log.warn("doLLDP Cant add lldp neighbour, no ip address was supplied for lldpRemChassisIdSubtype:"+lldpRemChassisIdSubtype);
					continue;
				}

				String lldpRemPortDesc="";
				byte capabilities=0;
				if (tableEvent.getColumns()[3]!=null){
					lldpRemPortDesc=tableEvent.getColumns()[3].getVariable().toString().replaceAll("\"","");
				}
				String name="";
				String platform="";

				if (tableEvent.getColumns()[4]!=null){
					name=tableEvent.getColumns()[4].getVariable().toString().replaceAll("\"","");
				}
				if (tableEvent.getColumns()[6]!=null){
					// Only the first byte of the enabled-capabilities value is kept.
					OctetString cap=new OctetString(tableEvent.getColumns()[6].getVariable().toString());
					capabilities=cap.get(0);
				}			
				if (tableEvent.getColumns()[5]!=null){
					platform=tableEvent.getColumns()[5].getVariable().toString().replaceAll("\"","").replaceAll("\\R","   ").trim();
				}
				// When the system name is empty, the system description stands in as the neighbour
				// name.
				if (name.length()==0 && platform.length()>0) name=platform;

				boolean caps[]=new boolean[8];
				// caps is filled in reverse: checkBitSet for i=0 lands in caps[7] and for i=7 in
				// caps[0].
				for (int i=0;i<8;i++){
					caps[7-i]=CROSUtils.checkBitSet(capabilities, i);
				}	
				
				if (lldpRemChassisIdSubtype==4){
					addLLDPByMAC(remoteAddress, device, name, platform,lldpRemPortDesc, tableEvent.getColumns()[0].getOid(), caps, now);	
				}else{
					// Without a management address, the raw chassis ID bytes are passed as colon
					// hex, for addLLDPByIP to convert.
					addLLDPByIP(remoteAddress!=null ? remoteAddress : ((OctetString)tableEvent.getColumns()[1].getVariable()).toHexString(':'), device,name,platform,lldpRemPortDesc,tableEvent.getColumns()[0].getOid(), caps, now);
				}
			}

		}
		return isok;
	}

		
	/**
	 * Builds a map from "localPort.remIndex" to an IPv4 string, read entirely from the column OID
	 * rather than from the cell value.
	 */
	private static HashMap<String,String> getSubIFIps(CDevice device) 
	{
		// the remote index and the management address are encoded in the column OID, so read the table manually
		HashMap<String,String> h=new HashMap<String,String>();
		OID cols[]=new OID[]{CSNMPUtils.lldpRemManAddrIfSubtype};
		List<TableEvent> list=CSNMPUtils.getTable(device, cols);
		if (list!=null){
			for (Iterator<TableEvent> tableEventIter = list.iterator(); tableEventIter.hasNext();){
				TableEvent tableEvent = tableEventIter.next();
				if (tableEvent==null || tableEvent.getColumns()==null || tableEvent.getColumns()[0]==null){
					continue;
				}
				OID t=tableEvent.getColumns()[0].getOid();
				if (t.get(t.size()-6)==1 && t.get(t.size()-5)==4){//  len==4
					OID devindex=new OID(new int[]{ t.get(t.size()-8),  t.get(t.size()-7)}) ;
					String ip= t.get(t.size()-4)+"."+t.get(t.size()-3)+"."+t.get(t.size()-2)+"."+ t.get(t.size()-1);
					h.put( devindex.toString() , ip );
				}else{
					log.debug(device+" lldp invalid type:"+t.get(14)+"."+t.get(15));

				}
			}
		}
		return h;
	}

	/**
	 * Appends row plus tail as bytes to the named saved table, created with a null statement, a
	 * limited size and the given maximum age. When addLimited refuses the bytes, the row is lost
	 * and a system alert is raised.
	 */
	private void addLLDPEvent(String savedTableName, String createStatement, boolean unlimited, long maxAge, String row,
			String tail) {
		if (   !ros.databaseManager.getSavedTable(savedTableName, createStatement, unlimited, maxAge).myvector.addLimited((row+tail).getBytes() )  ) {
			ROS.customerData.systemAlert(
					"Dropping rows on table " + savedTableName);

		}
		
	}
	private void addLLDPByMAC(String macAddress, CDevice device,String name,String platform,String lldpRemPortDesc, OID oid, boolean caps[], long now) {

	}
	private void addLLDPByIP(String ips, CDevice device,String name,String platform,String lldpRemPortDesc,OID oid, boolean caps[], long now) {
		// A dotted address is used as is, otherwise the chassis ID hex is converted to an IP
		// address; the local interface is stored as empty.
		BigInteger ip=CROSUtils.inet_atob(ips.indexOf('.')>=0 ? ips : CROSUtils.hexToIP(ips));
		// The system name becomes the device ID and the port description the remote port; the
		// local interface is left empty.
		CLLDPIPEntry entry=new CLLDPIPEntry(now,ip, "",
						name, lldpRemPortDesc,platform);	
		// Same trigger and event row as the CDP pass, with event type -130 and the peer address as
		// event source and target.
		if (!device.addLLDP(entry)){
			JSONObject fd=new JSONObject()
					.put("time", now)
					.put("timeH", CROSUtils.getDate(now))
					.put("peerAddress",entry.getPeerAddress())
					.put("deviceAddress", CROSUtils.inet_btoa(device.getIp()))
					.put("peerName", entry.getPeerName())
					.put("localInterface", entry.getLocalinterface())
					.put("remoteInterface", entry.getRemoteinterface())
					.put("peerPlatform", entry.getPlatform());
		ROS.customerData.eventRunnerManager.addTrigger( now, ROS.triggertypesByName.get("New Neighbour"), fd);
				addLLDPEvent("events"+(ROS.isPostgres ? "_"+(now-(now%ROS.eventsWindow)) : "")+
						" (customerid,device,firstseen,eventtype,eventsrctype,eventsrc,message,datatype,data,datasource,category,confidence,severity,target)",
						null, false, ROS.eventsWindow, 
						"0\t"+device.ip+"\t"+now+"\t"+(-130)+"\t"+12+"\t"+entry.getPeerAddress()+"\t"+"New LLDP Neighbour "+entry.getPeerAddress()+"("+entry.getPeerName()+") on "+CROSUtils.inet_btoa(device.getIp())+"\t"+"1\t" + fd,"\tLLDP\tLLDP Neighbour\t100\t10\t" + entry.getPeerAddress()+"\n");
	}
		
	}
}
