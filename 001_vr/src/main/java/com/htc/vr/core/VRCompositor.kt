/*
 * Client wrapper over an IVRCompositor binder that allows one output surface at a time and
 * forwards layer registrations. A DeadObjectException from any remote call is logged and
 * swallowed, so callers get no error when the remote has died.
 */
package com.htc.vr.core

import android.os.Binder
import android.os.DeadObjectException
import android.util.Log
import android.view.Surface

class VRCompositor constructor(
  private val mBinder: IVRCompositor,
  val info: VRCompositorInfo
) {

  /**
   * The same token goes with both surface calls, and unregister sends only the token, not the
   * surface.
   */
  private val mToken: Binder = Binder()
  private var mOutputSurface: Surface? = null

  fun registerOutputSurface(surface: Surface, width: Int, height: Int) {
    if (mOutputSurface != null) {
      throw IllegalStateException("Check failed.")
    }
    // Set before the remote call, so the surface stays recorded even if the remote is dead.
    mOutputSurface = surface
    try {
      mBinder.registerOutputSurface(mToken, surface, width, height)
    } catch (ex: DeadObjectException) {
      Log.w("VRCORE", "VRCompositor.registerOutputSurface: remote is dead")
    }
  }

  fun unregisterOutputSurface(surface: Surface) {
    // Only the last registered surface can be unregistered; any other surface, or a call with none
    // registered, throws.
    if (mOutputSurface != surface) {
      throw IllegalStateException("Check failed.")
    }
    mOutputSurface = null
    try {
      mBinder.unregisterOutputSurface(mToken)
    } catch (ex: DeadObjectException) {
      Log.w("VRCORE", "VRCompositor.unregisterOutputSurface: remote is dead")
    }
  }

  fun registerLayer(
    layer: IVRCompositorLayer, width: Int, height: Int,
    order: Int = 0,
    config: VRCompositorLayerConfig? = null
  ) {
    // A non-positive size throws IllegalArgumentException before any remote call.
    require(width > 0)
    require(height > 0)
    try {
      mBinder.registerLayer(layer, width, height, order, config?.toBundle())
    } catch (ex: DeadObjectException) {
      Log.w("VRCORE", "VRCompositor.registerLayer: remote is dead")
    }
  }

  fun unregisterLayer(layer: IVRCompositorLayer) {
    try {
      mBinder.unregisterLayer(layer)
    } catch (ex: DeadObjectException) {
      Log.w("VRCORE", "VRCompositor.unregisterLayer: remote is dead")
    }
  }
}
