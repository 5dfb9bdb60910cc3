/*
 * Keeps the set of traffic groups and a flat list of their address ranges, and maps an IP address
 * to the group whose range holds it. addTrafficGroup registers a group and merges its ranges into
 * subnetsList. That list is ordered by start address from highest to lowest and, for equal starts,
 * by end from lowest to highest, and the lookups rely on that order. mark is the per-flow entry
 * point: it clears the flow's customer or engine id, then findTG bisects the list, updates the
 * matched group's stats and stamps its id on the flow. Writers build a copy of subnetsList and
 * swap it in.
 */
package ros;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Logger;

import ros.servers.CFlowRecord;

public class CTrafficGroups {

	private static final Logger log = Logger
			.getLogger("CTrafficGroups");

	/**
	 * Ranges of all groups in the order described above; addTrafficGroupEntries and remove replace
	 * the whole list rather than edit it, so this class never changes a list a reader already
	 * holds.
	 */
	ArrayList<CTrafficGroupEntry> subnetsList = new ArrayList<CTrafficGroupEntry>();

	/**
	 * Returns the live list, not a copy; after the next add or remove the field points to a new
	 * list and the caller keeps the old snapshot.
	 */
	public ArrayList<CTrafficGroupEntry> getSubnetsList() {
		return subnetsList;
	}

	public ArrayList<CTrafficGroup> getAllTrafficGroups() {
		return allTrafficGroups;
	}

	public ConcurrentHashMap<String, CTrafficGroupEntry> getDeviceinterfaces() {
		return deviceinterfaces;
	}

	ArrayList<CTrafficGroup> allTrafficGroups = new ArrayList<CTrafficGroup>();
	ConcurrentHashMap<String, CTrafficGroupEntry> deviceinterfaces = new ConcurrentHashMap<String, CTrafficGroupEntry>();

	/**
	 * Shallow copy: the new list holds the same group objects.
	 */
	ArrayList<CTrafficGroup> clone(ArrayList<CTrafficGroup> current) {
		ArrayList<CTrafficGroup> clonedList = new ArrayList<CTrafficGroup>();
		for (CTrafficGroup d : current) {
			clonedList.add(d);
		}
		return clonedList;
	}

	/**
	 * A group whose id is already stored is not stored again, but its ranges are still merged; a
	 * range equal in start, end and owner object to an existing entry is then skipped.
	 */
	public void addTrafficGroup(CTrafficGroup tg) {
		if (getTrafficGroupByID(tg.id) == null) {
			allTrafficGroups.add(tg);
		}
		this.addTrafficGroupEntries(tg);
	}

	/**
	 * Each range is inserted before the first entry with a smaller start or, on an equal start,
	 * before the first entry with a larger end, and appended if there is none; for example starts
	 * [300, 100] plus a new start 200 become [300, 200, 100].
	 */
	public void addTrafficGroupEntries(CTrafficGroup tg) {
		ArrayList<CTrafficGroupEntry> cloned = (ArrayList<CTrafficGroupEntry>) subnetsList.clone();
		for (CTrafficGroupEntry against : tg.subnetlists) {
			boolean added = false;
			for (int i = 0; i < cloned.size(); i++) {
				CTrafficGroupEntry thisone = cloned.get(i);
				// Testing for exactly -1 works because BigInteger.compareTo returns only -1, 0 or
				// 1.
				if (thisone.startEntry.compareTo(against.startEntry) == -1) {
					cloned.add(i, against);
					added = true;
					break;
				} else if (thisone.startEntry.compareTo(against.startEntry) == 0) {
					if (thisone.endEntry.compareTo(against.endEntry) == 0) {
						// Same start and end: the range is added again only for a different owner
						// object, compared by reference, so one range can belong to several groups
						// and findEnd chooses among them.
						if (against.ownerGroup != thisone.ownerGroup) {
							cloned.add(i, against);
						}
						added = true;
						break;
					} else if (thisone.endEntry.compareTo(against.endEntry) == 1) {
						cloned.add(i, against);
						added = true;
						break;
					}
				}
			}
			if (!added) {
				cloned.add(against);
			}
		}
		// Swapping in the finished copy with one assignment means lookups never iterate a list
		// that is still being built.
		subnetsList = cloned;
	}

	/**
	 * Linear scan returning the first covering entry; given the order, that is the covering range
	 * with the highest start, and natted groups are not checked here.
	 */
	public CTrafficGroup get(BigInteger ip) {
		for (CTrafficGroupEntry check : subnetsList) {
			if (check.startEntry.compareTo(ip) < 1 && check.endEntry.compareTo(ip) > -1) {
				return check.ownerGroup;
			}
		}
		return null;
	}

	/**
	 * Resetting the id first leaves 0 on the flow when no group matches, and 0 is the id
	 * getTrafficGroupName reports as Other.
	 */
	CTrafficGroup mark(CDevice device, CFlowRecord flowRecord, boolean isSource) {
		// source true = source address, false = destination (engine)
		if (isSource) {
			flowRecord.customerid = 0;
			return findTG(device, flowRecord, flowRecord.srcadd, true);
		} else {
			flowRecord.engineid = 0;
			return findTG(device, flowRecord, flowRecord.dstadd, false);
		}
	}

	final static BigInteger ipOfInterest=CROSUtils.inet_atob("203.0.113.20");
	boolean tocheckold(CFlowRecord flowRecord, boolean isSource) {
		return true;
	}
	boolean tocheck(CFlowRecord flowRecord, boolean isSource) {
		return false;
	}
	CTrafficGroup findTG(CDevice device, CFlowRecord flowRecord, BigInteger ip, boolean isSource) {
		// The flag is passed on to hasInterface for natted groups; tocheck returns false for every
		// flow.
		boolean tocheck = tocheck(flowRecord, isSource);
		return findEnd(0, subnetsList.size() - 1, ip, tocheck, flowRecord, isSource);
	}

	private CTrafficGroup findEnd(int low, int high, BigInteger ip, boolean tocheck, CFlowRecord flowRecord,
			boolean isSource) {
		if (subnetsList.isEmpty()) {
			return null;
		}
		// Parses as (low + high) >>> 1 because + binds tighter than >>>, and the unsigned shift
		// keeps the midpoint non-negative even if the sum overflows.
		int mid = low + high >>> 1;
		CTrafficGroupEntry check = subnetsList.get(mid);
		// Starts descend as the index grows, so an ip past this entry's end lies towards lower
		// indices and an ip below its start towards higher ones.
		if (ip.compareTo(check.endEntry) < 1) {
			if (ip.compareTo(check.startEntry) > -1) {
				// Several entries can share this start, so the scan restarts at the first of them
				// and moves forward through ever larger ends.
				mid = findFirst(mid, check);
				while (mid < subnetsList.size()) {
					check = subnetsList.get(mid);
					// An entry only claims the flow if its end covers ip and, for a natted group, the
					// group owns one of the flow's interfaces; otherwise the next entry with the same
					// start is tried, and null is returned once none remain.
					if (ip.compareTo(check.endEntry) == 1 || (check.ownerGroup.natted == true
							&& !check.ownerGroup.hasInterface(flowRecord.device.ip, flowRecord.inif, flowRecord.outif,
									tocheck))) {
						if (mid + 1 < subnetsList.size()) {
							CTrafficGroupEntry next = subnetsList.get(mid + 1);
							if (next.startEntry.equals(check.startEntry)) {
								mid++;
								continue;
							}
						}
						return null;
					} else {
						// A match updates the group's stats for this direction and records its id
						// on the flow, as customer id for a source address or engine id for a
						// destination.
						check.ownerGroup.updateStats(flowRecord, isSource);
						if (isSource) {
							flowRecord.customerid = check.ownerGroup.id;
						} else {
							flowRecord.engineid = check.ownerGroup.id;
						}
						return check.ownerGroup;
					}

				}
			} else {
				if (mid + 1 > high) {
					return null;
				} else {
					return findEnd(mid + 1, high, ip, tocheck, flowRecord, isSource);
				}
			}
		} else {
			if (mid == 0) {
				return null;
			} else {
				return findEnd(low, mid - 1, ip, tocheck, flowRecord, isSource);
			}
		}
		return null;
	}

	/**
	 * Walks back recursively to the lowest index with the same start as check; the recursion depth
	 * equals the number of earlier entries sharing that start.
	 */
	private int findFirst(int pos, CTrafficGroupEntry check) {
		if (pos == 0) {
			return pos;
		} else {
			CTrafficGroupEntry previous = subnetsList.get(pos - 1);
			if (previous.startEntry.equals(check.startEntry)) {
				return findFirst(pos - 1, check);
			} else {
				return pos;
			}
		}
	}

	/**
	 * Same bisection as findEnd, but it never tries other entries with an equal start, returns
	 * null as soon as the matched group is natted and lacks the interface, and checks the device
	 * argument's ip rather than the flow's device.
	 */
	CTrafficGroup findTGOld(CDevice device, CFlowRecord flowRecord, BigInteger ip, boolean isSource) {
		int low = 0;
		int high = subnetsList.size() - 1;
		while (low <= high) {
			int mid = (low + high) >>> 1;
			CTrafficGroupEntry check = subnetsList.get(mid);
			if (ip.compareTo(check.endEntry) < 1) {
				if (ip.compareTo(check.startEntry) > -1) {
					if (check.ownerGroup.natted == true
							&& !check.ownerGroup.hasInterface(device.ip, flowRecord.inif, flowRecord.outif, false)) {
						return null;
					} else {
						check.ownerGroup.updateStats(flowRecord, isSource);
					}

					if (isSource) {
						flowRecord.customerid = check.ownerGroup.id;
					} else {
						flowRecord.engineid = check.ownerGroup.id;
					}
					return check.ownerGroup;
				}
				low = mid + 1;
			} else {
				high = mid - 1;
			}
		}
		return null;
	}

	/**
	 * Iterative form of the walk back in findFirst, logging a warning at each step.
	 */
	private int findMidStart(int mid, CTrafficGroupEntry check) {
		while (mid > 0 && subnetsList.get(mid - 1).startEntry.equals(check.startEntry)) {
			mid--;
			log.warn("checkip :mid :" + mid + " startEntry-1:" + CROSUtils.inet_btoa(subnetsList.get(mid - 1).startEntry)
					+ " startEntry:" + CROSUtils.inet_btoa(check.startEntry) + " endEntry:"
					+ CROSUtils.inet_btoa(check.endEntry) + " end match :" + "\t" + check);
			check = subnetsList.get(mid);
		}
		return mid;
	}

	/**
	 * Only groups that still own at least one entry in subnetsList are removed; the database
	 * deletes run once for every such entry, and the pruned copy replaces the list at the end.
	 */
	void remove(int removeid, CDatabaseManager databaseManager) {
		ArrayList<CTrafficGroupEntry> cloned = (ArrayList<CTrafficGroupEntry>) subnetsList.clone();
		Iterator<CTrafficGroupEntry> i = cloned.iterator();
		while (i.hasNext()) {
			CTrafficGroupEntry t = i.next();
			if (t.ownerGroup.id == removeid) {
				allTrafficGroups.remove(t.ownerGroup);
				databaseManager.executePrepared("delete from trafficgroups where id=?", new Object[] { removeid });
				databaseManager.ros.removeDataAccessGroupEntry(1, removeid);
				databaseManager.executePrepared("delete from trafficgroupsdeployed where id=?",
						new Object[] { removeid });
				databaseManager.executePrepared("delete from trafficgroupsubnets where id=?",
						new Object[] { removeid });
				i.remove();
			}
		}
		subnetsList = cloned;
	}

	/**
	 * Id 0 is reserved for Other; an id with no stored group yields Unknown: followed by the id,
	 * for example Unknown:42.
	 */
	public String getTrafficGroupName(Integer findid) {
		if (findid == 0) {
			return "Other";
		} else {
			for (CTrafficGroup a : allTrafficGroups) {
				if (a.id == findid) {
					return a.name;
				}
			}
		}
		return "Unknown:" + findid;
	}

	/**
	 * A numeric string is returned as parsed without checking that such a group exists; otherwise
	 * other in any letter case maps to 0, then names are tried, and -1 means no match.
	 */
	public int getTrafficGroupID(String value) {
		if (CROSUtils.isANumber(value)) {
			return Integer.parseInt(value);
		} else {
			if (value.toLowerCase().equalsIgnoreCase("other")) {
				return 0;
			}
			CTrafficGroup t = getTrafficGroup(value);
			if (t != null) {
				return t.id;
			}

		}
		return -1;
	}

	public List<CTrafficGroupEntry> getEntries() {
		return subnetsList;
	}

	public CTrafficGroup getTrafficGroupByID(int findid) {
		for (CTrafficGroup a : allTrafficGroups) {
			if (a.id == findid) {
				return a;
			}
		}
		return null;
	}

	/**
	 * A numeric value is resolved only by id and gives null if no group has it; only a failed
	 * parse falls through to the exact, case-sensitive name match.
	 */
	public CTrafficGroup getTrafficGroup(String value) {
		if (CROSUtils.isANumber(value)) {
			try {
				return getTrafficGroupByID(Integer.parseInt(value));
			} catch (Exception e) {
				log.warn(e, e.fillInStackTrace());
			}
		}
		for (CTrafficGroup a : allTrafficGroups) {
			if (a.name.equals(value)) {
				return a;
			}
		}
		return null;
	}

	CTrafficGroup findTrafficGroup(CDevice d, CInterfaceIP inip) {
		if (inip.ip.equals(BigInteger.ZERO)) {
			return null;
		}
		Iterator<CTrafficGroupEntry> i = subnetsList.iterator();
		BigInteger start = inip.ip.and(inip.mask);
		BigInteger end = (inip.ip).or(CROSUtils.invertBigInteger(inip.mask));
		while (i.hasNext()) {
			CTrafficGroupEntry t = i.next();
			if (t.startEntry.equals(start)) {
				if (t.endEntry.equals(end)) {
					return t.ownerGroup;
				}
			}
		}

		return null;
	}
}
