/*
 * Ties audio behaviour to an Activity's lifecycle. onCreate has to run first, because it fetches
 * the AudioManager that every other method uses, and the Context must be an Activity. While the
 * activity is resumed the alarm stream is muted, and its earlier level is restored on pause.
 * Volume key presses adjust the music stream and raise a counter. A Handler-driven runnable drains
 * the counter, broadcasting the current music volume once per 200 ms until the counter reaches
 * zero.
 */
package com.htc.vr.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;

public class VRAudioManager {

    private String TAG = "VRAudioManager";

    private AudioManager mAudioManager;
    private Context mContext;
    /**
     * Alarm level saved in onResume and written back in onPause.
     */
    private int mAlarmVolume;

    public VRAudioManager(Context con){
        mContext = con;
    }

    public void onCreate(Bundle savedInstanceState){
        Log.d(TAG, "onCreate" );
        mAudioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
        // Makes the hardware volume keys control the music stream while this activity is in front.
        Activity activity = (Activity) mContext;
        activity.setVolumeControlStream(AudioManager.STREAM_MUSIC);
    }

   public void onStart(){

    }

    public void onResume(){
        Log.d(TAG, "onResume" );
        // Saves the level before setting it to 0, so onPause can put it back.
        mAlarmVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_ALARM);
        mAudioManager.setStreamVolume(AudioManager.STREAM_ALARM,0,AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
    }

    public void onPause(){
        Log.d(TAG, "onPause" );
        mAudioManager.setStreamVolume(AudioManager.STREAM_ALARM,mAlarmVolume,AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
    }

    public void onStop(){

    }

    public void onDestroy(){
        Log.d(TAG, "onDestroy" );
    }


    //for Volume intercept
    private int volumeEventCount = 0;
    private boolean isVolumeNotifyRunning = false;
    /**
     * Passed unchanged as the flags argument of every adjustStreamVolume call below.
     */
    public static final int FLAG_FROM_KEY = 1 << 12;

    /**
     * Only the volume down, mute and up keys are consumed. Each changes the music stream by one
     * step or toggles mute, then records one pending notification.
     */
    public boolean interceptVolumeKeyevent(int keyCode,KeyEvent event) {
        boolean isConsumed = false;
        switch (keyCode) {
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                Log.d(TAG, "Consume Key : volume-down");
                mAudioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC,AudioManager.ADJUST_LOWER,FLAG_FROM_KEY);
                isConsumed = true;
                break;
            case KeyEvent.KEYCODE_VOLUME_MUTE:
                Log.d(TAG, "Consume Key : mute");
                mAudioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC,AudioManager.ADJUST_TOGGLE_MUTE,FLAG_FROM_KEY);
                isConsumed = true;
                break;
            case KeyEvent.KEYCODE_VOLUME_UP:
                Log.d(TAG, "Consume Key : volume-up");
                mAudioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC,AudioManager.ADJUST_RAISE,FLAG_FROM_KEY);
                isConsumed = true;
                break;
            default:
                break;
        }

        if(isConsumed){
            modifyingEventCOunt(true);
            // The flag becomes true only inside the runnable, so several presses before it first
            // runs can post it more than once. The runnable's removeCallbacks discards those extra
            // posts.
            if(!isVolumeNotifyRunning){
                Log.d(TAG, "interceptVolumeKeyevent: start VolumeChanger");
                mHandler.post(mVolumeChangeRunnable);
            }
        }
        return isConsumed;
    }

    /**
     * Only ACTION_DOWN events are passed to the volume handler. The method returns true for every
     * event, including keys that are not volume keys.
     */
    public boolean dispatchKeyEvent(KeyEvent event){
        Log.d(TAG, "dispatchKeyEvent" );
        int keyCode = event.getKeyCode();
        int action = event.getAction();
        if(action == KeyEvent.ACTION_DOWN){
            interceptVolumeKeyevent(keyCode,event);
        }

        // The result of interceptVolumeKeyevent is ignored here.
        return true;
    }

    private void notifyVolumeChange() {
        int volume = getCurrentVolume();
        Log.d(TAG , "notifyVolumeChange : " + volume );

        Intent intent = new Intent();
        intent.setAction("com.htc.vr.core.server.notification.service.receiver");
        intent.putExtra("volume_type", AudioManager.STREAM_MUSIC);
        intent.putExtra("volume_value", volume);
        mContext.sendBroadcast(intent);
    }

    private int getCurrentVolume(){
        int volume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        Log.d(TAG, "CurrentMusicVolume: " + volume);
        return volume;
    }

    /**
     * Created with the looper of the thread that constructs this object, so the volume runnable
     * always runs on that thread.
     */
    private Handler mHandler = new Handler();
    /**
     * Worked case: four quick presses cap the count at 3. The runs at 0, 200 and 400 ms each take
     * one count and broadcast, and the run at 600 ms sees zero and stops, so three broadcasts go
     * out in all.
     */
    private Runnable mVolumeChangeRunnable = new Runnable() {
        @Override
        public void run() {
            if(VRAudioManager.this.volumeEventCount <= 0) {
                VRAudioManager.this.isVolumeNotifyRunning = false;
                Log.d(VRAudioManager.this.TAG, "Stop VolumeChanger.");
                return;
            }
            VRAudioManager.this.isVolumeNotifyRunning = true;
            // Leaves at most one queued copy of this runnable before the next delayed post.
            VRAudioManager.this.mHandler.removeCallbacks(mVolumeChangeRunnable);
            VRAudioManager.this.modifyingEventCOunt(false);
            VRAudioManager.this.notifyVolumeChange();
            Log.d(VRAudioManager.this.TAG, "Handle Volume Event. ");
            VRAudioManager.this.mHandler.postDelayed(mVolumeChangeRunnable,200L);
        }
    };

    /**
     * The count is held between 0 and 3, so however many keys arrive, at most three broadcasts are
     * still pending.
     */
    private synchronized void modifyingEventCOunt(boolean isAdd) {
        if(isAdd && VRAudioManager.this.volumeEventCount < 3) {
            VRAudioManager.this.volumeEventCount++;
        } else if(!isAdd && VRAudioManager.this.volumeEventCount > 0) {
            VRAudioManager.this.volumeEventCount--;
        }
        Log.d(VRAudioManager.this.TAG, "modifyingEventCOunt:  VolumeEventCount = " + VRAudioManager.this.volumeEventCount);
    }

}
