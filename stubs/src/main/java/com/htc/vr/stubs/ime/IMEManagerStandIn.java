// Stand-in for the VR IME manager service (another app), found by the action
// com.htc.vr.singleton.ime.manager.service. It keeps the list of installed IMEs and the current
// one, hands out the current IME's binder, and tells its clients when the current IME changes.
package com.htc.vr.stubs.ime;

import android.os.IBinder;
import android.os.RemoteException;

import com.htc.vr.ime.manager.IIMEManagerAPi1;
import com.htc.vr.ime.manager.IIMEManagerAgent;
import com.htc.vr.ime.manager.IIMEManagerCallbackApi1;
import com.htc.vr.ime.manager.IMEServiceItem;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class IMEManagerStandIn extends IIMEManagerAgent.Stub {
    public static final String ACTION = "com.htc.vr.singleton.ime.manager.service";

    private final List<IMEServiceItem> mItems = new ArrayList<>();
    private final List<IMEServiceStandIn> mServices = new ArrayList<>();
    private final List<IIMEManagerCallbackApi1> mCallbacks = new CopyOnWriteArrayList<>();
    private int mCurrent = 0;

    /** The installed IMEs; the first is the current one. */
    public IMEManagerStandIn(IMEServiceStandIn... services) {
        for (IMEServiceStandIn service : services) {
            mItems.add(new IMEServiceItem());
            mServices.add(service);
        }
    }

    private final IIMEManagerAPi1.Stub mApi = new IIMEManagerAPi1.Stub() {
        @Override
        public void addCallback(IIMEManagerCallbackApi1 callback) {
            mCallbacks.add(callback);
        }

        @Override
        public IMEServiceItem[] getAllIMEService() {
            return mItems.toArray(new IMEServiceItem[0]);
        }

        @Override
        public IMEServiceItem getCurrentIMEService() {
            return mItems.isEmpty() ? null : mItems.get(mCurrent);
        }

        @Override
        public boolean setCurrentIMEService(IMEServiceItem item) throws RemoteException {
            int index = mItems.indexOf(item);
            if (index < 0) return false;
            mCurrent = index;
            for (IIMEManagerCallbackApi1 callback : mCallbacks) {
                callback.onSwitchIME(item);
            }
            return true;
        }
    };

    @Override
    public IBinder getApi(String name, int version) {
        return version == 1 ? mApi : null;
    }

    @Override
    public IBinder getCurrentIMEAgent() {
        return mServices.isEmpty() ? null : mServices.get(mCurrent);
    }
}
