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

/**
 * The external-media switch on a device with a secondary card. The app probes for a card through
 * Environment2 below API 19 only, so the device reports API 18 here.
 */
@Config(application = ApplicationPlantiety.class)
public class ViewSettingsExternalMediaTest extends AndroidHostTest
{
	@Test
	public void switchMovesDataToTheCardAndAsksFirstWhenDataExists() throws Exception
	{
		File card = new File(RuntimeEnvironment.getApplication().getCacheDir().getParentFile(), "extSdCard");
		File data = new File(card, "Android/data/de.brilaro.plantiety/files");
		data.mkdirs();
		ShadowEnvironment.setExternalStorageState(card, Environment.MEDIA_MOUNTED);
		ShadowStatFs.registerStats(data, 1 << 20, 1 << 19, 1 << 19);
		System.setProperty("SECONDARY_STORAGE", card.getPath());
		int sdk = Build.VERSION.SDK_INT;
		PlantietyHost host = new PlantietyHost();
		host.launch();
		host.tap("Use online");
		ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 18);
		try
		{
			host.menu("Settings");
			assertTrue(host.screen(), host.screen().contains("[ ] Store data on the SD card"));
			host.tap("Store data on the SD card");
			host.tap("Download offline data");
			assertTrue(new File(data, "session_json").isDirectory());
			assertFalse(new File(host.activity().getFilesDir(), "session_json").exists());

			host.tap("Store data on the SD card");
			String screen = host.screen();
			assertTrue(screen, screen.contains("Change storage"));
			host.tap("OK");
			screen = host.screen();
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
