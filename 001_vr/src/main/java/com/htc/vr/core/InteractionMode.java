/*
 * Interaction modes, each with an integer value, with lookup from value to constant and Parcelable
 * support so a mode can be passed through a Parcel.
 */
package com.htc.vr.core;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.HashMap;
import java.util.Map;

public enum InteractionMode implements Parcelable {
    InteractionMode_SystemDefult(1),
    InteractionMode_Gaze(2),
    InteractionMode_Controller(3),;

    private final int mode;

    /**
     * Built by the static block from each constant's value; intToEnum gives null for a value
     * outside 1 to 3, which contains reports as false.
     */
    private static Map<Integer, InteractionMode> map = new HashMap<Integer, InteractionMode>();

    InteractionMode(int type) {
        this.mode = type;
    }

    public int getValue() {
        return mode;
    }

    static {
        for(InteractionMode legEnum : InteractionMode.values()) {
            map.put(legEnum.mode, legEnum);
        }
    }

    public static InteractionMode intToEnum(int mode) {
        return map.get(mode);
    }

    public static boolean contains(int mode) {
        return map.containsKey(mode);
    }

    @Override public int describeContents() {
        return 0;
    }

    /**
     * Sends the ordinal rather than the value: InteractionMode_Controller is written as 2 though
     * its value is 3, and createFromParcel indexes values() with it, so both sides need the same
     * constant order.
     */
    @Override public void writeToParcel(Parcel out, int flags) {
        out.writeInt(ordinal());
    }

    public static final Creator<InteractionMode> CREATOR = new Creator<InteractionMode>() {
        @Override public InteractionMode createFromParcel(Parcel in) {
            return InteractionMode.values()[in.readInt()];
        }

        @Override public InteractionMode[] newArray(int size) {
            return new InteractionMode[size];
        }
    };
}
