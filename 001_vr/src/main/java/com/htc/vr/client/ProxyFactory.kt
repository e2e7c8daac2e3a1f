/*
 * Generates a runtime subclass of T with dexmaker's ProxyBuilder, writing the generated dex into
 * `dexCache`. Every call on the proxy goes through a handler that tries the given delegates in
 * order.
 */
package com.htc.vr.client

import com.android.dx.stock.ProxyBuilder
import java.io.File
import java.lang.reflect.InvocationHandler
import java.lang.reflect.Method

class ProxyFactory(@PublishedApi @JvmField internal val dexCache: File) {

    inline fun <reified T : Any> create(vararg delegates: T): T {
        require(delegates.isNotEmpty())

        val n = delegates.size - 1
        val lastDelegate = delegates[n]
        val firstDelegates = delegates.take(n)

        val handler = object : InvocationHandler {
            override fun invoke(proxy: Any, method: Method, args: Array<out Any>): Any? {
                // Leading delegates are matched with `getDeclaredMethod`, which finds only methods
                // declared on their own class, not inherited ones. Any exception, including one
                // thrown by the method itself, moves on to the next delegate. For example, with
                // (a, b), a call to `foo` runs on a only if a's class declares `foo`; otherwise it
                // runs on b.
                firstDelegates.forEach {
                    try {
                        val m = it.javaClass.getDeclaredMethod(method.name, *method.parameterTypes)
                        return m.invoke(it, *args)
                    } catch (throwable: Exception) {
                        // not handled by this delegate, try the next one
                    }
                }
                // `getMethod` also finds inherited public methods, so the last delegate handles
                // every remaining call, and failures here propagate to the caller.
                val m = lastDelegate.javaClass.getMethod(method.name, *method.parameterTypes)
                return m.invoke(lastDelegate, *args)
            }
        }

        return ProxyBuilder.forClass(T::class.java).also {
            it.dexCache(dexCache)
            it.handler(handler)
        }.build()
    }
}
