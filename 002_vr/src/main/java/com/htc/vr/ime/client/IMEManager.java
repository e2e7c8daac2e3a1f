/*
 * Binds to an IME manager service through the Context, fetches its API binder, then asks the
 * manager agent for the current IME's agent binder and gets the keyboard service API from it,
 * registering a callback on each. onCreate starts the bind from a task posted on the main looper,
 * and setContext must run before it or binding is skipped. Keyboard calls forward to the service
 * only while connectState is CONNECTED and the service reference is non-null; otherwise they
 * return a fallback value. Death recipients and onSwitchIME fetch the service again, and a manager
 * death unbinds and rebinds. Submitted text reaches the registered IMECallback as an InputResult.
 */
package com.htc.vr.ime.client;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.util.Log;

import com.htc.vr.ime.manager.IIMEManagerAPi1;
import com.htc.vr.ime.manager.IIMEManagerAgent;
import com.htc.vr.ime.manager.IIMEManagerCallbackApi1;
import com.htc.vr.ime.manager.IMEServiceItem;
import com.htc.vr.ime.server.IIMESCallbackApi1;
import com.htc.vr.ime.server.IIMEServiceAgent;
import com.htc.vr.ime.server.IIMEServiceApi1;
import com.htc.vr.ime.server.IMEParameter;
import com.htc.vr.ime.server.IMEServiceSetting;

public class IMEManager {
    /**
     * Static, so it is shared by every instance; while it is null, connectIIMEManager and
     * disconnectIMEManager return without binding or unbinding.
     */
    private static Context mContext = null;
    private static final String TAG = "Java_IMEManager";

    /**
     * Only connectIMEService sets this to CONNECTED, and disconnect, release and
     * onServiceDisconnected reset it; it gates every keyboard call together with the IMEService
     * null check.
     */
    private int connectState = 0;
    /**
     * Becomes CONNECTING after bindService returns true and CONNECTED once the manager API is
     * obtained; it gates the IME listing and selection calls.
     */
    private int managerConnectState = 0;
    private static IMEManager mInstance = null;
    /**
     * The fields mInputContent, mId and mErrorCode hold the last values that are packed into an
     * InputResult; mErrorCode is written both by onServiceError and by showKeyboard.
     */
    private String mInputContent = null;
    private int mId = 0;
    private int mErrorCode = 0;

    private IIMEServiceApi1 IMEService = null;
    private IIMEManagerAPi1 IIMEManager = null;
    /**
     * Must be non-null before connectIMEService runs, because that method dereferences it inside
     * its try block.
     */
    private IIMEManagerAgent mIMEManagerAgaent = null;
    private static IMEServiceItem mIMEServiceItem = null;

    private final int CONNECT_NOT_START = 0;
    private final int CONNECTING = 1;
    private final int CONNECTED = 2;

    private final int BIND_TYPE_IMEMANAGER = 0;
    private final int BIND_TYPE_IMESERVICE = 1;

    /**
     * Holds the bindService result, so true means the bind is pending or done, not that the
     * manager API is available yet.
     */
    private boolean isIMEManagerExist = false;
    /**
     * Set when a show is issued and cleared on submit, error, finish, hide and service death;
     * getKeyboardState uses it to hide a remote "shown" state after the input has ended.
     */
    private boolean mShowOnVRScene = false;
    /**
     * onInputSubmit forwards a result to the callback only while this is true.
     */
    private boolean isInProcess = false;
    private boolean isOnPause = false;

    /**
     * The fields mParameter and mCallback keep the last show request, so restoreShowKeyboard can
     * issue it again.
     */
    private IMEParameter mParameter = null;
    private IMECallback mCallback = null;

    /**
     * Starts the bind on its first run, stops when the bind failed or the manager is up without a
     * service, and reposts itself every 500 ms while IIMEManager is still null. For example, once
     * bindService returns true but onServiceConnected has not run yet, the task skips connecting
     * and reposts. After both APIs are set, it ends without reposting.
     */
    private Runnable requestIMERunnable = new Runnable() {
        @Override
        public void run() {
            if ( !isIMEManagerExist && IIMEManager == null ){
                connectIIMEManager();
            }

            if ( !isIMEManagerExist ){
                Log.d(TAG, "IIMEManager is not existed !! stop");
                return;
            }

            if ( IIMEManager != null && IMEService == null ){
                Log.d(TAG, "IMEService is not existed !! stop");
                return;
            }

            if ( IIMEManager == null ){
                handler.postDelayed(requestIMERunnable, 500);
            }
        }
    };

    /**
     * Bound to the main looper, so the retry task runs on the same thread as the ServiceConnection
     * callbacks.
     */
    private Handler handler = new Handler(Looper.getMainLooper());

    public IMEManager() {
        Log.i(TAG,"constructor version 1");
    }

    /**
     * Creates the instance lazily on the first call; the constructor is public, so separately
     * built instances share only the static fields.
     */
    public static IMEManager getInstance() {
        if (mInstance == null) {
            mInstance = new IMEManager();
        }
        return mInstance;
    }

    /**
     * Receives calls from the IME service over binder, so field writes are made under the class
     * lock.
     */
    IIMESCallbackApi1 imeClientCB = new IIMESCallbackApi1.Stub() {
        // mErrorCode is not reset here, so the result carries whatever code was last stored by
        // showKeyboard or onServiceError.
        @Override public void onInputSubmit(int id, String content){
            synchronized (IMEManager.class) {
                mId = id;
                mInputContent = content;
                mShowOnVRScene = false;
                if (isInProcess)
                    requestIMECompleted();
            }
        }
        // The code is only stored; it is reported with the next submission, not right away.
        @Override public void onServiceError(int errorcode){
            Log.d(TAG, "onServiceError = " + errorcode);
            synchronized (IMEManager.class) {
                mErrorCode = errorcode;
                mShowOnVRScene = false;
            }
        }

        @Override
        public void onFinishInput() {
            mShowOnVRScene = false;
            Log.d(TAG, "onFinishInput()");
        }
    };

    /**
     * Of these manager callbacks, only onSwitchIME changes state; the rest only log.
     */
    IIMEManagerCallbackApi1 imeManagerClientCB = new IIMEManagerCallbackApi1.Stub() {

        @Override
        public void onConnectedIME(IMEServiceItem item) {
            Log.d(TAG, "onConnectedIME()");
        }

        @Override
        public void onDisconnectedIME(IMEServiceItem item) {
            Log.d(TAG, "onDisconnectedIME()");
        }

        @Override
        public void onSwitchIME(IMEServiceItem item) {
            Log.d(TAG, "onSwitchIME()");
            // The switched-to IME gets its own binder, so the service interface is fetched again
            // through the manager agent, after the callback is taken off the old IME.
            if(mIMEManagerAgaent != null) {
                try {
                    if (IMEService != null) {
                        IMEService.delCallback(imeClientCB);
                    }
                } catch (RemoteException r) {
                    Log.e(TAG, r.toString());
                }
                connectIMEService();
            }
        }

        @Override
        public void onAddedIME(IMEServiceItem[] items) {
            Log.d(TAG, "onAddedIME()");
        }

        @Override
        public void onReplacedIME(IMEServiceItem[] oldItems, IMEServiceItem[] newItems) {
            Log.d(TAG, "onReplacedIME()");
        }

        @Override
        public void onRemovedIME(IMEServiceItem[] items) {
            Log.d(TAG, "onRemovedIME()");
        }

        @Override
        public void onError(int errorcode, String error) {
            Log.d(TAG, "onError(" + errorcode + ") : " + error);
        }
    };

    /**
     * One instance is linked per binder, and mType chooses whether the manager or the service is
     * recovered.
     */
    private class ServerConnDeathRecipient implements IBinder.DeathRecipient {
            private IBinder mBinder;
            private int mType;

            public ServerConnDeathRecipient(IBinder binder, int type){
                mBinder = binder;
                mType = type;
            }

            /**
             * Unlinks first so the binder no longer references this recipient. A manager death
             * drops the agent, unbinds and binds again, and the service is fetched later from the
             * new onServiceConnected. A service death drops only the service and fetches the
             * current IME again if the manager agent is still present.
             */
            @Override
            public void binderDied() {
                Log.d(TAG, "Binder dies , BIND TYPE:"+mType);
                if (mBinder != null) {
                    mBinder.unlinkToDeath(this, 0);
                    mBinder = null;
                }

                if (mType == BIND_TYPE_IMEMANAGER){
                    Log.d(TAG,"IME Manager died ....");
                    mIMEManagerAgaent = null;
                    disconnectIMEManager();
                    connectIIMEManager();
                }else {
                    Log.d(TAG,"IME Service died ....");
                    IMEService = null;
                    mShowOnVRScene = false;
                    if (mIMEManagerAgaent != null){
                        connectIMEService();
                    }
                }
            }
    }

    /**
     * Any failure, including a null agent binder or a remote error, is logged, and connectState
     * keeps its previous value.
     */
    private void connectIMEService() {
        Log.d(TAG, "connectIMEService()...");

        IIMEServiceAgent IMEServiceAgaent = null;
        IBinder binderIMEService = null;
        try{
            binderIMEService = mIMEManagerAgaent.getCurrentIMEAgent();

            if(binderIMEService != null) {
                // The death link is made before the API is requested, so a death during setup
                // still triggers recovery.
                binderIMEService.linkToDeath(new ServerConnDeathRecipient(binderIMEService,BIND_TYPE_IMESERVICE), 0);
                IMEServiceAgaent = IIMEServiceAgent.Stub.asInterface(binderIMEService);
                // The API is selected by name and version 1; only a non-null result marks the
                // service connected and registers the client callback.
                this.IMEService = IIMEServiceApi1.Stub.asInterface(IMEServiceAgaent.getApi("UnityPlugin_IMEService", 1));

                if (this.IMEService != null) {
                    connectState = CONNECTED;
                    Log.d(TAG, "IMEService connected");
                    this.IMEService.addCallback(imeClientCB);
                }
            }
            else {
                Log.d(TAG, "connectIMEService(): Cannot get current IME service ");
            }
        }
        catch(Exception e){
            Log.e(TAG, e.toString());
            e.printStackTrace();
        }
    }

    /**
     * These callbacks run on the main thread once the bindService call in connectIIMEManager
     * completes.
     */
    private ServiceConnection managerConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName name, IBinder boundService) {
            mIMEManagerAgaent = IIMEManagerAgent.Stub.asInterface(boundService);
            if (mIMEManagerAgaent == null) {
                return;
            }

            try {
                boundService.linkToDeath(new ServerConnDeathRecipient(boundService,BIND_TYPE_IMEMANAGER), 0);
                IIMEManager = IIMEManagerAPi1.Stub.asInterface(mIMEManagerAgaent.getApi("UnityPlugin_IMEManger", 1));
                if( IIMEManager != null){
                    managerConnectState = CONNECTED;
                    IIMEManager.addCallback(imeManagerClientCB);

                    // The service can only be fetched after the manager agent exists, so it is
                    // connected last.
                    connectIMEService();
                }
            } catch (RemoteException e) {
                Log.e(TAG, e.toString());
            }
        }

        // Clears both API references and the service callback but does not bind again.
        public void onServiceDisconnected(ComponentName name) {
            IIMEManager = null;
            managerConnectState = CONNECT_NOT_START;

            try {
                if (IMEService != null) {
                    IMEService.delCallback(imeClientCB);
                }
            } catch (RemoteException r) {
                Log.e(TAG, r.toString());
            }

            IMEService = null;
            connectState = CONNECT_NOT_START;
            Log.d(TAG, "IIMEManager onServiceDisconnected");
        }

    };

    public void setContext(Context ctx) {
        mContext = ctx;
    }

    /**
     * Only records the pause flag under the class lock.
     */
    public void onPauseAndReturnFail() {
        Log.i(TAG, "onPause");

        synchronized (IMEManager.class) {
            isOnPause = true;
        }
    }

    /**
     * Removes the pending retry task first, so it cannot bind again after teardown; it unbinds
     * only if a bind had succeeded.
     */
    public void onDestroy() {
        Log.i(TAG, "onDestroy");

        handler.removeCallbacks(requestIMERunnable);
        if (isIMEManagerExist)
            disconnectIMEManager();
    }

    public void onResume() {
        synchronized (IMEManager.class) {
            isOnPause = false;
        }
    }

    /**
     * Issues the stored request again but drops its return code, unlike showKeyboard, and sets the
     * flags even when the service is not connected.
     */
    public void restoreShowKeyboard(){
        Log.d(TAG, "restoreShowKeyboard()");
        showKeyboardDefault(mParameter, mCallback);
        isInProcess = true;
        mShowOnVRScene = true;
    }

    /**
     * A null intent from IMEServiceSetting means no manager could be resolved, so
     * isIMEManagerExist stays false and the retry task stops.
     */
    private void connectIIMEManager() {
        Log.d(TAG, "start to bind IIMEManager " + "connectIIMEManager()");
        managerConnectState = CONNECT_NOT_START;
        if (mContext == null) {
            Log.i(TAG, "mContext is null ");
            return;
        }

        Intent intent = IMEServiceSetting.getManagerServiceIntent(mContext);

        if(intent==null) {
            Log.e(TAG, "connectIIMEManager fail, IIMEManager might haven't been installed");
            isIMEManagerExist = false;
            return;
        }

        try{
            // bindService returning true only means the bind
            // is pending; onServiceConnected follows later on the main thread.
            isIMEManagerExist = mContext.bindService(intent, managerConnection, Context.BIND_AUTO_CREATE);
        }
        catch(SecurityException se ) {
            isIMEManagerExist = false;
            managerConnectState = CONNECT_NOT_START;
            Log.e(TAG, "bind IIMEManager fail due to SecurityException");
        }

        if (isIMEManagerExist) {
            managerConnectState = CONNECTING;
        }
        else {
            Log.e(TAG, "bind IIMEManager fail");
            // After a failed bind the connection is still unbound so the registration does not
            // remain; an exception here is only logged.
            try{
                mContext.unbindService(managerConnection);
            }
            catch( Exception e ) {
                Log.e(TAG, e.toString());
            }
        }
    }

    /**
     * unbindService does not call onServiceDisconnected, so the state is cleared here by hand.
     */
    private void disconnectIMEManager() {
        Log.i(TAG, "start to unbind IMEManager " );
        if (mContext == null) {
            Log.i(TAG, "mContext is null ");
            return;
        }
        try{
            mContext.unbindService(managerConnection);
        }catch( Exception e) {
            Log.e(TAG, e.toString());
        }
        managerConnectState = CONNECT_NOT_START;
        isIMEManagerExist = false;
        IIMEManager = null;

        try {
            if (IMEService != null) {
                IMEService.delCallback(imeClientCB);
            }
        } catch (RemoteException r) {
            Log.e(TAG, r.toString());
        }

        IMEService = null;
        connectState = CONNECT_NOT_START;
    }

    public void onCreate() {
        handler.postDelayed(requestIMERunnable, 500);
    }

    /**
     * Checks only the service reference, not connectState.
     */
    public boolean isInitialized() {
        if(IMEService == null) {
            return false;
        }
        return true;
    }

    /**
     * Has no effect when no callback was registered by a show call.
     */
    public void requestIMECompleted() {
        if (this.mCallback != null) {
            Log.d(TAG, "requestIMECompleted ()");
            this.mCallback.onInputCompletedwithObject(new InputResult(mId, mInputContent, mErrorCode));
        }
    }

    public void hideKeyboard() {
        if (this.connectState== this.CONNECTED && this.IMEService != null) {
            // IMEService is read once into a local, because a binder death can null the field
            // between the outer check and the call; the death handler does not take this lock.
            synchronized (IMEManager.class) {
                IIMEServiceApi1 service = IMEService;
                if (service == null) {
                    Log.e(TAG, "[SKIP] IME Service is not initialized.");
                    return;
                }
                try {
                    mShowOnVRScene = false;
                    service.hideKeyboard();
                } catch (RemoteException r) {
                    Log.e(TAG, "remote exception when call hideKeyboard");
                }
            }
        }
    }

    /**
     * Returns the remote state, or 0 when there is no service or the call fails. For example, a
     * remote state of 1 while mShowOnVRScene is false, such as after a submit, gives 0; any other
     * state is returned unchanged. The value ret is used only in the log.
     */
    public int getKeyboardState() {
        int ret = (mShowOnVRScene)?1:0;
        int state = 0;
        if (IMEService != null) {
            try {
                state = IMEService.getState();
            } catch(RemoteException r) {
                Log.e(TAG, r.toString());
            }
        }

        Log.i(TAG, "getKeyboardStatus() state= " + state + " mShowOnVRScene= " +ret);
        if ( state == 1 && mShowOnVRScene == false){
            return 0 ;
        }

        return state;
    }

    /**
     * The show result is stored in mErrorCode, so a later submission reports it unless
     * onServiceError overwrites it.
     */
    public void showKeyboard(IMEParameter parameter, IMECallback unitycb) {
        mErrorCode = showKeyboardDefault(parameter, unitycb);

        mParameter = parameter;
        mCallback = unitycb;
        isInProcess = true;
    }

    /**
     * Stores the callback even when not connected. Returns the service result, or 0 when not
     * connected or when the remote call throws; mShowOnVRScene stays true in that case.
     */
    public int showKeyboardDefault(IMEParameter parameter, IMECallback unitycb) {
        if (unitycb == null) {
            Log.w(TAG, "[WARNING] unity callback is null.");
        }
        mCallback = unitycb;

        if (this.connectState == this.CONNECTED && IMEService != null) {
            try {
                mShowOnVRScene = true;
                return IMEService.showKeyboard(parameter);
            } catch(RemoteException r) {
                Log.e(TAG,"remote exception when call showKeyboard1");
            }
        }
        return 0;
    }

    /**
     * The remote result is discarded, and nothing happens when the service is not connected; the
     * same holds for setRotation, setBackShadow and setKeyboardSize.
     */
    public void setPosition(double[] pos, boolean isFixed) {
        if (this.connectState== this.CONNECTED && IMEService != null) {
            int ret = -1;
            try{
                ret = IMEService.setPosition(pos,isFixed);
            }
            catch(RemoteException r) {
                Log.e(TAG,"remote exception when call setPosition");
            }
        }
    }

    /**
     * Returns null when not connected or when the call fails, and getRotation does the same.
     */
    public double[] getPosition() {
        if (this.connectState== this.CONNECTED && IMEService != null) {
            try{
                return IMEService.getPosition();
            }
            catch(RemoteException r) {
                Log.e(TAG,"remote exception when call getPosition");
            }
        }
        return null;
    }

    public void setRotation(double[] rot) {
        if (this.connectState== this.CONNECTED && IMEService != null) {
            int ret = -1;
            try{
                ret = IMEService.setRotation(rot);
            }
            catch(RemoteException r) {
                Log.e(TAG,"remote exception when call setRotation");
            }
        }
    }

    public double[] getRotation() {
        if (this.connectState== this.CONNECTED && IMEService != null) {
            try{
                return IMEService.getRotation();
            }
            catch(RemoteException r) {
                Log.e(TAG,"remote exception when call getRotation");
            }
        }
        return null;
    }


    public void setBackShadow(int percent) {
        if (this.connectState== this.CONNECTED && IMEService != null) {
            int ret = -1;
            try{
                ret = IMEService.setBackShadow(percent);
            }
            catch(RemoteException r) {
                Log.e(TAG,"remote exception when call setBackShadow");
            }
        }
    }

    /**
     * Returns -1 when not connected or when the call fails.
     */
    public int getBackShadow() {
        if (this.connectState== this.CONNECTED && IMEService != null) {
            try{
                return IMEService.getBackShadow();
            }
            catch(RemoteException r) {
                Log.e(TAG,"remote exception when call getBackShadow");
            }
        }
        return -1;
    }

    public void setKeyboardSize(int width, int height) {
        if (this.connectState== this.CONNECTED && IMEService != null) {
            int ret = -1;
            try{
                ret = IMEService.setKeyboardSize(width,height);
            }
            catch(RemoteException r) {
                Log.e(TAG,"remote exception when call setKeyboardSize");
            }
        }
    }

    /**
     * Returns an empty array instead of null when not connected or when the call fails.
     */
    public int[] getKeyboardSize() {
        if (this.connectState== this.CONNECTED && IMEService != null) {
            try{
                return IMEService.getKeyboardSize();
            }
            catch(RemoteException r) {
                Log.e(TAG,"remote exception when call getKeyboardSize");
            }
        }
        return new int[0];
    }

    /**
     * Returns null when the manager is not connected or the call fails; getCurrentIMEService
     * behaves the same.
     */
    public IMEServiceItem[] getAllIMEService()  {
        if (this.managerConnectState == this.CONNECTED && IIMEManager != null) {
            try{
                return IIMEManager.getAllIMEService();
            }
            catch(RemoteException r) {
                Log.e(TAG,"remote exception when call getAllIMEService");
            }
        }
        return null;
    }

    /**
     * The result is discarded; the service for the new IME is fetched when the manager reports
     * onSwitchIME.
     */
    public void setCurrentIMEService(IMEServiceItem imeItem)  {
        if (this.managerConnectState== this.CONNECTED && IIMEManager != null) {
            boolean ret = false;
            try{
                ret = IIMEManager.setCurrentIMEService(imeItem);
            }
            catch(RemoteException r) {
                Log.e(TAG,"remote exception when call setCurrentIMEService");
            }

        }
    }

    public IMEServiceItem getCurrentIMEService()  {
        if (this.managerConnectState== this.CONNECTED && IIMEManager != null) {
            try{
                return IIMEManager.getCurrentIMEService();
            }
            catch(RemoteException r) {
                Log.e(TAG,"remote exception when call getCurrentIMEService");
            }
        }
        return null;
    }

    /**
     * Clears both API references and the service callback but leaves the context binding and
     * isIMEManagerExist as they are; onDestroy is the path that unbinds.
     */
    public void release() {

        Log.d(TAG, "IIMEManager release start");

        IIMEManager = null;
        managerConnectState = CONNECT_NOT_START;

        try {
            if (IMEService != null) {
                IMEService.delCallback(imeClientCB);
            }
        } catch (RemoteException r) {
            Log.e(TAG, r.toString());
        }
        IMEService = null;
        connectState = CONNECT_NOT_START;

        Log.d(TAG, "IIMEManager release end");
    }
}
