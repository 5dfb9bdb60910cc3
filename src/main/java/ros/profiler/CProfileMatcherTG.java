/*
 * Matches a flow record when its engine id or its customer id is one of the numbers listed in
 * value, with negate inverting the outcome. updateValue parses value into the individuals set. The
 * constructor calls it so the set exists before match or isUsing runs, and it has to be called
 * again whenever value changes.
 */
package ros.profiler;

import java.util.ArrayList;
import java.util.HashSet;

import ros.servers.CFlowRecord;

/*
Matches the engine id or customer id of a flow record.
*/


public class CProfileMatcherTG extends CProfileBase{



	HashSet<Integer>individuals;
	ArrayList<Integer[]>ranges;

    @Override
    public boolean isUsing(int thisid){
        return individuals.contains(thisid);
    } 

    public void updateValue(){
        HashSet<Integer> newindividuals = new HashSet<Integer>();
        ArrayList<Integer[]> newranges = new ArrayList<Integer[]>();

        String in=value;
        String[]a=in.split(",");
        for(String ain:a){
            // Commas and spaces both separate numbers: double spaces are collapsed and spaces
            // become commas, so "4 7,9" yields 4, 7 and 9. Every piece goes to parseInt, so an
            // empty piece throws.
            ain=ain.replaceAll("  "," ");
            ain=ain.replaceAll(" ",",");

            String[]d=ain.split(",");
            for(String ar:d){
                    newindividuals.add(Integer.parseInt(ar));
            }
        }
        // Both sets are swapped in only after parsing finishes, so a throw leaves the previous
        // sets in place.
        individuals=newindividuals;
        ranges=newranges ;
    }



	public CProfileMatcherTG(final int id,final String name, final String description,final String value,final boolean negate) {
	
		super(id,812, name, description,negate,value);
		updateValue();
	}

	public boolean match(final CFlowRecord flowRecord) {
		checked++;
		// A hit is counted when either the engine id or the customer id is in the set.
		if(individuals.contains(flowRecord.engineid)||individuals.contains(flowRecord.customerid)) {
			hits++;
			return true^negate;
		}
        for(Integer[]d:ranges){
            if(flowRecord.engineid>=d[0]&&flowRecord.engineid<=d[1]){
                hits++;
                return true^negate;
            }
            if(flowRecord.customerid>=d[0]&&flowRecord.customerid<=d[1]){
                hits++;
                return true^negate;
            }
        }
		return false^negate;
	}
}
