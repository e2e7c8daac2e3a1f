package com.htc.vr.sdk.overlay;

/**
 * Position of an overlay fixed to the user's view.
 */
public class VROverlayPosition
{
	public float X;
	public float Y;
	public float Z;
	private VROverlayError error = VROverlayError.None;

	void setError()
	{
		error = VROverlayError.RequestFailed;
	}

	public VROverlayError getError()
	{
		return error;
	}
}
