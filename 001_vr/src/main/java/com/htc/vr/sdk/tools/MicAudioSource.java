/*
 * Captures mono 16-bit PCM from the camcorder microphone source on its own thread and feeds it to
 * an AudioEncoder with microsecond timestamps. It installs itself as the encoder's StatusListener,
 * so Encoder.start() starts capture and Encoder.stop() sets the quit flag. The loop checks that
 * flag between reads. The thread object can be started only once.
 */
package com.htc.vr.sdk.tools;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaCodec;
import android.media.MediaRecorder;
import android.util.Log;

import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicBoolean;

public class MicAudioSource extends Object implements Encoder.StatusListener {
    private static final String TAG = MicAudioSource.class.getSimpleName();
    private static final boolean DEBUG = false;

    private AudioEncoder mEncoder;
    private AtomicBoolean quit = new AtomicBoolean(false);
    private MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
    private long prePts = 0;
    private long offestPts = 0;

    public MicAudioSource(AudioEncoder encoder) {
        mEncoder = encoder;
        mEncoder.setListener(this);
    }

    public final void stop() {
        Log.d(TAG, "stop");
        quit.set(true);
    }

    public void start() {
        Log.d(TAG, "start");
        mThread.start();
    }

    private Thread mThread = new Thread() {
        @Override
        public void run() {
            // Capture runs at urgent-audio priority.
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);

            final int bufferSize = AudioRecord.getMinBufferSize(AudioEncoder.SAMPLE_RATE,
                    AudioFormat.CHANNEL_IN_MONO,
                    AudioFormat.ENCODING_PCM_16BIT);
            // Unsupported rate, channel or encoding makes getMinBufferSize return ERROR_BAD_VALUE,
            // and the thread then ends without capturing.
            if (bufferSize == AudioRecord.ERROR_BAD_VALUE) {
                Log.e(TAG, "Recording parameters are not supported by hardware.");
                return;
            }

            AudioRecord record = new AudioRecord(MediaRecorder.AudioSource.CAMCORDER, AudioEncoder.SAMPLE_RATE,
                    AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT,
                    bufferSize);
            if (record == null) {
                Log.e(TAG, "Create audio record failed.");
                return;
            }

            // AudioRecord construction can fail without throwing; the state check catches that and
            // frees the native object.
            if (record.getState() != AudioRecord.STATE_INITIALIZED) {
                record.release();
                record = null;
                Log.d(TAG, "Audio record not initialized.");
                return;
            }

            // 1024 bytes are 512 mono 16-bit samples, about 11.6 ms at 44100 Hz.
            final int MAX_READ_BYTES = 1024;
            final ByteBuffer buf = ByteBuffer.allocateDirect(MAX_READ_BYTES);
            record.startRecording();
            try {
                while (!quit.get()) {
                    buf.clear();
                    int readBytes = record.read(buf, MAX_READ_BYTES);
                    if (readBytes > 0) {
                        // read(ByteBuffer) leaves the position unchanged, so position then flip
                        // makes bytes 0 to readBytes readable by the put() in encode().
                        buf.position(readBytes);
                        buf.flip();
                        // encode() blocks until an input buffer frees up and returns at once after
                        // the encoder stops.
                        mEncoder.encode(buf, readBytes, getPTSUs());
                    }
                }
            } finally {
                // The finally block stops and releases the recorder even if encode() throws.
                record.stop();
                record.release();
            }
            Log.d(TAG, "Audio record released.");
        }
    };

    /**
     * Takes System.nanoTime in microseconds minus offestPts. If that falls below prePts, the gap
     * is folded into offestPts: with prePts 5000 and pts 4800, the gap is 200, offestPts drops by
     * 200 and 5000 is returned, lifting later values by the same 200.
     */
    protected long getPTSUs() {
        long pts =  System.nanoTime() / 1000L - offestPts;
        // if this time stamp is smaller than previous one
        if (pts < prePts) {
            long gap = prePts - pts;
            offestPts -= gap;
            pts += gap;
        }
        return pts;
    }

    @Override
    public void onStart() {
        start();
    }

    @Override
    public void onStop() {
        stop();
    }

}
