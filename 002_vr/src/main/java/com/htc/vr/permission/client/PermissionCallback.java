package com.htc.vr.permission.client;

/**
 * Implemented by the engine's scripts. Receives the result of a runtime permission request.
 */
public interface PermissionCallback {
    void onRequestCompletedwithObject(GrantedResult result);
}
