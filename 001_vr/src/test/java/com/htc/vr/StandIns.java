package com.htc.vr;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.IBinder;

import com.htc.vr.core.server.VROverlayServiceManager;

import org.robolectric.RuntimeEnvironment;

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
        bind(new ComponentName(SERVER, SERVER + ".VROverlayServiceManager"), standIns.overlayManager, null);
        bind(new ComponentName("vive.wave.vr.oem", "vive.wave.vr.oem.data.config.VRConfigService"),
                standIns.config, "com.htc.vr.intent.action.OEMVRConfigService");
        return standIns;
    }

    /** Declares the app's VR config, as meta-data of the application in its manifest. */
    public static void setAppConfig(Bundle config) {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData = config;
    }

    /**
     * Binds the component's explicit intent, and the intent that the action resolves to, to the
     * binder.
     */
    public static void bind(ComponentName component, IBinder binder, String action) {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent().setComponent(component), component, binder);
        if (action != null) {
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                    new Intent(action).setComponent(component), component, binder);
            shadowOf(app.getPackageManager()).addServiceIfNotPresent(component);
            shadowOf(app.getPackageManager()).addIntentFilterForService(component, new IntentFilter(action));
        }
    }
}
