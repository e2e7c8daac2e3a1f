/*
 * Presentation dialog for an external display that fills the screen with opaque black and, when a
 * view is supplied, places that view on top. With no view it acts as a plain blank screen.
 */
package com.htc.vr.sdk;

import android.app.Presentation;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.widget.FrameLayout;

public class VRPresentation extends Presentation {
    static final String TAG = "VRPresentation";
    private View mView;
    private FrameLayout mFrameLayout;

    /**
     * With this constructor onCreate adds no child, so only the black layout is shown.
     */
    public VRPresentation(Context outerContext, Display display) {
        super(outerContext, display);
        mView = null;
        Log.v(TAG, "VRPresentation constructor, mView=null");
    }
    /**
     * Creates a new VRPresentation.
     */
    public VRPresentation(Context outerContext, Display display, View view) {
        super(outerContext, display);
        mView = view;
        Log.v(TAG, "VRPresentation constructor");
    }
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        FrameLayout.LayoutParams layoutparams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT);
        FrameLayout frameLayout = new FrameLayout(getContext());
        frameLayout.setLayoutParams(layoutparams);
        // 0xFF000000 is fully opaque black in ARGB.
        frameLayout.setBackgroundColor(0xFF000000);
        if(mView!=null){
            frameLayout.addView(mView);  // Put the supplied view on top of the black background
        }
        setContentView(frameLayout); // This is presentation's rootview, default add to external display

        Log.v(TAG, "VRPresentation onCreate");
    }

}
