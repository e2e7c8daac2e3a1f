/*
 * Wraps a VR activity's platform VR-mode controls. It reads two config values into flags and
 * dialog strings, enables Android VR mode against a fixed listener service component, and provides
 * sustained-performance mode, VR-thread priority, exclusive-core lookup and a /proc/stat CPU
 * sampler. The constructor starts a native performance manager, and triggerClientReady,
 * triggerClientPause and onVRActivityDestroy resume, pause and destroy it.
 * setVrModeServiceAttribute runs on resume when mBundle is set, and again after environment
 * verification. Its flags and strings drive the dialog that setVrModeEnable shows when the
 * listener component is rejected. The boolean setters log failures and return false.
 */
package com.htc.vr.sdk;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.provider.Settings;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.Window;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class VRVrModeService extends VRBaseServiceConnector {
    private final String TAG = "VRVrModeService";
    /**
     * Set from the show_enable_notify config key; when false, setVrModeEnable shows no dialog when
     * the listener component is rejected.
     */
    private boolean mShowEnableNofity = false;
    /**
     * Set from the navigate_to_VR_helper key; it decides whether OK opens the VR listener settings
     * screen and whether the dialog message is replaced by navigate_to_vrhelper_context.
     */
    private boolean mNavigateToVRhelper = false;
    /**
     * Tracks only the last successful setVrModeEnable call; it is never read back from the
     * platform.
     */
    private boolean mAndroidVRModeEnabled = false;
    /**
     * These three strings are the first, second and third "&&"-separated segments of the
     * enableWaveVRServiceTextHint config value, so "A&&B&&C" gives title A, content B and context
     * C; they stay empty until that value is read.
     */
    private String enableWaveVRServiceTextHintTitle = "";
    private String enableWaveVRServiceTextHintContent = "";
    private String navigate_to_vrhelper_context = "";

    /**
     * Cumulative jiffy counts from the aggregate cpu line of /proc/stat, kept between getCpuUsage
     * calls so the next sample can be diffed against them.
     */
    private class CpuStatus {
        long totaltime;
        long idletime;
    }

    /**
     * Null until the first getCpuUsage call, which only records a baseline.
     */
    private CpuStatus prevCpuStatus = null;

    private native boolean nativeInitVRPerformanceManager();
    private native void nativeResumeVRPerformanceManager();
    private native void nativePauseVRPerformanceManager();
    private native void nativeDestroyVRPerformanceManager();

    /**
     * Starts the native performance manager at construction; its boolean result is not checked.
     */
    public VRVrModeService(VRActivityDecorator decorator) {
        mDecorator = decorator;
        nativeInitVRPerformanceManager();
    }

    /**
     * Only stores the owner, yet every platform call below goes through mOwner, so onCreate must
     * run before them.
     */
    @Override
    public void onCreate(Activity owner, Bundle savedInstanceState) {
        mOwner = owner;
    }

    /**
     * Reloads config on resume only when mBundle is set and a decorator exists; otherwise nothing
     * is read here.
     */
    @Override
    public void onVRActivityResume() {
        Log.d(TAG, "onVRActivityResume mBundle = " + mBundle);
        if ( mBundle != null ) {
            if (mDecorator != null) {
                Log.i(TAG, "setVrModeServiceAttribute");
                setVrModeServiceAttribute();
            } else {
                Log.e(TAG, "decorator in NULL");
            }
        }
    }

    /**
     * Calls the base handler first, then reloads config with no mBundle or decorator check, unlike
     * onVRActivityResume.
     */
    @Override
    public void onVrEnvironmentVerifyCompleted(boolean hasExternalDisplay) {
        super.onVrEnvironmentVerifyCompleted(hasExternalDisplay);
        setVrModeServiceAttribute();
    }

    /**
     * Reads two config values; each failure is logged and leaves earlier field values in place.
     */
    private void setVrModeServiceAttribute() {
        String wavevr_service_config = "";
        try {
            wavevr_service_config = getConfigValue("wavevr_service");
            Log.d(TAG, "wavevr_service_config = " + wavevr_service_config);
            // getBoolean needs both keys. If navigate_to_VR_helper is missing, show_enable_notify
            // has already been assigned, and the exception stops only the second assignment.
            if(wavevr_service_config != null && !wavevr_service_config.isEmpty()){
                try{
                    JSONObject root = new JSONObject(wavevr_service_config);
                    mShowEnableNofity = root.getBoolean("show_enable_notify");
                    Log.d(TAG, "wavevr_service_config : show_enable_notify = " + mShowEnableNofity);
                    mNavigateToVRhelper = root.getBoolean("navigate_to_VR_helper");
                    Log.d(TAG, "wavevr_service_config : navigate_to_VR_helper = " + mNavigateToVRhelper);
                } catch(JSONException je){
                    Log.w(TAG, "Parsing wavevr_service_config error : " + je);
                } catch(Exception e){
                    Log.w(TAG, "Parsing wavevr_service_config error :" + e);
                }
            }else{
                Log.w(TAG, "wavevr_service_config is empty.");
            }

            // The split gives title, content and context. With fewer than three segments the index
            // lookup throws, and the outer catch logs it after the earlier segments were already
            // assigned.
            String enableWaveVRServiceTextHint = "";
			enableWaveVRServiceTextHint = getConfigValue("enableWaveVRServiceTextHint");
			if(enableWaveVRServiceTextHint != null && !enableWaveVRServiceTextHint.isEmpty()){
				enableWaveVRServiceTextHintTitle = enableWaveVRServiceTextHint.split("&&")[0];
				enableWaveVRServiceTextHintContent = enableWaveVRServiceTextHint.split("&&")[1];
                navigate_to_vrhelper_context = enableWaveVRServiceTextHint.split("&&")[2];
			}else{
				Log.w(TAG, "Can't find enableWaveVRServiceTextHint");
			}
        }catch (Exception e) {
            Log.w(TAG, "SetVrModeServiceAttribute fail : " + e);
        }
    }

    public boolean isVrModeEnabled(){
        return mAndroidVRModeEnabled;
    }

    /**
     * Returns true only when the platform call did not throw, in which case mAndroidVRModeEnabled
     * then equals enable.
     */
    public boolean setVrModeEnable(boolean enable) {
        Boolean result = false;
        String htcServicePackage = "com.htc.vr.core.server";
        String htcServiceClass = "com.htc.vr.core.server.VRListenerService";
        
        // Activity.setVrModeEnabled exists from API 24, so older devices return false before the
        // package manager is touched.
        if (Build.VERSION.SDK_INT < 24) {
            Log.w(TAG, "Failed to set VR mode: " +
            "setVrModeEnabled are not support Android SDK API level < 24 : " + Build.VERSION.SDK_INT);
            return result;
        }
        android.content.pm.PackageManager pm = mOwner.getPackageManager();
        if (!pm.hasSystemFeature(android.content.pm.PackageManager.FEATURE_VR_MODE)) {
            Log.w(TAG, "Failed to set VR mode: This platform don't support android vr");
            return result;
        }
        // The same fixed component is passed to the platform call and matched by package name in
        // the NameNotFoundException handler.
        ComponentName htcComponentName = new ComponentName(htcServicePackage, htcServiceClass);
        try {
            mOwner.setVrModeEnabled(enable, htcComponentName);
            if(enable){
                mAndroidVRModeEnabled = true;
            }else {
                mAndroidVRModeEnabled = false;
            }
            result = true;
            Log.i(TAG, "SetVrModeEnabled success :" + enable);
        } catch (PackageManager.NameNotFoundException e){
            //check if the WaveVR service package is installed.
            List<ApplicationInfo> installedApplications = mOwner.getPackageManager().getInstalledApplications(0);
            // NameNotFoundException means the component was not accepted; scanning the installed
            // packages tells a missing package apart from an installed one that was still
            // rejected.
            boolean hasOtherVRListener = false;
            for (ApplicationInfo installedApplication : installedApplications) {
                if (installedApplication.packageName.equals(htcServicePackage)) {
                    hasOtherVRListener = true;
                    break;
                }
            }
        
            // Only when the package is installed is the user told through a dialog; otherwise the
            // failure is just logged.
            if(hasOtherVRListener){
                // Pop the dialog to let users know we navigate to system setting.
                if(mShowEnableNofity){
                // The light dialog theme wrapper gives the dialog its look regardless of the
                // activity theme.
                ContextThemeWrapper mContextThemeWrapper = new ContextThemeWrapper(mOwner, android.R.style.Theme_DeviceDefault_Light_Dialog);
                AlertDialog dialog = new AlertDialog.Builder(mContextThemeWrapper)
                    .setTitle(enableWaveVRServiceTextHintTitle)
                    .setMessage(enableWaveVRServiceTextHintContent)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        // OK opens the VR listener settings only when mNavigateToVRhelper is set;
                        // otherwise it just closes the dialog.
                        public void onClick(DialogInterface dialog, int which) {
                            if (mNavigateToVRhelper) {
                                Log.d(TAG,"Navigate to VR helper services");
                                Intent dialogIntent = new Intent(Settings.ACTION_VR_LISTENER_SETTINGS);
                                mOwner.startActivity(dialogIntent);
                            }
                        }
                    })
					.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
						// Cancel finishes the owning activity.
						public void onClick(DialogInterface dialog, int which) {
							Log.d(TAG,"Canceled, force close activity from VRVrModeService.");
                            mOwner.finish();
						}
					})
                    .create();
                // Neither an outside touch nor back dismisses it, so the user must pick OK or
                // Cancel.
                dialog.setCanceledOnTouchOutside(false);
                dialog.setCancelable(false);
				// Without navigation the content text is replaced by the third segment, because OK
				// will not open settings in that case.
				if(!mNavigateToVRhelper){
                    dialog.setMessage(navigate_to_vrhelper_context);
                }
                dialog.show();
                //set message font size in the dialog 
                TextView message = (TextView) dialog.findViewById(android.R.id.message);
                // The message view is looked up after show so that it has been created by then.
                message.setTextSize(16);
                }
                // Logged whether or not a dialog was shown; result stays false.
                Log.d(TAG, "VrModeEnable failed. To have a better VR experience, suggest to enable " +
                    "WaveVR service in VR helper services");
            }else{
                Log.w(TAG, "Can't find any VRListenerService");
            }
        } catch (UnsupportedOperationException e) {
            Log.w(TAG, "Failed to set VR mode: " + e);
        } catch (Exception e){
            Log.w(TAG, "Failed to set VR mode:" + e.getMessage());
        }

        return result;
    }

    /**
     * True only on API 24 or later when the device supports sustained performance and the owner
     * has a window, to which the mode is applied.
     */
    public boolean setSustainedPerformanceMode(boolean enable) {
        boolean result = false;
        // Window.setSustainedPerformanceMode and the PowerManager support check both need API 24.
        if (Build.VERSION.SDK_INT < 24) {
            Log.w(TAG, "setSustainedPerformanceMode are not support" +
            " Android SDK API level < 24 : " + Build.VERSION.SDK_INT);
            return result;
        } else {
            PowerManager powerManager = (PowerManager)mOwner.getSystemService(Context.POWER_SERVICE);
            if (!powerManager.isSustainedPerformanceModeSupported()) {
                Log.d(TAG, "Sustained performance mode is not supported on this device.");
            } else {
                Window window = mOwner.getWindow();
                if (window == null) {
                    Log.w(TAG, "Activity does not have a window");
                } else {
                    window.setSustainedPerformanceMode(enable);
                    result = true;
                    Log.d(TAG, "SetSustainedPerformanceMode success:" + enable);
                }
            }
        }

        return result;
    }

    /**
     * Below API 25 it returns true without calling anything; otherwise true means the platform
     * call did not throw.
     */
    public boolean setVrThread(int tid) {
        boolean result = false;
        if (Build.VERSION.SDK_INT <  25) {
            Log.w(TAG, "SetVrThread is not support under SDK version 25");
            result = true;
            return result;
        }
        android.content.pm.PackageManager pm = mOwner.getPackageManager();
        if (!pm.hasSystemFeature(android.content.pm.PackageManager.FEATURE_VR_MODE)) {
            Log.w(TAG, "Failed to setVrThread: This platform don't support android vr.");
            return result;
        }
        ActivityManager mActivityManager = (ActivityManager)mOwner.getSystemService(mOwner.ACTIVITY_SERVICE);
        try {
            // A static call applied to the given thread id; any exception is logged and yields
            // false.
            ActivityManager.setVrThread(tid);
            result = true;
            Log.i(TAG, "Set Android VR thread : " + tid);
        } catch (Exception e) {
            Log.w(TAG, "Set Android VR thread failed");
            Log.w(TAG, "Warning: " + e.getMessage());
        }
        return result;
    }

    public int[] getExclusiveCores() {
        // Process.getExclusiveCores returns the cores reserved for the foreground app; the loops
        // below only log them.
        int[] excl_cores = android.os.Process.getExclusiveCores();
        if (excl_cores.length > 0)
            Log.v(TAG, "HasExclusiveCores:" + excl_cores.length);
        for (int i = 0; i < excl_cores.length; i++) {
            Log.v(TAG, "excl_cores : " + excl_cores[i]);
        }
        return excl_cores;
    }

    /**
     * Returns the busy percentage of all CPUs since the previous call. It returns -1 on the first
     * call, which only records the baseline, and 0 if reading or parsing fails.
     */
    public float getCpuUsage(){
        long curtotaltime = 0, curidletime = 0;
        try (BufferedReader cpuStatFile = new BufferedReader(new InputStreamReader(
                new FileInputStream("/proc/stat")), 1024)) {
            String line;
            boolean GetValue = false;
            // Only the leading "cpu" lines are scanned
            while (((line = cpuStatFile.readLine()) != null) && !GetValue && line.startsWith("cpu")) {
                String[] toks = line.split(" +");  // Split on one or more spaces
                // Only the aggregate line counts; per-core lines such as cpu0 fail this test.
                if(toks[0].equals("cpu")){
                    // Fields one to seven are user, nice, system, idle, iowait, irq and softirq,
                    // and field four alone is taken as idle.
                    curtotaltime = Long.parseLong(toks[1]) + Long.parseLong(toks[2])
                        + Long.parseLong(toks[3]) + Long.parseLong(toks[4])
                        + Long.parseLong(toks[5]) + Long.parseLong(toks[6])
                        + Long.parseLong(toks[7]);
                    curidletime = Long.parseLong(toks[4]);
                    GetValue = true; 
                } 
            }
            cpuStatFile.close();
            float cpuUsage = -1;
            if(prevCpuStatus == null){
                prevCpuStatus = new CpuStatus();
                Log.d(TAG,"First time call getCurrentCPUusage()");
            } else {
                // Example: previous idle 1000 and total 5000, current idle 1300 and total 6000
                // give (300*100)/1000 = 30 in long division, so usage is 70.
                cpuUsage = 100-(curidletime - prevCpuStatus.idletime)*100/ 
                    (curtotaltime - prevCpuStatus.totaltime);
            }
            // Updated on every successful read, including the first, so the next call diffs
            // against this sample.
            prevCpuStatus.totaltime= curtotaltime;
            prevCpuStatus.idletime = curidletime;
            return cpuUsage;
        } catch (Exception e) {
            Log.e(TAG, "getCurrentCPUusage : " + e);
        }
        return 0;
    }

    /**
     * Resumes the native manager created in the constructor; triggerClientPause is its
     * counterpart.
     */
    @Override
    public void triggerClientReady() {
        nativeResumeVRPerformanceManager(); //Resume VRPerformanceManager
    }

    public void triggerClientPause() {
        nativePauseVRPerformanceManager(); //Pause VRPerformanceManager
    }

    /**
     * Releases the native manager started in the constructor.
     */
    public void onVRActivityDestroy() {
        nativeDestroyVRPerformanceManager(); //Destroy VRPerformanceManager
    }
}
