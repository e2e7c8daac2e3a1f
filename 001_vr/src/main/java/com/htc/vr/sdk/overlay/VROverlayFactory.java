/*
 * Builds the overlay subclass that matches the type code in params and hands the service manager
 * and service to its constructor. Null params, a code with no case below, or a
 * NullPointerException thrown inside the try all give null, so callers must check the result.
 */
package com.htc.vr.sdk.overlay;

import android.util.Log;

class VROverlayFactory
{
	private static final String TAG = "VROverlayFactory";
	
	public static VROverlay getOverlay(VROverlayParams params, IVROverlayServiceManager serviceManager, VROverlayService service)
	{
		if( params == null )
		{
			Log.d(TAG,"getOverlay() params is null, please specify overlay type");
			return null;
		}
		Log.d(TAG,"getOverlay() serviceManager = " + serviceManager);
		try
		{
			// overlay type codes as reported by VROverlayType.getType()
			switch (params.getVROverlayType().getType())
			{
	        case 2: // customize
	        	return new VRCustomizeOverlay(serviceManager, service, params);
	        case 5: // system dialog
	        	return new VRSystemDialogOverlay(serviceManager, service, params);
	        case 6: // keyboard
	            return new VRKeyboardOverlay(serviceManager, service, params);
	        case 7: // stress test
	        	return new VRStressTestOverlay(serviceManager, service, params);
	        case 9: // binary compatibility
	        	return new VRBinaryCompatibilityOverlay(serviceManager, service, params);
			}
			// Codes with no case, such as 1 or 8, fall through to here.
			return null;
	    }
		catch( NullPointerException e )
		{
			// The exception is only logged, so the caller just sees null.
			Log.d( TAG,"getOverlay() e = " + e + " message = " + e.getMessage());
			return null;
		}
    }
   
}
