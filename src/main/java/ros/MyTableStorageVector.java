package ros;

import java.util.Vector;

/**
 * Raw Vector of byte arrays capped at maxSize; once full, the whole content is discarded instead
 * of growing further.
 */
public class MyTableStorageVector<E> extends Vector {

    int maxSize;
    public long dropped = 0;
    int largest = 0;

    @Override
    public void removeRange(int fromIndex, int toIndex) {
        super.removeRange(fromIndex, toIndex);
    }
    
    public MyTableStorageVector(int size, int maxSize){
       super(size);
       this.maxSize = maxSize;
    }

    public int getMaxSize() {
        return maxSize;
    }

    public long getDropped() {
        return dropped;
    }

    /**
     * Convenience class to return largest size of the vector
     *
     * @return the largest size of the vector
     */
    public int getLargest() {
        return largest;
    }
    
    /**
     * Exposes the live backing array, not a copy; slots at or beyond getElementCount() may be
     * null.
     */
    public Object[] getElementData(){
        return elementData;
    }
    
    public int getElementCount(){
        return elementCount;
    }

    public int getCapacityIncrement() {
        return capacityIncrement;
    }


    /**
     * Convenience method to return the size of the vector
     * @return size 
     */
    @Override
    public int size() {
        return super.size();
    }
    
    @Override
    public String toString(){
        return "size:"+size()+" dropped:"+dropped+" maxSize:"+maxSize+" largest:"+largest;
    }

    /**
     * A method that limits the size growth of the vector if supplied byte array.
     * The maximum size of the vector is set in the constructor (maxSize)
     * If limit is reached, the method flushes the vector
     * 
     * @param data the byte array
     * 
     * 
     */
    public void addLimited(byte[] data) {
        // Size is sampled before the add, so largest can lag the true peak by one element.
        if (super.size() > largest) {
            largest = super.size();
        }

        // When full the incoming array is not stored either; dropped counts the cleared elements,
        // not this one. Example: maxSize 3 with 3 held gives dropped += 3, then the vector is
        // empty.
        if (super.size() < maxSize) {
            super.add(data);
        } else {
            dropped += super.size();
            super.clear();
            data = null;
        }
    }

}
