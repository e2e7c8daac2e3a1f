/*
 * Loads the client module from a code-cache folder through its own class loader, builds it through
 * a builder class loaded by name, and starts it once per loader. getInstance keeps one shared
 * loader, and load() reaches prepareClassLoader through loadClass. If the builder class cannot be
 * loaded, loadClass invalidates the folder and retries once. When start-up reports failure, the
 * shared instance is cleared so a later getInstance builds a fresh loader.
 */
package com.htc.vr.sdk;

import android.annotation.SuppressLint;
import android.content.Context;

import com.htc.vr.client.abi.ClientModule;
import com.htc.vr.client.abi.ClientModuleBuilder;
import com.htc.vr.client.bootstrap.BuildConfig;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.InputStream;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;

final class ClientModuleLoader {

  private static final String MODULE_PATH = "wavevr/client";

  private static final String ASSET_APK_PATH = "wavevr/client-module.apk";

  private static final String BUILDER_CLASSNAME = "com.htc.vr.client.MainClientModuleBuilder";

  @SuppressLint("StaticFieldLeak")
  private static ClientModuleLoader sInstance;


  /**
   * Builds the shared loader lazily; the context passed on any later call is ignored.
   */
  static ClientModuleLoader getInstance(Context context) {
    if (sInstance == null) {
      sInstance = new ClientModuleLoader(context);
    }
    return sInstance;
  }

  private Context mApplicationContext;
  private File mModuleDir;
  private ModuleFolder mModuleFolder;
  private ClientModule mClientModule;
  private ClassLoader mClassLoader;

  private ClientModuleLoader(Context context) {
    // Only the application context is kept, so the static instance holds no activity.
    mApplicationContext = context.getApplicationContext();
    mModuleDir = new File(context.getCodeCacheDir(), MODULE_PATH);
    mModuleFolder = new ModuleFolder(mModuleDir);
  }

  private ClassLoader prepareClassLoader() {
    // A pending update wins; the bundled asset is copied in only when no update was applied and
    // the existing folder fails its integrity check.
    if (!mModuleFolder.processUpdate() && !mModuleFolder.checkIntegrity()) {
      populateDefaultModule();
    }
    return mModuleFolder.createClassLoader(getClass().getClassLoader());
  }

  private void populateDefaultModule() {
    Logger.i("(ClientModuleLoader) populate default client module from assets");
    try (InputStream is = mApplicationContext.getAssets().open(ASSET_APK_PATH)) {
      mModuleFolder.populate(new BufferedInputStream(is));
    } catch (Exception e) {
      // A missing or unreadable asset leaves no module to load, so the failure is rethrown
      // unchecked.
      throw new RuntimeException(e);
    }
  }

  ClientModule load() {
    if (mClientModule == null) {
      mClientModule = loadClientModule();
      // Start runs only when the module is first built; later calls return the cached module
      // without restarting it.
      startClientModule();
    }
    return mClientModule;
  }

  private void startClientModule() {
    CompletableFuture<Void> f = mClientModule.startAsync().thenAcceptAsync(new Consumer<Boolean>() {
      @Override
      public void accept(Boolean ok) {
        onModuleReady(ok);
      }
    });
    FutureHelper.joinWhenComplete(f);
  }

  private ClientModule loadClientModule() {
    try {
      ClientModuleBuilder builder = (ClientModuleBuilder) loadClass(BUILDER_CLASSNAME).newInstance();
      // The host reports its own build version to the module, for example code 4003000 and name
      // 4.3.0-u05.
      builder.setHostVersionCode(BuildConfig.VERSION_CODE);
      builder.setHostVersionName(BuildConfig.VERSION_NAME);
      builder.setModuleDir(mModuleDir);
      builder.setApplicationContext(mApplicationContext);

      return builder.build();
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  private Class loadClass(String name) {
    if (mClassLoader == null) {
      mClassLoader = prepareClassLoader();
    }

    try {
      return mClassLoader.loadClass(name);
    } catch (Exception e) {
      Logger.w("(ClientModuleLoader) failed to load class: " + name + ", " + e);
    }

    // Assume the class fails to load because the module directory is broken.
    mModuleFolder.invalidate();

    // Rebuilding after invalidation falls back to the asset copy unless an update applies; a
    // second load failure is fatal.
    mClassLoader = prepareClassLoader();
    try {
      return mClassLoader.loadClass(name);
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  private void onModuleReady(boolean ok) {


    Logger.d("(ClientModuleLoader) module ready = " + ok);

    if (!ok) {
      // Only the shared reference is cleared; this loader keeps its cached module, and the next
      // getInstance starts over.
      sInstance = null;
      return;
    }

    NativeHelper.runtimeReady(mClientModule.loadNativeRuntime());
  }

}
