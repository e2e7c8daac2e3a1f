/*
 * Ties one MPEG-4 MediaMuxer to at most one video and one audio Encoder. Encoders register when
 * constructed, and each adds its track once its codec reports an output format. The muxer starts
 * only after every registered encoder has added its track, and writers that arrive earlier block
 * in wait() on this object's monitor. Calls are expected in the order register, prepare(),
 * startRecording(), stopRecording(). Stopping releases the muxer and wakes blocked writers, which
 * then drop their sample.
 */
package com.htc.vr.sdk.tools;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.MediaMuxer;

import java.io.IOException;
import java.nio.ByteBuffer;

public class MediaMuxerWrapper {
    private MediaMuxer mMuxer;
    private boolean mStarted;
    private int registeredCount;
    private int preparedCount;
    private Encoder mVideoEncoder;
    private Encoder mAudioEncoder;

    public MediaMuxerWrapper(String outputPath) throws IOException {
        mMuxer = new MediaMuxer(outputPath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
        registeredCount = 0;
        preparedCount = 0;
    }

    /**
     * The MIME prefix picks the slot. A second encoder of the same kind is ignored and not
     * counted, so it could never hold up the start.
     */
    public synchronized void registerEncoder(String MIME, Encoder encoder) {
        if (mVideoEncoder == null && MIME.startsWith("video")) {
            mVideoEncoder = encoder;
            ++registeredCount;
        }
        if (mAudioEncoder == null && MIME.startsWith("audio")) {
            mAudioEncoder = encoder;
            ++registeredCount;
        }
    }

    public synchronized void writeSampleData(int trackIndex, ByteBuffer byteBuf, MediaCodec.BufferInfo bufferInfo) {
        // MediaMuxer takes samples only once started, that is once every registered encoder has
        // added its track; until then the writer waits, and after release() the sample is dropped.
        while (mMuxer != null && !mStarted) {
            try {
                wait();
            } catch (InterruptedException e) { /* empty */ }
        }
        if (mMuxer == null) return;

        mMuxer.writeSampleData(trackIndex, byteBuf, bufferInfo);
    }

    public synchronized int addTrack(MediaFormat format) {
        // After release() this returns -1 instead of touching a released muxer.
        if (mMuxer == null) return -1;

        int track = mMuxer.addTrack(format);
        ++preparedCount;
        // With video and audio registered, registeredCount is 2. The first addTrack brings
        // preparedCount to 1 and does nothing more; the second brings it to 2, starts the muxer
        // and wakes waiting writers.
        if (preparedCount >= registeredCount) {
            // start the muxer once every registered encoder has added its track
            mMuxer.start();
            mStarted = true;
            notifyAll();
        }
        return track;
    }

    public void prepare() throws IOException {
        if (mVideoEncoder != null) {
            mVideoEncoder.prepare();
        }
        if (mAudioEncoder != null) {
            mAudioEncoder.prepare();
        }
    }

    public void startRecording() {
        if (mVideoEncoder != null) {
            mVideoEncoder.start();
        }
        if (mAudioEncoder != null) {
            mAudioEncoder.start();
        }
    }

    public void stopRecording() {
        if (mVideoEncoder != null) {
            mVideoEncoder.stop();
        }
        if (mAudioEncoder != null) {
            mAudioEncoder.stop();
        }

        // The encoders' stop() only sets flags, so their threads may still call writeSampleData;
        // release() nulls mMuxer under the lock, so those calls return without writing.
        release();
    }

    private synchronized void release() {
        if (mMuxer != null) {
            try {
                // MediaMuxer.stop() throws IllegalStateException if the muxer never started, for
                // example when a track was never added. Swallowing it lets release() still run.
                mMuxer.stop();
            } catch (IllegalStateException e) { /* empty */ }
            mMuxer.release();
            mMuxer = null;
            notifyAll();
        }
    }
}
