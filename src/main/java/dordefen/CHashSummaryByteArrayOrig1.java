/*
 * Same bounded per-key summary as the Long-valued map variant, but each value is a mutable CMyLong
 * counter. Repeat offers therefore change the count in place without another put. The HashMap uses
 * a load factor of 1, and min starts at Integer.MAX_VALUE. doSummary sorts by counter value and
 * prints the largest entriesToReturn entries with their share of the total.
 */
package dordefen;

import java.math.BigInteger;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

class CHashSummaryByteArrayOrig1 extends CHashSummary {
    public Map<BigInteger, CMyLong> entries;
    /**
     * The starting min is Integer.MAX_VALUE, so any first value below it sets min and minkey.
     */
    public long min = Integer.MAX_VALUE;
    public BigInteger minkey;
    int allowed;
    public long total = 0;

    int entriesToReturn;

    public CHashSummaryByteArrayOrig1(int entriesToReturn, int bottomFeederMultiplier) {
        this.entriesToReturn = entriesToReturn;
        allowed = entriesToReturn * bottomFeederMultiplier;
        entries = new HashMap<>(allowed, (float) 1);
    }
    CMyLong thisvalue;

    void offer(BigInteger key, long value) {
        total += value;
        if (entries.containsKey(key)) {
            thisvalue = entries.get(key);
            if (thisvalue.value == min) {
                // add mutates the stored counter, so the map already reflects the new count and no
                // put is needed.
                thisvalue.add(value);
                findMinimum();
            } else {
                thisvalue.add(value);
            }
        } else {
            // Example: with 20 slots, the twenty-first distinct key can only enter by replacing
            // minkey, and only if its value exceeds min.
            if (entries.size() < allowed) {
                entries.put(key, new CMyLong(value));
                if (value < min) {
                    min = value;
                    minkey = key;
                }
            } else {                // see if it's big enough
                if (value > min) {
                    if (minkey != null) {
                        // A new CMyLong is stored rather than the evicted counter being reused, so
                        // the replacing key starts at its own value.
                        entries.remove(minkey);
                    }
                    entries.put(key, new CMyLong(value));
                    findMinimum();
                }
            }
        }
    }

    long newmin;
    BigInteger newkey = null;
    private void findMinimum() {
        newmin = Long.MAX_VALUE;
        newkey = null;
        // A full scan in map order; ties keep the first key the iterator reaches.
        for (it = entries.entrySet().iterator(); it.hasNext(); ) {
            kv = it.next();
            if (kv.getValue().value < newmin) {
                newmin = kv.getValue().value;
                newkey = kv.getKey();
            }
        }
        min = newmin;
        minkey = newkey;
    }

    public static Map<BigInteger, CMyLong> sortByValue(Map<BigInteger, CMyLong> map) {
        List<Map.Entry<BigInteger, CMyLong>> list =
                new LinkedList<>(map.entrySet());

        // Sort the list
        Collections.sort(list, (o1, o2) -> Long.compare(o2.getValue().value, o1.getValue().value));

        // put data from sorted list to hashmap
        Map<BigInteger, CMyLong> temp = new LinkedHashMap<>();
        for (Map.Entry<BigInteger, CMyLong> aa : list) {
            temp.put(aa.getKey(), aa.getValue());
        }
        return temp;
    }

    Iterator<Map.Entry<BigInteger, CMyLong>> it;
    Map.Entry<BigInteger, CMyLong> kv;

    void doSummary() {
        entries = CHashSummaryByteArrayOrig1.sortByValue(entries);
        it = entries.entrySet().iterator();
        int thiscount = 0;
        while (it.hasNext()) {
            kv = it.next();
            if (thiscount < entriesToReturn) {
                thiscount++;
                // The long division runs before the float cast, so 7 of 30 prints 23.0, and a zero
                // total throws.
                System.out.println(kv.getKey() + " " + kv.getValue().value + " " + (float)(kv.getValue().value *100 / total));
            }
        }

        System.out.println("Total " + total);
    }
}
