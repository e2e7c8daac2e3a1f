package com.htc.vr.client

import android.content.Context
import com.htc.vr.client.abi.ClientModule
import com.htc.vr.client.abi.ClientModuleBuilder
import java.io.File
import java.util.concurrent.CompletableFuture
import kotlin.properties.Delegates

/**
 * Main [ClientModuleBuilder] implementation.
 */
class MainClientModuleBuilder : ClientModuleBuilder {

  /**
   * Reading these before their setters run throws. build() reads all of them, so every setter must
   * be called first.
   */
  internal var hostVersionCode: Int by Delegates.notNull()
  internal lateinit var hostVersionName: String
  internal lateinit var moduleDir: File
  internal lateinit var applicationContext: Context
  /**
   * Optional. Null means no update was requested.
   */
  internal var updateRequest: MainClientModule.UpdateRequest? = null

  /**
   * Sets the version code of the host client integrated with the client module.
   */
  override fun setHostVersionCode(hostVersionCode: Int) {
    this.hostVersionCode = hostVersionCode
  }

  /**
   * Sets the version name of the host client integrated with the client module.
   */
  override fun setHostVersionName(hostVersionName: String) {
    this.hostVersionName = hostVersionName
  }

  /**
   * Sets the local storage dir for the client module.
   */
  override fun setModuleDir(moduleDir: File) {
    this.moduleDir = moduleDir
  }

  /**
   * Sets the application context for the host client.
   */
  override fun setApplicationContext(applicationContext: Context) {
    this.applicationContext = applicationContext
  }

  /**
   * Each call replaces the previous request. Only the last request made before build() reaches the
   * module.
   */
  override fun requestUpdateAsync(moduleUpdateDir: File): CompletableFuture<Boolean> {
    val result = CompletableFuture<Boolean>()
    updateRequest = MainClientModule.UpdateRequest(moduleUpdateDir, result)
    return result
  }

  /**
   * Later calls on this builder do not affect the returned module, because the constructor copies
   * the values into its config.
   */
  override fun build(): ClientModule {
    return MainClientModule(this)
  }
}
