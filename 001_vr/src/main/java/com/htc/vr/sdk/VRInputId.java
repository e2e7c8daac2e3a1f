package com.htc.vr.sdk;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Input ids of overlay button events. An id's flag is bit (1 << id); overlays keep the ids that
 * act as a trigger in such a flag set, by default 0xF0 (ids 4 to 7).
 */
public enum VRInputId implements Parcelable {
    Trigger(4);

    private int value;

    VRInputId(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    public static boolean contains(int value) {
        return intToEnum(value) != null;
    }

    /**
     * @return the input with this id, or null if there is none.
     */
    public static VRInputId intToEnum(int value) {
        for (VRInputId id : values()) {
            if (id.value == value) {
                return id;
            }
        }
        return null;
    }

    public static int getInputIdFlag(VRInputId id) {
        return 1 << id.value;
    }

    public static boolean containInputIdFlag(int flags, VRInputId id) {
        return (flags & getInputIdFlag(id)) != 0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(value);
    }

    public static final Creator<VRInputId> CREATOR = new Creator<VRInputId>() {
        @Override
        public VRInputId createFromParcel(Parcel in) {
            return intToEnum(in.readInt());
        }

        @Override
        public VRInputId[] newArray(int size) {
            return new VRInputId[size];
        }
    };
}
