/*
 * Keeps per-key running totals in a HashMap capped at entriesToReturn times the multiplier, along
 * with a grand total of everything offered. A full map admits a new key only by removing the key
 * with the smallest count, and only when the new value exceeds that count. findMinimum rescans the
 * whole map whenever the minimum may have moved. doSummary sorts the map by value, largest first,
 * and prints the top entriesToReturn entries with their percentage of the total.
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

class CHashSummaryByteArrayOrig extends CHashSummary {
    public Map<BigInteger, Long> entries;
    public long min = Long.MAX_VALUE;
    public BigInteger minkey;
    int allowed;
    public long total = 0;

    int entriesToReturn;

    public CHashSummaryByteArrayOrig(int entriesToReturn, int bottomFeederMultiplier) {
        this.entriesToReturn = entriesToReturn;
        allowed = entriesToReturn * bottomFeederMultiplier;
        // Capacity is allowed with a 0.9 load factor, sized to the map's maximum entry count.
        entries = new HashMap<>(allowed, (float) 0.9);
    }
    Long thisvalue;

    void offer(BigInteger key, Long value) {
        total += value;
        if (entries.containsKey(key)) {
            thisvalue = entries.get(key);
            // thisvalue is unboxed here, so this is a numeric comparison with min, not a reference
            // check.
            if (thisvalue == min) {
                thisvalue += value;
                entries.put(key, thisvalue);
                findMinimum();
            } else {
                entries.put(key, thisvalue + value);
            }
        } else {
            if (entries.size() < allowed) {
                entries.put(key, value);
                if (value < min) {
                    min = value;
                    minkey = key;
                }
            } else {                // see if it's big enough
                if (value > min) {
                    // Guards the removal when no minimum key has been recorded.
                    if (minkey != null) {
                        entries.remove(minkey);
                    }
                    entries.put(key, value);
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
        for (it = entries.entrySet().iterator(); it.hasNext(); ) {
            kv = it.next();
            if (kv.getValue() < newmin) {
                newmin = kv.getValue();
                newkey = kv.getKey();
            }
        }
        min = newmin;
        minkey = newkey;
    }

    /**
     * Copies the entries into a list, sorts it descending by comparing o2 with o1, and rebuilds
     * them in a LinkedHashMap so iteration follows that order.
     */
    public static Map<BigInteger, Long> sortByValue(Map<BigInteger, Long> map) {
        List<Map.Entry<BigInteger, Long>> list =
                new LinkedList<>(map.entrySet());

        // Sort the list
        Collections.sort(list, (o1, o2) -> (o2.getValue()).compareTo(o1.getValue()));

        // put data from sorted list to hashmap
        Map<BigInteger, Long> temp = new LinkedHashMap<>();
        for (Map.Entry<BigInteger, Long> aa : list) {
            temp.put(aa.getKey(), aa.getValue());
        }
        return temp;
    }

    Iterator<Map.Entry<BigInteger, Long>> it;
    Map.Entry<BigInteger, Long> kv;

    void doSummary() {
        // The sorted LinkedHashMap replaces entries, so any later offer works on the sorted copy.
        entries = CHashSummaryByteArrayOrig.sortByValue(entries);
        it = entries.entrySet().iterator();
        int thiscount = 0;
        while (it.hasNext()) {
            kv = it.next();
            if (thiscount < entriesToReturn) {
                thiscount++;
                // The percentage is computed in long arithmetic before the cast, so the fraction
                // is lost: 7 of 30 prints 23.0. A zero total with any entry present throws
                // ArithmeticException.
                System.out.println(kv.getKey() + " " + kv.getValue() + " " + (float)(kv.getValue()*100 / total));
            }
        }

        System.out.println("Total " + total);
    }
}
