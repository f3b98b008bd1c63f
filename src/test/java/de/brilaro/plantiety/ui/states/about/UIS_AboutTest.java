/*
 * Drives the About screen. The start screen's menu opens About and Settings, and both Back and the
 * up item return. Contact lines start dial, send and view intents, and each licence card's icon
 * opens a popup whose entries depend on the licence. Intents are taken one at a time from the
 * Robolectric application shadow's queue. iconOf reads the host's screen text, while find walks
 * the real view tree.
 */
package de.brilaro.plantiety.ui.states.about;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import de.brilaro.plantiety.ApplicationPlantiety;
import de.brilaro.plantiety.host.PlantietyHost;
import de.brilaro.test.AndroidHostTest;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowApplication;

@Config(application = ApplicationPlantiety.class)
public class UIS_AboutTest extends AndroidHostTest
{
	@Test
	public void startMenuOpensSettingsAndAboutUpAndBackReturn() throws Exception
	{
		PlantietyHost host = new PlantietyHost();
		host.launch();
		host.tap("Use online");
		host.menu("About");
		// A screen reached from the start screen has a '<' before its title, and the start
		// screen's title line has none.
		assertTrue(host.screen(), host.screen().startsWith("== < About =="));
		host.back();
		assertTrue(host.screen(), host.screen().startsWith("== Plantiety =="));
		// the action bar ignores a second item within half a second, as a finger would not tap that fast
		Thread.sleep(600);
		host.menu("Settings");
		assertTrue(host.screen(), host.screen().startsWith("== < Settings =="));
		// The same gap is needed before the up item.
		Thread.sleep(600);
		host.menu("up");
		assertTrue(host.screen(), host.screen().startsWith("== Plantiety =="));
	}

	@Test
	public void contactLinksStartIntentsAndLicenceCardsOfferHomepageAndText() throws Exception
	{
		PlantietyHost host = new PlantietyHost();
		host.launch();
		host.tap("Use online");
		host.menu("About");
		String screen = host.screen();
		assertTrue(screen, screen.startsWith("== < About =="));
		assertTrue(screen, screen.contains("Fax: +49 30 5550199") && screen.contains("Commercial register: Berlin, HRB 00000"));
		ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());

		host.tap("Phone: +49 30 5550100");
		// Each check takes the next queued intent, so every tap must start exactly one activity
		// for the following checks to line up.
		Intent intent = app.getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, intent.getAction());
		// The tel: URI keeps the spaces exactly as the line shows them.
		assertEquals("tel:+49 30 5550100", intent.getData().toString());
		host.tap("E-mail: info@plantiety.example");
		intent = app.getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, intent.getAction());
		// The address travels as the first element of the EXTRA_EMAIL array, not as data.
		assertEquals("info@plantiety.example", intent.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
		host.tap("Web: http://www.plantiety.example");
		assertEquals("http://www.plantiety.example", app.getNextStartedActivity().getData().toString());
		host.tap("Fenlerel app development");
		assertEquals("http://www.fenlerel.example", app.getNextStartedActivity().getData().toString());

		// the own licence offers its homepage only; Apache 2.0 also shows its text
		host.swipe("up");
		// The card is found by its homepage line, and the icon above it is tapped.
		host.tap(iconOf(host.screen(), "http://examplecorp.example"));
		screen = host.screen();
		assertTrue(screen, screen.endsWith("---- popup ----\nGo to homepage\n"));
		host.tap("Go to homepage");
		assertEquals("http://examplecorp.example", app.getNextStartedActivity().getData().toString());

		// the licences follow the contact data in the same list: one card per licence, one line per library
		ListView list = find(host.activity().findViewById(android.R.id.content), ListView.class);
		// The contact block is the single header, and getCount includes it. A count of 3 minus 1
		// therefore leaves the 2 licence cards.
		assertEquals(1, list.getHeaderViewsCount());
		assertEquals(2, list.getAdapter().getCount() - 1);
		// The loop swipes until the last adapter position (here 2, the second card) is visible, so
		// every library line is rendered before the screen is read.
		while (list.getLastVisiblePosition() < list.getAdapter().getCount() - 1)
		{
			host.swipe("up");
		}
		screen = host.screen();
		// These are the library lines from both cards.
		for (String library : new String[] { "Plantiety (de.brilaro.plantiety.plantiety) Version 1.05", "android core (de.brilaro.android.android_core)",
				"bitmap (de.brilaro.android.bitmap)", "views (de.brilaro.android.views)", "jkvc (de.brilaro.jkvc)",
				"xmlserializer (de.brilaro.xmlserializer) Version 1.9 (0af4)",
				"Android-ViewPagerIndicator by Jake Wharton (com.viewpagerindicator) Version 2.4.1" })
		{
			assertTrue(library + "\n" + screen, screen.contains(library));
		}
		host.tap(iconOf(screen, "Apache License, Version 2.0"));
		screen = host.screen();
		assertTrue(screen, screen.endsWith("---- popup ----\nGo to homepage\nShow licence text\n"));
		host.tap("Go to homepage");
		assertEquals("http://www.apache.org/licenses/LICENSE-2.0", app.getNextStartedActivity().getData().toString());
		// The icon is tapped again because the first popup is gone once its choice was made.
		host.tap(iconOf(host.screen(), "Apache License, Version 2.0"));
		host.tap("Show licence text");
		screen = host.screen();
		assertTrue(screen, screen.contains("---- dialog ----") && screen.contains("Copyright (C) 2011 Jake Wharton"));
		// The first Back closes the licence dialog, and the second leaves About.
		host.back();
		assertFalse(host.screen(), host.screen().contains("---- dialog ----"));
		host.back();
		assertTrue(host.screen(), host.screen().startsWith("== Plantiety =="));
	}

	/** The icon shown last before the line with that text (a licence card's options icon precedes its title). */
	private static String iconOf(String screen, String text)
	{
		// For a line "<icon x>" directly above the text, this takes everything after the last "<"
		// up to the last ">", giving "icon x" for host.tap. The text must be a whole line with a
		// newline before it, or indexOf returns -1 and substring throws.
		String before = screen.substring(0, screen.indexOf("\n" + text + "\n"));
		return before.substring(before.lastIndexOf("<icon ") + 1, before.lastIndexOf('>'));
	}

	/**
	 * Depth-first search in child order that checks the view itself first. It returns the first
	 * match, or null when no view has that type.
	 */
	private static <T extends View> T find(View v, Class<T> type)
	{
		if (type.isInstance(v)) return type.cast(v);
		if (v instanceof ViewGroup)
		{
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
			{
				T found = find(((ViewGroup) v).getChildAt(i), type);
				if (found != null) return found;
			}
		}
		return null;
	}
}
