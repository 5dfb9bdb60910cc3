/*
 * Parses value by the same rules as the destination matcher but tests only a flow's source
 * address. value becomes single addresses, inclusive ranges and masked networks, and
 * "start-end/mask" is expanded into each distinct network between the masked ends. The three
 * collections are swapped in only when parsing completes. match checks singles, ranges and
 * networks in that order, returning !negate at the first hit and negate otherwise.
 */
package ros.profiler;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashSet;

import org.apache.log4j.Logger;

import ros.CROSUtils;
import ros.servers.CFlowRecord;

/**
 * CProfileMatcherAddSrc matches source ip to a list of ips/ranges/subnets
 */
public class CProfileMatcherAddSrc extends CProfileBase {

    private static final Logger log = Logger.getLogger("CProfileMatcherAddSrc");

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

                    //is actually a nasty subnet
                    if (r[1].contains("/")) {

                        String rright[] = r[1].split("/");
                        BigInteger rightin = CROSUtils.inet_atob(rright[0]);
                        BigInteger mask = CROSUtils.inet_atob(rright[1]);

                        leftin = leftin.and(mask);
                        rightin = rightin.and(mask);

                        BigInteger start;
                        BigInteger end;
                        if (leftin.compareTo(rightin) == -1) {
                            start = leftin;
                            end = rightin;
                        } else {
                            start = rightin;
                            end = leftin;
                        }

                        int count = 0;
                        int entries = 0;
                        for (BigInteger b = start; (b.compareTo(end) < 1); b = b.add(BigInteger.ONE)) {
                            entries++;
                            // This check tests the masked network of b, so it is true only when
                            // that network is already in the list.
                            if (!subnetExists(newsubnets, new BigInteger[]{b.and(mask), mask})) {
                                count++;
                                newsubnets.add(new BigInteger[]{b.and(mask), mask});
                            }
                            // count is per entry and is checked after each addition, so one entry
                            // adds at most 257 networks; duplicates do not raise it.
                            if (count > 256) {
                                log.warn("Too many rules for a single configuration" + id + " " + name + " " + value);
                                break;
                            }
                        }
                        log.warn("Added " + newsubnets.size() + " count:" + count + " entries:" + entries + " rules to " + id + " " + name + " " + value);

                        continue;
                    }

                    //continue with the programmed way
                    BigInteger rightin = CROSUtils.inet_atob(r[1]);
                    // Reversed plain ends are swapped into ascending order, and equal ends are
                    // stored as a single address.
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
                    // The mask goes through inet_atob like an address, and the stored network is
                    // the address ANDed with it.
                    newsubnets.add(new BigInteger[]{CROSUtils.inet_atob(r[0]).and(CROSUtils.inet_atob(r[1])), CROSUtils.inet_atob(r[1])});
                } else {
                    //if is an ip
                    newindividuals.add(CROSUtils.inet_atob(d));
                }
            }
        }

        // Nothing is assigned until here. A parse exception therefore leaves the previous
        // collections in place, or leaves them null when it happens in the constructor.
        individuals = newindividuals;
        ranges = newranges;
        subnets = newsubnets;
    }

    public CProfileMatcherAddSrc(int id, String name, String description, String value, boolean negate) {
        super(id, CProfileBase.srcadd, name, description, negate, value);
        this.updateValue();
    }

    @Override
    public boolean match(CFlowRecord flowRecord) {
        checked++;

        //check individuals
        if (individuals.contains(flowRecord.srcadd)) {
            hits++;
            return !negate;
        }

        //check ranges
        for (BigInteger d[] : ranges) {
            if (flowRecord.srcadd.compareTo(d[0]) > -1 && flowRecord.srcadd.compareTo(d[1]) < 1) {
                hits++;
                return !negate;
            }
        }

        //check subnets
        for (BigInteger d[] : subnets) {
            if (flowRecord.srcadd.and(d[1]).equals(d[0])) {
                hits++;
                return !negate;
            }
        }

        return false ^ negate;
    }

    /**
     * Compares only the masked network of each stored pair with that of l, and scans every entry
     * added so far for this value.
     */
    private boolean subnetExists(ArrayList<BigInteger[]> newsubnets, BigInteger[] l) {
        for (BigInteger[] d : newsubnets) {
            if (d[0].and(d[1]).compareTo(l[0].and(l[1])) == 0) {
                return true;
            }
        }

        return false;
    }

}
