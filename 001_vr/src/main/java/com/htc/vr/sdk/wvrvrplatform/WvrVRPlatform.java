/*
 * Adapts a VR activity's lifecycle to the WVR runtime by forwarding callbacks, after the
 * superclass handles them, to a shared RenderBase, a VRDispVsync and a JNIBridge. The
 * mUsingRenderBaseActivity flag gates most lifecycle forwarding to RenderBase. Vsync start and
 * stop, the native client-active flag and the overlay connector run regardless of that flag. Pause
 * may defer stopping vsync to onPostPause for the Unity surface type, and destroy can kill the
 * whole process.
 */
package com.htc.vr.sdk.wvrvrplatform;

import android.content.Context;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Bundle;
import android.os.Process;
import android.util.Log;
import android.view.KeyEvent;
import android.view.SurfaceView;
import android.view.View;

import com.htc.vr.sdk.JNIBridge;
import com.htc.vr.sdk.RenderBase;
import com.htc.vr.sdk.VRActivityDecorator;
import com.htc.vr.sdk.VRAndroidContext;
import com.htc.vr.sdk.VRDispVsync;
import com.htc.vr.sdk.VROverlayServiceManagerDecorator;
import com.htc.vr.sdk.VRPlatform;

public class WvrVRPlatform extends VRPlatform {
	private final String TAG = "Wvr_VRPlatform";

	private Context mContext;		//Current running context
	private JNIBridge mJNIBridge = null;
	/**
	 * Static, so each new instance's constructor replaces the RenderBase that every instance of
	 * this class uses.
	 */
	private static RenderBase mRenderBase; // Render base
	private VRDispVsync mVRDispVsync; // vrdispvsync
	/**
	 * When false, lifecycle callbacks skip RenderBase; it must be changed through
	 * setUsingRenderBaseActivity before onCreate to affect creation.
	 */
	protected boolean mUsingRenderBaseActivity = true;
	/**
	 * Native method bound from the libraries loaded in the static block; set true in onResume and
	 * false in onPause.
	 */
	private native void setClientActive(boolean isActive);

	public WvrVRPlatform(Context context, VRActivityDecorator activity) {
		this(context, activity, null);
	}

	/**
	 * ctx may be null when the two-argument constructor is used and is handed straight to
	 * RenderBase; mVRPlatformType and mConnector are inherited fields.
	 */
	public WvrVRPlatform(Context context, VRActivityDecorator activity, VRAndroidContext ctx) {
		super(context, activity);
		Log.d(TAG, "Constructor");
		mContext = context;
		mRenderBase = null;
		mRenderBase = new RenderBase(mContext, ctx);
		mVRDispVsync = new VRDispVsync(mContext);
		mJNIBridge = new JNIBridge(mContext);
		mVRPlatformType = "WVR";
		mConnector = new VROverlayServiceManagerDecorator(mConfigServiceConnector);
	}

	static {
		// Runs once when the class loads, before any constructor, so native methods resolve before
		// first use.
		System.loadLibrary("vr_jni");
		System.loadLibrary("wvr_runtime");
	}

	@Override
	public void onCreate (Bundle savedInstanceState) {
		Log.v(TAG, "mUsingRenderBaseActivity: " + mUsingRenderBaseActivity);
		super.onCreate(savedInstanceState);
		if (mUsingRenderBaseActivity) {
			mRenderBase.onCreate(savedInstanceState);
		}

		Log.d(TAG, "onCreate");
		// VRDisp Vsync
		mVRDispVsync.init();
	}

	@Override
	public void onStart () {
		super.onStart();
		if (mUsingRenderBaseActivity) {
			mRenderBase.onStart();
		}
		Log.d(TAG, "onStart");
	}

	@Override
	public void onResume() {
		super.onResume();
		// Vsync starts before RenderBase resumes and before the client is marked active.
		mVRDispVsync.startinvalOnVsync();
		if (mUsingRenderBaseActivity) {
			mRenderBase.onResume();
		}
		Log.d(TAG, "onResume");
		setClientActive(true);
		if (mConnector != null) {
			mConnector.onVRActivityResume();
		}
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		if (mUsingRenderBaseActivity) {
			mRenderBase.onWindowFocusChanged(hasFocus);
		}
		Log.d(TAG, "onWindowFocusChanged");
	}

	@Override
	public void onPause() {
		super.onPause();
		if (mUsingRenderBaseActivity) {
			mRenderBase.onPause();
		}
		Log.d(TAG, "onPause");
		setClientActive(false);
		// If using unity, it have to stop vsync in onPostPause.
		if (mRenderBase.getCustomContextSurfaceType() == RenderBase.UNITY_CUSTOM_CONTEXTSURFACE_TYPE) {
			Log.d(TAG, "The Unity type will stop vsync later in onPostPause.");
		} else {
			onPostPause();
		}
	}

	@Override
	public void onPostPause() {
		Log.d(TAG, "onPostPause");
		mVRDispVsync.stopinvalOnVsync();
	}

	@Override
	public void onStop() {
		Log.d(TAG, "onStop");
		if (mUsingRenderBaseActivity) {
			mRenderBase.onStop();
		}
		// RenderBase stops before the superclass, the reverse of the onStart order.
		super.onStop();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Defaults to true, so without RenderBase the process is always killed; otherwise
		// RenderBase's return value decides.
		boolean mNeedForceClose = true;
		if (mUsingRenderBaseActivity) {
			mNeedForceClose = mRenderBase.onDestroy();
		}
		Log.d(TAG, "onDestroy");

		if(mJNIBridge != null) {
			Log.d(TAG, "VRActivity clean JNIBridge");
			// Only the reference is dropped; no teardown method is called on the bridge.
			mJNIBridge = null;
		}
		if(mVRDispVsync != null) {
			Log.d(TAG, "VRActivity clean VRDispVsyncNative");
			mVRDispVsync.clean();
			mVRDispVsync = null;
		}
		// Force close.

		if (mNeedForceClose) {
			Log.i(TAG, "killProcess " + Process.myPid());
			// Kills the current process after vsync cleanup, so nothing after onDestroy in this
			// process can be relied on.
			Process.killProcess(Process.myPid());
		}
	}

	@Override
	public void onLowMemory() {
		Log.d(TAG, "onLowMemory");
		if (mUsingRenderBaseActivity) {
			mRenderBase.onLowMemory();
		}
	}

	/**
	 * WVR API
	 */
	@Override
	public void closeVrActivity() {
		Log.d(TAG, "closeVrActivity");
		if (mUsingRenderBaseActivity) {
			mRenderBase.closeVrActivity();
		}
	}

	@Override
	public void onVrEnvironmentVerifyCompleted(boolean result) {
		Log.d(TAG, "onVrEnvironmentVerifyCompleted");
		super.onVrEnvironmentVerifyCompleted(result);
		if (mUsingRenderBaseActivity) {
			mRenderBase.vrEnvironmentVerifyCompleted(result);
		}
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		super.dispatchKeyEvent(event);
		Log.d(TAG, "dispatchKeyEvent");
		if (mUsingRenderBaseActivity) {
			mRenderBase.dispatchKeyEvent(event);
		}
		// The event always counts as handled, whatever the superclass returned.
		return true;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = super.onKeyDown(keyCode, event);
		Log.d(TAG, " Get KeyEvent ");
		return result;
	}

	@Override
    public void triggerClientReady() {
		super.triggerClientReady();
		Log.d(TAG, "triggerClientReady()");
		// After onDestroy the bridge is null and the 6DoF check is skipped, but RenderBase is
		// still notified.
		if (mJNIBridge != null) {
			mJNIBridge.checkHMD6DoF();
		}
		mRenderBase.triggerClientReady();
	}

	@Override
	public void setPresentView(View splashView) {
		mRenderBase.setPresentView(splashView);
	}

	/**
	 * Intentionally empty: this platform does not hook the Unity surface.
	 */
	@Override
	public void hookUnitySurface(SurfaceView unitySurfaceView) {
	}

	@Override
	public void hookNativeSurface(SurfaceView surfaceView) {
		mRenderBase.hookNativeSurface(surfaceView);
	}

	@Override
	public void setUsingRenderBaseActivity(boolean status) {
		mUsingRenderBaseActivity = status;
	}

	@Override
	public void setCustomContextSurfaceType(int type) {
		mRenderBase.setCustomContextSurfaceType(type);
	}

	/**
	 * Data Content Observer
	 */
	private final ContentObserver mVRDataContentObserver = new ContentObserver(null) {
		@Override
		public void onChange(boolean selfChange, Uri uri) {
			Log.i(TAG, "onChange uri = " + uri.toString());
		}
	};
}
