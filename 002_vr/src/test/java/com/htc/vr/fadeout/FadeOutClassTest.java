/*
 * Checks that a fade-out started on a fully set-up WVRUnityVRActivity waits out the configured
 * fadeout_duration before it launches the home screen with a quick-menu event. The test configures
 * the activity, completes its environment check and marks the client ready before the fade starts.
 * It then advances the main looper by hand to just past the duration.
 */
package com.htc.vr.fadeout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import com.htc.vr.StandIns;
import com.htc.vr.unity.ShadowVRDispVsync;
import com.htc.vr.unity.WVRUnityVRActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowVRDispVsync.class)
public class FadeOutClassTest {
    @Test
    public void fadesOutThenOpensTheQuickMenu() {
        StandIns.register();
        WVRUnityVRActivity activity = Robolectric.setupActivity(WVRUnityVRActivity.class);
        Bundle config = new Bundle();
        config.putString("fadeout_duration", "300");
        // fadeout_duration is given as a string; the looper steps below show it is read as
        // milliseconds.
        activity.onConfigChanged(config);
        activity.onVrEnvironmentVerifyCompleted(false);
        activity.triggerClientReady();

        FadeOutClass.getInstance(activity).FadeOut();
        // At exactly 300 ms nothing has started yet, so the launch falls strictly after the
        // duration; the next millisecond crosses it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertNull("still fading", shadowOf(activity).peekNextStartedActivity());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        Intent home = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_MAIN, home.getAction());
        assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
        // The flags are compared as a whole, so any extra flag on the intent fails the test.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS, home.getFlags());
        assertEquals(1, home.getIntExtra("QuickMenuEvent", 0));
    }
}
