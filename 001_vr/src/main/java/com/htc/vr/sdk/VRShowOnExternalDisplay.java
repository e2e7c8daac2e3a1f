/*
 * Manages two presentations on the selected external display. The blank one is a black screen; the
 * mirror one holds a new SurfaceView whose surface is registered with the native side as a virtual
 * display. show(true, type) replaces any earlier mirror presentation, and show(false) tears it
 * down. showBlank puts up at most one blank presentation and dismisses it on request. Both paths
 * pick their target through findExternalDisplay, which ignores displays whose names contain
 * "Overlay" or "HDMI".
 */
package com.htc.vr.sdk;

import android.content.Context;
import android.hardware.display.DisplayManager;
import android.util.Log;
import android.view.Display;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.WindowManager;

public class VRShowOnExternalDisplay {
    private final String TAG = "VRShowOnExternalDisplay";
    private Context mContext = null;
    private VRPresentation mPresentation = null;
    private VRPresentation mBlankPresentation = null;
    private Display mExternalDisplay = null;
    private SurfaceView mSurfaceView = null;
    /**
     * Records only the last requested state; it stays true even if no display is found or the
     * native registration fails.
     */
    private boolean mShowing = false;

    public VRShowOnExternalDisplay(Context ctx){
        this.mContext = ctx;
        this.mPresentation = null;
        this.mExternalDisplay = null;
        this.mSurfaceView = null;
        this.mShowing = false;
        this.mBlankPresentation = null;
    }

    private void setExternalDisplay(Display display){
        this.mExternalDisplay = display;
    }

    public boolean isShow(){
        return this.mShowing;
    }

    public void show(boolean show){
        show(show, 2);
    }

    public void show(boolean show, final int type){
        mShowing = show;
        if(show){

            // A fresh SurfaceView is made on every show(true), so the earlier one's surface is
            // released along with its presentation.
            mSurfaceView = new SurfaceView(mContext);
            mSurfaceView.getHolder().addCallback(new SurfaceHolder.Callback(){
                // Native registration index for this surface; 0 means nothing is registered yet.
                int index = 0;
                int mirror_screen_type = type;

                @Override
                public void surfaceCreated(SurfaceHolder holder) {

                }
                @Override
                public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
                    // The surface is handed to the native side once it has a size; a later size or
                    // format change replaces the earlier registration.
                    if(index > 0){
                        VRPlatform.nativeVirtualDisplayRemove(index);
                    }
                    // Example: the first size change registers and stores the index, say 3; the
                    // next change removes 3 before registering again.
                    index = VRPlatform.nativeVirtualDisplayAdd(holder.getSurface(), mirror_screen_type, 2);
                    if(index <= 0){
                        // A non-positive index counts as failure and tears the mirror presentation
                        // down.
                        clear();
                    }
                }

                @Override
                public void surfaceDestroyed(SurfaceHolder holder) {
                    if(index > 0){
                        VRPlatform.nativeVirtualDisplayRemove(index);
                    }

                }
            });
            // When a display is found, the surface callbacks fire after the presentation shows
            // this view.
            findExternalDisplay();
            if(mExternalDisplay != null){
                // clear
                if(mPresentation != null) {
                    mPresentation.dismiss();
                    mPresentation = null;
                }
                mPresentation = new VRPresentation(mContext, mExternalDisplay, mSurfaceView);
                try {
                    mPresentation.show();
                    Log.d(TAG, "Start showing on external display");
                } catch (WindowManager.InvalidDisplayException e) {
                    Log.d(TAG, "Fail to presentation show");
                }
            }
            else{
                Log.d(TAG, "No external display exist.");
                clear();
            }
        }
        else
        {
            clear();
        }
    }

    public void showBlank(boolean show){
        if(show){
            // A repeated request is ignored while a blank presentation is up.
            if(mBlankPresentation != null){
                Log.d(TAG, "Blank presentation already show");
                return;
            }
            findExternalDisplay();
            if(mExternalDisplay != null){
                mBlankPresentation = new VRPresentation(mContext, mExternalDisplay, null);
                try {
                    mBlankPresentation.show();
                    Log.d(TAG, "Blank presentation show");
                } catch (WindowManager.InvalidDisplayException e) {
                    Log.d(TAG, "Fail to blank presentation show");
                    // Clearing the field lets a later call try again.
                    mBlankPresentation = null;
                }
            }
        }
        else
        {
            if(mBlankPresentation != null) {
                mBlankPresentation.dismiss();
                mBlankPresentation = null;
            }
            Log.d(TAG, "Stop showing blank on external display");
        }
    }

    private void findExternalDisplay(){
        DisplayManager displayMgr = (DisplayManager) mContext.getSystemService(Context.DISPLAY_SERVICE);
        Display[] presentationDisplays = displayMgr.getDisplays(DisplayManager.DISPLAY_CATEGORY_PRESENTATION);
        if (presentationDisplays.length > 0) {
            for (Display display : presentationDisplays) {
                Log.d(TAG, "find presentation display: " + display.getName());
                if(display.getName().contains("Overlay") || display.getName().contains("HDMI")) {
                    Log.d(TAG, "skip display: " + display.getName());
                } else {
                    // If several displays pass the name filter, the last one in the list is used.
                    setExternalDisplay(display);
                }
            }
        }
    }

    /**
     * Clears only the mirror presentation and surface view; the blank presentation and mShowing
     * are left as they are.
     */
    private void clear(){
        if(mPresentation != null) {
            Log.d(TAG, "Stop showing on external display");
            mPresentation.dismiss();
            mPresentation = null;
        }
        if(mSurfaceView != null) {
            mSurfaceView = null;
        }
    }
}
