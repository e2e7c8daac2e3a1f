/*
 * Wraps an optional service manager binder for passing in a Bundle; from rebuilds it by copying
 * each Bundle value into the field of the same name and ignoring unknown keys.
 */
package com.htc.vr.core

import android.os.Bundle
import android.os.IBinder

data class VRComponentConfiguration(
    var serviceManager: IBinder? = null
) {

  fun toBundle(): Bundle {
    return BundleHelper.toBundle(this)
  }

  companion object {
    fun from(bundle: Bundle?): VRComponentConfiguration {
      // A null Bundle yields a configuration whose serviceManager is null.
      if (bundle == null) {
        return VRComponentConfiguration()
      }
      val clazz = VRComponentConfiguration::class.java
      val instance = clazz.newInstance()
      for (key in bundle.keySet()) {
        val value = bundle.get(key)
        try {
          val field = clazz.getDeclaredField(key)
          field.isAccessible = true
          field.set(instance, value)
        } catch (e: NoSuchFieldException) {
          // The field "key" cannot be found in this class so we don't care
        }
      }
      return instance
    }
  }
}
