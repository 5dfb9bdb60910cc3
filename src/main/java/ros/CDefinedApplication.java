/*
 * Holds one customer's defined application: id, rank, name, description and the profile it refers
 * to. save counts rows with this id and customer id in definedapplications, inserting when the
 * count is zero and otherwise updating name, descr, rank and flowobject. The profile's id is
 * stored as flowobject.
 */
package ros;

import ros.profiler.CProfileBase;

public class CDefinedApplication {
	int id;
	int rank;
	CProfileBase profile;
	String name;
	String description;
	CCustomerData customerData;

	public int getId() {
		return id;
	}

	public int getRank() {
		return rank;
	}

	public CProfileBase getProfile() {
		return profile;
	}

	public String getName() {
		return name;
	}

	public String getDescription() {
		return description;
	}

	/**
	 * customerData supplies the customerid that save uses with id as the row key, and save reads
	 * profile.id, so profile must be set before saving.
	 */
	public CDefinedApplication(CCustomerData customerData, int id, int rank, CProfileBase profile, String name, String description) {
		this.customerData = customerData;
		this.id = id;
		this.rank = rank;
		this.profile = profile;
		this.name = name;
		this.description = description;
	}

	void save(CDatabaseManager databaseManager) {
		if (databaseManager.getLongFromDB("select count(*)::bigint from definedapplications where id=? and customerid=?", new Object[] { id, customerData.customerid }, 0) == 0) {
			databaseManager.executePrepared("insert into definedapplications (customerid,id,rank,flowobject,name,descr) values (?,?,?,?,?,?)",
					new Object[] { customerData.customerid, id, rank, profile.id, name, description });
		} else {
			databaseManager.executePrepared("update definedapplications set name=?, descr=? , rank=? , flowobject=? Where id=? and customerid=?",
					new Object[] { name, description, rank, profile.id, id, customerData.customerid });
		}
	}
}
