/*
 * Holds per-eye lists of render targets, each pairing a destination rectangle with the texture
 * region drawn into it, and converts a config to and from a Bundle. The companion supplies preset
 * rectangles and per-eye targets that each sample one half of a shared texture. from() fills a
 * default instance by reflection, matching bundle keys to field names and rebuilding the two eye
 * lists through renderTargetsFrom and bundleToRenderTarget. toBundle goes the other way through
 * BundleHelper.
 */
package com.htc.vr.core

import android.graphics.RectF
import android.os.Bundle

/**
 * Both lists start empty, and because every parameter has a default the JVM class also gets the
 * no-argument constructor that from() needs for newInstance.
 */
data class VRCompositorLayerConfig(
    var leftEyeTargets: MutableList<RenderTarget> = mutableListOf(),
    var rightEyeTargets: MutableList<RenderTarget> = mutableListOf()
) {

    /**
     * Both fields default to the full-screen presets, so a bundle that omits a key leaves that
     * full rectangle in place.
     */
    data class RenderTarget(
        var targetRect: RectF = targetRectFullScreen,
        var textureRect: RectF = textureRectFullScreen
    )

    companion object {

        /**
         * Each getter builds a new RectF, so a caller may change the result without affecting the
         * presets or other targets. Top is +1 and bottom is -1, so y grows upward, and both axes
         * span -1 to +1.
         */
        val targetRectFullScreen: RectF
            get() {
                return RectF(-1F, +1F, +1F, -1F)
            }

        val targetRectLeftHalf: RectF
            get() {
                return RectF(-1F, +1F, 0F, -1F)
            }

        val targetRectRightHalf: RectF
            get() {
                return RectF(0F, +1F, +1F, -1F)
            }

        /**
         * Texture rectangles use the 0 to 1 range with top 0 and bottom 1, the reverse vertical
         * order of the target rectangles.
         */
        val textureRectFullScreen: RectF
            get() {
                return RectF(0F, 0F, 1F, 1F)
            }

        val textureRectLeftHalf: RectF
            get() {
                return RectF(0F, 0F, 0.5F, 1F)
            }

        val textureRectRightHalf: RectF
            get() {
                return RectF(0.5F, 0F, 1F, 1F)
            }

        /**
         * The left eye draws the left half of the texture (u from 0 to 0.5) over the whole target
         * area.
         */
        fun getRenderTargetLeftEye(): RenderTarget {
            return RenderTarget(targetRectFullScreen,
                                textureRectLeftHalf)
        }

        fun getRenderTargetRightEye(): RenderTarget {
            return RenderTarget(targetRectFullScreen,
                                textureRectRightHalf)
        }

        /**
         * Only NoSuchFieldException is caught, so a value whose type does not fit its field makes
         * Field.set throw.
         */
        fun from(bundle: Bundle?): VRCompositorLayerConfig {
            if (bundle == null) {
                return VRCompositorLayerConfig()
            }
            val clazz = VRCompositorLayerConfig::class.java
            val config = clazz.newInstance()
            for (key in bundle.keySet()) {
                val value = bundle.get(key)
                try {
                    val field = clazz.getDeclaredField(key)
                    field.isAccessible = true
                    // The eye-target keys hold bundles rather than RenderTarget objects, so they
                    // are converted first. Every other value is stored as given.
                    field.set(config, when (key) {
                        VRCompositorLayerConfig::leftEyeTargets.name,
                        VRCompositorLayerConfig::rightEyeTargets.name -> {
                            renderTargetsFrom(value)
                        }
                        else -> {
                            value
                        }
                    })
                } catch (e: NoSuchFieldException) {
                    // keys without a matching field are ignored
                }
            }
            return config
        }

        /**
         * A null value or any other non-list type throws, and any element that is not a Bundle
         * fails the cast.
         */
        private fun renderTargetsFrom( value: Any? ): MutableList<RenderTarget> {
            return when (value) {
                is List<*> -> value
                is Array<*> -> value.asList()
                else -> throw RuntimeException("unsupported type: " + value)
            }.map{ bundleToRenderTarget( it as Bundle ) }
                .toMutableList()
        }

        private fun bundleToRenderTarget( bundle: Bundle ): RenderTarget {
            // Values are stored without conversion, so targetRect and textureRect entries must
            // already be RectF.
            val target = RenderTarget::class.java.newInstance()
            for (key in bundle.keySet()) {
                val v = bundle.get(key)
                try {
                    val field = RenderTarget::class.java.getDeclaredField(key)
                    field.isAccessible = true
                    field.set(target, v)
                } catch (e: NoSuchFieldException) {
                    // keys without a matching field are ignored
                }
            }
            return target
        }
    }

    /**
     * The eye lists are turned into bundles under the same field names that from() converts back.
     */
    fun toBundle(): Bundle {
        return BundleHelper.toBundle(this) { name, value ->
            when(name) {
                VRCompositorLayerConfig::leftEyeTargets.name -> {
                    BundleHelper.toBundles(leftEyeTargets)
                }
                VRCompositorLayerConfig::rightEyeTargets.name -> {
                    BundleHelper.toBundles(rightEyeTargets)
                }
                else -> value
            }
        }
    }
}
