/*
 * Forwards listing and opening calls to a remote IVRAssetManager binder and logs each call. A
 * RemoteException becomes an empty array or a null stream.
 */
package com.htc.vr.core

import android.os.RemoteException
import android.util.Log
import java.io.InputStream

class VRAssetManager internal constructor(private val mBinder: IVRAssetManager) {

    fun list(path: String): Array<String> {
        try {
            Log.d("VRCORE", "call IVRAssetManager::list")
            return mBinder.list(path)
        } catch (ex: RemoteException) {
            Log.w("VRCORE", "remote is dead", ex)
            return arrayOf<String>()
        }

    }

    fun open(fileName: String): InputStream? {
        try {
            Log.d("VRCORE", "call IVRAssetManager::open")
            // A null result from the remote also yields null.
            return mBinder.open(fileName)?.createInputStream()
        } catch (ex: RemoteException) {
            Log.w("VRCORE", "remote is dead", ex)
            return null
        }

    }
}
