// Stand-in for com.unity3d.player.UnityPlayer, the player view of the Unity engine. The engine is
// not rebuilt: this view only holds the SurfaceView that the activity looks up, and records the
// calls and messages the activity passes to the engine.
package com.unity3d.player;

import android.content.Context;
import android.content.res.Configuration;
import android.util.Log;
import android.view.InputEvent;
import android.view.SurfaceView;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

public class UnityPlayer extends FrameLayout {
    private static final String TAG = "UnityPlayer(stand-in)";

    /** Every UnitySendMessage, oldest first, as "gameObject.method(argument)". */
    public static final List<String> sentMessages = new ArrayList<>();

    /** The calls the activity made on this player, oldest first, such as "resume" or "windowFocusChanged(true)". */
    public final List<String> calls = new ArrayList<>();

    public UnityPlayer(Context context) {
        super(context);
        addView(new SurfaceView(context));
    }

    public static synchronized void UnitySendMessage(String gameObject, String method, String argument) {
        String message = gameObject + "." + method + "(" + argument + ")";
        Log.d(TAG, "UnitySendMessage " + message);
        sentMessages.add(message);
    }

    private void record(String call) {
        Log.d(TAG, call);
        calls.add(call);
    }

    public void resume() {
        record("resume");
    }

    public void pause() {
        record("pause");
    }

    public void quit() {
        record("quit");
    }

    public void lowMemory() {
        record("lowMemory");
    }

    public void windowFocusChanged(boolean hasFocus) {
        record("windowFocusChanged(" + hasFocus + ")");
    }

    public void configurationChanged(Configuration newConfig) {
        record("configurationChanged");
    }

    /** The engine takes every event it is given. */
    public boolean injectEvent(InputEvent event) {
        record("injectEvent(" + event.getClass().getSimpleName() + ")");
        return true;
    }
}
