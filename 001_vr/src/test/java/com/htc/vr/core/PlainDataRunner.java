package com.htc.vr.core;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

/**
 * Leaves the value classes that BundleHelper turns into Bundles uninstrumented: instrumentedPackages
 * adds a {@code __robo_data__} field to every class of com.htc.vr, which a device never has and
 * BundleHelper.toBundle would try to put into the Bundle.
 */
public class PlainDataRunner extends RobolectricTestRunner {
    public PlainDataRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    @Override
    protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
        return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                .setDoNotInstrumentClassRegex("com\\.htc\\.vr\\.(VRCameraInfo|core\\.(VR\\w+Configuration"
                        + "|VRClientProfile|DeprecatedCameraInfo|DeviceInformation))(\\$.*)?")
                // Sandboxes are shared by equal configurations, and the regex is not compared.
                .doNotAcquireClass(PlainDataRunner.class.getName())
                .build();
    }
}
