/*
 * Pairs a device identifier, held as a BigInteger, with a long time value.
 */
package ros;

import java.math.BigInteger;

public class CDeviceTime {

        public BigInteger device;
        public long time;

        public CDeviceTime(BigInteger device, long time) {
                this.device = device;
                this.time = time;
        }
}
