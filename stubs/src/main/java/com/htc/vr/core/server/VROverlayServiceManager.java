/*
 * Stand-in for the overlay manager of the system VR service (com.htc.vr.core.server/
 * .VROverlayServiceManager), a server outside this project. It keeps the VR activity's status,
 * routes the overlay apps' requests to the activity callback that the VR activity registered, and
 * the activity's events to every registered overlay event callback. Its pass-through overlay keeps
 * whether it is started and shown.
 */
package com.htc.vr.core.server;

import android.os.RemoteException;

import com.htc.vr.sdk.VREventType;
import com.htc.vr.sdk.VRInputId;
import com.htc.vr.sdk.overlay.IVROverlayActivityCallback;
import com.htc.vr.sdk.overlay.IVROverlayEventCallback;
import com.htc.vr.sdk.overlay.IVROverlayServiceManager;
import com.htc.vr.sdk.overlay.IVRPassThroughOverlayApi;
import com.htc.vr.sdk.overlay.VRActivityStatus;
import com.htc.vr.sdk.overlay.VROverlayError;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class VROverlayServiceManager extends IVROverlayServiceManager.Stub {
    private final Map<String, IVROverlayEventCallback> mEventCallbacks = new LinkedHashMap<>();
    private IVROverlayActivityCallback mActivityCallback;
    private VRActivityStatus mStatus = VRActivityStatus.ON_UNKNOWN;
    public String clientVersion;
    public int trackingMode;
    public final PassThrough passThrough = new PassThrough();

    /** The pass-through overlay: started and shown as it is told. */
    public static class PassThrough extends IVRPassThroughOverlayApi.Stub {
        public boolean started;
        public boolean shown;

        @Override
        public void start(boolean sync) {
            started = true;
        }

        @Override
        public void stop(boolean sync) {
            started = false;
            shown = false;
        }

        @Override
        public void show(boolean sync) {
            shown = started;
        }

        @Override
        public void hide(boolean sync) {
            shown = false;
        }
    }

    private interface Event {
        void send(IVROverlayEventCallback callback) throws RemoteException;
    }

    private void broadcast(Event event) throws RemoteException {
        List<IVROverlayEventCallback> callbacks;
        synchronized (this) {
            callbacks = new ArrayList<>(mEventCallbacks.values());
        }
        for (IVROverlayEventCallback callback : callbacks) {
            event.send(callback);
        }
    }

    private interface Request<T> {
        T send(IVROverlayActivityCallback callback) throws RemoteException;
    }

    /** Sends an overlay app's request to the VR activity; without one, the answer is unavailable. */
    private <T> T route(T unavailable, Request<T> request) throws RemoteException {
        IVROverlayActivityCallback callback = activity();
        return callback == null ? unavailable : request.send(callback);
    }

    private IVROverlayActivityCallback activity() {
        synchronized (this) {
            return mActivityCallback;
        }
    }

    // Overlay apps

    @Override
    public synchronized void registerEventCallback(String serviceName, IVROverlayEventCallback callback) {
        mEventCallbacks.put(serviceName, callback);
    }

    @Override
    public synchronized void unRegisterEventCallback(String serviceName) {
        mEventCallbacks.remove(serviceName);
    }

    @Override
    public synchronized VRActivityStatus getVRActivityStatus() {
        return mStatus;
    }

    @Override
    public int getClientVersion() throws RemoteException {
        return route(0, c -> c.getClientVersion());
    }

    @Override
    public int getTrackingMode() {
        return trackingMode;
    }

    @Override
    public IVROverlayActivityCallback getActivityCallback() {
        return activity();
    }

    @Override
    public synchronized void notifyActivityCallbackDied() {
        mActivityCallback = null;
        mStatus = VRActivityStatus.ON_DESTROYED;
    }

    @Override
    public boolean isCurrentVRActivityDied() throws RemoteException {
        return route(true, IVROverlayActivityCallback::isActivityDestroyed);
    }

    @Override
    public IVRPassThroughOverlayApi getPassThroughCallback() {
        return passThrough;
    }

    @Override
    public int genOverlayWithName(String serviceName, int type) throws RemoteException {
        return route(-1, c -> c.genOverlay(type));
    }

    @Override
    public int regenOverlay(int oldOverlayId, int type) throws RemoteException {
        return route(-1, c -> c.regenOverlay(oldOverlayId, type));
    }

    @Override
    public VROverlayError delOverlay(int id) throws RemoteException {
        return route(VROverlayError.OverlayUnavailable, c -> c.delOverlay(id));
    }

    @Override
    public boolean isOverlayShow(int id) throws RemoteException {
        return route(false, c -> c.isOverlayShow(id));
    }

    @Override
    public VROverlayError showOverlay(int id) throws RemoteException {
        return route(VROverlayError.OverlayUnavailable, c -> c.showOverlay(id));
    }

    @Override
    public VROverlayError hideOverlay(int id) throws RemoteException {
        return route(VROverlayError.OverlayUnavailable, c -> c.hideOverlay(id));
    }

    @Override
    public VROverlayError setOverlaySize(int id, float size) throws RemoteException {
        return route(VROverlayError.OverlayUnavailable, c -> c.setOverlaySize(id, size));
    }

    @Override
    public VROverlayError setOverlayWidth(int id, float width) throws RemoteException {
        return route(VROverlayError.OverlayUnavailable, c -> c.setOverlayWidth(id, width));
    }

    @Override
    public VROverlayError setOverlayHeight(int id, float height) throws RemoteException {
        return route(VROverlayError.OverlayUnavailable, c -> c.setOverlayHeight(id, height));
    }

    @Override
    public VROverlayError setShowGaze(int id, boolean show) throws RemoteException {
        return route(VROverlayError.OverlayUnavailable, c -> c.setShowGaze(id, show));
    }

    @Override
    public VROverlayError setBlendOverlayColor(int id, float red, float green, float blue) throws RemoteException {
        return route(VROverlayError.OverlayUnavailable, c -> c.setBlendOverlayColor(id, red, green, blue));
    }

    @Override
    public float[] getBlendOverlayColor(int id) throws RemoteException {
        return route(null, c -> c.getBlendOverlayColor(id));
    }

    @Override
    public VROverlayError setBlendOverlayAlpha(int id, float alpha) throws RemoteException {
        return route(VROverlayError.OverlayUnavailable, c -> c.setBlendOverlayAlpha(id, alpha));
    }

    @Override
    public float getBlendOverlayAlpha(int id) throws RemoteException {
        return route(0f, c -> c.getBlendOverlayAlpha(id));
    }

    @Override
    public VROverlayError setOverlayPose(int id, double[] pose) throws RemoteException {
        return route(VROverlayError.OverlayUnavailable, c -> c.setOverlayPose(id, pose));
    }

    @Override
    public VROverlayError setOverlayAbsolutePosition(int id, double[] vec) throws RemoteException {
        return route(VROverlayError.OverlayUnavailable, c -> c.setOverlayAbsolutePosition(id, vec));
    }

    @Override
    public VROverlayError setOverlayFixedPosition(int id, double[] pos) throws RemoteException {
        return route(VROverlayError.OverlayUnavailable, c -> c.setOverlayFixedPosition(id, pos));
    }

    @Override
    public float[] getOverlayFixedPosition(int id) throws RemoteException {
        return route(null, c -> c.getOverlayFixedPosition(id));
    }

    @Override
    public int getOverlayTransformType(int id) throws RemoteException {
        return route(-1, c -> c.getOverlayTransformType(id));
    }

    // The VR activity

    @Override
    public synchronized void registerCallbackVersion(String version, IVROverlayActivityCallback callback) {
        clientVersion = version;
        mActivityCallback = callback;
    }

    @Override
    public void onVROverlayResume() throws RemoteException {
        synchronized (this) {
            mStatus = VRActivityStatus.ON_RESUME;
        }
        broadcast(IVROverlayEventCallback::onVROverlayResume);
    }

    @Override
    public void onVROverlayPause() throws RemoteException {
        synchronized (this) {
            mStatus = VRActivityStatus.ON_PAUSE;
        }
        broadcast(IVROverlayEventCallback::onVROverlayPause);
    }

    @Override
    public void onVROverlayDestroy() throws RemoteException {
        synchronized (this) {
            mStatus = VRActivityStatus.ON_DESTROYED;
        }
        broadcast(IVROverlayEventCallback::onVROverlayDestroy);
    }

    @Override
    public void triggerClientReady() throws RemoteException {
        broadcast(IVROverlayEventCallback::onVRActivityChanged);
    }

    @Override
    public void onButtonEvent(VREventType type, VRInputId inputId) throws RemoteException {
        broadcast(c -> c.onButtonEvent(type, inputId));
    }

    @Override
    public void onButtonDeviceEvent(VREventType type, VRInputId inputId, int deviceIndex) throws RemoteException {
        broadcast(c -> c.onButtonDeviceEvent(type, inputId, deviceIndex));
    }

    @Override
    public void onReceiveEvent(int type, int inputId, int deviceIndex) throws RemoteException {
        broadcast(c -> c.onReceiveEvent(type, inputId, deviceIndex));
    }

    @Override
    public void onRayEvent(int id, float x, float y, int deviceIndex) throws RemoteException {
        broadcast(c -> c.onRayEvent(id, x, y, deviceIndex));
    }

    @Override
    public void onInteractionModeChange(int mode) throws RemoteException {
        broadcast(c -> c.onInteractionModeChange(mode));
    }

    @Override
    public void onGazeTriggerTypeChange(int mode) throws RemoteException {
        broadcast(c -> c.onGazeTriggerChange(mode));
    }

    @Override
    public void onOverlayShow(int overlayId) throws RemoteException {
        broadcast(c -> c.onOverlayShow(overlayId));
    }

    @Override
    public void onOverlayDismiss(int overlayId) throws RemoteException {
        broadcast(c -> c.onOverlayDismiss(overlayId));
    }

    @Override
    public void onDefaultTriggerIdChanged(VRInputId id) throws RemoteException {
        broadcast(c -> c.onDefaultTriggerIdChanged(id));
    }
}
