/*
 * Read-only view of a JPEG file's EXIF tags, kept as two string maps dumped from the IFD0 and
 * sub-IFD directories.
 */
package de.brilaro.gplus;

import de.brilaro.gplus.internal.exif.ExifIFD0Directory;
import de.brilaro.gplus.internal.exif.ExifSubIFDDirectory;
import de.brilaro.gplus.internal.exif.JpegMetadataReader;

import java.io.File;
import java.util.Map;
import java.util.TreeMap;

public class MetaTags {

	private Map<String, String> ifd0;
	private Map<String, String> subidf;

	private MetaTags(Map<String, String> ifd0, Map<String, String> subidf) {
		this.ifd0 = ifd0;
		this.subidf = subidf;
	}

	/**
	 * IFD0 is searched first, so a key present in both maps returns the IFD0 value.
	 */
	public String get(String key) {
		String r = ifd0.get(key);
		if (r == null) {
			r = subidf.get(key);
		}
		return r;
	}

	public Map<String, String> getEntries() {
		TreeMap<String, String> res = new TreeMap<String, String>();
		res.putAll(ifd0);
		// The sub-IFD entries are put last, so on a duplicate key this merged map holds the
		// sub-IFD value, unlike get.
		res.putAll(subidf);
		return res;
	}

	public static MetaTags loadFromFile(String file) {

		try {
			ExifIFD0Directory dir = JpegMetadataReader.readMetadata(new File(file))
					.getDirectory(ExifIFD0Directory.class);

			ExifSubIFDDirectory dir2 = JpegMetadataReader.readMetadata(new File(file))
					.getDirectory(ExifSubIFDDirectory.class);

			return new MetaTags(dir.dumpValues(), dir2.dumpValues());

		} catch (Exception e) {
			e.printStackTrace();
		}
		// Any failure, including a missing directory, prints the trace and falls through to a
		// MetaTags with two empty maps.
		return new MetaTags(new TreeMap<String, String>(),
				new TreeMap<String, String>());
	}

}
