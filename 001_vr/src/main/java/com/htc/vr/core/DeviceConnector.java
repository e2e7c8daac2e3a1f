/*
 * Binds to a plugin service in a named package and returns a raw socket file descriptor obtained
 * from it through IVRDeviceConnector. launchServer binds once per package, blocks until the
 * service connects, and reference-counts later callers, who reuse the stored binder.
 * shutdownServer lowers that count and unbinds at zero, so each launchServer should be matched by
 * one shutdownServer. Both methods are synchronized on the connector, so the map and the counts
 * change only under that lock.
 */
package com.htc.vr.core;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.ParcelFileDescriptor;
import android.os.RemoteException;
import android.util.Log;

import com.htc.vr.sdk.pluginkit.IVRDeviceConnector;

import java.util.HashMap;

public class DeviceConnector {

    /**
     * One waiter per bound package: the service callbacks set mBinder and mBound under the
     * waiter's own monitor, which waitConnected blocks on.
     */
    private static class ServiceConnectionWaiter implements ServiceConnection {

        int mRefCount;
        boolean mBound;
        IBinder mBinder;

        @Override
        public void onServiceConnected(ComponentName cn, IBinder binder) {
            Log.i(TAG, "DeviceConnector.onServiceConnected: " + cn.toString());
            synchronized (this) {
                mBound = true;
                mBinder = binder;
                notifyAll();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName cn) {
            Log.i(TAG, "DeviceConnector.onServiceDisconnected: " + cn.toString());
            synchronized (this) {
                // mBound is intentionally left set; only waiters are woken
                notifyAll();
            }
        }

        /**
         * Returns true at once if already connected; otherwise waits for a single notification
         * from either callback and reports mBound, so a disconnect before any connect yields
         * false, and so does an interrupt.
         */
        boolean waitConnected() {
            synchronized(this) {
                if(mBound) {
                    return true;
                }
                try {
                    wait();
                } catch(InterruptedException ex) {
                    Log.e(TAG, "DeviceConnector.waitConnected: interrupted, ex=" + ex.toString());
                    return false;
                }
                return mBound;
            }
        }
    };

    private static final String TAG = "VRCORE";

    /**
     * Keyed by package name; holds only waiters whose bind and wait both succeeded.
     */
    private HashMap<String, ServiceConnectionWaiter> mConnectionMap = new HashMap<String, ServiceConnectionWaiter>();

    private final Context mContext;
    public DeviceConnector(Context context) {
        mContext = context;
    }

    /**
     * detachFd hands ownership of the descriptor to the caller, who must close it; -1 means the
     * service gave no descriptor or the call failed remotely.
     */
    private int callMakeSocketConnectionLocked(IBinder binder) {
        IVRDeviceConnector connector = IVRDeviceConnector.Stub.asInterface(binder);
        try {
            Log.d(TAG, "DeviceConnector: call IVRDeviceConnector makeSocketConnection");
            ParcelFileDescriptor pfd = connector.makeSocketConnection();
            if(pfd != null) {
                return pfd.detachFd();
            }
        } catch (RemoteException re) {
            Log.e(TAG, "RemoteException", re);
        }
        return -1;
    }

    /**
     * Returns the descriptor or -1; for example, two calls for the same package bind once and
     * leave the count at 2.
     */
    public synchronized int launchServer(String pkgName) {
        Log.i(TAG, "DeviceConnector.launchServer: "+pkgName);
        ServiceConnectionWaiter waiter = mConnectionMap.get(pkgName);
        if(waiter != null) {
            waiter.mRefCount++;
            return callMakeSocketConnectionLocked(waiter.mBinder);
        }

        waiter = new ServiceConnectionWaiter();
        Intent intent = new Intent().setClassName(pkgName,
                "com.htc.vr.sdk.pluginkit.WVRPluginkitService");
        boolean bindResult = mContext.bindService(intent, waiter, Context.BIND_AUTO_CREATE);
        // On a failed bind or wait, the waiter is not stored and no reference is counted; a
        // binding whose wait failed is released.
        if(!bindResult || !waiter.waitConnected()) {
            Log.e(TAG, "DeviceConnector: failed to launch server: "+pkgName);
            if(bindResult) mContext.unbindService(waiter);
            return -1;
        }
        waiter.mRefCount++;
        mConnectionMap.put(pkgName, waiter);
        return callMakeSocketConnectionLocked(waiter.mBinder);
    }

    /**
     * After two launches, the first shutdown leaves the count at 1 and keeps the binding; the
     * second removes the entry and unbinds. An unknown package is ignored.
     */
    public synchronized void shutdownServer(String pkgName) {
        Log.i(TAG, "DeviceConnector.shutdownServer: "+pkgName);
        ServiceConnectionWaiter waiter = mConnectionMap.get(pkgName);
        if(waiter == null) {
            return;
        }
        waiter.mRefCount--;
        if(waiter.mRefCount <= 0) {
            mConnectionMap.remove(pkgName);
            mContext.unbindService(waiter);
        }
    }
}
