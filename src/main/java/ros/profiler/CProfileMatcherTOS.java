/*
 * Matches a flow record by its tos field against the single values and inclusive ranges listed in
 * value, with negate inverting the outcome. updateValue parses value into the individuals set and
 * the ranges list, and the constructor, which passes type code 12, calls it before any match.
 * After value changes, updateValue must be called again.
 */
package ros.profiler;

import java.util.ArrayList;
import java.util.HashSet;

import ros.servers.CFlowRecord;

/*
ToS grouping matcher.
*/


public class CProfileMatcherTOS extends CProfileBase{


	HashSet<Integer>individuals;
	ArrayList<Integer[]>ranges;

    public void updateValue(){
        HashSet<Integer> newindividuals = new HashSet<Integer>();
        ArrayList<Integer[]> newranges = new ArrayList<Integer[]>();

        String in=value;
        String[]a=in.split(",");
        for(String ain:a){
            // Commas and spaces both separate entries, so "4 7,9-11" yields 4, 7 and the range 9
            // to 11.
            ain=ain.replaceAll("  "," ");
            ain=ain.replaceAll(" ",",");

            String[]d=ain.split(",");
            //check for ranges and single value
            for(String ar:d){
                 // A piece containing a hyphen is read as a range whose ends may come in either
                 // order, so "8-3" is stored as 3 to 8 and "5-5" as the single value 5. A missing
                 // end makes the parse throw.
                 if(ar.contains("-")){
                    String[]r=ar.split("-");
                    int leftin=Integer.parseInt(r[0]);
                    int rightin=Integer.parseInt(r[1]);
                    if (leftin==rightin)
                        newindividuals.add(leftin);
                    else if(leftin<rightin)
                        newranges.add(new Integer[]{leftin,rightin});
                    else
                        newranges.add(new Integer[]{rightin,leftin});
                }
                else{
                    newindividuals.add(Integer.parseInt(ar));
                }
            }
        }
        individuals=newindividuals;
        ranges=newranges ;
    }



	public CProfileMatcherTOS(final int id,final String name, final String description,final String value,final boolean negate) {
	
		super(id,12, name, description,negate,value);
		updateValue();
	}

	public boolean match(final CFlowRecord flowRecord) {
		checked++;
		// Single values are checked first by set lookup, then each range inclusively, so the range
		// 3 to 8 matches tos 3 and tos 8.
		if(individuals.contains(flowRecord.tos)) {
			hits++;
			return true^negate;
		}
        for(Integer[]d:ranges){
            if(flowRecord.tos>=d[0]&&flowRecord.tos<=d[1]){
                hits++;
                return true^negate;
            }
        }
		return false^negate;
	}
}
