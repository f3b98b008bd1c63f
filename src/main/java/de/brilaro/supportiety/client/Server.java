/*
 * Holds the base URL that endpoint paths are appended to, built only through two factories with
 * fixed addresses; a MalformedURLException from those constant strings is rethrown unchecked, so
 * callers need no checked handling.
 */
package de.brilaro.supportiety.client;

import java.net.MalformedURLException;
import java.net.URL;

public class Server {
	private final URL url;
	
	private Server(String url) throws MalformedURLException {
		this.url = new URL(url);
	}
	
	public static Server getLocalHostTest() {
		try {
			return new Server("http://localhost:8080/supportiety/v1/");
		} catch (MalformedURLException e) {
			throw new RuntimeException(e);
		}
	}
	
	public static Server getWDYHost() {
		try {
			return new Server("https://api.example:8080/supportiety/v1/");
		} catch (MalformedURLException e) {
			throw new RuntimeException(e);
		}
	}
	
	public URL getUrl() {
		return url;
	}
}
