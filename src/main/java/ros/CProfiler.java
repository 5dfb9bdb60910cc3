/*
 * Holds two ordered lists of profile objects drawn from the customer's flowObjects map: entry
 * profiles and allowed profiles. A flow record counts as a hit when it matches an entry profile
 * and also any allowed profile. addException stores clones of the first 20 exception records but
 * counts every one, and can raise an event through the customer data. save, loadEntryAndAllowed
 * and remove mirror the profiler row and its two link tables in the database, storing each
 * profile's list position as its rank. The update and JSON methods edit and export the same
 * in-memory state.
 */
package ros;

import java.math.BigInteger;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Vector;

import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

import ros.profiler.CProfileBase;
import ros.servers.CFlowRecord;

public class CProfiler {
	private static Logger log = Logger.getLogger("CProfiler");
	int id;
	String name;
	CCustomerData cd;
	
	
	public boolean alertentry=false;
	public boolean alertexit=false;
	int rank=99999;
	public long hits=0,checked=0;
	/**
	 * checked rises on every call to matchAllowedProfiles, which happens once per matching entry
	 * profile, so one record can add more than one.
	 */
	public long getChecked() {
		return checked;
	}
	/**
	 * Capped at 20 clones by addException and emptied by clearExceptions.
	 */
	public Vector<CFlowRecord> exceptions=new Vector<CFlowRecord>();
	
	public HashSet<BigInteger> clients=new HashSet<BigInteger>();
	public HashSet<BigInteger> getClients() {
		return clients;
	}
	public Vector<CFlowRecord> getExceptions() {
		return exceptions;
	}
	/**
	 * exceptionposition keeps counting past the stored list, so it is clamped. For example, 35
	 * exceptions counted with 20 stored returns 20.
	 */
	public long getExceptionposition() {
		if (exceptionposition>exceptions.size())
			return exceptions.size();
		return exceptionposition;
	}
	/**
	 * Unclamped count since the last clearExceptions.
	 */
	public long getExceptionCount() {
		return exceptionposition;
	}
	long exceptionposition=0;
	/**
	 * Running totals that clearExceptions does not reset; toJSONShort reports
	 * exceptioncountpersist and hitspersist.
	 */
	long exceptioncountpersist=0;
	long hitspersist=0;
	long lastexceptioncountpersist=0;
	long lasthitspersist=0;
	
	String description;
	void addException(CFlowRecord flowRecord) {
		// only the first 20 exceptions are kept, all of them are counted
		if (exceptionposition<20) { 
			// The clone is taken before the posture is set to -20 below, so the stored copy keeps
			// the posture the record arrived with.
			CFlowRecord t=flowRecord.getClone();
			
			exceptions.add(t);
		}
		if (alertexit) {
			// The caller's record, not the clone, is changed before it is passed on to the event.
			flowRecord.posture = -20;
			cd.addEventforProfiler(this,-20,flowRecord, name);
				
		}
	
		// The count is raised only after the size check, so calls made at counts 0 through 19 are
		// stored and the 21st and later calls are only counted.
		exceptionposition ++;				
		exceptioncountpersist ++;
		
	}
	
	public long getHits() {
		return hits;
	}

	public int getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getDescription() {
		return description;
	}

	public Vector<CProfileBase> getEntryProfiles() {
		return entryProfiles;
	}

	public Vector<CProfileBase> getAllowedProfiles() {
		return allowedProfiles;
	}

	Vector<CProfileBase> entryProfiles=new Vector<CProfileBase>();

	public boolean isAlertentry() {
		return alertentry;
	}

	public boolean isAlertexit() {
		return alertexit;
	}

	public int getRank() {
		return rank;
	}

	Vector<CProfileBase> allowedProfiles=new Vector<CProfileBase>();
	

	/**
	 * Leaves id, rank and both profile lists unchanged.
	 */
	void update(String name,String description,boolean alertentry,boolean alertexit){
		this.alertentry=  alertentry;
		this.alertexit=alertexit;
		this.name=name;
		this.description=description;
		
	}
	
	/**
	 * Both profile lists start empty; loadEntryAndAllowed or the add methods fill them.
	 */
	public CProfiler (CCustomerData cd,int id,int rank,String name,String description,boolean  alertentry,boolean alertexit) {
		this.rank=rank;
		this.alertentry=alertentry;
		this.alertexit=alertexit;
		this.cd=cd;
		this.id=id;
		this.name=name;
		this.description=description;
		log.debug("Creating "+this.toString());
	}
	 /**
	  * Returns on the first allowed profile that matches. With an empty allowed list it returns
	  * false, so such a profiler never records hits.
	  */
	 boolean matchAllowedProfiles(CFlowRecord flowRecord){
		checked++;
		for (CProfileBase p:allowedProfiles) {
				if (p.match(flowRecord)) {
					return true;
				}
		}
		return false;
	}
	 /**
	  * Membership is decided by profile id, not by object identity.
	  */
	 public boolean isUsingFlowObjectEntry(int id) {
		 for(CProfileBase p:entryProfiles) {
			 if (p.id==id)
				 return true;
			 
		 }
		 return false;		 
	 }
	 public boolean isUsingFlowObjectAllowed(int id) {
		 for(CProfileBase p:allowedProfiles) {
			 if (p.id==id)
				 return true;
			 
		 }
		 return false;		 
	 }
	 /**
	  * Each entry profile that matches triggers the allowed check. The first time that check
	  * passes, hits and hitspersist rise once and the scan stops.
	  */
	 boolean matchEntry(CFlowRecord flowRecord) {
		 for(CProfileBase p:entryProfiles) {
			 if (p.match(flowRecord)) {
				 if (matchAllowedProfiles(flowRecord)) {
					
					 hits++;					
					 hitspersist++;
					 return true;
				 }
			 }
			
		 }
		 return false;
	 }
	
	@Override
	public String toString() {		
		return name+" "+description+" "+id+" entryProfiles:"+entryProfiles.size()+" allowedProfiles:"+allowedProfiles.size();
	}
	public void save() {
			
		// A count of zero means no row exists yet, so a full row is inserted. Otherwise the
		// existing row is updated in place.
		if (cd.ros.databaseManager.getLongFromDB ("select count(*)::bigint from profilers where id=? and customerid=?",new Object[] {id,cd.customerid},0L)==0) {
			cd.ros.databaseManager.executePrepared("insert into profilers values (?,?,?,?,?,?,?)",new Object[] {cd.customerid,id,rank,name,description,alertentry,alertexit});
		} else
			cd.ros.databaseManager.executePrepared("UPDATE profilers SET name=?,descr=?,rank=?,alertentry=?,alertexit=? where id=? and customerid=?",new Object[] {name,description,rank,alertentry,alertexit,id,cd.customerid});
		
		
		// The links are wiped first, so the count check in the loop only finds rows written
		// earlier in this same loop. For a list [A,B,A], A is inserted with rank 0, B with rank 1,
		// then A is updated to rank 2.
		cd.ros.databaseManager.executePrepared("delete from  profilerstoentryprofiles where customerid=? and profilerid=?",new Object[] {cd.customerid,id});
		for(int i=0;i<entryProfiles.size();i++) {
			CProfileBase p=entryProfiles.elementAt(i);
			if (cd.ros.databaseManager.getLongFromDB ("select count(*)::bigint from profilerstoentryprofiles where customerid=? and profilerid=? and entryprofileid=? ",new Object[] {cd.customerid,id,p.id},0L)==0) {
				cd.ros.databaseManager.executePrepared("insert into profilerstoentryprofiles values (?,?,?,?)",new Object[] {cd.customerid,id,p.id,i});
			} else {
				cd.ros.databaseManager.executePrepared("update profilerstoentryprofiles set rank=?  where customerid=? and profilerid=? and entryprofileid=?",new Object[] {i,cd.customerid,id,p.id});
			}
		}
		
		cd.ros.databaseManager.executePrepared("delete from  profilerstoallowedprofiles where customerid=? and profilerid=?",new Object[] {cd.customerid,id});
		for(int i=0;i<allowedProfiles.size();i++) {
			CProfileBase p=allowedProfiles.elementAt(i);
			if (cd.ros.databaseManager.getLongFromDB ("select count(*)::bigint from profilerstoallowedprofiles where customerid=? and profilerid=? and allowedprofileid=? ",new Object[] {cd.customerid,id,p.id},0L)==0) {
				cd.ros.databaseManager.executePrepared("insert into profilerstoallowedprofiles values (?,?,?,?)",new Object[] {cd.customerid,id,p.id,i});
			} else {
				cd.ros.databaseManager.executePrepared("update profilerstoallowedprofiles set rank=?  where customerid=? and profilerid=? and allowedprofileid=?",new Object[] {i,cd.customerid,id,p.id});
			}
		}
	}
	/**
	 * Missing ids are appended in the order of ret, then profiles whose ids are absent from ret
	 * are dropped. Surviving profiles keep their old positions. For example, [5,7] with ret {7,9}
	 * becomes [5,7,9], then [7,9]. Unknown ids are logged and skipped.
	 */
	void updateEntry(int[] ret) {
		for (int sid:ret) {
			if (!isUsingFlowObjectEntry(sid)) {
				if (cd.flowObjects.containsKey(sid)) {
					CProfileBase pb=cd.flowObjects.get(sid);
					addEntryProfile(pb);
				} else {
					log.warn("Trying to add unknown updateEntry entry:"+sid+" to "+this);
				}
			}
			
		}
		// Removal goes through the iterator because removing from the Vector during a for-each
		// would throw ConcurrentModificationException.
		Iterator<CProfileBase> it=entryProfiles.iterator();
		while (it.hasNext()){
			CProfileBase pb=it.next();
			if (!inArray(pb.id,ret)) {
				log.warn("Removing updateEntry entry:"+pb);
				it.remove();
			}
		}
	
		
	}
	/**
	 * The same add-then-prune steps as updateEntry, applied to the allowed list.
	 */
	void updateAllowed(int[] ret) {
		for (int sid:ret) {
			if (!isUsingFlowObjectAllowed(sid)) {
				if (cd.flowObjects.containsKey(sid)) {
					CProfileBase pb=cd.flowObjects.get(sid);
					addAllowedProfile(pb);
				} else {
					log.warn("Trying to add unknown updateAllowed entry:"+sid+" to "+this);
				}
			}
			
		}
		Iterator<CProfileBase> it=allowedProfiles.iterator();
		while (it.hasNext()){
			CProfileBase pb=it.next();
			if (!inArray(pb.id,ret)) {
				log.warn("Removing updateAllowed entry:"+pb);
				it.remove();
			}
		}
	}
	public void addEntryProfile(CProfileBase pb) {
		log.debug("Adding addEntryProfile "+pb+" to:"+this);
		entryProfiles.add(pb);
	}
	public void addAllowedProfile(CProfileBase pb) {
		log.debug("Adding addAllowedProfile "+pb+" to:"+this);
		allowedProfiles.add(pb);
	}
	/**
	 * Rows are read ordered by rank, which restores the order save wrote. They are appended to
	 * whatever the lists already hold. Ids not present in flowObjects are logged and skipped.
	 */
	void loadEntryAndAllowed() {
		Vector v=	cd.ros.databaseManager.getVectorFromDBprepared("select entryprofileid from profilerstoentryprofiles where customerid=? and profilerid=? order by rank asc", new Object[] {cd.customerid,id});
		for (int i=0;i<v.size();i++) {
			Object[] o=(Object[])v.elementAt(i);
			// Casting through Number accepts whichever integer type the driver returns for the
			// column.
			int entryid=((Number)o[0]).intValue();
			if (cd.flowObjects.containsKey(entryid)) {
				CProfileBase pb=cd.flowObjects.get(entryid);
				this.addEntryProfile(pb);
			} else {
				log.warn("Trying to add unknown loadEntryAndAllowed entry:"+entryid+" to "+this);
			}
		
		}
		v=	cd.ros.databaseManager.getVectorFromDBprepared("select allowedprofileid from profilerstoallowedprofiles where customerid=? and profilerid=? order by rank asc", new Object[] {cd.customerid,id});
		for (int i=0;i<v.size();i++) {
			Object[] o=(Object[])v.elementAt(i);
			int entryid=((Number)o[0]).intValue();
			if (cd.flowObjects.containsKey(entryid)) {
				CProfileBase pb=cd.flowObjects.get(entryid);
				this.addAllowedProfile(pb);
			} else {
				log.warn("Trying to add unknown loadEntryAndAllowed allowed:"+entryid+" to "+this);
			}
			
		}
	}
	
	/**
	 * Resets only the stored list and the current count; the persist totals remain.
	 */
	void clearExceptions(){
		exceptions.clear();
		exceptionposition=0;
	}
	private boolean inArray(int id,int[] ret) {
		for(int evalue:ret) {
			if (id==evalue)
				return true;
		}
		return false;
	}
	/**
	 * Deletes only the database rows; the in-memory lists and counters are untouched.
	 */
	void remove(){
		cd.ros.databaseManager.executePrepared("delete from profilers where customerid=? and id=?",new Object[] {cd.customerid,id});
		cd.ros.databaseManager.executePrepared("delete from  profilerstoentryprofiles where customerid=? and profilerid=?",new Object[] {cd.customerid,id});
		cd.ros.databaseManager.executePrepared("delete from  profilerstoallowedprofiles where customerid=? and profilerid=?",new Object[] {cd.customerid,id});
	}
	JSONArray getEntryJSON(){
		JSONArray jsa=new JSONArray();
		for (CProfileBase entry:entryProfiles) {
			jsa.put(entry.toJSON());
		}
		return jsa;
		
	}
	JSONArray getAllowedJSON(){
		JSONArray jsa=new JSONArray();
		for (CProfileBase entry:allowedProfiles) {
			jsa.put(entry.toJSON());
		}
		return jsa;
		
	}
	/**
	 * Uses the persist totals and the client set's size rather than the resettable counters.
	 */
	JSONObject toJSONShort() {
		return new JSONObject()
				.put("id", id)
				.put("name", name)
				.put("description", description)
				.put("alertentry", alertentry)
				.put("alertexit", alertexit)
				.put("clients", clients.size())
				.put("hits", hitspersist)
				.put("exceptions",exceptioncountpersist);
	}
	/**
	 * The full definition, including rank and both profile lists, but no counters.
	 */
	JSONObject toJSON() {
		return new JSONObject()
				.put("id", id)
				.put("name", name)
				.put("description", description)
				.put("alertentry", alertentry)
				.put("alertexit", alertexit)
				.put("rank", rank)				
				.put("entry", getEntryJSON())
				.put("allowed", getAllowedJSON());
	}
	/**
	 * Every element must be an object with an integer "id". Otherwise org.json throws before
	 * updateEntry runs, leaving the lists unchanged.
	 */
	void updateEntries(JSONArray data) {
		int[] ret=new int[data.length()];
		for (int i=0;i<data.length();i++) {
			ret[i]=data.getJSONObject(i).getInt("id");	
		}
		updateEntry(ret);
	}
	
	void updateAllows(JSONArray data) {
		int[] ret=new int[data.length()];
		for (int i=0;i<data.length();i++) {
			ret[i]=data.getJSONObject(i).getInt("id");	
		}
		updateAllowed(ret);
	}
	
	boolean sameEntry(JSONArray data) {
		return sameIDs(data,entryProfiles);
	}
	boolean sameAllowed(JSONArray data) {
		return sameIDs(data,allowedProfiles);
	}
	
	/**
	 * Builds the ids from the JSON and the ids of the list in its current order, then leaves the
	 * comparison to CROSUtils.arraysAreSame.
	 */
	boolean sameIDs(JSONArray data,Vector<CProfileBase> dataV) {
		int[] left=CROSUtils.getJSONIntArray(data, "id");
		int[] right=getVectorIDs(dataV);
		return CROSUtils.arraysAreSame(left,right);
		
	}
	int[] getVectorIDs(Vector<CProfileBase> data) {
		int ids[]=new int[data.size()];
		for (int i=0;i<data.size();i++) {
			ids[i]=data.elementAt(i).id;
		}
		return ids;
	}

}
