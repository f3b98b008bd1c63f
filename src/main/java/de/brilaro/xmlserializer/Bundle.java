/*
 * Publishes fixed build metadata for the library as read-only collections filled once in the
 * static initializer: bundle properties, a change log keyed by version, and license descriptions.
 * License records are turned into unmodifiable maps before they are published, so callers only
 * ever see maps and lists that reject changes.
 */
package de.brilaro.xmlserializer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class Bundle {

	private static final Map<String,String> sProperties;
	private static final Map<String,String> sLog;
	private static final List<Map<String,String>> sLicenses;
		
	/**
	 * Value holder used only while the static initializer runs; asMap converts it into the form
	 * getLicenses returns.
	 */
	private static final class License{
		private final String name;
		private final String description;
		private final String type;
		private final String link;
		private final String fullLicense;
		private final String author;

		private License(String name, String description, String type,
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

		public Map<String,String> asMap(){
			// A TreeMap keeps the keys sorted, so the map iterates author, fulllicense, link,
			// module, name, type; the module key holds the description.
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

	/**
	 * Returns the bundle properties of this library build.
	 * 
	 * @return a non null map with entries that are considered human readable
	 */
	public static Map<String, String> getProperties() {
		// The same unmodifiable map is returned on every call, so put or remove throws
		// UnsupportedOperationException.
		return sProperties;
	}

	/**
	 * Returns the change log of this library, keyed by version.
	 * 
	 * @return a non null map with entries that are considered human readable
	 */
	public static Map<String, String> getChangeLog() {
		// Keys sort as strings, not as numbers, so a key "1.10" would come before "1.2".
		return sLog;
	}

	/**
	 * Returns a description about every license which makes up this library.
	 * 
	 * @return a non null list with entries each representing one license
	 */
	public static List<Map<String, String>> getLicenses() {
		return sLicenses;
	}

	/**
	 * Keeps list order, converting each License into its map, and wraps the result so that it
	 * cannot be modified.
	 */
	private static List<Map<String, String>> convert(List<License> licenses) {
		List<Map<String, String>> r = new ArrayList<Map<String, String>>(licenses.size());
		for(int i=0;i<licenses.size();i++){
			r.add(licenses.get(i).asMap());
		}
		return Collections.unmodifiableList(r);
	}




	static {
		
		// Sorted map, so the properties iterate in key order.
		Map<String, String> tmpP = new TreeMap<String, String>();
		
		tmpP.put( "Bundle-Name", "xmlserializer" );
		tmpP.put( "Bundle-SymbolicName", "de.brilaro" );
		tmpP.put( "Bundle-ManifestVersion", "2" );
				     
		tmpP.put( "Bundle-Description", "Contains an easy to use reflection based xml serializer which is quite acceptable also on mobile devices.");
				     
		tmpP.put( "Bundle-Version", "1.9" );
		tmpP.put( "Bundle-Activator", "" );
		tmpP.put( "Bundle-git-commit", "0af4138925f820ad8940b5438347c017e9193c06" );
		tmpP.put( "Bundle-git-branch", "master" );
		tmpP.put( "Bundle-git-consistent", "false" );
		tmpP.put( "Bundle-git-remotetrackingbranch", "origin/master" );
		tmpP.put( "Bundle-git-remoteorigin", "/scm/git/libs_wdy" );
		tmpP.put( "Bundle-compile-user", "builduser" );
		tmpP.put( "Bundle-compile-date", "Wed Jun 11 10:59:41 CEST 2014" );

		sProperties = Collections.<String, String>unmodifiableMap( tmpP );
		
		Map<String, String> tmpL = new TreeMap<String, String>();

		List<License> tmpS = new ArrayList<License>();
	
		tmpL.put("1.0", "Initial version.");
		tmpL.put("1.2", "Updated to new gradle release");
		tmpL.put("1.3", "Distribution for perfectly clear");
		tmpL.put("1.4", "fixed versions in dependencies");
		
		
		tmpS.add(new License("examplecorp custom license", "xmlserializer", "bundle", "http://examplecorp.example", "", "Examplecorp GmbH"));

		// The static finals are assigned exactly once, after their temporary collections are
		// complete.
		sLog = Collections.<String, String>unmodifiableMap( tmpL );
		sLicenses = convert(tmpS);
		
	}
	
	
}
