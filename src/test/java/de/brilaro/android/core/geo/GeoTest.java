/*
 * Runs the Geocoder's forward and reverse lookups against a local HTTPS server and checks how
 * Locatiety chooses between the last GPS and network locations. The class setup starts that server
 * and makes the default HTTPS socket factory trust it, keeping the previous factory so the
 * teardown can restore it. The location test needs neither, since it sets the locations directly
 * on the shadow location manager.
 */
package de.brilaro.android.core.geo;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import de.brilaro.test.AndroidHostTest;

import java.util.List;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;

import stubs.androidcore.ForeignHostsStandIn;

/**
 * Geocoding on the service's stand-in (the JVM maps maps.googleapis.com to this machine with
 * -Djdk.net.hosts.file; the JDK's TLS serves, not the host's Conscrypt), and a location fix from the
 * host's location manager.
 */
@ConscryptMode(ConscryptMode.Mode.OFF)
public class GeoTest extends AndroidHostTest
{
	/**
	 * Shared by all tests of the class: the running server, and the socket factory that was the
	 * default before startHosts, which stopHosts puts back.
	 */
	private static ForeignHostsStandIn	sHosts;
	private static SSLSocketFactory		sSsl;

	@BeforeClass
	public static void startHosts() throws Exception
	{
		sHosts = new ForeignHostsStandIn(new java.io.File("."));
		sHosts.start();
		sSsl = HttpsURLConnection.getDefaultSSLSocketFactory();
		// Every HttpsURLConnection created afterwards in this JVM uses a factory that trusts the
		// local server, which is why the previous factory must be restored.
		HttpsURLConnection.setDefaultSSLSocketFactory(sHosts.trust().getSocketFactory());
	}

	@AfterClass
	public static void stopHosts()
	{
		HttpsURLConnection.setDefaultSSLSocketFactory(sSsl);
		sHosts.stop();
	}

	@Test
	public void addressToLocationAndBack() throws Exception
	{
		Geocoder geocoder = new Geocoder();
		List<Address> found = geocoder.getFromLocationName2("Marienplatz 8, Munich", 1);
		assertEquals(1, found.size());
		assertEquals(48.1374, found.get(0).getLatitude(), 1e-6);
		assertEquals("DE", found.get(0).getCountryISO());

		List<android.location.Address> back = geocoder.getFromLocation(52.5168, 13.3990);
		assertEquals("Berlin", back.get(0).getLocality());
		assertEquals("Unter den Linden", back.get(0).getThoroughfare());
		assertEquals("Germany", back.get(0).getCountryName());
		assertEquals("DE", back.get(0).getCountryCode());
		// An unknown place gives an empty list rather than null or an exception.
		assertEquals(0, geocoder.getFromLocationName("Atlantis", 1).size());
	}

	@Test
	public void lastBestLocationPrefersAFreshGpsFix()
	{
		LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
		// The GPS location is 90 s old and the network location is current; latitude 1 or 2 tells
		// which one was chosen.
		Location gps = fix(LocationManager.GPS_PROVIDER, 1, System.currentTimeMillis() - 90000);
		Location net = fix(LocationManager.NETWORK_PROVIDER, 2, System.currentTimeMillis());
		shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, gps);
		shadowOf(lm).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, net);

		// Without a time-out the GPS location wins even though it is older.
		assertEquals(1, Locatiety.getLastBestLocation(RuntimeEnvironment.getApplication()).getLatitude(), 0);
		// a GPS fix older than the time-out gives way to the network's
		assertEquals(2, Locatiety.getLastBestLocation(RuntimeEnvironment.getApplication(), 60000L).getLatitude(), 0);
	}

	private static Location fix(String provider, double lat, long time)
	{
		Location l = new Location(provider);
		l.setLatitude(lat);
		// Longitude repeats the latitude value; only latitude is asserted.
		l.setLongitude(lat);
		l.setTime(time);
		return l;
	}
}
