/*
 * Matches a flow record on its source MAC only, as a long from macToLong, against single values
 * and inclusive ranges listed in value, and inverts the result when negate is set. updateValue
 * rebuilds both collections, and the constructor calls it.
 */
package ros.profiler;

import java.util.ArrayList;
import java.util.HashSet;

import ros.CROSUtils;
import ros.servers.CFlowRecord;

public class CProfileMatcherMACSrc extends CProfileBase {
	HashSet<Long> individuals;
	ArrayList<Long[]> ranges;

	public void updateValue(){
		HashSet<Long> newindividuals=new HashSet<Long>();
		ArrayList<Long[]> newranges=new ArrayList<Long[]>();

		for (String s:value.split(",")){
			s=s.replaceAll("  ", " ");
			s=s.replaceAll(" ", ",");
			// Commas and spaces both separate entries. A token with a dash is a range stored low
			// to high, and equal bounds collapse to one value.
			for (String d:s.split(",")){
				if (d.contains("-")){
					String r[]=d.split("-");
					long leftin=CROSUtils.macToLong(r[0]);
					long rightin=CROSUtils.macToLong(r[1]);
					if (leftin==rightin){
						newindividuals.add(leftin);
					}else if (leftin<rightin){
						newranges.add(new Long[]{leftin,rightin});
					}else{
						newranges.add(new Long[]{rightin,leftin});
					}
				}else{
					newindividuals.add(CROSUtils.macToLong(d));
				}
			}
		}
		individuals=newindividuals;
		ranges=newranges;
	}

	public CProfileMatcherMACSrc(int id,String name, String description, String value, boolean negate) {
		super(id, 8, name, description, negate,value);
		updateValue();
	}
	
	@Override
	public boolean match(CFlowRecord data) {
		checked++;
		if (individuals.contains(data.macsrc)){
			hits++;
			return true^negate;
		}
		for (Long[] d:ranges){
			if (data.macsrc>=d[0] && data.macsrc<=d[1]){
				hits++;
				return true^negate;
			}
		}
		return false^negate;
	}
}
