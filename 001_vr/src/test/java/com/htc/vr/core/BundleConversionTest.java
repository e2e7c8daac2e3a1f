/*
 * Round-trips each configuration and info type through its toBundle(), a real Parcel write and
 * read, and its Companion from(). It then checks that from() gives the defaults when the Bundle is
 * null or holds entries it does not recognise.
 */
package com.htc.vr.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.os.Binder;
import android.os.Bundle;
import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Config and info objects to Bundles (BundleHelper), across a Parcel, and back through their from(). */
@RunWith(RobolectricTestRunner.class)
public class BundleConversionTest {
    /**
     * Writes the Bundle into a fresh Parcel and rewinds to position 0 so createFromParcel reads
     * from the start. The finally block recycles the Parcel even when reading throws.
     */
    static Bundle acrossParcel(Bundle bundle) {
        Parcel p = Parcel.obtain();
        try {
            bundle.writeToParcel(p, 0);
            p.setDataPosition(0);
            return Bundle.CREATOR.createFromParcel(p);
        } finally {
            p.recycle();
        }
    }

    @Test
    public void objectsSurviveTheTripThroughABundle() {
        VRClientConfiguration client = new VRClientConfiguration(true, false);
        assertEquals(client, VRClientConfiguration.Companion.from(acrossParcel(client.toBundle())));

        VRClientProfile profile = new VRClientProfile(3001094, "3.1.94");
        assertEquals(profile, VRClientProfile.Companion.from(acrossParcel(profile.toBundle())));

        // The test expects the same Binder object back after the Parcel trip, so it uses
        // assertSame rather than equality.
        Binder binder = new Binder();
        assertSame(binder, VRComponentConfiguration.Companion.from(
                acrossParcel(new VRComponentConfiguration(binder).toBundle())).getServiceManager());
        assertSame(binder, VRDeviceConfiguration.Companion.from(
                acrossParcel(new VRDeviceConfiguration(binder).toBundle())).getCameraManager());

        DeprecatedCameraInfo camera = new DeprecatedCameraInfo(1, 2, 640, 480, 460800);
        assertEquals(camera, DeprecatedCameraInfo.Companion.from(acrossParcel(camera.toBundle())));

        DeviceInformation device = new DeviceInformation(5, 2, 0x202, 0x2, 0x10000);
        device.setAxisType(16, 1);
        // DeviceInformation is compared through toString() rather than equals(), with the axis
        // type set on axis 16 after construction.
        assertEquals(device.toString(), DeviceInformation.Companion.from(acrossParcel(device.toBundle())).toString());
    }

    @Test
    public void missingOrForeignEntriesLeaveTheDefaults() {
        // A null Bundle gives the defaults, which for VRClientConfiguration are false and true:
        // the reverse of the values round-tripped above.
        assertEquals(new VRClientConfiguration(false, true), VRClientConfiguration.Companion.from(null));
        assertEquals(new DeprecatedCameraInfo(), DeprecatedCameraInfo.Companion.from(null));

        Bundle foreign = new Bundle();
        foreign.putInt("unknown", 1);
        // A String under the cameraManager key is expected to be ignored rather than read as a
        // binder, leaving the camera manager null, just as the unknown int key changes nothing.
        foreign.putString("cameraManager", "not a binder");
        assertEquals(new VRDeviceConfiguration(null), VRDeviceConfiguration.Companion.from(foreign));
        assertEquals(new VRClientProfile(), VRClientProfile.Companion.from(foreign));
    }
}
