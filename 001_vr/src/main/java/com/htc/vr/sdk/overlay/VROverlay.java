/*
 * Bridges an Android view tree to a VR overlay service: it creates and shows an overlay through
 * the service manager, sends the view root on each pre-draw, and turns normalized ray hits and
 * controller button events into hover, focus, touch and click events on the views under the ray.
 * The constructor needs a service manager, a service and params, and registers the service's event
 * callback at once; onDestroy unregisters it. Most remote calls check isOverlayAvailable first, so
 * they return OverlayUnavailable until genOverlay or regenOverlay sets an id, and again after
 * onVROverlayPause resets it. Button events act on the view and keyboard position that the last
 * onRayEvent recorded.
 */
package com.htc.vr.sdk.overlay;

import android.os.RemoteException;
import android.os.SystemClock;
import android.util.Log;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import com.htc.vr.sdk.VREventType;
import com.htc.vr.sdk.VRInputId;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * VROverlay<BR>
 * <UL>
 * <LI>Base class of VR Overlay
 * </UL>
 */
public abstract class VROverlay {
    private final String TAG = "VROverlay";
    /**
     * -1 means no overlay: isOverlayAvailable tests for it, and genOverlay, regenOverlay and
     * onVROverlayPause set it before doing anything else.
     */
    protected int overlayId = -1;
    protected IVROverlayServiceManager mServiceManager;
    protected VROverlayService mService;
    /**
     * Read for the overlay type by genOverlay, regenOverlay and isViewHit.
     */
    protected VROverlayParams params;

    /**
     * Taken from the service in the constructor; its measured size becomes the surface size in
     * onLayoutChange and it is what the pre-draw listener sends, while mOverlayView is the view
     * that hit tests run against.
     */
    protected ViewGroup mOverlayViewRoot;
    protected View mOverlayView;

    /**
     * Default flags start at 240 and onDefaultTriggerIdChanged only adds bits; a nonzero user
     * value replaces the defaults entirely in both onButtonEvent variants.
     */
    protected int mDefaultTriggerIdFlags;
    protected int mUserSetTriggerIdFlags;

    //Normalized hit position on the keyboard view
    protected float mKeyboardViewX;
    /**
     * Y is measured upward from the hit view's bottom edge, as isViewHit computes it; while either
     * value is -1 the int onButtonEvent sends no synthetic touches and only clicks.
     */
    protected float mKeyboardViewY;
    protected float mViewX;
    protected float mViewY;
    protected List<MultiTouchEvent> mMultiTouchEvents;
    protected float mRayX;
    protected float mRayY;
    protected boolean mShown;

    // The user set ratio of overlay width and height.
    protected float mWidthRatio;
    /**
     * Both stay -1 until setOverlayWidth or setOverlayHeight succeeds; any value above 0 overrides
     * the ratio derived from pixels in onLayoutChange and showOverlay.
     */
    protected float mHeightRatio;

    /**
     * mHitView is the last view found by onRayEvent for any device; mPreHitView is the one before
     * it, used to send hover exit and onRayOut.
     */
    protected View mHitView;
    protected View mPreHitView;

    //Hit view per device index.
    protected HashMap<Integer, View> mHitViewMap;

    /** Ray event listeners keyed by view. */
    protected HashMap<View, OnRayEventListener> overlayOnRayEventListenerMap;
    protected HashMap<View, OnKeyboardEventListener> overlayOnKeyboardEventListenerMap;


    /**
     * One pointer per device index; it starts as ACTION_DOWN with a finger tool, pointer id -1,
     * pressure and size 1 at the given coordinates, with mHoverFirstEnter set and the button and
     * out-of-boundary flags cleared.
     */
    class MultiTouchEvent {
        private int mDeviceIndex;
        int mAction;
        boolean mHoverFirstEnter;
        boolean mButtonPressed;
        boolean mIsOutOfBoundary;
        MotionEvent.PointerProperties mPointerProperty;
        MotionEvent.PointerCoords mPointerCoord;

        MultiTouchEvent(float x, float y, int index){
            mPointerProperty = new MotionEvent.PointerProperties();
            mPointerCoord = new MotionEvent.PointerCoords();
            mDeviceIndex = index;
            mAction = MotionEvent.ACTION_DOWN;
            mHoverFirstEnter = true;
            mButtonPressed = false;
            mIsOutOfBoundary = false;
            mPointerProperty.id = -1;
            mPointerProperty.toolType = MotionEvent.TOOL_TYPE_FINGER;
            mPointerCoord.x = x;
            mPointerCoord.y = y;
            mPointerCoord.pressure = 1;
            mPointerCoord.size = 1;
        }

        public int getDeviceIndex() {
            return mDeviceIndex;
        }

        public String toString() {
            return "mDeviceIndex = " + mDeviceIndex + " mAction = " + mAction +
                    " mHoverFirstEnter = " + mHoverFirstEnter +
                    " mButtonPressed = " + mButtonPressed +
                    " mIsOutOfBoundary = " + mIsOutOfBoundary +
                    " mPointerProperty.id = " + mPointerProperty.id +
                    " mPointerCoord.x = " + mPointerCoord.x +
                    " mPointerCoord.y = " + mPointerCoord.y;
        }
    }

    /** The interface to listen page event on VR Overlay */
    public interface OnRayEventListener {
        /** This evnet called when press down and flip up overlay trigger.
         @param view - which view has the click event
         @param eventType - the event of the button
         @param inputId - the button you hit
         */
        abstract void onRayClick(View view, VREventType eventType, VRInputId inputId);

        /** This evnet called when Gaze or driver stay on a view
         @param view - which view has the hover event */
        abstract void onRayHover(View view, float x, float y);

        /** This evnet called when Gaze or driver stay on a view in first time.
         @param view - which view has the in event */
        abstract void onRayIn(View view);

        /** This evnet called when Gaze or driver leave on a view in first time.
         @param view - which view has the out event */
        abstract void onRayOut(View view);
    }

    /** The interface to listen keyboard event on Keyboard VR Overlay */
    public interface OnKeyboardEventListener {
        abstract void onKey(int primaryCode, int[] keyCodes);
    }

    public static final int MODE_TYPE_SYSTEMDEFAULT = 1;   // use the overlay settings from system
    public static final int MODE_TYPE_GAZE = 2;            // overlay always show gaze line which is immovable and overlay can be selectable by gaze
    public static final int MODE_TYPE_CONTROLLER = 3;      // overlay never show gaze and has ray that can be select element of overlay
    /** <UL>
     *  <LI>trigger: hover by gaze
     *  <LI>usage: gaze to enter and unpress controller for click</UL> */
    public static final int TRIGGER_TYPE_TIMEOUT = 1;
    /** <UL>
     *  <LI>trigger: press key of driver </UL>  */
    public static final int TRIGGER_TYPE_BUTTON = 2;
    /** <UL>
     *  <LI>trigger: gaze hover or press key of driver
     *  <LI>usage: gaze to enter and press any key for click </UL> */
    public static final int TRIGGER_TYPE_TIMEOUT_BUTTON = 3;


    /**
     * Maps and defaults are set before the checks, and a null argument throws NullPointerException
     * before anything is stored.
     */
    protected VROverlay(IVROverlayServiceManager overlayServiceManager, VROverlayService service, VROverlayParams params) {
        Log.d(TAG, "VROverlay()");

        mDefaultTriggerIdFlags = 240;
        mUserSetTriggerIdFlags = 0;
        mKeyboardViewX = -1;
        mKeyboardViewY = -1;
        mViewX = -1;
        mViewY = -1;
        mMultiTouchEvents = new ArrayList<>();
        mRayX = -1;
        mRayY = -1;
        mShown = false;
        mWidthRatio = -1f;
        mHeightRatio = -1f;
        mOverlayView = null;
        mHitView = null;
        mPreHitView = null;
        mHitViewMap = new HashMap<>();
        overlayOnRayEventListenerMap = new HashMap<>();
        overlayOnKeyboardEventListenerMap = new HashMap<>();

        if (overlayServiceManager == null) {
            Log.d(TAG, "VROverlay() IVROverlayServiceManager is null");
            throw new NullPointerException("IVROverlayServiceManager is null");
        }
        if (service == null) {
            Log.d(TAG, "VROverlay() VROverlayService is null");
            throw new NullPointerException("VROverlayService is null");
        }
        if (params == null) {
            Log.d(TAG, "VROverlay() VROverlayParams is null");
            throw new NullPointerException("VROverlayParams is null");
        }

        mServiceManager = overlayServiceManager;
        mService = service;
        this.params = params;
        mOverlayViewRoot = mService.getOverlayViewRoot();
        // Runs last because it reads the service's name and callback; a RemoteException here is
        // only logged, so construction still completes without callbacks registered.
        registerEventCallback();
    }

    protected void onVROverlayResume() {
    }

    /**
     * Dropping the id makes every call guarded by isOverlayAvailable return early until a new id
     * is generated; the remote overlay itself is not deleted here.
     */
    protected void onVROverlayPause() {
        Log.d(TAG, "onVROverlayPause set overlayId = -1");
        overlayId = -1;
    }

    protected void onVROverlayDestroy() {

    }

    /**
     * Unregisters by service name, then drops all ray listeners so none fire on later events.
     */
    protected void onDestroy() {
        unregisterEventCallback();
        overlayOnRayEventListenerMap.clear();
    }

    /** Called on pre-draw to send the overlay view. */
    protected VROverlayError sendOverlayView(View overlayView){
        return VROverlayError.None;
    }

    /**
     * Worked example: childWidth 720 with no user width gives 720 / 1440 = 0.5; if
     * setOverlayWidth(0.8) succeeded earlier, 0.8 is sent instead. The surface size uses the
     * root's measured size, not the arguments, and any exception is logged, skipping the remaining
     * calls in the block.
     */
    protected void onLayoutChange(int childWidth, int childHeight) {
        if (mServiceManager != null) {
            Log.d(TAG, "onLayoutChange() width = " + childWidth + " height = " + childHeight);
            float widthRatio = (mWidthRatio > 0) ? mWidthRatio : (float)childWidth / 1440f;
            float heightRatio = (mHeightRatio > 0) ? mHeightRatio : (float)childHeight / 1440f;

            try {
                IVROverlayActivityCallback activityCallback = mServiceManager.getActivityCallback();

                if (activityCallback != null) {
                    activityCallback.setOverlayWidth(overlayId, widthRatio);
                    activityCallback.setOverlayHeight(overlayId, heightRatio);
                    activityCallback.setOverlaySurfaceSize(overlayId, mOverlayViewRoot.getMeasuredWidth(), mOverlayViewRoot.getMeasuredHeight());
                } else {
                    Log.w(TAG, "onLayoutChange() IVROverlayActivityCallback is null !?");
                }
            } catch (Exception e) {
                Log.e(TAG, "onLayoutChange(id=" + getOverlayId() + ") e = " + e);
            }
        } else {
            Log.w(TAG, "onLayoutChange() mServiceManager is null !?");
        }
    }

    /** Adds the given input id to the default trigger flags.
     * @param id   the input id to add */
    protected void onDefaultTriggerIdChanged(VRInputId id) {
        Log.d(TAG, "onDefaultTriggerIdChanged inputId = " + id);
        // ORs in the input's flag; bits are never cleared, so repeating an id changes nothing.
        mDefaultTriggerIdFlags |= VRInputId.getInputIdFlag(id);
    }

    /** Process driver event */
    protected  void onButtonEvent(VREventType eventType, VRInputId inputId){
        // Acts on mHitView, the last hit of any device, and clicks only on ButtonUnpressed for
        // inputs in the active flag set; listeners still get onRayClick for every event and input,
        // whether it triggers or not.
        View view = mHitView;
        int triggerFlags = mDefaultTriggerIdFlags;
        if (mUserSetTriggerIdFlags != 0) {
            triggerFlags = mUserSetTriggerIdFlags;
        }

        if (view != null) {
            try {
                if (VRInputId.containInputIdFlag(triggerFlags, inputId)) {
                    switch (eventType) {
                        case ButtonUnpressed:
                            view.performClick();
                            break;
                        default:
                            break;
                    }
                }
            } catch (Exception e) {
                Log.d(TAG, "onButtonEvent() e = " + e);
            }

            // Removing through the iterator drops a throwing listener without breaking the loop;
            // keys are compared by identity, so only the listener registered for the exact hit
            // view fires.
            Iterator<Map.Entry<View, OnRayEventListener>> it = overlayOnRayEventListenerMap.entrySet().iterator();

            while(it.hasNext()) {
                Map.Entry<View, OnRayEventListener> entry = it.next();
                View viewTmp = entry.getKey();

                if (viewTmp == view) {
                    OnRayEventListener listener = entry.getValue();
                    if(listener != null) {
                        try {
                            listener.onRayClick(viewTmp, eventType, inputId);
                        } catch (Exception e) {
                            it.remove();
                            Log.d(TAG, "onButtonEvent() e = " + e);
                        }
                    }
                }
            }
        }
    }

    /**
     * Uses the view this device's last ray hit. Codes 3000 and 3001 become mouse-sourced touch
     * down and up at the recorded keyboard point when there is one; other codes reach only the
     * listeners.
     */
    protected void onButtonEvent(int eventType, int inputId, int deviceIndex) {
        View view = mHitViewMap.get(deviceIndex);
        int triggerFlags = mDefaultTriggerIdFlags;
        if (mUserSetTriggerIdFlags != 0) {
            triggerFlags = mUserSetTriggerIdFlags;
        }
        if (view != null) {
            try {
                if (VRTypes.containInputIdFlag(triggerFlags, inputId)) {
                    switch (eventType) {
                        case 3000: // button pressed
                            if(mKeyboardViewX != -1 && mKeyboardViewY != -1) {
                                // Worked example: mKeyboardViewY 0.75 on a 200 px tall view gives
                                // y = (1 - 0.75) * 200 = 50, turning the bottom-up hit position
                                // into the top-down coordinates views use; mKeyboardViewX 0.5 on a
                                // 300 px wide view gives x 150.
                                MotionEvent event = MotionEvent.obtain(SystemClock.uptimeMillis(),
                                        SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, mKeyboardViewX * view.getMeasuredWidth(),
                                        (1.0f - mKeyboardViewY) * view.getMeasuredHeight(), 0);
                                event.setSource(InputDevice.SOURCE_MOUSE);
                                view.dispatchTouchEvent(event);
                            }
                            break;
                        case 3001: // button unpressed
                            // A view that the press left pressed clicks on its own touch up.
                            boolean clicksOnUp = false;
                            if(mKeyboardViewX != -1 && mKeyboardViewY != -1) {
                                // Read before the UP dispatch, which clears the pressed state; a
                                // pressed view performs its own click on that UP, so calling
                                // performClick too would click twice. With no keyboard point
                                // nothing is dispatched and performClick gives the only click.
                                clicksOnUp = view.isPressed();
                                MotionEvent event = MotionEvent.obtain(SystemClock.uptimeMillis(),
                                        SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, mKeyboardViewX * view.getMeasuredWidth(),
                                        (1.0f - mKeyboardViewY) * view.getMeasuredHeight(), 0);
                                event.setSource(InputDevice.SOURCE_MOUSE);
                                view.dispatchTouchEvent(event);
                            }
                            if (!clicksOnUp) {
                                view.performClick();
                            }
                            break;
                    }
                }
            } catch (Exception e) {
                Log.d(TAG, "onButtonEvent() e = " + e);
            }

            Iterator<Map.Entry<View, OnRayEventListener>> it = overlayOnRayEventListenerMap.entrySet().iterator();

            while(it.hasNext()) {
                Map.Entry<View, OnRayEventListener> entry = it.next();
                View viewTmp = entry.getKey();

                if (viewTmp == view) {
                    OnRayEventListener listener = entry.getValue();
                    if (listener != null) {
                        try {
                            // Codes with no matching enum are skipped, so intToEnum runs only
                            // after contains has confirmed both values.
                            if(VREventType.contains(eventType) && VRInputId.contains(inputId)) {
                                VREventType currentType = VREventType.intToEnum(eventType);
                                VRInputId currentID = VRInputId.intToEnum(inputId);
                                listener.onRayClick(viewTmp, currentType, currentID);
                            }
                        } catch (Exception e) {
                            it.remove();
                            Log.d(TAG, "onButtonEvent() e = " + e);
                        }
                    }
                }
            }
        }
    }

    /**
     * An overlayId of -1 accepts the event for any overlay; otherwise it must match this overlay's
     * id. x and y are fractions of the overlay view's measured size, with y measured upward: x
     * 0.5, y 0.25 on a 1000 x 800 view give xAxis 500, yAxis 200.
     */
    protected void onRayEvent(int overlayId, float x, float y, int index) {
        if (overlayId != -1 && getOverlayId() != overlayId) {
            return;
        }

        if (mOverlayView == null)
            return;

        float xAxis = x * mOverlayView.getMeasuredWidth();
        float yAxis = y * mOverlayView.getMeasuredHeight();

        // The hit goes both to the shared mHitView and under the device index, so the int
        // onButtonEvent acts on what this device points at; a miss stores null for the device.
        mPreHitView = mHitView;
        mHitView = getHitView(xAxis, yAxis);
        mHitViewMap.put(index, mHitView);
        if (mHitView != null) {
            float left = getRelativeLeft(mHitView);
            // top is the distance from the overlay's bottom up to the view's bottom edge, so
            // relativeY counts upward from the view's bottom.
            float top = mOverlayView.getMeasuredHeight() - getRelativeTop(mHitView) - mHitView.getHeight();

            float relativeX = xAxis - left;
            float relativeY = yAxis - top;
            // On a new hit, a view already hovered gets nothing; otherwise it takes focus and
            // HOVER_ENTER, and the previous view loses focusability and hover and gets HOVER_EXIT
            // at (-1, -1). An unchanged hit only gets HOVER_MOVE.
            if (mHitView != mPreHitView) {
                if (!mHitView.isHovered()) {
                    mHitView.setFocusable(true);
                    mHitView.setFocusableInTouchMode(true);
                    mHitView.requestFocus();
                    mHitView.setHovered(true);

                    MotionEvent event = MotionEvent.obtain(SystemClock.uptimeMillis(),
                            SystemClock.uptimeMillis(), MotionEvent.ACTION_HOVER_ENTER, relativeX, relativeY, 0);
                    event.setSource(InputDevice.SOURCE_MOUSE);
                    mHitView.dispatchGenericMotionEvent(event);

                    if (mPreHitView != null) {
                        mPreHitView.setFocusable(false);
                        mPreHitView.setFocusableInTouchMode(false);
                        mPreHitView.requestFocus();
                        mPreHitView.setHovered(false);

                        event = MotionEvent.obtain(SystemClock.uptimeMillis(),
                                SystemClock.uptimeMillis(), MotionEvent.ACTION_HOVER_EXIT, -1, -1, 0);
                        event.setSource(InputDevice.SOURCE_MOUSE);
                        mPreHitView.dispatchGenericMotionEvent(event);
                    }
                }
            } else { // mHitView == mPreHitView
                MotionEvent event = MotionEvent.obtain(SystemClock.uptimeMillis(),
                        SystemClock.uptimeMillis(), MotionEvent.ACTION_HOVER_MOVE, relativeX, relativeY, 0);
                event.setSource(InputDevice.SOURCE_MOUSE);
                mHitView.dispatchGenericMotionEvent(event);
            }
        } else if (mPreHitView != null) {
            mPreHitView.setFocusable(false);
            mPreHitView.setFocusableInTouchMode(false);
            mPreHitView.requestFocus();
            mPreHitView.setHovered(false);

            MotionEvent event = MotionEvent.obtain(SystemClock.uptimeMillis(),
                    SystemClock.uptimeMillis(), MotionEvent.ACTION_HOVER_EXIT, -1, -1, 0);
            event.setSource(InputDevice.SOURCE_MOUSE);
            mPreHitView.dispatchGenericMotionEvent(event);
        }

        // Runs on every ray event: the hit view's listener gets onRayIn then onRayHover with
        // overlay-pixel coordinates, not view-relative ones, and the previous view's gets onRayOut
        // only when it differs from the current hit. A throwing listener is removed.
        Iterator<Map.Entry<View, OnRayEventListener>> it = overlayOnRayEventListenerMap.entrySet().iterator();
        while(it.hasNext()) {
            Map.Entry<View, OnRayEventListener> entry = it.next();
            View view = entry.getKey();
            OnRayEventListener listener = entry.getValue();
            if(listener != null) {
                try {
                    if (view == mHitView) {
                        listener.onRayIn(view);
                        listener.onRayHover(view, xAxis, yAxis);
                    } else if (view == mPreHitView) {
                        listener.onRayOut(view);
                    }
                } catch (Exception e) {
                    it.remove();
                    Log.d(TAG, "onRayEvent() e = " + e);
                }
            }
        }
    }

    /**
     * A later call for the same view replaces its listener; a null listener is stored but skipped
     * when events fire.
     */
    void setOverlayOnRayEventListener(View view, OnRayEventListener l) {
        overlayOnRayEventListenerMap.put(view, l);
    }

    protected void setParams(VROverlayParams VROverlayParams) {
        params = VROverlayParams;
    }

    protected VROverlayParams getParams() {
        return params;
    }

    protected void setOverlayView(View v) {
        mOverlayView = v;
    }

    protected View getOverlayView() {
        return mOverlayView;
    }

    protected int getOverlayId() {
        return overlayId;
    }

    /**
     * Needs both a manager and an id, and makes no remote call.
     */
    protected boolean isOverlayAvailable() {
        if (mServiceManager == null || overlayId == -1) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * The id is cleared first, so a RemoteException leaves the overlay unavailable; true means
     * only that the remote call returned, and the id it returned then decides availability.
     */
    protected boolean genOverlay() {
        overlayId = -1;
        if (mServiceManager == null) {
            return false;
        }

        try {
            int type = params.getVROverlayType().getType();
            // Types 7 and 9 are sent as 2; every other type passes through unchanged.
            if(type == 7)
                type = 2;
            if(type == 9)
                type = 2;
            overlayId = mServiceManager.genOverlayWithName(mService.mServiceName, type);
        } catch (RemoteException e) {
            Log.d(TAG, "genOverlay() e = " + e);
            return false;
        }

        Log.d(TAG, "genOverlay() overlayId =  " + overlayId);
        return true;
    }

    /**
     * The manager gets the old id and the type from params as it stands, without the remapping
     * genOverlay applies.
     */
    protected boolean regenOverlay(int oldOverlayId) {
        overlayId = -1;
        if (mServiceManager == null) {
            return false;
        }

        try {
            overlayId = mServiceManager.regenOverlay(oldOverlayId, params.getVROverlayType().getType());
        } catch (RemoteException e) {
            Log.d(TAG, "regenOverlay() e = " + e);
            return false;
        }

        Log.d(TAG, "regenOverlay() overlayId =  " + overlayId);
        return true;
    }

    /**
     * Returns whether the remote call went through; the constructor does not use the result.
     */
    private boolean registerEventCallback() {
        boolean isSuccess = false;
        try {
            mServiceManager.registerEventCallback(mService.mServiceName, mService.mOverlayEventCallback);
            isSuccess = true;
        } catch (RemoteException e) {
            Log.d(TAG, "registerEventCallback e = " + e);
        }
        return isSuccess;
    }

    private boolean unregisterEventCallback() {
        boolean isSuccess = false;
        try {
            mServiceManager.unRegisterEventCallback(mService.mServiceName);
            isSuccess = true;
        } catch (RemoteException e) {
            Log.d(TAG, "unregisterEventCallback e = " + e);
        }
        return isSuccess;
    }

    /**
     * Returns OverlayUnavailable without a remote call when no id is held, and also when the call
     * throws, since error keeps its initial value; overlayId is left as it is.
     */
    protected VROverlayError delOverlay() {
        VROverlayError error = VROverlayError.OverlayUnavailable;
        if (!isOverlayAvailable())
            return error;

        try {
            error = mServiceManager.delOverlay(overlayId);
        } catch (RemoteException e) {
            Log.d(TAG, "delOverlay() e = " + e);
        }
        return error;
    }

    public void setOverlayOnKeyboardEventListener(View view, OnKeyboardEventListener l) {
        overlayOnKeyboardEventListenerMap.put(view, l);
    }

    /**
     * Locks the instance like showOverlay; Java monitors are reentrant, so showOverlay can call
     * this while holding the lock.
     */
    public synchronized boolean isOverlayShow() {
        if (!isOverlayAvailable())
            return false;

        boolean isShow = false;
        try {
            isShow = mServiceManager.isOverlayShow(overlayId);
        } catch (RemoteException e) {
            Log.d(TAG, "isOverlayShow() e = " + e);
        }
        return isShow;
    }

    /**
     * width and heigth are pixels; ratios are derived as in onLayoutChange (1440 wide gives 1.0)
     * unless the user set one, then pushed with the pixel surface size. The service is asked to
     * show only when it reports the overlay hidden, so an already visible overlay just gets its
     * sizes and None comes back. A RemoteException in the size step is logged and showing still
     * proceeds; one in the show step yields OverlayUnavailable.
     */
    public synchronized VROverlayError showOverlay(int width, int heigth) {
        VROverlayError error = VROverlayError.None;

        Log.d(TAG, "showOverlay(id=" + getOverlayId() + ") Begin");

        if (!isOverlayAvailable())
            return VROverlayError.OverlayUnavailable;

        float widthRatio = (mWidthRatio > 0) ? mWidthRatio : (float)width / 1440f;
        float heightRatio = (mHeightRatio > 0) ? mHeightRatio : (float)heigth / 1440f;

        try {
            IVROverlayActivityCallback activityCallback = mServiceManager.getActivityCallback();

            if (activityCallback != null) {
                activityCallback.setOverlayWidth(overlayId, widthRatio);
                activityCallback.setOverlayHeight(overlayId, heightRatio);
                activityCallback.setOverlaySurfaceSize(overlayId, width, heigth);
            }
        } catch (RemoteException e) {
            Log.d(TAG, "showOverlay() e = " + e);
        }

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

    /**
     * Removing first keeps the same listener from being registered twice when a view is added
     * again; a dead observer is skipped.
     */
    void addOverlayView(View view) {
        Log.d(TAG, "addOverlayView() mService.mServiceName = " + mService.mServiceName);
        ViewTreeObserver overlayObserver = view.getViewTreeObserver();

        if (overlayObserver.isAlive()) {
            overlayObserver.removeOnPreDrawListener(mOverlayPreDrawListener);
            overlayObserver.addOnPreDrawListener(mOverlayPreDrawListener);
        }
    }

    void removeOverlayView(View view) {
        Log.d(TAG, "removeOverlayView() mService.mServiceName = " + mService.mServiceName);
        ViewTreeObserver overlayObserver = view.getViewTreeObserver();

        if (overlayObserver.isAlive()) {
            overlayObserver.removeOnPreDrawListener(mOverlayPreDrawListener);
        }
    }

    /**
     * Returning false once the service is destroyed cancels that draw pass. Otherwise it waits for
     * the UI-thread runnable to finish and returns true so drawing goes on; the root is sent only
     * while the activity status is ON_RESUME and the root exists.
     */
    ViewTreeObserver.OnPreDrawListener mOverlayPreDrawListener = new ViewTreeObserver.OnPreDrawListener() {
        @Override
        public boolean onPreDraw() {
            if (mService.isDestroyed()) {
                return false;
            }
            mService.runOnUiThreadSync(new Runnable() {
                @Override
                public void run() {
                    if (mService.vrActivityStatus == VRActivityStatus.ON_RESUME && mOverlayViewRoot != null) {
                        VROverlayError error = VROverlayError.OverlayUnavailable;
                        error = sendOverlayView(mOverlayViewRoot);
                        // A null result is only logged, an error with hasErrors goes to the
                        // service's onPreDrawError, and anything else is ignored.
                        if (error == null) {
                            Log.d(TAG, "onPreDraw() error = null, Could not read bitmap blob?");
                        } else if (error.hasErrors()) {
                            mService.onPreDrawError(error);
                        }
                    }
                }
            });

            return true;

        }
    };

    /**
     * OverlayUnavailable when no id is held or the remote call throws; otherwise the service's own
     * result.
     */
    public VROverlayError setOverlaySize(float size) {
        VROverlayError error = VROverlayError.OverlayUnavailable;
        if (!isOverlayAvailable())
            return error;

        try {
            error = mServiceManager.setOverlaySize(overlayId, size);
        } catch (RemoteException e) {
            Log.d(TAG, "setShadowAlpha() e = " + e);
        }
        return error;
    }

    /**
     * The ratio is kept only when the service returns None, so onLayoutChange and showOverlay
     * resend it later instead of deriving one from pixels; setOverlayHeight works the same way.
     */
    public VROverlayError setOverlayWidth(float width) {
        VROverlayError error = VROverlayError.OverlayUnavailable;
        if (!isOverlayAvailable())
            return error;

        try {
            error = mServiceManager.setOverlayWidth(overlayId, width);
        } catch (RemoteException e) {
            Log.d(TAG, "setOverlayWidth() e = " + e);
        }

        if (error == VROverlayError.None) {
            mWidthRatio = width;
        }

        return error;
    }

    public VROverlayError setOverlayHeight(float height) {
        VROverlayError error = VROverlayError.OverlayUnavailable;
        if (!isOverlayAvailable())
            return error;

        try {
            error = mServiceManager.setOverlayHeight(overlayId, height);
        } catch (RemoteException e) {
            Log.d(TAG, "setOverlayHeight() e = " + e);
        }

        if (error == VROverlayError.None) {
            mHeightRatio = height;
        }

        return error;
    }

    public VROverlayError setShowGaze(boolean show) {
        VROverlayError error = VROverlayError.OverlayUnavailable;
        if (!isOverlayAvailable())
            return error;

        try {
            error = mServiceManager.setShowGaze(overlayId, show);
        } catch (RemoteException e) {
            Log.d(TAG, "setShowGaze() e = " + e);
        }
        return error;
    }

    /**
     * True only when the service holds an overlay surface array of exactly two entries.
     */
    public boolean supportSurfaceTexture() {
        if (mService == null)
            return false;

        if (mService.mOverlaySurface != null && mService.mOverlaySurface.length == 2) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * x and y are overlay pixels with y counted upward. The first clickable view in getAllChildren
     * order whose bounds contain the point wins, and since a group comes before its children, a
     * clickable container shadows clickable views inside it; the winning hit may also record the
     * keyboard position.
     */
    protected View getHitView(float x, float y) {
        if (mOverlayView == null)
            return null;

        View hitView = null;
        ArrayList<View> viewArray = getAllChildren(mOverlayView);  // represent all child

        Iterator<View> iterator = viewArray.iterator();
        while (iterator.hasNext()) {
            View view = iterator.next();
            if (view.isClickable() && isViewHit(view, x, y)) {
                hitView = view;
                break;
            }
        }

        return hitView;
    }

    /**
     * Same traversal, but picks the first view that is both hovered and clickable, with no
     * coordinates involved; a null parent gives null.
     */
    protected View getHoverView(ViewGroup parent) {
        if (parent == null)
            return null;

        View hitView = null;

        ArrayList<View> viewArray = getAllChildren(parent);
        Iterator<View> iterator = viewArray.iterator();
        while (iterator.hasNext()) {
            View view = iterator.next();
            if (view.isHovered() && view.isClickable()) {
                hitView = view;
                break;
            }
        }

        return hitView;
    }

    /**
     * A view that is not a group yields a list holding just itself. A group is listed before each
     * child's subtree, giving a depth-first, parent-first order; a group with no children yields
     * an empty list, itself not included.
     */
    protected ArrayList<View> getAllChildren(View v) {
        if (!(v instanceof ViewGroup)) {
            ArrayList<View> viewArrayList = new ArrayList<>();
            viewArrayList.add(v);
            return viewArrayList;
        }

        ArrayList<View> result = new ArrayList<>();
        ViewGroup vg = (ViewGroup) v;
        for (int i = 0; i < vg.getChildCount(); i++) {
            View vChild = vg.getChildAt(i);

            ArrayList<View> viewArrayList = new ArrayList<>();
            viewArrayList.add(v);
            viewArrayList.addAll(getAllChildren(vChild));
            result.addAll(viewArrayList);
        }
        return result;
    }

    /**
     * Worked example: overlay height 1000, view relative top 100, height 200 give top 700 and
     * bottom 900; the strict comparisons exclude points exactly on an edge. On a type-6 overlay a
     * hit records the normalized position, so y 850 gives (850 - 700) / 200 = 0.75.
     */
    protected boolean isViewHit(View view, float x, float y) {
        boolean isHit = false;
        if (mOverlayView == null)
            return false;

        int left = getRelativeLeft(view);
        int top = mOverlayView.getMeasuredHeight() - getRelativeTop(view) - view.getHeight();
        int right = left + view.getWidth();
        int bottom = top + view.getHeight();

        if (x > left && x < right && y > top && y < bottom) {
            isHit = true;

            // overlay type 6 is the keyboard overlay
            if (params != null && params.getVROverlayType().getType() == 6) {
                mKeyboardViewX = (x - left) / view.getMeasuredWidth();
                mKeyboardViewY = (y - top) / view.getMeasuredHeight();
            }
        }

        return isHit;
    }

    /**
     * Sums getLeft up the parent chain and stops at the root view's direct child, whose own left
     * is added but not the root's. Example: a view at left 20 in a parent at left 100, whose
     * parent is the root, gives 120.
     */
    protected int getRelativeLeft(View myView) {
        if (myView.getParent() != null && myView.getParent() != myView.getRootView())
            return myView.getLeft() + getRelativeLeft((View) myView.getParent());
        else {
            return myView.getLeft();
        }
    }

    /**
     * Same walk with getTop; isViewHit and onRayEvent flip this top-down value into the upward y
     * that ray positions use.
     */
    protected int getRelativeTop(View myView) {
        if (myView.getParent() != null && myView.getParent() != myView.getRootView())
            return myView.getTop() + getRelativeTop((View) myView.getParent());
        else {
            return myView.getTop();
        }
    }
}
