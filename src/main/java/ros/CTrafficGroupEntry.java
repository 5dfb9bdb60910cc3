/*
 * Holds one inclusive address range together with the traffic group that owns it, and tests single
 * addresses against that range.
 */
package ros;

import java.math.BigInteger;

public class CTrafficGroupEntry {
public BigInteger startEntry;
public BigInteger endEntry;

    public BigInteger getStartEntry() {
        return startEntry;
    }

    public BigInteger getEndEntry() {
        return endEntry;
    }

    public CTrafficGroup getOwnerGroup() {
        return ownerGroup;
    }

    CTrafficGroup ownerGroup;

    public String toString() {

        return    CROSUtils.inet_btoa(startEntry) + "->"+ CROSUtils.inet_btoa(endEntry)+" "+ownerGroup;
        }

    /**
     * Swaps the bounds when they are given in reverse, so startEntry is never above endEntry. For
     * example, (20,10) is stored as 10..20.
     */
    public CTrafficGroupEntry(CTrafficGroup ownerGroup, BigInteger startEntry, BigInteger endEntry) {
        if (startEntry.compareTo(endEntry) < 1) {
            this.startEntry = startEntry;
            this.endEntry = endEntry;

        } else {
            this.startEntry = endEntry;
            this.endEntry = startEntry;
        }
        this.ownerGroup=ownerGroup;
    }

    /**
     * Inclusive on both ends, as in CTrafficGroup.match.
     */
    final boolean match(BigInteger o) {

            if ( startEntry.compareTo(o) <1 &&  endEntry.compareTo(o) >-1) {return true;}
                return false;

    }

}
