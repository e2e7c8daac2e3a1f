/*
 * Describes a compositor's display size, refresh rate and per-eye size, converted to a Bundle
 * through BundleHelper and back by reflective field copying.
 */
package com.htc.vr.core

import android.os.Bundle

data class VRCompositorInfo(
  val displayWidth: Int = 0,
  val displayHeight: Int = 0,
  val displayRefreshRate: Float = 0f,
  val eyeWidth: Int = 0,
  val eyeHeight: Int = 0
  ) {
  fun toBundle(): Bundle {
    return BundleHelper.toBundle(this)
  }

  companion object {
    fun from(bundle: Bundle?): VRCompositorInfo {
      if (bundle == null) {
        return VRCompositorInfo()
      }
      val clazz = VRCompositorInfo::class.java
      // Every constructor parameter has a default, which gives the class a no-argument
      // constructor; fields with no Bundle key keep their zero defaults.
      val instance = clazz.newInstance()
      for (key in bundle.keySet()) {
        val value = bundle.get(key)
        try {
          val field = clazz.getDeclaredField(key)
          field.isAccessible = true
          field.set(instance, value)
        } catch (e: NoSuchFieldException) {
          // ignore field not found
        }
      }
      return instance
    }
  }
}
