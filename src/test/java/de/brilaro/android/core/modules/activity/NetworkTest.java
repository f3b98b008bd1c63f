/*
 * Checks Network's short-link resolving, stream opening and reachability test against
 * ForeignHostsStandIn, which serves the hosts' files from a temporary folder. The default HTTPS
 * socket factory is JVM-wide, so it is saved, swapped for one that accepts the local server, and
 * put back in finally so other tests are not affected.
 */
package de.brilaro.android.core.modules.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import stubs.androidcore.ForeignHostsStandIn;

/** The short-link and file hosts on their stand-in; the JVM maps their names here with -Djdk.net.hosts.file. */
public class NetworkTest
{
	@Rule
	public TemporaryFolder	mTmp	= new TemporaryFolder();

	@Test
	public void shortLinkResolvesToItsDownloadAndReachability() throws Exception
	{
		// The folder name k3x9 is the short-link key; the resolved link must carry both it and the
		// file name.
		File shared = mTmp.newFolder("files", "k3x9");
		Files.write(new File(shared, "plants.zip").toPath(), "zip bytes".getBytes(StandardCharsets.UTF_8));
		ForeignHostsStandIn hosts = new ForeignHostsStandIn(shared.getParentFile());
		hosts.start();
		// Saved so the finally block can restore the process-wide default.
		SSLSocketFactory ssl = HttpsURLConnection.getDefaultSSLSocketFactory();
		HttpsURLConnection.setDefaultSSLSocketFactory(hosts.trust().getSocketFactory());
		try
		{
			String link = Network.getDropboxDownloadLink("http://db.tt/k3x9");
			assertTrue(link, link.startsWith("https://dl.dropboxusercontent.com/s/k3x9/plants.zip?dl=1&token="));
			try (InputStream in = Network.openURLInputStream(link))
			{
				assertEquals("zip bytes", new String(in.readAllBytes(), StandardCharsets.UTF_8));
			}
			assertTrue(Network.isReachable("db.tt", 80));
		}
		finally
		{
			HttpsURLConnection.setDefaultSSLSocketFactory(ssl);
			hosts.stop();
		}
		// A port that was bound and then released is very likely free, so isReachable must report
		// false for it.
		int free;
		try (ServerSocket s = new ServerSocket(0))
		{
			free = s.getLocalPort();
		}
		assertFalse(Network.isReachable("localhost", free));
	}
}
