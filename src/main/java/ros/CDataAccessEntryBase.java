/*
 * One entry of a data access group, keyed by group id, a numeric type and an entry id. Subclasses
 * decide how it merges devices and traffic group ids and how it appends rule text; getRule returns
 * an empty string here.
 */
package ros;

import java.math.BigInteger;
import java.util.HashMap;
import java.util.HashSet;

public abstract class CDataAccessEntryBase {

	int type;
	int id;
	int dataAccessGroupid;
	
	public CDataAccessEntryBase(int dataAccessGroupid,int type, int id) {
		this.dataAccessGroupid = dataAccessGroupid;
		this.type = type;
		this.id = id;
	}
	
	public int getType() {
		return type;
	}

	public int getId() {
		return id;
	}
	public int getDataAccessGroupid() {
		return dataAccessGroupid;
	}

	String getRule() {
		return "";
	}
	
	
	/**
	 * The row uses the dagid argument, not the stored dataAccessGroupid field.
	 */
	void save(CDatabaseManager db , int dagid) {
		db.executePrepared("insert into dataaccessgroups (dataccessroupid,type,entryid) values (?,?,?)" , 
				new Object[] {dagid , type , id  });
	}

	abstract void mergeDevices(HashMap<BigInteger, HashSet> devices) ;
	abstract void addRules(StringBuilder sb);
	abstract void mergeTrafficGroups(HashSet<Integer> tgs);

}
