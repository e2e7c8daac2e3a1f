/*
 * Keeps two VR config entries, interactionMode and gazeTriggerType, in step with a config service
 * reached through an Android bound service. Construction starts the bind. Once the service
 * connects, both values are read, saved as the initial values and reported to the callback as one
 * comma-separated string. The setters write through the service proxy while it is connected and
 * are silently dropped otherwise. onDisable writes the saved initial values back.
 */
package com.htc.vr.unity;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import java.util.List;

import vive.wave.vr.oem.lib.IVRConfigService;

public class InteractionModeSetting {
    private static String TAG = "InteractionModeSetting";
    private static InteractionModeSetting mInstance = null;
    private static Context mContext = null;
    private Activity mActivity = null;
    /**
     * Binder proxy, set only in onServiceConnected and cleared on a disconnect or a failed read;
     * every config call is skipped while it is null.
     */
    private IVRConfigService mConfigs = null;
    private InteractionModeSettingCallback mCallBack = null;
    private boolean isConfigServiceExist = false;
    private final String ConfigServices = "com.htc.vr.intent.action.OEMVRConfigService";
    private ServiceConnection mConfigServiceConnection = null;
    /**
     * Values read when the service connected; both stay null until a connection returns non-null
     * values for both keys.
     */
    public String interactionModeinit;
    public String gazetriggertypeinit;
    private static String name_InteractionMode = "interactionMode";
    private static String name_GazeTriggerMode = "gazeTriggerType";

    public InteractionModeSetting(Activity activity,
                                  InteractionModeSettingCallback cb) {
        Log.i(TAG, "constructor");
        mActivity = activity;
        mCallBack = cb;
        Log.d(TAG, "connect to config, notification service " + mActivity);
        connectConfigService();
    }

    /**
     * Builds the instance, and so starts the bind, only on the first call; later calls ignore
     * their activity and callback and return the same object.
     */
    public static InteractionModeSetting getInstance(
            Activity activity, InteractionModeSettingCallback cb) {
        if (mInstance == null) {
            mInstance = new InteractionModeSetting(activity, cb);
        }
        return mInstance;
    }

    public void setContext(Context ctx) {
        mContext = ctx;
    }

    /**
     * Writes data to interactionMode. Before the bind completes, or after a disconnect, the proxy
     * is null and the call does nothing; remote and other errors are printed, not rethrown.
     */
    public void setInteractionModeValue(String data) {
        Log.d(TAG, "setInteractionModeValue()");
        boolean updateSuccess = true;
        try {
            if (mConfigs != null) {
                mConfigs.setConfigValue(name_InteractionMode, data);
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * bindService is asynchronous, so mConfigs is still null when this method returns and the
     * constructor finishes.
     */
    private void connectConfigService() {
        Intent intent = new Intent();
        intent.setAction(ConfigServices);
        // Exactly one installed service must answer the action, otherwise the helper returns null
        // and nothing is bound.
        Intent explicitIntent = createExplicitFromImplicitIntent(mActivity, intent);
        if (explicitIntent == null) {
            return;
        }
        Intent eintent = new Intent(explicitIntent);
        mConfigServiceConnection = new ServiceConnection() {
            @Override
            public void onServiceDisconnected(ComponentName name) {
                // On disconnect the proxy is dropped and the binding released; this class never
                // binds again afterwards.
                mConfigs = null;
                if (mConfigServiceConnection != null) {
                    mActivity
                            .unbindService(mConfigServiceConnection);
                }
            }

            @Override
            public void onServiceConnected(ComponentName name,
                                           IBinder boundService) {
                String interactionMode;
                String gazetriggertype;
                try {
                    mConfigs = IVRConfigService.Stub
                            .asInterface(boundService);
                    interactionMode = mConfigs
                            .getConfigValue(name_InteractionMode
                            );
                    gazetriggertype = mConfigs
                            .getConfigValue(name_GazeTriggerMode
                            );

                    Log.d(TAG, "onConfigsConnected: "
                            + ", interactionMode= " + interactionMode + ", gazetriggertype= "+gazetriggertype);

                    // The callback fires only when both keys have values; for example, values "A"
                    // and "B" arrive as the single string "A, B".
                    if (interactionMode != null && gazetriggertype != null) {
                        interactionModeinit = interactionMode;
                        gazetriggertypeinit = gazetriggertype;
                        mCallBack
                                .onRequestCompletedwithObject(interactionModeinit
                                        + ", "+gazetriggertypeinit);
                        Log.d(TAG, "done requestCallback");
                    }
                } catch (Exception e) {
                    // A failure while reading drops the proxy and unbinds, so later setters no
                    // longer reach the service.
                    mConfigs = null;
                    if (mConfigServiceConnection != null) {
                        mActivity
                                .unbindService(mConfigServiceConnection);
                    }
                    e.printStackTrace();
                }
            }
        };

        isConfigServiceExist = mActivity.bindService(eintent,
                mConfigServiceConnection, Context.BIND_AUTO_CREATE);
    }

    public void setGazemodeTriggerType(String data) {
        Log.d(TAG, "setGazemodeTriggerType()");
        boolean updateSuccess = true;
        try {
            if (mConfigs != null) {
                mConfigs.setConfigValue(name_GazeTriggerMode, data);
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Turns an action-only intent into one that names a specific service component. It returns
     * null unless exactly one service matches; for example, two installed services with this
     * action give null.
     */
    public static Intent createExplicitFromImplicitIntent(Context context,
                                                          Intent implicitIntent) {
        PackageManager pm = context.getPackageManager();
        List<ResolveInfo> resolveInfo = pm.queryIntentServices(
                implicitIntent, 0);
        if (resolveInfo == null || resolveInfo.size() != 1) {
            return null;
        }
        ResolveInfo serviceInfo = resolveInfo.get(0);
        String packageName = serviceInfo.serviceInfo.packageName;
        String className = serviceInfo.serviceInfo.name;
        ComponentName component = new ComponentName(packageName, className);
        Intent explicitIntent = new Intent(implicitIntent);
        explicitIntent.setComponent(component);
        return explicitIntent;
    }

    private boolean checkNullValue(String s){
        return s.equals("null");
    }

    public String [] getDBSetting(){
        Log.d(TAG, "getDBSetting()" + interactionModeinit
                + gazetriggertypeinit);
        // Returns {interactionMode, gazeTriggerType} as read on connect; both entries are null
        // before a successful connection.
        return new String[]{interactionModeinit, gazetriggertypeinit};
    };

    public void onDisable(){
        Log.d(TAG, "onDisable()" + interactionModeinit
                + gazetriggertypeinit);
        // Restores the initial values, gaze trigger type first; this only reaches the service
        // while the proxy is still connected.
        setGazemodeTriggerType(gazetriggertypeinit);
        setInteractionModeValue(interactionModeinit);
    }


}
