// Stand-in for a VR IME service (another app): the keyboard that the IME manager hands out. It
// keeps the keyboard state and the panel geometry, and answers a submitted text through the
// callbacks that its clients added.
package com.htc.vr.stubs.ime;

import android.os.IBinder;
import android.os.RemoteException;

import com.htc.vr.ime.server.IIMESCallbackApi1;
import com.htc.vr.ime.server.IIMEServiceAgent;
import com.htc.vr.ime.server.IIMEServiceApi1;
import com.htc.vr.ime.server.IMEParameter;
import com.htc.vr.ime.server.IMEServiceSetting;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * showKeyboard stores the parameter's id and sets the drawing state, while a null parameter only
 * returns an error; submit then sends that id and the text to each added callback, followed by
 * onFinishInput, and sets the state back to idle. The geometry setters store values that the
 * getters return, and position and rotation stay null until set.
 */
public class IMEServiceStandIn extends IIMEServiceAgent.Stub {
    private final List<IIMESCallbackApi1> mCallbacks = new CopyOnWriteArrayList<>();
    private int mState = IMEServiceSetting.SERVICE_STATE_IDLE;
    private int mInputId;
    private double[] mPosition;
    private double[] mRotation;
    private int mShadow;
    private int[] mSize = new int[2];

    private final IIMEServiceApi1.Stub mApi = new IIMEServiceApi1.Stub() {
        @Override
        public void addCallback(IIMESCallbackApi1 callback) {
            mCallbacks.add(callback);
        }

        @Override
        public void delCallback(IIMESCallbackApi1 callback) {
            mCallbacks.remove(callback);
        }

        @Override
        public void hideKeyboard() {
            mState = IMEServiceSetting.SERVICE_STATE_IDLE;
        }

        @Override
        public int getState() {
            return mState;
        }

        @Override
        public int showKeyboard(IMEParameter parameter) {
            if (parameter == null) return IMEServiceSetting.ERROR_INVALID_PARAMETER;
            mInputId = parameter.id;
            mState = IMEServiceSetting.SERVICE_STATE_DRAWING;
            return IMEServiceSetting.ERROR_NONE;
        }

        @Override
        public int setPosition(double[] pos, boolean isFixed) {
            mPosition = pos.clone();
            return IMEServiceSetting.ERROR_NONE;
        }

        @Override
        public double[] getPosition() {
            return mPosition;
        }

        @Override
        public int setRotation(double[] rot) {
            mRotation = rot.clone();
            return IMEServiceSetting.ERROR_NONE;
        }

        @Override
        public double[] getRotation() {
            return mRotation;
        }

        @Override
        public int setBackShadow(int percent) {
            mShadow = percent;
            return IMEServiceSetting.ERROR_NONE;
        }

        @Override
        public int getBackShadow() {
            return mShadow;
        }

        @Override
        public int setKeyboardSize(int width, int height) {
            mSize = new int[] {width, height};
            return IMEServiceSetting.ERROR_NONE;
        }

        @Override
        public int[] getKeyboardSize() {
            return mSize;
        }
    };

    @Override
    public IBinder getApi(String name, int version) {
        return version == 1 ? mApi : null;
    }

    /** The user typed text and pressed submit on the shown keyboard: every client gets it, and the keyboard closes. */
    public void submit(String text) throws RemoteException {
        mState = IMEServiceSetting.SERVICE_STATE_IDLE;
        for (IIMESCallbackApi1 callback : mCallbacks) {
            callback.onInputSubmit(mInputId, text);
            callback.onFinishInput();
        }
    }
}
