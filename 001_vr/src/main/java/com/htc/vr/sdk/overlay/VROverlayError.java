package com.htc.vr.sdk.overlay;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Result of an overlay request. None (0) is success, the value the native calls return when they
 * succeed.
 */
public enum VROverlayError implements Parcelable {
    None(0),
    OverlayUnavailable(1),
    InvalidView(2),
    RequestFailed(3),
    InvalidParameter(4),
    OnLowMemory(5),
    DeadObjectException(6),
    RemoteException(7),
    ServerBusy(8);

    private int value;

    VROverlayError(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    public boolean hasErrors() {
        return this != None;
    }

    /**
     * @return the error with this value; a value no error has is a failed request.
     */
    public static VROverlayError intToEnumType(int value) {
        for (VROverlayError error : values()) {
            if (error.value == value) {
                return error;
            }
        }
        return RequestFailed;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(value);
    }

    public static final Creator<VROverlayError> CREATOR = new Creator<VROverlayError>() {
        @Override
        public VROverlayError createFromParcel(Parcel in) {
            return intToEnumType(in.readInt());
        }

        @Override
        public VROverlayError[] newArray(int size) {
            return new VROverlayError[size];
        }
    };
}
