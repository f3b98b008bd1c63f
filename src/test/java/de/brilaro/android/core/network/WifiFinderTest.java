/*
 * Feeds three scan results to the shadowed WifiManager and checks that WifiFinder with a name
 * filter returns the two matching networks. It then checks that connecting to the best of them
 * turns Wi-Fi on, configures the strongest match and enables it.
 */
package de.brilaro.android.core.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;

import de.brilaro.test.AndroidHostTest;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class WifiFinderTest extends AndroidHostTest
{
	/**
	 * A bare ScanResult with only SSID and level set; level is signal strength in dBm, so higher
	 * means stronger.
	 */
	private static ScanResult scan(String ssid, int level)
	{
		ScanResult r = new ScanResult();
		r.SSID = ssid;
		r.level = level;
		return r;
	}

	@Test
	public void findsTheFilteredNetworksAndPicksTheStrongest() throws Exception
	{
		Context ctx = RuntimeEnvironment.getApplication();
		WifiManager wifi = (WifiManager) ctx.getSystemService(Context.WIFI_SERVICE);
		List<ScanResult> air = new ArrayList<ScanResult>();
		air.add(scan("plants-shop", -70));
		// The strongest network overall, but the plants filter drops it. Among the found networks
		// plants-garden at -50 beats plants-shop at -70.
		air.add(scan("cafe", -40));
		air.add(scan("plants-garden", -50));
		shadowOf(wifi).setScanResults(air);

		List<ScanResult> found = new WifiFinder(ctx, "plants").getNetworks(true).get();
		assertEquals(2, found.size());

		// The result is canceled at once; only the configuration and enabling that the shadow
		// recorded are checked.
		new WifiFinder(ctx).connectToBestNetwork(found).cancel(true);
		assertTrue(wifi.isWifiEnabled());
		WifiConfiguration configured = wifi.getConfiguredNetworks().get(0);
		// WifiConfiguration keeps SSIDs wrapped in double quotes.
		assertEquals("\"plants-garden\"", configured.SSID);
		assertEquals(configured.networkId, shadowOf(wifi).getLastEnabledNetwork().first.intValue());
	}
}
