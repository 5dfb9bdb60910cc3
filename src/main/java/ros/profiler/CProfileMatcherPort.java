/*
 * Matches a flow record when either its destination or source port is a listed port or lies inside
 * an inclusive range from value, and inverts the result when negate is set. updateValue replaces
 * both collections only after the whole value parses.
 */
package ros.profiler;

import java.util.ArrayList;
import java.util.HashSet;

import ros.servers.CFlowRecord;

public class CProfileMatcherPort extends CProfileBase {
	HashSet<Integer> individuals;
	ArrayList<Integer[]> ranges;

	public void updateValue(){
		HashSet<Integer> newindividuals=new HashSet<Integer>();
		ArrayList<Integer[]> newranges=new ArrayList<Integer[]>();

		for (String s:value.split(",")){
			s=s.replaceAll("  ", " ");
			s=s.replaceAll(" ", ",");
			for (String d:s.split(",")){
				// Example: "80, 443" splits into "80" and " 443". The latter becomes ",443", and
				// its empty first token is skipped here.
				if (d.isEmpty()) continue;
				if (d.contains("-")){
					String r[]=d.split("-");
					int leftin=Integer.parseInt(r[0]);
					int rightin=Integer.parseInt(r[1]);
					// Example: "90-80" is stored as the range {80,90}, and "22-22" as the single
					// port 22.
					if (leftin==rightin){
						newindividuals.add(leftin);
					}else if (leftin<rightin){
						newranges.add(new Integer[]{leftin,rightin});
					}else{
						newranges.add(new Integer[]{rightin,leftin});
					}
				}else{
					newindividuals.add(Integer.parseInt(d));
				}
			}
		}
		individuals=newindividuals;
		ranges=newranges;
	}

	public CProfileMatcherPort(int id,String name, String description, String value, boolean negate) {
		super(id, 6, name, description, negate,value);
		updateValue();
	}
	
	@Override
	public boolean match(CFlowRecord data) {
		checked++;
		if (individuals.contains(data.dstport) || individuals.contains(data.srcport)){
			hits++;
			return true^negate;
		}
		for (Integer[] d:ranges){
			if (data.dstport>=d[0] && data.dstport<=d[1]){
				hits++;
				return true^negate;
			}
			if (data.srcport>=d[0] && data.srcport<=d[1]){
				hits++;
				return true^negate;
			}
		}
		return false^negate;
	}
}
