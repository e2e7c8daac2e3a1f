/*
 * Abstract base that forwards each connector callback to a wrapped VRBaseServiceConnector when one
 * is set. When none is set, every forward does nothing, and onPassThroughStatusChanged returns
 * false. Subclasses add behaviour by overriding a method and can call the base to keep the
 * forwarding.
 */
package com.htc.vr.sdk;

import android.app.Activity;
import android.content.ServiceConnection;
import android.os.Bundle;

public abstract class VRServiceConnectorDecorator extends VRBaseServiceConnector {
    private final static String TAG = "VRSCD";
    protected String SERVICE_PACKAGE_NAME = "com.htc.vr.core.server";
    /**
     * Built from SERVICE_PACKAGE_NAME when the field is initialised; changing the package name
     * later does not update this value.
     */
    protected String SERVICE_CLASS_NAME = SERVICE_PACKAGE_NAME + ".VROverlayServiceManager";

    protected VRBaseServiceConnector mServiceConnector;
    /**
     * Declared here, so it hides any inherited field of the same name; code in this class and its
     * subclasses reads this one.
     */
    protected Activity mOwner;
    protected ServiceConnection mConnection;

    public VRServiceConnectorDecorator(VRBaseServiceConnector service) {
        mServiceConnector = service;
    }

    public VRServiceConnectorDecorator() {
    }

    @Override
    public void onCreate(Activity owner, Bundle savedInstanceState) {
        // The owner is passed on but not stored here; mOwner stays as set by a subclass.
        if (mServiceConnector != null)
            mServiceConnector.onCreate(owner, savedInstanceState);
    }

    @Override
    public void onVRActivityResume() {
        if (mServiceConnector != null)
            mServiceConnector.onVRActivityResume();
    }

    @Override
    public void onVRActivityPause() {
        if (mServiceConnector != null)
            mServiceConnector.onVRActivityPause();
    }

    @Override
    public void onDestroy() {
        if (mServiceConnector != null)
            mServiceConnector.onDestroy();
    }

    @Override
    public void onButtonEvent(int type, int id){
        if (mServiceConnector != null)
            mServiceConnector.onButtonEvent(type, id);
    }

    @Override
    public void onButtonEvent(int type, int key, int device) {
        if (mServiceConnector != null)
            mServiceConnector.onButtonEvent(type, key, device);
    }


    @Override
    public void onRayEvent(int id, float x, float y, int deviceIndex) {
        if (mServiceConnector != null)
            mServiceConnector.onRayEvent(id, x, y, deviceIndex);
    }

    @Override
    public void onVROverlayResume(){
        if (mServiceConnector != null)
            mServiceConnector.onVROverlayResume();
    }

    @Override
    public void triggerClientReady(){
        if (mServiceConnector != null)
            mServiceConnector.triggerClientReady();
    }

    @Override
    public void onHMDLostTracking(boolean lost) {
        if (mServiceConnector != null)
            mServiceConnector.onHMDLostTracking(lost);
    }

    @Override
    public void onOverlayShow(int overlayId) {
        if (mServiceConnector != null)
            mServiceConnector.onOverlayShow(overlayId);
    }

    @Override
    public void onOverlayDismiss(int overlayId){
        if (mServiceConnector != null)
            mServiceConnector.onOverlayDismiss(overlayId);
    }

    @Override
    public void onDefaultTriggerIdChanged(int id) {
        if (mServiceConnector != null)
            mServiceConnector.onDefaultTriggerIdChanged(id);
    }

    @Override
    public boolean onPassThroughStatusChanged(int status, boolean sync) {
        // The wrapped connector decides the result; without one the change is reported as not
        // handled.
        if (mServiceConnector != null)
            return mServiceConnector.onPassThroughStatusChanged(status, sync);
        else
            return false;
    }
}
