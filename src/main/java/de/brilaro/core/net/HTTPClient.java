/*
 * Sends HTTP requests through HttpURLConnection and hands each response body to a caller-supplied
 * Function while the connection is still open, then disconnects. Form posts, multipart uploads and
 * string-bodied GET, POST and DELETE requests each set the user agent, timeouts and optional
 * proxy, write any body, and call themselves again when reading the response throws an
 * SSLException whose message ends with "Connection reset by peer". Some request and response
 * streams pass through prepareStream, which lazily creates one shared thread pool for timed stream
 * wrappers; close() shuts that pool down. The nested FormPart types describe multipart parts that
 * MultiPartEntity frames with boundary lines, and a static helper installs a trust store built
 * from given certificates as the default HTTPS socket factory.
 */
package de.brilaro.core.net;

import de.brilaro.core.app.Environment;
import de.brilaro.core.app.Environment.PlatformType;
import de.brilaro.core.concurrent.NamedThreadFactory;
import de.brilaro.core.io.ByteArrayOutputStream;
import de.brilaro.core.io.TimedInputStream;
import de.brilaro.core.io.TimedOutputStream;
import de.brilaro.core.lang.Function;
import de.brilaro.core.lang.NotYetImplementedException;
import de.brilaro.core.lang.ProgressByteStream;
import de.brilaro.core.lang.ProgressByteStream.ProgressBytes;
import de.brilaro.core.lang.ProgressCallback;
import de.brilaro.core.lang.RefLong;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.net.URLEncoder;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLException;
import javax.net.ssl.TrustManagerFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HTTPClient {
	/**
	 * Shared by all instances; logD sends every debug line here.
	 */
	private static Logger logger = LoggerFactory.getLogger(HTTPClient.class);
	private static final boolean DEBUG_PRINT_DEFAULT = false;
	private static final boolean DEBUG_PRINT_COMPRESSION_RATIO = false;
	/**
	 * NOTE: this enables sysouting the data. If you leave this true for production this will severe the system!!
	 */
	private static final boolean DEBUG_PRINT_POSTTEXT = false;
	/**
	 * Sent as the User-Agent header by every request method; the one-argument constructor replaces
	 * it.
	 */
	private String mUserAgent = "wdy-httpclient";
	/**
	 * Gates the debug logging of request properties, response headers and the gzip detection.
	 */
	private boolean mDebug = false;
	/**
	 * Null until the first prepareStream call; from then on all timed stream wrappers of this
	 * instance share it, and close() shuts it down.
	 */
	private ExecutorService timeoutExecutors;
	/**
	 * Connect timeout in milliseconds, passed to setConnectTimeout.
	 */
	private int mTimeoutConnectionMS = 30000;
	/**
	 * Read timeout in milliseconds; also the limit given to both the timed input and timed output
	 * wrappers.
	 */
	private int mTimeoutReadMS = 25000;
	/**
	 * Only commString reads this; when false it asks the server to close the connection after the
	 * response.
	 */
	private boolean mConnectionPooling = true;

	/**
	 * When true, getProxy routes requests through an HTTP proxy at mProxyIP and mProxyPort;
	 * otherwise they go direct.
	 */
	private boolean mProxy = false;
	private String mProxyIP = "192.168.178.45";
	private int mProxyPort = 8080;
	/**
	 * Only postMultipart reads this flag, and then asks for chunked streaming with the default
	 * chunk size (0).
	 */
	private boolean mChunkedRequest = false;
	/**
	 * Wraps the connection streams with an additional enforced timeout.
	 */
	private boolean mForcedTimeoutBehavior = true;
	/**
	 * Input is wrapped in a BufferedInputStream by default, output is left unbuffered.
	 */
	private boolean mBufferInputstreams = true;
	private boolean mBufferOutputstreams = false;

	/**
	 * The constant's name is passed as the method string to setRequestMethod in commString.
	 */
	private enum RequestMethod {
		GET, POST, DELETE
	}

	public HTTPClient() {
	}

	public HTTPClient(String userAgentName) {
		this();
		mUserAgent = userAgentName;
	}

	/**
	 * Shuts down the executor used for the forced stream timeouts, if it was created.
	 */
	public void close() {
		if (timeoutExecutors != null) {
			timeoutExecutors.shutdownNow();
		}
	}

	/**
	 * A new Proxy object is built on each call, so changes to the proxy fields apply to the next
	 * request.
	 */
	private Proxy getProxy() {
		if (mProxy) {
			return new Proxy(Proxy.Type.HTTP, new InetSocketAddress(mProxyIP, mProxyPort));
		} else {
			return Proxy.NO_PROXY;
		}
	}

	/**
	 * Buffering is applied before the timed wrapper, so each timed read is served from the buffer
	 * and may refill it from the socket. The pool is created even when the forced timeout is off.
	 */
	private InputStream prepareStream(InputStream in) {
		ensureTimeoutPool();
		if (mBufferInputstreams) {
			in = new BufferedInputStream(in);
		}
		if (mForcedTimeoutBehavior) {
			in = new TimedInputStream(timeoutExecutors, in, mTimeoutReadMS, false);
		}
		return in;
	}

	/**
	 * Same layering as the input variant, with the output buffer inside the timed wrapper.
	 */
	private OutputStream prepareStream(OutputStream out) {
		ensureTimeoutPool();
		if (mBufferOutputstreams) {
			out = new BufferedOutputStream(out);
		}
		if (mForcedTimeoutBehavior) {
			out = new TimedOutputStream(timeoutExecutors, out, mTimeoutReadMS, false);
		}
		return out;
	}

	/**
	 * Double-checked creation: the null test inside the synchronized block keeps two racing
	 * threads from building two pools.
	 */
	private void ensureTimeoutPool() {
		if (timeoutExecutors == null) {
			synchronized (this) {
				if (timeoutExecutors == null) {
					// Two core threads, no practical maximum and a 60 second idle limit; the
					// SynchronousQueue holds no tasks, so a task that finds no idle thread gets a
					// new thread instead of waiting.
					ThreadPoolExecutor exec = new ThreadPoolExecutor(2, Integer.MAX_VALUE, 60L, TimeUnit.SECONDS,
							new SynchronousQueue<Runnable>(), new NamedThreadFactory("HTTPClientTimeoutPool", Thread.NORM_PRIORITY, true));
					timeoutExecutors = exec;
				}
			}
		}
	}

	/**
	 * Posts the map as an url-encoded form and returns what resultCallback makes of the response
	 * stream. The stream is valid only inside the callback, because the connection is disconnected
	 * in the finally block; a null callback returns null and the response is not read.
	 */
	public <T> T postForm(URL url, Map<String, String> data, Function<InputStream, T> resultCallback)
			throws Exception {
		/*
		 * Ein URLConnection‐Objekt kann nur einmal benutzt werden. Wenn man es zum Lesen benutzt, darf man nur damit
		 * lesen. Erst dann darf man ein neues Objekt anlegen, um zu schreiben und zu lesen. Wenn Sie gleichzeitig
		 * schreiben und lesen wollen, benutzen Sie PipedInputStream und PipedOutputStream
		 */
		HttpURLConnection connection = (HttpURLConnection) url.openConnection(getProxy());

		try {
			// The encoded string ends with "&", e.g. {a=1} becomes "a=1&".
			String urlParameters = urlEncode(data);

			connection.setRequestProperty("User-Agent", mUserAgent);
			connection.setReadTimeout(mTimeoutReadMS);
			connection.setConnectTimeout(mTimeoutConnectionMS);
			connection.setRequestMethod("POST");
			connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			// URLEncoder output is ASCII only, so the byte count equals the character count of
			// urlParameters.
			connection.setRequestProperty("Content-Length", "" + Integer.toString(urlParameters.getBytes().length));
			connection.setUseCaches(false);
			connection.setDoInput(true);
			connection.setDoOutput(true);

			// Send request
			DataOutputStream wr = new DataOutputStream(connection.getOutputStream());
			try {
				wr.writeBytes(urlParameters);
				wr.flush();
			} finally {
				// The request body must be complete and closed before getInputStream sends it and
				// waits for the response.
				wr.close();
			}

			// check for SSL connection reset bug

			InputStream in;
			try {
				in = connection.getInputStream();
			} catch (SSLException sslBug) {
				if (sslBug.getMessage().endsWith("Connection reset by peer")) {
					sslBug.printStackTrace();
					logD(getClass(), "detected ssl-timeout bug in multipart, retrying again...");
					// The retry opens a new connection with the same arguments; this connection is
					// still disconnected by the finally block once the retry returns.
					return postForm(url, data, resultCallback);
				}

				throw sslBug;
			}

			in = prepareStream(in);

			// Without a callback the response body is never read.
			if (resultCallback != null) {
				return resultCallback.apply(in);
			}
			return null;
		} finally {
			connection.disconnect();
		}
	}

	/**
	 * Pairs with a null key or null value are skipped, the order follows the map's iteration, and
	 * each pair ends with "&". Example: {q="a b"} gives "q=a+b&"; an empty map gives "".
	 */
	public static String urlEncode(Map<String, String> keyvalues) throws UnsupportedEncodingException {
		StringBuilder sb = new StringBuilder();
		for (String key : keyvalues.keySet()) {
			String value = keyvalues.get(key);
			if (key == null || value == null) {
				continue;
			}
			sb.append(URLEncoder.encode(key, "UTF-8"));
			sb.append("=");
			sb.append(URLEncoder.encode(value, "UTF-8"));
			sb.append("&");
		}

		return sb.toString();
	}

	/**
	 * Sends the entity as multipart/form-data and reports upload progress while the buffered body
	 * is copied to the connection. As in postForm, the response stream is valid only inside
	 * resultCallback, and an interrupted progress callback aborts the upload with an
	 * InterruptedException.
	 */
	public <T> T postMultipart(URL url, MultiPartEntity entity,
			ProgressCallback<ProgressByteStream.ProgressBytes> progressCallback, Function<InputStream, T> resultCallback) throws Exception {
		/*
		 * Ein URLConnection‐Objekt kann nur einmal benutzt werden. Wenn man es zum Lesen benutzt, darf man nur damit
		 * lesen. Erst dann darf man ein neues Objekt anlegen, um zu schreiben und zu lesen. Wenn Sie gleichzeitig
		 * schreiben und lesen wollen, benutzen Sie PipedInputStream und PipedOutputStream
		 */

		HttpURLConnection conn = (HttpURLConnection) url.openConnection(getProxy());
		try {
			conn.setRequestProperty("User-Agent", mUserAgent);
			conn.setRequestProperty("Connection", "Keep-Alive");
			conn.setReadTimeout(mTimeoutReadMS);
			conn.setConnectTimeout(mTimeoutConnectionMS);

			conn.setRequestMethod("POST");
			conn.setDoInput(true);
			conn.setDoOutput(true);
			conn.setUseCaches(false);

			if (mChunkedRequest) {
				conn.setChunkedStreamingMode(0);
			}
			// The entity's content type carries the boundary, so the header and the body framing
			// agree.
			conn.addRequestProperty("Content-Type", entity.getContentType());

			if (mDebug) {
				logD(getClass(), "request properties:");
				Map<String, List<String>> map = conn.getRequestProperties();
				for (Entry<String, List<String>> entry : map.entrySet()) {
					for (String s : entry.getValue()) {
						logD(getClass(), "   " + entry.getKey() + ": " + s);
					}
				}
			}

			// the entity is written to a buffer first, so its length is known for the fixed length streaming mode
			ByteArrayOutputStream bufferedOutForBugFix = new ByteArrayOutputStream();
			// No progress callback here: writing into memory is not the upload, so progress is
			// reported later while copying to the socket.
			entity.writeTo(bufferedOutForBugFix, null);
			// The exact byte count of the framed body, used both for the fixed length and as the
			// progress total.
			int maxlen = bufferedOutForBugFix.getSize();

			conn.setFixedLengthStreamingMode(maxlen);

			// Reads only the first maxlen bytes of the backing array, which are the bytes the
			// entity wrote.
			ByteArrayInputStream bin = new ByteArrayInputStream(bufferedOutForBugFix.getBackingBuffer(), 0, maxlen);
			byte[] buffer = new byte[8192];
			int count;
			int totalTransfer = 0;

			OutputStream os = prepareStream(conn.getOutputStream());
			// Progress is reported after each 8192-byte chunk. Example: a 20000-byte body reports
			// 8192/20000, 16384/20000 and 20000/20000.
			while ((count = bin.read(buffer)) > 0) {
				os.write(buffer, 0, count);
				totalTransfer += count;

				if (progressCallback != null) {
					// Checked only after a chunk has been written; the exception leaves the
					// method, and the finally block disconnects.
					if (progressCallback.isInterrupted()) {
						throw new InterruptedException();
					}

					progressCallback.notifyProgress(new ProgressByteStream.ProgressBytes(totalTransfer, maxlen));
				}
			}

			InputStream in;
			try {
				in = conn.getInputStream();
			} catch (SSLException sslBug) {
				if (sslBug.getMessage().endsWith("Connection reset by peer")) {
					sslBug.printStackTrace();
					logD(getClass(), "detected ssl-timeout bug in multipart, retrying again...");
					// The retry sends the already buffered body again on a new connection.
					final byte[] sentBody = bufferedOutForBugFix.getBackingBuffer();
					final String sentType = entity.getContentType();
					MultiPartEntity buffered = new MultiPartEntity() {
						@Override
						public String getContentType() {
							return sentType;
						}

						@Override
						public void writeTo(OutputStream out,
								ProgressCallback<ProgressByteStream.ProgressBytes> cb) throws Exception {
							out.write(sentBody, 0, maxlen);
						}
					};
					// The retry buffers the replayed bytes again, so progress starts from zero
					// against the same total.
					return postMultipart(url, buffered, progressCallback, resultCallback);
				}

				throw sslBug;
			}

			in = prepareStream(in);

			if (mDebug) {
				logD(getClass(), "response header:");
				Map<String, List<String>> map = conn.getHeaderFields();
				for (Entry<String, List<String>> entry : map.entrySet()) {
					for (String s : entry.getValue()) {
						logD(getClass(), "   " + entry.getKey() + ": " + s);
					}
				}
			}

			if (resultCallback != null) {
				return resultCallback.apply(in);
			}
			return null;
		} finally {
			conn.disconnect();
		}
	}

	/**
	 * Joins all lines without their line terminators, so "a\nb" becomes "ab", decoding with the
	 * platform default charset. On an IOException it prints the trace and returns what was read so
	 * far.
	 */
	private static String readStream(InputStream in) {
		StringBuilder builder = new StringBuilder();
		BufferedReader reader = null;
		try {
			reader = new BufferedReader(new InputStreamReader(in));
			String line = null;
			while ((line = reader.readLine()) != null) {
				builder.append(line);
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return builder.toString();
	}

	/**
	 * Sends xmlData as a UTF-8 body with Content-Type and Accept both set to text/xml.
	 */
	public <T> T postXML(URL url, String xmlData, Function<InputStream, T> cb) throws IOException {
		return commString(RequestMethod.POST, url, "text/xml", xmlData, cb);
	}

	/**
	 * Sends no body and no Content-Type or Accept header.
	 */
	public <T> T get(URL url, Function<InputStream, T> cb) throws IOException {
		return commString(RequestMethod.GET, url, null, null, cb);
	}

	public <T> T delete(URL url, Function<InputStream, T> cb) throws IOException {
		return commString(RequestMethod.DELETE, url, null, null, cb);
	}

	/**
	 * Shared path for GET, POST and DELETE: a null content sends no body, otherwise its UTF-8
	 * bytes are sent with a fixed length. Returns the callback's result, or null without reading
	 * the response when cb is null.
	 */
	private <T> T commString(RequestMethod requestMethod, URL url, String contentType, final String content,
			Function<InputStream, T> cb) throws IOException {
		if (mDebug) {
			logD(getClass(), "openConnection to " + url + " ...");
		}
		HttpURLConnection conn = (HttpURLConnection) url.openConnection(getProxy());
		try {
			conn.setRequestProperty("User-Agent", mUserAgent);

			// The same type is used for the request body and the accepted response; a null type
			// sends neither header.
			if (contentType != null) {
				conn.setRequestProperty("Content-Type", contentType);
				conn.setRequestProperty("Accept", contentType);
			}

			if (!mConnectionPooling) {
				conn.setRequestProperty("connection", "close");
			}

			conn.setReadTimeout(mTimeoutReadMS);
			conn.setConnectTimeout(mTimeoutConnectionMS);

			conn.setRequestMethod(requestMethod.name());
			conn.setDoInput(true);

			// A request without a body must not enable output.
			if (content == null) {
				conn.setDoOutput(false);
			} else {
				conn.setDoOutput(true);
			}
			if (mDebug) {
				logD(getClass(), "request properties:");
				Map<String, List<String>> map = conn.getRequestProperties();
				for (Entry<String, List<String>> entry : map.entrySet()) {
					for (String s : entry.getValue()) {
						logD(getClass(), "   " + entry.getKey() + ": " + s);
					}
				}
			}

			// A compile-time constant, so this block only runs when both the constant and mDebug
			// are true.
			if (DEBUG_PRINT_POSTTEXT) {
				if (mDebug) {
					System.out.println("xmlData: " + content);
				}
			}
			if (content != null) {
				byte[] data = content.getBytes("UTF-8");

				// The fixed length counts bytes, not characters: "ä" is one character but two
				// UTF-8 bytes.
				conn.setFixedLengthStreamingMode(data.length);

				OutputStream out = prepareStream(conn.getOutputStream());
				try {
					out.write(data);
				} finally {
					// The body stream must be closed before the response is requested.
					out.close();
				}
			}

			InputStream in;
			// check for SSL connection reset bug
			try {
				in = conn.getInputStream();
			} catch (SSLException sslBug) {
				if (sslBug.getMessage().endsWith("Connection reset by peer")) {
					sslBug.printStackTrace();
					logD(getClass(), "detected ssl-timeout bug, retrying again...");
					// Retries with identical arguments on a new connection; this connection is
					// still disconnected by the finally block.
					return commString(requestMethod, url, contentType, content, cb);
				}

				throw sslBug;
			}
			// Taken before wrapping, because after prepareStream the class is always a wrapper.
			// Only an exact GZIPInputStream counts, and the flag is only logged.
			boolean resultIsTransparentGzip = in.getClass() == GZIPInputStream.class;
			in = prepareStream(in);

			if (mDebug) {
				logD(getClass(), "response header:");
				Map<String, List<String>> map = conn.getHeaderFields();
				for (Entry<String, List<String>> entry : map.entrySet()) {
					for (String s : entry.getValue()) {
						logD(getClass(), "   " + entry.getKey() + ": " + s);
					}
				}

				logD(getClass(), "connection Content-Encoding:   " + conn.getContentEncoding());
				logD(getClass(), "connection Content-Length:   " + conn.getContentLength());
				logD(getClass(), "connection gzip:   " + resultIsTransparentGzip);
			}

			if (cb == null) {
				return null;
			}
			return cb.apply(in);
		} finally {
			conn.disconnect();
		}
	}

	/**
	 * return the byte count of the returned data
	 */
	private int debugMeasurePostString(URL url, String contentType, String content, boolean useGzip) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) url.openConnection();
		try {
			conn.setRequestProperty("User-Agent", mUserAgent);
			conn.setRequestProperty("Content-Type", contentType);
			conn.setRequestProperty("Accept", contentType);
			if (useGzip) {
				conn.setRequestProperty("Accept-Encoding", "gzip");
			} else {
				conn.setRequestProperty("Accept-Encoding", "identity");
			}
			conn.setReadTimeout(mTimeoutReadMS);
			conn.setConnectTimeout(mTimeoutConnectionMS);

			conn.setRequestMethod("POST");
			conn.setDoInput(true);
			conn.setDoOutput(true);

			byte[] data = content.getBytes("UTF-8");
			conn.setFixedLengthStreamingMode(data.length);
			conn.getOutputStream().write(data);

			conn.getInputStream();
			InputStream in = prepareStream(conn.getInputStream());
			byte[] tmp = new byte[1024];
			int total = 0;
			// Sums each read until the stream reports -1, discarding the bytes.
			for (int read = in.read(tmp); read > -1; read = in.read(tmp)) {
				total += read;
			}
			return total;
		} finally {
			conn.disconnect();
		}

	}

	/**
	 * The class argument is ignored; all messages go to the shared logger at debug level.
	 */
	private void logD(Class<?> c, String s) {
		logger.debug(s);
	}

	/**
	 * MultiPartEntity writes getContentDisposition and getContentType as the part's header lines
	 * and writeTo as its body, and sums getContentLength for progress totals.
	 */
	public interface FormPart {
		public String getName();

		public long getContentLength();

		public String getContentType();

		public String getContentDisposition();

		/**
		 * @param out
		 *            outputstream
		 * @param progressCallback
		 *            may be null
		 */
		public void writeTo(OutputStream out, ProgressCallback<ProgressByteStream.ProgressBytes> progressCallback)
				throws Exception;
	}

	/**
	 * The value is encoded once in the constructor with the platform default charset, so
	 * getContentLength equals the bytes writeTo writes.
	 */
	public static class PartText implements FormPart {
		private byte[] mValue;
		private String mName;
		private String mMimeType;

		public PartText(String name, String value, String mimeType) {
			mValue = value.getBytes();
			mName = name;
			mMimeType = mimeType;
		}

		public PartText(String name, String value) {
			this(name, value, "text/plain");
		}

		@Override
		public String getName() {
			return mName;
		}

		@Override
		public long getContentLength() {
			return mValue.length;
		}

		@Override
		public String getContentType() {
			return mMimeType;
		}

		@Override
		public String getContentDisposition() {
			return "form-data; name=\"" + mName + "\"";
		}

		@Override
		public void writeTo(OutputStream out,
				ProgressCallback<ProgressByteStream.ProgressBytes> progressCallback) throws Exception {
			out.write(mValue);
			if (progressCallback != null) {
				// The whole value is written at once, so progress is reported once as complete.
				progressCallback.notifyProgress(new ProgressBytes(getContentLength(), getContentLength()));
			}
		}

	}

	/**
	 * The size given by the caller is used only for progress totals; the two-argument constructor
	 * passes 0.
	 */
	public static class PartStream implements FormPart {
		private InputStream mStream;
		private String mName;
		private String mMimeType;
		private String mFname;
		private long mSize;

		public PartStream(String name, InputStream value, String fname, String mimeType, long size) {
			mStream = value;
			mName = name;
			mMimeType = mimeType;
			mFname = fname;
			mSize = size;
		}

		public PartStream(String name, InputStream value) {
			this(name, value, "unkown", "application/octet-stream", 0);
		}

		@Override
		public String getName() {
			return mName;
		}

		@Override
		public long getContentLength() {
			return mSize;
		}

		@Override
		public String getContentType() {
			return mMimeType;
		}

		@Override
		public String getContentDisposition() {
			return "form-data; name=\"" + mName + "\"; filename=\"" + mFname + "\";";
		}

		@Override
		public void writeTo(OutputStream out,
				ProgressCallback<ProgressByteStream.ProgressBytes> progressCallback) throws Exception {
			// The supplied stream is closed in the finally block, even when copying fails.
			InputStream in = mStream;
			try {
				long total = 0;
				byte[] buffer = new byte[32768];
				long abs = getContentLength();
				for (int read = in.read(buffer); read != -1; read = in.read(buffer)) {
					out.write(buffer, 0, read);
					total += read;

					if (progressCallback != null) {
						if (progressCallback.isInterrupted()) {
							// On interruption the copy stops and the method returns normally,
							// leaving this part shorter than the stream.
							return;
						}
						progressCallback.notifyProgress(new ProgressBytes(total, abs));
					}

				}
			} finally {
				in.close();
			}
		}

	}

	/**
	 * Length is read from the file at call time and the file is opened anew on each writeTo call.
	 */
	public static class PartFile implements FormPart {
		private File mFile;
		private String mName;
		private String mMimeType;
		private String mFname;

		public PartFile(String name, File value, String fname, String mimeType) {
			mFile = value;
			mName = name;
			mMimeType = mimeType;
			mFname = fname;
		}

		public PartFile(String name, File value) {
			// Uses the file's own name as the filename in the disposition and a generic binary
			// type.
			this(name, value, value.getName(), "application/octet-stream");
		}

		@Override
		public String getName() {
			return mName;
		}

		@Override
		public long getContentLength() {
			return mFile.length();
		}

		@Override
		public String getContentType() {
			return mMimeType;
		}

		@Override
		public String getContentDisposition() {
			return "form-data; name=\"" + mName + "\"; filename=\"" + mFname + "\";";
		}

		@Override
		public void writeTo(OutputStream out,
				ProgressCallback<ProgressByteStream.ProgressBytes> progressCallback) throws Exception {
			FileInputStream in = new FileInputStream(mFile);
			try {
				long total = 0;
				byte[] buffer = new byte[32768];
				long abs = getContentLength();
				for (int read = in.read(buffer); read != -1; read = in.read(buffer)) {
					out.write(buffer, 0, read);
					total += read;

					if (progressCallback != null) {
						if (progressCallback.isInterrupted()) {
							return;
						}
						progressCallback.notifyProgress(new ProgressBytes(total, abs));
					}

				}
			} finally {
				in.close();
			}
		}

	}

	/**
	 * Frames its parts with a fixed boundary; getContentLength sums the part bodies only, without
	 * the boundary and header lines.
	 */
	public static class MultiPartEntity implements FormPart {
		private ArrayList<FormPart> mParts = new ArrayList<>(2);

		public MultiPartEntity() {
		}

		public void add(FormPart part) {
			mParts.add(part);
		}

		@Override
		public String getName() {
			return null;
		}

		@Override
		public long getContentLength() {
			long totalContentLength = 0;
			for (FormPart entity : mParts) {
				totalContentLength += entity.getContentLength();
			}
			return totalContentLength;
		}

		@Override
		public String getContentType() {
			return "multipart/form-data; boundary=" + getBoundary();
		}

		public String getBoundary() {
			return "gc0p4Jq0M2Yt08jU534c0p";
		}

		@Override
		public String getContentDisposition() {
			throw new NotYetImplementedException();
		}

		/**
		 * This will fill out the stream based on the sum of parts with including additional correct http headers.
		 */
		@Override
		public void writeTo(final OutputStream out,
				final ProgressCallback<ProgressByteStream.ProgressBytes> progressCallback) throws Exception {
			// Per part: "--" + boundary + CRLF, the Content-Disposition line, the Content-Type
			// line, a blank line, the body and CRLF; after all parts, "--" + boundary + "--" +
			// CRLF.
			byte[] token__ = ("--").getBytes();
			byte[] crlf = "\r\n".getBytes();
			byte[] boundary = getBoundary().getBytes();
			byte[] contentDisposition = "Content-Disposition: ".getBytes();
			byte[] contentType = "Content-Type: ".getBytes();

			// Holds the summed lengths of finished parts so the wrapped callback reports overall
			// progress. Example: parts of 100 and 50 bytes; when the second part reports 20, the
			// caller sees 120 of 150.
			final RefLong lastComplete = new RefLong(0);
			final RefLong totalSize = new RefLong();

			ProgressCallback<ProgressBytes> delegateCallback = null;
			// Totals and the wrapping callback are built only when a callback is given; otherwise
			// parts receive null.
			if (progressCallback != null) {
				for (FormPart part : mParts) {
					totalSize.add(part.getContentLength());
				}

				delegateCallback = new ProgressCallback<ProgressByteStream.ProgressBytes>() {
					@Override
					public void interrupt() {
						progressCallback.interrupt();
					}

					@Override
					public boolean isInterrupted() {
						return progressCallback.isInterrupted();
					}

					@Override
					public void notifyProgress(ProgressBytes progress) {
						progressCallback.notifyProgress(new ProgressBytes(lastComplete.get()
								+ progress.getTransferred(), totalSize.get()));
					}
				};

			}

			for (FormPart part : mParts) {
				long toWrite = part.getContentLength();

				out.write(token__);
				out.write(boundary);
				out.write(crlf);

				out.write(contentDisposition);
				out.write(part.getContentDisposition().getBytes());
				out.write(crlf);

				out.write(contentType);
				out.write(part.getContentType().getBytes());
				out.write(crlf);

				out.write(crlf);
				part.writeTo(out, delegateCallback);

				// Advances by the declared length, not by the bytes the part actually wrote.
				lastComplete.set(lastComplete.get() + toWrite);

				out.write(crlf);
			}
			out.write(token__);
			out.write(boundary);
			out.write(token__);
			out.write(crlf);
		}
	}

	/**
	 * Trusts only the given certificates, plus on Android the system CA store, for all HTTPS
	 * connections whose factory comes from the default set here. An empty list returns without
	 * changes; a certificate that fails to parse is logged and skipped, and any other failure is
	 * logged instead of thrown.
	 */
	public static void addSSLCertificates(List<InputStream> certificates) {
		try {
			if (certificates.size() <= 0) {
				return;
			}
			// create an empty keystore
			String keyStoreType = KeyStore.getDefaultType();
			KeyStore keyStore = KeyStore.getInstance(keyStoreType);
			keyStore.load(null, null);

			// On Android every entry of the system CA store is copied first, so the given
			// certificates add to the system trust instead of replacing it.
			if (Environment.getInstance().getPlatform().getType() == PlatformType.ANDROID) {
				String androidKeyStoreType = "AndroidCAStore";
				KeyStore androidCAStore = KeyStore.getInstance(androidKeyStoreType);
				if (androidCAStore != null) {
					androidCAStore.load(null, null);

					Enumeration<String> aliases = androidCAStore.aliases();
					while (aliases.hasMoreElements()) {
						String alias = aliases.nextElement();
						Certificate cert = androidCAStore.getCertificate(alias);

						keyStore.setCertificateEntry(alias, cert);
					}
				}
			}

			// parse the given certificates
			CertificateFactory cf = CertificateFactory.getInstance("X.509");
			for (InputStream cert : certificates) {
				// load and parse certificate, then put it into the keystore
				try {
					InputStream caInput = new BufferedInputStream(cert);
					Certificate ca;
					try {
						ca = cf.generateCertificate(caInput);
					} finally {
						// Each supplied stream is closed here, whether or not parsing succeeded.
						caInput.close();
					}
					// The alias is the certificate's hash code, so the same certificate given
					// twice is stored once.
					keyStore.setCertificateEntry(ca.hashCode() + "", ca);
				} catch (Exception ex) {
					logger.error("failed to parse certificate " + cert, ex);
				}

			}
			String tmfAlgorithm = TrustManagerFactory.getDefaultAlgorithm();
			TrustManagerFactory tmf = TrustManagerFactory.getInstance(tmfAlgorithm);
			tmf.init(keyStore);

			// use the keystore as trust source for all https connections
			SSLContext context = SSLContext.getInstance("TLS");
			context.init(null, tmf.getTrustManagers(), null);
			// Replaces the process-wide default socket factory for HttpsURLConnection.
			HttpsURLConnection.setDefaultSSLSocketFactory(context.getSocketFactory());
		} catch (Exception ex) {
			logger.error("failed to set certificates", ex);
		}
	}
}
