/*
 * Part of the stand-in for the plant web service (ws2.service.example and its picture and package
 * hosts, which can't be had): a minimal HTTP/1.1 server on a plain ServerSocket, one request per
 * connection. It is used instead of com.sun.net.httpserver because that one rewrites header names
 * ("Set-Cookie" becomes "Set-cookie"), and the app's client matches "Set-Cookie" exactly, as the
 * real service sends it.
 */
package stubs.plantservice;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class HttpStandIn
{
	public interface Handler
	{
		Response handle(Request request) throws Exception;
	}

	public static class Request
	{
		public String method;
		/** Path and query as sent, e.g. "/Service.svc?wsdl". */
		public String target;
		/** Header names in lower case. */
		public final Map<String, String> headers = new LinkedHashMap<String, String>();
		public byte[] body;

		public String path()
		{
			int q = target.indexOf('?');
			return q < 0 ? target : target.substring(0, q);
		}

		/** A query parameter, matched without regard to case, URL-decoded; or null. */
		public String query(String name)
		{
			int q = target.indexOf('?');
			if (q < 0) return null;
			for (String pair : target.substring(q + 1).split("&"))
			{
				int eq = pair.indexOf('=');
				String key = eq < 0 ? pair : pair.substring(0, eq);
				if (key.equalsIgnoreCase(name))
				{
					return eq < 0 ? "" : java.net.URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
				}
			}
			return null;
		}
	}

	public static class Response
	{
		public int status;
		/** Header names are sent exactly as given. */
		public final Map<String, String> headers = new LinkedHashMap<String, String>();
		public byte[] body = new byte[0];

		public Response(int status, String contentType, byte[] body)
		{
			this.status = status;
			if (contentType != null) headers.put("Content-Type", contentType);
			this.body = body;
		}
	}

	private final Handler handler;
	private ServerSocket server;
	private ExecutorService workers;

	public HttpStandIn(Handler handler)
	{
		this.handler = handler;
	}

	/** Listens on 127.0.0.1 at port (0: a free one) and returns the port. */
	public synchronized int start(int port) throws IOException
	{
		ServerSocket socket = new ServerSocket();
		socket.setReuseAddress(true);
		socket.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
		server = socket;
		workers = Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "http-stand-in");
			t.setDaemon(true);
			return t;
		});
		final ExecutorService pool = workers;
		Thread acceptor = new Thread(() -> {
			while (!socket.isClosed())
			{
				try
				{
					Socket client = socket.accept();
					pool.execute(() -> serve(client));
				}
				catch (Exception e)
				{
					// closed by stop()
				}
			}
		}, "http-stand-in-accept");
		acceptor.setDaemon(true);
		acceptor.start();
		return socket.getLocalPort();
	}

	public synchronized void stop()
	{
		try
		{
			if (server != null) server.close();
		}
		catch (IOException e)
		{
			// already closed
		}
		if (workers != null) workers.shutdownNow();
		server = null;
	}

	private void serve(Socket client)
	{
		try (Socket s = client)
		{
			InputStream in = new BufferedInputStream(s.getInputStream());
			Request request = new Request();
			String[] line = readLine(in).split(" ");
			if (line.length < 2) return;
			request.method = line[0];
			request.target = line[1];
			String header;
			while ((header = readLine(in)).length() > 0)
			{
				int colon = header.indexOf(':');
				if (colon > 0)
				{
					request.headers.put(header.substring(0, colon).trim().toLowerCase(Locale.ROOT), header.substring(colon + 1).trim());
				}
			}
			String length = request.headers.get("content-length");
			request.body = in.readNBytes(length == null ? 0 : Integer.parseInt(length));
			Response response;
			try
			{
				response = handler.handle(request);
			}
			catch (Exception e)
			{
				response = new Response(500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
			}
			StringBuilder head = new StringBuilder("HTTP/1.1 ").append(response.status).append(' ')
					.append(response.status < 300 ? "OK" : response.status == 404 ? "Not Found" : "Error").append("\r\n");
			for (Map.Entry<String, String> h : response.headers.entrySet())
			{
				head.append(h.getKey()).append(": ").append(h.getValue()).append("\r\n");
			}
			head.append("Content-Length: ").append(response.body.length).append("\r\nConnection: close\r\n\r\n");
			OutputStream out = s.getOutputStream();
			out.write(head.toString().getBytes(StandardCharsets.ISO_8859_1));
			if (!"HEAD".equals(request.method))
			{
				out.write(response.body);
			}
			out.flush();
		}
		catch (IOException e)
		{
			// the client went away
		}
	}

	private static String readLine(InputStream in) throws IOException
	{
		ByteArrayOutputStream line = new ByteArrayOutputStream();
		int c;
		while ((c = in.read()) != -1 && c != '\n')
		{
			if (c != '\r') line.write(c);
		}
		return line.toString(StandardCharsets.ISO_8859_1);
	}
}
