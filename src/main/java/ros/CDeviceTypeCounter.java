/*
 * Holds a sysoid and sysDescr pair with a count that starts at 1 when constructed. No method here
 * changes the count, and the getters expose all three values.
 */
package ros;

public class CDeviceTypeCounter {

        String sysoid;
        String sysDescr;
        int count;

        public CDeviceTypeCounter(String sysoid, String sysDescr) {
                this.sysoid = sysoid;
                this.sysDescr = sysDescr;
                count = 1;
        }

        public String getSysoid() {
                return sysoid;
        }

        public String getSysDescr() {
                return sysDescr;
        }

        public int getCount() {
                return count;
        }

}
