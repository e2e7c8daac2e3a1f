/*
 * Reads the screen-recording status from a config service through an Android bound service, and
 * starts or stops recording by sending broadcast intents. The constructor begins the bind. When
 * the service connects, the screen_recording_status value is read and, if present, passed to the
 * callback. getRecordStatus re-reads it on demand through the same proxy, and
 * checkConfigServiceIsConnected binds again after a disconnect or a failure. Recording control
 * does not go through the service: startRecording and stopRecording only broadcast an action.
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
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.util.List;

import org.json.JSONObject;

import vive.wave.vr.oem.lib.IVRConfigService;

public class RecordSetting extends Intent {
    private static String TAG = "RecordSetting";
    private static RecordSetting mInstance = null;
    private static Context mContext = null;
    private String recordStatus = null;
    private Activity mActivity = null;
    private IVRConfigService mConfigs = null;
    private RecordSettingCallback mCallBack = null;
    /**
     * True while a bind is held or requested; cleared on a disconnect or a failed read so that
     * checkConfigServiceIsConnected can bind again.
     */
    private boolean isConfigServiceExist = false;
    private JSONObject rootNode = null;
    protected UnityPlayer mUnityPlayer;
    private final String ConfigServices = "com.htc.vr.intent.action.OEMVRConfigService";
    private final String StartRecordServices = "com.htc.intent.action.SCREEN_RECORD_START";
    private final String StopRecordServices = "com.htc.intent.action.SCREEN_RECORD_STOP";
    private ServiceConnection mConfigServiceConnection = null;
    private String recordStatusinit;


    public RecordSetting(Activity activity,
                         RecordSettingCallback cb) {
        Log.i(TAG, "constructor");
        mActivity = activity;
        mCallBack = cb;
        Log.d(TAG, "connect to config, notification service " + mActivity);
        connectConfigService();
    }

    /**
     * Creates the instance, and so starts binding, only on the first call; later activity and
     * callback arguments are ignored.
     */
    public static RecordSetting getInstance(
            Activity activity, RecordSettingCallback cb) {
        if (mInstance == null) {
            mInstance = new RecordSetting(activity, cb);
        }
        return mInstance;
    }

    public void setContext(Context ctx) {
        mContext = ctx;
    }

    /**
     * Rebinds only while the proxy is null and no binding is held or pending, for example after a
     * disconnect. Each rebind replaces mConfigServiceConnection with a new connection.
     */
    public void checkConfigServiceIsConnected() {

        Log.d(TAG, "checkConfigServiceIsConnected " + mActivity);
        if (mConfigs == null && !isConfigServiceExist) {
            connectConfigService();
        }
    }

    private void connectConfigService() {
        Intent intent = new Intent();
        intent.setAction(ConfigServices);
        // Binding needs exactly one service resolving the config action, otherwise the helper
        // returns null and nothing is bound.
        Intent explicitIntent = createExplicitFromImplicitIntent(mActivity, intent);
        if (explicitIntent == null) {
            return;
        }
        Intent eintent = new Intent(explicitIntent);

        mConfigServiceConnection = new ServiceConnection() {
            @Override
            public void onServiceDisconnected(ComponentName name) {
                // Clearing both the proxy and the bind flag lets a later
                // checkConfigServiceIsConnected bind again.
                Log.d(TAG, "RecordSetting onServiceDisconnected");
                mConfigs = null;
                isConfigServiceExist = false;
                if (mConfigServiceConnection != null) {
                    mActivity
                            .unbindService(mConfigServiceConnection);
            }
        }

        @Override
        public void onServiceConnected (ComponentName name, IBinder boundService){
            try {
                mConfigs = IVRConfigService.Stub
                        .asInterface(boundService);
                recordStatus = mConfigs
                        .getConfigValue("screen_recording_status"
                        );

                Log.d(TAG, "onConfigsConnected: "
                        + ", recordStatus= " + recordStatus);

                // The callback receives the status only when the service returns a non-null value;
                // recordStatusinit keeps that first reading.
                if (recordStatus != null) {
                    recordStatusinit = recordStatus;
                    mCallBack
                            .onRequestCompletedwithObject(recordStatusinit);
                    Log.d(TAG, "done requestCallback");
                }
            } catch (Exception e) {
                // A failed read drops the proxy, clears the flag and unbinds, which again allows a
                // later rebind.
                mConfigs = null;
                isConfigServiceExist = false;
                if (mConfigServiceConnection != null) {
                    mActivity
                            .unbindService(mConfigServiceConnection);
                }
                e.printStackTrace();
            }
        }
        };

        // bindService returns at once; mConfigs becomes usable only in onServiceConnected, so the
        // result here only tells whether the request was accepted.
        isConfigServiceExist = mActivity.bindService(eintent,
                mConfigServiceConnection, Context.BIND_AUTO_CREATE);
    }

    /**
     * Resolves the intent the same way as in InteractionModeSetting: exactly one matching service
     * yields an explicit intent with that component, and any other count yields null.
     */
    public static Intent createExplicitFromImplicitIntent (Context context,
                                                          Intent implicitIntent){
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

    private boolean checkNullValue (String s){
        return s.equals("null");
    }

    /**
     * Stalls the calling thread for 500 ms before reading. A non-null status is passed to the
     * callback and returned. Null comes back when the proxy is missing or the read throws, and the
     * callback is not invoked in that case.
     */
    public String getRecordStatus () {
        String Status = null;
        try {
            Thread.sleep(500);
            if (mConfigs != null) {
                Status = mConfigs.getConfigValue("screen_recording_status");
            }else{
                Log.d(TAG, "getRecordStatus, mconfig = null");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        Log.d(TAG, " recordStatus= " + Status);
        if (Status != null) {
            mCallBack
                    .onRequestCompletedwithObject(Status);
            Log.d(TAG, "recordStatus : " + Status);
            return Status;
        }
        Log.d(TAG, "recordStatus = null ");
        return null;
    }

    /**
     * Sends an implicit broadcast with the start action. No result comes back, so the new state is
     * visible only through a later getRecordStatus. A NullPointerException, such as one from a
     * null activity, is printed and swallowed.
     */
    public void startRecording(){
        String StartAction = "com.htc.intent.action.SCREEN_RECORD_START";
        Intent startRecordingIntent = new Intent();
        startRecordingIntent.setAction(StartAction);
        try {
            mActivity.sendBroadcast(startRecordingIntent);
        }catch (NullPointerException e) {
            e.printStackTrace();
        }
        Log.d(TAG, "startRecording()");
    }

    /**
     * Stop counterpart of startRecording, with the same broadcast and the same error handling.
     */
    public void stopRecording(){
        String StopAction = "com.htc.intent.action.SCREEN_RECORD_STOP";
        Intent stopRecordingIntent = new Intent();
        stopRecordingIntent.setAction(StopAction);
        try {
            mActivity.sendBroadcast(stopRecordingIntent);
        }catch (NullPointerException e) {
            e.printStackTrace();
        }
        Log.d(TAG, "stopRecording()");
    }

}
