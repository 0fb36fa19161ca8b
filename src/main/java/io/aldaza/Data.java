/*
 * Converts numbers to and from fixed-size big-endian byte arrays, and joins, cuts and reverses
 * byte arrays. Every method returns a new array and leaves its input unchanged.
 */
package io.aldaza;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Utility class to manipulate data.
 */
public abstract class Data {
  /**
   * Byte widths 2, 4 and 8 size every buffer below.
   */
  private static final int SHORT_BYTES = Short.SIZE / Byte.SIZE;
  private static final int INTEGER_BYTES = Integer.SIZE / Byte.SIZE;
  private static final int LONG_BYTES = Long.SIZE / Byte.SIZE;
  /**
   * Concatenates a sequence of byte arrays.
   *
   * @param elements the byte array.
   * @return the concatenated array.
   */
  public static byte[] concat(byte[]... elements) {
    int length = 0;
    // The first pass totals the lengths so the result is allocated once; a null element throws
    // here.
    for (byte[] e : elements) {
      length += e.length;
    }

    byte[] concatenated = new byte[length];
    int currentDestIndex = 0;
    for (byte[] e : elements) {
      System.arraycopy(e, 0, concatenated, currentDestIndex, e.length);
      currentDestIndex += e.length;
    }

    return concatenated;
  }

  /**
   * Slices a byte array.
   *
   * @param array the byte array.
   * @param from the starting point.
   * @param to the ending point.
   * @return the slice.
   */
  public static byte[] slice(byte[] array, int from, int to) {
    // The slice covers from inclusive to to exclusive; to below from throws
    // NegativeArraySizeException, and a range outside the array makes arraycopy throw.
    byte[] slice = new byte[to - from];
    System.arraycopy(array, from, slice, 0, slice.length);
    return slice;
  }

  public static byte[] fromShort(short value) {
    return ByteBuffer
      .allocate(SHORT_BYTES)
      .order(ByteOrder.BIG_ENDIAN)
      .putShort(value)
      .array();
  }

  /**
   * Keeps only the low 16 bits, so 65535 gives {0xFF, 0xFF} and 65536 gives {0x00, 0x00}.
   */
  public static byte[] fromUnsignedShort(int value) {
    return ByteBuffer
      .allocate(SHORT_BYTES)
      .order(ByteOrder.BIG_ENDIAN)
      .putShort((short) value)
      .array();
  }

  public static byte[] fromInt(int value) {
    return ByteBuffer
      .allocate(INTEGER_BYTES)
      .order(ByteOrder.BIG_ENDIAN)
      .putInt(value)
      .array();
  }

  /**
   * Keeps only the low 32 bits of the long.
   */
  public static byte[] fromUnsignedInt(long data) {
    return ByteBuffer
      .allocate(INTEGER_BYTES)
      .order(ByteOrder.BIG_ENDIAN)
      .putInt((int) data)
      .array();
  }

  public static byte[] fromLong(long value) {
    return ByteBuffer
      .allocate(LONG_BYTES)
      .order(ByteOrder.BIG_ENDIAN)
      .putLong(value)
      .array();
  }

  /**
   * Input must be at most 4 bytes, or put throws; a shorter input leaves trailing zeros, so {0x01}
   * reads as 0x01000000.
   */
  public static int toInt(byte[] data) {
    return ByteBuffer
      .allocate(INTEGER_BYTES)
      .order(ByteOrder.BIG_ENDIAN)
      .put(data)
      .getInt(0);
  }

  /**
   * The mask turns the signed int into 0 to 2^32 - 1, so {0xFF, 0xFF, 0xFF, 0xFF} gives
   * 4294967295, not -1.
   */
  public static long toUnsignedInt(byte[] data) {
    return ByteBuffer
      .allocate(INTEGER_BYTES)
      .order(ByteOrder.BIG_ENDIAN)
      .put(data)
      .getInt(0) & 0xffffffffL;
  }

  public static long toLong(byte[] data) {
    return ByteBuffer
      .allocate(LONG_BYTES)
      .order(ByteOrder.BIG_ENDIAN)
      .put(data)
      .getLong(0);
  }

  public static byte[] reverse(byte[] data) {
    byte[] copy = new byte[data.length];
    for (int i = 0; i < data.length; ++i) {
      copy[i] = data[data.length - i  - 1];
    }
    return copy;
  }
}
