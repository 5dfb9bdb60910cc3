/*
 * Matches a flow record whose application id is among the ids listed in value, separated by commas
 * or spaces, and inverts the result when negate is set.
 */
package ros.profiler;

import java.util.ArrayList;
import java.util.HashSet;

import ros.servers.CFlowRecord;

public class CProfileMatcherAppID extends CProfileBase {
	HashSet<Integer> individuals;
	ArrayList<Integer[]> ranges;

	public void updateValue(){
		HashSet<Integer> newindividuals=new HashSet<Integer>();
		ArrayList<Integer[]> newranges=new ArrayList<Integer[]>();

		// Example: "5, 7 9" yields 5, 7 and 9, and empty tokens from doubled separators are
		// skipped. A non-numeric token throws before the fields are replaced.
		for (String s:value.split(",")){
			s=s.replaceAll("  ", " ");
			s=s.replaceAll(" ", ",");
			for (String d:s.split(",")){
				if (d.isEmpty()) continue;
				newindividuals.add(Integer.parseInt(d));
			}
		}
		individuals=newindividuals;
		ranges=newranges;
	}

	public CProfileMatcherAppID(int id,String name, String description, String value, boolean negate) {
		super(id, 801, name, description, negate,value);
		updateValue();
	}

	@Override
	public boolean isUsing(int id) {
		return individuals.contains(id);
	}
	
	@Override
	public boolean match(CFlowRecord data) {
		checked++;
		final int appid=data.appid;
		if (individuals.contains(appid)){
			hits++;
			return true^negate;
		}
		for (Integer[] d:ranges){
			if (appid>=d[0] && appid<=d[1]){
				hits++;
				return true^negate;
			}
		}
		return false^negate;
	}
}
