/*
 * Owns a native runtime object for its whole lifetime and hands the runtime's init, quit and
 * input-request calls to a Callback. The native object is created in the constructor and released
 * in finalize. The private methods forward to the Callback, and the static factories allocate
 * attribute arrays and objects.
 */
package com.htc.vr.core;

import android.content.Context;

public class ExtensionFunc
{
    static final String TAG = "NopExtensionFunc";
    static
    {
        // The native methods of this class resolve from this library, so it must load before any
        // instance is built.
        System.loadLibrary("wvr_runtime");
    }

    private long ptr;
    private final Callback mCallback;

    private native long nativeCreate();
    private native void nativeDelete(long ptr);

    public ExtensionFunc(final Context context, Callback cb)
    {
        ptr = nativeCreate();
        mCallback = cb;
    }

    protected void finalize()
    {
        nativeDelete(ptr);
    }

    private int init(final int type)
    {
        return mCallback.init(type);
    }

    private void quit()
    {
        mCallback.quit();
    }

    private void setInputRequest(final int devId, final InputAttribute[] array)
    {
        // The Callback's boolean result is dropped here.
        mCallback.setInputRequest(devId, array);
    }

    private static InputAttribute[] createInputAttributeArray(int size)
    {
        return new InputAttribute[size];
    }

    private static InputAttribute createInputAttribute(int id, int capability, int axisType)
    {
        return new InputAttribute(id, capability, axisType);
    }

    interface Callback
    {
        /* Receive runtime init() request
         */
        public int init(final int type);

        /* Receive runtime quit() request
         *
         * @see        WVR_Quit
         */
        public void quit();

        /* Receive runtime SetInputRequest request
         */
        public boolean setInputRequest(int devType, InputAttribute[] array);
    }
}
