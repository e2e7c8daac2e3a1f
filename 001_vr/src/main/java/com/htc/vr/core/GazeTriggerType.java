/*
 * Gaze trigger types, each with an integer value, with lookup from value to constant and
 * Parcelable support so the type can be passed through a Parcel.
 */
package com.htc.vr.core;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.HashMap;
import java.util.Map;

public enum GazeTriggerType implements Parcelable{
    GazeTriggerType_Timeout(1),
    GazeTriggerType_Button(2),
    GazeTriggerType_TimeoutButton(3),;

    private final int type;

    /**
     * Filled once by the static block from value to constant; intToEnum returns null for an
     * unmapped value such as 0, which contains reports as false.
     */
    private static Map<Integer, GazeTriggerType> map = new HashMap<Integer, GazeTriggerType>();

    GazeTriggerType(int type) {
        this.type= type;
    }

    public int getValue() {
        return type;
    }

    static {
        for(GazeTriggerType legEnum : GazeTriggerType.values()) {
            map.put(legEnum.type, legEnum);
        }
    }

    public static GazeTriggerType intToEnum(int type) {
        return map.get(type);
    }

    public static boolean contains(int type) {
        return map.containsKey(type);
    }

    @Override public int describeContents() {
        return 0;
    }

    /**
     * Writes the ordinal, not getValue: GazeTriggerType_Button goes out as 1 though its value is
     * 2, and createFromParcel uses the number as an index into values(), so reordering constants
     * changes the parcel form.
     */
    @Override public void writeToParcel(Parcel out, int flags) {
        out.writeInt(ordinal());
    }

    public static final Creator<GazeTriggerType> CREATOR = new Creator<GazeTriggerType>() {
        @Override public GazeTriggerType createFromParcel(Parcel in) {
            return GazeTriggerType.values()[in.readInt()];
        }

        @Override public GazeTriggerType[] newArray(int size) {
            return new GazeTriggerType[size];
        }
    };
}
