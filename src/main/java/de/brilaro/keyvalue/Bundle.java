/*
 * Holds fixed bundle metadata, a change log and license entries in static collections built once
 * when the class loads. Each collection is wrapped as unmodifiable, and the getters return those
 * same instances on every call. Both maps are TreeMaps, so properties iterate in alphabetical key
 * order and change-log entries in string order of the version. With string order, "1.10" would
 * come before "1.2". Licenses are built as License objects and then turned into read-only maps by
 * convert, so callers see only plain string maps.
 */
package de.brilaro.keyvalue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Very simple and non nice implementation to offer update, license and copyright information
 * in a compact way.
 */
public class Bundle {
	private static final Map<String, String> sProperties;
	private static final Map<String, String> sLog;
	private static final List<Map<String, String>> sLicenses;

	static {
		Map<String, String> tmp = new TreeMap<String, String>();
		tmp.put("Bundle-Name", "keyvalue");
		tmp.put("Bundle-SymbolicName", "de.brilaro");
		tmp.put("Bundle-ManifestVersion", "2");
		tmp.put("Bundle-Description", "This bundle contains a transactional key-value store API and some basic implementations for it.");
		tmp.put("Bundle-Version", "1.4");
		tmp.put("Bundle-Activator", "");
		tmp.put("Bundle-git-commit", "e7e97f60cb06d9871cb3ad42b747f4cdc423f9c3");
		tmp.put("Bundle-git-branch", "master");
		tmp.put("Bundle-git-consistent", "true");
		tmp.put("Bundle-git-remotetrackingbranch", "origin/master");
		tmp.put("Bundle-git-remoteorigin", "/scm/git/libs_wdy");
		tmp.put("Bundle-compile-user", "jdoe");
		tmp.put("Bundle-compile-date", "Fri Nov 08 15:14:55 CET 2013");
		sProperties = Collections.unmodifiableMap(tmp);

		Map<String, String> tmpL = new TreeMap<String, String>();
		List<License> tmpS = new ArrayList<>();
		tmpL.put("1.0", "Initial version.");

		tmpL.put("1.2", "Updated to new gradle release");

		tmpL.put("1.3", "Distribution for perfectly clear");

		tmpL.put("1.4", "fixed versions in dependencies");

		// The arguments follow the constructor order: name, description, type, link, full license
		// text and author.
		tmpS.add(new License("acme custom license", "keyvalue", "bundle", "http://acme.example", "", "acme GmbH"));
		sLog = Collections.unmodifiableMap(tmpL);
		sLicenses = convert(tmpS);

	}

	/**
	 * Keeps the list order and turns each license into its own read-only map, then wraps the list
	 * as read-only too.
	 */
	private static List<Map<String, String>> convert(List<License> licenses) {
		List<Map<String, String>> r = new ArrayList<>(licenses.size());
		for (int i = 0; i < licenses.size(); i++) {
			r.add(licenses.get(i).asMap());
		}
		return Collections.unmodifiableList(r);
	}

	public static Map<String, String> getProperties() {
		return sProperties;
	}

	public static Map<String, String> getChangeLog() {
		return sLog;
	}

	public static List<Map<String, String>> getLicenses() {
		return sLicenses;
	}

	private static final class License {

		private final String name;
		private final String description;
		private final String type;
		private final String link;
		private final String fullLicense;
		private final String author;

		private License(String name, String description, String type, String link, String fullLicense, String author) {
			this.name = name;
			this.description = description;
			this.type = type;
			this.link = link;
			this.fullLicense = fullLicense;
			this.author = author;
		}

		public String getName() {
			return name;
		}

		public String getModuleDescription() {
			return description;
		}

		public String getType() {
			return type;
		}

		public String getLink() {
			return link;
		}

		public String getFullLicense() {
			return fullLicense;
		}

		public String getAuthor() {
			return author;
		}

		/**
		 * Map keys are fixed lowercase names; "module" holds the description. Because a TreeMap is
		 * used, the entries iterate alphabetically.
		 */
		public Map<String, String> asMap() {
			TreeMap<String, String> r = new TreeMap<String, String>();
			r.put("name", getName());
			r.put("module", getModuleDescription());
			r.put("type", getType());
			r.put("link", getLink());
			r.put("fulllicense", getFullLicense());
			r.put("author", getAuthor());
			return Collections.unmodifiableMap(r);
		}
	}
}
