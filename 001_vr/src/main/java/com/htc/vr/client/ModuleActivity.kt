/*
 * Wraps a host activity so module code gets the module's application context for resources, assets
 * and application info, while layout inflation and the theme are built from the host activity's
 * base context. Both the inflater and the theme are built lazily on first use. The inflater is
 * cloned into `proxy`, so `proxy` must be assigned before the first request for the layout
 * inflater service.
 */
package com.htc.vr.client

import android.app.Activity
import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.res.AssetManager
import android.content.res.Resources
import android.view.LayoutInflater

class ModuleActivity(private val mApplicationContext: Context, private val mActivity: Activity) : Activity() {

    internal lateinit var proxy: Activity

    /**
     * Lazy, so `proxy` is read only on the first inflater request; if it is still unassigned then,
     * the lateinit access throws UninitializedPropertyAccessException.
     */
    private val mInflater: LayoutInflater by lazy {
        LayoutInflater.from(mActivity.baseContext)
                .cloneInContext(proxy)
    }
    private val mTheme: Resources.Theme by lazy {
        // `resources` resolves to the module's resources through the override below. `setTo`
        // copies the host theme's attributes into it, and if the host theme is null the new theme
        // stays empty.
        resources.newTheme().apply {
            mActivity.baseContext.theme?.let { setTo(it) }
        }
    }

    override fun getApplicationContext(): Context {
        return mApplicationContext
    }

    override fun getApplicationInfo(): ApplicationInfo {
        return mApplicationContext.applicationInfo
    }

    override fun getAssets(): AssetManager {
        return mApplicationContext.assets
    }

    override fun getClassLoader(): ClassLoader {
        // Returns the loader that loaded this class, not the one belonging to either wrapped
        // context.
        return javaClass.classLoader
    }

    override fun getResources(): Resources {
        return mApplicationContext.resources
    }

    override fun getSystemService(name: String): Any {
        return when (name) {
            Context.LAYOUT_INFLATER_SERVICE -> mInflater
            else -> super.getSystemService(name)
        }
    }

    override fun getTheme(): Resources.Theme {
        return mTheme
    }
}
