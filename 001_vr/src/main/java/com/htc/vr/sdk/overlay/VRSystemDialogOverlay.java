package com.htc.vr.sdk.overlay;

/**
 * A system dialog shown as an overlay (factory type 5). It shows an app View like
 * VRCustomizeOverlay does.
 */
public class VRSystemDialogOverlay extends VRCustomizeOverlay {

    /**
     * FOR INTERNAL USE
     */
    VRSystemDialogOverlay(IVROverlayServiceManager mgr, VROverlayService service,
            VROverlayParams params) {
        super(mgr, service, params);
    }
}
