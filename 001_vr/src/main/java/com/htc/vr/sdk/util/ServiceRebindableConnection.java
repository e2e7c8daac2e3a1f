/*
 * Wraps a ServiceConnection so that, once connected, the service's binder is linked to a death
 * recipient. When that binder dies while still bound, the recipient unbinds, binds the same intent
 * again and then calls the listener. Subclasses supply the context and intent and receive the
 * connect and disconnect callbacks. mBound and mBinder are guarded by this object's monitor, which
 * bindService, unbindService, the death recipient and onServiceConnected all take.
 */
package com.htc.vr.sdk.util;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

/**
 * Binds a service and binds it again when its binder dies, then tells the listener.
 */
public abstract class ServiceRebindableConnection {

    private static final String TAG = "ServiceRebindableConn";

    /** Called on a binder thread after the service's binder has died and a rebind was asked. */
    public interface OnBinderDiedListener {
        void binderDied();
    }

    private final String mName;
    private OnBinderDiedListener mOnBinderDiedListener = null;
    /**
     * The death recipient rebinds only while this is true; unbindService clears it, which stops
     * rebinding.
     */
    private boolean mBound = false;
    private IBinder mBinder = null;

    private final IBinder.DeathRecipient mDeathRecipient = new IBinder.DeathRecipient() {
        @Override
        public void binderDied() {
            Log.d(TAG, mName + " binderDied()");
            OnBinderDiedListener listener;
            synchronized (ServiceRebindableConnection.this) {
                mBinder = null;
                if (mBound) {
                    // Unbinds the old connection first, then binds anew with the same intent and
                    // connection. A failed rebind leaves mBound false, so a later death does
                    // nothing and unbindService skips the unbind.
                    getContext().unbindService(mConnection);
                    mBound = getContext().bindService(getBindServiceIntent(), mConnection,
                            Context.BIND_AUTO_CREATE);
                    Log.d(TAG, mName + " rebind = " + mBound);
                }
                listener = mOnBinderDiedListener;
            }
            // The listener is read under the lock but called after the lock is released, so
            // listener code runs without holding this object's monitor.
            if (listener != null) {
                listener.binderDied();
            }
        }
    };

    private final ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            synchronized (ServiceRebindableConnection.this) {
                try {
                    // linkToDeath throws if the binder is already dead. mBinder then stays null
                    // and no rebind follows for that binder, but the subclass is still told it
                    // connected.
                    service.linkToDeath(mDeathRecipient, 0);
                    mBinder = service;
                } catch (RemoteException e) {
                    Log.d(TAG, mName + " linkToDeath() e = " + e);
                }
            }
            ServiceRebindableConnection.this.onServiceConnected(name, service);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            ServiceRebindableConnection.this.onServiceDisconnected(name);
        }
    };

    public ServiceRebindableConnection(String name) {
        mName = name;
    }

    public abstract void onServiceConnected(ComponentName name, IBinder service);

    public abstract void onServiceDisconnected(ComponentName name);

    protected abstract Intent getBindServiceIntent();

    protected abstract Context getContext();

    public ServiceConnection getConnection() {
        return mConnection;
    }

    public void setOnBinderDiedListener(OnBinderDiedListener listener) {
        mOnBinderDiedListener = listener;
    }

    public synchronized boolean bindService() {
        mBound = getContext().bindService(getBindServiceIntent(), mConnection, Context.BIND_AUTO_CREATE);
        Log.d(TAG, mName + " bindService() bound = " + mBound);
        return mBound;
    }

    /**
     * Unbinds; a binder that dies afterwards is not bound again.
     */
    public synchronized void unbindService() {
        if (mBinder != null) {
            // Unlinked first, so a death after this call cannot trigger a rebind.
            mBinder.unlinkToDeath(mDeathRecipient, 0);
            mBinder = null;
        }
        if (mBound) {
            mBound = false;
            getContext().unbindService(mConnection);
        }
    }
}
