/*
 * Publishes fixed build metadata, a change log and license records as static read-only
 * collections. All of them are built once by the static initializer when the class loads. Each
 * License is flattened into its own unmodifiable map through convert and asMap, so the three
 * getters only ever hand out views that callers cannot modify.
 */
package de.brilaro.supportiety.supportiety_client;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class Bundle
{
    /**
     * Backed by a TreeMap, so iteration follows sorted key order rather than the order in which
     * the entries were put.
     */
    private static final Map<String, String>       sProperties;
    /**
     * Maps a version to its change note. TreeMap compares the keys as strings, so "1.0" comes
     * before "2.0", but "10.0" would also come before "2.0".
     */
    private static final Map<String, String>       sLog;
    private static final List<Map<String, String>> sLicenses;

    static {
        Map<String, String> tmpP = new TreeMap<String, String>();
        tmpP.put("Bundle-Name", "client");
        tmpP.put("Bundle-SymbolicName", "de.brilaro.supportiety");
        tmpP.put("Bundle-ManifestVersion", "2");
        tmpP.put("Bundle-Description", "Supportiety client API");
        tmpP.put("Bundle-Version", "2.0");
        tmpP.put("Bundle-Activator", "");
        tmpP.put("Bundle-git-commit", "0e5d4dfbbb6db12a7a0ff47064bbeb14e97b6b5d");
        tmpP.put("Bundle-git-branch", "master");
        tmpP.put("Bundle-git-consistent", "false");
        tmpP.put("Bundle-git-remotetrackingbranch", "origin/master");
        tmpP.put("Bundle-git-remoteorigin", "/scm/git/projects_examplecorp");
        tmpP.put("Bundle-compile-user", "builduser");
        tmpP.put("Bundle-compile-date", "Fri Jun 06 17:01:22 CEST 2014");
        sProperties = Collections.unmodifiableMap(tmpP);

        Map<String, String> tmpL = new TreeMap<String, String>();
        List<License> tmpS = new ArrayList<Bundle.License>();
        tmpL.put("1.0", "Initial version.");
        tmpS.add(new License("examplecorp custom license", "supportietyclient", "bundle", "http://examplecorp.example", "",
                            "examplecorp"));

        sLog = Collections.unmodifiableMap(tmpL);
        sLicenses = convert(tmpS);
    }

    /**
     * Copies each license's map, in list order, into a list presized to the input, then wraps it
     * unmodifiable. An empty input gives an empty unmodifiable list.
     */
    private static List<Map<String, String>> convert(List<License> licenses)
    {
        List<Map<String, String>> r = new ArrayList<Map<String, String>>(licenses.size());
        for (int i = 0; i < licenses.size(); i++) {
            r.add(licenses.get(i).asMap());
        }
        return Collections.unmodifiableList(r);
    }

    /**
     * Returns the same shared map on every call; any put or remove on it throws
     * UnsupportedOperationException.
     */
    public static Map<String, String> getProperties()
    {
        return sProperties;
    }

    public static Map<String, String> getChangeLog()
    {
        return sLog;
    }

    public static List<Map<String, String>> getLicenses()
    {
        return sLicenses;
    }

    /**
     * Immutable license entry, used only to be flattened into a map by asMap.
     */
    private static final class License
    {
        private final String name;
        private final String description;
        private final String type;
        private final String link;
        private final String fullLicense;
        private final String author;

        private License(String name, String description, String type, String link, String fullLicense, String author)
        {
            super();
            this.name = name;
            this.description = description;
            this.type = type;
            this.link = link;
            this.fullLicense = fullLicense;
            this.author = author;
        }

        public String getName()
        {
            return name;
        }

        public String getModuleDescription()
        {
            return description;
        }

        public String getType()
        {
            return type;
        }

        public String getLink()
        {
            return link;
        }

        public String getFullLicense()
        {
            return fullLicense;
        }

        public String getAuthor()
        {
            return author;
        }

        /**
         * Keys are fixed lowercase names, and "module" holds the description field. TreeMap sorts
         * the keys and keeps null values as given.
         */
        public Map<String, String> asMap()
        {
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
