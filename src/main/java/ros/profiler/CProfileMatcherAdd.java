/*
 * Matches a flow when either its source or its destination address falls in a configured set of
 * single addresses, inclusive ranges or masked networks. updateValue parses value into three fresh
 * collections and assigns all of them at the end. match checks singles, then ranges, then
 * networks, returning !negate on the first hit and negate otherwise.
 */
package ros.profiler;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashSet;

import org.apache.log4j.Logger;

import ros.CROSUtils;
import ros.servers.CFlowRecord;

/**
 * CProfileMatcherAdd matches source or destination ip to a list of ips/ranges/subnets
 */
public class CProfileMatcherAdd extends CProfileBase {

    private static final Logger log = Logger.getLogger("CProfileMatcherAdd");

    /**
     * Ranges are stored as {low, high} and networks as {address AND mask, mask}, so match needs no
     * reordering or re-masking.
     */
    HashSet<BigInteger> individuals;
    ArrayList<BigInteger[]> ranges;
    ArrayList<BigInteger[]> subnets;

    @Override
    public void updateValue() {
        HashSet<BigInteger> newindividuals = new HashSet<BigInteger>();
        ArrayList<BigInteger[]> newranges = new ArrayList<BigInteger[]>();
        ArrayList<BigInteger[]> newsubnets = new ArrayList<BigInteger[]>();

        //split the values by comma
        for (String s : value.split(",")) {
            s = s.replaceAll("  ", " ");
            s = s.replaceAll(" ", ",");
            //split the entered values by whitespace to lists
            for (String d : s.split(",")) {
                //if is a range
                if (d.contains("-")) {
                    String r[] = d.split("-");
                    BigInteger leftin = CROSUtils.inet_atob(r[0]);
                    BigInteger rightin = CROSUtils.inet_atob(r[1]);
                    switch (leftin.compareTo(rightin)) {
                        case -1:
                            newranges.add(new BigInteger[]{leftin, rightin});
                            break;
                        case 0:
                            newindividuals.add(leftin);
                            break;
                        default:
                            newranges.add(new BigInteger[]{rightin, leftin});
                            break;
                    }
                } else if (d.contains("/")) {
                    //if is a subnet it is the left+the mask, the right bit is the mask
                    String r[] = d.split("/");
                    newsubnets.add(new BigInteger[]{CROSUtils.inet_atob(r[0]).and(CROSUtils.inet_atob(r[1])), CROSUtils.inet_atob(r[1])});
                } else {
                    //if is an ip
                    newindividuals.add(CROSUtils.inet_atob(d));
                }
            }
        }

        // Assigned only after parsing finishes, so an exception from inet_atob leaves the previous
        // collections in place.
        individuals = newindividuals;
        ranges = newranges;
        subnets = newsubnets;
    }

    public CProfileMatcherAdd(int id, String name, String description, String value, boolean negate) {
        super(id, CProfileBase.add, name, description, negate, value);
        this.updateValue();
    }

    @Override
    public boolean match(CFlowRecord flowRecord) {
        // With negate set, hits still counts the flows the list matched, and those are the calls
        // that return false.
        checked++;

        //check individuals
        if (individuals.contains(flowRecord.dstadd) || individuals.contains(flowRecord.srcadd)) {
            hits++;
            return !negate;
        }

        //check ranges
        for (BigInteger d[] : ranges) {
            // Bounds are inclusive: > -1 means at least the low end, and < 1 means at most the
            // high end.
            if (flowRecord.dstadd.compareTo(d[0]) > -1 && flowRecord.dstadd.compareTo(d[1]) < 1) {
                hits++;
                return !negate;
            }
            if (flowRecord.srcadd.compareTo(d[0]) > -1 && flowRecord.srcadd.compareTo(d[1]) < 1) {
                hits++;
                return !negate;
            }
        }

        //check subnets
        for (BigInteger d[] : subnets) {
            if (flowRecord.dstadd.and(d[1]).equals(d[0])) {
                hits++;
                return !negate;
            }
            if (flowRecord.srcadd.and(d[1]).equals(d[0])) {
                hits++;
                return !negate;
            }
        }
        return false ^ negate;
    }
}
