/*
 * Runs two standalone timing loops. main offers 100 distinct address keys ten times each to a
 * CKSpaceSaving, prints the total and per-offer milliseconds, then calls show. main2 offers keys
 * to a CSpaceSaving, prints getN and the top entries, and then prints its timing.
 */
package ros.ml;

import java.math.BigInteger;
import java.util.List;

import ros.CKSpaceSaving;
import ros.CROSUtils;

public class CTest {

    public static void main(String[] args) {
        CKSpaceSaving s = new CKSpaceSaving(null,100, 10,1);

        long start = System.currentTimeMillis();
        // A float count makes dur / count fractional, so 50 ms over 1000 offers prints 0.05.
        float count = 0;
        for (int x = 0; x < 10; x++) {
            for (int i = 0; i < 100; i++) {
                count++;
                s.offer(CROSUtils.inet_atob("172.21.21." + i), i, i, 0L);
            }
        }
        long dur = System.currentTimeMillis() - start;
        System.out.println("duration:" + dur + " count:" + count + " each ms:" + (dur / count));

        s.show("end");
    }

    public static void main2(String[] args) {
        int cacheSize = 1000;
        CSpaceSaving s = new CSpaceSaving<>(1f / cacheSize);

        long start = System.currentTimeMillis();
        long count = 0;
        for (int j = 0; j < 100000; j++) {

            for (int i = 0; i < 100; i++) {
                // Key (j / 100) + 1 runs from 1 to 1000. Each key comes up for 100 values of j
                // times 100 values of i, which is 10,000 offers per key.
                s.offer(BigInteger.valueOf((j / 100) + 1), i, System.currentTimeMillis());
                count++;
            }
        }
        System.out.println("N:" + s.getN());

        showList(s.getTopK(cacheSize));

        long dur = System.currentTimeMillis() - start;
        // Here count is long, so dur / count is integer division: 500 ms over 10,000,000 offers
        // prints 0.
        System.out.println("duration:" + dur + " count:" + count + " each ms:" + (dur / count));
    }

    private static void showList(List<Counter> topK) {
        System.out.println("start========================");
        for (Counter counter : topK) {
            System.out.println(counter);
        }
        System.out.println("end========================");
    }

}
