package com.htc.vr.sdk;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Button event types sent to overlays. The values are the event codes of the int path
 * (IVROverlayEventCallback.onReceiveEvent), so an enum value and its code are interchangeable.
 */
public enum VREventType implements Parcelable {
    ButtonPressed(3000),
    ButtonUnpressed(3001);

    private int value;

    VREventType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    public static boolean contains(int value) {
        return intToEnum(value) != null;
    }

    /**
     * @return the type with this code, or null if there is none.
     */
    public static VREventType intToEnum(int value) {
        for (VREventType type : values()) {
            if (type.value == value) {
                return type;
            }
        }
        return null;
    }

    /**
     * The event code of the int path for an event value. The enum values are those codes, so a
     * value is its own code.
     */
    public static int getNewEventType(int value) {
        return value;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(value);
    }

    public static final Creator<VREventType> CREATOR = new Creator<VREventType>() {
        @Override
        public VREventType createFromParcel(Parcel in) {
            return intToEnum(in.readInt());
        }

        @Override
        public VREventType[] newArray(int size) {
            return new VREventType[size];
        }
    };
}
