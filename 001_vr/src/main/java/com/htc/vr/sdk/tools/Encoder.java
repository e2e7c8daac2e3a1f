package com.htc.vr.sdk.tools;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.util.Log;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Owns one MediaCodec and drains its output on its own thread into the shared muxer. Call
 * prepare() before start(). The thread can run only once, so an instance records one session.
 */
public abstract class Encoder {
    private static final String TAG = Encoder.class.getSimpleName();
    private static final boolean DEBUG = false;
    private static final int TIMEOUT_US = 10000;

    protected MediaCodec mEncoder;
    protected String mMimeType;
    private MediaMuxerWrapper mMuxer;
    private boolean isMuxerStarted = false;
    private int mTrackIndex = -1;
    private AtomicBoolean quit = new AtomicBoolean(false);
    private MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
    private StatusListener mListener;

    public interface StatusListener {
        void onStart();
        void onStop();
    }

    public Encoder(MediaMuxerWrapper muxer, String MIME) {
        mMuxer = muxer;
        mMimeType = MIME;
    }

    public void setListener(StatusListener listener) {
        mListener = listener;
    }

    public final void stop() {
        if (mListener != null) {
            mListener.onStop();
        }
        // The listener is told before quit is set, so an audio source stops feeding input while
        // the drain loop is still winding down.
        quit.set(true);
    }

    public final void start(){
        // A Thread can be started only once; a second start() throws IllegalThreadStateException.
        mThread.start();
        if (mListener != null) {
            mListener.onStart();
        }
    }

    private Thread mThread = new Thread() {
        @Override
        public void run() {
            try {
                recordLoop();
            } catch (IllegalStateException e) {
                Log.e(TAG, e.toString());
            } finally {
                // The codec is stopped and released whether the loop ends by stop() or by an
                // exception.
                release();
            }
        }
    };

    private void recordLoop() {
        for (; !quit.get();) {
            int status = mEncoder.dequeueOutputBuffer(bufferInfo, TIMEOUT_US);
            if (status == MediaCodec.INFO_TRY_AGAIN_LATER) {
                // wait 10msec
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) { /* empty */}
            } else if (status == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                // should happen before receiving buffers, and should only happen once
                handleFormatChange();
            }  else if (status >= 0) {
                // Without a track index from the format change, there is nowhere to write the
                // sample. Throwing ends the loop, and the codec is then released.
                if (!isMuxerStarted) {
                    // MediaMuxer is not ready yet.
                    throw new  IllegalStateException("MediaMuxer dose not call addTrack(format) ");
                }
                handleEncordedData(status);

                mEncoder.releaseOutputBuffer(status, false);
            }
        }
    }

    private void handleEncordedData(int status) {
        // write encoded data to muxer
        ByteBuffer encodedData = mEncoder.getOutputBuffer(status);

        // codec config data is not written as a sample
        if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
            // Codec config data carries its own flag; zeroing the size drops it from the write
            // below.
            bufferInfo.size = 0;
        }
        if (bufferInfo.size == 0) {
            encodedData = null;
        }

        if (encodedData != null) {
            encodedData.position(bufferInfo.offset);
            encodedData.limit(bufferInfo.offset + bufferInfo.size);

            mMuxer.writeSampleData(mTrackIndex, encodedData, bufferInfo);
        }
    }

    private void handleFormatChange() {
        if (isMuxerStarted) {
            // should happen before receiving buffers, and should only happen once
            throw new IllegalStateException("output format already changed!");
        }

        MediaFormat newFormat = mEncoder.getOutputFormat();
        Log.i(TAG, "format changed: " + newFormat.toString());
        // Returns -1 if the muxer was already released; its writes are then ignored.
        mTrackIndex = mMuxer.addTrack(newFormat);

        isMuxerStarted = true;
    }

    protected abstract MediaFormat getMediaFormat();
    protected abstract void onConfigured();

    public void prepare() throws IOException {
            MediaFormat format =  getMediaFormat();
            Log.d(TAG, "created encode format: " + format);

            mEncoder = MediaCodec.createEncoderByType(mMimeType);
            mEncoder.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            // Runs after configure and before start, which is the only window in which MediaCodec
            // allows createInputSurface.
            onConfigured();

            // prepared, start now!
            mEncoder.start();
    }

    /**
     * Blocks until an input buffer is free or stop() is called. The remaining bytes of in are
     * copied. A length of zero or less queues end-of-stream instead of data. Holds the lock that
     * release() takes, so the codec is not released while it is in use here.
     */
    public synchronized void encode(ByteBuffer in, int length, long presentationTimeUs) {
        if (!isRecording()) {
            return;
        }

        ByteBuffer[] inputBuffers = mEncoder.getInputBuffers();
        for (; isRecording(); ) {
            // wait for MediaCodec encoder is ready to encode
            // nothing to do here because MediaCodec#dequeueInputBuffer(TIMEOUT_US)
            // will wait for maximum TIMEOUT_US(10msec) on each call
            int index = mEncoder.dequeueInputBuffer(TIMEOUT_US);
            // No buffer was free within TIMEOUT_US; retry while still recording.
            if (index < 0) {
                continue;
            }

            ByteBuffer buffer = inputBuffers[index];
            buffer.clear();
            if (in != null) {
                buffer.put(in);
            }
            if (length <= 0) {
                mEncoder.queueInputBuffer(index, 0, 0, presentationTimeUs, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
            } else{
                mEncoder.queueInputBuffer(index, 0, length, presentationTimeUs, 0);
            }
            break; // break out of the loop
        }
    }

    public boolean isRecording() {
        return !quit.get();
    }

    private void release() {
        // Set before taking the lock, so a waiting encode() ends and later calls return at once.
        quit.set(true);
        synchronized (this) {
            if (mEncoder != null) {
                mEncoder.stop();
                mEncoder.release();
                mEncoder = null;
            }
        }
    }
}
