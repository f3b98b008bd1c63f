/*
 * Stand-in for the outside hosts that the android core helpers name and that can't be had:
 * - https://maps.googleapis.com/maps/api/geocode/json (the geocoding service of geo.Geocoder): it
 *   answers address= and latlng= queries from a small gazetteer, places.json beside this file;
 * - http://db.tt/ (the short-link host that modules.activity.Network resolves): db.tt/<code> redirects
 *   to the share page db.tt/s/<code>/<name>, which links the file twice, as a preview and a download;
 * - https://dl.dropboxusercontent.com/ (the file host): s/<code>/<name> serves <files>/<code>/<name>.
 * It listens on 127.0.0.1 at the hosts' own ports (80 and 443), so the JVM maps those names to this
 * machine with -Djdk.net.hosts.file (stubs/server/hosts). Its TLS key is made with the JDK's
 * keytool at start; trust() lets the JVM's HTTPS connections accept it.
 */
package stubs.androidcore;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.Locale;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

public class ForeignHostsStandIn
{
	private static final char[]	PASS	= "standin".toCharArray();
	private final File			mFiles;
	private final JsonArray		mPlaces;
	private HttpServer			mHttp;
	private HttpsServer			mHttps;
	private KeyStore			mKeys;

	/** @param files the file host's content, one folder per share code holding the shared file */
	public ForeignHostsStandIn(File files) throws IOException
	{
		mFiles = files;
		mPlaces = JsonParser.parseReader(new InputStreamReader(
				ForeignHostsStandIn.class.getResourceAsStream("places.json"), StandardCharsets.UTF_8)).getAsJsonArray();
	}

	public void start() throws Exception
	{
		mKeys = makeKey("dns:maps.googleapis.com,dns:dl.dropboxusercontent.com");
		InetAddress lo = InetAddress.getLoopbackAddress();
		mHttps = HttpsServer.create(new InetSocketAddress(lo, 443), 0);
		mHttps.setHttpsConfigurator(new HttpsConfigurator(serving(mKeys)));
		mHttps.createContext("/", this::handle);
		mHttps.start();
		mHttp = HttpServer.create(new InetSocketAddress(lo, 80), 0);
		mHttp.createContext("/", this::handle);
		mHttp.start();
	}

	/** A client context that trusts this stand-in's certificate, e.g. for HttpsURLConnection's default. */
	public SSLContext trust() throws Exception
	{
		return trusting(mKeys);
	}

	/** A client context that trusts keys. */
	public static SSLContext trusting(KeyStore keys) throws Exception
	{
		TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		tmf.init(keys);
		SSLContext ctx = SSLContext.getInstance("TLS");
		ctx.init(null, tmf.getTrustManagers(), null);
		return ctx;
	}

	/** A server context that presents keys. */
	public static SSLContext serving(KeyStore keys) throws Exception
	{
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(keys, PASS);
		SSLContext ctx = SSLContext.getInstance("TLS");
		ctx.init(kmf.getKeyManagers(), null, null);
		return ctx;
	}

	public void stop()
	{
		mHttp.stop(0);
		mHttps.stop(0);
	}

	/** A key made with the JDK's keytool for the host names in san, e.g. "dns:api.example". */
	public static KeyStore makeKey(String san) throws Exception
	{
		File f = File.createTempFile("standin", ".p12");
		f.delete();
		Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias",
				"standin", "-keyalg", "RSA", "-keysize", "2048", "-validity", "2", "-dname", "CN=stand-in",
				"-ext", "SAN=" + san, "-storetype", "PKCS12",
				"-keystore", f.getPath(), "-storepass", new String(PASS)).inheritIO().start();
		if (p.waitFor() != 0) throw new IOException("keytool failed");
		KeyStore ks = KeyStore.getInstance("PKCS12");
		try (FileInputStream in = new FileInputStream(f))
		{
			ks.load(in, PASS);
		}
		f.delete();
		return ks;
	}

	private void handle(HttpExchange ex) throws IOException
	{
		String host = ex.getRequestHeaders().getFirst("Host");
		host = host == null ? "" : host.replaceFirst(":\\d+$", "");
		String path = ex.getRequestURI().getPath();
		String query = ex.getRequestURI().getRawQuery();
		if (host.equals("maps.googleapis.com") && path.equals("/maps/api/geocode/json"))
		{
			send(ex, 200, "application/json", geocode(param(query, "address"), param(query, "latlng")).getBytes(StandardCharsets.UTF_8));
		}
		else if (host.equals("db.tt") && path.matches("/[^/]+"))
		{
			File[] shared = new File(mFiles, path.substring(1)).listFiles();
			if (shared == null || shared.length != 1)
			{
				send(ex, 404, "text/plain", new byte[0]);
				return;
			}
			ex.getResponseHeaders().set("Location", "http://db.tt/s" + path + "/" + shared[0].getName());
			send(ex, 302, "text/plain", new byte[0]);
		}
		else if (host.equals("db.tt") && path.startsWith("/s/") && new File(mFiles, path.substring(3)).isFile())
		{
			String link = "https://dl.dropboxusercontent.com" + path + "?dl=1&amp;token=" + path.hashCode();
			String page = "<html><body>\n<img src=\"" + link + "\"/>\n<a href=\"" + link + "\">Download</a>\n</body></html>\n";
			send(ex, 200, "text/html", page.getBytes(StandardCharsets.UTF_8));
		}
		else if (host.equals("dl.dropboxusercontent.com") && path.startsWith("/s/") && new File(mFiles, path.substring(3)).isFile())
		{
			send(ex, 200, "application/octet-stream", Files.readAllBytes(new File(mFiles, path.substring(3)).toPath()));
		}
		else
		{
			send(ex, 404, "text/plain", new byte[0]);
		}
	}

	/** Places whose names hold every word of the address, or the nearest place within 5 km of latlng. */
	private String geocode(String address, String latlng)
	{
		JsonArray results = new JsonArray();
		double best = 5;
		for (JsonElement e : mPlaces)
		{
			JsonObject place = e.getAsJsonObject();
			JsonObject loc = place.getAsJsonObject("geometry").getAsJsonObject("location");
			if (address != null)
			{
				String names = place.get("formatted_address").getAsString().toLowerCase(Locale.ROOT);
				boolean all = true;
				for (String w : address.toLowerCase(Locale.ROOT).split("[\\s,]+"))
				{
					all &= names.contains(w);
				}
				if (all) results.add(place);
			}
			else if (latlng != null)
			{
				String[] ll = latlng.split(",");
				double km = distanceKm(Double.parseDouble(ll[0]), Double.parseDouble(ll[1]),
						loc.get("lat").getAsDouble(), loc.get("lng").getAsDouble());
				if (km < best)
				{
					best = km;
					results = new JsonArray();
					results.add(place);
				}
			}
		}
		JsonObject res = new JsonObject();
		res.addProperty("status", results.size() == 0 ? "ZERO_RESULTS" : "OK");
		res.add("results", results);
		return res.toString();
	}

	private static double distanceKm(double lat1, double lng1, double lat2, double lng2)
	{
		double dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
		double a = Math.pow(Math.sin(dLat / 2), 2)
				+ Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLng / 2), 2);
		return 6371 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
	}

	private static String param(String query, String name)
	{
		if (query == null) return null;
		for (String pair : query.split("&"))
		{
			if (pair.startsWith(name + "="))
			{
				return URLDecoder.decode(pair.substring(name.length() + 1), StandardCharsets.UTF_8);
			}
		}
		return null;
	}

	private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException
	{
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		try (OutputStream out = ex.getResponseBody())
		{
			out.write(body);
		}
	}
}
