/*
 * On a first launch the welcome screen appears. Tapping Use online replaces it with the group
 * grid, which must name all four groups and show at least a first picture.
 */
package de.brilaro.plantiety.ui.states.start;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import de.brilaro.plantiety.ApplicationPlantiety;
import de.brilaro.plantiety.host.PlantietyHost;
import de.brilaro.test.AndroidHostTest;

import org.junit.Test;
import org.robolectric.annotation.Config;

@Config(application = ApplicationPlantiety.class)
public class UIS_StartTest extends AndroidHostTest
{
	@Test
	public void firstRunWelcomeThenGroupGrid() throws Exception
	{
		PlantietyHost host = new PlantietyHost();
		host.launch();
		String screen = host.screen();
		assertTrue(screen, screen.contains("Welcome to Plantiety"));
		host.tap("Use online");
		screen = host.screen();
		// The welcome text must be gone entirely, not just scrolled below the grid.
		assertFalse(screen, screen.contains("Welcome"));
		assertTrue(screen, screen.contains("Trees") && screen.contains("Roses") && screen.contains("Perennials") && screen.contains("Shrubs"));
		assertTrue(screen, screen.contains("<picture 1>"));
	}
}
