package com.htc.vr

/**
 * 手部追踪，简单构成。<br></br>
 * 提示：手部追踪的定义，参考 [HandTracking].
 *
 * @property right 表示右手的位姿及其简单构成。
 * @property left 表示左手的位姿及其简单构成。
 * @property timestamp 表示获取该数据的时间戳。
 */
data class HandTracking(
    var right: Hand? = Hand(),
    var left: Hand? = Hand(),
    var timestamp: Long = 0
) {

}
