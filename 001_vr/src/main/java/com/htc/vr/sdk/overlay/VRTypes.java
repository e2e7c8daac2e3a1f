package com.htc.vr.sdk.overlay;

import com.htc.vr.sdk.VREventType;

/**
 * Conversions of the int event path.
 */
class VRTypes
{
	/**
	 * The event code of the int path for the value of a VREventType.
	 */
	static int getNewEventType(int oldEventValue)
	{
		return VREventType.getNewEventType(oldEventValue);
	}

	/**
	 * Whether the flag set holds the input id's bit (1 << inputId).
	 */
	static boolean containInputIdFlag(int flags, int inputId)
	{
		return (flags & (1 << inputId)) != 0;
	}
}
