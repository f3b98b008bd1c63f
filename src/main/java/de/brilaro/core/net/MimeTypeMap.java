/*
 * Looks up file extensions for mime types in a fixed table that is loaded once into one shared
 * instance. Lookups ignore the case of the type, and the map is only read after construction.
 */
package de.brilaro.core.net;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Maps mime types to file extensions, like android.webkit.MimeTypeMap, from a table of its own.
 */
public final class MimeTypeMap {

	/**
	 * Created eagerly when the class loads; the constructor fills the map and nothing changes it
	 * afterwards.
	 */
	private static final MimeTypeMap sSingleton = new MimeTypeMap();

	private final Map<String, String> mExtensions = new HashMap<String, String>();

	private MimeTypeMap() {
		// Entries alternate between type and extension; text/xml and application/xml both give
		// xml, so one extension can stand for several types.
		String[] table = { "image/jpeg", "jpg", "image/png", "png", "image/gif", "gif", "image/webp", "webp",
				"image/bmp", "bmp", "image/svg+xml", "svg", "text/plain", "txt", "text/html", "html", "text/css",
				"css", "text/xml", "xml", "application/xml", "xml", "application/json", "json", "application/zip",
				"zip", "application/pdf", "pdf", "application/javascript", "js", "audio/mpeg", "mp3", "audio/ogg",
				"ogg", "video/mp4", "mp4", "video/3gpp", "3gp" };
		// Steps by two, so the table needs an even length; an odd length would throw at table[i +
		// 1].
		for (int i = 0; i < table.length; i += 2) {
			mExtensions.put(table[i], table[i + 1]);
		}
	}

	public static MimeTypeMap getSingleton() {
		return sSingleton;
	}

	/**
	 * @return the extension without a dot, or null for an unknown or null type
	 */
	public String getExtensionFromMimeType(String mimeType) {
		if (mimeType == null) {
			return null;
		}
		// Locale.ROOT lowercasing makes IMAGE/PNG find image/png whatever the default locale is.
		return mExtensions.get(mimeType.toLowerCase(Locale.ROOT));
	}
}
