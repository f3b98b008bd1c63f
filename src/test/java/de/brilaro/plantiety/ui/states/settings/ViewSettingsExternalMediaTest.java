/*
 * Sets up a mounted secondary card, registers its free space, names it in SECONDARY_STORAGE and
 * lowers SDK_INT to 18. The test then turns on the SD card switch, downloads and enables offline
 * data, and checks that session_json lands on the card. A restart with the service stopped must
 * still show a plant read from the card. Turning the switch off afterwards asks first and leaves
 * no data on the card. The finally block restores SDK_INT and the property, because both are
 * process-wide and would otherwise carry into later tests.
 */
package de.brilaro.plantiety.ui.states.settings;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Build;
import android.os.Environment;

import de.brilaro.plantiety.ApplicationPlantiety;
import de.brilaro.plantiety.host.PlantietyHost;
import de.brilaro.test.AndroidHostTest;

import java.io.File;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.util.ReflectionHelpers;

import stubs.plantservice.PlantServiceStandIn;

/**
 * The external-media switch on a device with a secondary card. The app probes for a card through
 * Environment2 below API 19 only, so the device reports API 18 here.
 */
@Config(application = ApplicationPlantiety.class)
public class ViewSettingsExternalMediaTest extends AndroidHostTest
{
	@Test
	public void switchMovesTheDataToTheCardAndAsksFirstWhenDataExists() throws Exception
	{
		File card = new File(RuntimeEnvironment.getApplication().getCacheDir().getParentFile(), "extSdCard");
		File data = new File(card, "Android/data/de.brilaro.plantiety/files");
		data.mkdirs();
		ShadowEnvironment.setExternalStorageState(card, Environment.MEDIA_MOUNTED);
		// 1 << 20 is 1048576 blocks, and 1 << 19 is 524288 free and available, leaving enough room
		// for the download.
		ShadowStatFs.registerStats(data, 1 << 20, 1 << 19, 1 << 19);
		System.setProperty("SECONDARY_STORAGE", card.getPath());
		// The real value is saved first, because SDK_INT is a static field shared by everything in
		// the run.
		int sdk = Build.VERSION.SDK_INT;
		ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 18);
		PlantServiceStandIn service = PlantietyHost.standIn();
		try
		{
			PlantietyHost host = new PlantietyHost();
			host.launch();
			host.tap("Use online");
			host.menu("Settings");
			assertTrue(host.screen(), host.screen().contains("[ ] Store data on the SD card"));
			host.tap("Store data on the SD card");
			host.tap("Download offline data");
			host.tap("Use offline data");
			assertTrue(new File(data, "session_json").isDirectory());

			// restarted with the stand-in stopped, the app reads its data from the card
			service.stop();
			PlantietyHost restarted = new PlantietyHost();
			restarted.launch();
			restarted.tap("Roses");
			assertTrue(restarted.screen(), restarted.screen().contains("Rosa canina"));
			// The service runs again before the settings steps, so they run with it up as in the
			// first half.
			service.start(0);
			restarted.back();

			restarted.menu("Settings");
			restarted.tap("Store data on the SD card");
			// Data now exists on the card, so switching off shows a confirmation first. Its OK
			// turns offline use off and removes the data.
			assertTrue(restarted.screen(), restarted.screen().contains("Change storage"));
			restarted.tap("OK");
			String screen = restarted.screen();
			assertTrue(screen, screen.contains("[ ] Store data on the SD card") && screen.contains("[Download offline data]"));
			assertFalse(new File(data, "session_json").exists());
		}
		finally
		{
			ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
			System.clearProperty("SECONDARY_STORAGE");
		}
	}
}
