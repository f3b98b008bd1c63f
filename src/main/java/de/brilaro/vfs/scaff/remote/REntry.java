/*
 * Immutable base for remote entries built from a string property map. Id, path and modified flag
 * are parsed once in the constructor, and the whole map is kept for further keys such as those on
 * RFile. Subclasses supply only the entry type.
 */
package de.brilaro.vfs.scaff.remote;

import java.util.Collections;
import java.util.Map;
import java.util.TreeMap;

public abstract class REntry {
    public enum EntryType {
        FILE,
        FOLDER,
        FOLDER_WITH_CHILDREN,
    }

    public static final String ID = "id";
    public static final String TYPE = "type";
    public static final String PATH = "path";
    public static final String MODIFIED = "modified";
    public static final String THUMBNAIL_SUPPORT = "thumbnailSupport";




    private final String mId;
    private final RPath mPath;
    private final boolean mModified;
    private final Map<String,String> mProperties;

    /**
     * The map is copied into a TreeMap and wrapped read-only, so later changes to the caller's map
     * do not reach the entry; a missing MODIFIED key parses as false, and the path is taken
     * without normalization.
     */
    protected REntry(Map<String,String> properties) {
        mId = properties.get(ID);
        mPath = RPath.createFromValidString(properties.get(PATH));
        mModified = Boolean.parseBoolean(properties.get(MODIFIED));
        mProperties = Collections.unmodifiableMap(new TreeMap<String, String>(properties));

    }

    public String getId() {
        return mId;
    }

    public RPath getPath() {
        return mPath;
    }

    public boolean isModified() {
        return mModified;
    }

    public abstract EntryType getType();

    public Map<String, String> getProperties() {
        return mProperties;
    }
}
