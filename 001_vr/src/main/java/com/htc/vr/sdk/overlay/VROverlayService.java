/*
 * A base Android service that renders a view tree into an overlay owned by a separate server
 * process, and passes that server's lifecycle and input callbacks on to subclasses. In onCreate it
 * adds a hidden, non-touchable root FrameLayout to the WindowManager, binds to the server's
 * manager service, and registers an AIDL callback under the subclass's class name. Server
 * callbacks run on the main thread through mMainThreadHandler. Lifecycle callbacks are posted
 * asynchronously under mLock, while input callbacks wait for completion; both update
 * vrActivityStatus, the client version and the modes before reaching VROverlay and the protected
 * hooks. Frames go out through sendViewBitmap, either straight into client-provided surfaces or as
 * BitmapUsage bitmaps pushed through the activity callback after isClientReady's checks.
 * getVROverlay must run first so that an overlay id and surfaces exist, and isDestroyed turns late
 * callbacks into no-ops after onDestroy.
 */
package com.htc.vr.sdk.overlay;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.os.Build;
import android.os.DeadObjectException;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;
import android.view.Gravity;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.htc.vr.sdk.VREventType;
import com.htc.vr.sdk.VRInputId;
import com.htc.vr.sdk.util.BitmapUsage;
import com.htc.vr.sdk.util.CustomizeHandler;
import com.htc.vr.sdk.util.ServiceRebindableConnection;

import java.lang.reflect.Field;
import java.util.LinkedList;
import java.util.Queue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The basic service used to {@link VROverlay}.
 * <p>
 * To customize your own overlay view, you can extend this class to create your own VROverlay service and return your
 * own VROverlay.
 */
public abstract class VROverlayService extends Service {

    private final String TAG = "VROverlayService";

    /**
     * Package and class of the manager service that getBindServiceIntent targets explicitly.
     */
    private final String SERVICE_PACKAGE_NAME = "com.htc.vr.core.server";
    private final String SERVICE_CLASS_NAME = "com.htc.vr.core.server.VROverlayServiceManager";
    /**
     * Set in onServiceConnected and cleared in onServiceDisconnected, so it may become null on any
     * thread at any time; several methods copy it into a local variable before the null check.
     */
    IVROverlayServiceManager mServiceManager;


    /**
     * Alias for this, used by the inner classes and anonymous callbacks to reach the outer
     * service's methods.
     */
    VROverlayService mSingleton = this;

    /**
     * The single overlay of this service; it is null until getVROverlay succeeds, and most
     * forwarding methods return early while it is null.
     */
    VROverlay vrOverlay = null;
    BitmapUsage mBmpUsage = null;
    /**
     * Last lifecycle state of the client activity as reported by the server; it is rewritten by
     * the resume, pause and destroy handlers, by notifyVRActivityStatus and by onPreDrawError.
     */
    VRActivityStatus vrActivityStatus = VRActivityStatus.ON_UNKNOWN;

    /**
     * Runtime class name of the concrete subclass, used as the registration key in
     * registerEventCallback, so each subclass registers under its own name.
     */
    String mServiceName = this.getClass().getName();

    private VROverlayServiceManagerConnection mConnection = null;


    /**
     * Posts work to the main thread; every callback that touches views or the overlay goes through
     * it.
     */
    CustomizeHandler mMainThreadHandler = new CustomizeHandler();

    int overlayLeft = -1;
    int overlayBottom = -1;

    /**
     * Read once in onCreate to choose between a single-thread executor and a fixed pool; changing
     * it later does not resize an executor that already exists.
     */
    private int mThreadCount = 1;
    private int mThreadCount_Limit = 5;
    ExecutorService mExecutor = null;
    /**
     * Used both as the number of 1 ms polling rounds and as a sleep length in milliseconds, so the
     * default of 15 bounds each wait at roughly 15 ms.
     */
    private static final int DefaultWaitTime = 15;
    private static final int MaxWaitTime = 120;
    /**
     * The client activity counts as busy once its queued task count reaches this value, for
     * example 32 or more.
     */
    private static final int VRActivityMaxTaskCount = 32;
    private int mWaitTime = DefaultWaitTime;

    /**
     * Starts true so that callbacks arriving before onCreate are ignored; onCreate clears it and
     * onDestroy sets it again.
     */
    boolean mServiceDestroyed = true;

    /**
     * Interaction and gaze-trigger modes default to 1; getClientInfo and the change callbacks
     * overwrite them.
     */
    protected int mInteractionMode = 1;

    protected int mGazeTriggerType = 1;


    /**
     * Version reported by the client; 0 until getClientInfo reads it and reset to 0 on pause,
     * which routes button events through the older path until the next resume.
     */
    private int mClientVersion = 0;

    /**
     * Root of the views to be rendered; it is attached to the WindowManager but kept invisible,
     * and its layout changes are reported to the overlay.
     */
    protected ViewGroup mOverlayViewRoot = null;

    private int mAddViewCount = 0;

    /**
     * Surfaces supplied by the client for direct drawing; null means frames are sent as bitmaps
     * instead.
     */
    Surface[] mOverlaySurface;

    /**
     * Index of the surface drawn next; it starts at 1 and alternates between 0 and 1 after each
     * successful post.
     */
    int mSurfaceIndex = 1;

    /**
     * Clients whose version is at or above this threshold receive int-based button events; older
     * clients receive the converted enum-based ones.
     */
    private int mNewButtonEventVersion = 2099004;

    private int mTargetSdkVersion = 0;

    /**
     * Holds -99 until the server reports a tracking mode through getServerInfo or
     * onTrackingModeChanged.
     */
    private int mTrackingMode = -99;


    /**
     * Reacts to the death of the server's binder by running the destroy hook and stopping this
     * service, so the overlay does not outlive its server.
     */
    class ServiceManagerOnBinderDiedListener implements ServiceRebindableConnection.OnBinderDiedListener {

        public void binderDied() {
            Log.d(TAG, "VROverlayServiceManager binderDied() mServiceName = " + mServiceName);
            // After onDestroy the service is already going away, so neither the hook nor stopSelf
            // runs again.
            if (isDestroyed()) {
                return;
            }

            Log.d(TAG, "VROverlayServiceManager binderDied() stopSelf");
            mSingleton.onVROverlayDestroy();
            mSingleton.stopSelf();
        }
    }

    private ServiceManagerOnBinderDiedListener mServiceManagerOnBinderDiedListener = new ServiceManagerOnBinderDiedListener();

    private Handler mFadeOutHandler;

    /**
     * Binds to the manager service and keeps mServiceManager in step with the connection state;
     * rebinding and death reporting come from ServiceRebindableConnection.
     */
    class VROverlayServiceManagerConnection extends ServiceRebindableConnection {

        public VROverlayServiceManagerConnection() {
            super("VROverlayServiceManagerConnection");
        }

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The callback is registered before anything else, so server events can reach this
            // service from then on.
            mServiceManager = IVROverlayServiceManager.Stub.asInterface(service);
            try {
                Log.d(TAG, "onServiceConnected() mServiceName = " + mServiceName);
                mServiceManager.registerEventCallback(mServiceName, mOverlayEventCallback);
                // The pre-resume hook runs before the current status is replayed, so subclasses
                // can prepare before a resume arrives. An exception in any of these steps is only
                // logged and mServiceManager stays set.
                onVROverlayPreResume();
                notifyVRActivityStatus();
            } catch (Exception e) {
                Log.d(TAG, "onServiceConnected() e = " + e);
            }
            Log.d(TAG, "onServiceConnected() connected mServiceManager = " + mServiceManager);
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Later calls that need the manager see null and fall back to their failure results.
            mServiceManager = null;
            Log.d(TAG, "onServiceDisconnected() disconnected mServiceManager = " + mServiceManager);
        }


        @Override
        protected Intent getBindServiceIntent() {
            // An explicit component intent, so the bind targets only the named server class.
            return new Intent().setClassName(SERVICE_PACKAGE_NAME, SERVICE_CLASS_NAME);
        }

        @Override
        protected Context getContext() {
            return VROverlayService.this;
        }

    }

    /**
     * Constructor
     */
    protected VROverlayService() {
        super();
        // mServiceName is already set here because field initializers run before the constructor
        // body.
        Log.i(TAG, "(VROverlayService) mServiceName = " + mServiceName);
    }

    /**
     * Queries the server for the activity state and replays the matching lifecycle handler
     * directly, so a service connecting late catches up. A RemoteException yields ON_UNKNOWN and
     * calls no handler. Callers must have set mServiceManager first.
     */
    private void notifyVRActivityStatus() {
        try {
            vrActivityStatus = mServiceManager.getVRActivityStatus();
        } catch (RemoteException e) {
            vrActivityStatus = VRActivityStatus.ON_UNKNOWN;
        }
        Log.d(TAG, "notifyVRActivityStatus() vrActivityStatus = " + vrActivityStatus);
        if (vrActivityStatus == VRActivityStatus.ON_RESUME) {
            Log.d(TAG, "notifyVRActivityStatus() onVROverlayResume()");
            _onVROverlayResume();
            Log.d(TAG, "notifyVRActivityStatus() onVROverlayResume() End");
        } else if (vrActivityStatus == VRActivityStatus.ON_PAUSE) {
            onVROverlayPause();
        } else if (vrActivityStatus == VRActivityStatus.ON_DESTROYED) {
            onVROverlayDestroy();
        }
    }

    /**
     * Serializes the resume, pause and destroy handlers posted from the binder callbacks.
     */
    private Object mLock = new Object();

    /**
     * Binder callback from the server, invoked on binder threads. Lifecycle methods post
     * asynchronously and recheck isDestroyed inside the runnable, because the service may be
     * destroyed between posting and running. Input methods check isDestroyed first and then block
     * until the main thread has handled the event.
     */
    IVROverlayEventCallback mOverlayEventCallback = new IVROverlayEventCallback.Stub() {

        @Override
        public void onVROverlayResume() throws RemoteException {
            Log.d(TAG, "onVROverlayResume()");
            runOnUiThreadAsync(new Runnable() {
                @Override
                public void run() {
                    if (isDestroyed()) {
                        return;
                    }
                    // Lifecycle handlers run one at a time under mLock, so a pause cannot
                    // interleave with a resume that is still in progress.
                    synchronized (mLock) {
                        mSingleton._onVROverlayResume();
                    }
                }
            });
        }

        @Override
        public void onVROverlayPause() throws RemoteException {
            Log.d(TAG, "onVROverlayPause()");
            runOnUiThreadAsync(new Runnable() {
                @Override
                public void run() {
                    if (isDestroyed()) {
                        return;
                    }
                    synchronized (mLock) {
                        mSingleton.onVROverlayPause();
                    }
                }
            });
        }

        @Override
        public void onVROverlayDestroy() throws RemoteException {
            Log.d(TAG, "onVROverlayDestroy()");
            runOnUiThreadAsync(new Runnable() {
                @Override
                public void run() {
                    if (isDestroyed()) {
                        return;
                    }
                    synchronized (mLock) {
                        mSingleton.onVROverlayDestroy();
                    }
                }
            });
        }

        @Override
        @Deprecated
        public boolean isDashboardTab() throws RemoteException {
            // Always answers false.
            return false;
        }

        @Override
        public void onVRActivityChanged() throws RemoteException {
            Log.d(TAG, "onVRActivityChanged()");
            runOnUiThreadAsync(new Runnable() {
                @Override
                public void run() {
                    if (isDestroyed()) {
                        return;
                    }
                    mSingleton.onVRActivityChanged();
                }
            });
        }

        @Override
        @Deprecated
        public void onButtonEvent(final VREventType type, final VRInputId inputId) throws RemoteException {
            if (isDestroyed()) {
                return;
            }
            // Runs synchronously so the binder thread returns only after the subclass has handled
            // the event.
            runOnUiThreadSync(new Runnable() {
                @Override
                public void run() {
                    mSingleton.onButton(type, inputId);
                }
            });
        }

        @Override
        @Deprecated
        public void onButtonDeviceEvent(final VREventType type, final VRInputId inputId, final int deviceIndex) throws RemoteException {
            Log.d(TAG, "onButtonDeviceEvent type = "+type+" inputId = "+inputId+" deviceIndex = "+deviceIndex);

            if (isDestroyed()) {
                return;
            }
            runOnUiThreadSync(new Runnable() {
                @Override
                public void run() {
                    //concern for backward compatibility
                    mSingleton.onButton(type, inputId, deviceIndex);

                    // For clients older than mNewButtonEventVersion, the event type is also
                    // converted with VRTypes.getNewEventType and passed to the int-based overload,
                    // which subclasses may override.
                    if (mClientVersion < mNewButtonEventVersion) {
                        int newType = VRTypes.getNewEventType(type.getValue());
                        mSingleton.onButton(newType, inputId.getValue(), deviceIndex);
                    }
                }
            });
        }

        @Override
        public void onReceiveEvent(final int type, final int inputId, final int deviceIndex) throws RemoteException{
            Log.d(TAG, "onReceiveEvent type = "+type+" inputId = "+inputId+" deviceIndex = "+deviceIndex);
            if (isDestroyed()) {
                return;
            }
            // The int-based overload drops the event when the client version is below the
            // threshold, so only newer clients are served by this path.
            runOnUiThreadSync(new Runnable() {
                @Override
                public void run() {
                    mSingleton.onButton(type, inputId, deviceIndex);
                }
            });
        }

        @Override
        public void onRayEvent(final int id, final float x, final float y, final int deviceIndex) throws RemoteException {
            if (isDestroyed()) {
                return;
            }
            runOnUiThreadSync(new Runnable() {
                @Override
                public void run() {
                    mSingleton.onRayEvent(id, x, y, deviceIndex);
                }
            });
        }

        @Override
        public void onInteractionModeChange(final int mode) throws RemoteException {
            Log.d(TAG, "onInteractionModeChange");

            if (isDestroyed()) {
                return;
            }
            runOnUiThreadSync(new Runnable() {
                @Override
                public void run() {
                    mSingleton.onInteractionModeChange(mode);
                }
            });
        }

        @Override
        public void onGazeTriggerChange(final int mode) throws RemoteException {
            if (isDestroyed()) {
                return;
            }
            runOnUiThreadSync(new Runnable() {
                @Override
                public void run() {
                    mSingleton.onGazeTriggerChange(mode);
                }
            });
        }

        @Override
        public void onOverlayShow(int overlayId) throws RemoteException {
            if (isDestroyed()) {
                return;
            }
            Log.d(TAG, "VROverlayService::onOverlayShow(int overlayId) overlayId=" + overlayId);
        }

        @Override
        public void onOverlayDismiss(int overlayId) throws RemoteException {
            if (isDestroyed()) {
                return;
            }
            Log.d(TAG, "VROverlayService::onOverlayDismiss(int overlayId) overlayId=" + overlayId);
        }

        @Override
        public void onTrigger(final int id) throws RemoteException {
            if (isDestroyed()) {
                return;
            }
            // Runs on the binder thread without posting to the main thread.
            mSingleton.onTrigger(id);
        }

        @Override
        public void onDisable(final int id) throws RemoteException {
            if (isDestroyed()) {
                return;
            }
            mSingleton.onDisable(id);
        }

        @Override
        public int getVROverlayId() throws RemoteException {
            // Answers -1 when no overlay has been generated yet.
            VROverlay overlay = getVROverlay();
            if (overlay != null) {
                return overlay.getOverlayId();
            }
            return -1;
        }

        @Override
        public void onDefaultTriggerIdChanged(VRInputId id) throws RemoteException {
            Log.d(TAG, "onDefaultTriggerIdChanged inputId = "+id);
            if (isDestroyed()) {
                return;
            }

            // Reads vrOverlay on the binder thread; an exception from the overlay is only logged.
            if(vrOverlay == null)
                return;
            try {
                vrOverlay.onDefaultTriggerIdChanged(id);
            } catch (Exception e) {
                Log.d(TAG, "onDefaultTriggerIdChanged e = " + e);
            }
        }

        @Override
        public void notifyServerShow() throws RuntimeException {
            Log.d(TAG, "notifyServerShow() " + mServiceName);
            // Called directly on the binder thread, so subclass hooks must not touch views without
            // posting.
            mSingleton.onServerShow();
        }

        @Override
        public void notifyServerHide() throws RuntimeException {
            Log.d(TAG, "notifyServerHide() " + mServiceName);
            mSingleton.onServerHide();
        }

        @Override
        public void onTrackingModeChanged(int mode) throws RuntimeException {
            Log.d(TAG, "onTrackingModeChanged() mServiceName = " + mServiceName + " mode = " + mode);
            // The value is stored before the hook runs, so getTrackingMode already returns the new
            // mode inside onTrackingModeChanged.
            mTrackingMode = mode;
            mSingleton.onTrackingModeChanged(mode);
        }


    };

    /**
     * Reports content size changes of the root to the overlay. The size measured with unspecified
     * constraints is compared with the previous layout bounds. For example, old bounds of 0x0 and
     * a measured 400x300 call vrOverlay.onLayoutChange(400, 300).
     */
    private View.OnLayoutChangeListener mOnLayoutChangeListener = new View.OnLayoutChangeListener() {
        @Override
        public void onLayoutChange(View v, int left, int top, int right, int bottom,
                                   int oldLeft, int oldTop, int oldRight, int oldBottom) {

            final int oldWidth = oldRight - oldLeft;
            final int oldHeight = oldBottom - oldTop;


            // Measuring with UNSPECIFIED specs gives the content's natural size, not the size of
            // the hidden window.
            v.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
                    , View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));

            final int width = v.getMeasuredWidth();
            final int height = v.getMeasuredHeight();

            if (width != oldWidth || height != oldHeight) {
                // A zero width or height, or a missing overlay, is only logged and not forwarded.
                if (vrOverlay != null && v.getMeasuredWidth() != 0 && v.getMeasuredHeight() != 0) {
                    vrOverlay.onLayoutChange(v.getMeasuredWidth(), v.getMeasuredHeight());
                } else {
                    Log.w(TAG, "onLayoutChange() something wrong!, vrOverlay = " + vrOverlay + ", width = " + v.getMeasuredWidth() + " height = " + v.getMeasuredHeight());
                }
            }

        }
    };

    @Override
    public void onCreate() {
        super.onCreate();


        // Kept for drawViewOnCanvas, which takes a reflection step only for target SDK levels
        // below 28.
        mTargetSdkVersion = this.getApplicationContext().getApplicationInfo().targetSdkVersion;
        // Cleared before any callback can be registered, so the isDestroyed checks let events
        // through from here on.
        mServiceDestroyed = false;
        Log.d(TAG, "onCreate() mServiceName = " + mServiceName + " VR_VERSION = " + "3.1.1");

        mOverlayViewRoot = new FrameLayout(VROverlayService.this);
        mOverlayViewRoot.addOnLayoutChangeListener(mOnLayoutChangeListener);

        // If adding the window fails, the thread sleeps 4000 ms and tries once more; a second
        // failure is only logged and creation continues without the window.
        boolean addDone = addWindowManagerView();
        if (!addDone) {
            Log.d(TAG, "onCreate() addWindowManagerView failed, wait 4 seconds then add again.");
            try {
                Thread.sleep(4000);
            }
            catch (Exception e){
                Log.d(TAG, "onCreate() e = " + e);
            }
            addDone = addWindowManagerView();
            if (!addDone) {
                Log.e(TAG, "onCreate() workaround failed!");
            }
        }


        // Binding is asynchronous; mServiceManager stays null until onServiceConnected runs.
        connectOverlayServiceManager();

        float bmpRate = 0.15f;
        // The rate 0.15 is passed as is to BitmapUsage, which creates and recycles every bitmap
        // sent by this service.
        mBmpUsage = new BitmapUsage(bmpRate);

        // A count of 1 gives a single-thread executor, so queued bitmap sends run in submission
        // order.
        if (mThreadCount == 1) {
            mExecutor = Executors.newSingleThreadExecutor();
        } else {
            mExecutor = Executors.newFixedThreadPool(mThreadCount);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        Log.d(TAG, "onBind()");
        // Returns null, so clients cannot bind to this service; it only acts as a client of the
        // server.
        return null;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // All clients have unbound with unbindService()
        Log.d(TAG, "onUnbind()");
        return super.onUnbind(intent);
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "onDestroy() mServiceName = " + mServiceName);
        super.onDestroy();

        // Teardown order matters: the window is removed and mServiceDestroyed is set before
        // unbinding, so callbacks still in flight become no-ops.
        mOverlayViewRoot.removeOnLayoutChangeListener(mOnLayoutChangeListener);
        removeWindowManagerView();
        mServiceDestroyed = true;
        // shutdown lets tasks already submitted finish but accepts no new ones.
        mExecutor.shutdown();
        if (mConnection != null) {
            mConnection.unbindService();
            mConnection = null;
        }

        // The overlay is destroyed and deleted last and then dropped, so getVROverlay() returns
        // null afterwards.
        if (vrOverlay != null) {
            vrOverlay.onDestroy();
            vrOverlay.delOverlay();
            vrOverlay = null;
        }
    }


    /**
     * call back from VR server.
     */
    protected void onVROverlayPreResume() {
        Log.d(TAG, "onVROverlayPreResume() mServiceName = " + mServiceName);
    }

    /**
     * call back from VR server. VRActivity is onResume.
     */
    private void _onVROverlayResume() {
        // Refreshes client and server info, reclaims unused bitmaps, resumes the overlay, drops
        // errors queued by earlier async sends, records ON_RESUME and only then calls the subclass
        // hook.
        Log.d(TAG, "onVROverlayResume() mServiceName = " + mServiceName);

        getClientInfo();
        getServerInfo();
        forceGCBitmaps();
        if (vrOverlay != null) {
            vrOverlay.onVROverlayResume();
        }
        mErrorVRActQueue.clear();
        vrActivityStatus = VRActivityStatus.ON_RESUME;
        onVROverlayResume();
    }

    /**
     * Empty hook for subclasses; it runs after the resume state has been updated.
     */
    protected void onVROverlayResume() {
    }

    /**
     * call back from VR server. VRActivity is onPause.
     */
    protected void onVROverlayPause() {
        Log.d(TAG, "onVROverlayPause() mServiceName = " + mServiceName);
        // Dropping the surfaces makes sendViewBitmap fall back to bitmaps until getVROverlay
        // fetches new ones.
        mOverlaySurface = null;

        if (vrOverlay != null) {
            vrOverlay.onVROverlayPause();
        }
        // Resetting the version routes button events through the older path until getClientInfo
        // runs on the next resume.
        mClientVersion = 0;
        vrActivityStatus = VRActivityStatus.ON_PAUSE;
    }

    /**
     * call back from VR server. VRActivity is onDestroy.
     */
    protected void onVROverlayDestroy() {
        Log.d(TAG, "onVROverlayDestroy() mServiceName = " + mServiceName);
        if (vrOverlay != null) {
            vrOverlay.onVROverlayDestroy();
        }
        // The status is set after the overlay has been notified.
        vrActivityStatus = VRActivityStatus.ON_DESTROYED;
    }

    /**
     * call back from VR server.  Reserved API.
     */
    private void onVRActivityChanged() {
        Log.d(TAG, "onVRActivityChanged()");
    }

    /**
     * @param type
     * @param inputId
     */
    @Deprecated
    protected void onButton(VREventType type, VRInputId inputId) {
        // Legacy path with no device index; the enum values are passed to the overlay unchanged.
        if (vrOverlay == null)
            return;
        try {
            vrOverlay.onButtonEvent(type, inputId);
        } catch (Exception e) {
            Log.d(TAG, "onButtonEvent e = " + e);
        }
    }

    //concern for backward compatibility
    @Deprecated
    protected void onButton(VREventType type, VRInputId inputId, final int deviceIndex){

        // Newer clients are handled by the int-based overload, so this one returns to avoid
        // delivering the event twice.
        if(mClientVersion >= mNewButtonEventVersion){
            Log.d(TAG, "onButton() Newer than "+mNewButtonEventVersion+", go newer method");
            return;
        }

        if(vrOverlay == null)
            return;




        // Converts the enum value to the numeric event type used by the int-based overlay API.
        int newType = VRTypes.getNewEventType(type.getValue());

        try {
            vrOverlay.onButtonEvent(newType, inputId.getValue(), deviceIndex);

        } catch (Exception e) {
            Log.d(TAG, "onButtonEvent e = "+e);
        }
    }
    /**
     * call back from VR server.
     *
     * @param type
     * @param inputId
     */
    protected void onButton(int type, int inputId, final int deviceIndex){
        // Mirrors the check in the enum overload, so each event reaches the overlay through only
        // one of the two paths.
        if(mClientVersion < mNewButtonEventVersion){
            Log.d(TAG, "onButton() Older than "+mNewButtonEventVersion+", go older method");
            return;
        }

        if(vrOverlay == null)
            return;
        try {
            vrOverlay.onButtonEvent(type, inputId, deviceIndex);
        } catch (Exception e) {
            Log.d(TAG, "onButtonEvent e = "+e);
        }
    }

    /**
     * call back from VR server.
     *
     * @param id
     * @param x
     * @param y
     */
    protected void onRayEvent(int id, float x, float y, int deviceIndex) {
        if (vrOverlay == null)
            return;
        try {
            vrOverlay.onRayEvent(id, x, y, deviceIndex);
        } catch (Exception e) {
            Log.d(TAG, "onRayEvent e = " + e);
        }
    }

    /**
     * call back from VR server.
     *
     * @param mode
     */
    protected void onInteractionModeChange(int mode) {
        Log.d(TAG, "onInteractionModeChange(), mode = " + mode);
        // Only stored here; subclasses that override this method must call super to keep
        // mInteractionMode current.
        mInteractionMode = mode;

    }

    /**
     * call back from VR server.
     *
     * @param mode
     */
    protected void onGazeTriggerChange(int mode) {
        Log.d(TAG, "onGazeTriggerChange(), mode = " + mode);
        mGazeTriggerType = mode;
    }

    /**
     * call back from VR server.  Reserved API.
     *
     * @param id
     */
    private void onTrigger(int id) {
    }

    /**
     * call back from VR server.  Reserved API.
     *
     * @param id
     */
    private void onDisable(int id) {
    }

    /**
     * call back from VR server.
     */
    protected void onServerShow() {
        Log.d(TAG, "onServerShow()");
    }

    /**
     * call back from VR server.
     */
    protected void onServerHide() {
        Log.d(TAG, "onServerHide()");
    }

    /**
     * call back from VR server.  get the latest trackingMode
     */
    protected void onTrackingModeChanged(int mode) {
    }

    /**
     * call back from VR server.
     */
    protected void onPreDrawError(VROverlayError error) {

        Log.d(TAG, "onPreDrawError() mServiceName = " + mServiceName + ",  onPreDrawError() error =" + error);
        // Resets the status to ON_UNKNOWN and asks the server again; if the manager is missing or
        // the call fails, the status stays ON_UNKNOWN.
        vrActivityStatus = VRActivityStatus.ON_UNKNOWN;
        if (mServiceManager != null) {
            try {
                vrActivityStatus = mServiceManager.getVRActivityStatus();
            } catch (Exception e) {
                Log.d(TAG, "onPreDrawError() e = " + e);
            }
        }
        Log.d(TAG, "onPreDrawError() mServiceName = " + mServiceName + ", vrActivityStatus =" + vrActivityStatus);
    }

    private void getClientInfo() {
        // Returns early when either the callback or the manager is missing, so the modes and
        // version keep their previous values in that case.
        IVROverlayActivityCallback callback = getActivityCallback(mServiceManager);
        if (callback == null) {
            return;
        }

        if (mServiceManager == null)
            return;

        // Defaults are set first, so a failure part way through leaves 1 for any mode not yet
        // read. The version, read last, keeps its old value.
        mSingleton.mInteractionMode = 1;
        mSingleton.mGazeTriggerType = 1;

        try {
            mSingleton.mInteractionMode = callback.getInteractionMode();
            mSingleton.mGazeTriggerType = callback.getGazeTriggerType();
            mSingleton.mClientVersion = mServiceManager.getClientVersion();
            Log.i(TAG, "getClientInfo() mServiceName = " + mServiceName + " mClientVersion = " + mSingleton.mClientVersion + " mInteractionMode = " + mSingleton.mInteractionMode + " mSingleton.mGazeTriggerType = " + mSingleton.mGazeTriggerType);
        } catch (Exception e) {
            Log.d(TAG, "getClientInfo, e = " + e);
        }

    }

    private void getServerInfo() {
        if (mServiceManager == null)
            return;
        try {
            // On failure the previous tracking mode is kept and only logged.
            mTrackingMode = mServiceManager.getTrackingMode();
        } catch (Exception e) {
            Log.d(TAG, "getServerInfo() e = " + e);
        }
        Log.d(TAG, "getServerInfo() mTrackingMode = " + mTrackingMode);
    }

    /**
     * Utility help to get the overlayViewRoot owned by VROverlayService
     * @return
     */
    ViewGroup getOverlayViewRoot() {
        return mOverlayViewRoot;
    }

    /**
     * Utility help to tell trackingMode
     * @return trackingMode
     */
    protected int getTrackingMode() {
        return mTrackingMode;
    }

    /**
     * Generate one VROverlay.
     * <p>
     * An existing overlay is deleted and generated again; it is replaced if the overlay type changes.
     *
     * @return One new VROverlay, or null if params are invalid
     */
    protected VROverlay getVROverlay(VROverlayParams params) {
        Log.d(TAG, "getVROverlay() mServiceName =  " + mServiceName);
        // Returns null for missing params or a missing overlay type, without touching the existing
        // overlay.
        if (params == null || params.getVROverlayType() == null) {
            return null;
        }


        // A new overlay is built by VROverlayFactory on the first call or when the type changes;
        // an overlay of the same type is reused.
        if (vrOverlay == null) {
            Log.d(TAG, "getVROverlay() new type");
            vrOverlay = VROverlayFactory.getOverlay(params, mServiceManager, this);
        }else if (vrOverlay.getParams().getVROverlayType().getType() != params.getVROverlayType().getType()) {
            Log.d(TAG, "getVROverlay() type changed");
            vrOverlay.delOverlay();
            vrOverlay = VROverlayFactory.getOverlay(params, mServiceManager, this);
        }

        // Every call deletes and regenerates the overlay, so the overlay id can change; callers
        // should read the id after this returns.
        if (vrOverlay != null) {
            vrOverlay.delOverlay();
            vrOverlay.genOverlay();
            Log.d(TAG, "getVROverlay() genOverlay =  " + vrOverlay.getOverlayId());

            IVROverlayActivityCallback callback = getActivityCallback(mServiceManager);


            if (callback != null) {
                try {
                    mOverlaySurface = callback.getOverlaySurface(vrOverlay.getOverlayId());
                    // An empty array counts as no surfaces, so sendViewBitmap takes the bitmap
                    // path instead of indexing an empty array.
                    if(mOverlaySurface != null && mOverlaySurface.length == 0){
                        mOverlaySurface = null;
                    }
                    if (mOverlaySurface != null) {
                        Log.d(TAG, "getVROverlay() Using EGLImage, mOverlaySurface.length = " + mOverlaySurface.length);
                    } else {
                        Log.d(TAG, "getVROverlay() Using Bitmap");
                    }
                } catch (Exception e) {
                    mOverlaySurface = null;
                    Log.d(TAG, "getVROverlay() e = " + e + " Using Bitmap");
                }
            }
        }
        Log.d(TAG, "getVROverlay() vrOverlay =  " + vrOverlay);

        return vrOverlay;
    }

    /**
     * Retrieve the overlay
     * @return
     */
    protected VROverlay getVROverlay() {
        return vrOverlay;
    }


    /**
     * trigger recenter
     * @return
     */
    protected VROverlayError triggerRecenter() {
        // Answers RequestFailed when there is no client callback or the remote call throws.
        VROverlayError result = VROverlayError.RequestFailed;


        IVROverlayActivityCallback callback = getActivityCallback(mServiceManager);
        if (callback == null) {
            return result;
        }

        try {
            result = callback.triggerRecenter();
        } catch (Exception e) {
            Log.d(TAG, "triggerRecenter() e = " + e);
        }

        return result;
    }

    /**
     * Ask VR client to set Show Shadow
     * @return
     */
    protected VROverlayError setShowShadow(boolean showShadow) {
        Log.d(TAG, "setShowShadow");
        VROverlayError result = VROverlayError.RequestFailed;
        // Needs a generated overlay because the request is sent for vrOverlay.overlayId.
        if (vrOverlay == null) {
            return result;
        }


        IVROverlayActivityCallback callback = getActivityCallback(mServiceManager);
        if (callback == null) {
            return result;
        }

        try {
            result = callback.setShowShadow(vrOverlay.overlayId, showShadow);
        } catch (Exception e) {
            Log.d(TAG, "setShowShadow() e = " + e);
        }

        return result;
    }

    /**
     * Post Runnable on UI Thread but not wait the result.
     *
     * @param runnable
     */
    protected void runOnUiThreadAsync(Runnable runnable) {
        // Hands the runnable to mMainThreadHandler without waiting.
        mMainThreadHandler.runOnThreadAsync(runnable);
    }

    /**
     * Post Runnable on UI Thread but not wait the result. Delay monotonic delay milliseconds
     *
     * @param runnable
     * @param monotonicDelayMillis
     */
    protected void runOnUiThreadAsync(Runnable runnable, long monotonicDelayMillis) {
        Log.d(TAG, "runOnUiThreadAsync() runnable = " + runnable + " delayMillis = " + monotonicDelayMillis);
        mMainThreadHandler.runOnThreadAsync(runnable, monotonicDelayMillis);
    }

    /**
     * Post Runnable on UI Thread and wait the result.
     *
     * @param runnable
     */
    protected void runOnUiThreadSync(Runnable runnable) {
        // Hands the runnable to mMainThreadHandler and blocks the caller until it has run.
        mMainThreadHandler.runOnThreadSync(runnable);
    }

    /**
     * Force garbage collection to release unused bitmaps
     */
    void forceGCBitmaps() {
        // The second gc reclaims objects that became unreachable only after their finalizers ran
        // in runFinalization.
        System.gc();
        System.runFinalization();
        System.gc();
    }

    /**
     * draw view on overlay
     * It has to be put on the UI Thread
     *
     * @return
     */
    private VROverlayError drawViewOnCanvas(View myview, Canvas canvas) {
        if (myview == null || canvas == null)
            return VROverlayError.InvalidView;

        // For apps targeting SDK levels below 28, reflection sets the hidden mIgnoreDirtyState
        // flag on the view's attach info; any reflection failure is only logged and drawing
        // continues.
        if(mTargetSdkVersion < 28) {
            try {
                Field field = View.class.getDeclaredField("mAttachInfo");
                field.setAccessible(true);
                Object obj = field.get(myview);
                if (obj != null) {
                    Field field_dirty = obj.getClass().getDeclaredField("mIgnoreDirtyState");
                    field_dirty.setAccessible(true);
                    field_dirty.setBoolean(obj, true);
                }
            } catch (Exception e) {
                Log.d(TAG, "drawViewOnCanvas() e = " + e);
            }
        }

        // The root is added to the window as GONE, so it is made visible here to be drawn.
        if (myview.getVisibility() != View.VISIBLE) {
            myview.setVisibility(View.VISIBLE);
        }

        // Lays the view out at its last measured size; callers measure it first, as
        // drawViewOnSurface and getViewBitmap do.
        myview.layout(0, 0, myview.getMeasuredWidth(), myview.getMeasuredHeight());
        myview.draw(canvas);
        return VROverlayError.None;
    }

    private VROverlayError drawViewOnSurface(View myview) {
        // Needs surfaces from getVROverlay; after a pause, mOverlaySurface is null and this
        // returns InvalidView.
        if (myview == null || mOverlaySurface == null) {
            return VROverlayError.InvalidView;
        }

        // Same unspecified measure as the layout listener, so the drawn size matches the size
        // reported to the overlay.
        myview.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
                , View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));

        final int width = myview.getMeasuredWidth();
        final int height = myview.getMeasuredHeight();


        if (width <= 0 || height <= 0) {
            return VROverlayError.InvalidView;
        }


        Canvas canvas = null;
        try {
            // Locks the whole surface at mSurfaceIndex; a failure to lock is reported as
            // InvalidView.
            canvas = mOverlaySurface[mSurfaceIndex].lockCanvas(null);
        } catch (Exception e) {
            Log.w(TAG, "drawViewOnSurface() lockCanvas e = " + e);
            return VROverlayError.InvalidView;
        }


        // Clears the previous frame to full transparency, because the surface keeps old content.
        canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);

        VROverlayError error = drawViewOnCanvas(myview, canvas);
        if (error != VROverlayError.None) {
            return error;
        }

        try {
            // The index is flipped only after a successful post, so a failed frame is retried on
            // the same surface.
            mOverlaySurface[mSurfaceIndex].unlockCanvasAndPost(canvas);
        } catch (Exception e) {
            Log.w(TAG, "drawViewOnSurface() unlockCanvasAndPost e = " + e);
            return VROverlayError.InvalidView;
        }

        // alternate between the two overlay surfaces
        mSurfaceIndex = (mSurfaceIndex == 0) ? 1 : 0;
        return error;
    }

    /**
     * Transfer the view as Bitmap
     * It has to be put on the UI Thread
     * @param view
     * @return the Bitmap. Bitmap could be 'null' if some errors occur.
     */
    Bitmap getViewBitmap(View view) {
        // Returns null for a zero-sized view; both the bitmap and surface paths treat this as
        // InvalidView.
        view.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
                , View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        if (view.getMeasuredWidth() <= 0 || view.getMeasuredHeight() <= 0) {
            //there are layout problems
            return null;
        }

        Bitmap bitmap = null;
        try {
            // An OutOfMemoryError is caught, triggers forceGCBitmaps and yields null instead of
            // crashing the main thread.
            bitmap = createBitmap(view.getMeasuredWidth(), view.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
        } catch (OutOfMemoryError e) {
            Log.d(TAG, "getViewBitmap() createBitmap() e =  " + e);
            forceGCBitmaps();
            return null;
        }

        Canvas canvas = new Canvas(bitmap);
        VROverlayError error = drawViewOnCanvas(view, canvas);
        if (error != VROverlayError.None) {
            // A bitmap that could not be drawn is recycled right away rather than returned.
            bitmap.recycle();
            bitmap = null;
        }
        return bitmap;
    }

    /**
     * Retrieve current activity callback of VR client app
     */
    IVROverlayActivityCallback getActivityCallback(IVROverlayServiceManager serviceManager) {
        // Returns null when the manager is missing or the remote call fails; callers turn that
        // into their own failure results.
        IVROverlayActivityCallback callback = null;
        if (serviceManager == null) {
            Log.d(TAG, "getActivityCallback() serviceManager = null.");
            return callback;
        }

        try {
            callback = serviceManager.getActivityCallback();
        } catch (Exception e) {
            Log.d(TAG, "getActivityCallback() e = " + e);
        }
        return callback;
    }

    /**
     * Notify serviceManager when VR client activity is died.
     *
     * @param re the RemoteException
     */
    void notifyVRActivityDied(Exception re) {

        // Maps the exception first, so only a DeadObjectException leads to a report.
        VROverlayError error = handleRemoteException(re);
        notifyVRActivityDied(error);
    }

    /**
     * Notify serviceManager when VR client activity is died.
     *
     * @param error the errors when invoking methods of VR client activity
     */
    void notifyVRActivityDied(VROverlayError error) {
        IVROverlayServiceManager serviceManager = mServiceManager;
        if (serviceManager == null) {
            Log.d(TAG, "notifyVRActivityDied() serviceManager is null.");
            return;
        }
        // Only a dead binder is reported to the server; other errors are dropped here.
        if (error != VROverlayError.DeadObjectException) {
            return;
        }

        try {
            serviceManager.notifyActivityCallbackDied();
        } catch (RemoteException re) {
            Log.d(TAG, "notifyVRActivityDied() e = " + re);
        }
    }

    /**
     * Handle the RemoteException.
     * @param re
     * @return invalid exceptions if some errors occur.
     */
    VROverlayError handleRemoteException(Exception re) {
        VROverlayError error = null;
        // Any exception that is not a DeadObjectException, including local ones, maps to
        // RemoteException.
        if (re instanceof DeadObjectException) {
            error = VROverlayError.DeadObjectException;
        } else {
            error = VROverlayError.RemoteException;
        }
        return error;
    }

    /**
     * Check if VR app is on low memory
     *
     * @param callback
     * @return invalid exceptions if some errors occur.
     */
    VROverlayError checkLowMemory(IVROverlayActivityCallback callback) {
        // Polls isLowMemory up to mWaitTime times with 1 ms sleeps. With the default of 15 and a
        // client that stays low on memory, this gives 15 polls and then OnLowMemory. A remote
        // failure returns the mapped error at once.
        VROverlayError error = VROverlayError.None;
        boolean bLowMemory = true;
        for (int i = 0; i < mWaitTime; i++) {
            bLowMemory = true;
            try {
                bLowMemory = callback.isLowMemory();
            } catch (Exception e) {
                Log.d(TAG, "IVROverlayActivityCallback isLowMemory() e = " + e);
                error = handleRemoteException(e);
                notifyVRActivityDied(error);
                return error;
            }

            if (!bLowMemory) {
                break;
            }

            try {
                Thread.currentThread();
                Thread.sleep(1);
            } catch (InterruptedException e) {
                Log.d(TAG, "IVROverlayActivityCallback checkLowMemory() e = " + e);
            }
        }
        // bLowMemory keeps the last polled answer, so the result is None only if some poll
        // returned false.
        error = (bLowMemory == true) ? VROverlayError.OnLowMemory : VROverlayError.None;
        return error;
    }


    /**
     * wait if VR client is not at the state of 'OnResumed()'.
     *
     * @param callback maximum waiting time is 'mWaitTime' milliseconds.
     */
    void checkAndWaitActivityResumed(IVROverlayActivityCallback callback) {
        // Sleeps once for mWaitTime ms (15 by default) if the client is not resumed, and then goes
        // on without checking again.
        boolean bActivityResumed = checkActivityResumed(callback);
        if (bActivityResumed)
            return;

        try {
            Thread.currentThread();
            Thread.sleep(mWaitTime);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * wait if Bitmap is used by VR client
     * @return
     */
    VROverlayError checkAndWaitBitmapUsage() {
        // BitmapUsage decides whether bitmaps are free for another frame and returns an error if
        // not.
        return mBmpUsage.checkAndWaitBitmapUsage();
    }

    /**
     * Chooses how sendViewBitmap delivers a bitmap: a synchronous call on the calling thread, or a
     * task on mExecutor.
     */
    enum MethodType {
        UI_Thread,
        Multi_Thread
    }

    ;

    /**
     * Reserved method. Currently, we use UI Thread to invoke the method.
     *
     * @param callback
     * @return
     */
    MethodType getMethodType(IVROverlayActivityCallback callback) {
        //in the current stage, change to UI thread.
        return MethodType.UI_Thread;
    }

    /**
     * If VR client activity is died or destroyed
     *
     * @param callback
     * @return invalid exceptions if some errors occur.
     */
    VROverlayError checkActivityDestroyed(IVROverlayActivityCallback callback, Queue<VROverlayError> errQueue) {
        // Reports DeadObjectException when the server says the activity died, OverlayUnavailable
        // when the activity is destroyed, and None otherwise.
        boolean bActivityDestroyed = false;
        VROverlayError error = VROverlayError.None;
        if (isCurrentVRActivityDied()) {
            error = VROverlayError.DeadObjectException;
            return error;
        }
        try {
            bActivityDestroyed = callback.isActivityDestroyed();
        } catch (Exception e) {
            Log.d(TAG, "isActivityDestroyed() e = " + e);
            error = handleRemoteException(e);
            notifyVRActivityDied(error);
            return error;
        }

        // A destroyed activity makes errors queued for it meaningless, so the queue is cleared.
        if (bActivityDestroyed) {
            errQueue.clear();
            error = VROverlayError.OverlayUnavailable;
            Log.d(TAG, "it is ActivityDestroyed.");
        }
        return error;

    }

    /**
     * Connect to overlay server  @see{com.htc.vr.core.server.VROverlayServiceManager}
     */
    private void connectOverlayServiceManager() {
        Log.d(TAG, "initService()");
        // The binder-death listener is attached before binding, so a server death at any point
        // stops this service.
        mConnection = new VROverlayServiceManagerConnection();
        mConnection.setOnBinderDiedListener(mServiceManagerOnBinderDiedListener);
        boolean bBind = mConnection.bindService();
        Log.d(TAG, "initService() bound =  " + bBind);
    }


    /**
     * Create Bitmap through BitmapUsage.
     *
     * @return Bitmap. invalid bitmap if there are some errors occur.
     */
    private Bitmap createBitmap(int width, int height, Bitmap.Config config) {
        return mBmpUsage.createBitmap(width, height, config);
    }

    /**
     * Check if VR client is at 'OnResumed' state
     *
     * @param callback
     * @return
     */
    private boolean checkActivityResumed(IVROverlayActivityCallback callback) {
        boolean bResume = false;
        // A died activity, or a failed query, counts as not resumed.
        if (!isCurrentVRActivityDied()) {
            try {
                bResume = callback.isActivityResumed();
            } catch (Exception e) {
                Log.d(TAG, "isActivityResumed() e = " + e);
                VROverlayError error = handleRemoteException(e);
                notifyVRActivityDied(error);
            }
        }
        return bResume;
    }

    /**
     * Holds errors from async bitmap sends; sendViewBitmap returns one per call, and resume or a
     * destroyed activity clears it.
     */
    private Queue<VROverlayError> mErrorVRActQueue = new LinkedList<VROverlayError>();

    /**
     * The main check interface.
     * To tell VROverlayService that you can go ahead to next step.
     *
     * @param callback
     * @return invalid exceptions if some errors occur.
     */
    VROverlayError isClientReady(IVROverlayActivityCallback callback) {
        VROverlayError error = VROverlayError.None;

        // Checks run in a fixed order: resumed wait, death, bitmap usage, busy queue, low memory
        // and finally destroyed. The first failure is returned and the later checks are skipped.
        if (callback == null)
            return VROverlayError.OverlayUnavailable;

        //Wait VR activity resumed()
        checkAndWaitActivityResumed(callback);
        if (isCurrentVRActivityDied()) {
            error = VROverlayError.DeadObjectException;
            return error;
        }

        //Check recycle bitmap, we need use bitmap when low memory
        error = checkAndWaitBitmapUsage();
        if (error.hasErrors()) {
            return error;
        }

        //Check the task number in VR activity;
        if (checkAndWaitVRActivityIsBusy(callback)) {
            error = VROverlayError.ServerBusy;
        } else if (VROverlayError.OnLowMemory == checkLowMemory(callback)) {
            Log.d(TAG, "VROverlayError.OnLowMemory. It is low memory on VRActivity.");
            error = VROverlayError.OnLowMemory;
        }

        // ServerBusy wins over OnLowMemory, because the memory check runs only when the activity
        // is not busy.
        if (error.hasErrors()) {
            return error;
        }

        // Passes the shared error queue, so a destroyed activity also clears errors from earlier
        // async sends.
        error = checkActivityDestroyed(callback, mErrorVRActQueue);
        if (error.hasErrors()) {
            return error;
        }

        return error;
    }


    /**
     * It has to be put on the UI Thread
     * @param myview
     * @param id
     * @return invalid exceptions if some errors occur.
     */
    VROverlayError sendViewBitmap(View myview, int id) {

        VROverlayError error = VROverlayError.None;
        // When the client supplied surfaces, the view is drawn into one of them and no bitmap is
        // created or sent.
        if (mOverlaySurface != null) {
            error = drawViewOnSurface(myview);
            if (error != VROverlayError.None) {
                Log.e(TAG, "Got some errors in drawViewOnSurface() error = " + error);
            }
            return error;
        }


        final IVROverlayActivityCallback callback = getActivityCallback(mServiceManager);
        MethodType type = getMethodType(callback);
        // With getMethodType returning UI_Thread, the default branch handles every bitmap send.
        switch (type) {
            case Multi_Thread: {
                // Reports an error from an earlier async send before starting a new one, one error
                // per call.
                if (!mErrorVRActQueue.isEmpty()) {
                    return mErrorVRActQueue.poll();
                }

                Bitmap bmp = getViewBitmap(myview);
                if (bmp == null) {
                    return VROverlayError.InvalidView;
                }

                int overlaySerialNum = -1;
                try {
                    overlaySerialNum = callback.getNextSerialNumber(id);
                } catch (Exception re) {
                    Log.d(TAG, "getNextSerialNumber(id=" + id + ") e = " + re);
                    error = handleRemoteException(re);
                    recycleBitmap(bmp);
                    notifyVRActivityDied(error);
                    return error;
                }

                // A serial number of -1 means the client has no slot for this overlay, so the
                // bitmap is released and OverlayUnavailable is returned.
                if (overlaySerialNum == -1) {
                    recycleBitmap(bmp);
                    return VROverlayError.OverlayUnavailable;
                }

                final Bitmap bitmap = bmp;
                final int overlayId = id;
                final int serialNumber = overlaySerialNum;
                // Runs on mExecutor: checks again that the activity exists, sends the bitmap with
                // its serial number, always releases the bitmap, and queues any error for the next
                // sendViewBitmap call.
                Runnable r = new Runnable() {
                    public void run() {
                        VROverlayError err = VROverlayError.None;

                        err = checkActivityDestroyed(callback, mErrorVRActQueue);
                        try {
                            if (err != null && !err.hasErrors()) {
                                err = callback.asyncDrawBitmapToVRActivity(overlayId, bitmap, serialNumber);
                            }
                        } catch (Exception e) {
                            Log.d(TAG, "asyncDrawBitmapToVRActivity() e = " + e);
                            err = handleRemoteException(e);
                            notifyVRActivityDied(err);
                        }
                        recycleBitmap(bitmap);
                        if (err != null && err.hasErrors()) {
                            mErrorVRActQueue.add(err);
                        }
                    }
                };
                mExecutor.execute(r);
                // Returns None as soon as the task is queued; delivery errors appear only on later
                // calls.
                error = VROverlayError.None;
                break;
            }
            default: {
                // Renders on the calling thread, which must be the main thread, and sends the
                // bitmap synchronously.
                Bitmap bmp = getViewBitmap(myview);
                if (bmp == null) {
                    return VROverlayError.InvalidView;
                }
                try {
                    // The destroyed check runs just before sending, so a send to a destroyed
                    // activity returns OverlayUnavailable without a remote draw.
                    error = checkActivityDestroyed(callback, mErrorVRActQueue);
                    if (error != null && !error.hasErrors()) {
                        error = callback.drawBitmapToVRActivity(id, bmp);
                    }
                } catch (Exception e) {
                    Log.d(TAG, "sendViewBitmap() e = " + e);
                    error = handleRemoteException(e);
                    notifyVRActivityDied(error);
                }

                // Released after the call whatever the outcome, so BitmapUsage can reuse it.
                recycleBitmap(bmp);
                break;
            }
        }

        return error;
    }

    /**
     * Wait while VR client activity has too many queued tasks
     *
     * @param callback
     * @return true if VR client activity is still busy
     */
    boolean checkAndWaitVRActivityIsBusy(IVROverlayActivityCallback callback) {
        // Polls the client's task queue up to mWaitTime times with 1 ms sleeps. For example,
        // counts of 40 and then 10 give false after two polls. A remote failure returns true,
        // which counts as busy.
        boolean bBusy = true;
        int taskCount = 0;
        for (int i = 0; bBusy && i < mWaitTime; i++) {
            bBusy = true;
            try {
                taskCount = callback.getTaskCountInQueueVRActivity();
            } catch (Exception re) {
                Log.d(TAG, "getTaskCountInQueueVRActivity() e = " + re);
                notifyVRActivityDied(re);
                return bBusy;
            }
            Log.d(TAG, "getTaskCountInQueueVRActivity() taskCount = " + taskCount);

            // The client is no longer busy once the count drops below VRActivityMaxTaskCount.
            if (taskCount < VRActivityMaxTaskCount) {
                bBusy = false;
                break;
            }

            try {
                Thread.currentThread();
                Thread.sleep(1);
            } catch (InterruptedException e) {
                Log.d(TAG, "checkAndWaitVRActivityIsBusy() e = " + e);
            }
        }
        return bBusy;
    }

    boolean isDestroyed() {
        return mServiceDestroyed;
    }


    /**
     * Tell the bitmap could be used by VR client.
     */
    private void recycleBitmap(Bitmap bitmap) {
        mBmpUsage.recycleBitmap(bitmap);
    }

    private boolean isCurrentVRActivityDied() {
        // Defaults to true, so a missing manager or a failed query is treated as a died activity.
        boolean bDied = true;
        IVROverlayServiceManager serviceManager = mServiceManager;
        if (serviceManager == null) {
            Log.d(TAG, "isCurrentVRActivityDied() serviceManager is null.");
            return bDied;
        }

        try {
            bDied = serviceManager.isCurrentVRActivityDied();
        } catch (RemoteException re) {
            Log.d(TAG, "isCurrentVRActivityDied() e = " + re);
        }
        return bDied;
    }


    /**
     * We use single thread pool to send Bitmap to VR client.
     * Reserved method
     *
     * @param count
     */
    private void setThreadCount(int count) {
        // Clamps the count to the range 1 to 5: 0 gives 1, 3 gives 3 and 9 gives 5. It only takes
        // effect if it runs before onCreate builds the executor.
        if (count >= mThreadCount_Limit) {
            mThreadCount = mThreadCount_Limit;
        } else {
            mThreadCount = (count <= 1) ? 1 : count;
        }
    }

    /**
     * Set the wait time used when checking the VR client and when bitmaps are used on low memory.
     * <p>
     * Reserved method
     */
    private void setWaitTime(int waitTime) {
        if (waitTime > MaxWaitTime) {
            RuntimeException e = new RuntimeException("The max value(>" + MaxWaitTime + ") of WaitTime is invalid.");
        }

        // The value used is at least DefaultWaitTime: 10 gives 15 and 40 gives 40. BitmapUsage
        // gets the value as passed, before clamping.
        mWaitTime = waitTime > DefaultWaitTime ? waitTime : DefaultWaitTime;
        mBmpUsage.setWaitTimeWhenLowMemory(waitTime);
    }

    /**
     * add mOverlayViewRoot to WindowManager
     *
     * @return
     */
    private boolean addWindowManagerView() {
        boolean bAddOK = false;

        // mAddViewCount counts every attempt, including the retry in onCreate, so a second attempt
        // logs the warning.
        Log.d(TAG, "addWindowManagerView() mServiceName = " + mServiceName + " mAddViewCount = " + (++mAddViewCount));
        if (mAddViewCount > 1) {
            Log.e(TAG, "Warning: addWindowManagerView twice may cause \"Adding more than one toast window for UID at a time\"");
        }


        // TYPE_PHONE is used below API 26 and TYPE_APPLICATION_OVERLAY from API 26 on.
        int type = WindowManager.LayoutParams.TYPE_PHONE;
        // TYPE_PHONE is used below API 26 and TYPE_APPLICATION_OVERLAY from API 26 on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        }
        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);

        // Sized to its content, hardware accelerated and allowed outside screen limits; it neither
        // takes touches nor focus, so it never intercepts input.
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                type,
                WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED
                        | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
                        | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                        | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSPARENT);
        // Sits at the top with a negative vertical margin.
        params.verticalMargin = -10f;
        params.gravity = (Gravity.TOP);

        // Fully transparent and GONE, so nothing shows on screen; content reaches the user only
        // through the overlay drawing paths.
        mOverlayViewRoot.setAlpha(0f);
        mOverlayViewRoot.setVisibility(View.GONE);
        try {
            Log.d(TAG, "windowManager.addView()");
            windowManager.addView(mOverlayViewRoot, params);
            bAddOK = true;
        } catch (Exception e) {
            Log.d(TAG, "windowManager.addView() e = " + e);
        }
        Log.d(TAG, "addWindowManagerView() addDone = " + bAddOK);
        return bAddOK;
    }

    /**
     * remove mOverlayViewRoot from WindowManager
     */
    private void removeWindowManagerView() {
        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Log.d(TAG, "removeWindowManagerView() mOverlayViewRoot = " + mOverlayViewRoot);
        try {
            Log.d(TAG, "removeWindowManagerView() mOverlayViewRoot.getWindowToken() = " + mOverlayViewRoot.getWindowToken());
            // Removes the view at once; a failure, such as the view never having been added, is
            // only logged.
            windowManager.removeViewImmediate(mOverlayViewRoot);
        } catch (Exception e) {
            Log.d(TAG, "removeWindowManagerView() e = " + e);
        }
    }

    // Enable fade out on the VR client and run the runnable after the fade out duration
    public void doVRStartActivity(final Runnable runnable){

        VROverlayError result = VROverlayError.RequestFailed;
        IVROverlayActivityCallback callback = getActivityCallback(mServiceManager);
        // Defaults to 1 ms, so without a callback, or when the remote calls fail, the runnable
        // still runs almost at once.
        int tempDuration = 1;

        if (callback == null) {
            Log.v(TAG,"[FadeOut] call back is NULL");
        }
        else {
            try {
                callback.setFadeOutEnable(1);
                tempDuration = callback.getFadeOutDuration();
            } catch (Exception e) {
                Log.v(TAG,"[FadeOut] get fade out duration Error");
                tempDuration = 1;
            }
        }
        final int duration = tempDuration;

        // Handler() binds to the calling thread's Looper, so this must be called on a thread that
        // has one. The duration is used as milliseconds: for example, 500 runs the runnable about
        // 500 ms later.
        mFadeOutHandler = new Handler();
        mFadeOutHandler.postDelayed(runnable,duration);

    }
}
