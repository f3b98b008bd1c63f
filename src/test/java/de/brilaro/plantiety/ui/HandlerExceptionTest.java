/*
 * Checks the two failure dialogs the app shows when the plant service server is stopped at launch.
 * With the network reported off, the user sees the no-internet message. With it on, the user sees
 * a generic error whose 'Try again' fails again. Each test takes the server from
 * PlantietyHost.standIn(), stops it, and starts it again in a finally block, so later tests find
 * it running even when an assertion fails.
 */
package de.brilaro.plantiety.ui;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import de.brilaro.plantiety.ApplicationPlantiety;
import de.brilaro.plantiety.host.PlantietyHost;
import de.brilaro.test.AndroidHostTest;

import org.junit.Test;
import org.robolectric.annotation.Config;

import stubs.plantservice.PlantServiceStandIn;

@Config(application = ApplicationPlantiety.class)
public class HandlerExceptionTest extends AndroidHostTest
{
	@Test
	public void noNetworkDialogTryAgainLoadsOnceServiceIsBack() throws Exception
	{
		PlantServiceStandIn service = PlantietyHost.standIn();
		PlantietyHost host = new PlantietyHost();
		service.stop();
		try
		{
			PlantietyHost.setNetwork(false);
			host.launch();
			String screen = host.screen();
			assertTrue(screen, screen.contains("There is no internet connection."));
			// No group names may appear while the dialog is shown.
			assertFalse(screen, screen.contains("Trees"));
		}
		finally
		{
			service.start(0);
		}
		// The network is only switched on after the server runs again, so 'Try again' reaches a
		// working service and loads the groups.
		PlantietyHost.setNetwork(true);
		host.tap("Try again");
		String screen = host.screen();
		assertFalse(screen, screen.contains("There is no internet connection."));
		assertTrue(screen, screen.contains("Trees") && screen.contains("Shrubs"));
	}

	@Test
	public void serviceDownWithNetworkOffersRestartAndFailedReconnectSaysSo() throws Exception
	{
		PlantServiceStandIn service = PlantietyHost.standIn();
		PlantietyHost host = new PlantietyHost();
		service.stop();
		try
		{
			host.launch();
			// The network stays on here, so the dialog is the generic error rather than the
			// no-internet one.
			assertTrue(host.screen(), host.screen().contains("Something went wrong"));
			host.tap("Try again");
			String screen = host.screen();
			// The server is still stopped at this point, so the reconnect fails; it only restarts
			// in the finally block.
			assertTrue(screen, screen.contains("The connection to the plant service could not be renewed."));
		}
		finally
		{
			service.start(0);
		}
	}
}
