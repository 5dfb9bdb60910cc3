/*
 * Mutable long counter that the summary maps grow in place through add, with a numeric ordering
 * used when sorting them.
 */
package dordefen;

public class CMyLong {
    long value = 0;

    CMyLong(long value) {
        this.value = value;
    }

    public void add(long avalue) {
        this.value += avalue;
    }

    public static int compare(long x, long y) {
        return (x < y) ? -1 : ((x == y) ? 0 : 1);
    }

    public int compareTo(CMyLong anotherLong) {
        return compare(value, anotherLong.value);
    }
}
