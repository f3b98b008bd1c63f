/*
 * Drives the app through its settings to switch the language to German and back to English. For
 * each switch it checks which logout and login calls reach the service and which words appear on
 * screen. loginCalls records the service's call count, runs a step, and reduces the calls that
 * came after it to an ordered set. choose finds the settings spinner and taps through it, and find
 * walks the view tree depth-first. The second host is launched only after the first one chose
 * German, so its checks depend on that choice having been stored.
 */
package de.brilaro.plantiety.ui.states.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;
import android.widget.TextView;

import de.brilaro.plantiety.ApplicationPlantiety;
import de.brilaro.plantiety.host.PlantietyHost;
import de.brilaro.test.AndroidHostTest;

import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;

import org.junit.Test;
import org.robolectric.annotation.Config;

import stubs.plantservice.PlantServiceStandIn;

@Config(application = ApplicationPlantiety.class)
public class UIS_SettingsTest extends AndroidHostTest
{
	@Test
	public void languageGermanThenEnglishLogsInAgainAndSurvivesRestart() throws Exception
	{
		PlantServiceStandIn service = PlantietyHost.standIn();
		PlantietyHost host = new PlantietyHost();
		host.launch();
		host.tap("Use online");
		host.menu("Settings");
		// Within the choose step, a Logout must arrive first and then a LoginEx carrying the new
		// language tag and country.
		assertEquals("[Logout, LoginEx de-DE DE]", loginCalls(service, () -> choose(host, Locale.GERMANY)));
		host.menu("up");
		String screen = host.screen();
		assertTrue(screen, screen.contains("Bäume") && screen.contains("Sträucher"));

		// the choice is kept: a restarted app (its login session still valid) shows German and offers it as chosen
		PlantietyHost restarted = new PlantietyHost();
		restarted.launch();
		assertTrue(restarted.screen(), restarted.screen().contains("Rosen"));
		restarted.menu("Settings");
		// The selected item is compared with a Locale, so the spinner's items are Locale objects
		// and not display strings.
		assertEquals(Locale.GERMANY, find(restarted.activity().findViewById(android.R.id.content)).getSelectedItem());
		assertEquals("[Logout, LoginEx en-US US]", loginCalls(service, () -> choose(restarted, Locale.US)));
		restarted.back();
		assertTrue(restarted.screen(), restarted.screen().contains("Trees") && restarted.screen().contains("Shrubs"));
	}

	/**
	 * Lets a step that throws checked exceptions be passed as a lambda, which Runnable would not
	 * allow.
	 */
	private interface Step
	{
		void run() throws Exception;
	}

	/** The distinct login calls the stand-in receives during the step, with their language and country. */
	private static String loginCalls(PlantServiceStandIn service, Step step) throws Exception
	{
		// Only calls recorded after this index belong to the step, so calls made earlier during
		// launch or by previous choices are skipped.
		int before = service.getCalls().size();
		step.run();
		// A LinkedHashSet keeps first-seen order and folds repeats, so two identical LoginEx calls
		// read as one, giving e.g. [Logout, LoginEx de-DE DE].
		Set<String> logins = new LinkedHashSet<String>();
		for (PlantServiceStandIn.Call call : service.getCalls().subList(before, service.getCalls().size()))
		{
			if (call.method.equals("Logout")) logins.add("Logout");
			if (call.method.equals("LoginEx")) logins.add("LoginEx " + call.params.get("language") + " " + call.params.get("country"));
		}
		return logins.toString();
	}

	/** Picks the language in the settings' spinner as a finger does: the shown one, then the other in its list. */
	private static void choose(PlantietyHost host, Locale locale)
	{
		Spinner spinner = find(host.activity().findViewById(android.R.id.content));
		// The first tap uses the text of the entry shown now, which opens the list. The second tap
		// then picks the wanted entry.
		host.tap(((TextView) spinner.getSelectedView()).getText().toString());

		// Locale.GERMANY is compared by identity, and any other locale selects English.
		host.tap(locale == Locale.GERMANY ? "German" : "English");
	}

	private static Spinner find(View v)
	{
		// Depth-first, and the first spinner found wins. The method returns null when the tree
		// holds no spinner.
		if (v instanceof Spinner) return (Spinner) v;
		if (v instanceof ViewGroup)
		{
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
			{
				Spinner found = find(((ViewGroup) v).getChildAt(i));
				if (found != null) return found;
			}
		}
		return null;
	}
}
