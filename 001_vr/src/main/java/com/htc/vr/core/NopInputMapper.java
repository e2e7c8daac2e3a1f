/*
 * Keeps, for each device type, the attached device's capabilities, the attribute array a client
 * requested, and the remapping rules built from the two, and sends those rules to native code.
 * Whenever a type has both a capability entry and a request, loadLocked asks DefaultMapping for a
 * mapping, keys it by attributes built from the capability, stores it and passes it through
 * onChange to InputMapper.nativeSet. Attach, detach and update callbacks add or clear entries.
 * init loads the current device list and subscribes to core events, after which event 108 moves
 * rules when controllers change hand type. All map access happens under this instance's monitor.
 */
package com.htc.vr.core;

import android.content.Context;
import android.os.IBinder;
import android.util.Log;

import com.htc.vr.sdk.VRAndroidContext;

import java.util.HashMap;

public class NopInputMapper implements InputMapperInterface, ExtensionFunc.Callback, OnReceiveCoreEvent.Listener {
	final Context mOwner;
	static final String TAG = "InputDevMapping";
	/**
	 * Device type keys for the two hands; onDeviceTypeChanged compares the entries stored under
	 * these keys.
	 */
	private static final int DEVICE_RIGHT = 2;
	private static final int DEVICE_LEFT = 3;
	/**
	 * Set by init and cleared by quit; onEvent does nothing while it is null.
	 */
	VRCoreApi mNativeApi;
	/**
	 * Holds the event source this instance registered with in init; quit drops the reference.
	 */
	OnReceiveCoreEvent mReceive;
	ExtensionFunc mExtensionFunc;


	public NopInputMapper(Context owner, VRAndroidContext ctx, IBinder caller) {
		mOwner = owner;
		// ExtensionFunc receives this instance as its callback.
		mExtensionFunc = new ExtensionFunc(mOwner, this);
	}

	@Override
	public void onDeviceAttach(DeviceInformation device) {
		add(device);
	}

	@Override
	public void onDeviceDeattach(DeviceInformation device) {
		remove(device);
		// Detach also calls InputMapper.nativeClear for the type, after remove has sent an empty
		// rule set; update does not.
		InputMapper.nativeClear(device.getType());
	}

	@Override
	public void onDeviceUpdate(DeviceInformation device) {
		// Update is a detach without the native clear, followed by an attach: empty rules are sent
		// first, then add stores the new capabilities and reloads rules if the type has a request.
		remove(device);
		add(device);
	}

	@Override
	public void onEvent(int event) {
		if(mNativeApi == null)
			return;
		// The device list is fetched for every event, including events that are not handled.
		DeviceInformation[] devices = mNativeApi.getDevices();
		switch(event){
		case 108: // device type changed
			onDeviceTypeChanged(devices);
			break;
		}
	}

	/**
	 * Works out how requests and rules must move after devices changed hand type, by comparing the
	 * new device list with the capabilities stored in mDevicesCap.
	 */
	public synchronized void onDeviceTypeChanged(DeviceInformation[] devices){
		Log.d(TAG, "onDeviceTypeChanged devices count: " + devices.length +
				" version: " + BuildConfig.VERSION_NAME);
		// Keyed by type, so if two devices report the same type, the later one in the array wins.
		HashMap<Integer, DeviceInformation> DeviceInformationMap = new HashMap<Integer, DeviceInformation>();

		for(DeviceInformation d: devices) {
			DeviceInformationMap.put(d.getType(), d);
			Log.d(TAG, "    " + d);
		}

		// Both hands are present before and after, but both ids changed, so the controllers
		// swapped hands; for example, old right id 5 and left id 6 become new right id 6 and left
		// id 5.
		if (DeviceInformationMap.containsKey(DEVICE_RIGHT)
				&&	DeviceInformationMap.containsKey(DEVICE_LEFT)
				&&	mDevicesCap.containsKey(DEVICE_RIGHT)
				&&	mDevicesCap.containsKey(DEVICE_LEFT)
				&&	DeviceInformationMap.get(DEVICE_RIGHT).getId() != mDevicesCap.get(DEVICE_RIGHT).getId()
				&&	DeviceInformationMap.get(DEVICE_LEFT).getId() != mDevicesCap.get(DEVICE_LEFT).getId()) { // for 2 hand change
			Log.d(TAG, "2 hand exchange");

			// Swapping the request arrays and then calling add for each hand replaces both
			// capability entries and reloads both rule sets, so each request stays with the
			// controller that had it.
			if(mSetupMap.containsKey(DEVICE_RIGHT) && mSetupMap.containsKey(DEVICE_LEFT)){
				InputAttribute[] temp = mSetupMap.get(DEVICE_RIGHT);

				mSetupMap.put(DEVICE_RIGHT, mSetupMap.get(DEVICE_LEFT));
				mSetupMap.put(DEVICE_LEFT, temp);

				add(DeviceInformationMap.get(DEVICE_RIGHT));
				add(DeviceInformationMap.get(DEVICE_LEFT));
			} else if(mSetupMap.containsKey(DEVICE_RIGHT)){ // right to left hand
				Log.d(TAG, "2 hand exchange but only right to left hand");
				mSetupMap.put(DEVICE_LEFT, mSetupMap.get(DEVICE_RIGHT));
				mDevicesCap.put(DEVICE_LEFT, mDevicesCap.get(DEVICE_RIGHT));

				mSetupMap.remove(DEVICE_RIGHT);
				mSetupMap.remove(DEVICE_RIGHT);
				mDevicesCap.remove(DEVICE_RIGHT);
				mDevices.remove(DEVICE_RIGHT);

				// Rebuilds the left rules from the moved capability and request.
				loadLocked(DEVICE_LEFT);
			} else if(mSetupMap.containsKey(DEVICE_LEFT)){ // left to right hand
				Log.d(TAG, "2 hand exchange but only left to right hand");
				mSetupMap.put(DEVICE_RIGHT, mSetupMap.get(DEVICE_LEFT));
				mDevicesCap.put(DEVICE_RIGHT, mDevicesCap.get(DEVICE_LEFT));

				mSetupMap.remove(DEVICE_LEFT);
				mDevicesCap.remove(DEVICE_LEFT);
				mDevices.remove(DEVICE_LEFT);

				loadLocked(DEVICE_RIGHT);
			} else{
				Log.d(TAG, "not call WVR_SetInputRequest skip left to right hand");
			}
		} else if(DeviceInformationMap.containsKey(DEVICE_RIGHT) 
				&&	mDevicesCap.containsKey(DEVICE_LEFT) 
				&&	!DeviceInformationMap.containsKey(DEVICE_LEFT) 
				&&	!mDevicesCap.containsKey(DEVICE_RIGHT) 
				&&	DeviceInformationMap.get(DEVICE_RIGHT).getId() == mDevicesCap.get(DEVICE_LEFT).getId()) { // left hand change to right hand
			// Without a left request there is nothing to move, and the stored maps stay as they
			// are.
			if(mSetupMap.containsKey(DEVICE_LEFT)){
				Log.d(TAG, "left to right hand");
				mSetupMap.put(DEVICE_RIGHT, mSetupMap.get(DEVICE_LEFT));
				mDevicesCap.put(DEVICE_RIGHT, mDevicesCap.get(DEVICE_LEFT));
				mSetupMap.remove(DEVICE_LEFT);
				mDevicesCap.remove(DEVICE_LEFT);
				mDevices.remove(DEVICE_LEFT);
				loadLocked(DEVICE_RIGHT);
			}else{
				Log.d(TAG, "not call WVR_SetInputRequest skip 2 hand exchange");
			}
		} else if(DeviceInformationMap.containsKey(DEVICE_LEFT)
				&&	mDevicesCap.containsKey(DEVICE_RIGHT) 
				&&	!DeviceInformationMap.containsKey(DEVICE_RIGHT) 
				&&	!mDevicesCap.containsKey(DEVICE_LEFT) 
				&&	DeviceInformationMap.get(DEVICE_LEFT).getId() == mDevicesCap.get(DEVICE_RIGHT).getId()){ // right hand change to left hand
			if(mSetupMap.containsKey(DEVICE_RIGHT)){
				Log.d(TAG, "right to left hand");
				mSetupMap.put(DEVICE_LEFT, mSetupMap.get(DEVICE_RIGHT));
				mDevicesCap.put(DEVICE_LEFT, mDevicesCap.get(DEVICE_RIGHT));
				mSetupMap.remove(DEVICE_RIGHT);
				mSetupMap.remove(DEVICE_RIGHT);
				mDevicesCap.remove(DEVICE_RIGHT);
				mDevices.remove(DEVICE_RIGHT);
				loadLocked(DEVICE_LEFT);
			} else{
				Log.d(TAG, "not call WVR_SetInputRequest skip right to left hand");
			}
		} else{
			Log.e(TAG, "Unknow error");
			Log.e(TAG, "NEW DeviceInformation: ");
			for(DeviceInformation d: DeviceInformationMap.values()) {
				Log.e(TAG, "    " + d);
			}

			Log.e(TAG, "ORIGIN DeviceInformation: ");
			for(DeviceInformation d: mDevicesCap.values()) {
				Log.e(TAG, "    " + d);
			}
		}
	}

	@Override
	public synchronized int init(int ver) {
		Log.d(TAG, "call by native WVR_Init");
		mNativeApi = new VRCoreApi();

		mReceive = new OnReceiveCoreEvent();
		mReceive.registerEventListener(this);
		DeviceInformation[] devices = mNativeApi.getDevices();
		for(DeviceInformation d: devices) {
			add(d);
		}

		return 0;
	}

	@Override
	public synchronized void quit() {
		Log.d(TAG, "call by native WVR_Quit");
		mReceive = null;
		mNativeApi = null;
	}

	@Override
	public boolean setInputRequest(int deviceType, InputAttribute[] acapability) {
		Log.d(TAG, "call by native WVR_SetInputRequest");
		// A null array is rejected with false. Otherwise the request is stored even when no device
		// of that type is attached, and add applies it later.
		if (acapability == null)
			return false;

		Log.d(TAG, "device type: " + deviceType + " array size: " + acapability.length);
		synchronized (this) {
			// The array is cloned so later changes to the caller's array do not alter the stored
			// request; the element objects are shared.
			mSetupMap.put(deviceType, acapability.clone());
			if (mDevicesCap.containsKey(deviceType)) {
				loadLocked(deviceType);
			}
		}
		return true;
	}

	/**
	 * Flattens the rule map into rows of {source attribute, target attribute} for native code. Two
	 * rules give a 2x2 array, and an empty map gives a zero-length array, which is how remove
	 * clears a type. Row order follows HashMap iteration and is unspecified.
	 */
	public void onChange(int deviceType, HashMap<InputAttribute, InputAttribute> rule) {
		Log.d(TAG, "type: " + deviceType + ", " + rule.size());
		InputAttribute[][] rules = new InputAttribute[rule.size()][2];
		int i = 0;
		for (InputAttribute l: rule.keySet()) {
			rules[i][0] = l;
			rules[i][1] = rule.get(l);
			i++;
		}
		InputMapper.nativeSet(deviceType, rules);
	}
	/**
	 * Capabilities of the attached device for each type; an entry here marks the type as attached.
	 */
	HashMap<Integer, DeviceInformation> mDevicesCap = new HashMap<Integer, DeviceInformation>();
	/**
	 * The last rule map loadLocked built for each type.
	 */
	HashMap<Integer, HashMap<InputAttribute, InputAttribute>> mDevices = new HashMap<Integer, HashMap<InputAttribute, InputAttribute>>();
	/**
	 * Requested attribute arrays for each type; kept across detach, so a device that attaches
	 * again gets its rules back.
	 */
	HashMap<Integer, InputAttribute[]> mSetupMap = new HashMap<Integer, InputAttribute[]>();
	/**
	 * Produces the index-to-attribute mapping from a capability and a request.
	 */
	private DefaultMapping mApi = new DefaultMapping();

	static {
		// Loads the native runtime library once, when the class is first initialized.
		System.loadLibrary("wvr_runtime");
	}

	/**
	 * Also used after a hand swap to store a device again. The device's own axis-type map is
	 * changed before it is stored.
	 */
	public synchronized void add(DeviceInformation device) {
		// tag analog axes 16 and 17 with axis types 1 and 2
		if (Utils.getValueBoolean(device.getAnalog(), 16)) {
			device.getAxisType().put(16, 1);
		}
		if (Utils.getValueBoolean(device.getAnalog(), 17)) {
			device.getAxisType().put(17, 2);
		}
		Log.d(TAG, "id = " + device.getId() + ", type = " + device.getType());
		// Replaces any earlier entry for the same type, so only one device is kept per type.
		mDevicesCap.put(device.getType(), new DeviceInformation(device));
		if (mSetupMap.containsKey(device.getType()))
			loadLocked(device.getType());
	}

	/**
	 * Callers hold the monitor and make sure the type has both a capability entry and a request,
	 * since devCap is read without a null check.
	 */
	private void loadLocked(int deviceType) {
		Log.d(TAG, "NopMapperPlugin rule: " + mApi.getClass().getName() +
				" version: " + BuildConfig.VERSION_NAME);
		HashMap<Integer, InputAttribute> m = mApi.setup(mDevicesCap.get(deviceType), mSetupMap.get(deviceType));
		HashMap<InputAttribute, InputAttribute> ret = new HashMap<InputAttribute, InputAttribute>();
		DeviceInformation devCap = mDevicesCap.get(deviceType);
		for (Integer i: m.keySet()) {
			// Each key carries the index, the capability for that index and its axis type, which
			// defaults to 0; for example, index 16 gets 1 only if add tagged it.
			InputAttribute key = new InputAttribute(i, devCap.getCapability(i), devCap.getAxisType().containsKey(i) ? devCap.getAxisType().get(i).intValue() : 0);
			ret.put(key, m.get(i));
		}
		// mDevices holds the same map that is then sent to native code.
		mDevices.put(deviceType, ret);
		onChange(deviceType, ret);
	}

	/**
	 * Sends an empty rule set first, then forgets the capability and rules but keeps the request
	 * in mSetupMap.
	 */
	public synchronized void remove(DeviceInformation device){
		Log.d(TAG, "id = " + device.getId() + ", type = " + device.getType());
		HashMap<InputAttribute, InputAttribute> rule = new HashMap<InputAttribute, InputAttribute>();
		onChange(device.getType(), rule);
		mDevicesCap.remove(device.getType());
		mDevices.remove(device.getType());
	}

}
