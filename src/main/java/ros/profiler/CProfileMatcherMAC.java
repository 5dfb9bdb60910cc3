/*
 * Matches a flow record when its source or destination MAC, as a long, is in a set of single
 * values or inside an inclusive range from value, and inverts the result when negate is set.
 * Parsing builds new collections and swaps them in only at the end.
 */
package ros.profiler;

import java.util.ArrayList;
import java.util.HashSet;

import org.apache.log4j.Logger;

import ros.CROSUtils;
import ros.servers.CFlowRecord;

public class CProfileMatcherMAC extends CProfileBase {
	private static final Logger log = Logger.getLogger(CProfileMatcherMAC.class.getSimpleName());
	HashSet<Long> individuals;
	ArrayList<Long[]> ranges;

	@Override
	public void updateValue(){
		log.debug("Updating value:"+value);
		HashSet<Long> newindividuals=new HashSet<Long>();
		ArrayList<Long[]> newranges=new ArrayList<Long[]>();

		// Tokens are split on commas and then on spaces, so "a b,c" gives three entries.
		for (String s:value.split(",")){
			s=s.replaceAll("  ", " ");
			s=s.replaceAll(" ", ",");
			for (String d:s.split(",")){
				if (d.contains("-")){
					final String r[]=d.split("-");
					final long leftin=CROSUtils.macToLong(r[0]);
					final long rightin=CROSUtils.macToLong(r[1]);
					// Bounds given in reverse order are swapped, and equal bounds are stored as a
					// single value.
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
		log.debug("Updating value:"+value+" individuals:"+individuals.size()+" ranges:"+ranges.size());
	}

	public CProfileMatcherMAC(int id,String name, String description, String value, boolean negate) {
		super(id, 10, name, description, negate,value);
		updateValue();
	}
	
	@Override
	public boolean match(CFlowRecord data) {
		checked++;
		if (individuals.contains(data.macdst) || individuals.contains(data.macsrc)){
			hits++;
			return true^negate;
		}
		// Each range is tested against the destination first, then the source.
		for (Long[] d:ranges){
			if (data.macdst>=d[0] && data.macdst<=d[1]){
				hits++;
				return true^negate;
			}
			if (data.macsrc>=d[0] && data.macsrc<=d[1]){
				hits++;
				return true^negate;
			}
		}
		return false^negate;
	}
}
