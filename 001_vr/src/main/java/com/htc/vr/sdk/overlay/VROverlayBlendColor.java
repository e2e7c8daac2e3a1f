/*
 * Carries red, green and blue, which only package-private setters in this package can set, along
 * with an error status.
 */
package com.htc.vr.sdk.overlay;

/**
 * Blend color of an overlay, each component from 0 to 1.
 */
public class VROverlayBlendColor
{
	private float red;
	private float green;
	private float blue;
	/**
	 * Stays None unless setError runs; nothing here sets it back.
	 */
	private VROverlayError error = VROverlayError.None;

	void setError()
	{
		error = VROverlayError.RequestFailed;
	}

	void setRed(float red)
	{
		this.red = red;
	}

	void setGreen(float green)
	{
		this.green = green;
	}

	void setBlue(float blue)
	{
		this.blue = blue;
	}

	public float getRed()
	{
		return red;
	}

	public float getGreen()
	{
		return green;
	}

	public float getBlue()
	{
		return blue;
	}

	public VROverlayError getError()
	{
		return error;
	}
}
