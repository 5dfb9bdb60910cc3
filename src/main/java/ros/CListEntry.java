/*
 * Pairs a byte-array key with counters (bytes first, packets second) and orders values largest
 * first; compare(3, 5) is positive, so 5 sorts ahead.
 */
package ros;

import java.util.Comparator;

public class CListEntry implements Comparator<Long>{

    public CByteArrayWrapper key;
    public long[] values;

    public CListEntry(CByteArrayWrapper key, long[] values) {
        this.values = values;
        this.key = key;
    }

    public long getByteValue() {
        return values[0];
    }

    public long getPacketValue() {
        return values[1];
    }

    public int compare(Long e1, Long e2) {
        return Long.compare(e2, e1);
    }

    public int compareTo(CListEntry icoming) {
        return Long.compare(icoming.values[0], values[0]);
    }

}
