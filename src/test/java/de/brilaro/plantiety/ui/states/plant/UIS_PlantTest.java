/*
 * Opens a plant from the Trees group and checks its details tab and then its sizes-and-prices tab.
 * The second test reloads after the article tab has been shown and checks that its rows are not
 * added a second time.
 */
package de.brilaro.plantiety.ui.states.plant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import de.brilaro.plantiety.ApplicationPlantiety;
import de.brilaro.plantiety.host.PlantietyHost;
import de.brilaro.test.AndroidHostTest;

import org.junit.Test;
import org.robolectric.annotation.Config;

@Config(application = ApplicationPlantiety.class)
public class UIS_PlantTest extends AndroidHostTest
{
	@Test
	public void detailsTabThenArticleTab() throws Exception
	{
		PlantietyHost host = new PlantietyHost();
		host.launch();
		host.tap("Use online");
		host.tap("Trees");
		host.tap("Acer palmatum");
		String screen = host.screen();
		assertTrue(screen, screen.contains("Japanese maple (Acer palmatum)") && screen.contains("Hardiness zone 6"));
		assertTrue(screen, screen.contains("Location") && screen.contains("Half shade"));
		assertTrue(screen, screen.contains("<picture 1>") && screen.contains("<picture 2>"));
		// Switching tabs shows the articles, each with packaging, size and price.
		host.tap("Sizes and prices");
		screen = host.screen();
		assertTrue(screen, screen.contains("Root package") && screen.contains("Root ball") && screen.contains("80-100 cm"));
		assertTrue(screen, screen.contains("€59.90") && screen.contains("€19.90"));
	}

	@Test
	public void articleRowsShownOnceAfterReload() throws Exception
	{
		PlantietyHost host = new PlantietyHost();
		host.launch();
		host.tap("Use online");
		host.tap("Trees");
		host.tap("Acer palmatum");
		host.tap("Sizes and prices");
		// what "Try again" ends in after a failed load
		host.activity().getUIController().reload(false);
		// The reload must finish before the screen is read, or the check would see the old rows.
		host.waitIdle();
		String screen = host.screen();
		// A limit of -1 keeps trailing empty parts, so the parts minus one is the exact number of
		// occurrences: "a Root ball b" splits into 2 parts, giving 1.
		assertEquals(screen, 1, screen.split("Root ball", -1).length - 1);
	}
}
