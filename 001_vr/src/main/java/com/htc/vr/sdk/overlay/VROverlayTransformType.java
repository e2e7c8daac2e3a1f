package com.htc.vr.sdk.overlay;

public enum VROverlayTransformType
{
	None(0),
	Absolute(1),
	Fixed(2);
	
	private int type;
	
	/**
	 * Held by each constant: setError on one does not change getError of the others. clearError
	 * resets it.
	 */
	private VROverlayError overlayError = VROverlayError.None;
		
	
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
	void clearError()
	{
		overlayError = VROverlayError.None;
	}	
	public VROverlayError getError()
	{
		return overlayError;
	}
}
