/*
 * Wraps an IVRHmd service; closing it runs the given release callback.
 */
package com.htc.vr.client

import com.htc.vr.component.IVRHmd

class VRHmd(private val mService: IVRHmd, private val mReleaseService: () -> Unit)
    : AutoCloseable {

    override fun close() {
        mReleaseService()
    }
}
