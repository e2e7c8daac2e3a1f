package com.htc.vr.sdk;

import android.app.Activity;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import com.htc.vr.core.DeviceConnector;

/**
 * @hide
 */
public class VRCoreBridge {
    private final static String TAG = "VRCORE";

    static {
        // Runs on first use of the class, before any native method can be called.
        System.loadLibrary("vrcore");
    }

    public static void notifyActivityCreate(Activity activity) {
        Log.i(TAG, "VRCoreBridge.notifyActivityCreate");
        // Must run before launchServer or shutdownServer, which use this connector.
        sDeviceConnector = new DeviceConnector(activity.getApplicationContext());
        nativeInit();
    }

    static void notifyActivityPause() {
        nativeSetClientActive(false);
    }

    static void notifyActivityResume() {
        nativeSetClientActive(true);
    }

    interface Actions {
        ParcelFileDescriptor makeConnection();
    }

    /**
     * Blocks until actions are set and returns them as read under the lock. An interrupt is only
     * logged and the wait resumes.
     */
    private static Actions waitActions() {
        synchronized(sActionsLock) {
            // Aways wait if the actions is null
            // to avoid process empty actions from previous app.
            while (sActions == null) {
                try {
                    sActionsLock.wait();
                } catch (InterruptedException ex) {
                    Log.e(TAG, "exception", ex);
                }
            }
            return sActions;
        }
    }

    /**
     * notifyAll wakes a blocked makeConnection. Setting null makes later connections wait again.
     */
    static void setActions(Actions actions) {
        synchronized(sActionsLock) {
            sActions = actions;
            sActionsLock.notifyAll();
        }
    }

    private static int launchServer(String bindComponent) {
        return sDeviceConnector.launchServer(bindComponent);
    }

    private static void shutdownServer(String bindComponent) {
        sDeviceConnector.shutdownServer(bindComponent);
    }

    /**
     * Request to make a connection once actions are set. Returns the
     * detached file descriptor of the connection, or -1 if there is none.
     */
    private static synchronized int makeConnection() {
        // Class-level synchronization means concurrent callers queue behind one that is waiting
        // for actions.
        ParcelFileDescriptor pfd = waitActions().makeConnection();
        // detachFd hands ownership of the descriptor to the caller. -1 means no connection was
        // made.
        return pfd != null ? pfd.detachFd() : -1;
    }

    private static native void nativeInit();
    private static native void nativeSetClientActive(boolean active);

    private static Actions sActions;
    private static Object sActionsLock = new Object();
    private static DeviceConnector sDeviceConnector;
}
