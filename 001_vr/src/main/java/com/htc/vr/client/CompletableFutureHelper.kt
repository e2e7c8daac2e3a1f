/*
 * Runs a completion action on the thread behind an Android Handler by posting each callback to it
 * as a Runnable.
 */
package com.htc.vr.client

import android.os.Handler
import java.util.concurrent.CompletableFuture
import java.util.concurrent.Executor
import java.util.function.BiConsumer

private fun <T> CompletableFuture<T>.whenCompleteAsync(handler: Handler, action: (T?, Throwable?) -> Unit) : CompletableFuture<T> {
    return this.whenCompleteAsync(BiConsumer(action), Executor { r -> handler.post(r) })
}
