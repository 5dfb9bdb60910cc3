package ros;
import java.math.BigInteger;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.log4j.Logger;
import org.json.JSONObject;

import ros.Applications.CStandardApplications;
import ros.eventRunners.CEventRunnerManager;
import ros.profiler.CProfileBase;

public class CCustomerData {

	public ConcurrentHashMap<String, CUserSeen> allUsers = new ConcurrentHashMap<String, CUserSeen>();

	public ConcurrentHashMap<Long, CServerSubnets> serverSubnets = new ConcurrentHashMap<Long, CServerSubnets>();
	public ConcurrentHashMap<BigInteger, CDevice> devices;
	public int customerid;
	public ConcurrentHashMap<Long,CMACAddress> allMACs;
	public ConcurrentHashMap<BigInteger,CIPAddress> allIPs;
	public CStandardApplications standardApplications;
	public static ROS ros;
	
	/**
	 * Returns the cached entry for mac, creating it when absent. Only creations with loading false
	 * fire the "New MAC" trigger and queue an allmaclocations row stamped with the current time as
	 * both firstseen and lastseen. The check and the put are separate steps, so two callers racing
	 * on the same new mac may each create one.
	 */
	public CMACAddress getMACAddress(long mac, boolean loading) {
		if (!allMACs.containsKey(mac)) {
			CMACAddress thismac = new CMACAddress(mac);
			allMACs.put(mac, thismac);
			long now = System.currentTimeMillis();
			if (!loading) {
				if (CEventRunnerManager.hasTrigger[9])
					eventRunnerManager.addTrigger(now, ROS.triggertypesByName.get("New MAC"), new JSONObject().put("time", now)
						.put("timeH", CROSUtils.getDate(now)).put("mac", mac).put("macAddress", CROSUtils.longToMac(mac)));
				ros.databaseManager.preparedRunner
						.addPrepared(
								"insert into allmaclocations_" + customerid + " (customerid,device,devicel2,ifindexl2,lastseenl2,mac,ip,vlan,ifindex,lastseen,firstseen) "
										+ "values (?,?,?,?,?,?,?,?,?,?,?)",
								new Object[] { customerid, 0, 0, 0, 0, mac, 0, 0, 0, (now), (now) });
			}
			return thismac;
		}

		return allMACs.get(mac);
	}
	
	private static final Logger log = Logger.getLogger("CCustomerData");

	/**
	 * Removes the value from memory and from attributevalues_5 only when it is present exactly.
	 * Unknown IPs are a no-op.
	 */
	private void removeIPAttrib(BigInteger ip,CAttribCategory category,String value) {
		if(! allIPs.containsKey(ip))
			return;
		CIPAddress thisip = allIPs.get(ip); 
		if(thisip.searchExact(category,value)) { 
			thisip.removeAttrib(category, value);
			log.debug(customerid+"\t"+category.id+"\t"+value+"\t"+0+"\t"+ip);
			ros.databaseManager.executePrepared(
					"delete from attributevalues_5 where customerid=? and key1=? and  attribcategory=? and  attribvalue=?",
					new Object[] { customerid, ip, category.id, value });
		}
	}

	private void removeDeviceAttrib(BigInteger ip,CAttribCategory category,String value) {
		if(! devices.containsKey(ip))
			return;
		CDevice thisip = devices.get(ip); 
		if(thisip.searchExact(category,value)) { 
			thisip.removeAttrib(category, value);
			log.debug(customerid+"\t"+category+"\t"+value+"\t"+0+"\t"+ip);
			ros.databaseManager.executePrepared(
					"delete from attributevalues_1 where customerid=? and key1=? and  attribcategory=? and  attribvalue=?",
					new Object[] { customerid, ip, category.id, value });
		}
	}

	/**
	 * Assumes getInterface returns an interface for any index on a known device.
	 */
	private void removeInterfaceAttrib(BigInteger ip,int index,CAttribCategory category,String value) {
		if(! devices.containsKey(ip))
			return;
		CDevice thisip = devices.get(ip); 
		CInterface ifindex = thisip.getInterface(index);
		if(ifindex.searchExact(category,value)) { 
			ifindex.removeAttrib(category, value);
			log.debug(customerid+"\t"+category.id+"\t"+value+"\t"+0+"\t"+ip+"\t"+index);
			ros.databaseManager.executePrepared(
					"delete from attributevalues_2 where customerid=? and key1=? and key2=? and  attribcategory=? and  attribvalue=?",
					new Object[] { customerid, ip, index, category.id, value });
		}
	}

	private void removeUserAttrib(String key1,String key2,CAttribCategory category,String value) {
		if(! allUsers.containsKey(key1 +"___"+ key2))
			return;
		CUserSeen seenuser = allUsers.get(key1 +"___"+ key2); 
		if(seenuser.searchExact(category,value)) { 
			seenuser.removeAttrib(category, value);
			log.debug(customerid+"\t"+category.id+"\t"+value+"\t"+0+"\t"+key1+"\t"+key2);
			ros.databaseManager.executePrepared(
					"delete from attributevalues_6 where customerid=? and key1=? and key2=? and  attribcategory=? and  attribvalue=?",
					new Object[] { customerid, key1, key2, category.id, value });
		}
	}
	/**
	 * Unlike the other remove methods, this goes through getMACAddress with loading false. An
	 * unknown MAC is therefore created, with its trigger and insert, before the removal is
	 * attempted.
	 */
	private void removeAttrib(long mac,CAttribCategory category,String value) {
		CMACAddress thismac = getMACAddress(mac,false);
		if(thismac.searchExact(category,value)) { 
			thismac.removeAttrib(category, value);
			log.debug(customerid+"\t"+category.id+"\t"+value+"\t"+0+"\t"+mac);
			ros.databaseManager.executePrepared(
					"delete from attributevalues_4 where customerid=? and key1=? and  attribcategory=? and  attribvalue=?",
					new Object[] { customerid, mac, category.id, value });
		}
	}

	/**
	 * MAC 0 is refused. For a new value, every stored row of this category for the MAC is deleted
	 * before the new value is added, so each MAC keeps one database value per category. The row is
	 * then appended to the saved table buffer. When addLimited rejects it, the row is dropped and
	 * a system alert is raised.
	 */
	public void addAttrib(long mac,CAttribCategory category,String value) {
		if(mac==0){
			log.warn("Can't addAttrib on 0 entry");
			return;
			}
		CMACAddress thismac = getMACAddress(mac,false);
		if(! thismac.searchExact(category,value)) {
			ros.databaseManager.executePrepared("delete from attributevalues_4"
					+ " where attribcategory=? and key1=?",new Object[] { category.id, mac });
			thismac.addAttrib(category, value,
					"delete from attributevalues_4 where attribcategory=? and key1=?",
					new Object[] { category.id, mac }, ros);
			log.debug(customerid+"\t"+category+"\t"+value+"\t"+0+"\t"+mac);
			if(!ros.databaseManager.getSavedTable( "attributevalues_4", null, true, 0)
					.myvector.addLimited((customerid + "\t" + category.id + "\t" + value + "\t" + 0 + "\t" + mac+"\n").getBytes()))
					ROS.customerData.systemAlert("Dropping rows on table attributevalues_4");
	}
	}

		public void addIPAttrib(BigInteger ip,CAttribCategory category,String value) {
			addIPAttrib(ip,category,value,false);
		}
	/**
	 * The replace flag appears only in the warning text. An unseen IP gets a new CIPAddress entry
	 * here. Devices, interfaces and users, by contrast, must already exist before an attribute can
	 * be added.
	 */
	public void addIPAttrib(BigInteger ip,CAttribCategory category,String value,boolean replace) {
		if(ip.equals(BigInteger.ZERO)){
			log.warn("Can't addAttrib on 0 entry " + replace);
			return;
		}
		CIPAddress thisip;
		if(! allIPs.containsKey(ip)) {
			thisip = new CIPAddress(ip);
			allIPs.put(ip, thisip);
		} else
		 thisip = allIPs.get(ip); 
		// Only values not already present are added and buffered, so repeated calls with the same
		// value write nothing.
		if(! thisip.searchExact(category,value)) {
			thisip.addAttrib(category, value,"delete from attributevalues_5 where attribcategory=? and key1=?",new Object[]{category.id,ip},ros);
			
			if(!ros.databaseManager.getSavedTable( "attributevalues_5", null, true, 0)
					.myvector.addLimited((customerid + "\t" + category.id + "\t" + value + "\t" + 0 + "\t" + ip+"\n").getBytes()))
					ROS.customerData.systemAlert("Dropping rows on table attributevalues_5");
		}
	}

	/**
	 * Unknown devices are ignored silently. Only the zero IP is logged.
	 */
	public void addDeviceAttrib(BigInteger ip,CAttribCategory category,String value) {
		if(ip.equals(BigInteger.ZERO)){
			log.warn("Can't addAttrib on 0 entry");
			return;
		}
		if(devices.containsKey(ip)){ 
			CDevice thisip = devices.get(ip); 
		if(! thisip.searchExact(category,value)){
			thisip.addAttrib(category, value,"delete from attributevalues_1 where attribcategory=? and key1=?",new Object[]{category.id, ip},ros);
		log.debug(customerid+"\t"+category.id+"\t"+value+"\t"+0+"\t"+ip);
		if(!ros.databaseManager.getSavedTable( "attributevalues_1", null, true, 0)
				.myvector.addLimited((customerid + "\t" + category.id + "\t" + value + "\t" + 0 + "\t" + ip+"\n").getBytes()))
				ROS.customerData.systemAlert("Dropping rows on table attributevalues_1");
		}}
	}
	public void addInterfaceAttrib(BigInteger ip, int index,CAttribCategory category,String value) {
		if(ip.equals(BigInteger.ZERO)){
			log.warn("Can't addAttrib on 0 entry");
			return;
		}
		if(devices.containsKey(ip)){ 
			CDevice thisip = devices.get(ip); 
			CInterface ifindex = thisip.getInterface(index);
		if(! ifindex.searchExact(category,value)){
			ifindex.addAttrib(category, value,"delete from attributevalues_2 where attribcategory=? and key1=? and key2=?",new Object[]{category.id, ip,index},ros);
		log.debug(customerid+"\t"+category.id+"\t"+value+"\t"+0+"\t"+ip+"\t"+index);
		if(!ros.databaseManager.getSavedTable( "attributevalues_2", null, true, 0)
				.myvector.addLimited((customerid + "\t" + category.id + "\t" + value + "\t" + 0 + "\t" + ip + "\t" + index+"\n").getBytes()))
				ROS.customerData.systemAlert("Dropping rows on table attributevalues_2");
		}}
	}
	/**
	 * Users are keyed as key1 + "___" + key2, the same form used by removeUserAttrib.
	 */
	public void addUserAttrib(String key1,String key2,CAttribCategory category,String value) {
		if(allUsers.containsKey(key1 +"___"+ key2)){ 
			CUserSeen thisip = allUsers.get(key1 +"___"+ key2);
		if(! thisip.searchExact(category,value)){
			thisip.addAttrib(category, value,"delete from attributevalues_6 where attribcategory=? and key1=? and key2=?",new Object[]{category.id, key1,key2},ros);
		log.debug(customerid+"\t"+category.id+"\t"+value+"\t"+0+"\t"+key1+"\t"+key2);
		if(!ros.databaseManager.getSavedTable( "attributevalues_6", null, true, 0)
				.myvector.addLimited((customerid + "\t" + category.id + "\t" + value + "\t" + 0 + "\t" + key1 + "\t" + key2+"\n").getBytes()))
					ROS.customerData.systemAlert("Dropping rows on table attributevalues_6");
		}}
	}
	

	/**
	 * Returns the first subnet whose match accepts the address and port, or null. Map iteration
	 * order decides which one wins when several match.
	 */
	CServerSubnets getServerSubnet(BigInteger add, int port) {
		for (Map.Entry<Long, CServerSubnets> e : serverSubnets.entrySet()) {
			CServerSubnets subnet = e.getValue();
			if (subnet.match(add, port))
				return subnet;
		}
		return null;
	}

	public ConcurrentHashMap<Long, CMACAddress> getAllMACs() {
		return allMACs;
	}

	/**
	 * Counts MACs per vendor name. For each prefix length i in CROSUtils.macVendorsprefixed, tried
	 * longest first, the MAC is masked to its top i hex digits. For example, i=6 gives a value of
	 * 16^6 = 16777216, and the low 24 bits are cleared before the lookup. A MAC matching prefixes
	 * of several lengths is counted once for each match.
	 */
	public HashMap<String, Long> getAllMACsGrouped() {
		HashMap<String, Long> newh = new HashMap<String, Long>();
		Enumeration<Long> e = allMACs.keys();
		while (e.hasMoreElements()) {
			boolean found = false;
			long thisMac = e.nextElement().longValue();
			for (int i : CROSUtils.macVendorsprefixed.descendingKeySet()) {
				HashMap<Long, String> h = CROSUtils.macVendorsprefixed.get(i);
				long value = (long) Math.pow(16, 12 - i);
				if (h.containsKey(thisMac - thisMac % value)) {
					found = true;
					String name = h.get(thisMac - thisMac % value);
					if (newh.containsKey(name))
						newh.put(name, newh.get(name) + 1);
					else
						newh.put(name, 1l);
				}

			}
			// With no vendor match, the MAC is grouped under its own first 6 hex digits, formatted
			// as a MAC address with the low half zeroed.
			if (!found) {
				String name = CROSUtils.longToMac(thisMac - thisMac % ((long) Math.pow(16, 6)));

				if (newh.containsKey(name))
					newh.put(name, newh.get(name) + 1);
				else
					newh.put(name, 1l);
			}

		}

		return newh;
	}

	public ConcurrentHashMap<BigInteger, CDevice> getDevices() {
		return devices;
	}
	

	public CStandardApplications getStandardApplications() {
		return standardApplications;
	}

	public Hashtable<String, Hashtable<Integer, String>> getCustomerSettings() {
		return customerSettings;
	}

	public CDNSCache getDnsCache() {
		return dnsCache;
	}

	public Hashtable<String, Hashtable<Integer, String>> customerSettings;

	public CDNSCache dnsCache;

	public CEventRunnerManager eventRunnerManager;
	
	public ConcurrentHashMap<Integer,String> fwExitCodes;
	public ConcurrentHashMap<Integer,String> fwEventCodes;
	public ConcurrentHashMap<String, Integer> fwEventCodesToAppIDs;
	public ConcurrentHashMap<Integer, String> fwEventCodesToAppIDsByID;
	
	AtomicInteger FWEventToAppid;
	
	public AtomicInteger getFWEventToAppid(){return FWEventToAppid;}
	
	public ConcurrentHashMap<String, Integer> getFwEventCodesToAppIDs() {
		return fwEventCodesToAppIDs;
	}

	public ConcurrentHashMap<Integer, String> getFwEventCodesToAppIDsByID() {
		return fwEventCodesToAppIDsByID;
	}

	
	/**
	 * Returns the app id already mapped to name, or allocates the next one from FWEventToAppid. A
	 * new id is stored in both lookup maps and queued for insert into fwextcodestoappids, so the
	 * id-to-name and name-to-id maps stay mirror images.
	 */
	public int addFWEventToAppid(String name){
		if(! fwEventCodesToAppIDs.containsKey(name))
			{
			// The counter's first increment yields 1, which is moved up to 16777216 so generated
			// ids start there. loadFWHash sets the counter to the highest stored id, so after a
			// reload the next id is that id plus one.
			int a= FWEventToAppid.incrementAndGet();
			// first generated id starts at 16777216
			if(a==1)
				{a=16777216;FWEventToAppid.set(a);}
			fwEventCodesToAppIDs.put(name, a);	
			fwEventCodesToAppIDsByID.put(a,name);
			ros.databaseManager.preparedRunner.addPrepared("insert into fwextcodestoappids  (id,display) values (?,?)", new Object[]{a,name});
			return a;
		} 
		return fwEventCodesToAppIDs.get(name);
	}
	
	/**
	 * Loads the event and exit code names for this customer, then the shared event-to-app-id
	 * table, which is not filtered by customerid.
	 */
	private void loadFWHash() {
		log.warn("loadFWHash");
		Vector v = ros.databaseManager.getVectorFromDBprepared("select id,display from fwevent where customerid=?",new Object[]{customerid});
		for(int i=0;i<v.size();i++){
			Object[] o = (Object[])(Object[]) v.elementAt(i);
			fwEventCodes.put(((Number)o[0]).intValue(), (String)o[1]);
		}
		log.warn("loadFWHash done "+v.size()+" fwevent");
		v = ros.databaseManager.getVectorFromDBprepared("select id,display from fwextcode where customerid=?",new Object[]{customerid});
		for(int i=0;i<v.size();i++){
			Object[] o = (Object[])(Object[]) v.elementAt(i);
			fwExitCodes.put(((Number)o[0]).intValue(), (String)o[1]);
		}
		log.warn("loadFWHash done "+v.size()+" fwevent");

		// Only ids from 0 to 33554431 survive the load. Rows outside that range are deleted before
		// the counter is seeded, so they can never push it past the range.
		ros.databaseManager.executePrepared("delete from fwextcodestoappids where id<0 or id > ?", new Object[]{33554431 } );
		// Rows are read in ascending id order, so after the loop FWEventToAppid holds the largest
		// stored id and the next incrementAndGet cannot collide with a loaded one.
		v = ros.databaseManager.getVectorFromDBprepared("select id,display from fwextcodestoappids order by id asc",null);
		for(int i=0;i<v.size();i++){
			Object[] o = (Object[])(Object[]) v.elementAt(i);
			fwEventCodesToAppIDs.put((String)o[1], ((Number)o[0]).intValue());
			fwEventCodesToAppIDsByID.put(((Number)o[0]).intValue(), (String)o[1]);
			FWEventToAppid.set(((Number)o[0]).intValue());
		}
		// "None" maps to 0 only in the name-to-id map. It has no reverse entry and is never
		// written to the database.
		fwEventCodesToAppIDs.put("None", 0);

		log.warn("loadFWHash done "+v.size()+" fwextcodestoappids");

	}
	/**
	 * Linear reverse lookup by display name. Returns -1 when the name is absent.
	 */
	public int getFwEventCodes(String string) {
		for (Map.Entry<Integer, String> e:fwEventCodes.entrySet()){
			if(e.getValue().equals(string))
				return e.getKey();
		}
		return -1;
	}
	public int getFwExitCodes(String string) {
		for (Map.Entry<Integer, String> e:fwExitCodes.entrySet()){
			if(e.getValue().equals(string))
				return e.getKey();
		}
		return -1;
	}
	
	public String toString(){
	
		return "CCustomerData:"+customerid;
		
	}
	
	
	boolean mailEnabled;
	String mailFrom;
	String mailTo;
	boolean mailTLS;
	String mailUser;
	String mailPass;
	String mailServer;
	int mailPort;
	
	public long lastClean;
	public long allowedIPSWindow;
	public long minAllowedIPSWindow;
	long checkCleanIPsDiff;
	
	public Vector <CProfiler> profilers;
	public Vector<CDefinedApplication> definedApplications;

	public Hashtable <Integer, CProfileBase> flowObjects;

	public HashMap <String, HashMap>DataStores;
	
	
	public Vector<CSyslogException> syslogExceptions;
	int syslogpos;
	
	HashMap<String,Long> alertedTimes;
	
}
