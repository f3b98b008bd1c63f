/*
 * Walks offline mode end to end. It downloads from settings, checks the toast and that
 * package_download.zip is gone, and turns offline use on. Then, with the service stopped and the
 * network reported down, it browses a group, opens a plant and searches. Afterwards the last sync
 * is moved back 25 hours and the package is changed, so a restarted app offers the update. Its OK
 * leads to settings, where deleting the data turns offline use off and removes session_json.
 */
package de.brilaro.plantiety.ui.states.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;


import de.brilaro.plantiety.ApplicationPlantiety;
import de.brilaro.plantiety.host.PlantietyHost;
import de.brilaro.test.AndroidHostTest;

import java.io.File;
import java.util.Date;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import stubs.plantservice.PlantServiceStandIn;

/** The offline mode: download and import the package, use it offline, the update check, clearing it. */
@Config(application = ApplicationPlantiety.class)
public class ViewSettingsTest extends AndroidHostTest
{
	@Test
	public void downloadThenBrowseAndSearchOfflineThenUpdateCheckAndClearData() throws Exception
	{
		PlantServiceStandIn service = PlantietyHost.standIn();
		PlantietyHost host = new PlantietyHost();
		host.launch();
		host.tap("Use online");
		host.menu("Settings");
		host.tap("Download offline data");
		assertEquals("The offline data is ready.", ShadowToast.getTextOfLatestToast());
		String screen = host.screen();
		assertTrue(screen, screen.contains("[Delete offline data]") && !screen.contains("[Download offline data]"));
		assertFalse(new File(host.activity().getFilesDir(), "package_download.zip").exists());
		host.tap("Use offline data");
		host.menu("up");

		// Both the service and the network are off here, so every screen below must come from the
		// downloaded data.
		service.stop();
		try
		{
			PlantietyHost.setNetwork(false);
			host.tap("Roses");
			screen = host.screen();
			// Only the group's own plant may appear, not one from another group.
			assertTrue(screen, screen.contains("Rosa canina") && !screen.contains("Acer palmatum"));
			host.tap("Rosa canina");
			screen = host.screen();
			assertTrue(screen, screen.startsWith("== < Rosa canina") && screen.contains("<picture 1>"));
			host.back();
			host.back();
			// The search for magnolia is also answered from the offline data.
			host.type("magnolia");
			assertTrue(host.screen(), host.screen().contains("Magnolia stellata"));
			host.back();
		}
		finally
		{
			// Restored in finally, so a failed assertion still leaves the service up and the
			// network on for the update check and later tests.
			service.start(0);
			PlantietyHost.setNetwork(true);
		}

		// a day after the last sync a changed package offers the update
		host.activity().getUIController().getService().setLastOfflineSync(new Date(System.currentTimeMillis() - 25 * 3600 * 1000L));
		service.changePackage();
		PlantietyHost restarted = new PlantietyHost();
		restarted.launch();
		screen = restarted.screen();
		assertTrue(screen, screen.contains("Update available"));
		restarted.tap("OK");
		// Accepting the update offer opens the settings screen.
		assertTrue(restarted.screen(), restarted.screen().startsWith("== < Settings =="));

		restarted.tap("Delete offline data");
		restarted.tap("OK");
		assertEquals("The offline data was deleted.", ShadowToast.getTextOfLatestToast());
		screen = restarted.screen();
		assertTrue(screen, screen.contains("[ ] Use offline data") && screen.contains("[Download offline data]"));
		// Deleting also removes the imported session_json folder from the files directory.
		assertFalse(new File(restarted.activity().getFilesDir(), "session_json").exists());
	}
}
