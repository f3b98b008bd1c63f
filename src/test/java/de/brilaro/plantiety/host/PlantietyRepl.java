package de.brilaro.plantiety.host;

import de.brilaro.plantiety.ApplicationPlantiety;
import de.brilaro.test.AndroidHostTest;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;

/**
 * The start command's session: the app in its host, driven by commands typed on standard input
 * (run by PlantietyMain, not a test of the suite).
 */
@ConscryptMode(ConscryptMode.Mode.OFF)
@Config(application = ApplicationPlantiety.class)
public class PlantietyRepl extends AndroidHostTest
{
	@Test
	public void drive() throws Exception
	{
		try
		{
			// the crash reporter's server (api.example:8080, mapped here by -Djdk.net.hosts.file)
			stubs.supportiety.SupportietyStandIn supportiety = new stubs.supportiety.SupportietyStandIn();
			supportiety.startSecure(8080);
			javax.net.ssl.HttpsURLConnection.setDefaultSSLSocketFactory(supportiety.trust().getSocketFactory());
		}
		catch (Exception e)
		{
			System.err.println("crash-report stand-in not started: " + e);
		}
		PlantietyHost host = new PlantietyHost();
		host.launch();
		System.out.print(host.screen());
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
		System.out.print("> ");
		System.out.flush();
		String line;
		while ((line = in.readLine()) != null)
		{
			try
			{
				if (!host.command(line)) break;
			}
			catch (RuntimeException e)
			{
				System.out.println("! " + e.getMessage());
			}
			// what another app would open: a dialler, a mail app, a browser
			for (android.content.Intent started; (started = org.robolectric.Shadows.shadowOf(host.activity()).getNextStartedActivity()) != null;)
			{
				System.out.println("(starts " + started.getAction() + " " + (started.getData() != null ? started.getData() : started.getExtras()) + ")");
			}
			System.out.print(host.screen());
			System.out.print("> ");
			System.out.flush();
		}
	}
}
