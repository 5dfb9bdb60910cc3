/*
 * Vector whose removeRange is made public, since Vector declares it protected.
 */
package ros;

import java.util.Vector;

public class MyPacketBuffer<E> extends Vector<E> {

    @Override
    public void removeRange(int fromIndex, int toIndex) {
        super.removeRange(fromIndex, toIndex);
    }

}
