/*
 * Copies a dex file out of the VR asset store into the app's files directory and builds a
 * DexClassLoader over it, keeping one loader per asset path. load returns the cached loader if
 * there is one. Otherwise it calls createClassLoader and caches only a non-null result, so a
 * failed path is tried again on the next call.
 */
package com.htc.vr.sdk

import android.content.Context
import android.util.Log
import com.htc.vr.core.VRAssetManager
import dalvik.system.DexClassLoader
import java.io.File

class DexManager(private val mContext: Context, private val mAssetManager: VRAssetManager) {
    /**
     * Loaders keyed by asset path; the map has no locking.
     */
    private val mMap = mutableMapOf<String, DexClassLoader>()

    fun load(path: String): DexClassLoader? {
        var ret = mMap[path]
        if (ret != null) {
            return ret
        }
        ret = createClassLoader(path)
        if (ret != null) {
            mMap[path] = ret
        }
        return ret
    }

    private fun createClassLoader(path: String): DexClassLoader? {
        // open can return null. The use block is then skipped and null is returned.
        val assetStream = mAssetManager.open(path)
        assetStream?.use {
            val dexFile = File(mContext.filesDir, path)
            val optFile = File(mContext.cacheDir, "dexopt").apply {
                mkdirs()
            }
            val output = try {
                dexFile.parentFile.mkdirs()
                dexFile.outputStream()
            } catch (e: Exception) {
                Log.e("VRCORE", "failed to create output file: $path", e)
                return null
            }
            output.use {
                assetStream.copyTo(output)
            }
            // The loader gets no native library path, and its parent is the loader of this class.
            return DexClassLoader(dexFile.absolutePath, optFile.absolutePath, null, javaClass.classLoader)
        }
        return null
    }
}
