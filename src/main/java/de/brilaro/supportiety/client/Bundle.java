/*
 * Holds fixed, read-only metadata built once in the static initializer: a property map, a change
 * log from version string to note, and a list of license records. Each License is flattened into
 * an unmodifiable map by asMap, and convert collects those maps into an unmodifiable list. Callers
 * of the three getters can read the data but never modify it.
 */
package de.brilaro.supportiety.client;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Provides static information about the bundle.
 */
public class Bundle {
	
	private static final Map<String, String> sProperties;
	private static final Map<String, String> sLog;
	private static final List<Map<String, String>> sLicenses;
	
	static {
		// A TreeMap keeps the keys sorted, so iterating the properties returns them in key order.
		Map<String, String> tmp = new TreeMap<String, String>();
		tmp.put("Bundle-Name", "client");
		tmp.put("Bundle-SymbolicName", "de.brilaro.supportiety");
		tmp.put("Bundle-ManifestVersion", "2");
		tmp.put("Bundle-Description", "Contains several basic core interfaces and implementations.");
		tmp.put("Bundle-Version", "1.3");
		tmp.put("Bundle-Activator", "");
		tmp.put("Bundle-git-commit", "11869a7d51ccf32b9bf9fe7f5fa8db737551f79f");
		tmp.put("Bundle-git-branch", "master");
		tmp.put("Bundle-git-consistent", "false");
		tmp.put("Bundle-git-remotetrackingbranch", "origin/master");
		tmp.put("Bundle-git-remoteorigin", "/scm/git/projects_vendor");
		tmp.put("Bundle-compile-user", "builder");
		tmp.put("Bundle-compile-date", "Fri May 23 19:14:39 CEST 2014");
		sProperties = Collections.unmodifiableMap(tmp);
		Map<String, String> tmpP = new TreeMap<String, String>();
		List<Bundle.License> tmpS = new ArrayList<Bundle.License>();
		// The change-log keys are version strings in a TreeMap, so they sort as text, not as
		// numbers; a key "1.10" would come before "1.2".
		tmpP.put("0.0.0", "TestEntry");
		tmpP.put("1.0", "Initial version.");
		tmpP.put("1.2", "Updated to new gradle release");
		tmpP.put("1.3", "Distribution for perfectly clear");
		tmpP.put("1.4", "fixed versions in dependencies");
		tmpP.put("1.7", "added Log");
		tmpS.add(new License("vendor custom license", "supportietyclient", "bundle", "http://vendor.example", "", "vendor"));
		sLog = Collections.unmodifiableMap(tmpP);
		// convert runs once the license list is filled and turns each entry into its map at this
		// point.
		sLicenses = convert(tmpS);
	}
	
	/**
	 * Keeps the list order and wraps the result, so the static license list cannot be changed by
	 * callers.
	 */
	private static List<Map<String, String>> convert(List<Bundle.License> licenses) {
		List<Map<String, String>> r = new ArrayList<Map<String, String>>(licenses.size());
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
	
	/**
	 * Only the static initializer creates these, and code outside Bundle sees them only as maps.
	 */
	private static final class License {
		
		private final String name;
		private final String description;
		private final String type;
		private final String link;
		private final String fullLicense;
		private final String author;
		
		private License(
				String name, String description, String type,
				String link, String fullLicense, String author) {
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
		 * The map keys differ from the getter names; for example, getModuleDescription is stored
		 * under "module". Readers of getLicenses must use these keys.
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
