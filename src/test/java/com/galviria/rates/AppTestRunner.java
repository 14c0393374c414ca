/*
 * Runs tests under Robolectric with its usual class-loader setup for each test method plus one
 * rule: classes in org.apache.http. are not acquired by Robolectric's instrumenting loader and
 * come from the plain test class path.
 */
package com.galviria.rates;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

/** Keeps android-all's stubs of org.apache.http out, so that httpclient's classes are used. */
public class AppTestRunner extends RobolectricTestRunner {

    public AppTestRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    @Override
    protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
        return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                .doNotAcquirePackage("org.apache.http.")
                .build();
    }
}
