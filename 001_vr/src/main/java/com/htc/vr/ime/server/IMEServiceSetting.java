/*
 * Gathers the integer codes shared between keyboard clients and the keyboard service: error
 * results, mode bit flags, service states and controller button bit masks. It also has a helper
 * that turns the manager service action into an explicit Intent by asking the package manager
 * which service handles it and targeting the first match.
 */
package com.htc.vr.ime.server;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import java.util.List;

/**
 * provide some utility to help other component easily connect to the services.
 * Also declare some common parameter to communicate both SDK and Apk.
 */

public class IMEServiceSetting {

    /**
     * Success is 0; every error code is negative.
     */
    public static final int ERROR_NONE = 0;
    public static final int ERROR_BUSY = -1;
    public static final int ERROR_DISCONNECT_OVERLAY = -20;
    public static final int ERROR_CHARACTER_LIBRARY = -30;
    public static final int ERROR_INVALID_OPERATION = -40;
    public static final int ERROR_INVALID_PARAMETER = -50;
    public static final int ERROR_RE_SHOW_KEYBOARD = -60;

    /**
     * Mode flags are single bits and can be combined with |; for example, 0x0001|0x0004 gives
     * 0x0005, no-hide with camera fit.
     */
    public static final int MODE_FLAG_NO_HIDE_KEYBOARD = 0x0001;
    public static final int MODE_FLAG_FIX_MOTION = 0x0002;
    public static final int MODE_FLAG_AUTO_FIT_CAMERA = 0x0004;

    /**
     * Sequential values from 0 to 5, unlike the bit flags around them.
     */
    public static final int SERVICE_STATE_STARTING = 0;
    public static final int SERVICE_STATE_IDLE = 1;
    public static final int SERVICE_STATE_BUSY = 2;
    public static final int SERVICE_STATE_DRAWING = 3;
    public static final int SERVICE_STATE_ERROR = 4;
    public static final int SERVICE_STATE_DESTROY = 5;

    /**
     * One bit per controller button; MIN is 0, meaning no button.
     */
    public static final int CONTROLLER_BUTTON_MIN = 0;
    public static final int CONTROLLER_BUTTON_MENU = 0x0001;
    public static final int CONTROLLER_BUTTON_GRIP = 0x0002;
    public static final int CONTROLLER_BUTTON_VOLUME_UP = 0x0004;
    public static final int CONTROLLER_BUTTON_VOLUME_DOWN = 0x0008;
    public static final int CONTROLLER_BUTTON_TOUCH_PAD = 0x0010;
    public static final int CONTROLLER_BUTTON_TRIGGER = 0x0020;
    public static final int CONTROLLER_BUTTON_BUMPER = 0x0040;
    /**
     * Touch pad, trigger and bumper: 0x10|0x20|0x40 = 0x70.
     */
    public static final int CONTROLLER_BUTTON_DEFAULT = CONTROLLER_BUTTON_TOUCH_PAD|
                                                        CONTROLLER_BUTTON_TRIGGER|
                                                        CONTROLLER_BUTTON_BUMPER;
    /**
     * All seven button bits together: 0x7F.
     */
    public static final int CONTROLLER_BUTTON_MAX = CONTROLLER_BUTTON_MENU|
                                                    CONTROLLER_BUTTON_GRIP|
                                                    CONTROLLER_BUTTON_VOLUME_UP|
                                                    CONTROLLER_BUTTON_VOLUME_DOWN|
                                                    CONTROLLER_BUTTON_TOUCH_PAD|
                                                    CONTROLLER_BUTTON_TRIGGER|
                                                    CONTROLLER_BUTTON_BUMPER;


    /**
     * Action used for the implicit service lookup.
     */
    private static final String ManagerServiceAction = "com.htc.vr.singleton.ime.manager.service";

    /**
     * Utility API to retrieve an explicit Intent for the manager service action
     * @param context, used to query the package manager
     * @return manager service intent, or null if no service handles the action
     */
    public static Intent getManagerServiceIntent(Context context) {
        PackageManager pm = context.getPackageManager();
        Intent implicitIntent = new Intent(ManagerServiceAction);

        // Flags 0 add no extra filtering. A null or empty result means no installed service
        // handles the action.
        List<ResolveInfo> resolveInfo = pm.queryIntentServices(implicitIntent, 0);
        if (resolveInfo == null || resolveInfo.size() == 0)
            return null;

        // When several services match, the first one in the package manager's order is used.
        ResolveInfo serviceInfo = resolveInfo.get(0);
        String packageName = serviceInfo.serviceInfo.packageName;
        String className = serviceInfo.serviceInfo.name;
        ComponentName component = new ComponentName(packageName, className);
        // Copying the implicit Intent keeps its action, and setting the component makes it
        // explicit, which the platform requires for binding to a service.
        Intent explicitIntent = new Intent(implicitIntent);
        explicitIntent.setComponent(component);
        return explicitIntent;
    }
}
