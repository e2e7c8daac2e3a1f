/*
 * Carries a client's version code and name through a Bundle: toBundle hands off to BundleHelper,
 * and from rebuilds the object by reflection, setting each field whose name matches a Bundle key.
 */
package com.htc.vr.core

import android.os.Bundle

data class VRClientProfile(
  val versionCode: Int = 0,
  val versionName: String = ""
) {

  fun toBundle(): Bundle {
    return BundleHelper.toBundle(this)
  }

  companion object {

    fun from(bundle: Bundle): VRClientProfile {
      val clazz = VRClientProfile::class.java
      val instance = clazz.newInstance()
      for (key in bundle.keySet()) {
        val value = bundle.get(key)
        try {
          val field = clazz.getDeclaredField(key)
          field.isAccessible = true
          // Keys with no matching field are skipped; only NoSuchFieldException is caught, so other
          // reflection errors propagate.
          field.set(instance, value)
        } catch (e: NoSuchFieldException) {
          // The field "key" cannot be found in this class.
        }
      }
      return instance
    }

  }

}
