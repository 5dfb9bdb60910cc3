/*
 * Matches a flow record by its device ip against single addresses, inclusive ranges and masked
 * subnets parsed from value, and inverts the result when negate is set. updateValue parses into
 * new collections and assigns them only at the end. The constructor calls updateValue, so match
 * finds them set.
 */
package ros.profiler;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashSet;

import ros.CROSUtils;
import ros.servers.CFlowRecord;

public class CProfileMatcherDevice extends CProfileBase {
	HashSet<BigInteger> individuals;
	ArrayList<BigInteger[]> ranges;
	ArrayList<BigInteger[]> subnets;

	public void updateValue(){
		HashSet<BigInteger> newindividuals=new HashSet<BigInteger>();
		ArrayList<BigInteger[]> newranges=new ArrayList<BigInteger[]>();
		ArrayList<BigInteger[]> newsubnets=new ArrayList<BigInteger[]>();

		for (String s:value.split(",")){
			s=s.replaceAll("  ", " ");
			s=s.replaceAll(" ", ",");
			for (String d:s.split(",")){
				// A token with a dash is a range. Reversed bounds are swapped, and equal bounds
				// become a single address.
				if (d.contains("-")){
					String r[]=d.split("-");
					final BigInteger leftin=CROSUtils.inet_atob(r[0]);
					final BigInteger rightin=CROSUtils.inet_atob(r[1]);
					switch (leftin.compareTo(rightin)){
					case -1:
						newranges.add(new BigInteger[]{leftin,rightin});
						break;
					case 0://equal
						newindividuals.add(leftin);
						break;
					default://1
						newranges.add(new BigInteger[]{rightin,leftin});
						break;
					}
				}else if (d.contains("/")){
					// The mask part is parsed by inet_atob just like the address. The address is
					// ANDed with the mask, so the stored network compares directly with a masked
					// device ip.
					String r[]=d.split("/");
					//stored as {masked network address, mask}
					newsubnets.add(new BigInteger[]{CROSUtils.inet_atob(r[0]).and(CROSUtils.inet_atob(r[1])),CROSUtils.inet_atob(r[1])});
				}else{
					newindividuals.add(CROSUtils.inet_atob(d));
				}
			}
		}
		individuals=newindividuals;
		ranges=newranges;
		subnets=newsubnets;
	}

	public CProfileMatcherDevice(int id,String name, String description, String value, boolean negate) {
		super(id, 11, name, description, negate,value);
		updateValue();
	}
	
	@Override
	public boolean match(CFlowRecord data) {
		checked++;
		if (individuals.contains(data.device.ip)){
			hits++;
			return true^negate;
		}
		for (BigInteger[] d:ranges){
			// Inclusive test: compareTo above -1 means at least the low bound, and below 1 means
			// at most the high bound.
			if (data.device.ip.compareTo(d[0])>-1 && data.device.ip.compareTo(d[1])<1){
				hits++;
				return true^negate;
			}
		}
		for (BigInteger[] d:subnets){
			if (data.device.ip.and(d[1]).equals(d[0])){
				hits++;
				return true^negate;
			}
		}
		return false^negate;
	}
}
