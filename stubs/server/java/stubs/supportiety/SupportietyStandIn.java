/*
 * Stand-in for the Supportiety crash-report ticket server (https://api.example:8080/supportiety/v1/,
 * which can't be had), for the REST calls of de.brilaro.supportiety.client: session authenticate and
 * destroy, ticket create and within a time span, attachment upload, list and download, the queries
 * (apps, search, versions, rebuildIndex) and the attributes (merge, list). It keeps the tickets and
 * files it receives in memory and answers from them. Any non-empty API key opens a session. Start it
 * with start(port) for plain HTTP (the client's localhost test server), or with startSecure(8080) or main
 * for the app's server: TLS with a key made at start for api.example, which trust() lets HTTPS connections
 * accept; the app's api.example is pointed at this machine with -Djdk.net.hosts.file (a file with the line
 * "127.0.0.1 api.example").
 */
package stubs.supportiety;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import stubs.androidcore.ForeignHostsStandIn;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

import javax.net.ssl.SSLContext;

public class SupportietyStandIn
{
	public static final String BASE = "/supportiety/v1/";

	public static class StoredFile
	{
		public final String name;
		public final byte[] data;
		public final long lastMod = System.currentTimeMillis();

		StoredFile(String name, byte[] data)
		{
			this.name = name;
			this.data = data;
		}
	}

	public static class StoredTicket
	{
		public long id;
		public long createdAt;
		public String varKey;
		public String appId;
		public int versionCode;
		public final Map<String, String> params = new ConcurrentHashMap<String, String>();
		public final List<StoredFile> files = new CopyOnWriteArrayList<StoredFile>();
	}

	private final Set<String> sessions = ConcurrentHashMap.newKeySet();
	private final Map<Long, StoredTicket> tickets = new ConcurrentHashMap<Long, StoredTicket>();
	private final AtomicLong ids = new AtomicLong();
	private HttpServer server;
	private KeyStore keys;

	public static void main(String[] args) throws Exception
	{
		new SupportietyStandIn().startSecure(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
	}

	/** Listens on all local addresses at port (0: a free one) and returns the port. */
	public synchronized int start(int port) throws IOException
	{
		return listen(HttpServer.create(new InetSocketAddress(port), 0));
	}

	/** As start, speaking TLS. */
	public synchronized int startSecure(int port) throws Exception
	{
		keys = ForeignHostsStandIn.makeKey("dns:api.example");
		HttpsServer https = HttpsServer.create(new InetSocketAddress(port), 0);
		https.setHttpsConfigurator(new HttpsConfigurator(ForeignHostsStandIn.serving(keys)));
		return listen(https);
	}

	/** A client context that trusts the key of startSecure. */
	public SSLContext trust() throws Exception
	{
		return ForeignHostsStandIn.trusting(keys);
	}

	private int listen(HttpServer s)
	{
		server = s;
		server.createContext(BASE, this::serve);
		server.start();
		return server.getAddress().getPort();
	}

	public synchronized void stop()
	{
		if (server != null) server.stop(0);
		server = null;
	}

	public List<StoredTicket> getTickets()
	{
		List<StoredTicket> res = new ArrayList<StoredTicket>(tickets.values());
		res.sort((a, b) -> Long.compare(a.id, b.id));
		return res;
	}

	public int getOpenSessions()
	{
		return sessions.size();
	}

	private void serve(HttpExchange ex) throws IOException
	{
		byte[] body;
		String type = "application/json";
		try
		{
			String[] path = ex.getRequestURI().getRawPath().substring(BASE.length()).split("/");
			Map<String, String> query = parseForm(ex.getRequestURI().getRawQuery());
			byte[] request = ex.getRequestBody().readAllBytes();
			Object result = handle(ex.getRequestMethod(), path, query, request, ex.getRequestHeaders().getFirst("Content-Type"));
			if (result == null)
			{
				send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
				return;
			}
			if (result instanceof byte[])
			{
				body = (byte[]) result;
				type = "application/octet-stream";
			}
			else
			{
				body = result.toString().getBytes(StandardCharsets.UTF_8);
			}
		}
		catch (RuntimeException e)
		{
			JsonObject err = new JsonObject();
			err.addProperty("errorCode", e instanceof ApiError ? ((ApiError) e).code : -1);
			err.addProperty("errorDescription", e.getMessage());
			body = err.toString().getBytes(StandardCharsets.UTF_8);
		}
		send(ex, 200, type, body);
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

	private Object handle(String method, String[] path, Map<String, String> q, byte[] body, String contentType)
	{
		String call = path[0] + "/" + (path.length > 1 ? path[1] : "");
		if (call.equals("session/authenticate"))
		{
			String key = q.get("key");
			if (key == null || key.isEmpty()) throw new ApiError(2, "invalid api key");
			String sid = UUID.randomUUID().toString();
			sessions.add(sid);
			return ok().put("sessionId", sid).json;
		}
		if (call.equals("session/destroy") && method.equals("DELETE"))
		{
			if (path.length < 3 || !sessions.remove(decode(path[2]))) throw new ApiError(1, "unknown session");
			return ok().json;
		}
		if (!sessions.contains(String.valueOf(q.get("sid")))) throw new ApiError(1, "unknown session");
		switch (call)
		{
			case "ticket/create":
				return toJSON(create(parseForm(new String(body, StandardCharsets.UTF_8)))).put("errorCode", 0).json;
			case "ticket/within":
			{
				long from = Long.parseLong(q.get("from")), to = Long.parseLong(q.get("to"));
				JsonArray values = new JsonArray();
				for (StoredTicket t : getTickets())
				{
					if (t.createdAt >= from && t.createdAt <= to) values.add(toJSON(t).json);
				}
				return ok().put("values", values).json;
			}
			case "attachment/upload":
			{
				StoredTicket t = ticket(path);
				StoredFile f = new StoredFile(decode(path[3]), firstPart(body, contentType));
				t.files.removeIf(old -> old.name.equals(f.name));
				t.files.add(f);
				return ok().put("content", toJSON(f)).json;
			}
			case "attachment/list":
			{
				JsonArray content = new JsonArray();
				for (StoredFile f : ticket(path).files) content.add(toJSON(f));
				return ok().put("content", content).json;
			}
			case "attachment/download":
			{
				String name = decode(path[3]);
				for (StoredFile f : ticket(path).files)
				{
					if (f.name.equals(name)) return f.data;
				}
				return null;
			}
			case "query/apps":
			{
				Set<String> apps = new TreeSet<String>();
				for (StoredTicket t : tickets.values()) apps.add(t.appId);
				return ok().put("values", new Gson().toJsonTree(apps)).json;
			}
			case "query/versions":
			{
				String app = decode(path[2]);
				Set<Integer> versions = new TreeSet<Integer>();
				for (StoredTicket t : tickets.values())
				{
					if (t.appId.equals(app)) versions.add(t.versionCode);
				}
				return ok().put("values", new Gson().toJsonTree(versions)).json;
			}
			case "query/rebuildIndex":
				return ok().json;
			case "query/search":
				return ok().put("values", search(new Gson().fromJson(q.get("query"), JsonObject.class))).json;
			case "attributes/merge":
			{
				StoredTicket t = ticket(path);
				Map<String, String> values = new LinkedHashMap<String, String>(q);
				values.remove("sid");
				t.params.putAll(values);
				return ok().put("values", new Gson().toJsonTree(t.params)).json;
			}
			case "attributes/list":
			{
				JsonArray content = new JsonArray();
				for (String id : q.get("ids").split(","))
				{
					StoredTicket t = tickets.get(Long.parseLong(id.trim()));
					if (t == null) throw new ApiError(3, "unknown ticket " + id);
					content.add(new Gson().toJsonTree(t.params));
				}
				return ok().put("content", content).json;
			}
			default:
				return null;
		}
	}

	private StoredTicket create(Map<String, String> form)
	{
		StoredTicket t = new StoredTicket();
		t.id = ids.incrementAndGet();
		t.createdAt = System.currentTimeMillis();
		t.appId = form.remove("app_id");
		t.versionCode = Integer.parseInt(form.remove("app_version"));
		String prefix = form.remove("prefix");
		if (t.appId == null) throw new ApiError(4, "app_id missing");
		t.varKey = (prefix == null ? "" : prefix + "-") + Long.toString(1000 + t.id * 7919, 36).toUpperCase();
		t.params.putAll(form);
		tickets.put(t.id, t);
		return t;
	}

	/** Terms {field: {name, value}} must all equal the ticket's attribute of that name; pages count from 0. */
	private JsonObject search(JsonObject query)
	{
		int pageNo = query.get("pageNo").getAsInt(), pageSize = query.get("pageSize").getAsInt();
		JsonObject terms = query.getAsJsonObject("terms");
		List<StoredTicket> hits = new ArrayList<StoredTicket>();
		for (StoredTicket t : getTickets())
		{
			boolean match = true;
			for (String field : terms.keySet())
			{
				JsonObject term = terms.getAsJsonObject(field);
				match &= term.get("value").getAsString().equals(t.params.get(term.get("name").getAsString()));
			}
			if (match) hits.add(t);
		}
		JsonArray results = new JsonArray();
		for (int i = pageNo * pageSize; i < Math.min(hits.size(), (pageNo + 1) * pageSize); i++)
		{
			results.add(toJSON(hits.get(i)).json);
		}
		return new Json().put("pageNumber", pageNo).put("pageSize", pageSize).put("count", hits.size()).put("results", results).json;
	}

	private StoredTicket ticket(String[] path)
	{
		StoredTicket t = path.length > 2 ? tickets.get(Long.parseLong(path[2])) : null;
		if (t == null) throw new ApiError(3, "unknown ticket");
		return t;
	}

	/** The content of the first part of a multipart/form-data body. */
	static byte[] firstPart(byte[] body, String contentType)
	{
		String boundary = "--" + contentType.substring(contentType.indexOf("boundary=") + 9).trim();
		String latin = new String(body, StandardCharsets.ISO_8859_1);
		int start = latin.indexOf("\r\n\r\n", latin.indexOf(boundary)) + 4;
		int end = latin.indexOf("\r\n" + boundary, start);
		return Arrays.copyOfRange(body, start, end);
	}

	private static Json toJSON(StoredTicket t)
	{
		return new Json().put("id", t.id).put("createdAt", t.createdAt).put("varKey", t.varKey).put("appId", t.appId)
				.put("versionCode", t.versionCode).put("params", new Gson().toJsonTree(t.params));
	}

	private static JsonObject toJSON(StoredFile f)
	{
		return new Json().put("name", f.name).put("path", f.name).put("size", f.data.length).put("lastMod", f.lastMod)
				.put("folder", false).json;
	}

	private static Map<String, String> parseForm(String form)
	{
		Map<String, String> res = new LinkedHashMap<String, String>();
		if (form == null) return res;
		for (String pair : form.split("&"))
		{
			if (pair.isEmpty()) continue;
			int eq = pair.indexOf('=');
			res.put(decode(eq < 0 ? pair : pair.substring(0, eq)), eq < 0 ? "" : decode(pair.substring(eq + 1)));
		}
		return res;
	}

	private static String decode(String s)
	{
		return URLDecoder.decode(s, StandardCharsets.UTF_8);
	}

	private static Json ok()
	{
		return new Json().put("errorCode", 0);
	}

	private static class Json
	{
		final JsonObject json = new JsonObject();

		Json put(String key, Object value)
		{
			json.add(key, new Gson().toJsonTree(value));
			return this;
		}
	}

	private static class ApiError extends RuntimeException
	{
		final int code;

		ApiError(int code, String message)
		{
			super(message);
			this.code = code;
		}
	}
}
