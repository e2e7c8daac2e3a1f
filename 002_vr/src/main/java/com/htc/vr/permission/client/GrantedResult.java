package com.htc.vr.permission.client;

/**
 * Result of a runtime permission request, read by the engine's scripts. granted[i] tells whether
 * permissions[i] was granted.
 */
public class GrantedResult {
    public String[] permissions = null;
    public boolean[] granted = null;

    public GrantedResult(String[] permissions, boolean[] granted) {
        this.permissions = permissions;
        this.granted = granted;
    }
}
