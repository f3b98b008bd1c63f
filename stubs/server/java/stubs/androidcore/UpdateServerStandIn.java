/*
 * Stand-in for the update server of ModActAutoUpdater (https://update-server.example:8080/current/,
 * which can't be had). It serves the releases in a folder: <folder>/<applicationId>/build.json (the
 * build's metadata, as de.brilaro.core.app.Build reads it) and <folder>/<applicationId>/app (the
 * install package). GET current/<id>/json answers the metadata with the package's MD5 added, GET
 * current/<id>/app the package. It speaks TLS with a key made at start for update-server.example, which
 * the JVM maps to this machine with -Djdk.net.hosts.file; trust() lets HTTPS connections accept it.
 */
package stubs.androidcore;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;

import javax.net.ssl.SSLContext;

public class UpdateServerStandIn
{
	private final File		mReleases;
	private HttpsServer		mServer;
	private KeyStore		mKeys;

	public UpdateServerStandIn(File releases)
	{
		mReleases = releases;
	}

	public void start(int port) throws Exception
	{
		mKeys = ForeignHostsStandIn.makeKey("dns:update-server.example");
		mServer = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		mServer.setHttpsConfigurator(new HttpsConfigurator(ForeignHostsStandIn.serving(mKeys)));
		mServer.createContext("/current/", this::handle);
		mServer.start();
	}

	/** A client context that trusts this stand-in's certificate. */
	public SSLContext trust() throws Exception
	{
		return ForeignHostsStandIn.trusting(mKeys);
	}

	public void stop()
	{
		mServer.stop(0);
	}

	private void handle(HttpExchange ex) throws IOException
	{
		String[] parts = ex.getRequestURI().getPath().split("/");
		File dir = parts.length == 4 ? new File(mReleases, parts[2]) : null;
		byte[] body = null;
		String type = null;
		if (dir != null && parts[3].equals("json") && new File(dir, "build.json").isFile())
		{
			JsonObject build = JsonParser.parseString(
					new String(Files.readAllBytes(new File(dir, "build.json").toPath()), StandardCharsets.UTF_8))
					.getAsJsonObject();
			build.addProperty("installPackageHashMD5", md5(new File(dir, "app")));
			body = build.toString().getBytes(StandardCharsets.UTF_8);
			type = "application/json";
		}
		else if (dir != null && parts[3].equals("app") && new File(dir, "app").isFile())
		{
			body = Files.readAllBytes(new File(dir, "app").toPath());
			type = "application/vnd.android.package-archive";
		}
		if (body == null)
		{
			ex.sendResponseHeaders(404, -1);
			ex.close();
			return;
		}
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(200, body.length);
		try (OutputStream out = ex.getResponseBody())
		{
			out.write(body);
		}
	}

	private static String md5(File f) throws IOException
	{
		try
		{
			byte[] d = MessageDigest.getInstance("MD5").digest(Files.readAllBytes(f.toPath()));
			return String.format("%032x", new BigInteger(1, d));
		}
		catch (java.security.NoSuchAlgorithmException e)
		{
			throw new IOException(e);
		}
	}
}
