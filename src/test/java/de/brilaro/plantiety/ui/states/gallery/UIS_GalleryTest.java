/*
 * Opens a plant's first picture and checks that the three-dot pager indicator moves one place per
 * left swipe, then that Back returns to the plant's details.
 */
package de.brilaro.plantiety.ui.states.gallery;

import static org.junit.Assert.assertTrue;

import de.brilaro.plantiety.ApplicationPlantiety;
import de.brilaro.plantiety.host.PlantietyHost;
import de.brilaro.test.AndroidHostTest;

import org.junit.Test;
import org.robolectric.annotation.Config;

@Config(application = ApplicationPlantiety.class)
public class UIS_GalleryTest extends AndroidHostTest
{
	@Test
	public void thumbnailOpensPagedGalleryAndBackReturns() throws Exception
	{
		PlantietyHost host = new PlantietyHost();
		host.launch();
		host.tap("Use online");
		host.tap("Trees");
		host.tap("Acer palmatum");
		host.tap("picture 1");
		String screen = host.screen();
		// The filled dot marks the current page: here the first of three.
		assertTrue(screen, screen.contains("●○○"));
		host.swipe("left");
		screen = host.screen();
		assertTrue(screen, screen.contains("○●○"));
		host.swipe("left");
		screen = host.screen();
		assertTrue(screen, screen.contains("○○●"));
		// Back leaves the gallery and returns to the plant's details, not to the group list.
		host.back();
		screen = host.screen();
		assertTrue(screen, screen.contains("Japanese maple (Acer palmatum)"));
	}
}
