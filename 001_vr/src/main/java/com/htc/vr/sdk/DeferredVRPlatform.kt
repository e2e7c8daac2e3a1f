/*
 * Records VRPlatformInterface calls as closures and later replays them in the same order against a
 * real platform passed to execute. Each queued method first checks that it runs on the main
 * looper, then appends a lambda that captures its arguments and forwards the same call. Calls that
 * must answer with a Boolean return false at once and are not queued. stopScreenRecord and
 * setFadeOutEnable do nothing. The list is the only state, and execute drains it, so a second
 * execute with nothing new queued replays nothing.
 */
package com.htc.vr.sdk

import android.os.Bundle
import android.os.Looper
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.Surface
import android.view.SurfaceView
import android.view.View

/**
 * VRPlatformInterface wrapper that queues calls made on the main thread and replays them
 * on the real platform when [DeferredVRPlatform.execute] is called
 */
internal class DeferredVRPlatform : VRPlatformInterface {
    /**
     * Pending calls in arrival order; each entry takes the target platform and forwards one
     * recorded call to it. The list has no locking: appends are confined to the main thread, but
     * the thread that runs execute is not checked.
     */
    private val mCommands = mutableListOf<(VRPlatformInterface) -> Unit>()

    /**
     * Runs every recorded call against platform in insertion order, then empties the list. If a
     * replayed call throws, the exception leaves before clear, so every entry, including those
     * already run, is still queued.
     */
    fun execute(platform: VRPlatformInterface) {
        mCommands.forEach {
            it(platform)
        }
        mCommands.clear()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // check throws IllegalStateException when called off the main looper; every queuing method
        // below repeats this guard before appending.
        check(Looper.myLooper() == Looper.getMainLooper())
        // The lambda holds the Bundle reference rather than a copy, so changes made to it before
        // execute are what the real platform sees.
        mCommands += { it.onCreate(savedInstanceState) }
    }

    override fun onStart() {
        check(Looper.myLooper() == Looper.getMainLooper())
        mCommands += { it.onStart() }
    }

    override fun onResume() {
        check(Looper.myLooper() == Looper.getMainLooper())
        mCommands += { it.onResume() }
    }

    override fun onPause() {
        check(Looper.myLooper() == Looper.getMainLooper())
        mCommands += { it.onPause() }
    }

    override fun onStop() {
        check(Looper.myLooper() == Looper.getMainLooper())
        mCommands += { it.onStop() }
    }

    override fun onDestroy() {
        check(Looper.myLooper() == Looper.getMainLooper())
        mCommands += { it.onDestroy() }
    }

    override fun onOverlayDestroy() {
        check(Looper.myLooper() == Looper.getMainLooper())
        mCommands += { it.onOverlayDestroy() }
    }

    override fun onLowMemory() {
        check(Looper.myLooper() == Looper.getMainLooper())
        mCommands += { it.onLowMemory() }
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        check(Looper.myLooper() == Looper.getMainLooper())
        mCommands += { it.onWindowFocusChanged(hasFocus) }
    }

    /**
     * Key events are answered as not handled and are not queued, because a replayed call could not
     * give its result back to this caller.
     */
    override fun dispatchKeyEvent(event: KeyEvent?) = false

    override fun onKeyDown(keyCode: Int, event: KeyEvent?) = false

    override fun setPresentView(view: View?) {
        check(Looper.myLooper() == Looper.getMainLooper())
        mCommands += { it.setPresentView(view) }
    }

    override fun closeVrActivity() {
        check(Looper.myLooper() == Looper.getMainLooper())
        mCommands += { it.closeVrActivity() }
    }

    override fun onVrEnvironmentVerifyCompleted(hasExternalDisplay: Boolean) {
        check(Looper.myLooper() == Looper.getMainLooper())
        mCommands += { it.onVrEnvironmentVerifyCompleted(hasExternalDisplay) }
    }

    override fun setUsingRenderBaseActivity(usingRenderBaseActivity: Boolean) {
        check(Looper.myLooper() == Looper.getMainLooper())
        mCommands += { it.setUsingRenderBaseActivity(usingRenderBaseActivity) }
    }

    /**
     * Touch events are treated the same way as key events: reported as not handled and dropped.
     */
    override fun dispatchTouchEvent(event: MotionEvent?) = false

    override fun registerMirrorScreenSettingCallback(callback: VRMiracastConnector.Callback?) {
        check(Looper.myLooper() == Looper.getMainLooper())
        mCommands += { it.registerMirrorScreenSettingCallback(callback) }
    }

    override fun setCustomContextSurfaceType(customContextSurfaceType: Int) {
        check(Looper.myLooper() == Looper.getMainLooper())
        mCommands += { it.setCustomContextSurfaceType(customContextSurfaceType) }
    }

    override fun hookUnitySurface(surfaceView: SurfaceView?) {
        check(Looper.myLooper() == Looper.getMainLooper())
        mCommands += { it.hookUnitySurface(surfaceView) }
    }

    override fun hookNativeSurface(nativeSurface: SurfaceView?) {
        check(Looper.myLooper() == Looper.getMainLooper())
        mCommands += { it.hookNativeSurface(nativeSurface) }
    }

    /**
     * Screenshot and screen-record requests report failure immediately and are never forwarded to
     * the real platform.
     */
    override fun takeScreenshot(type: Int) = false

    override fun startScreenRecord(surface: Surface, type: Int) = false

    /**
     * Not queued, so a stop request made before execute never reaches the real platform.
     */
    override fun stopScreenRecord() {

    }

    /**
     * data is captured by reference, the same as the Bundle in onCreate.
     */
    override fun onConfigChanged(data: Bundle) {
        check(Looper.myLooper() == Looper.getMainLooper())
        mCommands += { it.onConfigChanged(data) }
    }

    /**
     * The index is ignored and nothing is recorded.
     */
    override fun setFadeOutEnable(index: Int) {

    }

    override fun onPostPause() {
        check(Looper.myLooper() == Looper.getMainLooper())
        mCommands += { it.onPostPause() }
    }
}
