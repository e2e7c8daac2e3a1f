/*
 * Binds to an Android service and hands its binder to callers through a CompletableFuture rather
 * than a callback. bindAsync builds the instance and starts the bind. The inner ServiceConnection
 * completes future with the binder, or completes futureDisconnected when the service goes away.
 * unbind, or close, completes future with null and releases the bind.
 */
package com.htc.vr.core

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.IBinder
import java.util.concurrent.CompletableFuture
import kotlin.Unit

class AsyncServiceBinding private constructor(private val appContext: Context) : AutoCloseable {
    companion object {
        fun bindAsync(context: Context, intent: Intent): AsyncServiceBinding {
            val appContext = context.applicationContext
            val binding = AsyncServiceBinding(appContext)

            Logger.i("[AsyncServiceBinding] bindAsync: intent=$intent, binding=$binding")

            // The bind is made on the application context, and unbind also goes through
            // applicationContext, so both calls use the same context.
            val ok = appContext.bindService(intent, binding.connection, Context.BIND_AUTO_CREATE)
            if (!ok) {
                Logger.i("[AsyncServiceBinding] failed to bind service: $intent")
                // A refused bind completes the future with null, so callers waiting on it get null
                // instead of blocking forever.
                binding.future.complete(null)
            }
            return binding
        }

        fun unbind(context: Context, binding: AsyncServiceBinding) {
            Logger.i("[AsyncServiceBinding] unbind: binding=$binding")

            // complete only takes effect on the first call: a binder already delivered stays in
            // the future, while a pending future is released with null.
            binding.future.complete(null)
            context.applicationContext.unbindService(binding.connection)
        }
    }

    val future = CompletableFuture<IBinder?>()
    val futureDisconnected = CompletableFuture<Unit>()

    private val connection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName, service: IBinder) {
            Logger.i("[AsyncServiceBinding] onServiceConnected: name=$name, binder=${service}, binding=${this@AsyncServiceBinding}")
            future.complete(service)
        }

        override fun onServiceDisconnected(name: ComponentName) {
            Logger.i("[AsyncServiceBinding] onServiceDisconnected: name=$name, binding=${this@AsyncServiceBinding}")
            // future is not reset here, so after a disconnect it still holds the old binder;
            // callers must watch futureDisconnected for the loss.
            futureDisconnected.complete(Unit)
        }
    }

    override fun close() {
        unbind(appContext, this)
    }
}
