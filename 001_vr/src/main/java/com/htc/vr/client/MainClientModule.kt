package com.htc.vr.client

import android.app.Activity
import android.content.Context
import com.htc.vr.client.abi.ActivityDelegate
import com.htc.vr.client.abi.ClientModule
import java.io.File
import java.util.concurrent.CompletableFuture

/**
 * Main [ClientModule] implementation.
 */
class MainClientModule internal constructor(
  builder: MainClientModuleBuilder
) : ClientModule {

  data class UpdateRequest(val updateDir: File, val future: CompletableFuture<Boolean>)

  data class Config(
    val hostVersionCode: Int,
    val hostVersionName: String,
    val moduleDir: File,
    val applicationContext: Context,
    val updateRequest: UpdateRequest?
  )

  /**
   * Must stay declared before config: Kotlin runs property initializers in order, and building
   * config calls buildProxyApplication, which uses this factory.
   */
  private val mProxyFactory = ProxyFactory(File(builder.moduleDir, "dexopt"))

  internal val config = Config(builder.hostVersionCode, builder.hostVersionName, builder.moduleDir,
    buildProxyApplication(builder.applicationContext, builder.moduleDir), builder.updateRequest)

  init {
    Logger.i("MainClientModule: config=$config")
  }

  /**
   * Build requested module version proxy application context.
   *
   * @param applicationContext is the real application context when module was attached.
   * @param moduleDir is the current loaded module root directory.
   * @return the proxy application context.
   */
  private fun buildProxyApplication(
    applicationContext: Context,
    moduleDir: File
  ): Context {
    val moduleApplication = ModuleApplication(applicationContext, moduleDir)
    val proxyApplication = mProxyFactory.create<Context>(moduleApplication, applicationContext)
    // The module application gets its proxy only after the proxy is created from it, so it cannot
    // reach the proxy while it is being constructed.
    moduleApplication.attachProxyApplicationContext(proxyApplication)
    return proxyApplication
  }

  /**
   * Build requested module version proxy activity thing.
   *
   * @param activity is the real attached activity.
   * @return the proxy activity thing.
   */
  private fun buildProxyActivity(activity: Activity): Activity {
    val moduleActivity = ModuleActivity(config.applicationContext, activity)
    val proxyActivity = mProxyFactory.create<Activity>(moduleActivity, activity)
    moduleActivity.proxy = proxyActivity
    return proxyActivity
  }

  override val versionCode: Int get() = BuildConfig.VERSION_CODE

  override val versionName: String get() = BuildConfig.VERSION_NAME

  /**
   * Lazy, so the update runs at most once, and every startAsync call returns the same future.
   */
  private val moduleStart: CompletableFuture<Boolean> by lazy {
    Logger.d("MainClientModule: start")
    return@lazy ClientModuleUpdater(config).updateAsync().thenApply { it }
  }

  override fun startAsync(): CompletableFuture<Boolean> {
    return moduleStart
  }

  override fun loadNativeRuntime(): Long {
    // getNow(false) counts a start that has not finished as failed. This throws
    // IllegalStateException unless the start already completed with true, and rethrows if the
    // start completed exceptionally.
    check(moduleStart.getNow(false))
    return ClientModuleNative.loadLibrary("libwvr_runtime.so")
  }

  override fun createActivityDelegate(
    activity: Activity
  ): ActivityDelegate {
    return MainActivityDelegate(this, buildProxyActivity(activity))
  }
}
