package ros;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.log4j.Logger;
import org.json.JSONObject;

import ros.Applications.CStandardApplications;
import ros.eventRunners.CEventRunnerManager;
import ros.profiler.CProfileBase;

public class CCustomerData {

	public CStandardApplications standardApplications;

	public CEventRunnerManager eventRunnerManager;
	
	public CDNSCache dnsCache;

	public ConcurrentHashMap<Integer,CInterfaceList> interfaceLists;

	public Hashtable<String,Hashtable<Integer,String>> customerSettings;

	/**
	 * Caps the number of tracked IPs and also sets the initial capacity of allIPs and allcams.
	 */
	public int maxAllowedSeenIPs = 300000;

	public ConcurrentHashMap<Integer, String> dscpNames;
	public ConcurrentHashMap<Integer, String> precedenceNames;
	
	// Dataserver Stored
	public ConcurrentHashMap<BigInteger,CDevice> devices;
	/**
	 * Reassigned in the constructor, so this initializer only takes effect until the constructor
	 * runs.
	 */
	public HashMap tempStorage = new HashMap();
	public int customerid;
	
	public ConcurrentHashMap<Long, CMACAddress> allMACs;

	public ConcurrentHashMap<BigInteger,CCAM> allcams;
	

	public ConcurrentHashMap<BigInteger,CIPAddress> allIPs;
	
	long windowOldestSeen;

	private static final Logger log = Logger.getLogger("CCustomerData");

	public static ROS ros; 
	
	public ConcurrentHashMap<Integer,String> fwExitCodes;
	public ConcurrentHashMap<Integer,String> fwEventCodes;
	public ConcurrentHashMap<String,Integer> fwEventCodesToAppIDs;
	public ConcurrentHashMap<Integer,String> fwEventCodesToAppIDsByID;	
	AtomicInteger FWEventToAppid;

	// Email settings
	boolean mailEnabled;
	String mailFrom;
	String mailTo;
	boolean mailTLS;
	String mailUser;
	String mailPass;
	String mailServer;
	int mailPort;

	public long lastClean = System.currentTimeMillis();
	/**
	 * Time window in ms used for the allowed-IPs check, also set again in the constructor.
	 */
	public long allowedIPSWindow = 900000; // 15 minutes
	public long minAllowedIPSWindow = 60000;
	
	long checkCleanIPsDiff = 0;

	public Vector<CProfiler> profilers;
	public Vector<CDefinedApplication> definedApplications;
	public Hashtable<Integer,CProfileBase> flowObjects;
	
	public HashMap<String,HashMap> DataStores;
	
	public Vector<CSyslogException> syslogExceptions;

	
    int syslogpos = 0;

    HashMap<String,Long> alertedTimes;

	CCustomerData(int customerid,ROS rosServer){
		precedenceNames = new ConcurrentHashMap<Integer, String>();
		precedenceNames.put(0,"Routine 0");
		precedenceNames.put(1,"Priority 1");
		precedenceNames.put(2,"Immediate 2");
		precedenceNames.put(3,"Flash 3");
		precedenceNames.put(4,"Flash Override 4");
		precedenceNames.put(5,"Critical 5");
		precedenceNames.put(6,"Internetwork Control 6");
		precedenceNames.put(7,"Network Control 7");

		dscpNames = new ConcurrentHashMap<Integer, String>();
		dscpNames.put(0,"BE 0");
		dscpNames.put(8,"CS1 8");
		dscpNames.put(10,"AF11 10");
		dscpNames.put(12,"AF12 12");
		dscpNames.put(14,"AF13 14");
		dscpNames.put(16,"CS2 16");
		dscpNames.put(18,"AF21 18");
		dscpNames.put(20,"AF22 20");
		dscpNames.put(22,"AF23 22");
		dscpNames.put(24,"CS3 24");
		dscpNames.put(26,"AF31 26");
		dscpNames.put(28,"AF32 28");
		dscpNames.put(30,"AF33 30");
		dscpNames.put(32,"CS4 32");
		dscpNames.put(34,"AF41 34");
		dscpNames.put(36,"AF42 36");
		dscpNames.put(38,"AF43 38");
		dscpNames.put(40,"CS5 40");
		dscpNames.put(46,"EF 46");
		dscpNames.put(48,"CS6 48");
		dscpNames.put(56,"CS7 56");

		tempStorage = new HashMap();
		devices = new ConcurrentHashMap<BigInteger,CDevice>();
		allMACs = new ConcurrentHashMap<Long,CMACAddress>();
		// Presizes the map to maxAllowedSeenIPs so it does not resize as it fills towards that
		// limit. maxAllowedSeenIPs must therefore be set before this line runs.
		allIPs = new ConcurrentHashMap<BigInteger,CIPAddress>(maxAllowedSeenIPs);
		// Uses a 0.9 load factor so the table fills further before it rehashes.
		allcams = new ConcurrentHashMap<BigInteger,CCAM>(maxAllowedSeenIPs, 0.9F);
		// Starts the oldest-seen window one week back: 7*24*60*60*1000 = 604800000 ms.
		windowOldestSeen = System.currentTimeMillis()-604800000; // 1 week
		customerSettings = new Hashtable<String,Hashtable<Integer,String>>();
		fwExitCodes=new ConcurrentHashMap<Integer, String>();
		fwEventCodes=new ConcurrentHashMap<Integer, String>();
		fwEventCodesToAppIDs=new ConcurrentHashMap<String, Integer>();
		fwEventCodesToAppIDsByID=new ConcurrentHashMap<Integer, String>();
		FWEventToAppid = new AtomicInteger();

		mailEnabled=false;
		mailFrom = "";
		mailTo="";
		mailTLS=false;
		mailUser="";
		mailPass="";
		mailServer="";
		// Defaults to port 25 with mail turned off, until the customer settings are loaded.
		mailPort=25;
		
		lastClean = System.currentTimeMillis();
		// 15*60*1000 = 900000 ms. This resets the field initializer to the same value.
		allowedIPSWindow = 15*60*1000; // 15 minutes
		// 1*60*1000 = 60000 ms, the lower bound for the allowed-IPs window.
		minAllowedIPSWindow = 1*60*1000;
		
		checkCleanIPsDiff = 0;
		
		interfaceLists = new ConcurrentHashMap<Integer,CInterfaceList>();

		profilers = new Vector<CProfiler>();
		definedApplications = new Vector<CDefinedApplication>();
		flowObjects = new Hashtable<Integer,CProfileBase>();
				
		DataStores = new HashMap<String,HashMap>();

		syslogExceptions = new Vector<CSyslogException>();
		
		syslogpos = 0;
		
		alertedTimes = new HashMap<String,Long>();
		
		log.debug("New CCustomerData:"+customerid);
		this.customerid = customerid;
		// ros is static, so each new CCustomerData replaces the server reference for every
		// instance.
		ros = rosServer;
		
		// Code 0 maps to "None" in both the exit-code and event-code tables, so a zero code still
		// resolves to a name.
		fwExitCodes.put(0, "None");
		// FW exit codes
		fwExitCodes.put(1001, "Flow Denied In ACL");
		fwExitCodes.put(1002, "Flow Denied Out ACL");
		fwExitCodes.put(1003, "Flow Denied To Device");
		fwExitCodes.put(1004, "Flow Denied No Syn");
		fwExitCodes.put(2001, "tunnel-torn-down");
		fwExitCodes.put(2002, "no-ipv6-ipsec");
		fwExitCodes.put(2003, "tunnel-pending");
		fwExitCodes.put(2004, "need-ike");
		fwExitCodes.put(2005, "vpn-handle-error");
		fwExitCodes.put(2006, "vpn-handle-not-found");
		fwExitCodes.put(2007, "ipsec-spoof-detect");
		fwExitCodes.put(2008, "svc-spoof-detect");
		fwExitCodes.put(2009, "svc-failover");
		fwExitCodes.put(2010, "svc-replacement-conn");
		fwExitCodes.put(2011, "ipsec-selector-failure");
		fwExitCodes.put(2012, "vpn-context-expired");
		fwExitCodes.put(2013, "vpn-lock-error");
		fwExitCodes.put(2014, "vpn-reclassify_failed");
		fwExitCodes.put(2015, "out-of-memory");
		fwExitCodes.put(2016, "parent-closed");
		fwExitCodes.put(2017, "closed-by-inspection");
		fwExitCodes.put(2018, "fo-primary-closed");
		fwExitCodes.put(2019, "fo-standby");
		fwExitCodes.put(2020, "fo_rep_err");
		fwExitCodes.put(2021, "loopback");
		fwExitCodes.put(2022, "acl-drop");
		fwExitCodes.put(2023, "pinhole-timeout");
		fwExitCodes.put(2024, "host-removed");
		fwExitCodes.put(2025, "xlate-removed");
		fwExitCodes.put(2026, "connection-timeout");
		fwExitCodes.put(2027, "conn-limit-exceeded");
		fwExitCodes.put(2028, "tcp-fins");
		fwExitCodes.put(2029, "syn-timeout");
		fwExitCodes.put(2030, "fin-timeout");
		fwExitCodes.put(2031, "reset-in");
		fwExitCodes.put(2032, "reset-out");
		fwExitCodes.put(2033, "reset-appliance");
		fwExitCodes.put(2034, "recurse");
		fwExitCodes.put(2035, "tcp-intecept-no-response");
		fwExitCodes.put(2036, "tcp-intercept-unexpected");
		fwExitCodes.put(2037, "tcpnorm-rexmit-bad");
		fwExitCodes.put(2038, "tcpnorm-win-variation");
		fwExitCodes.put(2039, "tcpnorm-invalid-syn");
		fwExitCodes.put(2040, "mcast-intrf-removed");
		fwExitCodes.put(2041, "mcast-entry-removed");
		fwExitCodes.put(2042, "tcp-intercept-kill");
		fwExitCodes.put(2043, "audit-failure");
		fwExitCodes.put(2044, "cxsc-request");
		fwExitCodes.put(2045, "cxsc-fail-close");
		fwExitCodes.put(2046, "reset-by-cx");
		fwExitCodes.put(2047, "ips-request");
		fwExitCodes.put(2048, "ips-fail-close");
		fwExitCodes.put(2049, "ips-license-disabled-fail-close");
		fwExitCodes.put(2050, "reinject-punt");
		fwExitCodes.put(2051, "shunned");
		fwExitCodes.put(2052, "host-limit");
		fwExitCodes.put(2053, "nat-failed");
		fwExitCodes.put(2054, "nat-rpf-failed");
		fwExitCodes.put(2055, "inspect-fail");
		fwExitCodes.put(2056, "no-inspect");
		fwExitCodes.put(2057, "reset-by-ips");
		fwExitCodes.put(2058, "flow-reclaimed");
		fwExitCodes.put(2059, "non_tcp_syn");
		fwExitCodes.put(2060, "rm-xlate-limit");
		fwExitCodes.put(2061, "rm-host-limit");
		fwExitCodes.put(2062, "rm-inspect-rate-limit");
		fwExitCodes.put(2063, "tcpmod-connect-clash");
		fwExitCodes.put(2064, "ssm-app-request");
		fwExitCodes.put(2065, "ssm-app-fail");
		fwExitCodes.put(2066, "ssm-app-incompetent");
		fwExitCodes.put(2067, "ssl-bad-record-detect");
		fwExitCodes.put(2068, "ssl-handshake-failed");
		fwExitCodes.put(2069, "dtls-hello-close");
		fwExitCodes.put(2070, "ssl-malloc-error");
		fwExitCodes.put(2071, "ctm-crypto-request-error");
		fwExitCodes.put(2072, "ssl-record-decrypt-error");
		fwExitCodes.put(2073, "np-socket-conn-not-accepted");
		fwExitCodes.put(2074, "np-socket-failure");
		fwExitCodes.put(2075, "np-socket-relay-failure");
		fwExitCodes.put(2076, "np-socket-data-move-failure");
		fwExitCodes.put(2077, "np-socket-new-conn-failure");
		fwExitCodes.put(2078, "np-socket-transport-closed");
		fwExitCodes.put(2079, "np-socket-block-conv-failure");
		fwExitCodes.put(2080, "ssl-received-close-alert");
		fwExitCodes.put(2081, "children-limit");
		fwExitCodes.put(2082, "tracer-flow");
		fwExitCodes.put(2083, "sp-looping-address");
		fwExitCodes.put(2084, "no-adjacency");
		fwExitCodes.put(2085, "np-midpath-service-failure");
		fwExitCodes.put(2086, "np-midpath-cp-event-failure");
		fwExitCodes.put(2087, "np-context-removed");
		fwExitCodes.put(2088, "fover-idle-timeout");
		fwExitCodes.put(2089, "dynamic-filter");
		fwExitCodes.put(2090, "route-change");
		fwExitCodes.put(2091, "svc-selector-failure");
		fwExitCodes.put(2092, "svc-conn-timer-cb-fail");
		fwExitCodes.put(2093, "svc-udp-conn-timer-cb-fail");
		fwExitCodes.put(2094, "nat64/46-conversion-fail");
		fwExitCodes.put(2095, "cluster-cflow-clu-closed");
		fwExitCodes.put(2096, "cluster-cflow-clu-timeout");
		fwExitCodes.put(2097, "cluster-redirect");
		fwExitCodes.put(2098, "cluster-drop-on-slave");
		fwExitCodes.put(2099, "cluster-director-change");
		fwExitCodes.put(2100, "cluster-mcast-owner-change");
		fwExitCodes.put(2101, "cluster-convert-to-dirbak");
		fwExitCodes.put(2102, "inspect-scansafe-server-not-reachable");
		fwExitCodes.put(2103, "cluster-director-closed");
		fwExitCodes.put(2104, "cluster-pinhole-master-change");
		fwExitCodes.put(2105, "cluster-parent-owner-left");
		fwExitCodes.put(2106, "cluster-ctp-punt-channel-missing");
		fwEventCodes.put(0, "None");
		fwEventCodes.put(1, "Flow Created");
		fwEventCodes.put(2, "Flow Deleted");
		fwEventCodes.put(3, "Flow Denied");
		fwEventCodes.put(4, "Flow Alert");
		fwEventCodes.put(5, "Flow Updated");

		// Populates the event-to-app mappings before any loader runs that may read them.
		loadFWHash();
		dnsCache = new CDNSCache(ros);
		// Tables must exist before the prepared vectors and the load queries below refer to them.
		createTables();
		// The prepared vectors are keyed by table name plus customer id; the first name uses two
		// underscores and the second uses one.
		ros.databaseManager.preparedRunner.createPreparedVector("alliplocations__"+customerid);
		ros.databaseManager.preparedRunner.createPreparedVector("allmaclocations_"+customerid);
		loadCustomerSettings();
		loadCategories();
		// MACs load before devices and IPs; loadMACs creates IP entries from each MAC's last-seen
		// address.
		loadMACs();
		loadDevices();
		loadSeenUsers();
		loadSeenIPS();
		loadAttributes();
		loadFlowObjects();
		loadDefinedApplication();
		// Built after defined applications and flow objects are loaded, because it receives this
		// fully populated object.
		standardApplications = new CStandardApplications(this);
		
		eventRunnerManager = new CEventRunnerManager(this);
		// init runs before the thread starts, so the runner's state is ready before it begins
		// executing.
		eventRunnerManager.init();
		Thread er = new Thread(eventRunnerManager);
		er.setName("eventRunnerManager"+customerid);
		er.start();

		// Profilers and parser rules load after the event runner has started, so they can hand
		// events to it as soon as they are in place.
		loadProfilers();
		loadAllParserRules();
		syslogExceptions.clear();
		
		// Always registers a built-in "All Interfaces" list with id 1, before the interface
		// filters are loaded.
		CInterfaceList allil = new CInterfaceList(this,1,"All Interfaces",new JSONObject(),"script",System.currentTimeMillis());
		interfaceLists.put(allil.id, allil);
		
		loadInterfaceFilters();
		
	}

	public ConcurrentHashMap<Integer,CInterfaceList> getInterfaceLists(){
		return interfaceLists;
	}


	/**
	 * Returns the device stored for this address, creating it only when absent. The
	 * containsKey/put pair is not atomic, so two threads racing on a new address can each build a
	 * CDevice, and the later put replaces the earlier one. When loading is true, nothing is saved
	 * and no event is raised, because the device came from storage.
	 */
	CDevice addDevice(int uniqueid,BigInteger add,boolean loading){
		if(!devices.containsKey(add)){
			long now = 0;
			log.warn("Adding new device uniqueid:"+uniqueid+" add:"+CROSUtils.inet_btoa(add)+" loading:"+loading);
			CDevice dev = new CDevice(this,uniqueid,add);
			devices.put(add,dev);
			now = CROSUtils.now();
			if(!loading){

				// Raises "New Device" events only after the server has been up more than 600000 ms
				// (10 minutes). This keeps devices rediscovered right after startup from flooding
				// the events table.
				if(now-ros.startTime>600000){
					JSONObject fd = new JSONObject();
					fd.put("Eventer",CROSUtils.inet_btoa(add));
					fd.put("eventname","New Device");
					// On Postgres the events table name carries the start of the current window,
					// found by rounding now down to a multiple of eventsWindow. For example, with
					// eventsWindow 3600000 and now 7250000, the suffix is _7200000. The
					// tab-separated strings are row fields in the column order listed in the table
					// spec.
					ROS.customerData.addDNSToEventAndSubmit(now,ROS.triggertypesByName.get("New Device"),fd,"events"+(ROS.isPostgres?"_"+(now-(now%ROS.eventsWindow)):"")+"(customerid,device,firstseen,eventtype,eventsrctype,eventsrc,message,datatype,data,datasource,category,confidence,severity,target)",null,false,ROS.eventsWindow,"0\t"+add+"\t"+now+"\t"+(-201)+"\t"+(0)+"\t"+CROSUtils.inet_btoa(add)+"\tNew Device "+CROSUtils.inet_btoa(add)+"\t1\t","\t"+CROSUtils.inet_btoa(add)+"\t"+CROSUtils.inet_btoa(add)+"\t"+(100)+"\t"+(100)+"\t"+CROSUtils.inet_btoa(add)+"\n");
				}

				// Persists the device only when it was discovered live; devices seen while loading
				// are already stored.
				dev.save();
			}

			return dev;
		}
		return devices.get(add);
	}

	/**
	 * Finds a device by a linear scan over all devices, so the cost grows with the device count.
	 * Returns null when there are no devices.
	 */
	public CDevice getDevice(int uniqueid){
		CDevice device = null;
		Iterator<CDevice> elements = devices.values().iterator();
		while (elements.hasNext()){
			device = elements.next();
			if(device.uniquedeviceid==uniqueid){
				return device;
			}
		}
		return device;
	}

	/**
	 * Looks up the device for an address. An unknown address is created with a fresh unique id
	 * from the server and loading set to false.
	 */
	public CDevice getDevice(BigInteger add,int version){
		if(!devices.containsKey(add)){
			CDevice dev = addDevice(ros.getUniqueDeviceID(this.customerid, add),add,false);
			long now = 0;
			now = CROSUtils.now();
			if(now-ros.startTime>600000){
				JSONObject fd = new JSONObject();
				fd.put("Eventer",CROSUtils.inet_btoa(add));
				fd.put("eventname","New Device");
				ROS.customerData.addDNSToEventAndSubmit(now,ROS.triggertypesByName.get("New Device"),fd,"events"+(ROS.isPostgres?"_"+(now-(now%ROS.eventsWindow)):"")+"(customerid,device,firstseen,eventtype,eventsrctype,eventsrc,message,datatype,data,datasource,category,confidence,severity,target)",null,false,ROS.eventsWindow,"0\t"+add+"\t"+now+"\t"+(-201)+"\t"+(0)+"\t"+CROSUtils.inet_btoa(add)+"\tNew Device "+CROSUtils.inet_btoa(add)+"\t1\t","\t"+CROSUtils.inet_btoa(add)+"\t"+CROSUtils.inet_btoa(add)+"\t"+(100)+"\t"+(100)+"\t"+CROSUtils.inet_btoa(add)+"\n");
			}
			return dev;
		}
		return devices.get(add);
	}

	/**
	 * Chains on the return value of addNetflowVersion, so whatever that method returns is what
	 * callers receive.
	 */
	CDevice getDevice(BigInteger add,int version,long now){
		return getDevice(add,version).addNetflowVersion(version, now);
	}
	
	private void loadMACs(){
		// Rows come sorted by mac and then lastseen descending, so each MAC's most recent location
		// is read first. Numeric columns arrive as BigDecimal or other Number types and are
		// converted here.
		Vector v = ros.databaseManager.getVectorFromDBprepared("select device,mac,ip,vlan,ifindex,lastseen,devicel2,ifindexl2,lastseenl2,firstseen from allmaclocations_"+customerid+" where customerid=? order by mac,lastseen desc",new Object[]{customerid});
		CMACAddress mac;
		long now = System.currentTimeMillis();
		for(int i=0;i<v.size();i++){
			Object[] o = (Object[])v.elementAt(i);
			// The true flag is passed so getMACAddress treats this lookup as part of loading.
			mac = getMACAddress((Long)o[1],true);
			mac.lastSeenip = ((BigDecimal)o[2]).toBigInteger();
			mac.lastSeenL3Device = ((BigDecimal)o[0]).toBigInteger();
			mac.lastSeenL3Time=(Long)o[5];
			mac.lastSeenL2Device = ((BigDecimal)o[6]).toBigInteger();
			mac.lastSeenL2Time=(Long)o[8];
			mac.lastSeenL3Ifindex = ((Number)o[4]).intValue();
			mac.lastSeenL2Ifindex = ((Number)o[7]).intValue();
			mac.firstseen = (Long)o[9];
			mac.vlan = ((Number)o[3]).intValue();
			mac.hasBeenSeenOnL3(customerid,mac.lastSeenL3Device, mac.lastSeenip, mac.lastSeenL3Ifindex, mac.lastSeenL3Time,ros.databaseManager,true);
			allMACs.put(mac.macAddress, mac);
			// An IP of zero means no address was recorded, so no IP entry is created for it.
			if(mac.lastSeenip.compareTo(BigInteger.ZERO)!=0){
				CIPAddress thisip = addIPAddress(mac.lastSeenL3Device,mac.lastSeenL3Ifindex,mac.lastSeenip,now);
				thisip.updateL3(mac.lastSeenL3Device,mac.lastSeenL3Ifindex,mac.macAddress,mac.lastSeenL3Time);
			}
		}
		log.warn("loaded "+v.size()+" macs for customer "+customerid);
	}

}
