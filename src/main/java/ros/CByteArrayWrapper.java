/*
 * Wraps a byte array so it can serve as a hash key compared by content rather than by array
 * identity.
 */
package ros;

import java.util.Arrays;

public class CByteArrayWrapper {
    public final byte[] data;

    public CByteArrayWrapper(byte[] data) {
        if (data == null) {
            throw new NullPointerException();
        }
        // The array is kept as given, so changing it afterwards changes equals and hashCode.
        this.data = data;
    }
CByteArrayWrapper(int appid){
     // Four bytes, big-endian; for example, 258 becomes 0,0,1,2.
     this.data=java.nio.ByteBuffer.allocate(4).putInt(appid).array()   ;
}
    @Override
    public boolean equals(Object other) {
        if (!(other instanceof CByteArrayWrapper)) {
            return false;
        }
        return Arrays.equals(data, ((CByteArrayWrapper)other).data);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(data);
    }
}
