/*
 * Sends a VRCameraInfo with two lenses, one with intrinsics and one with null, through toBundle, a
 * Parcel and fromBundle. It then checks that the result is equal and that a null Bundle gives the
 * default info.
 */
package com.htc.vr.ext;

import static org.junit.Assert.assertEquals;

import android.graphics.RectF;
import android.os.Bundle;
import android.os.Parcel;

import com.htc.vr.VRCameraInfo;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** VRCameraInfo as the camera service sends it (toBundle) and the client reads it (fromBundle). */
@RunWith(RobolectricTestRunner.class)
public class VRCameraInfoExtTest {
    @Test
    public void cameraInfoWithItsLensesSurvivesABinderCall() {
        VRCameraInfo info = new VRCameraInfo(VRCameraInfo.ImageFormat.ImageFormat_YUV_420, 1280, 480, 921600,
                new ArrayList<>(Arrays.asList(
                        new VRCameraInfo.LensInfo(VRCameraInfo.getTextureRectLeftHalf(),
                                new VRCameraInfo.CameraIntrinsic(300f, 301f, 320f, 240f)),
                        new VRCameraInfo.LensInfo(new RectF(0.5f, 0f, 1f, 1f), null))));

        Parcel p = Parcel.obtain();
        VRCameraInfoExtKt.toBundle(info).writeToParcel(p, 0);
        // The position must be rewound to 0 before reading the Bundle back; the Parcel is recycled
        // once the Bundle has been created.
        p.setDataPosition(0);
        Bundle received = Bundle.CREATOR.createFromParcel(p);
        p.recycle();

        // fromBundle is a Kotlin extension on the companion, so Java passes VRCameraInfo.Companion
        // as its receiver.
        assertEquals(info, VRCameraInfoExtKt.fromBundle(VRCameraInfo.Companion, received));
        assertEquals(new VRCameraInfo(), VRCameraInfoExtKt.fromBundle(VRCameraInfo.Companion, null));
    }
}
