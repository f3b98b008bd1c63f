/*
 * Wraps a remote ticket service over HTTP: each method builds a URL from the Server base URL, an
 * endpoint path and a session id, sends it through the shared HTTPClient, and parses the JSON
 * reply in a callback. connect must run first to obtain the session id that later calls pass as
 * sid or in the path, and disconnect ends that session. Each JSON reply goes through
 * throwIfNeeded, which turns a nonzero errorCode into a SupportietyException. Other exceptions
 * caught in the request methods are wrapped with CODE_UNKOWN. Attachments are exposed as a virtual
 * file system backed by the package-private list, upload and download methods.
 */
package de.brilaro.supportiety.client;

import de.brilaro.core.json.JSONArray;
import de.brilaro.core.json.JSONHelper;
import de.brilaro.core.json.JSONObject;
import de.brilaro.core.lang.Function;
import de.brilaro.core.net.HTTPClient;
import de.brilaro.core.text.UtilText;
import de.brilaro.supportiety.client.model.Ticket;
import de.brilaro.supportiety.client.model.TicketFile;
import de.brilaro.vfs.VirtualFileSystem;

import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.slf4j.LoggerFactory;

/**
 * The supportiety restful api wrapper to manage tickets, using JSON as data transfer objects.
 */
public class Supportiety {
	
	/**
	 * While true, every request URL is logged at info level; connect logs only the endpoint path.
	 */
	private boolean debug = true;
	/**
	 * One client instance is reused by every request of this wrapper.
	 */
	private HTTPClient http = new HTTPClient();
	
	/**
	 * Returns the sessionId from the reply, which every other call takes as session. The key
	 * travels in the query string, and the debug line logs the URL without that query, so the key
	 * does not reach the log.
	 */
	public String connect(final Server server, final String apiKey) throws SupportietyException {
		try {
			final URL url = new URL(server.getUrl().toString() + "session/authenticate?key=" + apiKey);
			if (debug) {
				LoggerFactory.getLogger(getClass()).info(server.getUrl().toString() + "session/authenticate");
			}
			return http.get(url, new Function<InputStream, String>() {
				@Override
				public String apply(InputStream input) {
					JSONObject obj = JSONObject.read(input);
					throwIfNeeded(obj);
					return obj.getString("sessionId");
				}
			});
		} catch (SupportietyException e) {
			// SupportietyException must be unchecked, since throwIfNeeded raises it inside
			// callbacks and rebuildIndex declares nothing. It is rethrown as is so the server's
			// error code survives; any other exception gets CODE_UNKOWN with the original as
			// cause.
			throw e;
		} catch (Exception e) {
			throw new SupportietyException(SupportietyException.CODE_UNKOWN, e);
		}
	}
	
	/**
	 * The session id goes into the path rather than a sid parameter; the reply is read only to
	 * check its error code.
	 */
	public void disconnect(final Server server, final String session) throws SupportietyException {
		try {
			final URL url = new URL(server.getUrl().toString() + "session/destroy/" + session);
			if (debug) {
				LoggerFactory.getLogger(getClass()).info(url.toString());
			}
			http.delete(url, new Function<InputStream, Void>() {
				@Override
				public Void apply(InputStream value) {
					JSONObject obj = JSONObject.read(value);
					throwIfNeeded(obj);
					return null;
				}
			});
		} catch (SupportietyException e) {
			throw e;
		} catch (Exception e) {
			throw new SupportietyException(SupportietyException.CODE_UNKOWN, e);
		}
	}
	
	/**
	 * Posts the values as a form and returns the ticket parsed from the reply.
	 */
	public Ticket createTicket(final Server server, String session, final String appId, final int versionCode, final String ticketPrefix, Map<String, String> properties) throws SupportietyException {
		try {
			final URL url = new URL(server.getUrl().toString() + "ticket/create?sid=" + session);
			if (debug) {
				LoggerFactory.getLogger(getClass()).info(url.toString());
			}
			// Copying keeps the caller's map unchanged; the three fixed keys then overwrite any
			// same-named entries, e.g. versionCode 42 is sent as app_version "42". A null
			// properties map makes this copy throw NullPointerException, which surfaces wrapped
			// with CODE_UNKOWN.
			HashMap<String, String> values = new HashMap<String, String>(properties);
			values.put("app_id", appId);
			values.put("app_version", Integer.toString(versionCode));
			values.put("prefix", ticketPrefix);
			return http.postForm(url, values, new Function<InputStream, Ticket>() {
				@Override
				public Ticket apply(InputStream input) {
					JSONObject obj = JSONObject.read(input);
					throwIfNeeded(obj);
					return parseTicket(obj);
				}
			});
		} catch (SupportietyException e) {
			throw e;
		} catch (Exception e) {
			throw new SupportietyException(SupportietyException.CODE_UNKOWN, e);
		}
	}
	
	
	public List<String> getApplications(final Server server, String session) throws SupportietyException {
		try {
			final URL url = new URL(server.getUrl().toString() + "query/apps?sid=" + session);
			if (debug) {
				LoggerFactory.getLogger(getClass()).info(url.toString());
			}
			return http.get(url, new Function<InputStream, List<String>>() {
				@Override
				public List<String> apply(InputStream value) {
					JSONObject obj = JSONObject.read(value);
					throwIfNeeded(obj);
					// The reply carries the application ids as a JSON array of strings under
					// values.
					JSONArray array = obj.getJSONArray("values");
					ArrayList<String> res = new ArrayList<String>(array.length());
					for (int i = 0; i < array.length(); i++) {
						res.add(array.getString(i));
					}
					return res;
				}
			});
		} catch (SupportietyException e) {
			throw e;
		} catch (Exception e) {
			throw new SupportietyException(SupportietyException.CODE_UNKOWN, e);
		}
	}
	
	public Query.QueryResultSet<Ticket> queryTickets(final Server server, String session, Query query) throws SupportietyException {
		try {
			// The query is serialized to JSON and URL-encoded in UTF-8 so its braces, quotes and
			// spaces travel as one query parameter.
			String enc = URLEncoder.encode(query.toJSON().toString(), "UTF-8");
			final URL url = new URL(server.getUrl().toString() + "query/search?sid=" + session + "&query=" + enc);
			if (debug) {
				LoggerFactory.getLogger(getClass()).info(url.toString());
			}
			return http.get(url, new Function<InputStream, Query.QueryResultSet<Ticket>>() {
				@Override
				public Query.QueryResultSet<Ticket> apply(InputStream value) {
					JSONObject obj = JSONObject.read(value);
					throwIfNeeded(obj);
					JSONObject values = obj.getJSONObject("values");
					// The page number is passed through as the server reports it, not recomputed.
					int pageNumber = values.getInt("pageNumber");
					int pageSize = values.getInt("pageSize");
					int count = values.getInt("count");
					JSONArray results = values.getJSONArray("results");
					List<Ticket> tmp = new ArrayList<Ticket>(count);
					for (int i = 0; i < results.length(); i++) {
						tmp.add(parseTicket(results.getJSONObject(i)));
					}
					// The page count is the ceiling of count / pageSize in integer math: count 45
					// with pageSize 20 gives (45 + 19) / 20 = 3, and count 0 gives 0 pages. A
					// pageSize of 0 makes this division throw ArithmeticException.
					Query.QueryResultSet<Ticket> tickets = new Query.QueryResultSet<Ticket>(pageNumber, (count + pageSize - 1) / pageSize, tmp);
					return tickets;
				}
			});
		} catch (SupportietyException e) {
			throw e;
		} catch (Exception e) {
			throw new SupportietyException(SupportietyException.CODE_UNKOWN, e);
		}
	}
	
	@Deprecated
	public void rebuildIndex(final Server server, String session) {
		try {
			final URL url = new URL(server.getUrl().toString() + "query/rebuildIndex?sid=" + session);
			if (debug) {
				LoggerFactory.getLogger(getClass()).info(url.toString());
			}
			http.get(url, new Function<InputStream, Void>() {
				@Override
				public Void apply(InputStream value) {
					JSONObject obj = JSONObject.read(value);
					throwIfNeeded(obj);
					return null;
				}
			});
		} catch (SupportietyException e) {
			throw e;
		} catch (Exception e) {
			throw new SupportietyException(SupportietyException.CODE_UNKOWN, e);
		}
	}
	
	public List<Integer> getVersions(final Server server, String session, String appId) throws SupportietyException {
		try {
			// appId becomes a path segment, so it is encoded to keep characters such as '/' or '?'
			// from splitting the path; URLEncoder turns a space into '+'.
			String s = URLEncoder.encode(appId, "UTF-8");
			final URL url = new URL(server.getUrl().toString() + "query/versions/" + s + "?sid=" + session);
			if (debug) {
				LoggerFactory.getLogger(getClass()).info(url.toString());
			}
			return http.get(url, new Function<InputStream, List<Integer>>() {
				@Override
				public List<Integer> apply(InputStream value) {
					JSONObject obj = JSONObject.read(value);
					throwIfNeeded(obj);
					JSONArray array = obj.getJSONArray("values");
					ArrayList<Integer> res = new ArrayList<Integer>(array.length());
					for (int i = 0; i < array.length(); i++) {
						res.add(array.getInt(i));
					}
					return res;
				}
			});
		} catch (SupportietyException e) {
			throw e;
		} catch (Exception e) {
			throw new SupportietyException(SupportietyException.CODE_UNKOWN, e);
		}
	}
	
	/**
	 * Required fields are read with getters; params is optional, and a missing object reaches
	 * parseMap as null, giving an empty map.
	 */
	private Ticket parseTicket(JSONObject obj) {
		Ticket t = new Ticket();
		t.setCreatedAt(obj.getLong("createdAt"));
		t.setVarKey(obj.getString("varKey"));
		t.setId(obj.getLong("id"));
		t.setVersionCode(obj.getInt("versionCode"));
		t.setAppId(obj.getString("appId"));
		t.setParams(parseMap(obj.optJSONObject("params")));
		return t;
	}
	
	/**
	 * Converts a JSON object into string pairs by calling toString on each value, e.g.
	 * {"n":5,"ok":true} becomes n -> "5" and ok -> "true". A null object yields an empty TreeMap;
	 * otherwise a HashMap is returned, empty when getNames gives null.
	 */
	private Map<String, String> parseMap(JSONObject obj) {
		Map<String, String> res;
		if (obj == null) {
			res = new TreeMap<String, String>();
		} else {
			String[] names = JSONObject.getNames(obj);
			res = new HashMap<String, String>();
			if (names != null) {
				for (String key : names) {
					res.put(key, obj.get(key).toString());
				}
			}
		}
		return res;
	}
	
	/**
	 * Opens the stream with URL.openStream instead of the shared HTTP client, so no JSON error
	 * check happens. The caller reads the raw bytes and must close the stream.
	 */
	InputStream downloadAttachment(Server server, String session, long ticketId, String fullQualifiedFilename) {
		try {
			String s = URLEncoder.encode(fullQualifiedFilename, "UTF-8");
			final URL url = new URL(server.getUrl().toString() + "attachment/download/" + ticketId + "/" + s + "?sid=" + session);
			if (debug) {
				LoggerFactory.getLogger(getClass()).info(url.toString());
			}
			return url.openStream();
		} catch (SupportietyException e) {
			throw e;
		} catch (Exception e) {
			throw new SupportietyException(SupportietyException.CODE_UNKOWN, e);
		}
	}
	
	/**
	 * No request is made here; the returned file system holds this client, the server, the session
	 * and the ticket id, rooted at "attachments".
	 */
	public VirtualFileSystem getAttachments(Server server, String session, long ticketId) {
		return new VFSAttachments(this, server, session, ticketId, "attachments");
	}
	
	List<TicketFile> getTicketFiles(final Server server, String session, long ticketId) {
		try {
			final URL url = new URL(server.getUrl().toString() + "attachment/list/" + ticketId + "?sid=" + session);
			if (debug) {
				LoggerFactory.getLogger(getClass()).info(url.toString());
			}
			return http.get(url, new Function<InputStream, List<TicketFile>>() {
				@Override
				public List<TicketFile> apply(InputStream input) {
					JSONObject obj = JSONObject.read(input);
					throwIfNeeded(obj);
					JSONArray array;
					ArrayList<TicketFile> res;
					// A reply without a content key means no files and yields an empty list rather
					// than an error.
					if (!obj.has("content")) {
						res = new ArrayList<TicketFile>(0);
					} else {
						array = obj.getJSONArray("content");
						res = new ArrayList<TicketFile>();
						for (int i = 0; i < array.length(); i++) {
							res.add(TicketFile.parse(array.getJSONObject(i)));
						}
					}
					return res;
				}
			});
		} catch (SupportietyException e) {
			throw e;
		} catch (Exception e) {
			throw new SupportietyException(SupportietyException.CODE_UNKOWN, e);
		}
	}
	
	TicketFile attachFile(final Server server, String session, long ticketId, String fullQualifiedFilename, InputStream data) {
		try {
			String s = URLEncoder.encode(fullQualifiedFilename, "UTF-8");
			final URL url = new URL(server.getUrl().toString() + "attachment/upload/" + ticketId + "/" + s + "?sid=" + session);
			if (debug) {
				LoggerFactory.getLogger(getClass()).info(url.toString());
			}
			HTTPClient.MultiPartEntity entity = new HTTPClient.MultiPartEntity();
			// The data is sent as a single multipart part named "file"; the reply's content object
			// describes the stored file.
			entity.add(new HTTPClient.PartStream("file", data));
			return http.postMultipart(url, entity, null, new Function<InputStream, TicketFile>() {
				@Override
				public TicketFile apply(InputStream value) {
					JSONObject obj = JSONObject.read(value);
					throwIfNeeded(obj);
					return TicketFile.parse(obj.getJSONObject("content"));
				}
			});
		} catch (SupportietyException e) {
			throw e;
		} catch (Exception e) {
			throw new SupportietyException(SupportietyException.CODE_UNKOWN, e);
		}
	}
	
	public Map<String, String> mergeAttributes(final Server server, String session, long ticketId, Map<String, String> values) {
		try {
			// The attribute pairs are form-encoded and appended after sid, so the merge is sent as
			// a GET with everything in the query string.
			String encodedParams = HTTPClient.urlEncode(values);
			final URL url = new URL(server.getUrl().toString() + "attributes/merge/" + ticketId + "?sid=" + session + "&" + encodedParams);
			if (debug) {
				LoggerFactory.getLogger(getClass()).info(url.toString());
			}
			return http.get(url, new Function<InputStream, Map<String, String>>() {
				@Override
				public Map<String, String> apply(InputStream input) {
					JSONObject obj = JSONObject.read(input);
					throwIfNeeded(obj);
					// This values is the reply's merged attribute object and shadows the parameter
					// of the same name.
					JSONObject values = obj.getJSONObject("values");
					return parseMap(values);
				}
			});
		} catch (SupportietyException e) {
			throw e;
		} catch (Exception e) {
			throw new SupportietyException(SupportietyException.CODE_UNKOWN, e);
		}
	}
	
	/**
	 * Boxes each id into a list and delegates, so both overloads send the same request; an empty
	 * array gives an empty ids parameter.
	 */
	public List<Map<String, String>> getAttributes(Server server, String session, long... ticketIds) {
		ArrayList<Long> r = new ArrayList<Long>(ticketIds.length);
		for (long l : ticketIds) {
			r.add(l);
		}
		return getAttributes(server, session, r);
	}
	
	public List<Map<String, String>> getAttributes(final Server server, String session, List<Long> ticketIds) {
		try {
			// The ids are joined with ',' into one ids parameter.
			String ids = UtilText.join(ticketIds, ',');
			final URL url = new URL(server.getUrl().toString() + "attributes/list/?sid=" + session + "&ids=" + ids);
			if (debug) {
				LoggerFactory.getLogger(getClass()).info(url.toString());
			}
			return http.get(url, new Function<InputStream, List<Map<String, String>>>() {
				@Override
				public List<Map<String, String>> apply(InputStream input) {
					JSONObject obj = JSONObject.read(input);
					throwIfNeeded(obj);
					ArrayList<Map<String, String>> res = new ArrayList<Map<String, String>>();
					// Each element of content becomes one string map, in the order the server
					// lists them.
					JSONArray values = obj.getJSONArray("content");
					for (int i = 0; i < values.length(); i++) {
						res.add(parseMap(values.getJSONObject(i)));
					}
					return res;
				}
			});
		} catch (SupportietyException e) {
			throw e;
		} catch (Exception e) {
			throw new SupportietyException(SupportietyException.CODE_UNKOWN, e);
		}
	}
	
	public List<Ticket> getTickets(final Server server, String session, Date fromTime, Date toTime) {
		try {
			// A reversed range is rejected while equal times pass. The IllegalArgumentException is
			// caught below and surfaces as SupportietyException with CODE_UNKOWN, as does a
			// NullPointerException from a null date.
			if (fromTime.after(toTime)) {
				throw new IllegalArgumentException();
			}
			// Both bounds are sent as epoch milliseconds from Date.getTime.
			final URL url = new URL(server.getUrl().toString()
					+ "ticket/within/?sid=" + session
					+ "&from=" + fromTime.getTime() + "&to=" + toTime.getTime());
			if (debug) {
				LoggerFactory.getLogger(getClass()).info(url.toString());
			}
			return http.get(url, new Function<InputStream, List<Ticket>>() {
				@Override
				public List<Ticket> apply(InputStream input) {
					JSONObject obj = JSONObject.read(input);
					throwIfNeeded(obj);
					JSONArray array;
					ArrayList<Ticket> res;
					// A reply without values means no tickets in the range and yields an empty
					// list.
					if (!obj.has("values")) {
						res = new ArrayList<Ticket>(0);
					} else {
						array = obj.getJSONArray("values");
						res = new ArrayList<Ticket>();
						for (int i = 0; i < array.length(); i++) {
							res.add(parseTicket(array.getJSONObject(i)));
						}
					}
					return res;
				}
			});
		} catch (SupportietyException e) {
			throw e;
		} catch (Exception e) {
			throw new SupportietyException(SupportietyException.CODE_UNKOWN, e);
		}
	}
	
	/**
	 * An errorCode of 0 means success; any other code throws with that code and the description,
	 * which defaults to "" when absent. For example, errorCode 3 without a description gives
	 * "failed with errorCode 3: ".
	 */
	private void throwIfNeeded(JSONObject obj) {
		int errorCode = obj.getInt("errorCode");
		if (errorCode != 0) {
			String desc = JSONHelper.getString(obj, "errorDescription", "");
			throw new SupportietyException(errorCode, "failed with errorCode " + errorCode + ": " + desc);
		}
	}
}
