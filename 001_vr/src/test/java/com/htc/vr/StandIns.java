/*
 * Robolectric test helper. register creates a fresh overlay manager and config service and makes
 * bindService deliver those binders for their component names, and for the config service also for
 * its action. setAppConfig and addBackCamera set up the package manager and camera manager shadows
 * that the code under test reads.
 */
package com.htc.vr;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.graphics.ImageFormat;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.util.Size;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.IBinder;

import com.htc.vr.core.server.VROverlayServiceManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.StreamConfigurationMapBuilder;

import vive.wave.vr.oem.data.config.VRConfigService;

/**
 * Registers the stand-ins of the services outside this project for their component names, as
 * Android would find them.
 */
public class StandIns {
    public static final String SERVER = "com.htc.vr.core.server";
    public final VROverlayServiceManager overlayManager = new VROverlayServiceManager();
    public final VRConfigService config = new VRConfigService();

    public static StandIns register() {
        StandIns standIns = new StandIns();
        // A null action means only the explicit component intent is mapped.
        bind(new ComponentName(SERVER, SERVER + ".VROverlayServiceManager"), standIns.overlayManager, null);
        // The config service is also reached by its action, so it gets an intent filter for
        // lookups by action as well.
        bind(new ComponentName("vive.wave.vr.oem", "vive.wave.vr.oem.data.config.VRConfigService"),
                standIns.config, "com.htc.vr.intent.action.OEMVRConfigService");
        return standIns;
    }

    /** Declares the app's VR config, as meta-data of the application in its manifest. */
    public static void setAppConfig(Bundle config) {
        Application app = RuntimeEnvironment.getApplication();
        // Replaces the application's whole meta-data bundle in the shadow package info, so any
        // keys set earlier are dropped.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData = config;
    }

    /** The device's camera: one back camera with 1280x720 YUV frames. */
    public static void addBackCamera() {
        CameraCharacteristics camera = ShadowCameraCharacteristics.newCameraCharacteristics();
        shadowOf(camera).set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK);
        // YUV_420_888 has a single output size, so any stream configuration query sees only
        // 1280x720.
        shadowOf(camera).set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, StreamConfigurationMapBuilder
                .newBuilder().addOutputSize(ImageFormat.YUV_420_888, new Size(1280, 720)).build());
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(CameraManager.class)).addCamera("0", camera);
    }

    /**
     * Binds the component's explicit intent, and the intent that the action resolves to, to the
     * binder.
     */
    public static void bind(ComponentName component, IBinder binder, String action) {
        Application app = RuntimeEnvironment.getApplication();
        // Robolectric matches bindService by intent, so the plain component intent is mapped here
        // and the action-plus-component intent is mapped separately below.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent().setComponent(component), component, binder);
        if (action != null) {
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                    new Intent(action).setComponent(component), component, binder);
            // Adding the service and an IntentFilter for the action lets package manager queries
            // for that action resolve to this component, not only bindService.
            shadowOf(app.getPackageManager()).addServiceIfNotPresent(component);
            shadowOf(app.getPackageManager()).addIntentFilterForService(component, new IntentFilter(action));
        }
    }
}
