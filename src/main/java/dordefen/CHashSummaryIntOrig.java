/*
 * Bounded per-key summary keyed by Integer, with mutable CMyLong counters, a HashMap load factor
 * of 0.9 and min starting at Long.MAX_VALUE. offer adds each value to the total, grows an existing
 * counter in place, inserts while below capacity, and once full replaces the smallest key only
 * with a larger value. doSummary orders the entries through CMyLong.compareTo and prints the top
 * entriesToReturn with a fractional percentage.
 */
package dordefen;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

class CHashSummaryIntOrig extends CHashSummary {
    public Map<Integer, CMyLong> entries;
    public long min = Long.MAX_VALUE;
    public Integer minkey;
    int allowed;
    public long total = 0;

    int entriesToReturn;

    public CHashSummaryIntOrig(int entriesToReturn, int bottomFeederMultiplier) {
        this.entriesToReturn = entriesToReturn;
        allowed = entriesToReturn * bottomFeederMultiplier;
        entries = new HashMap<>(allowed, (float) 0.9);
    }
    CMyLong thisvalue;

    /**
     * value is unboxed for the total and for add, so a null value throws NullPointerException.
     */
    void offer(Integer key, Long value) {
        total += value;
        if (entries.containsKey(key)) {
            thisvalue = entries.get(key);
            // Rescans only when the grown counter was the minimum. Other counters leave min
            // unchanged.
            if (thisvalue.value == min) {
                thisvalue.add(value);
                findMinimum();
            } else {
                thisvalue.add(value);
            }
        } else {
            if (entries.size() < allowed) {
                entries.put(key, new CMyLong(value));
                if (value < min) {
                    min = value;
                    minkey = key;
                }
            } else {                // see if it's big enough
                // Example: when full with min 4, an offer of 9 for a new key evicts minkey and
                // stores 9, while an offer of 4 is refused.
                if (value > min) {
                    if (minkey != null) {
                        entries.remove(minkey);
                    }
                    entries.put(key, new CMyLong(value));
                    findMinimum();
                }
            }
        }
    }

    long newmin;
    Integer newkey = null;
    private void findMinimum() {
        newmin = Long.MAX_VALUE;
        newkey = null;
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

    public static Map<Integer, CMyLong> sortByValue(Map<Integer, CMyLong> map) {
        List<Map.Entry<Integer, CMyLong>> list =
                new LinkedList<>(map.entrySet());

        // Sort the list
        Collections.sort(list, (o1, o2) -> (o2.getValue()).compareTo(o1.getValue()));

        // put data from sorted list to hashmap
        Map<Integer, CMyLong> temp = new LinkedHashMap<>();
        for (Map.Entry<Integer, CMyLong> aa : list) {
            temp.put(aa.getKey(), aa.getValue());
        }
        return temp;
    }

    Iterator<Map.Entry<Integer, CMyLong>> it;
    Map.Entry<Integer, CMyLong> kv;

    void doSummary() {
        entries = CHashSummaryIntOrig.sortByValue(entries);
        it = entries.entrySet().iterator();
        int thiscount = 0;
        while (it.hasNext()) {
            kv = it.next();
            if (thiscount < entriesToReturn) {
                thiscount++;
                // Casting to float before the multiply keeps the fraction, so 7 of 30 prints about
                // 23.33. A zero total gives Infinity or NaN instead of throwing.
                System.out.println(kv.getKey() + " " + kv.getValue().value + " " + ((float) kv.getValue().value * 100 / total));
            }
        }

        System.out.println("Total " + total);
    }
}
