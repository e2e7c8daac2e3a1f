package com.htc.vr

/**
 * 刚体运动追踪，简单构成及追踪值。<br></br>
 * 提示：运动追踪的定义，参考 [MotionTracking].
 *
 * @property position 刚体在三维笛卡儿坐标系下的位置。
 * @property orientation 刚体在三维笛卡儿坐标系下的旋转角度。
 * @property linearVelocity 刚体在三维笛卡儿坐标系下的线速度。
 * @property angularVelocity 刚体在三维笛卡儿坐标系下的角速度。
 * @property linearAcceleration 刚体在三维笛卡儿坐标系下的线性加速度。
 * @property angularAcceleration 刚体在三维笛卡儿坐标系下的角加速度。
 * @property timestamp 获取该数据时的时间戳。
 */
data class MotionTracking (
    var position    : Vector3? = null,
    var orientation : Quaternion? = null,
    var linearVelocity : Vector3? = null,
    var angularVelocity : Vector3? = null,
    var linearAcceleration : Vector3? = null,
    var angularAcceleration : Vector3? = null,
    var timestamp : Long =0
    ) {

}
