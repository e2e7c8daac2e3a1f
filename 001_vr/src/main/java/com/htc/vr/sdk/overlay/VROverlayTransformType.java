package com.htc.vr.sdk.overlay;

public enum VROverlayTransformType
{
	None(0),
	Absolute(1),
	Fixed(2);
	
	private int type;
	
	/**
	 * Static, so it is shared by every constant: setError on any one changes getError for all, and
	 * nothing shown resets it.
	 */
	private static VROverlayError overlayError = VROverlayError.None;
		
	
	VROverlayTransformType(int type)
	{
		this.type = type;
	}
	
	int getValue()
	{
		return type;
	}
	
	void setError()
	{
		overlayError = VROverlayError.RequestFailed;
	}	
	public VROverlayError getError()
	{
		return overlayError;
	}
}
