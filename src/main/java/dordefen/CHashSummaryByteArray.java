/*
 * Counts values per key in two parallel arrays with a fixed number of slots, and also adds every
 * offered value to a grand total. Once the slots are full, a new key gets in only by overwriting
 * the slot with the smallest count, and only if its value is larger. findMinimum rescans after any
 * change that can move the minimum. doSummary prints the slots, then prints them again sorted from
 * largest down.
 */
package dordefen;

import java.math.BigInteger;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Iterator;
import java.util.Map;

class CHashSummaryByteArray extends CHashSummary {
    /**
     * Both arrays have allowed slots, and only indexes below entrycount hold data.
     */
    public BigInteger[] keys;
    public long[] values;
    public long min = Integer.MAX_VALUE;
    public int minkeypos;
    int allowed;
    public long total = 0;

    int entriesToReturn;

    public CHashSummaryByteArray(int entriesToReturn, int bottomFeederMultiplier) {
        this.entriesToReturn = entriesToReturn;
        // Capacity is entriesToReturn times the multiplier, so 10 and 2 give 20 slots.
        allowed = entriesToReturn * bottomFeederMultiplier;
        keys = new BigInteger[allowed];
        values = new long[allowed];
    }
    int entrycount = 0;

    int findi;
    long findkeysum = 0;
    long findkeystart;
    int keyposition;
    Iterator<Map.Entry<BigInteger, CMyLong>> it;
    Map.Entry<BigInteger, CMyLong> kv;
    /**
     * A linear equals scan that returns the slot index or -1. Its elapsed milliseconds are added
     * to findkeysum, which doSummary prints.
     */
    int findKey(BigInteger key) {
        findkeystart = System.currentTimeMillis();
        for (findi = 0; findi < entrycount; findi++) {
            if (keys[findi].equals(key)) {
                findkeysum += System.currentTimeMillis() - findkeystart;
                return findi;
            }
        }
        findkeysum += System.currentTimeMillis() - findkeystart;
        return -1;
    }
    void offer(BigInteger key, long value) {
        total += value;
        keyposition = findKey(key);
        if (keyposition != -1) {
            // Growing the slot that holds min can leave another slot as the smallest, so min is
            // recomputed. Growing any other slot leaves min as it was.
            if (values[keyposition] == min) {
                values[keyposition] += value;
                findMinimum();
            } else {
                values[keyposition] += value;
            }
        } else {
            if (entrycount < allowed) {
                keys[entrycount] = key;
                values[entrycount] = value;
                if (value < min) {
                    min = value;
                    minkeypos = entrycount;
                }
                entrycount++;
            } else {                // see if it's big enough
                // Example: with min at 3, a new key offered with 5 takes that slot with value 5,
                // and the old key's count is dropped. An offer of 2 is refused but still counted
                // in total.
                if (value > min) {
                    keys[minkeypos] = key;
                    values[minkeypos] = value;
                    findMinimum();
                }
            }
        }
    }

    long newmin;
    int newminkeypos;
    private void findMinimum() {
        newmin = Long.MAX_VALUE;
        newminkeypos = -1;
        // The strict < keeps the earliest slot on ties. With no entries, min ends as
        // Long.MAX_VALUE and minkeypos as -1.
        for (int i = 0; i < entrycount; i++) {
            if (values[i] < newmin) {
                newmin = values[i];
                newminkeypos = i;
            }
        }
        min = newmin;
        minkeypos = newminkeypos;
    }

    void doSummary() {
        Integer[] indexes = new Integer[entrycount];
        for (int i = 0; i < entrycount; i++) {
            indexes[i] = i;
        }
        for (int i = entrycount - 1; i >= 0; i--) {
            System.out.println(i+" "+indexes[i]+" "+keys[i]+" "+values[i]);
        }

        // The boxed indexes are sorted ascending by value, so walking from the end prints the
        // largest counts first.
        Arrays.sort(indexes, new Comparator<Integer>() {
            @Override
            public int compare(Integer o1, Integer o2) {
                return Long.compare(values[o1], values[o2]);
            }
        });

        for (int i = entrycount - 1; i >= 0; i--) {
            System.out.println(i+" "+indexes[i]+" "+keys[indexes[i]]+" "+values[indexes[i]]);
        }

        System.out.println("Total " + total+" findkeysum:"+findkeysum);
    }
}
