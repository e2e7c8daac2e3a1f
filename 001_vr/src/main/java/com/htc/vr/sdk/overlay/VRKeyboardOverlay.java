/*
 * Turns a keyboard view into a VR overlay that is driven by pointer rays. onRayEvent maps each ray
 * hit, given as fractions of the view's measured size, to a key view. It moves hover and focus
 * from the previous key to the new one with synthetic mouse hover events, then tells ray listeners
 * about the change. Rays from device -1 also run a VRGaze dwell on the hovered key, and when the
 * dwell completes a trigger release is issued on the UI thread. showOverlay attaches the view
 * under the overlay root, while hideOverlay and the pause and destroy callbacks detach it and stop
 * any dwell.
 */
package com.htc.vr.sdk.overlay;

import android.os.RemoteException;
import android.os.SystemClock;
import android.util.Log;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.htc.vr.sdk.VREventType;
import com.htc.vr.sdk.VRInputId;

import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class VRKeyboardOverlay extends VROverlay {

    private final String TAG = "VRKeyboardOverlay";

    /**
     * One dwell timer per overlay. It is started and stopped only for rays whose deviceIndex is
     * -1.
     */
    private VRGaze mGaze = new VRGaze();

    /**
     * FOR INTERNAL USE
     */
    VRKeyboardOverlay(IVROverlayServiceManager mgr, VROverlayService service, VROverlayParams params) {
        super(mgr, service, params);

        // Dwell progress, 0 to 100, goes straight to the activity callback on the timer thread.
        mGaze.setInProgressListener(new VRGaze.InProgressListener() {
            @Override
            public void inProgress(int percentage) {
                sendGazePercentage(percentage);
            }
        });
        mGaze.setOnTriggerListener(new VRGaze.OnTriggerListener() {
            @Override
            public void onTrigger() {
                // The trigger fires on the timer thread, so the button event is handed to the UI
                // thread, where key views may be touched.
                mService.runOnUiThreadSync(new Runnable() {
                    @Override
                    public void run() {
                        // A gaze trigger acts as a trigger release from the gaze device (-1)
                        onButtonEvent(VREventType.ButtonUnpressed.getValue(), VRInputId.Trigger.getValue(), -1);
                    }
                });
            }
        });
    }

    /**
     * The root view exists only after a showOverlay call, so a resume before any show adds
     * nothing.
     */
    protected void onVROverlayResume() {
        super.onVROverlayResume();
        if (mOverlayViewRoot != null) {
            Log.d(TAG, "onVROverlayResume() mService.mServiceName = " + mService.mServiceName);
            addOverlayView(mOverlayViewRoot);
        }
    }

    protected void onVROverlayPause() {
        super.onVROverlayPause();
        // The dwell is stopped before the view is removed, so a countdown cannot complete and
        // press a key while paused.
        stopGaze();
        if (mOverlayViewRoot != null) {
            Log.d(TAG, "onVROverlayPause() mService.mServiceName = " + mService.mServiceName);
            removeOverlayView(mOverlayViewRoot);
        }
    }

    protected void onVROverlayDestroy() {
        super.onVROverlayDestroy();
        stopGaze();
        if (mOverlayViewRoot != null) {
            Log.d(TAG, "onVROverlayDestroy() mService.mServiceName = " + mService.mServiceName);
            removeOverlayView(mOverlayViewRoot);
        }
    }

    protected void onDestroy() {
        super.onDestroy();
        stopGaze();
        if (mOverlayViewRoot != null) {
            removeOverlayView(mOverlayViewRoot);
        }
    }

    protected void onRayEvent(int id, float valueX, float valueY, int deviceIndex) {
        // An id of -1 addresses every overlay
        boolean forCurrentOverlay = (id == -1 || getOverlayId() == id);
        if (!forCurrentOverlay) {
            return;
        }

        if (mOverlayView == null) {
            return;
        }

        // The key-local coordinates are reset to -1 on every ray event.
        mKeyboardViewX = -1f;
        mKeyboardViewY = -1f;

        // Ray values are fractions of the view's measured size. For example, with a width of 1000
        // and valueX of 0.25, curX is 250.
        float curX = valueX * mOverlayView.getMeasuredWidth();
        float curY = valueY * mOverlayView.getMeasuredHeight();
        mPreHitView = mHitView;
        mHitView = getHitView(curX, curY);
        // The map is cleared first, so it holds at most one entry: the device that sent this ray.
        mHitViewMap.clear();
        mHitViewMap.put(deviceIndex, mHitView);

        MotionEvent event;
        if (mHitView != null) {//Aim at key button

            float offsetX = getRelativeLeft(mHitView);
            // offsetY is the distance from the overlay's bottom edge to the key's bottom edge. For
            // example, with an overlay height of 400, a key top of 300 and a key height of 50,
            // offsetY is 50, so a curY of 70 gives a keyViewY of 20.
            float offsetY = mOverlayView.getMeasuredHeight()
                    - getRelativeTop(mHitView) - mHitView.getHeight();
            float keyViewX = curX - offsetX;
            float keyViewY = curY - offsetY;

            // On a change of key, the old key gets HOVER_EXIT at (-1, -1), and this event sends no
            // HOVER_MOVE. The new key is entered in the block below.
            if (mHitView != mPreHitView) {
                // Remove hover event on previous key button
                if (mPreHitView != null) {
                    mPreHitView.setFocusable(false);
                    mPreHitView.setFocusableInTouchMode(false);
                    mPreHitView.requestFocus();
                    mPreHitView.setHovered(false);

                    event = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_HOVER_EXIT, -1, -1, 0);
                    event.setSource(InputDevice.SOURCE_MOUSE);
                    mPreHitView.dispatchGenericMotionEvent(event);
                }

                // A gaze dwell counts for one key only. Moving to another key stops it here, and
                // it is started again when the new key is entered below.
                if (deviceIndex == -1) {
                    if (mGaze.isTimerStart()) {
                        mGaze.stopTimer();
                    }
                }
            } else {
                // The ray is still on the same key, so a hover move is sent in key-local
                // coordinates.
                event = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_HOVER_MOVE, keyViewX, keyViewY, 0);
                event.setSource(InputDevice.SOURCE_MOUSE);
                mHitView.dispatchGenericMotionEvent(event);
            }

            // isHovered keeps HOVER_ENTER and the dwell start to once per key. stopGaze clears the
            // hover so a later gaze can enter the key again.
            if (!mHitView.isHovered()) {
                mHitView.setFocusable(true);
                mHitView.setFocusableInTouchMode(true);
                mHitView.requestFocus();
                mHitView.setHovered(true);

                event = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_HOVER_ENTER, keyViewX, keyViewY, 0);
                event.setSource(InputDevice.SOURCE_MOUSE);
                mHitView.dispatchGenericMotionEvent(event);

                if (deviceIndex == -1) {
                    if (!mGaze.isTimerStart()) {
                        mGaze.startTimer();
                    }
                }
            }
        } else {//Aim out key button
            // mPreHitView holds the last mHitView, so only the first miss after a key sends
            // HOVER_EXIT. Later misses find it null.
            if (mPreHitView != null) {
                mPreHitView.setFocusable(false);
                mPreHitView.setFocusableInTouchMode(false);
                mPreHitView.requestFocus();
                mPreHitView.setHovered(false);

                //Add hover out event on previous hit view
                event = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_HOVER_EXIT, -1, -1, 0);
                event.setSource(InputDevice.SOURCE_MOUSE);
                mPreHitView.dispatchGenericMotionEvent(event);

                if (deviceIndex == -1) {
                    if (mGaze.isTimerStart()) {
                        mGaze.stopTimer();
                    }
                }
            }
        }

        // After rayEvent, sets up the hitView and its event, we can notify clients.
        Set<Map.Entry<View, VROverlay.OnRayEventListener>> rayEventListenerSet = overlayOnRayEventListenerMap.entrySet();
        Iterator<Map.Entry<View, VROverlay.OnRayEventListener>> iter = rayEventListenerSet.iterator();
        while (iter.hasNext()) {
            Map.Entry<View, VROverlay.OnRayEventListener> entry = iter.next();
            View v = entry.getKey();
            OnRayEventListener l = entry.getValue();
            if (l != null) {
                try {
                    if (v == mHitView) {
                        l.onRayIn(v);
                        l.onRayHover(v, curX, curY);
                    } else if (v == mPreHitView) {
                        l.onRayOut(v);
                    }
                } catch (Exception e) {
                    // A listener that throws is removed through the iterator, which lets the loop
                    // go on without a ConcurrentModificationException. Later events skip that
                    // listener.
                    iter.remove();
                    Log.d(TAG, "onRayEvent() e = " + e);
                }
            }
        }

    }

    protected VROverlayError sendOverlayView(View view) {
        // Without a service, nothing is sent. Otherwise, the service sends the view as a bitmap
        // under this overlay's id.
        if (mService == null) {
            return VROverlayError.OverlayUnavailable;
        }
        return mService.sendViewBitmap(view, getOverlayId());
    }

    public VROverlayError setOverlayAbsolutePosition(double[] vec) {
        if (!isOverlayAvailable()) {
            return VROverlayError.OverlayUnavailable;
        }

        // If the remote call throws, the result stays OverlayUnavailable.
        VROverlayError error = VROverlayError.OverlayUnavailable;
        try {
            error = mServiceManager.setOverlayAbsolutePosition(overlayId, vec);
        } catch (RemoteException e) {
            Log.d(TAG, "setOverlayAbsolutePosition() e = " + e);
        }
        return error;
    }

    /**
     * Dismisses the overlay in the current frame
     *
     * @return If overlay is not available, it returns OverlayUnavailable error.
     */
    public VROverlayError hideOverlay() {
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
        // The view is detached and the dwell stopped even when the remote hide fails or throws.
        removeOverlayView(mOverlayViewRoot);
        stopGaze();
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
    public VROverlayError showOverlay(View view) {
        Log.d(TAG, "showOverlay(id=" + getOverlayId() + ") Begin");
        if (!isOverlayAvailable()) {
            return VROverlayError.OverlayUnavailable;
        }

        if (view == null) {
            return VROverlayError.InvalidParameter;
        }

        Log.d(TAG, "showOverlay(id=" + getOverlayId() + ") mService.mServiceName = " + mService.mServiceName);

        // The field is set before the UI runnable, which reads it instead of the parameter.
        mOverlayView = view;
        mService.runOnUiThreadSync(new Runnable() {
            // Runs on UI thread
            @Override
            public void run() {
                // The root is cleared so that it holds only this view. An Android view can have
                // only one parent, so the view is detached from any earlier parent before addView.
                mOverlayViewRoot.removeAllViews();

                if (mOverlayView.getParent() != null) {
                    // First, remove this layout from previous parent
                    ((ViewGroup) mOverlayView.getParent()).removeView(mOverlayView);
                }

                // Second, add this layout to new parent.
                mOverlayViewRoot.addView(mOverlayView);

                addOverlayView(mOverlayViewRoot);
            }
        });

        // The service is asked to show on every call, whether or not the overlay is already shown.
        // A RemoteException leaves OverlayUnavailable.
        VROverlayError error = VROverlayError.OverlayUnavailable;
        try {
            error = mServiceManager.showOverlay(overlayId);
        } catch (RemoteException e) {
            Log.d(TAG, "showOverlay(id=" + getOverlayId() + ") e = " + e);
        }

        // dispatch for first time.
        mOverlayPreDrawListener.onPreDraw();
        Log.d(TAG, "showOverlay(id=" + getOverlayId() + ") End");
        return error;
    }

    /**
     * Stops a running gaze dwell, so no key is pressed on a hidden or paused overlay. The key it
     * ran on loses its hover, so the next gaze on that key dwells anew.
     */
    private void stopGaze() {
        // Hover is cleared only when a dwell was actually running.
        if (mGaze.isTimerStart()) {
            mGaze.stopTimer();
            if (mHitView != null) {
                mHitView.setHovered(false);
            }
        }
    }

    private void sendGazePercentage(int percentage) {
        // This runs on the VRGaze timer thread. A failed remote update is dropped without a log.
        try {
            IVROverlayActivityCallback callback = mServiceManager.getActivityCallback();
            if (callback != null) {
                callback.setGazePercentage(percentage);
            }
        } catch (RemoteException e) {
        }
    }

    /**
     * Will notify keyboard primaryCode and list of  scan codes to  the user
     *
     * @param primaryCode Which keyboard button clicked
     * @param scanCodes   List of integer values associated with button clicked
     * @return Always None
     */
    public VROverlayError sendKeyboardViewKeyCode(int primaryCode, int[] scanCodes) {
        // Each registered keyboard listener gets the same codes. A listener that throws is
        // removed, and the result is None either way.
        Set<Map.Entry<View, VROverlay.OnKeyboardEventListener>> keyboardEventListenerSet = overlayOnKeyboardEventListenerMap.entrySet();
        Iterator<Map.Entry<View, VROverlay.OnKeyboardEventListener>> iter = keyboardEventListenerSet.iterator();
        while (iter.hasNext()) {
            Map.Entry<View, VROverlay.OnKeyboardEventListener> entry = iter.next();
            OnKeyboardEventListener l = entry.getValue();
            if (l != null) {
                try {
                    l.onKey(primaryCode, scanCodes);
                } catch (Exception e) {
                    iter.remove();
                    Log.d(TAG, "sendKeyboardViewKeyCode() e = " + e);
                }
            }
        }
        return VROverlayError.None;
    }

}// ~VRKeyboardOverlay
