/*
 * Saves the JVM's java.specification.vendor before each Robolectric test class and sets the
 * Android value. The saved value is restored after the class, so the code's Android check sees
 * Android only while these classes run.
 */
package de.brilaro.test;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import android.app.Application;

/**
 * Common set-up of the tests that run on Robolectric, the Android host here. The code decides "am I on Android?"
 * from java.specification.vendor (core.app.Environment), so the host reports it as Android does while these tests
 * run, and the plain JVM tests see their own value again afterwards. Library tests run in a plain Application;
 * the app's tests name ApplicationPlantiety with their own @Config.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public abstract class AndroidHostTest
{
	/**
	 * Static because only the static class-level hooks set and read it. It holds the value seen
	 * when the latest class started.
	 */
	private static String	sVendor;

	@BeforeClass
	public static void reportAndroid()
	{
		sVendor = System.getProperty("java.specification.vendor");
		// The value must be set before any test in the class runs, since the code asks for it on
		// its own schedule.
		System.setProperty("java.specification.vendor", "The Android Project");
	}

	@AfterClass
	public static void restoreVendor()
	{
		System.setProperty("java.specification.vendor", sVendor);
	}
}
