/*
 * Carries build metadata for the xlog module in three static read-only collections, populated once
 * by the static initializer on first use of the class: manifest-style properties, a change log
 * keyed by version, and a list of license records. Licenses are gathered as License objects, and
 * convert then maps each one through asMap into an unmodifiable string map. The getters only
 * return those shared instances. Each is an unmodifiable view over a collection that no one else
 * holds, so writes through them throw UnsupportedOperationException.
 */
package de.brilaro.xlog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class Bundle
{
    /**
     * TreeMap-backed, so keys iterate in string order; for example, Bundle-Activator comes first
     * and Bundle-git-remotetrackingbranch comes last.
     */
    private static final Map<String, String> sProperties;
    private static final Map<String, String> sLog;
    private static final List<Map<String, String>> sLicenses;

    static
    {
        Map<String, String> tmpP = new TreeMap<String, String>();

        tmpP.put("Bundle-Name", "xlog");
        tmpP.put("Bundle-SymbolicName", "de.brilaro");
        tmpP.put("Bundle-ManifestVersion", "2");
        tmpP.put("Bundle-Description", "An xml based and quite heavyweight logging framework. This is very useful if you have to log structured data.");
        
tmpP.put("Bundle-Version", "1.5");

tmpP.put("Bundle-Activator", "");

tmpP.put("Bundle-git-commit", "");

tmpP.put("Bundle-git-branch", "");

tmpP.put("Bundle-git-consistent", "true");

tmpP.put("Bundle-git-remotetrackingbranch", "");

tmpP.put("Bundle-git-remoteorigin", "");

tmpP.put("Bundle-compile-user", "builduser2");

tmpP.put("Bundle-compile-date", "Mon Mar 24 14:46:32 CET 2014");


        sProperties=Collections.unmodifiableMap(tmpP);

        // Change-log entries sort lexically by version string, so 1.0, 1.2, 1.3 and 1.4 iterate in
        // that order.
        Map<String, String> tmpL = new TreeMap<String, String>();
        List<License> tmpS = new ArrayList<License>();
        tmpL.put("1.0", "Initial version.");
tmpL.put("1.2", "Updated to new gradle release");
tmpL.put("1.3", "Distribution for perfectly clear");
tmpL.put("1.4", "fixed versions in dependencies");


// One License is registered; adding more records here grows the list returned by getLicenses, in
// insertion order.
tmpS.add(new License(

  "vendor custom license",

  "xlog",

  "bundle",

  "http://vendor.example",

  "",

  "Example Vendor"

));






        sLog=Collections.unmodifiableMap(tmpL);

        sLicenses=convert(tmpS);
    }
    
    /**
     * Produces one map per License, preserving list order, and wraps the result so getLicenses
     * cannot be used to add or remove records.
     */
    private static List<Map<String, String>> convert(List<License> licenses) 
    {
        List<Map<String, String>> r = new ArrayList<Map<String,String>>(licenses.size());
        for (int i = 0; i < licenses.size(); i++) 
        {
            r.add(licenses.get(i).asMap());
        }
        return Collections.unmodifiableList(r);
    }
    
    public static Map<String, String> getProperties()
    {
        return sProperties;
    }
    
    public static Map<String, String> getChangeLog() 
    {
        return sLog;
    }
    /**
     * The maps inside the list are unmodifiable too, so callers can change neither the list nor
     * its entries.
     */
    public static List<Map<String, String>> getLicenses() 
    {
        return sLicenses;
    }
    private final static class License
    {
        private final String name;
        private final String description;
        private final String type;
        private final String link;
        private final String fullLicense;
        private final String author;
        
        private License(String name, String description, String type,
                String link, String fullLicense, String author)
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
         * Six fixed keys, ordered by TreeMap as author, fulllicense, link, module, name, type;
         * description is published under module.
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
