package com.htc.vr

import android.graphics.RectF

/**
 * VR camera info class, and it is for pass the information of a pair of cameras
 *
 * A [VRCameraInfo] can have multiple [LensInfo] elements to represent different lens of fusion camera
 */
data class VRCameraInfo(
    /**
     * This field is for the format of all lens image in this stream.
     * The value can only be the type defined in ImageFormat.
     */
    var imgFormat: ImageFormat = ImageFormat.ImageFormat_YUV_420,

    /**
     * This field is for the width of all lens image in this stream, in texels
     */
    var imgWidth: Int = 0,

    /**
     * This field is for the height of all lens image in this stream, in texels
     */
    var imgHeight: Int = 0,

    /**
     * This field is for the size of all lens image in this stream, in bytes
     */
    var imgSize: Int = 0,

    /**
     * The lens info of the fusion camera pair
     */
    var lensInfo: MutableList<LensInfo> = ArrayList<LensInfo>()
) {

    /**
     * This is the image format enum class
     */
    enum class ImageFormat(val value: Int) {
        /**
         * This is the only supported image format for now.
         */
        ImageFormat_YUV_420(1);
    }

    /**
     * [CameraIntrinsic] is for the intrinsic information of one or elements in [lensInfo]
     *
     * if [LensInfo.targetRect] defines the each lens's rect in [VRCameraInfo]
     * system coordinates space (bottom-left origin), each field in [CameraIntrinsic]
     * is texels related.
     */
    data class CameraIntrinsic(
        /**
         * The X axis focal length
         */
        var focalLengthX: Float = 0f,

        /**
         * The Y axis focal length
         */
        var focalLengthY: Float = 0f,

        /**
         *  The X axis principal points
         */
        var principalPointX: Float = 0f,

        /**
         *  The Y axis principal points
         */
        var principalPointY: Float = 0f
    )

    /**
     * [LensInfo] is for the information of a camera
     *
     * The origin of [targetRect] field is bottom-left, and the system coordinates
     * space of [VRCameraInfo] is also bottom-left based.
     */
    data class LensInfo(
        /**
         * [targetRect] is the lens's rect in VR camera system coordinates range.
         */
        var targetRect: RectF = textureRectFullScreen,

        /**
         * [intrinsic] is the intrinsic information of this lens.
         */
        var intrinsic: CameraIntrinsic? = null
    )

    /**
     * Each getter builds a new RectF on every call, so each LensInfo created with the default
     * targetRect gets its own instance. Because RectF is mutable, editing one lens's rect leaves
     * other lenses and later reads of these properties unchanged; caching a single shared RectF
     * here would break that. The coordinates are normalized from 0 to 1 across the whole image, so
     * for an imgWidth of 1280 texels, textureRectLeftHalf covers texels 0 to 640 and
     * textureRectRightHalf covers 640 to 1280, both at full height.
     */
    companion object {
        /**
         * Get the RectF for a full screen camera, ex: rear camera
         */
        @JvmStatic
        val textureRectFullScreen: RectF
            get() = RectF(0.0f, 0.0f, 1.0f, 1.0f)

        /**
         * Get the RectF for a left-half screen camera, ex: stereo front camera
         */
        @JvmStatic
        val textureRectLeftHalf: RectF
            get() = RectF(0.0f, 0.0f, 0.5f, 1.0f)

        /**
         * Get the RectF for a right-half screen camera, ex: stereo front camera
         */
        @JvmStatic
        val textureRectRightHalf: RectF
            get() = RectF(0.5f, 0.0f, 1.0f, 1.0f)
    }
}
