package com.htc.vr

/**
 * 手势及手势操作状态，简单构成。<br></br>
 * 提示：手势/手势操作的定义，参考 [GestureType].
 *
 * @property right 表示右手的手势及手势操作状态。
 * @property left 表示左手的手势及手势操作状态。
 * @property timestamp 表示获取该数据的时间戳。
 */
data class HandGestureState (
    var right: GestureType = GestureType.INVALID,
    var left: GestureType = GestureType.INVALID,
    var timestamp: Long = 0
)
{
};
