/*
 * Holds an inclusive range of addresses as BigInteger bounds, with optional country, region and
 * coordinates, and tests whether an address falls inside it.
 */
package ros;

import java.math.BigInteger;

public class CIPRange {
	public BigInteger start;
	public BigInteger end;
	public String region = "";
	public String countryiso = "";

	public BigInteger getStart() {
		return start;
	}

	public BigInteger getEnd() {
		return end;
	}

	public String getRegion() {
		return region;
	}

	public String getCountryiso() {
		return countryiso;
	}

	public Double getLat() {
		return lat;
	}

	public Double getLongd() {
		return longd;
	}

	public Double lat = 0.0;
	public Double longd = 0.0;

	public CIPRange(String name, BigInteger start, BigInteger end) {
		this(start, end, "", "", 0.0, 0.0);
	}

	public CIPRange(BigInteger start, BigInteger end) {
		this(start, end, "", "", 0.0, 0.0);

	}

	public CIPRange(BigInteger start, BigInteger end, String countryiso, String region, Double lat, Double longd) {
		this.lat = lat;
		this.longd = longd;
		this.countryiso = countryiso;
		// keep start <= end
		if (start.compareTo(end) < 1) {
			this.start = start;
			this.end = end;
		} else {
			this.start = end;
			this.end = start;
		}
		this.region = region;
	}

	public boolean inRange(BigInteger ip) {
		// Both ends are inclusive: with start 5 and end 10, both 5 and 10 are in range.
		return (ip.compareTo(start) > -1 && end.compareTo(ip) > -1);
	}

}
