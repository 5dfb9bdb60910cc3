/*
 * Matches a flow record on its protocol number against single values and inclusive ranges from
 * value, and inverts the result when negate is set. The constructor calls updateValue, which
 * builds the sets.
 */
package ros.profiler;

import java.util.ArrayList;
import java.util.HashSet;

import ros.servers.CFlowRecord;

public class CProfileMatcherProtocol extends CProfileBase {
	HashSet<Integer> individuals;
	ArrayList<Integer[]> ranges;

	public void updateValue(){
		HashSet<Integer> newindividuals=new HashSet<Integer>();
		ArrayList<Integer[]> newranges=new ArrayList<Integer[]>();

		for (String s:value.split(",")){
			s=s.replaceAll("  ", " ");
			s=s.replaceAll(" ", ",");
			for (String d:s.split(",")){
				// Skips the empty tokens left by a comma followed by a space.
				if (d.isEmpty()) continue;
				if (d.contains("-")){
					String r[]=d.split("-");
					int leftin=Integer.parseInt(r[0]);
					int rightin=Integer.parseInt(r[1]);
					// Reversed bounds are swapped, so "17-6" covers 6 through 17. Equal bounds
					// become one value.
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

	public CProfileMatcherProtocol(int id,String name, String description, String value, boolean negate) {
		super(id, 7, name, description, negate,value);
		updateValue();
	}
	
	@Override
	public boolean match(CFlowRecord data) {
		checked++;
		if (individuals.contains(data.proto)){
			hits++;
			return true^negate;
		}
		for (Integer[] d:ranges){
			if (data.proto>=d[0] && data.proto<=d[1]){
				hits++;
				return true^negate;
			}
		}
		return false^negate;
	}
}
