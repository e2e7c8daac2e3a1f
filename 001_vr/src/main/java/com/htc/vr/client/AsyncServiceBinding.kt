package com.htc.vr.client

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.IBinder
import java.util.concurrent.CompletableFuture

/**
 * Helper class to bind a service asynchronously.
 */
class AsyncServiceBinding(private val mContext: Context) {
	private val mFuture = CompletableFuture<IBinder>()
	private var mBound = false
	private val serviceConnection = object : ServiceConnection {
		override fun onServiceConnected(name: ComponentName, service: IBinder?) {
			Logger.i("AsyncServiceBinding.onServiceConnected: name=$name, binder=$service")
			// Only the first connection completes the future; a reconnect after a disconnect
			// leaves the earlier binder in place, and a null binder completes it with null.
			mFuture.complete(service)
		}

		override fun onServiceDisconnected(name: ComponentName) {
			Logger.i("AsyncServiceBinding.onServiceDisconnected: $name")
		}
	}

	/**
	 * To bind the service asynchronously.
	 * @param intent the intent to bind service.
	 * @return CompletableFuture to retrieve the service binder in the future;
	 * if the binding is failed, the CompletableFuture completes exceptionally.
	 * @see unbind to unbind the service.
	 */
	fun bindAsync(intent: Intent): CompletableFuture<IBinder> {
		mBound = mContext.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE)
		if (!mBound)
			mFuture.completeExceptionally(RuntimeException("failed to bind service: $intent"))
		return mFuture
	}

	/**
	 * To release the service binding.
	 */
	fun unbind() {
		// Skipped when bindService returned false, since unbinding a connection that was never
		// bound throws.
		if (mBound)
			mContext.unbindService(serviceConnection)
	}
}
