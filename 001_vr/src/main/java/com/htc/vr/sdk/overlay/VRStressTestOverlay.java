/*
 * Extends the customize overlay so that, once the parent creates or re-creates it, the overlay
 * gets the fixed position (0, 0, -1) and is shown through the service manager. showOverlay
 * attaches the given view only on its first call, and every call then sends a bitmap of the
 * overlay root to the service.
 */
package com.htc.vr.sdk.overlay;

import android.os.RemoteException;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

public class VRStressTestOverlay extends VRCustomizeOverlay
{
	private final String TAG = "VRStressTestOverlay";
	
	VRStressTestOverlay(IVROverlayServiceManager serviceManager, VROverlayService service, VROverlayParams params)
	{
		super(serviceManager,service,params);
	}
	
	@Override
	protected boolean genOverlay()
	{
		// A failure from the parent is returned before any remote call is made.
		boolean res = super.genOverlay();
		if( res == false )
		{
			return res;
		}
		if( mServiceManager ==null )
		{
			return false;
		}
		try
		{
        	double[]position = { 0f,0f,-1f };
        	// If either remote call throws, false is returned even when the position was already
        	// set.
        	mServiceManager.setOverlayFixedPosition(this.overlayId, position);
        	mServiceManager.showOverlay( this.overlayId );
				
		}
		catch(RemoteException ee )
		{
			Log.d(TAG,"genOverlay() e = " + ee);
			return false;
		}
		Log.d(TAG,"genOverlay() overlayId =  " + this.overlayId);
		return true;
	}
	
	@Override
	protected boolean regenOverlay(int overlayID)
	{
		boolean res = super.regenOverlay(overlayID);
		if( res == false )
		{
			return res;
		}
		if( mServiceManager ==null )
		{
			return false;
		}
		try
		{
        	double[]position = { 0f,0f,-1f };
        	mServiceManager.setOverlayFixedPosition(this.overlayId, position);
        	mServiceManager.showOverlay( this.overlayId );
		}
		catch( RemoteException ee )
		{
			Log.d(TAG,"regenOverlay() e = " + ee );
			return false;
		}
		Log.d(TAG,"regenOverlay() overlayId =  " + this.overlayId);
		return true;
	}
	
	@Override
	public VROverlayError showOverlay(View root)
	{
		VROverlayError error = VROverlayError.OverlayUnavailable;		
		if( !isOverlayAvailable() )
		{
			return error;			
		}
		// Later calls ignore root and resend the view stored here.
		if( mOverlayView == null ) // first time to render?
		{
			Log.d(TAG,"showOverlay() mOverlayView =  " + mOverlayView);			
			mOverlayView = root;
			mService.runOnUiThreadSync( new Runnable(){
				@Override
				public void run()
				{
					mOverlayViewRoot.removeAllViews();
					// Android will not add a view that still has a parent, so it is detached
					// first.
					if ( mOverlayView.getParent() != null ){
						((ViewGroup)mOverlayView.getParent()).removeView(mOverlayView); //detach it from its previous parent
					}
					mOverlayViewRoot.addView(mOverlayView);					
				}});
		}	
		
		// This runs after the synchronous UI-thread step, so the view is already attached when the
		// bitmap is taken.
		error = mService.sendViewBitmap(mOverlayViewRoot,getOverlayId());
		
		Log.d(TAG,"showOverlay() error =  " + error);
		return error;

	}
}
