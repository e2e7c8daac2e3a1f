/*
 * Forwards activity lifecycle, input and VR calls from a host activity to an ActivityDelegate
 * created by the loaded client module. The delegate is created lazily by both onCreate overloads,
 * onWindowAttributesChanged and setCustomContextSurfaceType. Every other method uses mDelegate
 * directly, so one of those four must run first or the call throws a NullPointerException. Return
 * values and futures pass through from the delegate unchanged.
 */
package com.htc.vr.sdk;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.PersistableBundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;

import com.htc.vr.client.abi.ActivityDelegate;
import com.htc.vr.client.abi.ClientModule;
import com.htc.vr.client.bootstrap.BuildConfig;

import java.util.concurrent.CompletableFuture;

public final class VRActivityDelegate {
    private Activity mActivity;
    /**
     * Null until createDelegate succeeds; after that it stays the same for the life of this
     * wrapper.
     */
    private ActivityDelegate mDelegate;

    public VRActivityDelegate(Activity activity) {
        mActivity = activity;
    }

    private void createDelegate() {
        // Makes repeated creating calls cheap and keeps exactly one delegate per wrapper.
        if (mDelegate != null) {
            return;
        }

        final String hostPackageName = mActivity.getPackageName();
        // The host version is logged before loading, so it appears even if the module then fails
        // to load.
        Logger.version("(client host)   " + hostPackageName + ": " + BuildConfig.VERSION_NAME);

        // Blocks while the shared loader builds and starts the module on first use; load failures
        // surface here as a RuntimeException thrown out of the creating call.
        ClientModule module = ClientModuleLoader.getInstance(mActivity).load();
        Logger.version("(client module) " + hostPackageName + ": " + module.getVersionName());
        mDelegate = module.createActivityDelegate(mActivity);
    }

    // override Activity Methods

    public boolean dispatchGenericMotionEvent(MotionEvent ev) {
        // Input methods return the delegate's result unchanged; nothing here falls back to default
        // activity handling.
        return mDelegate.dispatchGenericMotionEvent(ev);
    }

    public boolean dispatchKeyEvent(KeyEvent event) {
        return mDelegate.dispatchKeyEvent(event);
    }

    public boolean dispatchKeyShortcutEvent(KeyEvent event) {
        return mDelegate.dispatchKeyShortcutEvent(event);
    }

    public boolean dispatchPopulateAccessibilityEvent(AccessibilityEvent event) {
        return mDelegate.dispatchPopulateAccessibilityEvent(event);
    }

    public boolean dispatchTouchEvent(MotionEvent ev) {
        return mDelegate.dispatchTouchEvent(ev);
    }

    public boolean dispatchTrackballEvent(MotionEvent ev) {
        return mDelegate.dispatchTrackballEvent(ev);
    }

    public void onAttachedToWindow() {
        mDelegate.onAttachedToWindow();
    }

    public void onBackPressed() {
        mDelegate.onBackPressed();
    }

    public void onConfigurationChanged(Configuration newConfig) {
        mDelegate.onConfigurationChanged(newConfig);
    }

    public void onCreate(Bundle savedInstanceState, PersistableBundle persistentState) {
        // The persistable variant creates the delegate just like the plain onCreate, so either may
        // come first.
        createDelegate();
        mDelegate.onCreate(savedInstanceState, persistentState);
    }

    public void onDetachedFromWindow() {
        mDelegate.onDetachedFromWindow();
    }

    public boolean onGenericMotionEvent(MotionEvent event) {
        return mDelegate.onGenericMotionEvent(event);
    }

    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return mDelegate.onKeyDown(keyCode, event);
    }

    public boolean onKeyLongPress(int keyCode, KeyEvent event) {
        return mDelegate.onKeyLongPress(keyCode, event);
    }

    public boolean onKeyUp(int keyCode, KeyEvent event) {
        return mDelegate.onKeyUp(keyCode, event);
    }

    public boolean onKeyMultiple(int keyCode, int repeatCount, KeyEvent event) {
        return mDelegate.onKeyMultiple(keyCode, repeatCount, event);
    }

    public boolean onKeyShortcut(int keyCode, KeyEvent event) {
        return mDelegate.onKeyShortcut(keyCode, event);
    }

    public void onLowMemory() {
        mDelegate.onLowMemory();
    }

    public void onPostCreate(Bundle savedInstanceState, PersistableBundle persistentState) {
        // This method and the rest below do not create the delegate and rely on an earlier
        // creating call.
        mDelegate.onPostCreate(savedInstanceState, persistentState);
    }

    public void onRestoreInstanceState(Bundle savedInstanceState,
                                       PersistableBundle persistentState) {
        mDelegate.onRestoreInstanceState(savedInstanceState, persistentState);
    }

    public void onSaveInstanceState(Bundle outState, PersistableBundle outPersistentState) {
        mDelegate.onSaveInstanceState(outState, outPersistentState);
    }

    public boolean onTouchEvent(MotionEvent event) {
        return mDelegate.onTouchEvent(event);
    }

    public boolean onTrackballEvent(MotionEvent event) {
        return mDelegate.onTrackballEvent(event);
    }

    public void onTrimMemory(int level) {
        mDelegate.onTrimMemory(level);
    }

    public void onUserInteraction() {
        mDelegate.onUserInteraction();
    }

    public void onWindowAttributesChanged(WindowManager.LayoutParams params) {
        // Creates the delegate itself instead of assuming onCreate has already run.
        createDelegate();
        mDelegate.onWindowAttributesChanged(params);
    }

    public void onWindowFocusChanged(boolean hasFocus) {
        mDelegate.onWindowFocusChanged(hasFocus);
    }

    public void onCreate(Bundle savedInstanceState) {
        // Creation comes before forwarding, so the delegate sees onCreate as its first lifecycle
        // call when nothing earlier created it.
        createDelegate();
        mDelegate.onCreate(savedInstanceState);
    }

    public void onDestroy() {
        // The delegate reference is kept after destroy; this wrapper never clears it.
        mDelegate.onDestroy();
    }

    public void onNewIntent(Intent intent) {
        mDelegate.onNewIntent(intent);
    }

    public void onPause() {
        mDelegate.onPause();
    }

    public void onPostCreate(Bundle savedInstanceState) {
        mDelegate.onPostCreate(savedInstanceState);
    }

    public void onPostResume() {
        mDelegate.onPostResume();
    }

    public void onRestart() {
        mDelegate.onRestart();
    }

    public void onRestoreInstanceState(Bundle savedInstanceState) {
        mDelegate.onRestoreInstanceState(savedInstanceState);
    }

    public void onResume() {
        mDelegate.onResume();
    }

    public void onSaveInstanceState(Bundle outState) {
        mDelegate.onSaveInstanceState(outState);
    }

    public void onStart() {
        mDelegate.onStart();
    }

    public void onStop() {
        mDelegate.onStop();
    }

    public void onUserLeaveHint() {
        mDelegate.onUserLeaveHint();
    }

    public boolean hookRequestedOrientation(int requestedOrientation) {
        // The returned flag is the delegate's decision about the requested orientation, passed
        // back unchanged.
        return mDelegate.hookRequestedOrientation(requestedOrientation);
    }

    public void informStop() {
        mDelegate.informStop();
    }

    public void resyncWindow() {
        mDelegate.resyncWindow();
    }

    public void hookSurface(SurfaceView surfaceView) {
        mDelegate.hookSurface(surfaceView);
    }

    public String getConfigData(String key) {
        // Both config lookups hand the key straight to the delegate; an unknown or null key is
        // handled there.
        return mDelegate.getConfigData(key);
    }

    public Bundle getConfigBundle(String key) {
        return mDelegate.getConfigBundle(key);
    }

    public CompletableFuture<Boolean> supportExternalDisplay() {
        // Completion of this future is up to the module, not this wrapper.
        return mDelegate.supportExternalDisplay();
    }

    public void postPause() {
        mDelegate.postPause();
    }

    public void setVRPresentView(View view) {
        mDelegate.setVRPresentView(view);
    }

    public void setCustomContextSurfaceType(int surfaceType) {
        // Creates the delegate so the surface type can be set before onCreate.
        createDelegate();
        mDelegate.setCustomContextSurfaceType(surfaceType);
    }

    public void doVRStartActivity(Runnable action) {
        // The action is handed to the delegate, which decides when to run it; it is not run here.
        mDelegate.doVRStartActivity(action);
    }

    public void closeVrActivity() {
        // Passed straight through; the delegate is not released afterwards.
        mDelegate.closeVrActivity();
    }

}
