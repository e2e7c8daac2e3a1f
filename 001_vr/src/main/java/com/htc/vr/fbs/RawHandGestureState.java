/*
 * Reads and writes a three-field FlatBuffers table holding a right int, a left int and a long
 * timestamp in a little-endian ByteBuffer. Readers bind to a table position, and each getter looks
 * up its field's vtable slot, returning 0 when the field is absent. Writers use
 * createRawHandGestureState or the start, add and end sequence, then finish the buffer.
 */
package com.htc.vr.fbs;

import com.google.flatbuffers.FlatBufferBuilder;
import com.google.flatbuffers.Table;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public final class RawHandGestureState extends Table {
  public static RawHandGestureState getRootAsRawHandGestureState(ByteBuffer _bb) { return getRootAsRawHandGestureState(_bb, new RawHandGestureState()); }
  /**
   * Sets little-endian order first, then adds the root offset stored at the current position to
   * that position to locate the table; passing obj reuses it instead of allocating.
   */
  public static RawHandGestureState getRootAsRawHandGestureState(ByteBuffer _bb, RawHandGestureState obj) { _bb.order(ByteOrder.LITTLE_ENDIAN); return (obj.__assign(_bb.getInt(_bb.position()) + _bb.position(), _bb)); }
  public void __init(int _i, ByteBuffer _bb) { bb_pos = _i; bb = _bb; }
  public RawHandGestureState __assign(int _i, ByteBuffer _bb) { __init(_i, _bb); return this; }

  /**
   * Vtable slot 4 is field 0; slots step by 2 bytes, so 6 is left and 8 is timestamp. An offset of
   * 0 means the field was not stored.
   */
  public int right() { int o = __offset(4); return o != 0 ? bb.getInt(o + bb_pos) : 0; }
  /**
   * Writes in place only when the field is present; an absent field has no bytes to overwrite, so
   * it returns false.
   */
  public boolean mutateRight(int right) { int o = __offset(4); if (o != 0) { bb.putInt(o + bb_pos, right); return true; } else { return false; } }
  public int left() { int o = __offset(6); return o != 0 ? bb.getInt(o + bb_pos) : 0; }
  public boolean mutateLeft(int left) { int o = __offset(6); if (o != 0) { bb.putInt(o + bb_pos, left); return true; } else { return false; } }
  public long timestamp() { int o = __offset(8); return o != 0 ? bb.getLong(o + bb_pos) : 0L; }
  public boolean mutateTimestamp(long timestamp) { int o = __offset(8); if (o != 0) { bb.putLong(o + bb_pos, timestamp); return true; } else { return false; } }

  public static int createRawHandGestureState(FlatBufferBuilder builder,
      int right,
      int left,
      long timestamp) {
    builder.startObject(3);
    // The 8-byte timestamp is added before the ints, so larger fields are packed first.
    RawHandGestureState.addTimestamp(builder, timestamp);
    RawHandGestureState.addLeft(builder, left);
    RawHandGestureState.addRight(builder, right);
    return RawHandGestureState.endRawHandGestureState(builder);
  }

  public static void startRawHandGestureState(FlatBufferBuilder builder) { builder.startObject(3); }
  /**
   * Field index 0 with default 0: a right value equal to the default may be omitted, and right()
   * then reads 0.
   */
  public static void addRight(FlatBufferBuilder builder, int right) { builder.addInt(0, right, 0); }
  public static void addLeft(FlatBufferBuilder builder, int left) { builder.addInt(1, left, 0); }
  public static void addTimestamp(FlatBufferBuilder builder, long timestamp) { builder.addLong(2, timestamp, 0L); }
  /**
   * Returns the table's offset, which is what finishRawHandGestureStateBuffer expects.
   */
  public static int endRawHandGestureState(FlatBufferBuilder builder) {
    int o = builder.endObject();
    return o;
  }
  public static void finishRawHandGestureStateBuffer(FlatBufferBuilder builder, int offset) { builder.finish(offset); }
  public static void finishSizePrefixedRawHandGestureStateBuffer(FlatBufferBuilder builder, int offset) { builder.finishSizePrefixed(offset); }
}
