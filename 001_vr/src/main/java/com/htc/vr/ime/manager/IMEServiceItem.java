package com.htc.vr.ime.manager;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One IME known to the IME manager, as listed by getAllIMEService and chosen with
 * setCurrentIMEService. The client only hands items back to the manager and reads no field.
 */
public class IMEServiceItem implements Parcelable {

    public IMEServiceItem() {
    }

    protected IMEServiceItem(Parcel in) {
    }

    public static final Creator<IMEServiceItem> CREATOR = new Creator<IMEServiceItem>() {
        @Override
        public IMEServiceItem createFromParcel(Parcel in) {
            return new IMEServiceItem(in);
        }

        @Override
        public IMEServiceItem[] newArray(int size) {
            return new IMEServiceItem[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
    }
}
