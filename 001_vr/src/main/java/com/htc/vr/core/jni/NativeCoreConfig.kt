/*
 * Copies a bundled asset into the app's code cache directory, then passes that directory's
 * canonical path to native code. The work runs at most once per process, because later calls
 * return early.
 */
package com.htc.vr.core.jni

import android.content.Context
import java.io.File
import java.io.FileOutputStream

object NativeCoreConfig {

    //
    // private members
    //

    private var mPrepared = false


    //
    // public methods
    //

    fun prepare(context: Context) {
        if (mPrepared) return
        mPrepared = true

        context.assets.open("wavevr/legacy/vr_device_mirror_32").use { input ->
            val file = File(context.codeCacheDir, "wavevr/legacy/vr_device_mirror_32")
            // Creates the nested asset directories, since the copied file sits two levels below
            // the cache root.
            file.parentFile.mkdirs()
            FileOutputStream(file).use { output -> input.copyTo(output) }
        }

        val codeCacheDir = context.codeCacheDir.canonicalPath
        nativeSetCodeCacheDir(codeCacheDir)
    }


    //
    // external methods
    //

    private external fun nativeSetCodeCacheDir(dir: String)
}
