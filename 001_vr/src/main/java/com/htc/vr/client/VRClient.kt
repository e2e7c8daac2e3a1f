/*
 * Connects to a remote VR service and exposes lazily created manager wrappers over it. bindAsync
 * binds through the application context; when the binding's future completes, it checks the
 * binder's interface descriptor, builds the proxy and wraps it with the binding, or closes the
 * binding and yields null when no binder arrived. A descriptor mismatch throws inside the
 * callback, so the returned future completes exceptionally. The hmd, profile and hand managers are
 * built on top of serviceManager. close() releases the camera manager, the death link and the
 * binding, in that order.
 */
package com.htc.vr.client

import android.content.Context
import android.content.Intent
import android.os.IBinder
import android.os.RemoteException

import com.htc.vr.core.AsyncServiceBinding
import com.htc.vr.core.IVRClient
import com.htc.vr.core.IVRCameraManager
import com.htc.vr.core.IVRServiceManager
import com.htc.vr.core.Logger

import java.util.concurrent.CompletableFuture

class VRClient private constructor(private val mService: IVRClient,
                                   private val mBinding: AsyncServiceBinding) : AutoCloseable {

    /**
     * Read once at construction so the same binder is linked in init and unlinked in close().
     */
    val binder: IBinder = mService.asBinder()

    /**
     * Only logs; no field is reset, so managers already created are kept after the remote side
     * dies.
     */
    private val mDeathRecipient: IBinder.DeathRecipient = IBinder.DeathRecipient {
        Logger.e("$TAG detect server binderDied")
    }

    init {
        try {
            // Throws RemoteException if the remote process is already dead; this is logged and
            // construction still completes.
            binder.linkToDeath(mDeathRecipient, 0)
        } catch (ex: RemoteException) {
            Logger.e("$TAG server is dead during init", ex)
        }
    }

    /**
     * The remote call runs on first access and its result is cached, including a null after
     * RemoteException, so later reads do not retry.
     */
    val serviceManager: VRServiceManager? by lazy {
        try {
            mService.serviceManager?.let {
                VRServiceManager(it)
            }
        } catch (ex: RemoteException) {
            Logger.e("$TAG server is dead")
            null
        }
    }

    val cameraManager: VRCameraManager? by lazy {
        try {
            mService.cameraManager?.let {
                VRCameraManager(it)
            }
        } catch (ex: RemoteException) {
            Logger.e("$TAG server is dead")
            null
        }
    }

    /**
     * These three share the cached serviceManager and are null whenever it is null.
     */
    val hmdManager: VRHmdManager? by lazy {
        serviceManager?.let { VRHmdManager(it) }
    }

    val profileManager: VRDevProfileManager? by lazy {
        serviceManager?.let { VRDevProfileManager(it) }
    }

    val handManager: VRHandManager? by lazy {
        serviceManager?.let { VRHandManager(it) }
    }

    override fun close() {
        // Reading cameraManager here creates it if it was never accessed, which makes a remote
        // call before closing it.
        cameraManager?.close()
        binder.unlinkToDeath(mDeathRecipient, 0)
        mBinding.close()
    }

    companion object {

        @JvmStatic
        fun bindAsync(context: Context)
                : CompletableFuture<VRClient?> {
            val appContext = context.applicationContext
            val intent = Intent().setClassName(SERVICE_PACKAGE_NAME, SERVICE_CLASS_NAME)
            val binding = AsyncServiceBinding.bindAsync(appContext, intent)
            return binding.future.thenApply { binder ->
                // Resolve the AIDL proxy through the generated Stub.asInterface via reflection
                val client = binder?.let { serviceBinder ->
                    require(serviceBinder.interfaceDescriptor == IVRClient::class.java.canonicalName) {
                        "expect interface ${IVRClient::class.java.canonicalName} but got ${serviceBinder.interfaceDescriptor}"
                    }
                    // Fails with NoSuchElementException if no nested class named Stub exists.
                    val stub = IVRClient::class.java.classes.first { it.simpleName == "Stub" }
                    val asInterface = stub.methods.first { it.name == "asInterface" }
                    // The receiver is null because asInterface is a static method on Stub.
                    asInterface.invoke(null, serviceBinder) as IVRClient
                }
                client?.let {
                    VRClient(it, binding)
                } ?: run {
                    binding.close()
                    null
                }
            }
        }
    }
}

private const val TAG = "[VRClient]"
private const val SERVICE_PACKAGE_NAME = "com.htc.vr.core.server"
private const val SERVICE_CLASS_NAME = "$SERVICE_PACKAGE_NAME.VRClientService"
