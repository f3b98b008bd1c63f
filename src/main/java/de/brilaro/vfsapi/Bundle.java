/*
 * Exposes build metadata for the vfsapi module as three read-only static tables that the static
 * initializer fills once, when the class is first loaded: manifest-style properties, a change log
 * keyed by version string, and a list of license records. License objects exist only inside the
 * initializer; convert turns each one into an unmodifiable string map through asMap, so callers
 * only ever see maps and lists. Each getter returns the same shared instance on every call. All
 * three are unmodifiable views over collections that nothing else references, so any put or add by
 * a caller throws UnsupportedOperationException.
 */
package de.brilaro.vfsapi;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class Bundle
{
    /**
     * Backed by a TreeMap, so iteration follows string order with capitals first; for example,
     * Bundle-Version comes before Bundle-compile-date.
     */
    private static final Map<String, String> sProperties;
    /**
     * Ordered by plain string comparison rather than numeric version order, so a key like 1.10
     * would sort ahead of 1.2.
     */
    private static final Map<String, String> sLog;
    private static final List<Map<String, String>> sLicenses;

    static
    {
        Map<String, String> tmpP = new TreeMap<String, String>();

        tmpP.put("Bundle-Name", "vfsapi");
        tmpP.put("Bundle-SymbolicName", "de.brilaro");
        tmpP.put("Bundle-ManifestVersion", "2");
        tmpP.put("Bundle-Description", "Declares the VFS API but does not provide any implementation.");
        
tmpP.put("Bundle-Version", "1.19");

tmpP.put("Bundle-Activator", "");

tmpP.put("Bundle-git-commit", "593e6a9c65cf4a118c0222cce11b6f346f3ea2b1");

tmpP.put("Bundle-git-branch", "master");

tmpP.put("Bundle-git-consistent", "true");

tmpP.put("Bundle-git-remotetrackingbranch", "origin/master");

tmpP.put("Bundle-git-remoteorigin", "/scm/git/projects_vendor");

tmpP.put("Bundle-compile-user", "builduser1");

tmpP.put("Bundle-compile-date", "Mon May 26 11:32:06 CEST 2014");


        // Wrapped only after every put, since the view rejects further writes; tmpP is not used
        // afterwards.
        sProperties=Collections.unmodifiableMap(tmpP);

        Map<String, String> tmpL = new TreeMap<String, String>();
        List<License> tmpS = new ArrayList<License>();
        tmpL.put("1.0", "Initial version.");
tmpL.put("1.2", "Updated to new gradle release");
tmpL.put("1.3", "Distribution for perfectly clear");
tmpL.put("1.4", "fixed versions in dependencies");


// Arguments follow the constructor order name, description, type, link, fullLicense, author; asMap
// later exposes description under the key module.
tmpS.add(new License(

  "vendor custom license",

  "vfsapi",

  "bundle",

  "http://vendor.example",

  "",

  "Example Vendor"

));






        sLog=Collections.unmodifiableMap(tmpL);

        sLicenses=convert(tmpS);
    }
    
    /**
     * Maps each License to its asMap form in input order; an empty input yields an empty
     * unmodifiable list.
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
         * Builds a fresh sorted map on each call, so the keys come out as author, fulllicense,
         * link, module, name, type.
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
