/*
 * Configures an H.264 encoder that takes its frames from a Surface rather than from byte buffers.
 * Width, height and bit rate come from the constructor; frame rate and key-frame interval are
 * fixed. getInputSurface() returns null until Encoder.prepare() has configured the codec.
 */
package com.htc.vr.sdk.tools;

import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.view.Surface;

public class VideoEncoder extends Encoder {
    private static final String TAG = VideoEncoder.class.getSimpleName();
    private static final boolean DEBUG = false;
    private static final String MIME_TYPE = MediaFormat.MIMETYPE_VIDEO_AVC;
    private static final int FRAME_RATE = 30;
    private static final int IFRAME_INTERVAL = 10;
    private static final int TIMEOUT_US = 10000;

    private Surface mSurface;
    private int mWidth;
    private int mHeight;
    private int mBitrate;

    public VideoEncoder(MediaMuxerWrapper muxer, int width, int height, int bitrate) {
        super(muxer, MIME_TYPE);
        mWidth = width;
        mHeight = height;
        mBitrate = bitrate;
        muxer.registerEncoder(MIME_TYPE, this);
    }

    @Override
    protected MediaFormat getMediaFormat() {
        MediaFormat format = MediaFormat.createVideoFormat(MIME_TYPE, mWidth, mHeight);
        // COLOR_FormatSurface is what lets createInputSurface() supply the codec's input.
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
        format.setInteger(MediaFormat.KEY_BIT_RATE, mBitrate);
        format.setInteger(MediaFormat.KEY_FRAME_RATE, FRAME_RATE);
        // The interval is in seconds: one key frame every 10 s, or every 300 frames at 30 fps.
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, IFRAME_INTERVAL);

        return format;
    }

    @Override
    protected void onConfigured() {
        // This must come after configure() and before start(), which is the order
        // Encoder.prepare() uses.
        mSurface = mEncoder.createInputSurface();
    }

    public Surface getInputSurface() {
        return mSurface;
    }
}
