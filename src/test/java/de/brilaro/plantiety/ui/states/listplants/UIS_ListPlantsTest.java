/*
 * Covers the group list, which pages its plants in as the user scrolls and returns to the start
 * screen through either the up item or Back. Also covers search: a blank query, matches, no match,
 * and a spelling suggestion that can be tapped.
 */
package de.brilaro.plantiety.ui.states.listplants;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import de.brilaro.plantiety.ApplicationPlantiety;
import de.brilaro.plantiety.host.PlantietyHost;
import de.brilaro.test.AndroidHostTest;

import org.junit.Test;
import org.robolectric.annotation.Config;

@Config(application = ApplicationPlantiety.class)
public class UIS_ListPlantsTest extends AndroidHostTest
{
	@Test
	public void groupListLoadsNextPageAtTheEndUpAndBackReturn() throws Exception
	{
		PlantietyHost host = new PlantietyHost();
		host.launch();
		host.tap("Use online");
		host.tap("Perennials");
		String screen = host.screen();
		assertTrue(screen, screen.startsWith("== < Perennials =="));
		assertTrue(screen, screen.contains("Lavandula angustifolia"));
		// 11 perennials, 10 a page: the 11th comes with the page loaded at the end of the list
		for (int i = 0; i < 6 && !screen.contains("Rudbeckia fulgida"); i++)
		{
			host.swipe("up");
			screen = host.screen();
		}
		assertTrue(screen, screen.contains("Rudbeckia fulgida"));
		// The up item returns to the start screen just as Back does below.
		host.menu("up");
		assertTrue(host.screen(), host.screen().startsWith("== Plantiety =="));
		host.tap("Roses");
		assertTrue(host.screen(), host.screen().contains("Rosa canina"));
		host.back();
		assertTrue(host.screen(), host.screen().startsWith("== Plantiety =="));
	}

	@Test
	public void searchMatchesNoMatchSuggestionAndBlank() throws Exception
	{
		PlantietyHost host = new PlantietyHost();
		host.launch();
		host.tap("Use online");
		// A query of spaces only leaves the start screen in place.
		host.type("   ");
		assertTrue(host.screen(), host.screen().startsWith("== Plantiety =="));
		host.type("rosa");
		String screen = host.screen();
		// Search results are shown under the "All plants" title.
		assertTrue(screen, screen.startsWith("== < All plants =="));
		assertTrue(screen, screen.contains("Rosa canina") && screen.contains("Rosa rugosa"));
		// The results hold only matching plants.
		assertFalse(screen, screen.contains("Acer palmatum"));
		host.type("xyzzy");
		assertTrue(host.screen(), host.screen().contains("No plants found for \"xyzzy\"."));
		// A misspelled query offers a suggestion, and tapping it runs the suggested search.
		host.type("lavander");
		screen = host.screen();
		assertTrue(screen, screen.contains("Did you mean \"Lavender\"?"));
		host.tap("Did you mean");
		assertTrue(host.screen(), host.screen().contains("Lavandula angustifolia"));
	}
}
