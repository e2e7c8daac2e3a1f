/*
 * Passes the host activity's lifecycle, focus, memory and input callbacks straight to a VR
 * instance built for that activity. The key and touch handlers return the VR instance's answer as
 * their own result. Render-base mode is switched on before onCreate is passed along. The back
 * press is not passed on; it finishes the activity at once.
 */
package com.htc.vr.client

import android.app.Activity
import android.os.Bundle
import android.view.KeyEvent
import android.view.MotionEvent
import com.htc.vr.sdk.VR

class MainActivityDelegate(module: MainClientModule, private val mActivity: Activity) : DefaultActivityDelegate() {

    private val mVR: VR = VR(mActivity)

    override fun onCreate(savedInstanceState: Bundle?) {
        mVR.setUsingRenderBaseActivity(true)
        mVR.onCreate(savedInstanceState)
    }

    override fun onStart() {
        mVR.onStart()
    }

    override fun onResume() {
        mVR.onResume()
    }

    override fun onPause() {
        mVR.onPause()
    }

    override fun onStop() {
        mVR.onStop()
    }

    override fun onDestroy() {
        mVR.onDestroy()
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        mVR.onWindowFocusChanged(hasFocus)
    }

    override fun onLowMemory() {
        mVR.onLowMemory()
    }

    override fun onBackPressed() {
        mActivity.finish()
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        return mVR.onKeyDown(keyCode, event)
    }

    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        return mVR.dispatchKeyEvent(event)
    }

    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        return mVR.dispatchTouchEvent(ev)
    }

}
