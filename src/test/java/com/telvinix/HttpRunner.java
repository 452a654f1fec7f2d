package com.telvinix;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

/**
 * Robolectric with the app's own org.apache.http (httpclient) in place of the few legacy classes
 * of that package that android-all keeps, which do not fit httpclient's HTTPS classes.
 */
public class HttpRunner extends RobolectricTestRunner {
	public HttpRunner(Class<?> testClass) throws InitializationError {
		super(testClass);
	}

	@Override
	protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
		// Leaving org.apache.http unacquired lets the test class path supply it, so httpclient's
		// own classes load instead of android-all's partial copy.
		return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
				.doNotAcquirePackage("org.apache.http").build();
	}
}
