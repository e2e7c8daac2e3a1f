/*
 * Contract for a client that starts, stops and may expose a ByteBuffer, returning null when it has
 * none.
 */
package com.htc.vr.core

import java.nio.ByteBuffer

interface IComponentClient {
    fun start(): Boolean
    fun stop()
    fun getBuffer(): ByteBuffer?
}
