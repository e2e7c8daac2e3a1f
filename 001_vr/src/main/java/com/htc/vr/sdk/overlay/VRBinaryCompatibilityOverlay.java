package com.htc.vr.sdk.overlay;

import android.os.RemoteException;
import android.util.Log;
import android.view.View;

/**
 * Customized overlay that is placed at the fixed position (0, 0, -1) and shown as soon as it is generated.
 */
public class VRBinaryCompatibilityOverlay extends VRCustomizeOverlay {
    private final String TAG = "VRStressTestOverlay";

    VRBinaryCompatibilityOverlay(IVROverlayServiceManager serviceMgr, VROverlayService context, VROverlayParams overlayParams){
        super(serviceMgr, context, overlayParams);
    }

    @Override
    protected boolean genOverlay() {
        // Placement and showing only happen after the base overlay was created.
        boolean ret = super.genOverlay();
        if(!ret) return ret;

        if(mServiceManager == null) return false;
        try {
            // Fixed position (0, 0, -1).
            double[] t = {0,0, -1};
            mServiceManager.setOverlayFixedPosition(overlayId, t);
            mServiceManager.showOverlay(overlayId);

        } catch (RemoteException e) {
            // A service call failure reports the overlay as not generated.
            Log.d(TAG, "genOverlay() e = "+ e);
            return false;
        }
        Log.d(TAG, "genOverlay() overlayId =  " + overlayId );
        return true;
    }

    @Override
    protected boolean regenOverlay(int pre_id) {
        boolean ret = super.regenOverlay(pre_id);
        if(!ret) return ret;

        if(mServiceManager == null) return false;
        try {

            // Regeneration gets a new overlayId, so the fixed position and visibility are applied
            // again.
            double[] t = {0,0, -1};
            mServiceManager.setOverlayFixedPosition(overlayId, t);
            mServiceManager.showOverlay(overlayId);

        } catch (RemoteException e) {
            Log.d(TAG, "regenOverlay() e = "+ e);
            return false;
        }
        Log.d(TAG, "regenOverlay() overlayId =  " + overlayId );
        return true;
    }

    /**
     * Shows the given view on the overlay plane.
     * @param view The UI view which will be shown on overlay plane.
     * @return Return VROverlayError code.
     */
    @Override
    public VROverlayError showOverlay(View view) {
        VROverlayError overlayerr = VROverlayError.OverlayUnavailable;
        // When unavailable, returns without storing the view.
        if (!isOverlayAvailable()) return overlayerr;

        // Stored before the base call, so it is kept even if that call reports an error.
        mOverlayView = view;
        overlayerr = super.showOverlay(view);
        return  overlayerr;
    }

    /**
     * Not supported by this overlay.
     *
     * @return Always VROverlayError.OverlayUnavailable.
     */
    public VROverlayError serverToClientTest() {
        return VROverlayError.OverlayUnavailable;
    }
}
