/*
 * Defines the AAC side of a recording: Encoder.prepare() configures a MediaCodec with this mono,
 * 44.1 kHz, 64 kbit/s AAC-LC format. PCM then arrives through Encoder.encode() rather than through
 * a surface.
 */
package com.htc.vr.sdk.tools;

import android.media.AudioFormat;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;

public class AudioEncoder extends Encoder {
    private static final String TAG = AudioEncoder.class.getSimpleName();
    public static final int SAMPLE_RATE = 44100;
    private static final String MIME_TYPE = MediaFormat.MIMETYPE_AUDIO_AAC;
    private static final int BIT_RATE = 64000;

    public AudioEncoder(MediaMuxerWrapper muxer) {
        super(muxer, MIME_TYPE);
        // Registering under an audio MIME type fills the muxer's audio slot and counts this track
        // among those the muxer waits for before it starts.
        muxer.registerEncoder(MIME_TYPE, this);
    }

    @Override
    protected MediaFormat getMediaFormat() {
        MediaFormat format = MediaFormat.createAudioFormat(MIME_TYPE, SAMPLE_RATE, 1);
        format.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
        format.setInteger(MediaFormat.KEY_CHANNEL_MASK, AudioFormat.CHANNEL_IN_MONO);
        format.setInteger(MediaFormat.KEY_BIT_RATE, BIT_RATE);
        format.setInteger(MediaFormat.KEY_CHANNEL_COUNT, 1);
        return format;
    }

    @Override
    protected void onConfigured() {
    }
}
