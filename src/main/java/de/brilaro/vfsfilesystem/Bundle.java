/*
 * Publishes build metadata for the vfsfilesystem module through three static, read-only
 * collections built once in the static initializer: manifest-style properties, a version-keyed
 * change log and a list of license records. The initializer fills plain TreeMaps and an ArrayList
 * and then wraps them, and convert passes each License through asMap so that only unmodifiable
 * string maps leave the class. The getters hand back those same instances on every call, and a
 * caller that tries to modify one gets an UnsupportedOperationException.
 */
package de.brilaro.vfsfilesystem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class Bundle
{
    /**
     * Sorted by key through TreeMap; uppercase letters sort before lowercase, so
     * Bundle-SymbolicName precedes Bundle-compile-user.
     */
    private static final Map<String, String> sProperties;
    /**
     * Version keys compare as strings, so entry order is lexical; 1.4 after 1.3 holds here, but
     * 1.10 would land before 1.2.
     */
    private static final Map<String, String> sLog;
    private static final List<Map<String, String>> sLicenses;

    static
    {
        Map<String, String> tmpP = new TreeMap<String, String>();

        tmpP.put("Bundle-Name", "vfsfilesystem");
        tmpP.put("Bundle-SymbolicName", "de.brilaro");
        tmpP.put("Bundle-ManifestVersion", "2");
        tmpP.put("Bundle-Description", "Provides a basic filesystem implementation ");
        
tmpP.put("Bundle-Version", "1.11");

tmpP.put("Bundle-Activator", "");

tmpP.put("Bundle-git-commit", "7084078703d7668dcae825efb30aabee0ab32fbb");

tmpP.put("Bundle-git-branch", "master");

tmpP.put("Bundle-git-consistent", "false");

tmpP.put("Bundle-git-remotetrackingbranch", "origin/master");

tmpP.put("Bundle-git-remoteorigin", "/scm/git/projects_vendor");

tmpP.put("Bundle-compile-user", "builduser1");

tmpP.put("Bundle-compile-date", "Thu May 15 12:00:00 CEST 2014");


        // The raw map stays local to this block, so wrapping it leaves no writable reference
        // behind.
        sProperties=Collections.unmodifiableMap(tmpP);

        // tmpS collects License objects that are converted only at the end of the block, after the
        // change log is wrapped.
        Map<String, String> tmpL = new TreeMap<String, String>();
        List<License> tmpS = new ArrayList<License>();
        tmpL.put("1.0", "Initial version.");
tmpL.put("1.2", "Updated to new gradle release");
tmpL.put("1.3", "Distribution for perfectly clear");
tmpL.put("1.4", "fixed versions in dependencies");


tmpS.add(new License(

  "vendor custom license",

  "vfsfilesystem",

  "bundle",

  "http://vendor.example",

  "",

  "Example Vendor"

));






        sLog=Collections.unmodifiableMap(tmpL);

        sLicenses=convert(tmpS);
    }
    
    /**
     * Copies the licenses in list order into an ArrayList presized to the input length, then wraps
     * it; an empty list gives an empty view.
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
    /**
     * Immutable holder whose fields are set once in the private constructor; instances are only
     * created inside the enclosing initializer.
     */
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
         * Returns a new unmodifiable TreeMap with six fixed keys on each call;
         * getModuleDescription feeds the key module, and a null field would be stored as a null
         * value.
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
