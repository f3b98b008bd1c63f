/*
 * Follows the path from choosing offline data with no package present: the prompt to download, the
 * low-storage warning, and a download cancelled right after it starts. Afterwards the offline
 * switch must be off, and neither package_download.zip nor session_json may remain. clickNow
 * presses a dialog button directly and only drains the main looper, so the cancel lands while the
 * download started by Continue is still under way. findButton locates that button by its label in
 * the latest dialog's views.
 */
package de.brilaro.plantiety.ui.states.settings;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import de.brilaro.plantiety.ApplicationPlantiety;
import de.brilaro.plantiety.host.PlantietyHost;
import de.brilaro.test.AndroidHostTest;

import java.io.File;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowStatFs;

/** Offline mode without data, the space check and a cancelled download (a class of its own: the app's sessions are static). */
@Config(application = ApplicationPlantiety.class)
public class ViewSettingsDownloadCancelTest extends AndroidHostTest
{
	@Test
	public void offlineWithoutDataAsksToDownloadAndCancelLeavesNoPackage() throws Exception
	{
		PlantietyHost host = new PlantietyHost();
		host.launch();
		host.tap("Use online");
		host.menu("Settings");
		File files = RuntimeEnvironment.getApplication().getFilesDir();
		// 1000 blocks with only 100 free and available are far below the 750 MB the app asks for,
		// so it shows the storage warning.
		ShadowStatFs.registerStats(files, 1000, 100, 100);
		host.tap("Use offline data");
		String screen = host.screen();
		assertTrue(screen, screen.contains("No offline data") && screen.contains("Download it now?"));
		host.tap("OK");
		screen = host.screen();
		assertTrue(screen, screen.contains("Not enough storage") && screen.contains("at least 750 MB"));
		// Continue and Cancel go through clickNow rather than host.tap, so neither press waits for
		// the work it starts.
		clickNow("Continue");
		assertTrue(host.screen(), host.screen().contains("Offline data"));
		clickNow("Cancel");
		// The cancelled work must settle before the screen and the files are checked.
		host.waitIdle();
		screen = host.screen();
		assertTrue(screen, screen.contains("[ ] Use offline data") && screen.contains("[Download offline data]"));
		assertFalse(new File(files, "package_download.zip").exists());
		assertFalse(new File(files, "session_json").exists());
	}

	/** Presses the button of the open dialog at once, without waiting for the work it starts. */
	private static void clickNow(String text)
	{
		Button button = findButton(ShadowDialog.getLatestDialog().getWindow().getDecorView(), text);
		assertNotNull(text, button);
		button.performClick();
		// This runs only what is already queued on the main looper, so work started elsewhere by
		// the click can still be running.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static Button findButton(View v, String text)
	{
		// Labels match ignoring case. The first match in a depth-first walk wins, and the method
		// returns null if there is none.
		if (v instanceof Button && ((Button) v).getText().toString().equalsIgnoreCase(text)) return (Button) v;
		if (v instanceof ViewGroup)
		{
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
			{
				Button found = findButton(((ViewGroup) v).getChildAt(i), text);
				if (found != null) return found;
			}
		}
		return null;
	}
}
