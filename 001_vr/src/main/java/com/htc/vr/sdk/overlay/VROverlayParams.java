package com.htc.vr.sdk.overlay;

/**
 * Parameters of the overlay to get from VROverlayService.getVROverlay(VROverlayParams).
 */
public class VROverlayParams
{
	private VROverlayType overlayType;

	public VROverlayParams(VROverlayType overlayType)
	{
		this.overlayType = overlayType;
	}

	public VROverlayType getVROverlayType()
	{
		return overlayType;
	}
}
