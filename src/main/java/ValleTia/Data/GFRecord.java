/*
 * Reads and writes one record stored as a FlatBuffers table with 35 fields: 26 fixed-width
 * numbers, three byte vectors and six strings. Writing runs through the static helpers. Strings
 * and byte vectors are built first. Then createGFRecord, or startGFRecord with the add methods and
 * endGFRecord, stores them together with the scalars, and a finish method writes the root offset.
 * Reading starts with getRootAsGFRecord, which points an instance at a buffer. Each accessor then
 * looks up its slot in the table's vtable and returns the stored value, or the field's default
 * when the slot is absent.
 */
package ValleTia.Data;

import com.google.flatbuffers.FlatBufferBuilder;
import com.google.flatbuffers.Table;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Extends the library's Table, which supplies bb, bb_pos, the vtable fields and the __offset,
 * __vector and __string helpers that every accessor here relies on; an instance holds only these
 * positions, not copies of the data.
 */
@SuppressWarnings("unused")
public final class GFRecord extends Table {
  /**
   * Allocates a new view on each call; the two-argument form lets one object be reused while
   * reading many buffers.
   */
  public static GFRecord getRootAsGFRecord(ByteBuffer _bb) { return getRootAsGFRecord(_bb, new GFRecord()); }
  /**
   * Sets little-endian order on the caller's buffer, which stays set for any later use. It then
   * reads the 32-bit root offset at the current position and adds that position: with position 16
   * and a stored 24, the table starts at 40. A size-prefixed buffer must first be advanced past
   * its 4-byte length, or that length would be read as the root offset.
   */
  public static GFRecord getRootAsGFRecord(ByteBuffer _bb, GFRecord obj) { _bb.order(ByteOrder.LITTLE_ENDIAN); return (obj.__assign(_bb.getInt(_bb.position()) + _bb.position(), _bb)); }
  /**
   * The table's first int is a signed distance back to its vtable, so subtracting it gives
   * vtable_start. The vtable's first short is its byte size, which __offset uses to treat slots
   * past the end as absent.
   */
  public void __init(int _i, ByteBuffer _bb) { bb_pos = _i; bb = _bb; vtable_start = bb_pos - bb.getInt(bb_pos); vtable_size = bb.getShort(vtable_start); }
  /**
   * Returns this so a reused instance can be re-pointed at another table and used in one
   * expression.
   */
  public GFRecord __assign(int _i, ByteBuffer _bb) { __init(_i, _bb); return this; }

  /**
   * Vtable offsets are 4 plus twice the field slot, so slot 0 maps to 4 here and slot 34, appName,
   * maps to 72. __offset returns 0 when the field was not written, and the getter then returns the
   * same default that the add method leaves out, so a stored 0 and a missing field read alike.
   */
  public long recordId() { int o = __offset(4); return o != 0 ? bb.getLong(o + bb_pos) : 0L; }
  /**
   * Reads element j as an unsigned value from 0 to 255; __vector steps past the length prefix, and
   * no bounds check is made, so j must stay below devIpLength().
   */
  public int devIp(int j) { int o = __offset(6); return o != 0 ? bb.get(__vector(o) + j * 1) & 0xFF : 0; }
  /**
   * Returns 0 for an absent vector, so a loop bounded by this length works whether or not the
   * field was written.
   */
  public int devIpLength() { int o = __offset(6); return o != 0 ? __vector_len(o) : 0; }
  /**
   * Returns a view spanning just the vector's bytes, or null when the field is absent.
   */
  public ByteBuffer devIpAsByteBuffer() { return __vector_as_bytebuffer(6, 1); }
  /**
   * Fills the caller-supplied buffer instead of allocating a new view.
   */
  public ByteBuffer devIpInByteBuffer(ByteBuffer _bb) { return __vector_in_bytebuffer(_bb, 6, 1); }
  /**
   * Same rules as devIp, at slot 2; j must stay below clientAddrLength().
   */
  public int clientAddr(int j) { int o = __offset(8); return o != 0 ? bb.get(__vector(o) + j * 1) & 0xFF : 0; }
  public int clientAddrLength() { int o = __offset(8); return o != 0 ? __vector_len(o) : 0; }
  public ByteBuffer clientAddrAsByteBuffer() { return __vector_as_bytebuffer(8, 1); }
  public ByteBuffer clientAddrInByteBuffer(ByteBuffer _bb) { return __vector_in_bytebuffer(_bb, 8, 1); }
  /**
   * Same rules as devIp, at slot 3; j must stay below serverAddrLength().
   */
  public int serverAddr(int j) { int o = __offset(10); return o != 0 ? bb.get(__vector(o) + j * 1) & 0xFF : 0; }
  public int serverAddrLength() { int o = __offset(10); return o != 0 ? __vector_len(o) : 0; }
  public ByteBuffer serverAddrAsByteBuffer() { return __vector_as_bytebuffer(10, 1); }
  public ByteBuffer serverAddrInByteBuffer(ByteBuffer _bb) { return __vector_in_bytebuffer(_bb, 10, 1); }
  /**
   * Four-byte scalars are read with getInt at the field's position inside the table; the default
   * is 0.
   */
  public int inif() { int o = __offset(12); return o != 0 ? bb.getInt(o + bb_pos) : 0; }
  public int outif() { int o = __offset(14); return o != 0 ? bb.getInt(o + bb_pos) : 0; }
  public long packets1to2() { int o = __offset(16); return o != 0 ? bb.getLong(o + bb_pos) : 0L; }
  public long bytes1to2() { int o = __offset(18); return o != 0 ? bb.getLong(o + bb_pos) : 0L; }
  public long duration1to2() { int o = __offset(20); return o != 0 ? bb.getLong(o + bb_pos) : 0L; }
  public long packets2to1() { int o = __offset(22); return o != 0 ? bb.getLong(o + bb_pos) : 0L; }
  public long bytes2to1() { int o = __offset(24); return o != 0 ? bb.getLong(o + bb_pos) : 0L; }
  public long duration2to1() { int o = __offset(26); return o != 0 ? bb.getLong(o + bb_pos) : 0L; }
  public int port() { int o = __offset(28); return o != 0 ? bb.getInt(o + bb_pos) : 0; }
  public int flags() { int o = __offset(30); return o != 0 ? bb.getInt(o + bb_pos) : 0; }
  public int proto() { int o = __offset(32); return o != 0 ? bb.getInt(o + bb_pos) : 0; }
  public int tos() { int o = __offset(34); return o != 0 ? bb.getInt(o + bb_pos) : 0; }
  /**
   * Decodes the UTF-8 string stored at the field. Returns null, not an empty string, when the
   * field is absent, so callers must check before use.
   */
  public String user() { int o = __offset(36); return o != 0 ? __string(o + bb_pos) : null; }
  /**
   * Gives the raw string bytes without decoding, or null when absent.
   */
  public ByteBuffer userAsByteBuffer() { return __vector_as_bytebuffer(36, 1); }
  public ByteBuffer userInByteBuffer(ByteBuffer _bb) { return __vector_in_bytebuffer(_bb, 36, 1); }
  public String domain() { int o = __offset(38); return o != 0 ? __string(o + bb_pos) : null; }
  public ByteBuffer domainAsByteBuffer() { return __vector_as_bytebuffer(38, 1); }
  public ByteBuffer domainInByteBuffer(ByteBuffer _bb) { return __vector_in_bytebuffer(_bb, 38, 1); }
  public long macsrc() { int o = __offset(40); return o != 0 ? bb.getLong(o + bb_pos) : 0L; }
  public long macdst() { int o = __offset(42); return o != 0 ? bb.getLong(o + bb_pos) : 0L; }
  public int response1to2() { int o = __offset(44); return o != 0 ? bb.getInt(o + bb_pos) : 0; }
  public int responseCount1to2() { int o = __offset(46); return o != 0 ? bb.getInt(o + bb_pos) : 0; }
  public int flows1to2() { int o = __offset(48); return o != 0 ? bb.getInt(o + bb_pos) : 0; }
  public int response2to1() { int o = __offset(50); return o != 0 ? bb.getInt(o + bb_pos) : 0; }
  public int responseCount2to1() { int o = __offset(52); return o != 0 ? bb.getInt(o + bb_pos) : 0; }
  public int flows2to1() { int o = __offset(54); return o != 0 ? bb.getInt(o + bb_pos) : 0; }
  public String url() { int o = __offset(56); return o != 0 ? __string(o + bb_pos) : null; }
  public ByteBuffer urlAsByteBuffer() { return __vector_as_bytebuffer(56, 1); }
  public ByteBuffer urlInByteBuffer(ByteBuffer _bb) { return __vector_in_bytebuffer(_bb, 56, 1); }
  public String fwevent() { int o = __offset(58); return o != 0 ? __string(o + bb_pos) : null; }
  public ByteBuffer fweventAsByteBuffer() { return __vector_as_bytebuffer(58, 1); }
  public ByteBuffer fweventInByteBuffer(ByteBuffer _bb) { return __vector_in_bytebuffer(_bb, 58, 1); }
  public String fwextcode() { int o = __offset(60); return o != 0 ? __string(o + bb_pos) : null; }
  public ByteBuffer fwextcodeAsByteBuffer() { return __vector_as_bytebuffer(60, 1); }
  public ByteBuffer fwextcodeInByteBuffer(ByteBuffer _bb) { return __vector_in_bytebuffer(_bb, 60, 1); }
  public long startTime() { int o = __offset(62); return o != 0 ? bb.getLong(o + bb_pos) : 0L; }
  public long trueStartTime() { int o = __offset(64); return o != 0 ? bb.getLong(o + bb_pos) : 0L; }
  public long endTime() { int o = __offset(66); return o != 0 ? bb.getLong(o + bb_pos) : 0L; }
  public int srcas() { int o = __offset(68); return o != 0 ? bb.getInt(o + bb_pos) : 0; }
  public int dstas() { int o = __offset(70); return o != 0 ? bb.getInt(o + bb_pos) : 0; }
  public String appName() { int o = __offset(72); return o != 0 ? __string(o + bb_pos) : null; }
  public ByteBuffer appNameAsByteBuffer() { return __vector_as_bytebuffer(72, 1); }
  public ByteBuffer appNameInByteBuffer(ByteBuffer _bb) { return __vector_in_bytebuffer(_bb, 72, 1); }

  /**
   * Builds a complete record in one call. Every offset argument must come from a string or vector
   * already created on the same builder, since nothing else may be written between startObject and
   * endObject. Passing 0 leaves that field out, because addOffset skips values equal to its
   * default of 0.
   */
  public static int createGFRecord(FlatBufferBuilder builder,
      long record_id,
      int dev_ipOffset,
      int client_addrOffset,
      int server_addrOffset,
      int inif,
      int outif,
      long packets1to2,
      long bytes1to2,
      long duration1to2,
      long packets2to1,
      long bytes2to1,
      long duration2to1,
      int port,
      int flags,
      int proto,
      int tos,
      int userOffset,
      int domainOffset,
      long macsrc,
      long macdst,
      int response1to2,
      int responseCount1to2,
      int flows1to2,
      int response2to1,
      int responseCount2to1,
      int flows2to1,
      int urlOffset,
      int fweventOffset,
      int fwextcodeOffset,
      long startTime,
      long trueStartTime,
      long endTime,
      int srcas,
      int dstas,
      int appNameOffset) {
    // Declares 35 slots, enough for the highest slot index, 34, used by addAppName.
    builder.startObject(35);
    // Fields are added by size, all 8-byte longs first and then the 4-byte ints and offsets, so
    // the builder needs no padding between them. The order of the add calls does not change which
    // slot a value lands in.
    GFRecord.addEndTime(builder, endTime);
    GFRecord.addTrueStartTime(builder, trueStartTime);
    GFRecord.addStartTime(builder, startTime);
    GFRecord.addMacdst(builder, macdst);
    GFRecord.addMacsrc(builder, macsrc);
    GFRecord.addDuration2to1(builder, duration2to1);
    GFRecord.addBytes2to1(builder, bytes2to1);
    GFRecord.addPackets2to1(builder, packets2to1);
    GFRecord.addDuration1to2(builder, duration1to2);
    GFRecord.addBytes1to2(builder, bytes1to2);
    GFRecord.addPackets1to2(builder, packets1to2);
    GFRecord.addRecordId(builder, record_id);
    GFRecord.addAppName(builder, appNameOffset);
    GFRecord.addDstas(builder, dstas);
    GFRecord.addSrcas(builder, srcas);
    GFRecord.addFwextcode(builder, fwextcodeOffset);
    GFRecord.addFwevent(builder, fweventOffset);
    GFRecord.addUrl(builder, urlOffset);
    GFRecord.addFlows2to1(builder, flows2to1);
    GFRecord.addResponseCount2to1(builder, responseCount2to1);
    GFRecord.addResponse2to1(builder, response2to1);
    GFRecord.addFlows1to2(builder, flows1to2);
    GFRecord.addResponseCount1to2(builder, responseCount1to2);
    GFRecord.addResponse1to2(builder, response1to2);
    GFRecord.addDomain(builder, domainOffset);
    GFRecord.addUser(builder, userOffset);
    GFRecord.addTos(builder, tos);
    GFRecord.addProto(builder, proto);
    GFRecord.addFlags(builder, flags);
    GFRecord.addPort(builder, port);
    GFRecord.addOutif(builder, outif);
    GFRecord.addInif(builder, inif);
    GFRecord.addServerAddr(builder, server_addrOffset);
    GFRecord.addClientAddr(builder, client_addrOffset);
    GFRecord.addDevIp(builder, dev_ipOffset);
    // The returned offset must be passed to a finish method or stored as a field of another table.
    return GFRecord.endGFRecord(builder);
  }

  /**
   * Opens a record for field-by-field building. Only add methods may be called until endGFRecord,
   * and any strings or vectors must already be built.
   */
  public static void startGFRecord(FlatBufferBuilder builder) { builder.startObject(35); }
  /**
   * Each add method passes its slot index and default. The builder writes nothing when the value
   * equals the default, unless forceDefaults is enabled on it.
   */
  public static void addRecordId(FlatBufferBuilder builder, long recordId) { builder.addLong(0, recordId, 0L); }
  public static void addDevIp(FlatBufferBuilder builder, int devIpOffset) { builder.addOffset(1, devIpOffset, 0); }
  /**
   * Adds the bytes last to first because the builder fills its buffer from the end toward the
   * front, so data[0] ends up as element 0. An empty array yields a valid zero-length vector.
   */
  public static int createDevIpVector(FlatBufferBuilder builder, byte[] data) { builder.startVector(1, data.length, 1); for (int i = data.length - 1; i >= 0; i--) builder.addByte(data[i]); return builder.endVector(); }
  /**
   * After this call, the caller must add exactly numElems bytes in reverse order and call
   * builder.endVector() to get the offset for addDevIp.
   */
  public static void startDevIpVector(FlatBufferBuilder builder, int numElems) { builder.startVector(1, numElems, 1); }
  public static void addClientAddr(FlatBufferBuilder builder, int clientAddrOffset) { builder.addOffset(2, clientAddrOffset, 0); }
  public static int createClientAddrVector(FlatBufferBuilder builder, byte[] data) { builder.startVector(1, data.length, 1); for (int i = data.length - 1; i >= 0; i--) builder.addByte(data[i]); return builder.endVector(); }
  public static void startClientAddrVector(FlatBufferBuilder builder, int numElems) { builder.startVector(1, numElems, 1); }
  public static void addServerAddr(FlatBufferBuilder builder, int serverAddrOffset) { builder.addOffset(3, serverAddrOffset, 0); }
  public static int createServerAddrVector(FlatBufferBuilder builder, byte[] data) { builder.startVector(1, data.length, 1); for (int i = data.length - 1; i >= 0; i--) builder.addByte(data[i]); return builder.endVector(); }
  public static void startServerAddrVector(FlatBufferBuilder builder, int numElems) { builder.startVector(1, numElems, 1); }
  public static void addInif(FlatBufferBuilder builder, int inif) { builder.addInt(4, inif, 0); }
  public static void addOutif(FlatBufferBuilder builder, int outif) { builder.addInt(5, outif, 0); }
  public static void addPackets1to2(FlatBufferBuilder builder, long packets1to2) { builder.addLong(6, packets1to2, 0L); }
  public static void addBytes1to2(FlatBufferBuilder builder, long bytes1to2) { builder.addLong(7, bytes1to2, 0L); }
  public static void addDuration1to2(FlatBufferBuilder builder, long duration1to2) { builder.addLong(8, duration1to2, 0L); }
  public static void addPackets2to1(FlatBufferBuilder builder, long packets2to1) { builder.addLong(9, packets2to1, 0L); }
  public static void addBytes2to1(FlatBufferBuilder builder, long bytes2to1) { builder.addLong(10, bytes2to1, 0L); }
  public static void addDuration2to1(FlatBufferBuilder builder, long duration2to1) { builder.addLong(11, duration2to1, 0L); }
  public static void addPort(FlatBufferBuilder builder, int port) { builder.addInt(12, port, 0); }
  public static void addFlags(FlatBufferBuilder builder, int flags) { builder.addInt(13, flags, 0); }
  public static void addProto(FlatBufferBuilder builder, int proto) { builder.addInt(14, proto, 0); }
  public static void addTos(FlatBufferBuilder builder, int tos) { builder.addInt(15, tos, 0); }
  /**
   * Takes the offset of a string already created on the builder; the same holds for every other
   * Offset parameter.
   */
  public static void addUser(FlatBufferBuilder builder, int userOffset) { builder.addOffset(16, userOffset, 0); }
  public static void addDomain(FlatBufferBuilder builder, int domainOffset) { builder.addOffset(17, domainOffset, 0); }
  public static void addMacsrc(FlatBufferBuilder builder, long macsrc) { builder.addLong(18, macsrc, 0L); }
  public static void addMacdst(FlatBufferBuilder builder, long macdst) { builder.addLong(19, macdst, 0L); }
  public static void addResponse1to2(FlatBufferBuilder builder, int response1to2) { builder.addInt(20, response1to2, 0); }
  public static void addResponseCount1to2(FlatBufferBuilder builder, int responseCount1to2) { builder.addInt(21, responseCount1to2, 0); }
  public static void addFlows1to2(FlatBufferBuilder builder, int flows1to2) { builder.addInt(22, flows1to2, 0); }
  public static void addResponse2to1(FlatBufferBuilder builder, int response2to1) { builder.addInt(23, response2to1, 0); }
  public static void addResponseCount2to1(FlatBufferBuilder builder, int responseCount2to1) { builder.addInt(24, responseCount2to1, 0); }
  public static void addFlows2to1(FlatBufferBuilder builder, int flows2to1) { builder.addInt(25, flows2to1, 0); }
  public static void addUrl(FlatBufferBuilder builder, int urlOffset) { builder.addOffset(26, urlOffset, 0); }
  public static void addFwevent(FlatBufferBuilder builder, int fweventOffset) { builder.addOffset(27, fweventOffset, 0); }
  public static void addFwextcode(FlatBufferBuilder builder, int fwextcodeOffset) { builder.addOffset(28, fwextcodeOffset, 0); }
  public static void addStartTime(FlatBufferBuilder builder, long startTime) { builder.addLong(29, startTime, 0L); }
  public static void addTrueStartTime(FlatBufferBuilder builder, long trueStartTime) { builder.addLong(30, trueStartTime, 0L); }
  public static void addEndTime(FlatBufferBuilder builder, long endTime) { builder.addLong(31, endTime, 0L); }
  public static void addSrcas(FlatBufferBuilder builder, int srcas) { builder.addInt(32, srcas, 0); }
  public static void addDstas(FlatBufferBuilder builder, int dstas) { builder.addInt(33, dstas, 0); }
  public static void addAppName(FlatBufferBuilder builder, int appNameOffset) { builder.addOffset(34, appNameOffset, 0); }
  /**
   * Closes the table opened by startGFRecord, writing or sharing its vtable, and returns its
   * offset; no field is checked for presence.
   */
  public static int endGFRecord(FlatBufferBuilder builder) {
    int o = builder.endObject();
    return o;
  }
  /**
   * Writes the root offset that getRootAsGFRecord reads; this must be the last step on the
   * builder.
   */
  public static void finishGFRecordBuffer(FlatBufferBuilder builder, int offset) { builder.finish(offset); }
  /**
   * Also prepends the 4-byte buffer length, which readers must skip before calling
   * getRootAsGFRecord.
   */
  public static void finishSizePrefixedGFRecordBuffer(FlatBufferBuilder builder, int offset) { builder.finishSizePrefixed(offset); }
}
