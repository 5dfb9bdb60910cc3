/*
 * Keeps a named list of CIPRange entries, with adding, removal by exact bounds, and lookup of the
 * first range that contains an address.
 */
package ros;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Iterator;

public class CIPRanges {
	public String name;
	public ArrayList<CIPRange> list = new ArrayList<CIPRange>();

	public String getName() {
		return name;
	}

	public ArrayList<CIPRange> getList() {
		return list;
	}

	public CIPRanges(String name) {
		this.name = name;
	}

	public void add(BigInteger start, BigInteger end) {
		list.add(new CIPRange(start, end));
	}

	/**
	 * Only the first range with exactly these bounds is removed; returning right after the removal
	 * stops the for-each loop from going on over the changed list.
	 */
	public void removeRange(BigInteger start, BigInteger end) {
		for (CIPRange range : list) {
			if (range.start.equals(start) && range.end.equals(end)) {
				list.remove(range);
				return;
			}
		}
		Iterator<CIPRange> it = list.iterator();
		while (it.hasNext()) {
			CIPRange range = it.next();
			if (range.start.equals(start) && range.end.equals(end)) {
				it.remove();
				return;
			}
		}

	}

	/**
	 * Bounds already present are updated in place instead of being added twice; matching uses the
	 * bounds as given, though CIPRange may have stored them swapped.
	 */
	public void add(BigInteger start, BigInteger end, String countryiso, String region, Double lat, Double longd) {
		for (CIPRange range : list) {
			if (range.start.equals(start) && range.end.equals(end)) {
				range.countryiso = countryiso;
				range.region = region;
				range.lat = lat;
				range.longd = longd;
				return;
			}
		}

		list.add(new CIPRange(start, end, countryiso, region, lat, longd));
	}

	/**
	 * Returns the first match in list order, so with overlapping ranges the one earlier in the
	 * list wins; null when none contains the address.
	 */
	public CIPRange inRange(BigInteger ip) {
		for (CIPRange range : list)
			if (ip.compareTo(range.start) > -1 && range.end.compareTo(ip) > -1) {
				return range;
			}

		return null;
	}

}
