package com.htc.vr.sdk.overlay;

import android.os.RemoteException;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

/**
 * An overlay that shows an app-supplied View by placing it in mOverlayViewRoot and sending it to
 * the overlay service. The root view is attached on resume and show, and detached on pause,
 * destroy and hide. Every lifecycle step skips a null root.
 */
public class VRCustomizeOverlay extends VROverlay {

    private final String TAG = "VRCustomizeOverlay";

    /**
     * FOR INTERNAL USE
     */
    VRCustomizeOverlay(IVROverlayServiceManager mgr, VROverlayService service,
            VROverlayParams params) {
        super(mgr, service, params);
    }

    protected void onVROverlayResume() {
        super.onVROverlayResume();
        if (mOverlayViewRoot != null) {
            Log.d(TAG, "onVROverlayResume() mService.mServiceName = " + mService.mServiceName);
            addOverlayView(mOverlayViewRoot);
        }
    }

    protected void onVROverlayPause() {
        super.onVROverlayPause();
        if (mOverlayViewRoot != null) {
            Log.d(TAG, "onVROverlayPause() mService.mServiceName = " + mService.mServiceName);
            removeOverlayView(mOverlayViewRoot);
        }
    }

    protected void onVROverlayDestroy() {
        super.onVROverlayDestroy();
        if (mOverlayViewRoot != null) {
            Log.d(TAG, "onVROverlayDestroy() mService.mServiceName = " + mService.mServiceName);
            removeOverlayView(mOverlayViewRoot);
        }
    }

    protected void onDestroy() {
        super.onDestroy();
        if (mOverlayViewRoot != null) {
            removeOverlayView(mOverlayViewRoot);
        }
    }

    /**
     * Returns OverlayUnavailable when there is no service; otherwise returns the service's result
     * for this overlay id.
     */
    protected VROverlayError sendOverlayView(View view) {
        if (mService == null) {
            return VROverlayError.OverlayUnavailable;
        }
        return mService.sendViewBitmap(view, getOverlayId());
    }

    /**
     * Sets the blend color of the overlay.
     *
     * @param red The red component, from 0 to 1.
     * @param green The green component, from 0 to 1.
     * @param blue The blue component, from 0 to 1.
     * @return If overlay is not available, it returns OverlayUnavailable error.
     *         If any component is less than 0 or greater than 1,
     *         it returns RequestFailed error.
     */
    public VROverlayError setBlendOverlayColor(float red, float green, float blue) {
        if (!isOverlayAvailable()) {
            return VROverlayError.OverlayUnavailable;
        }
        // Each component must lie in the closed range 0 to 1. So 0 and 1 are accepted, while -0.01
        // or 1.01 fails the whole call before any remote call.
        if ((red < 0f || red > 1f) || (green < 0f || green > 1f) || (blue < 0f || blue > 1f)) {
            return VROverlayError.RequestFailed;
        }

        // Stays OverlayUnavailable if the remote call throws.
        VROverlayError error = VROverlayError.OverlayUnavailable;
        try {
            error = mServiceManager.setBlendOverlayColor(overlayId, red, green, blue);
        } catch (RemoteException e) {
            Log.d(TAG, "setBlendOverlayColor() e = " + e);
        }
        return error;
    }

    /**
     * Gets the blend color of the overlay.
     *
     * @return If overlay is not available or no valid color is returned, it returns null.
     */
    public VROverlayBlendColor getBlendOverlayColor() {
        VROverlayBlendColor color = new VROverlayBlendColor();
        if (!isOverlayAvailable()) {
            color.setError();
            return null;
        }

        try {
            float[] fArr = mServiceManager.getBlendOverlayColor(overlayId);
            // A null array, or a -1 in any of the first three slots, means the service has no
            // color, and the caller gets null.
            if (fArr != null && fArr[0] != -1 && fArr[1] != -1 && fArr[2] != -1) {
                color.setRed(fArr[0]);
                color.setGreen(fArr[1]);
                color.setBlue(fArr[2]);
            } else {
                color.setError();
                return null;
            }
        } catch (RemoteException e) {
            Log.d(TAG, "getBlendOverlayColor() e = " + e);
            color.setError();
            return null;
        }
        return color;
    }

    /**
     * Sets the blend alpha of the overlay.
     *
     * @param alpha The alpha, from 0 to 1.
     * @return If overlay is not available, it returns OverlayUnavailable error.
     *         If alpha is less than 0 or greater than 1,
     *         it returns RequestFailed error.
     */
    public VROverlayError setBlendOverlayAlpha(float alpha) {
        if (!isOverlayAvailable()) {
            return VROverlayError.OverlayUnavailable;
        }
        if (alpha < 0f || alpha > 1f) {
            return VROverlayError.RequestFailed;
        }

        VROverlayError error = VROverlayError.OverlayUnavailable;
        try {
            error = mServiceManager.setBlendOverlayAlpha(overlayId, alpha);
        } catch (RemoteException e) {
            Log.d(TAG, "setBlendOverlayAlpha() e = " + e);
        }
        return error;
    }

    /**
     * Gets the blend alpha of the overlay.
     *
     * @return If overlay is not available, it returns -1f.
     */
    public float getBlendOverlayAlpha() {
        if (!isOverlayAvailable()) {
            return -1f;
        }

        // Stays -1f if the remote call throws, so -1f covers both an unavailable overlay and a
        // failed read.
        float alpha = -1f;
        try {
            alpha = mServiceManager.getBlendOverlayAlpha(overlayId);
        } catch (RemoteException e) {
            Log.d(TAG, "getBlendOverlayAlpha() e = " + e);
        }
        return alpha;
    }

    /**
     * Sets the overlay pose.
     *
     * @param pose
     *            The pose info, which must hold 7 values.
     * @return If pose does not hold 7 values, it returns InvalidParameter error.
     */
    public VROverlayError setOverlayPose(double[] pose) {
        if (!isOverlayAvailable()) {
            return VROverlayError.OverlayUnavailable;
        }
        // The length is checked here, so a pose of the wrong size never reaches the service.
        if (pose.length != 7) {
            return VROverlayError.InvalidParameter;
        }

        VROverlayError error = VROverlayError.OverlayUnavailable;
        try {
            error = mServiceManager.setOverlayPose(overlayId, pose);
        } catch (RemoteException e) {
            Log.d(TAG, "setOverlayPose() e = " + e);
        }
        return error;
    }

    /**
     * Sets the overlay absolute position in the World Space.
     *
     * @param vec
     *            The absolute position info.
     */
    public VROverlayError setOverlayAbsolutePosition(double[] vec) {
        if (!isOverlayAvailable()) {
            return VROverlayError.OverlayUnavailable;
        }

        VROverlayError error = VROverlayError.OverlayUnavailable;
        try {
            error = mServiceManager.setOverlayAbsolutePosition(overlayId, vec);
        } catch (RemoteException e) {
            Log.d(TAG, "setOverlayAbsolutePosition() e = " + e);
        }
        return error;
    }

    /**
     * Sets the overlay fixed position.
     *
     * @param pos
     *            The position values.
     */
    public VROverlayError setOverlayFixedPosition(double[] pos) {
        if (!isOverlayAvailable()) {
            return VROverlayError.OverlayUnavailable;
        }

        VROverlayError error = VROverlayError.OverlayUnavailable;
        try {
            error = mServiceManager.setOverlayFixedPosition(overlayId, pos);
        } catch (RemoteException e) {
            Log.d(TAG, "setOverlayFixedPosition() e = " + e);
        }
        return error;
    }

    /**
     * Gets the overlay fixed position.
     *
     * @return The position; its error is set if the overlay is unavailable or not fixed.
     */
    public VROverlayPosition getOverlayFixedPosition() {
        VROverlayPosition vp = new VROverlayPosition();
        if (!isOverlayAvailable()) {
            vp.setError();
            return vp;
        }

        try {
            // 2 is the fixed transform type
            if (mServiceManager.getOverlayTransformType(overlayId) == 2) {
                // Only the first three elements are read, as X, Y and Z.
                float[] fPos = mServiceManager.getOverlayFixedPosition(overlayId);
                if (fPos == null) {
                    vp.setError();
                } else {
                    vp.X = fPos[0];
                    vp.Y = fPos[1];
                    vp.Z = fPos[2];
                }
            } else {
                vp.setError();
            }
        } catch (RemoteException e) {
            Log.d(TAG, "getOverlayFixedPosition() e = " + e);
            vp.setError();
        }
        return vp;
    }

    /**
     * Gets the overlay transform type in the current World.
     *
     * @return The transform type has None, Absolute, or Fixed.
     */
    public VROverlayTransformType getOverlayTransformType() {
        VROverlayTransformType type = VROverlayTransformType.None;
        // None's error is cleared first, so only this request's outcome is reported.
        type.clearError();
        if (!isOverlayAvailable()) {
            return type;
        }

        try {
            int eType = mServiceManager.getOverlayTransformType(overlayId);
            // Code 1 maps to Absolute and code 2 to Fixed. Any other code returns None with its
            // error set. An unavailable overlay or a failed remote call returns None without the
            // error set.
            if (eType == 1) {
                return VROverlayTransformType.Absolute;
            } else if (eType == 2) {
                return VROverlayTransformType.Fixed;
            } else {
                type.setError();
            }
        } catch (RemoteException e) {
            Log.d(TAG, "getOverlayTransformType() e = " + e);
        }
        return type;
    }

    /**
     * Dismisses the overlay in the current frame
     *
     * @return If overlay is not available, it returns OverlayUnavailable error.
     */
    public synchronized VROverlayError hideOverlay() {
        Log.d(TAG, "hideOverlay(id=" + getOverlayId() + ") Begin");
        if (!isOverlayAvailable()) {
            return VROverlayError.OverlayUnavailable;
        }

        VROverlayError error = VROverlayError.OverlayUnavailable;
        try {
            error = mServiceManager.hideOverlay(overlayId);
        } catch (RemoteException e) {
            Log.d(TAG, "hideOverlay(id=" + getOverlayId() + ") e = " + e);
        }
        // The local view is detached whether or not the remote hide succeeded.
        removeOverlayView(mOverlayViewRoot);
        Log.d(TAG, "hideOverlay(id=" + getOverlayId() + ") End");
        return error;
    }

    /**
     * Shows the overlay immediately in the current frame. The overlay will be shown in the overlay
     * space of next frame.
     *
     * @return If overlay is not available, it returns OverlayUnavailable error. If view is null,
     * returns InvalidParameter error.
     */
    public synchronized VROverlayError showOverlay(View view) {
        Log.d(TAG, "showOverlay(id=" + getOverlayId() + ") Begin");
        if (!isOverlayAvailable()) {
            return VROverlayError.OverlayUnavailable;
        }

        if (view == null) {
            return VROverlayError.InvalidParameter;
        }

        Log.d(TAG, "showOverlay(id=" + getOverlayId() + ") mService.mServiceName = " + mService.mServiceName);

        mOverlayView = view;
        // The block runs synchronously on the UI thread, so the measure inside it has finished
        // before the measured sizes are read after it returns.
        mService.runOnUiThreadSync(new Runnable() {
            // Runs on UI thread
            @Override
            public void run() {
                // Clears whatever view an earlier show placed in the root, so the root holds only
                // the new view.
                mOverlayViewRoot.removeAllViews();

                // First, remove this layout from previous parent
                if (mOverlayView.getParent() != null) {
                    ((ViewGroup) mOverlayView.getParent()).removeView(mOverlayView);
                }

                // Second, add this layout to new parent.
                mOverlayViewRoot.addView(mOverlayView);
                // Measuring with UNSPECIFIED on both axes lets the view take its own desired size
                // with no parent limit. That size drives the overlay width, height and surface
                // size below.
                mOverlayViewRoot.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                        View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));

                addOverlayView(mOverlayViewRoot);
            }
        });

        // A positive ratio set on the overlay wins. Otherwise the ratio comes from the measured
        // pixels, e.g. a 720 px wide root gives 720 / 1440 = 0.5.
        float overlayWidth = (mWidthRatio > 0f) ? mWidthRatio : mOverlayViewRoot.getMeasuredWidth() / 1440.0F;
        float overlayHeight = (mHeightRatio > 0f) ? mHeightRatio : mOverlayViewRoot.getMeasuredHeight() / 1440.0F;
        try {
            IVROverlayActivityCallback callback = mServiceManager.getActivityCallback();
            if (callback != null) {
                callback.setOverlayWidth(overlayId, overlayWidth);
                callback.setOverlayHeight(overlayId, overlayHeight);
                // The surface size is the raw measured pixel size, not the ratio.
                callback.setOverlaySurfaceSize(overlayId, mOverlayViewRoot.getMeasuredWidth(), mOverlayViewRoot.getMeasuredHeight());
            }
        } catch (RemoteException e) {
            Log.d(TAG, "showOverlay() e = " + e);
        }

        // dispatch for first time.
        mOverlayPreDrawListener.onPreDraw();

        // If the overlay is already shown, the service is not asked again and the result is None.
        // A failed remote call gives OverlayUnavailable.
        VROverlayError error = VROverlayError.None;
        boolean isShow = isOverlayShow();
        if (!isShow) {
            try {
                error = mServiceManager.showOverlay(overlayId);
            } catch (RemoteException e) {
                Log.d(TAG, "showOverlay(id=" + getOverlayId() + ") e = " + e);
                error = VROverlayError.OverlayUnavailable;
            }
        }
        Log.d(TAG, "showOverlay(id=" + getOverlayId() + ") End");
        return error;
    }
}// ~VRCustomizeOverlay
