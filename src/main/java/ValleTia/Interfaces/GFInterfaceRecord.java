/*
 * Reads and builds a FlatBuffers table for one network interface: a device IP byte vector,
 * interface index and type, input and output speeds, and description, name and alias strings. A
 * reader wraps a finished buffer with getRootAsGFInterfaceRecord, and each accessor then looks up
 * its field in the table's vtable, returning 0 or null when the field was not written. A writer
 * must create the strings and the byte vector before starting the object, because the builder
 * rejects nested serialization. It then adds the fields, ends the object and finishes the buffer.
 */
package ValleTia.Interfaces;

import com.google.flatbuffers.FlatBufferBuilder;
import com.google.flatbuffers.Table;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public final class GFInterfaceRecord extends Table {
    public static GFInterfaceRecord getRootAsGFInterfaceRecord(ByteBuffer _bb) { return getRootAsGFInterfaceRecord(_bb, new GFInterfaceRecord()); }
    /**
     * Forces little-endian order, which is the FlatBuffers wire format. It then reads the root
     * offset at the buffer's current position and adds that position, so a position of 0 holding
     * 12 puts the table at byte 12.
     */
    public static GFInterfaceRecord getRootAsGFInterfaceRecord(ByteBuffer _bb, GFInterfaceRecord obj) { _bb.order(ByteOrder.LITTLE_ENDIAN); return (obj.__assign(_bb.getInt(_bb.position()) + _bb.position(), _bb)); }

    public void __init(int _i, ByteBuffer _bb) {
        bb_pos = _i;
        bb = _bb;
        // The table begins with a signed offset back to its vtable. The vtable's first short is
        // its byte size, which lets __offset treat slots past that size as absent.
        vtable_start = bb_pos - bb.getInt(bb_pos);
        vtable_size = bb.getShort(vtable_start);
    }
    public GFInterfaceRecord __assign(int _i, ByteBuffer _bb) { __init(_i, _bb); return this; }

  /**
   * Slot 4 is field 0. The byte at index j is masked with 0xFF so it reads as 0 to 255, and
   * callers keep j below devIpLength.
   */
  public int devIp(int j) { int o = __offset(4); return o != 0 ? bb.get(__vector(o) + j * 1) & 0xFF : 0; }
  public int devIpLength() { int o = __offset(4); return o != 0 ? __vector_len(o) : 0; }
  public ByteBuffer devIpAsByteBuffer() { return __vector_as_bytebuffer(4, 1); }
  public ByteBuffer devIpInByteBuffer(ByteBuffer _bb) { return __vector_in_bytebuffer(_bb, 4, 1); }
  /**
   * Vtable slots run 4, 6, 8 and so on, so the field id is (slot - 4) / 2. Slot 6 is therefore
   * field 1, the id that addIfindex writes.
   */
  public int ifindex() { int o = __offset(6); return o != 0 ? bb.getInt(o + bb_pos) : 0; }
  public int iftype() { int o = __offset(8); return o != 0 ? bb.getInt(o + bb_pos) : 0; }
  public long speedin() { int o = __offset(10); return o != 0 ? bb.getLong(o + bb_pos) : 0; }
  public long speedout() { int o = __offset(12); return o != 0 ? bb.getLong(o + bb_pos) : 0; }
  /**
   * String fields return null when absent, while the numeric fields return 0.
   */
  public String ifdescr() { int o = __offset(14); return o != 0 ? __string(o + bb_pos) : null; }
  public ByteBuffer ifdescrAsByteBuffer() { return __vector_as_bytebuffer(14, 1); }
  public ByteBuffer ifdescrInByteBuffer(ByteBuffer _bb) { return __vector_in_bytebuffer(_bb, 14, 1); }
  public String ifname() { int o = __offset(16); return o != 0 ? __string(o + bb_pos) : null; }
  public ByteBuffer ifnameAsByteBuffer() { return __vector_as_bytebuffer(16, 1); }
  public ByteBuffer ifnameInByteBuffer(ByteBuffer _bb) { return __vector_in_bytebuffer(_bb, 16, 1); }
  public String ifalias() { int o = __offset(18); return o != 0 ? __string(o + bb_pos) : null; }
  public ByteBuffer ifaliasAsByteBuffer() { return __vector_as_bytebuffer(18, 1); }
  public ByteBuffer ifaliasInByteBuffer(ByteBuffer _bb) { return __vector_in_bytebuffer(_bb, 18, 1); }

  public static int createGFInterfaceRecord(FlatBufferBuilder builder,
      int dev_ipOffset,
      int ifindex,
      int iftype,
      long speedin,
      long speedout,
      int ifdescrOffset,
      int ifnameOffset,
      int ifaliasOffset) {
    // Reserves eight field slots. The two 8-byte speeds are added first and the 4-byte ints and
    // offsets after them, which keeps alignment padding down.
    builder.startObject(8);
    GFInterfaceRecord.addSpeedout(builder, speedout);
    GFInterfaceRecord.addSpeedin(builder, speedin);
    GFInterfaceRecord.addIfalias(builder, ifaliasOffset);
    GFInterfaceRecord.addIfname(builder, ifnameOffset);
    GFInterfaceRecord.addIfdescr(builder, ifdescrOffset);
    GFInterfaceRecord.addIftype(builder, iftype);
    GFInterfaceRecord.addIfindex(builder, ifindex);
    GFInterfaceRecord.addDevIp(builder, dev_ipOffset);
    return GFInterfaceRecord.endGFInterfaceRecord(builder);
  }

  public static void startGFInterfaceRecord(FlatBufferBuilder builder) { builder.startObject(8); }
  /**
   * With a default of 0, a value equal to 0 is not stored unless the builder forces defaults, and
   * the reader then supplies its own default for that slot.
   */
  public static void addDevIp(FlatBufferBuilder builder, int devIpOffset) { builder.addOffset(0, devIpOffset, 0); }
  /**
   * The builder fills its buffer from the end backward, so the bytes are added last to first to
   * come out in their original order.
   */
  public static int createDevIpVector(FlatBufferBuilder builder, byte[] data) { builder.startVector(1, data.length, 1); for (int i = data.length - 1; i >= 0; i--) builder.addByte(data[i]); return builder.endVector(); }
  public static void startDevIpVector(FlatBufferBuilder builder, int numElems) { builder.startVector(1, numElems, 1); }
  public static void addIfindex(FlatBufferBuilder builder, int ifindex) { builder.addInt(1, ifindex, 0); }
  public static void addIftype(FlatBufferBuilder builder, int iftype) { builder.addInt(2, iftype, 0); }
  public static void addSpeedin(FlatBufferBuilder builder, long speedin) { builder.addLong(3, speedin, 0); }
  public static void addSpeedout(FlatBufferBuilder builder, long speedout) { builder.addLong(4, speedout, 0); }
  public static void addIfdescr(FlatBufferBuilder builder, int ifdescrOffset) { builder.addOffset(5, ifdescrOffset, 0); }
  public static void addIfname(FlatBufferBuilder builder, int ifnameOffset) { builder.addOffset(6, ifnameOffset, 0); }
  public static void addIfalias(FlatBufferBuilder builder, int ifaliasOffset) { builder.addOffset(7, ifaliasOffset, 0); }
  /**
   * endObject writes the vtable and returns the table's offset, which is used by finish or stored
   * as a field of another table.
   */
  public static int endGFInterfaceRecord(FlatBufferBuilder builder) {
    int o = builder.endObject();
    return o;
  }
  public static void finishGFInterfaceRecordBuffer(FlatBufferBuilder builder, int offset) { builder.finish(offset); }
  /**
   * Writes a 4-byte length ahead of the root offset. A reader must step past it before calling
   * getRootAsGFInterfaceRecord, which reads the root offset at the buffer position.
   */
  public static void finishSizePrefixedGFInterfaceRecordBuffer(FlatBufferBuilder builder, int offset) { builder.finishSizePrefixed(offset); }
}
