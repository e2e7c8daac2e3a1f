/*
 * Runs work on Android's main looper and returns its result as a CompletableFuture. runOrPost runs
 * the task inline when already on the main thread and otherwise posts it through a Handler-backed
 * Executor, while post always queues it. The check methods throw when called from the wrong
 * thread.
 */
package com.htc.vr.core

import android.os.Handler
import android.os.Looper
import java.util.concurrent.Callable
import java.util.concurrent.CompletableFuture
import java.util.concurrent.Executor
import java.util.function.Supplier

object MainThread {

    private val mHandler = Handler(Looper.getMainLooper())

    private val mExecutor = Executor {
        mHandler.post(it)
    }


    fun<T> runOrPost(task: () -> T): CompletableFuture<T> {
        return when (onMainThread()) {
            // The task runs inline here, so an exception it throws reaches the caller directly
            // instead of completing the future exceptionally.
            true -> CompletableFuture.completedFuture(task())
            else -> post(task)
        }
    }

    fun<T> runOrPost(callable: Callable<T>): CompletableFuture<T> {
        return runOrPost { callable.call() }
    }

    fun<T> post(task: () -> T): CompletableFuture<T> {
        return CompletableFuture.supplyAsync(Supplier { task() }, mExecutor)
    }

    fun<T> post(callable: Callable<T>): CompletableFuture<T> {
        return post { callable.call() }
    }


    fun onMainThread(): Boolean {
        return Looper.getMainLooper() == Looper.myLooper()
    }

    fun checkOnMainThread() {
        if (!onMainThread()) {
            throw RuntimeException("should be called on main thread")
        }
    }

    fun checkNotOnMainThread() {
        if (onMainThread()) {
            throw RuntimeException("should not be called on main thread")
        }
    }
}
