/*
 * Remote file entry whose constants name the property keys a file's map can carry, read through
 * getProperties.
 */
package de.brilaro.vfs.scaff.remote;

import java.util.Map;

public class RFile extends REntry {

    public static final String LAST_MOD = "lastModified";

    public static final String HASH = "hash";
    public static final String HASHTYPE = "hashType";

    public static final String HASHTYPE_SHA1 = "sha";
    public static final String HASHTYPE_MD5 = "md5";
    /**
     * An unknown hash type is treated as SHA-1, so both constants hold "sha".
     */
    public static final String HASHTYPE_UNKOWN = HASHTYPE_SHA1;

    public static final String NUMBYTES = "numBytes";
    public static final String CREATED_AT = "createdAt";
    public static final String CLIENTMTIME = "clientMTime";


    protected RFile(Map<String, String> properties) {
        super(properties);
    }

    @Override
    public EntryType getType() {
        return EntryType.FILE;
    }


}
