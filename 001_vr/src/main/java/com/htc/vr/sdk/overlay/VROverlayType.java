package com.htc.vr.sdk.overlay;

/**
 * The kind of overlay that VROverlayService.getVROverlay(VROverlayParams) makes.
 */
public enum VROverlayType
{
	Customize(2),
	SystemDialog(5),
	Keyboard(6),
	StressTest(7),
	BinaryCompatibility(9);

	private int type;

	VROverlayType(int type)
	{
		this.type = type;
	}

	public int getType()
	{
		return type;
	}
}
