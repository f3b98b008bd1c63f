/*
 * Reads the device and application facts that UtilsSystem, UtilsDevice and the Info classes gather
 * on this host. Each Info is created, gatherInfoIfNeeded runs with a listener that ignores
 * progress, and only then are its getters read. InfoBattery gets its data from sticky
 * ACTION_BATTERY_CHANGED broadcasts, so the main looper is idled before its values are asserted.
 */
package de.brilaro.android.core.info;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;

import de.brilaro.android.core.device.UtilsDevice;
import de.brilaro.android.core.utils.UtilsSystem;
import de.brilaro.android.core.utils.UtilsString;
import de.brilaro.test.AndroidHostTest;

import java.io.File;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** The device and application facts the crash dumps and the modules read, on this host. */
public class InfoTest extends AndroidHostTest
{
	/**
	 * Listener passed to every gatherInfoIfNeeded call; it discards progress and completion.
	 */
	private static final Info.StatusListener	NONE	= new Info.StatusListener()
														{
															@Override
															public void onStatus(float progress)
															{
															}

															@Override
															public void onDone()
															{
															}
														};

	@Test
	public void systemFactsComeFromProc()
	{
		// The first line of /proc/meminfo is the total memory in kilobytes, and stripping every
		// non-digit leaves only the number.
		String memTotal = UtilsString.loadTextLinesFromFile(new File("/proc/meminfo")).get(0);
		long kb = Long.parseLong(memTotal.replaceAll("\\D", ""));
		// The expected total is the larger of the kernel's figure in bytes and 512 << 20 =
		// 536870912 bytes, so a host reporting 262144 kB (268435456 bytes) would still give
		// 536870912.
		assertEquals(Math.max(kb * 1024, 512L << 20), UtilsSystem.TOTAL_DEVICE_MEMORY);
		assertEquals(UtilsSystem.TOTAL_DEVICE_MEMORY, UtilsDevice.TOTAL_DEVICE_MEMORY);
		assertTrue(UtilsSystem.PROCESSORS >= Runtime.getRuntime().availableProcessors());
		assertEquals(UtilsSystem.PROCESSORS, UtilsDevice.PROCESSORS);
	}

	@Test
	public void infosGatherTheirFacts()
	{
		Context ctx = RuntimeEnvironment.getApplication();
		InfoApplication app = new InfoApplication(ctx);
		app.gatherInfoIfNeeded(NONE);
		assertEquals(ctx.getPackageName(), app.getPackageInfo().packageName);
		assertEquals("unknown", app.getSignatureOwner());

		InfoBenchCPUPrime bench = new InfoBenchCPUPrime();
		bench.gatherInfoIfNeeded(NONE);
		assertTrue(bench.getFoundPrimeNumbers() > 0);

		InfoDeviceStorage storage = new InfoDeviceStorage();
		storage.gatherInfoIfNeeded(NONE);
		assertNotNull(storage.getInternalMemory());

		// the host reports this JVM's process, whose descriptors are listed
		org.robolectric.shadows.ShadowProcess.setPid((int) ProcessHandle.current().pid());
		InfoFileDescriptors fds = new InfoFileDescriptors();
		fds.gatherInfoIfNeeded(NONE);
		assertFalse(fds.getOpenFiles().isEmpty());

		// Level 37 on a scale of 50 gives 37 * 100 / 50 = 74 percent.
		ctx.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 37)
				.putExtra(BatteryManager.EXTRA_SCALE, 50));
		InfoBattery battery = new InfoBattery(ctx);
		battery.gatherInfoIfNeeded(NONE);
		// Runs pending main-thread work so the broadcast data reaches the battery info before it
		// is read.
		org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
		assertEquals(74, battery.getLoadLevel());

		// below freezing, in tenths of a degree
		ctx.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_TEMPERATURE, -52));
		battery = new InfoBattery(ctx);
		battery.gatherInfoIfNeeded(NONE);
		org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
		// -52 tenths of a degree give -5.2 °C, which the text also shows as -5.2 * 9 / 5 + 32 =
		// 22.64 °F.
		assertEquals(-5.2f, battery.getTemperature(), 1e-6);
		assertTrue(battery.toString(), battery.toString().contains("bat_tmp: -5.2\u00B0C / 22.64\u00B0F"));
	}
}
