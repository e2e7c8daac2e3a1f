/*
 * A FlatBuffers table that holds each hand's pose as a float vector, plus a timestamp, with
 * readers over an existing buffer and static builders for a new one. Reading starts at
 * getRootAsRawHandTracking, and each field is then looked up through the table's vtable; an absent
 * field reads as 0 or as an empty length. Writing creates the float vectors first, then the table,
 * then finishes the buffer.
 */
package com.htc.vr.fbs;

import com.google.flatbuffers.FlatBufferBuilder;
import com.google.flatbuffers.Table;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * table RawHandTracking { right:[float]; left:[float]; timestamp:long; }
 * <p>
 * Each hand is HAND_SIZE floats, absent when the hand is not tracked: position (x, y, z),
 * orientation (w, x, y, z), linear velocity (x, y, z), angular velocity (x, y, z), then thumb,
 * index, middle, ring and pinky, each as joint1, joint2, joint3 and tip (x, y, z).
 */
public final class RawHandTracking extends Table {
  /**
   * 73 floats: 13 for position, orientation and the two velocities, then 5 fingers × 4 joints × 3.
   */
  public static final int HAND_SIZE = 3 + 4 + 3 + 3 + 5 * 4 * 3;

  public static RawHandTracking getRootAsRawHandTracking(ByteBuffer _bb) { return getRootAsRawHandTracking(_bb, new RawHandTracking()); }
  /**
   * Forces little-endian order on the caller's buffer, then adds the 32-bit root offset stored at
   * its position to find the table.
   */
  public static RawHandTracking getRootAsRawHandTracking(ByteBuffer _bb, RawHandTracking obj) { _bb.order(ByteOrder.LITTLE_ENDIAN); return (obj.__assign(_bb.getInt(_bb.position()) + _bb.position(), _bb)); }
  public void __init(int _i, ByteBuffer _bb) { bb_pos = _i; bb = _bb; }
  public RawHandTracking __assign(int _i, ByteBuffer _bb) { __init(_i, _bb); return this; }

  /**
   * Element j is read j * 4 bytes into the vector's data with no bounds check, so j must stay
   * below rightLength().
   */
  public float right(int j) { int o = __offset(4); return o != 0 ? bb.getFloat(__vector(o) + j * 4) : 0; }
  public int rightLength() { int o = __offset(4); return o != 0 ? __vector_len(o) : 0; }
  public float left(int j) { int o = __offset(6); return o != 0 ? bb.getFloat(__vector(o) + j * 4) : 0; }
  public int leftLength() { int o = __offset(6); return o != 0 ? __vector_len(o) : 0; }
  public long timestamp() { int o = __offset(8); return o != 0 ? bb.getLong(o + bb_pos) : 0L; }

  /**
   * The vector offsets must come from createRightVector and createLeftVector before this call,
   * since a FlatBuffers builder cannot start a vector inside an open table.
   */
  public static int createRawHandTracking(FlatBufferBuilder builder,
      int rightOffset,
      int leftOffset,
      long timestamp) {
    builder.startObject(3);
    RawHandTracking.addTimestamp(builder, timestamp);
    RawHandTracking.addLeft(builder, leftOffset);
    RawHandTracking.addRight(builder, rightOffset);
    return RawHandTracking.endRawHandTracking(builder);
  }

  public static void addRight(FlatBufferBuilder builder, int rightOffset) { builder.addOffset(0, rightOffset, 0); }
  /**
   * Floats are pushed last to first because the builder fills its buffer from the back.
   */
  public static int createRightVector(FlatBufferBuilder builder, float[] data) { builder.startVector(4, data.length, 4); for (int i = data.length - 1; i >= 0; i--) builder.addFloat(data[i]); return builder.endVector(); }
  public static void addLeft(FlatBufferBuilder builder, int leftOffset) { builder.addOffset(1, leftOffset, 0); }
  public static int createLeftVector(FlatBufferBuilder builder, float[] data) { builder.startVector(4, data.length, 4); for (int i = data.length - 1; i >= 0; i--) builder.addFloat(data[i]); return builder.endVector(); }
  public static void addTimestamp(FlatBufferBuilder builder, long timestamp) { builder.addLong(2, timestamp, 0L); }
  public static int endRawHandTracking(FlatBufferBuilder builder) {
    int o = builder.endObject();
    return o;
  }
  public static void finishRawHandTrackingBuffer(FlatBufferBuilder builder, int offset) { builder.finish(offset); }
}
