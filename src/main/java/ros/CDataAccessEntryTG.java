/*
 * Data access entry of type 1 that wraps a traffic group. The group's id serves as the entry id,
 * device merging and rule building are passed on to the group, and mergeTrafficGroups adds only
 * that id.
 */
package ros;

import java.math.BigInteger;
import java.util.HashMap;
import java.util.HashSet;

public class CDataAccessEntryTG extends CDataAccessEntryBase {
	CTrafficGroup tg;

	public CTrafficGroup getTg() {
		return tg;
	}

	public CDataAccessEntryTG(int dagid , CTrafficGroup tg) {
		super (dagid,1,tg.id);
		this.tg = tg;
	}

	@Override
	void mergeDevices(HashMap<BigInteger, HashSet> devices) {
		tg.mergeDevices(devices);
	}

	@Override
	void addRules(StringBuilder sb) {
		tg.addRules(sb);
	}

	@Override
	void mergeTrafficGroups(HashSet<Integer> tgs) {
		tgs.add(tg.id);
	}
}
