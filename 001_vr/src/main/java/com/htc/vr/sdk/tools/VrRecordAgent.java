package com.htc.vr.sdk.tools;

import android.content.Context;
import android.hardware.display.DisplayManager;
import android.os.Environment;
import android.util.Log;
import android.view.Display;
import android.view.Surface;
import android.view.WindowManager;

import com.htc.vr.sdk.VRPlatform;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.GregorianCalendar;
import java.util.Locale;

/**
 * Use prepare(context), then start(), then pause()/resume() as needed, then stop(). stop() drops
 * the muxer, so the next recording needs prepare() again.
 */
public class VrRecordAgent {
    private static final String TAG = VrRecordAgent.class.getSimpleName();
    /**
     * 8,388,608 bits per second, used when no positive bitrate was set.
     */
    private static final int BIT_RATE = 8 * 1024 * 1024;

    private MediaMuxerWrapper mMuxer;
    private VideoEncoder mRecorder;

    private int mMirrorType;
    private int mIndex = 0;

    private String mFileName;
    private int mOutputWidth;
    private int mOutputHeight;
    private int mBitRate;
    private boolean mRecordAudio;

    public VrRecordAgent() {
        reset();
    }

    private void setupEnv(Context context) {
        int width = 0;
        int height = 0;
        // Both sizes must be positive, or else half the display is used. For example, 1920x1080
        // gives 960x540.
        if (mOutputWidth > 0 && mOutputHeight > 0) {
            width = mOutputWidth;
            height = mOutputHeight;
        } else {
            // default to half of the display size
            Display display = getTargetDisplay(context);
            width = display.getWidth() / 2;
            height = display.getHeight() / 2;
        }

        // default file is <external storage>/Movies/Record_yyyyMMdd-HHmmss.mp4
        String path = null;
        if (mFileName == null || mFileName.isEmpty()) {
            path = getCapturePath();
        } else {
            // otherwise <external storage>/Movies/$(mFileName)
            path = getOutputPath(mFileName);
        }

        int bitRate = 0;
        if (mBitRate > 0) {
            bitRate = mBitRate;
        } else {
            bitRate = BIT_RATE;
        }

        mMirrorType = 0;
        try {
            mMuxer = new MediaMuxerWrapper(path);
            mRecorder = new VideoEncoder(mMuxer, width, height, bitRate);
            if (mRecordAudio) {
                // The source is not stored. The encoder keeps it as its listener and starts it
                // with the encoder. The AudioEncoder is registered before mMuxer.prepare(), so the
                // muxer waits for both tracks.
                new MicAudioSource(new AudioEncoder(mMuxer));
            }

            mMuxer.prepare();
        }catch (IOException e) {
            // With mMuxer null, start(), pause() and resume() do nothing, and prepare() may be
            // called again.
            mMuxer = null;
            Log.e(TAG, e.toString());
            return;
        }
    }

    private Display getTargetDisplay(Context context) {
        DisplayManager displaymgr = (DisplayManager) context.getSystemService(Context.DISPLAY_SERVICE);
        // first look for an Overlay or HDMI presentation display, otherwise return the default one.
        Display[] presentationDisplays = displaymgr.getDisplays(DisplayManager.DISPLAY_CATEGORY_PRESENTATION);
        if (presentationDisplays.length > 0) {
            for (Display display : presentationDisplays) {
                // Display names are matched by substring, so any presentation display whose name
                // contains either word is chosen.
                if (display.getName().contains("Overlay") || display.getName().contains("HDMI")) {
                    return display;
                }
            }
        }

        WindowManager windowMgr = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        return windowMgr.getDefaultDisplay();
    }

    private String getCapturePath() {
        final SimpleDateFormat dateTimeFormat = new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US);
        final GregorianCalendar now = new GregorianCalendar();
        String defaultName = String.format("Record_%s.mp4", dateTimeFormat.format(now.getTime()));
        return getOutputPath(defaultName);
    }

    private String getOutputPath(String name) {
        // For example, <external storage>/Movies/Record_yyyyMMdd-HHmmss.mp4.
        return String.format("%s/%s/%s", Environment.getExternalStorageDirectory(), Environment.DIRECTORY_MOVIES, name);
    }

    /**
     * Specifies the file name of the recorded video.
     * If not set, the file will be saved at &lt;external storage&gt;/Movies/Record_yyyyMMdd-HHmmss.mp4.
     * @param fileName The name for your recorded video.
     */
    public void setOutputFileName(String fileName) {
        mFileName = fileName;
    }

    /**
     * Specifies if audio should be recorded.
     * @param enableRec A boolean to specify if audio should be recorded.
     */
    public void enableAudioRecording(boolean enableRec) {
        mRecordAudio = enableRec;
    }

    /**
     * Sets the width and height of the recorded video.
     * By default, the value is half of screen resolution.
     * @param width The width of the video.
     * @param height The hight of the video.
     */
    public void setVideoSize(int width, int height) {
        mOutputWidth = width;
        mOutputHeight = height;
    }

    /**
     * Sets the bitrate (in bits per second) at which to record the video.
     * @param bitRate The bitrate of the video.
     */
    public void setBitRate(int bitRate) {
        mBitRate = bitRate;
    }

    /**
     * Prepares the video/audio encoders.
     * @param context The context for setting up the environment.
     */
    public void prepare(Context context) {
        // A second call does nothing while a muxer exists, so settings changed after prepare()
        // take effect only after stop().
        if (mMuxer != null) return;

        setupEnv(context);
    }

    /**
     * Start to record VRScene.
     * @param mirrorType The type of your recording.
     */
    public void start(int mirrorType) {
        // A positive mIndex means a virtual display is already feeding the encoder surface.
        if (mIndex > 0) return;
        if (mMuxer == null) return;

        Surface surface = mRecorder.getInputSurface();
        // A result above zero is treated as success. Only then are the encoders started.
        mIndex = VRPlatform.nativeVirtualDisplayAdd(surface, mirrorType, 1);

        if (mIndex > 0) {
            mMuxer.startRecording();
            // Kept so resume() can re-add the display with the same type.
            mMirrorType = mirrorType;
        }
    }

    /**
     * Pause the recording.
     */
    public void pause() {
        if (mIndex <= 0) return;
        if (mMuxer == null) return;

        // Only the virtual display is removed. The encoders keep running and get no new frames
        // until resume().
        VRPlatform.nativeVirtualDisplayRemove(mIndex);
        mIndex = 0;
    }

    /**
     * Resume the recording.
     */
    public void resume() {
        if (mIndex > 0) return;
        if (mMuxer == null) return;

        Surface surface = mRecorder.getInputSurface();
        // Reuses the mirror type from start(). The encoder threads are not restarted here.
        mIndex = VRPlatform.nativeVirtualDisplayAdd(surface, mMirrorType, 1);
    }

    /**
     * Stop the recording.
     */
    public void stop() {
        if (mIndex > 0) {
            if (mMuxer != null) {
                VRPlatform.nativeVirtualDisplayRemove(mIndex);
            }
            mIndex = 0;
        }

        if (mMuxer != null) {
            // Stops both encoders and releases the muxer, which finalizes the file.
            mMuxer.stopRecording();
            mMuxer = null;
        }
    }

    /**
     * Reset the settings for next recording.
     */
    public void reset() {
        // Ends any active recording before clearing settings. From the constructor, stop() finds
        // nothing to do.
        stop();
        mFileName = null;
        mOutputWidth = mOutputHeight = 0;
        mBitRate = 0;
        mRecordAudio = false;
    }
}
