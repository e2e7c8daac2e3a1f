/*
 * Bridges a VR activity and a bound overlay service. onCreate binds the service, and
 * triggerClientReady registers an AIDL callback stub through which the service creates, draws,
 * poses and shows overlays. The stub forwards each request to a VRPlatform native call keyed by
 * mContextId, the activity's identity hash. Lifecycle hooks step mActivityStatus from unknown
 * through resumed and render-ready to paused and destroyed; the stub reads it to refuse draws
 * after destroy and to hand out Surfaces only while render-ready. Input, mode, pass-through and
 * overlay show or dismiss events go to the service while it is connected and are dropped
 * otherwise.
 */
package com.htc.vr.sdk;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.display.DisplayManager;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.htc.vr.BuildConfig;
import com.htc.vr.R;
import com.htc.vr.sdk.overlay.IVROverlayActivityCallback;
import com.htc.vr.sdk.overlay.IVROverlayServiceManager;
import com.htc.vr.sdk.overlay.IVRPassThroughOverlayApi;
import com.htc.vr.sdk.overlay.ImageSlider;
import com.htc.vr.sdk.overlay.OverlaySurfaces;
import com.htc.vr.sdk.overlay.VROverlayError;
import com.htc.vr.sdk.util.BitmapUsage;
import com.htc.vr.sdk.util.CustomizeHandler;
import com.htc.vr.sdk.util.ServiceRebindableConnection;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class VROverlayServiceManagerDecorator extends VRServiceConnectorDecorator {

    private static final String TAG = "VROverlaySMD";
    /**
     * Set in onServiceConnected and cleared on disconnect. Every forwarding method checks it for
     * null first, so events that arrive while unbound are dropped rather than queued.
     */
    private IVROverlayServiceManager mOverlayServiceManager = null;
    /**
     * Only consulted in onVROverlayResume, where a null connector or a null overlay attribute is
     * logged. The no-argument constructor leaves it null.
     */
    private VRConfigServiceConnector mConfigConnector = null;
    /**
     * Obtained in onCreate and used by initGaze to inflate the gaze layout, so initGaze must not
     * run before onCreate.
     */
    private LayoutInflater mInflater;
    /**
     * Root of the inflated gaze layout and its progress bar. drawGaze sets the bar's progress and
     * renders the whole root onto the gaze surface.
     */
    private ViewGroup mGazeRoot = null;
    private ProgressBar mGaze = null;

    /**
     * Built in onVrEnvironmentVerifyCompleted only when a loading animation exists, so it stays
     * null otherwise; every use checks for null.
     */
    private ImageSlider mImageSlider = null;
    private int mImageSliderIndexMax75Hz = 65 + 35;
    /**
     * The frame period is split into whole milliseconds plus a nanosecond remainder. 1000 / 75 is
     * 13 by integer division, and 13 ms plus 333333 ns is about 13.333 ms, one frame at 75 Hz.
     */
    private int mImageSlideMs75Hz = 1000 / 75;
    private int mImageSlideNs75Hz = 333333;
    private int mImageSliderIndexMax60Hz = 55 + 25;
    /**
     * Same split for 60 Hz: 1000 / 60 truncates to 16, and 16 ms plus 666666 ns is about 16.667
     * ms.
     */
    private int mImageSlideMs60Hz = 1000 / 60;
    private int mImageSlideNs60Hz = 666666;

    /**
     * Timing handed to the ImageSlider. It starts at the 75 Hz values, and setImageSliderFps may
     * switch it to the 60 Hz values before the slider is built.
     */
    private int mImageSlideMs = mImageSlideMs75Hz;
    private int mImageSlideNs = mImageSlideNs75Hz;

    /**
     * Last values passed to onInteractionModeChange and onGazeTriggerChange. They are kept even
     * while the service is unbound, so the stub's getters can answer later queries.
     */
    private int mInteractionMode = 1;
    private int mGazeTriggerType = 1;
    protected static List<Bitmap> mGazeAnimation = new ArrayList<Bitmap>();

    /**
     * onVRActivityResume sets ONRESUME, triggerClientReady sets ONRENDERREADY, onVRActivityPause
     * sets ONPAUSE and onDestroy sets ONDESTROY. UNKNOWN holds until the first of these runs.
     */
    private enum ActivityStatus {
        ACTIVITY_ONRESUME,
        ACTIVITY_ONRENDERREADY,
        ACTIVITY_ONPAUSE,
        ACTIVITY_ONDESTROY,
        ACTIVITY_UNKNOWN,
    }

    private CustomizeHandler mMainThreadHandler = new CustomizeHandler();
    private OverlaySurfaces mOverlaySurfaces;
    /**
     * Identity hash of the owner activity, set in onCreate. It is the first argument of the
     * per-activity native overlay calls, so they address this activity's overlay state. onDestroy
     * resets it to 0.
     */
    private int mContextId = 0;
    /**
     * Fixed key under which the gaze indicator's surface is registered in mOverlaySurfaces.
     */
    private final int mGazeOverlayId = 2;
    /**
     * Surfaces of the gaze overlay, captured in initGaze when it registers the gaze id and cleared
     * by releaseGaze.
     */
    private Surface[] mGazeSurfaces = null;

    /**
     * Refetched from the service on every onPassThroughStatusChanged call instead of being reused
     * from an earlier call.
     */
    private IVRPassThroughOverlayApi mVRPassThroughOverlayApi = null;

    private ActivityStatus mActivityStatus = ActivityStatus.ACTIVITY_UNKNOWN;

    /**
     * Logs the current status only once an owner activity is attached.
     */
    private void printActivityStatus(String funcName) {
        if (mOwner == null) {
            return;
        }

        Log.d(TAG, funcName+ " Activity Statue = "+ mActivityStatus );
    }

    /**
     * The connector is only used for the null checks logged in onVROverlayResume.
     */
    public VROverlayServiceManagerDecorator(VRConfigServiceConnector connect) {
        this.mConfigConnector = connect;
     }

    public VROverlayServiceManagerDecorator() { }
    /**
     * Each of these three checks reports false while no owner is attached, whatever the status
     * field holds. Otherwise each compares against one status value, so isResumed turns false as
     * soon as triggerClientReady moves the status to render-ready.
     */
    public boolean isDestroyed() {
        if (mOwner != null)
            return mActivityStatus==ActivityStatus.ACTIVITY_ONDESTROY;
        else
            return false;
    }

    public boolean isResumed() {
        if (mOwner != null)
            return mActivityStatus==ActivityStatus.ACTIVITY_ONRESUME;
        else
            return false;
    }

    public boolean isRenderReady() {
        if (mOwner != null)
            return mActivityStatus==ActivityStatus.ACTIVITY_ONRENDERREADY;
        else
            return false;
    }

    /**
     * Binder stub that the overlay service calls after registerCallback. Most methods pass
     * mContextId and the overlay id to one native call and turn its int result into a
     * VROverlayError through intToEnumType. The lifecycle checks read mActivityStatus, which the
     * activity's own callbacks set.
     */
    private IVROverlayActivityCallback mOverlayActivityCallback = new IVROverlayActivityCallback.Stub() {
        // Shared by both draw methods and isLowMemory. Each draw adds its bitmap's size before
        // checking isOverUsage and gives it back afterwards, so draws still in progress count
        // toward the limit together.
        private BitmapUsage mBmpUsage = new BitmapUsage(0.25f);

        @Override
        public boolean isActivityDestroyed() throws RemoteException{
            boolean result = isDestroyed();
            Log.d(TAG, "IVROverlayActivityCallback isActivityDestroyed " + result);
            return result;
        }

        @Override
        public boolean isActivityResumed() throws RemoteException{
            boolean result = isResumed();
            Log.d(TAG, "IVROverlayActivityCallback isActivityResumed " + result);
            return result;
        }

        @Override
        public int genOverlay(int type) throws RemoteException{
            // The native id is returned to the service unchanged, including any failure value the
            // native side reports.
            int id = VRPlatform.nativeCreateOverlay(mContextId, type);
            Log.d(TAG, "IVROverlayActivityCallback genOverlay() id = " + id);
            return id;
        }

        @Override
        public int regenOverlay(int preId, int type) throws RemoteException {
            printActivityStatus("regenOverlay()");
            // A result of -1 while render-ready is logged as the case where rendering has already
            // suspended but the activity has not yet been notified. The id is returned either way.
            int id = VRPlatform.nativeRecreateOverlay(mContextId, preId, type);
            Log.d(TAG, "regenOverlay() id = " + id);
            if(id == -1 && isRenderReady()) {
                Log.d(TAG, "In this case, unity already suspend but VRActivity has not yet been notified");
            }
            return id;
        }

        @Override
        public VROverlayError delOverlay(int id) throws RemoteException {
            printActivityStatus("delOverlay()");
            int res = VRPlatform.nativeDestroyOverlay(mContextId, id);
            return VROverlayError.intToEnumType(res);
        }

        // The deprecated dashboard entry points do no work. They return constants
        // (OverlayUnavailable, 0 or false), so callers of the old dashboard API get a refusal.
        @Override
        @Deprecated
        public int getNextDashboardSerialNumber() throws RemoteException{
            return 0;
        }

        @Override
        public int getNextSerialNumber(int id) throws RemoteException {
            // Serial numbers handed out here are the ones asyncDrawBitmapToVRActivity takes and
            // withdraws again when a draw is refused.
            return VRPlatform.nativeGetNextSerialNumber(mContextId, id);
        }

        @Override
        public int getTaskCountInQueueVRActivity() throws RemoteException {
            return VRPlatform.nativeGetTotalCountInQueue(mContextId);
        }

        // Asynchronous draw tied to a serial number. On each refusal or failure path it calls
        // nativeRemoveOverlaySerialNumber, so that serial number is withdrawn from native state
        // before the error is returned.
        @Override
        public VROverlayError asyncDrawBitmapToVRActivity(int id, Bitmap updatedBitmap, int serialNumber)
                throws RemoteException {
            // A null bitmap returns before plusSize, so it is neither counted nor handed back to
            // mBmpUsage.
            if (updatedBitmap == null) {
                return VROverlayError.OverlayUnavailable;
            }
            // Counted before the isOverUsage check, so the incoming bitmap itself can push usage
            // over the limit and be refused with OnLowMemory.
            int byteCount = mBmpUsage.plusSize(updatedBitmap);
            int res = VROverlayError.None.getValue();

            if (isDestroyed()) {
                Log.d(TAG, "isActivityDestroyed()");
                VRPlatform.nativeRemoveOverlaySerialNumber(mContextId, id, serialNumber);
                res = VROverlayError.OverlayUnavailable.getValue();
            } else if (mBmpUsage.isOverUsage()) {
                VRPlatform.nativeRemoveOverlaySerialNumber(mContextId, id, serialNumber);
                res = VROverlayError.OnLowMemory.getValue();
            } else {
                try {
                    // Any exception from the native wait is turned into OverlayUnavailable after
                    // the serial number is withdrawn.
                    res = VRPlatform.nativeWaitSetOverlay(mContextId, id, updatedBitmap, serialNumber);
                } catch (Exception e) {
                    Log.d(TAG, "asyncDrawBitmapToVRActivity(id=" + id +", serialNumber=" + serialNumber + ") e = " + e );
                    VRPlatform.nativeRemoveOverlaySerialNumber(mContextId, id, serialNumber);
                    res = VROverlayError.OverlayUnavailable.getValue();
                }
            }
            // Runs on every path past the null check and pairs with plusSize, so usage falls back
            // by the same byteCount that was added.
            mBmpUsage.recycleAndMinusBitmap(byteCount, updatedBitmap);
            return VROverlayError.intToEnumType(res);
        }

        // Synchronous counterpart of the async draw. It makes the same null, destroyed and
        // over-usage checks, but has no serial number to withdraw.
        @Override
        public VROverlayError drawBitmapToVRActivity(int id, Bitmap updatedBitmap) throws RemoteException {
            if (updatedBitmap == null) {
                return VROverlayError.OverlayUnavailable;
            }
            int byteCount = mBmpUsage.plusSize(updatedBitmap);
            int res = VROverlayError.None.getValue();

            if (isDestroyed()) {
                Log.d(TAG, "isActivityDestroyed()");
                res = VROverlayError.OverlayUnavailable.getValue();
            } else if (mBmpUsage.isOverUsage()) {
                res = VROverlayError.OnLowMemory.getValue();
            } else {
                try {
                    res = VRPlatform.nativeSetOverlay(mContextId, id, updatedBitmap);
                } catch (Exception e) {
                    Log.d(TAG, "drawBitmapToVRActivity(id=" + id + ") e = " + e );
                    res = VROverlayError.OverlayUnavailable.getValue();
                }
            }
            mBmpUsage.recycleAndMinusBitmap(byteCount, updatedBitmap);
            return VROverlayError.intToEnumType(res);
        }

        @Override
        @Deprecated
        public VROverlayError asyncDrawBitmapToDashboard(Bitmap updatedBitmap, int serialNumber)
                throws RemoteException {
            return VROverlayError.OverlayUnavailable;
        }

        @Override
        @Deprecated
        public VROverlayError drawBitmapToDashboard(Bitmap updatedBitmap) throws RemoteException {
            return VROverlayError.OverlayUnavailable;
        }

        @Override
        @Deprecated
        public VROverlayError setDashboardPose(double[] matrix) throws RemoteException {
            return VROverlayError.OverlayUnavailable;
        }

        // Color and alpha setters and getters forward straight to native state for the overlay id.
        // The getters return whatever the native side returns.
        @Override
        public VROverlayError setBlendOverlayColor(int id, float fRed, float fGreen, float fBlue)
                throws RemoteException {
            int res = VRPlatform.nativeSetOverlayColor(mContextId, id, fRed, fGreen, fBlue);
            return VROverlayError.intToEnumType(res);
        }

        @Override
        public float[] getBlendOverlayColor(int id) throws RemoteException {
            return VRPlatform.nativeGetOverlayColor(mContextId,  id);
        }

        @Override
        public VROverlayError setBlendOverlayAlpha(int id, float fAlpha) throws RemoteException {
            int res = VRPlatform.nativeSetOverlayAlpha(mContextId, id, fAlpha);
            return VROverlayError.intToEnumType(res);
        }

        @Override
        public float getBlendOverlayAlpha(int id) throws RemoteException {
            return VRPlatform.nativeGetOverlayAlpha(mContextId, id);
        }

        // The three placement setters pass the same matrix argument to different native calls: a
        // plain pose, an absolute transform and a tracked-device-relative transform.
        @Override
        public VROverlayError setOverlayPose(int id, double[] matrix) throws RemoteException {
            int res = VRPlatform.nativeSetOverlayPose(mContextId, id, matrix);
            return VROverlayError.intToEnumType(res);
        }

        @Override
        public VROverlayError setOverlayAbsolutePosition(int id, double[] matrix) throws RemoteException {
            int res = VRPlatform.nativeSetOverlayTransformAbsolute(mContextId, id, matrix);
            return VROverlayError.intToEnumType(res);
        }

        @Override
        public VROverlayError setOverlayFixedPosition(int id, double[] matrix) throws RemoteException {
            int res = VRPlatform.nativeSetOverlayTransformTrackedDeviceRelative(mContextId, id, matrix);
            return VROverlayError.intToEnumType(res);
        }

        @Override
        public float[] getOverlayFixedPosition(int id) throws RemoteException {
            return VRPlatform.nativeGetOverlayTransformTrackedDeviceRelative(mContextId, id);
        }

        @Override
        public int getOverlayTransformType(int id) throws RemoteException {
            return VRPlatform.nativeGetOverlayTransformType(mContextId, id);
        }

        // Logs the status first, so a show result can be matched against the lifecycle state at
        // that moment.
        @Override
        public VROverlayError showOverlay(int id) throws RemoteException {
            printActivityStatus("showOverlay()");
            int res = VRPlatform.nativeShowOverlay(mContextId, id);
            Log.d(TAG, "showOverlay() id = " + id + " res = " + res);
            return VROverlayError.intToEnumType(res);
        }

        @Override
        @Deprecated
        public VROverlayError showDashboard() throws RemoteException {
            return VROverlayError.OverlayUnavailable;
        }

        @Override
        @Deprecated
        public boolean isDashboardShown() throws RemoteException{
            return false;
        }

        @Override
        public VROverlayError hideOverlay(int id) throws RemoteException{
            printActivityStatus("hideOverlay()");
            int res = VRPlatform.nativeHideOverlay(mContextId, id);
            Log.d(TAG, "hideOverlay() id = " + id + " res = " + res);
            return VROverlayError.intToEnumType(res);
        }

        @Override
        public boolean isOverlayShow(int id) throws RemoteException{
            return VRPlatform.nativeIsOverlayShow(mContextId, id);
        }

        // Unlike the other forwarders, this native call takes no mContextId, so the duration is
        // not tied to this activity's context.
        @Override
        public VROverlayError setSystemOverlayDuration(int timeout_in_millis) {
            Log.d(TAG, "IVROverlayActivityCallback setSystemOverlayDuration() duration = " + timeout_in_millis);
            int res = VRPlatform.nativeSetSystemOverlayDuration(timeout_in_millis);
            return VROverlayError.intToEnumType(res);
        }

        @Override
        @Deprecated
        public VROverlayError hideDashboard() throws RemoteException{
            return VROverlayError.OverlayUnavailable;
        }

        // Focus is set for the whole activity context, not for one overlay id.
        @Override
        public VROverlayError setOverlayFocus(boolean focus) throws RemoteException{
            Log.d(TAG, "IVROverlayActivityCallback setOverlayFocus(), focus = " + focus);
            int res = VRPlatform.nativeSetOverlayFocus(mContextId, focus);
            return VROverlayError.intToEnumType(res);
        }

        @Override
        public VROverlayError setShadowAlpha(float alpha) throws RemoteException {
            int res = VRPlatform.nativeSetShadowAlpha(mContextId, alpha);
            return VROverlayError.intToEnumType(res);
        }

        @Override
        public VROverlayError setOverlaySize(int id, float ratio) throws RemoteException {
            int res = VRPlatform.nativeSetOverlaySize(mContextId, id, ratio);
            return VROverlayError.intToEnumType(res);
        }

        @Override
        public VROverlayError setOverlayWidth(int id, float ratio) throws RemoteException {
            int res = VRPlatform.nativeSetOverlayWidth(mContextId, id, ratio);
            return VROverlayError.intToEnumType(res);
        }

        @Override
        public VROverlayError setOverlayHeight(int id, float ratio) throws RemoteException {
            int res = VRPlatform.nativeSetOverlayHeight(mContextId, id, ratio);
            return VROverlayError.intToEnumType(res);
        }

        @Override
        @Deprecated
        public boolean isNativeDashboardCreated() throws RemoteException {
            return false;
        }

        // Returns true at once if tracked bitmap usage is over its limit; otherwise it compares
        // heap in use against the maximum heap.
        @Override
        public boolean isLowMemory() throws RemoteException{
            boolean result = false;

            if (mBmpUsage.isOverUsage()) {
                return true;
            }

            long usedMemory = Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory();
            // usedMemory * 100 / maxMemory is long division, so the value is truncated before
            // Math.ceil sees it. For example, 170 MB used of a 200 MB maximum gives 85, above 80,
            // so true; 161 MB gives 80.5 truncated to 80, so false.
            int ratio = (int) Math.ceil(usedMemory * 100 / Runtime.getRuntime().maxMemory());
            if (ratio > 80) {
                result = true;
            } else {
                result = false;
            }
            Log.d(TAG, "isLowMemory() "+ result);
            return result;
        }

        @Override
        public VROverlayError triggerRecenter() throws RemoteException {
            int res = VRPlatform.nativeResetZeroPose();
            return VROverlayError.intToEnumType(res);
        }

        // Any exception from drawGaze is caught and logged here, so it does not travel back to the
        // service. The gaze then stays as last drawn.
        @Override
        public void setGazePercentage(int percentage) throws RemoteException{
            try {
                drawGaze(percentage);
            } catch (Exception e) {
                Log.d(TAG, "setGazePercentage() e = " + e );
            }
        }

        @Override
        public VROverlayError setShowShadow(int id, boolean show) throws RemoteException{
            int res = VRPlatform.nativeSetShowShadow(mContextId, id, show);
            return VROverlayError.intToEnumType(res);
        }

        @Override
        public VROverlayError setShowGaze(int id, boolean show) throws RemoteException{
            int res = VRPlatform.nativeSetShowGaze(mContextId, id, show);
            return VROverlayError.intToEnumType(res);
        }

        // Returns the values last stored by onInteractionModeChange and onGazeTriggerChange, or 1
        // until either has been called.
        @Override
        public int getInteractionMode() throws RemoteException {
            Log.d(TAG, "getInteractionMode");
            return mInteractionMode;
        }
        @Override
        public int getGazeTriggerType() throws RemoteException{
            Log.d(TAG, "getGazeTriggerType");
            return mGazeTriggerType;
        }

        // This and the other synchronized callback methods lock the stub object, not the
        // decorator, so they do not exclude the decorator's synchronized lifecycle methods; pause
        // takes this lock to drop the surfaces.
        // Returns null until render-ready and after pause.
        @Override
        public synchronized Surface[] getOverlaySurface(final int id) throws RemoteException{
            // The null check covers the time before triggerClientReady and after pause. The
            // isRenderReady check also returns null while resumed, paused or destroyed.
            if (mOverlaySurfaces == null || !isRenderReady()) {
                return null;
            }
            Log.d(TAG, "getOverlaySurface mOverlaySurfaces.containsId("+id+") = " + mOverlaySurfaces.containsId(id));
            // The first request for an id creates its surfaces.
            if (!mOverlaySurfaces.containsId(id)) {
                mOverlaySurfaces.add(id);
            }

            // An invalid surface is replaced by removing and re-adding the id. The caller then
            // gets new Surface objects and must stop using any it held.
            if (!mOverlaySurfaces.isSurfaceValid(id)) {
                Log.d(TAG, "getOverlaySurface surface is invalid, re-generate surface.");
                mOverlaySurfaces.remove(id);
                mOverlaySurfaces.add(id);
            }

            // Re-checks membership in case add did not register the id.
            return mOverlaySurfaces.containsId(id) ? mOverlaySurfaces.getSurface(id) : null;
        };

        // Ignored outside render-ready, like the other surface calls.
        @Override
        public synchronized void setOverlaySurfaceSize(int id, int width, int height) throws RemoteException {
            if (mOverlaySurfaces == null || !isRenderReady()) {
                return;
            }
            mOverlaySurfaces.setSurfaceSize(id, width, height);
        }

        @Override
        public synchronized void removeOverlaySurface(int id) throws RemoteException {
            if (mOverlaySurfaces == null || !isRenderReady()) {
                return;
            }

            if (mOverlaySurfaces.containsId(id)) {
                mOverlaySurfaces.remove(id);
            }
        }

        // The value is a build constant; synchronized here only means sharing the stub's lock.
        @Override
        public synchronized int getClientVersion() throws RemoteException{
            return BuildConfig.VERSION_CODE;
        }

        @Override
        public void setFadeOutEnable(int type) {
            VRPlatform.setFadeOutEnableStatic(type);
        }

        @Override
        public int getFadeOutDuration() throws RemoteException {
            return VRPlatform.getFadeOutDuration(1);
        }

        // Only action 1000 is answered; it puts the native clipping-plane boundary under "result".
        // Any other action, or a bundle without "action" (which reads as 0), returns an empty
        // Bundle. A null bundle returns null.
        @Override
        public Bundle getParameter(Bundle bundle) throws RemoteException {
            if(bundle == null) {
                return null;
            }
            Bundle result = new Bundle();
            int action = bundle.getInt("action");
            Log.d(TAG, "getParameter() bundle = " + bundle);
            switch (action) {
                // clipping plane boundary
                case 1000:
                    float[] data = VRPlatform.nativeGetClippingPlaneBoundary(mContextId);
                    Log.d(TAG, "getParameter() data = " + Arrays.toString(data));
                    result.putFloatArray("result", data);
                    break;
                default:
                    break;
            }
            Log.d(TAG, "getParameter() result = " + result);
            return result;
        }

        // Requires an "id" entry: a missing id reads as -1 and is refused with InvalidParameter. A
        // missing "action" reads as 0 and is handled as an overlay-flags request, whose missing
        // "data" reads as 0.
        @Override
        public VROverlayError setParameter(Bundle bundle) throws RemoteException {
            if(bundle == null) {
                return VROverlayError.InvalidParameter;
            }
            int action = bundle.getInt("action");
            Log.d(TAG, "setParameter() bundle = " + bundle);
            int id = bundle.getInt("id", -1);
            if(id == -1) {
                return VROverlayError.InvalidParameter;
            }
            switch (action) {
                // overlay flags
                case 0: {
                    int flags = bundle.getInt("data");
                    Log.d(TAG, "setParameter() flags = " + flags);
                    int res = VRPlatform.nativeSetOverlayFlags(mContextId, id, flags);
                    return VROverlayError.intToEnumType(res);
                }
                // overlay crop
                case 1: {
                    float[] data = bundle.getFloatArray("data");
                    if(data == null) {
                        return VROverlayError.InvalidParameter;
                    }
                    Log.d(TAG, "setParameter() data = " + Arrays.toString(data));
                    int res = VRPlatform.nativeSetOverlayCrop(mContextId, id , data);
                    return VROverlayError.intToEnumType(res);
                }
                // surface pose from motion tracking
                case 2: {
                    float[] motionTracking = bundle.getFloatArray("data");
                    if(motionTracking == null) {
                        return VROverlayError.InvalidParameter;
                    }
                    long timestamp = bundle.getLong("data2");
                    // Copied to a local because this method is not synchronized and
                    // onVRActivityPause can null the field at any moment. The local keeps the null
                    // check and the setSurfacePose call on the same object.
                    OverlaySurfaces surfaces = mOverlaySurfaces;
                    if (surfaces != null && surfaces.containsId(id) &&
                            motionTracking != null) {
                        surfaces.setSurfacePose(id, motionTracking, timestamp);
                    }
                    break;
                }
                // pass-through overlay service status
                case 3: {
                    int status = bundle.getInt("data");
                    Log.d(TAG, "setParameter() status = " + status);
                    int res = VRPlatform.nativeSetPassThroughOverlayServiceStatus(mContextId, id, status);
                    return VROverlayError.intToEnumType(res);
                }
                // show pass-through controller
                case 4: {
                    boolean show = bundle.getBoolean("data");
                    Log.d(TAG, "setParameter() show = " + show);
                    int res = VRPlatform.nativeSetShowPassThroughController(mContextId, show);
                    return VROverlayError.intToEnumType(res);
                }
                // pass-through ray begin shift
                case 5: {
                    float shift = bundle.getFloat("data");
                    Log.d(TAG, "setParameter() shift = " + shift);
                    int res = VRPlatform.nativeSetPassThroughRayBeginShift(mContextId, shift);
                    return VROverlayError.intToEnumType(res);
                }
            }
            // Actions that match no case return RequestFailed.
            return VROverlayError.RequestFailed;
        }
    };

    /**
     * Owns the service binding; it is built in onCreate and unbound in onDestroy.
     */
    private ServiceRebindableConnection mRebindConn = null;

    /**
     * Must run before any other hook. It fixes the context key, starts binding the overlay service
     * and gets the inflater that the gaze overlay needs.
     */
    @Override
    public void onCreate(Activity owner, Bundle savedInstanceState) {
        super.onCreate(owner,savedInstanceState);

        mOwner = owner;
        // Keyed on the activity instance rather than its class, so a recreated activity gets a new
        // key. Identity hash codes are not guaranteed unique across objects.
        mContextId = System.identityHashCode(mOwner);

        mRebindConn = new ServiceRebindableConnection("OverlayServiceManagerConnection"){

            @Override
            public void onServiceConnected(ComponentName name, IBinder boundService) {
                // Only the proxy is stored here. This class registers the stub only from
                // triggerClientReady, not on connection.
                mOverlayServiceManager = IVROverlayServiceManager.Stub.asInterface(boundService);
                Log.d(TAG, "onServiceConnected() connected mOverlayServiceManager = " + mOverlayServiceManager);
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                // The callback binder is kept, so registerCallback hands it on again after a
                // rebind.
                mOverlayServiceManager = null;
                Log.d(TAG, "onServiceDisconnected() disconnected mOverlayActivityCallback");
            }

            @Override
            protected Intent getBindServiceIntent() {
                // Binds by explicit package and class names taken from the base class.
                return new Intent().setClassName(SERVICE_PACKAGE_NAME,SERVICE_CLASS_NAME);
            }

            @Override
            protected Context getContext() {
                return mOwner;
            }
        };

        // Published through the inherited mConnection field.
        mConnection = mRebindConn.getConnection();
        // mOverlayServiceManager stays null until onServiceConnected runs, and methods called
        // before then skip the service.
        mRebindConn.bindService();
        mInflater = (LayoutInflater) mOwner.getSystemService(
                Activity.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * Picks the slider frame period from a display's refresh rate. With an external display it
     * uses the first presentation display that is not private; otherwise it uses the default
     * display. A rate above 70 Hz selects the 75 Hz timing and anything else the 60 Hz timing, so
     * 72 Hz gives 13 ms plus 333333 ns. If no display is found, the timing fields are not changed.
     */
    private void setImageSliderFps(boolean hasExternalDisplay) {
        Display display = null;

        Log.d(TAG, "setImageSliderFps() hasExternalDisplay = " + hasExternalDisplay);

        if (hasExternalDisplay) {
            DisplayManager displayManager = (DisplayManager) mOwner.getSystemService(Context.DISPLAY_SERVICE);
            Display[] displays = displayManager.getDisplays();

            for (Display d : displays) {
                Log.d(TAG, "setImageSliderFps() d.getRefreshRate() = " + d.getRefreshRate());
                Log.d(TAG, "setImageSliderFps() isPublicPresentation() = " + isPublicPresentation(d.getFlags()));

                if(isPublicPresentation(d.getFlags())) {
                    display = d;
                    Log.d(TAG, "setImageSliderFps() use external display");
                    break;
                }
            }
        } else {
            WindowManager wmg = (WindowManager) mOwner.getSystemService(Context.WINDOW_SERVICE);
            if (wmg != null) {
                display = wmg.getDefaultDisplay();
            }
        }

        if (display != null) {
            float rate = display.getRefreshRate();
            if (rate > 70f) {
                mImageSlideMs = mImageSlideMs75Hz;
                mImageSlideNs = mImageSlideNs75Hz;
                Log.d(TAG, "setImageSliderFps() Use display rate: 75hz");
            } else {
                mImageSlideMs = mImageSlideMs60Hz;
                mImageSlideNs = mImageSlideNs60Hz;
                Log.d(TAG, "setImageSliderFps() Use display rate: 60hz");
            }
        } else {
            Log.d(TAG, "setImageSliderFps() Use default rate: 60hz");
        }
    }

    // A presentation display that is not private.
    private boolean isPublicPresentation(int flags) {
        // For example, flags with PRESENTATION set and PRIVATE clear mask to FLAG_PRESENTATION and
        // pass, while PRESENTATION together with PRIVATE masks to both bits and fails.
        return ((flags & (Display.FLAG_PRESENTATION | Display.FLAG_PRIVATE)) == Display.FLAG_PRESENTATION);
    }

    /**
     * Reads the integer meta-data "overlayMSAA" from the app's manifest (0 when absent) and passes
     * it to native code for this context. Returns false when there is no owner or the lookup
     * throws, including when the application has no meta-data bundle at all.
     */
    private boolean setOverlayMSAAFromManifest() {
        if (mOwner != null) {
            try {
                ApplicationInfo ai = mOwner.getPackageManager().getApplicationInfo(mOwner.getPackageName(),
                        PackageManager.GET_META_DATA);
                Bundle bundle = ai.metaData;
                int overlayMSAA = bundle.getInt("overlayMSAA", 0);
                Log.d(TAG, "setOverlayMSAAFromManifest() overlayMSAA = " + overlayMSAA);
                VRPlatform.nativeSetOverlayMSAA(mContextId, overlayMSAA);
                return true;
            } catch (Exception e) {
                Log.w(TAG, "setOverlayMSAAFromManifest() Cannot find overlayMSAA e = " + e);
            }
        }
        return false;
    }

    /**
     * The timing must be chosen before the slider is built, because it is passed to the slider
     * only here. Later changes to the fields do not reach an existing slider.
     */
    @Override
    public void onVrEnvironmentVerifyCompleted(boolean hasExternalDisplay) {
        setImageSliderFps(hasExternalDisplay);

        Log.d(TAG, "onVrEnvironmentVerifyCompleted() load from oem_service");
        if (mLoadingAnimation.size() > 0) {
            mImageSlider = new ImageSlider(mOwner, mLoadingAnimation);
            mImageSlider.setSlideMs(mImageSlideMs);
            mImageSlider.setSlideNs(mImageSlideNs);
            mImageSlider.setOnDrawListener(new ImageSlider.OnDrawListener() {
                @Override
                public void onDraw(Bitmap bitmap) {
                    if (bitmap != null) {
                        // Each frame the slider draws becomes this context's native loading image;
                        // null frames are skipped.
                        VRPlatform.nativeLoadingBitmap(mContextId, bitmap);
                    }
                }
            });

            mImageSlider.setOnErrorListener(new ImageSlider.OnErrorListener() {
                @Override
                public boolean onError() {
                    // Reports true whenever the status is anything other than render-ready.
                    return mActivityStatus != ActivityStatus.ACTIVITY_ONRENDERREADY;
                }
            });
        } else {
            Log.d(TAG, "onVrEnvironmentVerifyCompleted() mLoadingAnimation.size() = 0");
        }
    }

    /**
     * Marks ONRESUME after the base class's resume work. From then until triggerClientReady runs
     * again, isRenderReady is false and the surface calls from the service return early.
     */
    @Override
    public void onVRActivityResume() {
        Log.d(TAG, "onVROverlayResume()");
        super.onVRActivityResume();
        mActivityStatus = ActivityStatus.ACTIVITY_ONRESUME;
    }

    /**
     * The status is set before super and before the teardown, so stub calls arriving during pause
     * already see isRenderReady false and refuse surfaces.
     */
    @Override
    public void onVRActivityPause() {
        Log.d(TAG, "onVROverlayPause()");
        mActivityStatus = ActivityStatus.ACTIVITY_ONPAUSE;
        super.onVRActivityPause();
        // Under the callback's lock, so the service's synchronized surface calls finish before
        // the surfaces go, or see them gone.
        synchronized (mOverlayActivityCallback) {
            releaseGaze();
            if (mOverlaySurfaces != null) {
                mOverlaySurfaces.quit();
            }
            mOverlaySurfaces = null;
        }

        // Stops the loading animation. triggerClientReady does not restart it; only
        // onHMDLostTracking(true) does.
        if (mImageSlider != null) {
            mImageSlider.stop();
        }

        // The service is told about the pause last, after the local surfaces are gone.
        if (mOverlayServiceManager != null) {
            try {
                mOverlayServiceManager.onVROverlayPause();
            } catch (RemoteException e) {
                Log.d(TAG, "onVROverlayPause() e = " + e);
            }
        }
    }

    /**
     * ONDESTROY is set first. Draw requests that still arrive then get OverlayUnavailable, and the
     * async path withdraws their serial numbers.
     */
    @Override
    public void onDestroy() {
        Log.d(TAG, "onDestroy()");
        mActivityStatus = ActivityStatus.ACTIVITY_ONDESTROY;
        super.onDestroy();

        if (mOverlayServiceManager != null) {
            try {
                mOverlayServiceManager.onVROverlayDestroy();
            } catch (RemoteException e) {
                Log.d(TAG, "onVROverlayDestroy() e = " + e);
            }
        }
        // mContextId is cleared after unbinding, so native calls issued after this method use
        // context 0.
        mRebindConn.unbindService();
        mContextId = 0;
    }

    /**
     * Converts the raw event type, then forwards only when both the converted type and the id map
     * to known enum values. Other combinations are dropped without notice.
     */
    @Override
    public void onButtonEvent(int type, int id) {
        type = VREventType.getNewEventType(type);
        if(mOverlayServiceManager != null) {
            try {
                if (VREventType.contains(type) && VRInputId.contains(id)) {
                    VREventType eventType = VREventType.intToEnum(type);
                    VRInputId inputId = VRInputId.intToEnum(id);
                    Log.d(TAG, "onButtonEvent() eventType = " + eventType + "inputId = " + inputId);
                    mOverlayServiceManager.onButtonEvent(eventType, inputId);
                }
            } catch (RemoteException e) {
                Log.d(TAG, "onButtonEvent() e = "+ e);
            }
        }
    }

    /**
     * Applies the same filtering for the device-indexed event. The unconverted type and id are
     * also sent through onReceiveEvent whatever their values, so the service sees events the enums
     * do not cover.
     */
    @Override
    public void onButtonEvent(int type, int id, int deviceIndex) {
        int newType = VREventType.getNewEventType(type);
        if(mOverlayServiceManager != null) {
            try {
                if (VREventType.contains(newType) && VRInputId.contains(id)) {
                    VREventType eventType = VREventType.intToEnum(newType);
                    VRInputId inputId = VRInputId.intToEnum(id);
                    Log.d(TAG, "onButtonEvent() eventType = " + eventType + " inputId = " + inputId);
                    mOverlayServiceManager.onButtonDeviceEvent(eventType, inputId, deviceIndex);
                }
                Log.d(TAG, "onButtonEvent() type = " + type + " id = " + id);
                mOverlayServiceManager.onReceiveEvent(type, id, deviceIndex);
            } catch (RemoteException e) {
                Log.d(TAG, "onButtonEvent() e = "+ e);
            }
        }
    }

    /**
     * Ray coordinates and device index are passed through unchanged.
     */
    @Override
    public void onRayEvent(int id, float newX, float newY, int deviceIndex) {
        if (mOverlayServiceManager != null) {
            try {
                mOverlayServiceManager.onRayEvent(id, newX, newY, deviceIndex);
            } catch (RemoteException e) {
                Log.d(TAG, "onRayEvent() e = "+ e);
            }
        }
    }

    /**
     * The mode is stored before the null check, so getInteractionMode reports it even if the
     * service was not connected when it changed.
     */
    @Override
    public void onInteractionModeChange(int mode) {
        Log.d(TAG, "onInteractionModeChange(), mode = " + mode);
        mInteractionMode = mode;
        if (mOverlayServiceManager != null) {
            try {
                mOverlayServiceManager.onInteractionModeChange(mode);
            } catch (RemoteException e) {
                Log.d(TAG, "onRayEvent() e = "+ e);
            }
        }
    }

    /**
     * Stored before the null check, like the interaction mode, so getGazeTriggerType stays current
     * while unbound.
     */
    @Override
    public void onGazeTriggerChange(int mode) {
        Log.d(TAG, "onGazeTriggerChange(), mode = " + mode);
        mGazeTriggerType = mode;
        if (mOverlayServiceManager != null) {
            try {
                mOverlayServiceManager.onGazeTriggerTypeChange(mode);
            } catch (RemoteException e) {
                Log.d(TAG, "onRayEvent() e = "+ e);
            }
        }
    }

    /**
     * Maps status 2 to start, 3 to stop, 1 to show and 0 to hide on the pass-through API fetched
     * from the service, passing sync along. Returns true only when one of those four calls returns
     * normally. An unknown status, an unbound service, a null API or any exception all give false.
     */
    @Override
    public boolean onPassThroughStatusChanged(int status, boolean sync) {
        Log.d(TAG, "onPassThroughStatusChanged() status = " + status + " sync = " + sync);
        boolean res = false;
        try {
            if (mOverlayServiceManager != null) {
                mVRPassThroughOverlayApi = mOverlayServiceManager.getPassThroughCallback();
                Log.d(TAG, "onPassThroughStatusChanged() mVRPassThroughOverlayApi = " + mVRPassThroughOverlayApi);
                if (mVRPassThroughOverlayApi != null) {
                    switch (status) {
                        case 2:
                            mVRPassThroughOverlayApi.start(sync);
                            res = true;
                            break;
                        case 3:
                            mVRPassThroughOverlayApi.stop(sync);
                            res = true;
                            break;
                        case 1:
                            mVRPassThroughOverlayApi.show(sync);
                            res = true;
                            break;
                        case 0:
                            mVRPassThroughOverlayApi.hide(sync);
                            res = true;
                            break;
                        default:
                            break;
                    }
                } else {
                    Log.d(TAG, "onPassThroughStatusChanged() cannot find mVRPassThroughOverlayApi, the PassThrough overlay service is not installed");
                }
            }
        } catch (Exception e) {
            Log.d(TAG, "onPassThroughStatusChanged() e = " + e );
        }
        Log.d(TAG, "onPassThroughStatusChanged() res = " + res);
        return res;
    }

    public void notifyControlMode(int mode){}

    /**
     * Overlay show and dismiss notices go to the service only while it is bound; a RemoteException
     * is only logged.
     */
    @Override
    public void onOverlayShow(int overlayId) {
        if(mOverlayServiceManager == null) {
            return;
        }
        Log.d(TAG, "onOverlayEvent() Activity_onResume");
        try {
            mOverlayServiceManager.onOverlayShow(overlayId);
        } catch (RemoteException e) {
            Log.d(TAG, "onOverlayShow() e = "+ e);
        }
    }

    @Override
    public void onOverlayDismiss(int overlayId) {
        if(mOverlayServiceManager == null) {
            return;
        }
        Log.d(TAG, "onOverlayEvent() Activity_onPause");
        try {
            mOverlayServiceManager.onOverlayDismiss(overlayId);
        } catch (RemoteException e) {
            Log.d(TAG, "onOverlayDismiss() e = "+ e);
        }
    }

    /**
     * Logged before the null check; only ids known to VRInputId reach the service.
     */
    @Override
    public void onDefaultTriggerIdChanged(int id) {
        Log.d(TAG, "onDefaultTriggerIdChanged() id = " + id);
        if(mOverlayServiceManager == null) {
            return;
        }
        try {
            if (VRInputId.contains(id)) {
                VRInputId inputId = VRInputId.intToEnum(id);
                Log.d(TAG, "onDefaultTriggerIdChanged() inputId = " + inputId);
                mOverlayServiceManager.onDefaultTriggerIdChanged(inputId);
            }
        } catch (RemoteException e) {
            Log.d(TAG, "onOverlayDismiss() e = "+ e);
        }

    }

    /**
     * Sets the first frame of the loading animation as the native loading image. The slider's draw
     * listener sends later frames through the same native call.
     */
    private void initLoading() {
        Log.d(TAG, "initLoading()");
        if (mLoadingAnimation.size() > 0) {
            Bitmap bitmap = mLoadingAnimation.get(0);
            if (bitmap != null) {
                VRPlatform.nativeLoadingBitmap(mContextId, bitmap);
            } else {
                Log.d(TAG, "initLoading() bitmap is null");
            }
        } else {
            Log.d(TAG, "initLoading() mLoadingAnimation.size() = 0");
        }
        Log.d(TAG, "initLoading() End");
    }

    /**
     * Inflates a new gaze layout on every call, since drawGaze calls it each time, and resets the
     * bar to 0 at scale 1. Dereferences mOverlaySurfaces, so that field must be set before any
     * call.
     */
    private void initGaze() {
        mGazeRoot = (LinearLayout) mInflater.inflate(R.layout.gaze_layout, null);
        mGaze = (ProgressBar) mGazeRoot.findViewById(R.id.progressBar1);
        mGaze.setScaleX(1.0f);
        mGaze.setScaleY(1.0f);
        mGaze.setProgress(0);

        // The gaze surface is registered only when its id is missing. The layout is then measured
        // without limits, and the surface is sized to that natural width and height. When the id
        // is already present, mGazeSurfaces keeps the array captured earlier.
        if(!mOverlaySurfaces.containsId(mGazeOverlayId)) {
            mGazeRoot.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            mOverlaySurfaces.add(mGazeOverlayId);
            mGazeSurfaces = mOverlaySurfaces.getSurface(mGazeOverlayId);
            mOverlaySurfaces.setSurfaceSize(mGazeOverlayId, mGazeRoot.getMeasuredWidth(), mGazeRoot.getMeasuredHeight());
        }
    }

    /**
     * Removing the gaze id makes the next initGaze register it again and capture new surfaces.
     */
    private void releaseGaze() {
        Log.d(TAG, "releaseGaze()");
        if (mOverlaySurfaces != null) {
            mOverlaySurfaces.remove(mGazeOverlayId);
        }
        mGazeSurfaces = null;
    }

    /**
     * Draws the gaze at the given progress onto the first surface of the gaze overlay.
     * triggerClientReady calls it with 0 to show an empty bar.
     */
    private void drawGaze(int progress) {
        initGaze();
        if (mGaze == null || mGazeRoot == null || mGazeSurfaces[0] == null) {
            Log.d(TAG, "drawGaze() failed");
            return;
        }
        mGaze.setProgress(progress);
        drawViewOnSurface(mGazeSurfaces[0], mGazeRoot);
    }

    /**
     * Synchronized on the decorator together with triggerClientReady and onHMDLostTracking, so
     * those three never interleave. It does not exclude the stub's synchronized methods. While
     * bound, it asks the service to resume and then to trigger client-ready; a RemoteException
     * skips the rest.
     */
    @Override
    public synchronized void onVROverlayResume() {
        Log.d(TAG, "onVROverlayResume() Begin");
        if (mOwner == null) {
            Log.d(TAG, "onVROverlayResume() mOwner = null !?");
            return;
        }

        Log.d(TAG, "onVROverlayResume() ActivityStatus = "+ mActivityStatus );
        if (mOverlayServiceManager != null) {
            try {
                Log.d(TAG, "onVROverlayResume() registerCallback()");
                // The attribute is fetched only to log when it is missing; its value is not used
                // further.
                if (mConfigConnector != null) {
                    VRConfigServiceConnector.OverlayAttribute attribute = mConfigConnector.getOverlayAttribute();
                    if (attribute == null) {
                        Log.d(TAG, "onVROverlayResume() attribute = null !?" );
                    }
                } else {
                    Log.d(TAG, "onVROverlayResume() mConfigConnector = null !?" );
                }

                Log.d(TAG, "onVROverlayResume() onVROverlayResume()");
                mOverlayServiceManager.onVROverlayResume();
                Log.d(TAG, "onVROverlayResume() triggerClientReady()");
                mOverlayServiceManager.triggerClientReady();
            } catch (RemoteException e) {
                Log.d(TAG, "onVROverlayResume() e = "+ e);
            }
        }

        Log.d(TAG, "triggerClientReady() End");
    }

    /**
     * The stub is registered first, and MSAA is set before the surfaces are created. The
     * render-ready status is set last, so the surface calls keep returning early until
     * mOverlaySurfaces is in place.
     */
    @Override
    public synchronized void triggerClientReady() {
        Log.d(TAG, "triggerClientReady() Begin");
        if (mOwner == null) {
            Log.d(TAG, "triggerClientReady() mOwner = null !?");
            return;
        }
        registerCallback();
        setOverlayMSAAFromManifest();
        try {
            // OverlaySurfaces throws IllegalArgumentException when there is no EGL context yet.
            mOverlaySurfaces = new OverlaySurfaces(mContextId);
        } catch (IllegalArgumentException e) {
            Log.e(TAG, "triggerClientReady() egl context is null !?");
        }
        // If surface creation threw, mOverlaySurfaces keeps its previous value, which is null on
        // the first run or after a pause. The gaze is then skipped, but the status below still
        // becomes render-ready.
        initLoading();
        if (mOverlaySurfaces != null) {
            drawGaze(0);
        }
        mActivityStatus = ActivityStatus.ACTIVITY_ONRENDERREADY;
        Log.d(TAG, "triggerClientReady() End");
    }

    /**
     * tracking true starts the loading slider and false stops it, as the log lines state. Both do
     * nothing when no slider was built.
     */
    @Override
    public synchronized void onHMDLostTracking(boolean tracking) {
        Log.d(TAG, "onHMDLostTracking() tracking = " + tracking);
        if (mOwner == null) {
            Log.d(TAG, "onHMDLostTracking() mOwner = null !?");
            return;
        }

        if (tracking) {
            Log.d(TAG, "onHMDLostTracking() switch to loading");
            if (mImageSlider != null) {
                mImageSlider.start();
            }
        } else {
            Log.d(TAG, "onHMDLostTracking() switch to gaze");
            if (mImageSlider != null) {
                mImageSlider.stop();
            }
        }
    }

    /**
     * Renders a view off-screen into a new ARGB_8888 bitmap at its unconstrained measured size,
     * four bytes per pixel, so a 200 by 100 view takes 80,000 bytes. Returns null when either
     * measured dimension is 0 or less. A hidden view is made visible first and stays visible
     * afterwards.
     */
    Bitmap getViewBitmap(View view) {
        view.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        if (view.getMeasuredWidth() <= 0 || view.getMeasuredHeight() <= 0) {
            return null;
        }
        Bitmap bitmap = Bitmap.createBitmap(view.getMeasuredWidth(), view.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        if (view.getVisibility() != ViewGroup.VISIBLE) {
            view.setVisibility(ViewGroup.VISIBLE);
        }
        view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
        view.draw(canvas);
        return bitmap;
    }

    /**
     * Draws a view onto a Surface at its unconstrained measured size and returns None on success.
     * Returns InvalidView for a null view or surface, when both measured dimensions are 0 or less,
     * or when locking or posting the canvas throws. The view is forced to VISIBLE and left that
     * way.
     */
    private VROverlayError drawViewOnSurface(Surface surface, View view) {

        if (view == null) {
            return VROverlayError.InvalidView;
        }

        if (surface == null) {
            return VROverlayError.InvalidView;
        }

        view.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        if (view.getMeasuredWidth() <= 0 && view.getMeasuredHeight() <= 0) {
            return VROverlayError.InvalidView;
        }

        if (view.getVisibility() != ViewGroup.VISIBLE) {
            view.setVisibility(ViewGroup.VISIBLE);
        }

        Canvas canvas = null;
        try {
            // Passing null locks the whole surface rather than a dirty rectangle.
            canvas = surface.lockCanvas(null);
        } catch (Exception e) {
            Log.w(TAG, "drawViewOnSurface() lockCanvas e = " + e);
            return VROverlayError.InvalidView;
        }

        view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
        view.draw(canvas);


        try {
            surface.unlockCanvasAndPost(canvas);
        } catch (Exception e) {
            Log.w(TAG, "drawViewOnSurface() unlockCanvasAndPost e = " + e);
            return VROverlayError.InvalidView;
        }
        return VROverlayError.None;
    }

    /**
     * Hands the stub to the service together with this build's version name. Does nothing while
     * unbound, and a remote failure is only logged.
     */
    private void registerCallback() {
        if (mOverlayServiceManager != null) {
            try {
                Log.d(TAG, "registerCallback()");
                mOverlayServiceManager.registerCallbackVersion(BuildConfig.VERSION_NAME, mOverlayActivityCallback);
            } catch (RemoteException e) {
                Log.d(TAG, "registerCallback() e = "+ e);
            }
        }
    }
}
