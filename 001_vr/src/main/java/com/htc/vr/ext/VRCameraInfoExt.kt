/*
 * Converts VRCameraInfo to and from Bundle. Writing goes through BundleHelper with a key callback
 * that turns the lens list into Bundles and each lens intrinsic into a nested Bundle. Reading
 * builds empty instances by reflection and sets each declared field whose name matches a Bundle
 * key, rebuilding lenses and intrinsics the same way. Keys without a matching field are skipped.
 */
package com.htc.vr.ext

import android.os.Bundle
import com.htc.vr.VRCameraInfo
import com.htc.vr.core.BundleHelper

fun VRCameraInfo.toBundle(): Bundle {
    return BundleHelper.toBundle(this) { key, value ->
        when (key) {
            "lensInfo" -> convertFromLensInfoList(lensInfo)
            else -> value
        }
    }
}

private fun convertFromLensInfoList(list: List<VRCameraInfo.LensInfo>): List<Bundle> {
    return list.map { convertFromLensInfo(it) }
}

private fun convertFromLensInfo(lensInfo: VRCameraInfo.LensInfo): Bundle {
    // A null intrinsic stays null instead of becoming an empty Bundle.
    return BundleHelper.toBundle(lensInfo) { key, value ->
        when (key) {
            "intrinsic" -> lensInfo.intrinsic?.let { BundleHelper.toBundle(it) }
            else -> value
        }
    }
}

fun VRCameraInfo.Companion.fromBundle(bundle: Bundle?): VRCameraInfo {
    if (bundle == null) {
        // A null bundle yields a default instance instead of failing.
        return VRCameraInfo()
    }

    val clazz = VRCameraInfo::class.java
    // newInstance needs a no-argument constructor. Fields absent from the bundle keep their
    // default values.
    val value = clazz.newInstance()

    bundle.keySet().forEach {
        val v = bundle[it]
        try {
            val field = clazz.getDeclaredField(it)
            field.isAccessible = true
            // Values other than lensInfo are assigned as they stand, so their types must already
            // match the field.
            field[value] = when (it) {
                "lensInfo" -> convertToLensInfoList(v)
                else -> v
            }
        } catch (e: NoSuchFieldException) {
            // ignore
        }
    }

    return value
}

private fun convertToLensInfoList(bundles: Any?): List<VRCameraInfo.LensInfo> {
    return when (bundles) {
        is List<*> -> {
            // The lens list is accepted as either a List or an Array. Each element is cast to
            // Bundle, and a non-Bundle element throws.
            bundles.map { convertToLensInfo(it as Bundle) }
        }

        is Array<*> -> bundles.map { convertToLensInfo(it as Bundle) }
        else -> throw RuntimeException("unsupported type: $bundles")
    }
}

private fun convertToLensInfo(bundle: Bundle): VRCameraInfo.LensInfo {
    val clazz = VRCameraInfo.LensInfo::class.java
    val value = clazz.newInstance()
    bundle.keySet().forEach {
        val v = bundle[it]
        try {
            val field = clazz.getDeclaredField(it)
            field.isAccessible = true
            field[value] = when (it) {
                "intrinsic" -> {
                    // The intrinsic is rebuilt one level deep: its own fields are copied as they
                    // stand.
                    val intrinsicBundle = v as Bundle
                    val intrinsicClazz = VRCameraInfo.CameraIntrinsic::class.java
                    val intrinsic = intrinsicClazz.newInstance()
                    intrinsicBundle.keySet().forEach {
                        val intrinsicValue = intrinsicBundle[it]
                        try {
                            val intrinsicField = intrinsicClazz.getDeclaredField(it)
                            intrinsicField.isAccessible = true
                            intrinsicField[intrinsic] = intrinsicValue
                        } catch (e: NoSuchFieldException) {
                            // ignore
                        }
                    }
                    intrinsic
                }

                else -> v
            }
        } catch (e: NoSuchFieldException) {
            // ignore
        }
    }
    return value
}
