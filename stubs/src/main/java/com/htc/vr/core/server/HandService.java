// Stand-in for the system VR service's hand gesture and hand tracker services
// (com.htc.vr.core.server), a server outside the project: keeps a session per client token,
// reports events through the session's ResultReceiver and shares its buffer as a file descriptor
// (the real server shares native memory).
package com.htc.vr.core.server;

import android.os.Bundle;
import android.os.IBinder;
import android.os.ParcelFileDescriptor;
import android.os.ResultReceiver;
import com.htc.vr.core.IVRHandGestureManager;
import com.htc.vr.core.IVRHandTrackerManager;
import com.htc.vr.core.ResultConstant;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.HashMap;
import java.util.Map;

public class HandService {
    public static final int SIZE = 4096;
    /** The live sessions by client token. */
    public final Map<IBinder, ResultReceiver> sessions = new HashMap<>();
    private final IBinder mSource;
    private File mMemory;

    HandService(IBinder source) {
        mSource = source;
    }

    synchronized boolean start(IBinder token, ResultReceiver receiver) {
        if (sessions.containsKey(token)) return false;
        sessions.put(token, receiver);
        return true;
    }

    synchronized void stop(IBinder token) {
        sessions.remove(token);
    }

    synchronized Bundle getLockFreeBuffer(IBinder token) {
        if (!sessions.containsKey(token)) return null;
        try {
            if (mMemory == null) {
                mMemory = File.createTempFile("hand", ".mem");
                mMemory.deleteOnExit();
                try (RandomAccessFile file = new RandomAccessFile(mMemory, "rw")) {
                    file.setLength(SIZE);
                }
            }
            Bundle bundle = new Bundle();
            bundle.putInt("size", SIZE);
            bundle.putParcelable("fd", ParcelFileDescriptor.open(mMemory, ParcelFileDescriptor.MODE_READ_ONLY));
            bundle.putBinder("sourceBinder", mSource);
            return bundle;
        } catch (IOException ex) {
            throw new IllegalStateException(ex);
        }
    }

    /** Sends an event to every session, as the device reports one. */
    public synchronized void notifyEvent(int event, long timestamp) {
        Bundle data = new Bundle();
        data.putInt("event", event);
        data.putLong("timestamp", timestamp);
        for (ResultReceiver receiver : sessions.values()) {
            receiver.send(ResultConstant.INSTANCE.getNotify(), data);
        }
    }

    public static class Gesture extends IVRHandGestureManager.Stub {
        public final HandService service = new HandService(this);

        @Override
        public boolean start(IBinder token, Bundle profile, ResultReceiver receiver) {
            return service.start(token, receiver);
        }

        @Override
        public void stop(IBinder token) {
            service.stop(token);
        }

        @Override
        public Bundle getLockFreeBuffer(IBinder token) {
            return service.getLockFreeBuffer(token);
        }
    }

    public static class Tracker extends IVRHandTrackerManager.Stub {
        public final HandService service = new HandService(this);

        @Override
        public boolean start(IBinder token, Bundle profile, ResultReceiver receiver) {
            return service.start(token, receiver);
        }

        @Override
        public void stop(IBinder token) {
            service.stop(token);
        }

        @Override
        public Bundle getLockFreeBuffer(IBinder token) {
            return service.getLockFreeBuffer(token);
        }
    }
}
