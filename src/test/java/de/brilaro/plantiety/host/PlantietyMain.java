/*
 * Runs the PlantietyRepl session through JUnitCore, prints each failure's stack trace to standard
 * error and ends the process with 0 only when the session passed.
 */
package de.brilaro.plantiety.host;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;

/**
 * The start command: starts the stand-in servers and the app under Robolectric, then reads
 * commands (screen, tap TEXT, type TEXT, back, menu TITLE, swipe left|right|up|down, wait, quit) from
 * standard input and prints the visible text of the screen after each.
 */
public class PlantietyMain
{
	public static void main(String[] args) throws Exception
	{
		// Set before JUnit starts, so the property is already in place for everything the session
		// runs.
		System.setProperty("java.specification.vendor", "The Android Project");
		Result result = new JUnitCore().run(PlantietyRepl.class);
		for (org.junit.runner.notification.Failure f : result.getFailures())
		{
			System.err.println(f.getTrace());
		}
		// A nonzero exit code tells the caller that the session failed.
		System.exit(result.wasSuccessful() ? 0 : 1);
	}
}
