/*
 * Asks a bootstrap service in another package whether a newer client module exists and, if it
 * does, copies the APK it offers into the module directory. updateAsync binds that service and
 * runs checkUpdate on the binder off the binding callback. It turns any failure into false and
 * unbinds once the future settles, whatever the outcome.
 */
package com.htc.vr.client

import android.content.Intent
import com.htc.vr.core.AsyncServiceBinding
import com.htc.vr.core.IVRBootstrapService
import com.htc.vr.core.IVRClientUpdateService
import java.io.File
import java.io.FileOutputStream
import java.util.concurrent.CompletableFuture

private const val SERVICE_PACKAGE_NAME = "com.htc.vr.core.server"
private const val SERVICE_CLASS_NAME = "com.htc.vr.core.server.VRBootstrapService"

class ClientModuleUpdater(private val mConfig: MainClientModule.Config) {

    /**
     * check update asynchronously via [IVRClientUpdateService].
     *
     * If it's updated successfully, it will return true.
     * Otherwise it will return false.
     *
     */
    fun updateAsync(): CompletableFuture<Boolean> {
        val serviceIntent = Intent()
            .setClassName(SERVICE_PACKAGE_NAME, SERVICE_CLASS_NAME)
        val serviceBinding = AsyncServiceBinding.bindAsync(mConfig.applicationContext, serviceIntent)

        // Exceptions from binding, the service calls or the file copy all end up here, so callers
        // get false instead of an exceptionally completed future.
        fun updateAsyncFallback(ex: Throwable) :Boolean {
            Logger.e("(ClientModuleUpdater) cannot update: " + ex.localizedMessage)
            return false
        }
        return serviceBinding.future.thenApplyAsync(
            { binder ->
                val bootstrapService = IVRBootstrapService.Stub.asInterface(binder)
                val updateService = bootstrapService?.clientUpdateService
                // A bootstrap service that can't be obtained, or that exposes no update service,
                // counts as having no update rather than as an error.
                if (updateService == null) {
                    Logger.i("client update service is not available: $serviceIntent")
                    return@thenApplyAsync false
                }
                // The timing covers only the version check and the APK copy, not the binding.
                val startMs = System.currentTimeMillis()
                val result = checkUpdate(updateService)
                val elapsedMs = System.currentTimeMillis() - startMs
                if (result) {
                    Logger.i("(ClientModuleUpdater) update completed in ${elapsedMs}ms")
                } else {
                    Logger.i("(ClientModuleUpdater) no update available")
                }
                result
            })
            .exceptionally { ex -> updateAsyncFallback(ex) }
            .whenComplete { r, ex ->
                AsyncServiceBinding.unbind(mConfig.applicationContext, serviceBinding)
            }
    }

    /**
     * Returns true only after the service has accepted the host and local versions and the whole
     * APK has been copied. A false answer from the service means no file work is done.
     */
    private fun checkUpdate(service: IVRClientUpdateService): Boolean {
        val localVersion = BuildConfig.VERSION_CODE
        val localVersionName = BuildConfig.VERSION_NAME
        if (!service.checkUpdate(
                mConfig.hostVersionCode,
                mConfig.hostVersionName,
                localVersion,
                localVersionName)) {
            return false
        }

        // The result of mkdirs is ignored. If the folder is missing, the FileOutputStream below
        // throws, and updateAsync reports false.
        val updateDir = File(mConfig.moduleDir, "update").apply { mkdirs() }
        // An existing file with this name is overwritten.
        val updateApk = File(updateDir, "client-module.apk")
        val fd = service.openUpdateApk()
        // The nested use blocks close the output stream, the input stream and the descriptor in
        // that order, even when the copy throws.
        fd.use { fd ->
            fd.createInputStream().use { inputStream ->
                FileOutputStream(updateApk).use { outputStream ->
                    inputStream.copyTo(outputStream)
                    return true
                }
            }
        }
    }

}
