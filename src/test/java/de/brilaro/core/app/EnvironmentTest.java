/*
 * Verifies how Environment classifies the running platform from the vendor, OS name and
 * architecture system properties. The detect helper swaps those three properties in and builds a
 * new instance through the private no-argument constructor. It then restores the saved values in a
 * finally block, so one test can probe several platforms without leaking settings into other
 * tests.
 */
package de.brilaro.core.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import de.brilaro.core.app.Environment.Architecture;
import de.brilaro.core.app.Environment.OperatingSystem;
import de.brilaro.core.app.Environment.PlatformType;

import java.io.File;
import java.lang.reflect.Constructor;

import org.junit.Test;

public class EnvironmentTest
{
	private static final String	VENDOR	= "java.specification.vendor";
	private static final String	OS		= "os.name";
	private static final String	ARCH	= "os.arch";

	/** A fresh Environment for the given system properties; the real ones are restored. */
	private static Environment detect(String vendor, String os, String arch) throws Exception
	{
		String[] keys = { VENDOR, OS, ARCH };
		String[] values = { vendor, os, arch };
		String[] saved = new String[3];
		for (int i = 0; i < 3; i++)
			saved[i] = System.setProperty(keys[i], values[i]);
		try
		{
			// Reflection reaches the private constructor; the test relies on a fresh instance
			// reading the properties when it is constructed.
			Constructor<Environment> c = Environment.class.getDeclaredConstructor();
			c.setAccessible(true);
			return c.newInstance();
		}
		finally
		{
			for (int i = 0; i < 3; i++)
				System.setProperty(keys[i], saved[i]);
		}
	}

	@Test
	public void detectsPlatformOsArchitectureAndCacheDir() throws Exception
	{
		Environment se = detect("Oracle Corporation", "Linux", "amd64");
		assertEquals(PlatformType.JAVA_SE, se.getPlatform().getType());
		assertEquals(OperatingSystem.LINUX, se.getOperatingSystem());
		assertEquals(Architecture.X86_64, se.getArchitecture());
		// On Java SE the cache directory sits directly inside java.io.tmpdir, while the Android
		// case below has no cache directory at all.
		assertEquals(new File(System.getProperty("java.io.tmpdir")), se.getCacheDir().getParentFile());

		Environment android = detect("The Android Project", "Linux", "armv7l");
		assertEquals(PlatformType.ANDROID, android.getPlatform().getType());
		assertEquals(Architecture.ARMV7, android.getArchitecture());
		assertNull(android.getCacheDir());

		// "Mac OS X" maps to OSX and "x86" to the 32-bit architecture, and any "Windows" name such
		// as "Windows 10" maps to WINDOWS.
		Environment mac = detect("Oracle Corporation", "Mac OS X", "x86");
		assertEquals(OperatingSystem.OSX, mac.getOperatingSystem());
		assertEquals(Architecture.X86_32, mac.getArchitecture());
		assertEquals(OperatingSystem.WINDOWS, detect("Oracle Corporation", "Windows 10", "amd64").getOperatingSystem());
	}
}
