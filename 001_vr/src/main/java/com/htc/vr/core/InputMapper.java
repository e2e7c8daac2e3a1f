/*
 * Bridges device events and runtime requests to an IInputMapper plugin and pushes the plugin's
 * finished mappings back to native code. The constructor wires an ExtensionFunc to this object and
 * initialises the plugin. init then creates the core API and event receiver and adds every current
 * device, while quit drops both references. Attach, detach, update and device-type events go to
 * the plugin, and onChange sends finished tables through nativeSet.
 */
package com.htc.vr.core;

import android.content.Context;
import android.os.IBinder;
import android.util.Log;

import com.htc.vr.core.plugin.IInputMapper;

import java.util.HashMap;

public class InputMapper implements InputMapperInterface,
                                    ExtensionFunc.Callback,
                                    OnReceiveCoreEvent.Listener,
                                    IInputMapper.Listener 
{


    final Context mOwner;
    final IInputMapper mMapping;

    static
    {
        System.loadLibrary("wvr_runtime");
    }

    ExtensionFunc mExtensionFunc;
    VRCoreApi mNativeApi;
    OnReceiveCoreEvent mReceive;
    static native void nativeSet(int devType, InputAttribute in[][]);
    static native void nativeClear(int devType);


    public InputMapper(final Context context, final IInputMapper plugin, final IBinder ibs)
    {
        mOwner = context;
        mExtensionFunc = new ExtensionFunc(mOwner, this);
        mMapping = plugin;
        mMapping.init(mOwner, this, ibs);
    }

    @Override
    public void onDeviceAttach(final DeviceInformation device)
    {
        mMapping.add(device);
    }

    @Override
    public void onDeviceDeattach(final DeviceInformation device) 
    {
        mMapping.remove(device);
        // Clears any mapping native code holds for the detached device's type.
        nativeClear(device.getType());
    }

    @Override
    public void onDeviceUpdate(final DeviceInformation device)
    {
        // An update is handled as a removal followed by a fresh add, so the plugin rebuilds its
        // state for that device.
        mMapping.remove(device);
        mMapping.add(device);
    }

    @Override
    public void onEvent(int event) 
    {
        Log.d(TAG, "onEvent(" + event + ")");
        switch (event) 
        {
            // device type changed
            case 108:
                // mNativeApi is set only between init and quit; events outside that are dropped.
                final VRCoreApi api = mNativeApi;
                if (api == null) break;
                final DeviceInformation[] devices = api.getDevices();
                mMapping.onDeviceTypeChanged(devices);
                break;
            default:
                break;
        }
    }

    @Override
    public synchronized int init(final int type) 
    {
        Log.d(TAG, "call by native WVR_Init");

        mNativeApi = new VRCoreApi();
        mReceive = new OnReceiveCoreEvent();
        mReceive.registerEventListener(this);
        final DeviceInformation[] devices = mNativeApi.getDevices();
        for (final DeviceInformation device: devices) 
        {
            mMapping.add(device);
        }
        // Always reports success to the caller.
        return 0;
    }

    @Override
    public synchronized void quit()
    {
        Log.d(TAG, "call by native WVR_Quit");
        mReceive = null;
        mNativeApi = null;
    }

    @Override
    public boolean setInputRequest(final int dev, final InputAttribute inArray[])
    {
        Log.d(TAG, "call by native WVR_SetInputRequest");
        mMapping.setInputRequest(dev, inArray);
        return true;
    }

    public void onChange(final int dev, final HashMap<InputAttribute, InputAttribute> table) 
    {
        Log.d(TAG, "devType: " + dev + ", table size: " + table.size());
        // Flattens the map into pairs, with a key at [0] of row i and its value at [1]; e.g. a
        // two-entry table becomes a 2×2 array, ordered as the HashMap iterates.
        final InputAttribute[][] array = new InputAttribute[table.size()][2];
        int i = 0;
        for(final InputAttribute key : table.keySet()) {
            array[i][0] = key;
            array[i][1] = table.get(key);
            i++;
        }
        nativeSet(dev, array);
    }

    /**
     * Same tag as DefaultMapping, so both classes log under one filter.
     */
    final static String TAG = "InputDevMapping";
}
