/*
 * Sets up the class loader for each test method so Robolectric still runs it but leaves one
 * package to the normal loader.
 */
package com.misarel;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

/** Runs every test in Robolectric, keeping httpclient 4.5's org.apache.http out of the sandbox. */
public class BubbleTestRunner extends RobolectricTestRunner {
    public BubbleTestRunner(Class<?> c) throws InitializationError {
        super(c);
    }

    @Override
    protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod m) {
        // Classes under org.apache.http. are loaded unmodified from the test classpath rather than
        // through Robolectric's instrumenting loader.
        return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(m))
                .doNotAcquirePackage("org.apache.http.").build();
    }
}
