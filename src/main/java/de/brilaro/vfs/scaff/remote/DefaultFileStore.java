/*
 * Maps an entry id to one metadata file inside a per-entry directory under a base directory, where
 * the id is hashed with SHA-1 and the enum picks which JSON file is meant.
 */
package de.brilaro.vfs.scaff.remote;

import de.brilaro.core.io.UtilHash;

import java.io.File;

public class DefaultFileStore {

    private File mBase;
    private long mMaxNumBytes;

    /**
     * The layout is base/<first hash char>/<hash>/<fname>, so equal ids always resolve to the same
     * directory; for a hash starting with 'a' and type SYNC this gives base/a/<hash>/sync.json.
     */
    private File lookup(String id, LUType type){
        String hash = UtilHash.getSHA1(id);
        return new File(mBase,hash.charAt(0)+"/"+hash+"/"+type.fname);
    }


    public enum LUType {
        META("meta.json"),
        SYNC("sync.json"),
        ;

        private final String fname;

        LUType(String fname) {
            this.fname = fname;
        }
    }


}
