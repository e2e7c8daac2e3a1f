/*
 * Builds an Application whose application info and resources point at `client-module.apk` inside a
 * module directory instead of the host APK. The host's ApplicationInfo is copied through a Parcel,
 * its source paths are redirected, and the package manager loads Resources from the copy. Assets
 * come from those resources. `getApplicationContext` returns a separate proxy context, which must
 * be supplied through `attachProxyApplicationContext` before anything asks for it.
 */
package com.htc.vr.client

import android.app.Application
import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.res.AssetManager
import android.content.res.Resources
import android.os.Parcel
import java.io.File

class ModuleApplication(applicationContext: Context, moduleDir: File) : Application() {

    private val mApplicationInfo = cookApplicationInfo(applicationContext, moduleDir)
    /**
     * Must stay below `mApplicationInfo`, because property initializers run in declaration order
     * and `cookResources` reads that field.
     */
    private val mResources: Resources = cookResources(applicationContext)

    private lateinit var mProxyApplicationContext: Context

    fun attachProxyApplicationContext(proxyApplicationContext: Context) {
        mProxyApplicationContext = proxyApplicationContext
    }

    private fun cookApplicationInfo(applicationContext: Context, moduleDir: File): ApplicationInfo {
        val applicationInfo = applicationContext.applicationInfo
        // Working on a copy leaves the host context's own ApplicationInfo unchanged while the
        // paths are redirected.
        val info = cloneApplicationInfo(applicationInfo)
        val apkFile = File(moduleDir, "client-module.apk")
        // Both source paths point at the same module APK, so resource loading below reads from
        // that file.
        info.sourceDir = apkFile.absolutePath
        info.publicSourceDir = apkFile.absolutePath
        return info
    }

    private fun cloneApplicationInfo(applicationInfo: ApplicationInfo): ApplicationInfo {
        val parcel = Parcel.obtain()
        applicationInfo.writeToParcel(parcel, 0)
        // Rewinds to the start after writing, otherwise `createFromParcel` would read from the end
        // and get no data.
        parcel.setDataPosition(0)
        val info = ApplicationInfo.CREATOR.createFromParcel(parcel)
        parcel.recycle()
        return info
    }

    private fun cookResources(applicationContext: Context): Resources {
        // The Resources are built from the redirected `sourceDir`, so they hold the module APK's
        // resources.
        return applicationContext.packageManager.getResourcesForApplication(mApplicationInfo)
    }

    override fun getApplicationContext(): Context {
        // Throws UninitializedPropertyAccessException if `attachProxyApplicationContext` has not
        // been called yet.
        return mProxyApplicationContext
    }

    override fun getApplicationInfo(): ApplicationInfo {
        return mApplicationInfo
    }

    override fun getAssets(): AssetManager {
        return mResources.assets
    }

    override fun getClassLoader(): ClassLoader {
        return javaClass.classLoader
    }

    override fun getResources(): Resources {
        return mResources
    }

}
