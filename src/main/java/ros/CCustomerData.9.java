package ros;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONObject;
import ros.eventRunners.CEventRunnerManager;
import ros.profiler.CProfileBase;
import ros.profiler.CProfileMatcherAnd;
import ros.profiler.CProfileMatcherSubObjectAND;
import ros.profiler.CProfileMatcherSubObjectOR;
import ros.servers.CFlowRecord;

public class CCustomerData  {
	static {
		log=Logger.getLogger("CCustomerData");
	}
	public int customerid;

	public static ROS ros;
	private static final Logger log;

	public CEventRunnerManager eventRunnerManager;
	public Vector<CProfiler> profilers;
	public Vector<CDefinedApplication> definedApplications;
	public Hashtable<Integer, CProfileBase> flowObjects;

	public void removeProfileObject(CUser thisUser,Hashtable params) {
		if(!thisUser.hasRole("Settings, Profiling"))return;

		if (CROSUtils.getParamValueInt(params, "flowObjectID", -1)<-1
				&& flowObjects.containsKey(CROSUtils.getParamValueInt(params, "flowObjectID", -1))
		) {
			CProfileBase entry=flowObjects.get(CROSUtils.getParamValueInt(params, "flowObjectID", -1));
			if (entry != null) {
				flowObjects.remove(CROSUtils.getParamValueInt(params, "flowObjectID", -1));

				entry.removeChildren(ros.databaseManager);
				ros.databaseManager
						.executePrepared(
								"delete from flowobjects where customerid=? and id=?",
								new Object[]{customerid,
								CROSUtils.getParamValueInt(params, "flowObjectID",
										-1)});

				flowObjects.remove(CROSUtils.getParamValueInt(params, "flowObjectID", -1));
			}
		}
	}
	private void compileRules(Hashtable<Integer, CProfileBase> flowObjectsNew)  {
		int runcount=0;
		int countOfNull = 0;
		// repeat until all sub-object references resolve, giving up after 1000 passes
		do{
			countOfNull = 0;

			Enumeration<CProfileBase> e = flowObjectsNew.elements();
			while (e.hasMoreElements()) {
				CProfileBase p = e.nextElement();
				switch(p.type){
				case 898 :
					countOfNull+=((CProfileMatcherSubObjectAND)p).populate(flowObjectsNew);
					break;
				case 899 :
					countOfNull+=((CProfileMatcherSubObjectOR)p).populate(flowObjectsNew);
					break;
				case 900:
					countOfNull+=((CProfileMatcherAnd)p).populate(flowObjectsNew);
					break;
				}
				log.debug(p);
			}
			runcount++;
			log.debug("compileRules countOfNull:"+countOfNull);
		}while(countOfNull>0
				&&runcount<1000
				);
		if(runcount<1000){
			this.flowObjects=	flowObjectsNew;
		}else{
			this.flowObjects=	new	Hashtable<Integer, CProfileBase>();
			log.warn("New Rules havent taken,resetting rules");
		}
	}
	private void loadDefinedApplication() {
		Vector rows=
				ros.databaseManager
				.getVectorFromDBprepared(
						"select id,rank,flowobject,name,descr from definedapplications where customerid=? order by rank desc,id asc",
						new Object[]{customerid});
		for (int i = 0; i < rows.size(); i++) {
			Object[] row = (Object[]) rows.elementAt(i);
			int id = ((Number) row[0]).intValue();
			int rank = ((Number)row[1]).intValue();
			int flowObjectID  = ((Number)row[2]).intValue();
			String name = (String)row[3];
			String descr =  (String)row[4];
			if(flowObjects.containsKey(flowObjectID)){
				CDefinedApplication da=new CDefinedApplication(this,id,rank,flowObjects.get(flowObjectID),name,descr);
				definedApplications.add(da);
			}
		}
	}

	public void addDefinedApplication(CUser thisUser, Hashtable params) {
		if(!thisUser.hasRole("Settings, Profiling"))return;
		boolean isnew = true;
		int rank = CROSUtils.getParamValueInt(params, "definedApplicationRank", -1);

		int id;
		if (params.containsKey("definedApplicationID")) {
			id = CROSUtils.getParamValueInt(params,
					"definedApplicationID", -1);
			if (id == -1) {
				log.warn("no valid id");
				return;
			}
			isnew = false;
		} else {
			id = ros.databaseManager.getNewUniqueID();
		}
		String name = CROSUtils.getParamValue(params, "definedApplicationName", id+"");
		String description = CROSUtils.getParamValue(params, "definedApplicationDescr", "");
		CProfileBase flowObject=flowObjects.get(CROSUtils.getParamValueInt(params, "definedApplicationFlowObject", -1));

		CDefinedApplication p;
		if (isnew) {
			p = new CDefinedApplication(this,id, rank, flowObject, name,description);
			definedApplications.add(p);
		} else {
			p = getDefinedApplicationintString(id);
			p.name=name;
			p.description=description;
			p.profile=flowObject;
		}
		p.save(ros.databaseManager);

	}
	public CDefinedApplication getDefinedApplicationintString(int thisid) {
		for (CDefinedApplication p : definedApplications)
			if (p.id == thisid)
				return p;
		return null;
	}

	public void removeDefinedApplication(CUser thisUser,Hashtable params) {
		if(!thisUser.hasRole("Settings, Profiling"))return;
		if (CROSUtils.getParamValueInt(params, "definedApplicationID", -1)<-1){
			CDefinedApplication entry=getDefinedApplicationintString(CROSUtils.getParamValueInt(params, "definedApplicationID", -1));
			if (entry != null) {
				flowObjects.remove(CROSUtils.getParamValueInt(params, "flowObjectID", -1));

				definedApplications.remove(entry);

				ros.databaseManager
				.executePrepared(
						"delete from definedapplications where customerid=? and id=?",
						new Object[]{customerid,
						entry.id});
			}
		}
	}

	void addEventforProfiler(CProfiler aThis, int eventTypes,
			CFlowRecord flowRecord,String profilename) {
		switch(eventTypes){
		case -20:
			JSONObject fd =flowRecord
			.toJSON()
			.put("time", flowRecord.now)
			.put("timeH", CROSUtils.getDateLong(flowRecord.now));

			fd.put("Eventer", CROSUtils.inet_btoa(flowRecord.srcadd));
			fd.put("Profile", profilename);
			fd.put("eventname", "Profiler Exception");
			fd.put("Application", getApplicationName(flowRecord.appid));

			addDNSToEventAndSubmit(
					flowRecord.now,
					ros.triggertypesByName.get("Profile Exception"),
					fd,
					"events"
							+(ROS.isPostgres? "_"+(flowRecord.starttime-(flowRecord.starttime%ROS.eventsWindow)):"")
							+"(customerid,device,firstseen,eventtype,eventsrctype,eventsrc,message,datatype,data,datasource,category,confidence,severity,target,country_src,division_src,latit_src,longd_src,country_dst,division_dst,latit_dst,longd_dst)"
							, null,
							false,
							ROS.eventsWindow,
							customerid
							+"\t"+flowRecord.device.ip
							+"\t"+flowRecord.starttime
							+"\t"+eventTypes
							+"\t"+8
							+"\t"+CROSUtils.inet_btoa(flowRecord.srcadd)
							+"\t"+"Profiler Exception "+aThis.name+"("+aThis.id+")"
							+"\t1\t",
							"\tProfiler\t"+profilename
							+"\t"+100
							+"\t"+100

							+"\t"+CROSUtils.inet_btoa(flowRecord.dstadd)
							+ros.getLocationString(flowRecord.srcadd)
							+ros.getLocationString(flowRecord.dstadd)
							+"\n"
		)
		;
		break;
		}
	}
	public void addDNSToEventAndSubmit(long now,Integer triggertype, JSONObject fd,
			String savedTableName,String createStatement,
			boolean unlimited,long maxAge,String prefd,String postfd) {


		if(CEventRunnerManager.hasTrigger[triggertype]){
			eventRunnerManager.addTrigger(now,triggertype, fd);
		}

		if(ros.syslogSender.syslogEnabled&&null!=triggertype)
		switch(triggertype){
			case 11:
				if(ros.syslogSender.syslogEnabledBlackListDst){
					ros.syslogSender.send(fd.toString());
				}
				break;
			case 10:
				if(ros.syslogSender.syslogEnabledBlackListSrc){
					ros.syslogSender.send(fd.toString());
				}
				break;
			case 12:
				if(ros.syslogSender.syslogEnabledProfile){
					ros.syslogSender.send(fd.toString());
				}
				break;

			case 14:
				if(ros.syslogSender.syslogEnabledSynSrcNetworkSweep){
					ros.syslogSender.send(fd.toString());
				}
				break;
			case 15:
				if(ros.syslogSender.syslogEnabledSynSrcPort){
					ros.syslogSender.send(fd.toString());
				}
				break;
			case 16:
				if(ros.syslogSender.syslogEnabledSynSrcNetworkAndPortSweep){
					ros.syslogSender.send(fd.toString());
				}
				break;
			case 17:
				if(ros.syslogSender.syslogEnabledSynDstUnreachableServer){
					ros.syslogSender.send(fd.toString());
				}
				break;

			case 18:
				if(ros.syslogSender.syslogEnabledSynDstPortSweep){
					ros.syslogSender.send(fd.toString());
				}
				break;
			case 19:
				if(ros.syslogSender.syslogEnabledSynDstNetworkAndPortSweep){
					ros.syslogSender.send(fd.toString());
				}
				break;

			case 24:
				if(ros.syslogSender.syslogEnabledDeviceRestartsSendingFlows){
					ros.syslogSender.send(fd.toString());
				}
				break;
			case 25:
				if(ros.syslogSender.syslogEnabledDeviceStopsSendingFlows){
					ros.syslogSender.send(fd.toString());
				}
				break;
			case 35:
				if(ros.syslogSender.syslogEnabledInterfaceUsageTriggered){
					ros.syslogSender.send(fd.toString());
				}
				break;
			case 36:
				if(ros.syslogSender.syslogEnabledInterfaceUsageCleared){
					ros.syslogSender.send(fd.toString());
				}
				break;


			}



		if(ROS.customerData.mailEnabled  )
			switch(triggertype){
			case 11:
				if(ros.syslogSender.mailEnabledBlackListDst){
					ros.syslogSender.sendMail(fd);
				}
				break;
			case 10:
				if(ros.syslogSender.mailEnabledBlackListSrc){
					ros.syslogSender.sendMail(fd);
				}
				break;
			case 12:
				if(ros.syslogSender.mailEnabledProfile){
					ros.syslogSender.sendMail(fd);
				}
				break;

			case 14:
				if(ros.syslogSender.mailEnabledSynSrcNetworkSweep){
					ros.syslogSender.sendMail(fd);
				}
				break;
			case 15:
				if(ros.syslogSender.mailEnabledSynSrcPort){
					ros.syslogSender.sendMail(fd);
				}
				break;
			case 16:
				if(ros.syslogSender.mailEnabledSynSrcNetworkAndPortSweep){
					ros.syslogSender.sendMail(fd);
				}
				break;
			case 17:
				if(ros.syslogSender.mailEnabledSynDstUnreachableServer){
					ros.syslogSender.sendMail(fd);
				}
				break;

			case 18:
				if(ros.syslogSender.mailEnabledSynDstPortSweep){
					ros.syslogSender.sendMail(fd);
				}
				break;
			case 19:
				if(ros.syslogSender.mailEnabledSynDstNetworkAndPortSweep){
					ros.syslogSender.sendMail(fd);
				}
				break;

			case 24:
				if(ros.syslogSender.mailEnabledDeviceRestartsSendingFlows){
					ros.syslogSender.sendMail(fd);
				}
				break;
			case 25:
				if(ros.syslogSender.mailEnabledDeviceStopsSendingFlows){
					ros.syslogSender.sendMail(fd);
				}
				break;
			case 35:
				if(ros.syslogSender.mailEnabledInterfaceUsageTriggered){
					ros.syslogSender.sendMail(fd);
				}
				break;


			case 36:
				if(ros.syslogSender.mailEnabledInterfaceUsageCleared){
					ros.syslogSender.sendMail(fd);
				}
				break;


			}

		if (
				!ros.databaseManager
				.getSavedTable(
						savedTableName,
						createStatement,
						unlimited,
						maxAge)
						.myvector
						.addLimited((	prefd
								+fd.toString()
								+postfd
						).getBytes())

		) {
			ROS.customerData.systemAlert(
					"Dropping rows on table "
							+ savedTableName);

		}

	}
	void addEventSyslog(int type,CSyslogMatcherUser matcher) {
		if(CEventRunnerManager.hasTrigger[type]){
			long now=System.currentTimeMillis();
			JSONObject data = new JSONObject();
			JSONArray jas=new JSONArray();
			for(int i=0;i<=matcher.m.groupCount();i++){
				jas.put(new JSONObject().put("field_"+i,matcher.m.group(i)));
			}
			data.put("fields",jas);
			eventRunnerManager.addTrigger(now,type, data
					.put("time", now)
					.put("timeH", CROSUtils.getDateLong(now))
					)
					;

		}
	}

	void addEvent(int eventTypes,
			CFlowRecord flowRecord) {

		try{
			switch (eventTypes) {
			case -12:
				CBlacklistSubscription blacklist2 = ros
				.getBlacklistName(flowRecord.dstadd);
		blacklist2.hits++;
		JSONObject fd =flowRecord
		.toJSON()
		.put("time", flowRecord.now)
		.put("timeH", CROSUtils.getDateLong(flowRecord.now));

		fd.put("Eventer", CROSUtils.inet_btoa(flowRecord.dstadd));
		fd.put("Black List Type", "Destination");
		fd.put("Black List", blacklist2.url);
		fd.put("Severity", blacklist2.severity);
		fd.put("Confidence", blacklist2.confidence);
		fd.put("Category", blacklist2.display);
		fd.put("eventname", "Black List Dst");
		fd.put("Application", getApplicationName(flowRecord.appid));

		addDNSToEventAndSubmit(
				flowRecord.now,
				ros.triggertypesByName.get("Black List Dst"),
				fd,
				"events"
				+(ROS.isPostgres? "_"+(flowRecord.starttime-(flowRecord.starttime%ROS.eventsWindow)):"")
				+"(customerid,device,firstseen,eventtype,eventsrctype,eventsrc,message,datatype,data,datasource,category,confidence,severity,target,country_src,division_src,latit_src,longd_src,country_dst,division_dst,latit_dst,longd_dst)"
				, null,
				false,
				ROS.eventsWindow,
				customerid
				+"\t"+flowRecord.device.ip
				+"\t"+flowRecord.starttime
				+"\t"+eventTypes
				+"\t"+8
				+"\t"+CROSUtils.inet_btoa(flowRecord.dstadd)
				+"\t"+"Black List Dst Hit("+blacklist2.display+") "
				+ CROSUtils.inet_btoa(flowRecord.srcadd)
				+"->"+CROSUtils.inet_btoa(flowRecord.dstadd)
				+ "\t1\t",
				"\t"+blacklist2.url
				+"\t"+blacklist2.display
				+"\t"+blacklist2.confidence
				+"\t"+blacklist2.severity

				+"\t"+CROSUtils.inet_btoa(flowRecord.srcadd)
				+ros.getLocationString(flowRecord.srcadd)
				+ros.getLocationString(flowRecord.dstadd)
				+"\n"
		)
		;
		break;
			case -11:
				CBlacklistSubscription blacklist = ros
				.getBlacklistName(flowRecord.srcadd);
		blacklist.hits++;
		JSONObject fd2 =flowRecord
		.toJSON()
		.put("time", flowRecord.now)
		.put("timeH", CROSUtils.getDateLong(flowRecord.now));

		fd2.put("Eventer", CROSUtils.inet_btoa(flowRecord.srcadd));
		fd2.put("Black List", blacklist.url);
		fd2.put("Severity", blacklist.severity);
		fd2.put("Confidence", blacklist.confidence);
		fd2.put("Category", blacklist.display);
		fd2.put("Black List Type", "Source");
		fd2.put("Application", getApplicationName(flowRecord.appid));

		fd2.put("eventname", "Black List Src");

		addDNSToEventAndSubmit(
				flowRecord.now,
				ros.triggertypesByName.get("Black List Src"),
				fd2,
				"events"
				+(ROS.isPostgres? "_"+(flowRecord.starttime-(flowRecord.starttime%ROS.eventsWindow)):"")
				+"(customerid,device,firstseen,eventtype,eventsrctype,eventsrc,message,datatype,data,datasource,category,confidence,severity,target,country_src,division_src,latit_src,longd_src,country_dst,division_dst,latit_dst,longd_dst)"
				, null
				,false,
				ROS.eventsWindow,
				customerid
				+"\t"+flowRecord.device.ip
				+"\t"+flowRecord.starttime
				+"\t"+eventTypes
				+"\t"+8
				+"\t"+CROSUtils.inet_btoa(flowRecord.srcadd)
				+"\t"+"Black List Src Hit("+blacklist.display+") "
				+ CROSUtils.inet_btoa(flowRecord.srcadd)
				+"->"+CROSUtils.inet_btoa(flowRecord.dstadd)
				+ "\t1\t",
				"\t"+blacklist.url
				+"\t"+blacklist.display
				+"\t"+blacklist.confidence
				+"\t"+blacklist.severity

				+"\t"+CROSUtils.inet_btoa(flowRecord.dstadd)
				+ros.getLocationString(flowRecord.srcadd)
				+ros.getLocationString(flowRecord.dstadd)
				+"\n"
		)
		;
		break;
			}
		}catch(Exception e){
			log.warn(e+"\n"
					+eventTypes+"\n"
					+flowRecord.toJSON()
					,e.fillInStackTrace()
			);
		}
	}
	public void addProfiler(Hashtable params) {
		int id=CROSUtils.getParamValueInt(params,"profilerid",1);
		String name=CROSUtils.getParamValue(params,"profilername",
				"").trim();
		String description=CROSUtils.getParamValue(params,"profilerdescription",
				"").trim();
		String entries[]=(String[])params.get("profilerentry");
		String allowed[]=(String[])params.get("profilerallowed");
		int alertEntry=CROSUtils.getParamValueInt(params,"alertEntry",0);
		int alertExit=CROSUtils.getParamValueInt(params,"alertExit",0);
		if(id==1){
			CProfiler p=new CProfiler(this,ros.databaseManager.getNewUniqueID(),
					9999,
					name,description,
					(alertEntry==1),
					(alertExit==1)
			);
			p.updateEntry(CROSUtils.toIntArray(entries));
			p.updateAllowed(CROSUtils.toIntArray(allowed));
			p.save();
			profilers.add(p);
		}else{
			CProfiler p=getProfiler(CROSUtils.getParamValueInt(params,"profilerid",1));
			if(p!=null){
				p.update(name,description,
						(alertEntry==1),
						(alertExit==1));
				p.updateEntry(CROSUtils.toIntArray(entries));
				p.updateAllowed(CROSUtils.toIntArray(allowed));
				p.save();
			}
		}
	}
}
