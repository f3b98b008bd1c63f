package de.brilaro.test;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Common set-up of the tests that run on Robolectric, the Android host here. The code decides "am I on Android?"
 * from java.specification.vendor (core.app.Environment), so the host reports it as Android does while these tests
 * run, and the plain JVM tests see their own value again afterwards.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AndroidHostTest
{
	private static String	sVendor;

	@BeforeClass
	public static void reportAndroid()
	{
		sVendor = System.getProperty("java.specification.vendor");
		System.setProperty("java.specification.vendor", "The Android Project");
	}

	@AfterClass
	public static void restoreVendor()
	{
		System.setProperty("java.specification.vendor", sVendor);
	}
}
