/*
 * Runs HTTPClient against an embedded JDK HTTP server that echoes each request as method,
 * User-Agent, Content-Type and body joined by '|', so each test compares one string with what the
 * client must have sent. A fresh server on a free loopback port is started before each test and
 * stopped after it, and the client is closed at the same time. Every client call gets the TEXT
 * function to turn the response stream into its result.
 */
package de.brilaro.core.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import de.brilaro.core.lang.Function;
import de.brilaro.core.lang.ProgressByteStream;
import de.brilaro.core.lang.ProgressByteStream.ProgressBytes;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class HTTPClientTest
{
	private HttpServer	server;
	private URL			url;
	private HTTPClient	client	= new HTTPClient();

	/**
	 * Reads the whole response as UTF-8 text. apply cannot throw a checked exception, so
	 * IOException is rethrown unchecked.
	 */
	private static final Function<InputStream, String>	TEXT	= new Function<InputStream, String>()
	{
		@Override
		public String apply(InputStream in)
		{
			try
			{
				return new String(in.readAllBytes(), StandardCharsets.UTF_8);
			}
			catch (IOException e)
			{
				throw new UncheckedIOException(e);
			}
		}
	};

	/** Answers with the method, the user agent, the content type and the request body. */
	@Before
	public void startServer() throws Exception
	{
		// Port 0 lets the system pick a free port, which is read back when the URL is built.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/echo", (HttpExchange ex) -> {
			byte[] body = ex.getRequestBody().readAllBytes();
			// getFirst gives null for an absent header, which appears as the text null in the
			// answer, as the GET and DELETE expectations show.
			String answer = ex.getRequestMethod() + "|" + ex.getRequestHeaders().getFirst("User-Agent") + "|"
					+ ex.getRequestHeaders().getFirst("Content-Type") + "|" + new String(body, StandardCharsets.UTF_8);
			byte[] out = answer.getBytes(StandardCharsets.UTF_8);
			// The length is known up front, and closing the body stream after writing ends the
			// exchange.
			ex.sendResponseHeaders(200, out.length);
			try (OutputStream os = ex.getResponseBody())
			{
				os.write(out);
			}
		});
		server.start();
		url = new URL("http://127.0.0.1:" + server.getAddress().getPort() + "/echo");
	}

	@After
	public void stopServer()
	{
		client.close();
		server.stop(0);
	}

	@Test
	public void getAndDelete() throws Exception
	{
		assertEquals("GET|wdy-httpclient|null|", client.get(url, TEXT));
		assertEquals("DELETE|wdy-httpclient|null|", client.delete(url, TEXT));
	}

	@Test
	public void postFormSendsEncodedFieldsWithUserAgent() throws Exception
	{
		// LinkedHashMap keeps the field order, so the expected body is fixed: the space becomes
		// '+', '&' becomes %26, and every pair, the last one too, ends with '&'.
		Map<String, String> form = new LinkedHashMap<String, String>();
		form.put("name", "Rosa canina");
		form.put("q", "a&b");
		assertEquals("POST|wdy-httpclient|application/x-www-form-urlencoded|name=Rosa+canina&q=a%26b&",
				client.postForm(url, form, TEXT));
	}

	@Test
	public void postMultipartReportsProgress() throws Exception
	{
		byte[] file = new byte[20000];
		java.util.Arrays.fill(file, (byte) 'x');
		HTTPClient.MultiPartEntity entity = new HTTPClient.MultiPartEntity();
		entity.add(new HTTPClient.PartText("title", "Fern"));
		entity.add(new HTTPClient.PartStream("photo", new ByteArrayInputStream(file), "fern.jpg", "image/jpeg",
				file.length));
		final List<ProgressBytes> progress = new ArrayList<ProgressBytes>();
		ProgressByteStream callback = new ProgressByteStream(false, new Function<ProgressBytes, Void>()
		{
			@Override
			public Void apply(ProgressBytes p)
			{
				progress.add(p);
				return null;
			}
		});

		String answer = client.postMultipart(url, entity, callback, TEXT);

		// The limit of 4 keeps the multipart body in one piece even if it contained '|'.
		String[] parts = answer.split("\\|", 4);
		assertEquals("POST", parts[0]);
		assertEquals("multipart/form-data; boundary=" + entity.getBoundary(), parts[2]);
		assertTrue(parts[3].contains("Content-Disposition: form-data; name=\"title\"\r\nContent-Type: text/plain\r\n\r\nFern\r\n"));
		assertTrue(parts[3].contains("filename=\"fern.jpg\";\r\nContent-Type: image/jpeg\r\n\r\n" + new String(file, "US-ASCII") + "\r\n"));
		assertTrue(parts[3].endsWith("--" + entity.getBoundary() + "--\r\n"));
		// The last report must show every byte as sent, and more than one report must have come in
		// for the 20000 byte file.
		ProgressBytes last = progress.get(progress.size() - 1);
		assertEquals(last.getTotal(), last.getTransferred());
		assertTrue(progress.size() > 1);
	}
}
