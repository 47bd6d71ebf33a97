/*
 * Decodes big-endian JDWP-style values from a byte array, starting at a given offset. One cursor
 * is shared by every read method and advances as each value is consumed, so reads must follow the
 * field order of the packet. Object, class, method and field IDs take their widths from IDSizes,
 * which withIDSizes may replace. Tagged values read a one-byte type tag and then pick a primitive
 * reader or an object ID. The static Function constants expose each reader as a function that
 * returns its result boxed.
 */
package com.talnolio.jdi.util;

import java.nio.charset.StandardCharsets;
import java.util.function.Function;

public class PacketDecoder {

  /**
   * Type tag characters; the seven reference-like tags are grouped by isObjectTag and are read as
   * object IDs.
   */
  private static class Tag {
    static final int ARRAY = '[';
    static final int BYTE = 'B';
    static final int CHAR = 'C';
    static final int OBJECT = 'L';
    static final int FLOAT = 'F';
    static final int DOUBLE = 'D';
    static final int INT = 'I';
    static final int LONG = 'J';
    static final int SHORT = 'S';
    static final int VOID = 'V';
    static final int BOOLEAN = 'Z';
    static final int STRING = 's';
    static final int THREAD = 't';
    static final int THREAD_GROUP = 'g';
    static final int CLASS_LOADER = 'l';
    static final int CLASS_OBJECT = 'c';
  }

  /**
   * A one-byte type tag paired with the object ID that follows it, as produced by
   * readTaggedReference.
   */
  public static class TaggedReference {
    public final byte typeKey;
    public final long objectRef;

    public TaggedReference(byte typeKey, long objectRef) {
      this.typeKey = typeKey;
      this.objectRef = objectRef;
    }

    @Override
    public String toString() {
      return "TaggedReference [typeKey=" + typeKey + ", objectRef=" + objectRef + "]";
    }
  }

  /**
   * Holds the four fields in the order readLocation consumes them: tag byte, class ID, method ID
   * and an 8-byte code index.
   */
  public static class Location {
    public final byte tag;
    public final long classRef;
    public final long methodRef;
    public final long codeIndex;

    public Location(byte tag, long classRef, long methodRef, long codeIndex) {
      this.tag = tag;
      this.classRef = classRef;
      this.methodRef = methodRef;
      this.codeIndex = codeIndex;
    }

    @Override
    public String toString() {
      return "Location [tag=" + tag + ", classRef=" + classRef + ", methodRef=" + methodRef
          + ", codeIndex=" + codeIndex + "]";
    }
  }

  /**
   * Each constant reads one value from the decoder it is applied to and returns it boxed; INT, for
   * example, yields an Integer and advances the cursor by 4.
   */
  @SuppressWarnings("synthetic-access")
  public static final Function<PacketDecoder, Object> BOOL = PacketDecoder::readBoolean;
  @SuppressWarnings("synthetic-access")
  public static final Function<PacketDecoder, Object> BYTE = PacketDecoder::readByte;
  @SuppressWarnings("synthetic-access")
  public static final Function<PacketDecoder, Object> CHAR = PacketDecoder::readChar;
  @SuppressWarnings("synthetic-access")
  public static final Function<PacketDecoder, Object> CLASS_REF = PacketDecoder::readClassRef;
  @SuppressWarnings("synthetic-access")
  public static final Function<PacketDecoder, Object> DOUBLE = PacketDecoder::readDouble;
  @SuppressWarnings("synthetic-access")
  public static final Function<PacketDecoder, Object> FIELD_REF = PacketDecoder::readFieldRef;
  @SuppressWarnings("synthetic-access")
  public static final Function<PacketDecoder, Object> FLOAT = PacketDecoder::readFloat;
  @SuppressWarnings("synthetic-access")
  public static final Function<PacketDecoder, Object> INT = PacketDecoder::readInt;
  @SuppressWarnings("synthetic-access")
  public static final Function<PacketDecoder, Object> LOC = PacketDecoder::readLocation;
  @SuppressWarnings("synthetic-access")
  public static final Function<PacketDecoder, Object> LONG = PacketDecoder::readLong;
  @SuppressWarnings("synthetic-access")
  public static final Function<PacketDecoder, Object> METH_REF = PacketDecoder::readMethodRef;
  @SuppressWarnings("synthetic-access")
  public static final Function<PacketDecoder, Object> OBJ_REF = PacketDecoder::readObjectRef;
  @SuppressWarnings("synthetic-access")
  public static final Function<PacketDecoder, Object> SHORT = PacketDecoder::readShort;
  @SuppressWarnings("synthetic-access")
  public static final Function<PacketDecoder, Object> STRING = PacketDecoder::readString;
  @SuppressWarnings("synthetic-access")
  public static final Function<PacketDecoder, Object> TAGGED_REF = PacketDecoder::readTaggedReference;
  @SuppressWarnings("synthetic-access")
  public static final Function<PacketDecoder, Object> VALUE = PacketDecoder::readValue;

  /**
   * All five sizes start at 8 bytes until withIDSizes supplies others.
   */
  private IDSizes idSizes = new IDSizes(8, 8, 8, 8, 8);
  private final byte data[];
  /**
   * Index of the next unread byte; reads past the end of data fail with
   * ArrayIndexOutOfBoundsException from the array access.
   */
  private int inCursor;

  public PacketDecoder(byte[] data, int start) {
    this.data = data;
    this.inCursor = start;
  }

  /**
   * A null argument keeps the current sizes, and returning this allows the call to be chained
   * after the constructor.
   */
  public PacketDecoder withIDSizes(IDSizes idSizes) {
    if (idSizes != null) {
      this.idSizes = idSizes;
    }
    return this;
  }

  public byte readByte() {
    byte ret = data[inCursor];
    ++inCursor;
    return ret;
  }

  public boolean readBoolean() {
    return readByte() != 0;
  }

  public char readChar() {
    // Masking with 0xff stops sign extension; bytes 0x00 0x41 give 'A'.
    int b1 = data[inCursor++] & 0xff;
    int b2 = data[inCursor++] & 0xff;
    return (char) ((b1 << 8) + b2);
  }

  public short readShort() {
    int b1 = data[inCursor++] & 0xff;
    int b2 = data[inCursor++] & 0xff;
    // The cast keeps the sign: bytes 0xFF 0xFE give 65534, which becomes -2 as a short.
    return (short) ((b1 << 8) + b2);
  }

  public int readInt() {
    int b1 = data[inCursor++] & 0xff;
    int b2 = data[inCursor++] & 0xff;
    int b3 = data[inCursor++] & 0xff;
    int b4 = data[inCursor++] & 0xff;
    // Bytes 00 00 01 02 give 258; a first byte of 0x80 or more lands in the sign bit and gives a
    // negative int.
    return (b1 << 24) + (b2 << 16) + (b3 << 8) + b4;
  }

  public long readLong() {
    // Each masked byte is widened to long before shifting, because an int shifted by 56 would only
    // move by 24 positions.
    long b1 = data[inCursor++] & 0xff;
    long b2 = data[inCursor++] & 0xff;
    long b3 = data[inCursor++] & 0xff;
    long b4 = data[inCursor++] & 0xff;
    long b5 = data[inCursor++] & 0xff;
    long b6 = data[inCursor++] & 0xff;
    long b7 = data[inCursor++] & 0xff;
    long b8 = data[inCursor++] & 0xff;
    return (b1 << 56) + (b2 << 48) + (b3 << 40) + (b4 << 32) + (b5 << 24) + (b6 << 16) + (b7 << 8)
        + b8;
  }

  public float readFloat() {
    // Reinterprets the four bytes as IEEE bits; 0x3F800000 gives 1.0f.
    return Float.intBitsToFloat(readInt());
  }

  public double readDouble() {
    return Double.longBitsToDouble(readLong());
  }

  public String readString() {
    // A 4-byte byte count, not a character count, precedes the UTF-8 bytes; a count of 0 gives an
    // empty string, and a negative count makes the String constructor throw
    // IndexOutOfBoundsException.
    int len = readInt();
    String ret = new String(data, inCursor, len, StandardCharsets.UTF_8);
    inCursor += len;
    return ret;
  }

  public long readObjectRef() {
    if (idSizes == null)
      throw new IllegalStateException("idSizes is null");
    // The width comes from objectIDSize, so a 4-byte setting consumes 4 bytes here.
    return readID(idSizes.objectIDSize);
  }

  public long readClassRef() {
    if (idSizes == null)
      throw new IllegalStateException("idSizes is null");
    return readID(idSizes.referenceTypeIDSize);
  }

  public long readMethodRef() {
    if (idSizes == null)
      throw new IllegalStateException("idSizes is null");
    return readID(idSizes.methodIDSize);
  }

  public long readFieldRef() {
    if (idSizes == null)
      throw new IllegalStateException("idSizes is null");
    return readID(idSizes.fieldIDSize);
  }

  /**
   * Consumes one tag byte and then the value it announces; for example 'Z' followed by 0x01
   * returns Boolean.TRUE.
   */
  public Object readValue() {
    byte typeKey = readByte();
    return readUntaggedValue(typeKey);
  }

  /**
   * Object tags yield the ID as a Long. VOID and any unlisted tag return null and consume no
   * further bytes.
   */
  private Object readUntaggedValue(byte typeKey) {
    Object val = null;
    if (isObjectTag(typeKey)) {
      val = readObjectRef();
    } else {
      switch (typeKey) {
        case Tag.VOID:
          val = null;
          break;
        case Tag.BOOLEAN:
          val = readBoolean();
          break;
        case Tag.BYTE:
          val = readByte();
          break;
        case Tag.CHAR:
          val = readChar();
          break;
        case Tag.FLOAT:
          val = readFloat();
          break;
        case Tag.DOUBLE:
          val = readDouble();
          break;
        case Tag.INT:
          val = readInt();
          break;
        case Tag.LONG:
          val = readLong();
          break;
        case Tag.SHORT:
          val = readShort();
          break;
      }
    }
    return val;
  }

  private static boolean isObjectTag(byte tag) {
    return tag == Tag.OBJECT || tag == Tag.ARRAY || tag == Tag.STRING || tag == Tag.THREAD
        || tag == Tag.THREAD_GROUP || tag == Tag.CLASS_LOADER || tag == Tag.CLASS_OBJECT;
  }

  /**
   * Fields are read in packet order: tag, class ID, method ID, and then an 8-byte code index
   * regardless of IDSizes.
   */
  public Location readLocation() {
    byte tag = readByte();
    long classRef = readClassRef();
    long methodRef = readMethodRef();
    long codeIndex = readLong();
    return new Location(tag, classRef, methodRef, codeIndex);
  }

  /**
   * IDs are read through the signed readers and then widened, so a 4-byte ID of 0xFFFFFFFF becomes
   * -1L; any width other than 2, 4 or 8 throws UnsupportedOperationException.
   */
  private long readID(int size) {
    switch (size) {
      case 2:
        return readShort();
      case 4:
        return readInt();
      case 8:
        return readLong();
      default:
        throw new UnsupportedOperationException("JDWP: ID size not supported: " + size);
    }
  }

  /**
   * The tag is read before the ID, so swapping these two reads would misalign the cursor.
   */
  public TaggedReference readTaggedReference() {
    byte typeKey = readByte();
    return new TaggedReference(typeKey, readObjectRef());
  }
}
