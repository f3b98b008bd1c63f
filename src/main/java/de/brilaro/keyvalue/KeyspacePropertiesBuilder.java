/*
 * Stores one keyspace's settings as a map of strings: each setter writes a value under one of the
 * key constants, and each getter parses it back, using a default when the key is absent. The
 * builder works on the map it holds, not a copy, so edits go straight into that map.
 * KeyspacePoolManager relies on this: it wraps its stored maps in a builder, calls setQuota, and
 * then saves the changed map.
 */
package de.brilaro.keyvalue;

import de.brilaro.keyvalue.keyspaces.KeyspaceFiles;
import de.brilaro.keyvalue.keyspaces.KeyspaceInMemory;
import de.brilaro.keyvalue.quota.QuotaLFU;
import de.brilaro.keyvalue.quota.QuotaLRU;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * This builder creates the properties map for a single keyspace to be created.
 */
public class KeyspacePropertiesBuilder {

    /**
     * These key strings end up in the saved pool file, so changing a value here leaves existing
     * entries stored under the old key. Use each value exactly as it stands, even where it differs
     * from the constant's name.
     */
    public static final String KEYSPACE_FOLDER = "KEYSPACE_FOLDER";
    public static final String KEYSPACE_FILE = "KEYSPACE_FILE";
    /**
     * The pool manager looks entries up by this key and rejects a map that lacks it.
     */
    public static final String KEYSPACE_ID = "KEYSPACE_NAME";
    public static final String KEYSPACE_READONLY = "KEYSPACE_READONLY";


    public static final String KEYSPACE_CHUNKS_MAX = "KEYSPACE_CHUNKS_MAX";
    public static final String KEYSPACE_CHUNKS_PREALLOCATE = "KEYSPACE_CHUNKS_ENLARGE";
    public static final String KEYSPACE_CHUNKS_SIZE = "KEYSPACE_CHUNKS_SIZE";
    public static final String KEYSPACE_BACKEND_CLASS = "KEYSPACE_BACKEND_CLASS";


    public static final String KEYSPACE_ADT_HINT = "KEYSPACE_ADT_HINT";
    /**
     * setADTHint stores these values as decimal strings.
     */
    public static final byte ADT_NONE = 0;
    public static final byte ADT_MD5 = 1;
    public static final byte ADT_ZIP = 2;


    public static final String KEYSPACE_COMMIT_MODE = "KEYSPACE_COMMIT_MODE";


    public static final String QUOTA_FOLDER = "QUOTA_FOLDER";
    /**
     * Written only by the first setQuota call; redistributeQuota scales quotas from this value
     * rather than from the current size.
     */
    public static final String QUOTA_META_INIT_VALUE = "quota_meta_max";
    public static final String KEYSPACE_QUOTA_CLASS = "KEYSPACE_QUOTA_CLASS";
    public static final String KEYSPACE_QUOTA_SIZE = "KEYSPACE_QUOTA_SIZE";
    public static final String KEYSPACE_QUOTA_STRATEGY_NONE = "KEYSPACE_QUOTA_STRATEGY_NONE";
    public static final String KEYSPACE_QUOTA_STRATEGY_RM_LEAST_READ = "KEYSPACE_QUOTA_STRATEGY_RM_LEAST_READ";

    protected Map<String, String> mProperties;

    /**
     * The given map is kept by reference, so the caller sees every change the builder makes; null
     * gets an empty HashMap.
     */
    public KeyspacePropertiesBuilder(Map<String, String> mProperties) {
        if (mProperties != null) {
            this.mProperties = mProperties;
        } else {
            this.mProperties = new HashMap<String, String>();
        }
    }

    public KeyspacePropertiesBuilder() {
        mProperties = new HashMap<String, String>();
    }

    public KeyspacePropertiesBuilder setKeyspaceClassTransient() {
        setKeyspaceClass(KeyspaceInMemory.class);
        return this;
    }

    public KeyspacePropertiesBuilder setKeyspaceClassPersistent() {
        setKeyspaceClass(KeyspaceFiles.class);

        return this;
    }


    public KeyspacePropertiesBuilder setKeyspaceClass(Class<? extends IKeyspaceBackend> c) {
        // Only the class name is stored, so the map stays all strings; getKeyspaceClass turns it
        // back into a class.
        mProperties.put(KEYSPACE_BACKEND_CLASS, c.getName());
        return this;
    }

    public Class<? extends IKeyspaceBackend> getKeyspaceClass() throws ClassNotFoundException {
        // With no class set, the default is KeyspaceFiles. A stored name that cannot be loaded
        // raises ClassNotFoundException.
        return mProperties.get(KEYSPACE_BACKEND_CLASS) == null ? KeyspaceFiles.class : (Class<? extends IKeyspaceBackend>) Class.forName(mProperties.get(KEYSPACE_BACKEND_CLASS));
    }

    public KeyspacePropertiesBuilder setQuotaClass(Class<? extends IQuota> c) {
        mProperties.put(KEYSPACE_QUOTA_CLASS, c.getName());
        return this;
    }

    public Class<? extends IQuota> getQuotaClass() throws ClassNotFoundException {
        // Unlike the backend class, a missing quota class gives null rather than a default.
        return mProperties.get(KEYSPACE_QUOTA_CLASS) == null ? null : (Class<? extends IQuota>) Class.forName(mProperties.get(KEYSPACE_QUOTA_CLASS));
    }

    /**
     * Sets the maximum quota which can be claimed. The first value set is also
     * remembered as the initial quota value.
     *
     * @param maxBytes the quota in bytes
     * @return this builder
     */
    public KeyspacePropertiesBuilder setQuota(long maxBytes) {
        // For example, setQuota(10485760) on a fresh map stores 10485760 as both the initial value
        // and the size. A later setQuota(5242880) from redistribution changes only the size, so
        // the initial value stays as the base.
        if (!mProperties.containsKey(QUOTA_META_INIT_VALUE)) {
            mProperties.put(QUOTA_META_INIT_VALUE, "" + maxBytes);
        }
        mProperties.put(KEYSPACE_QUOTA_SIZE, "" + maxBytes);
        return this;
    }

    public KeyspacePropertiesBuilder setReadonly() {
        mProperties.put(KEYSPACE_READONLY, "true");
        return this;
    }

    public KeyspacePropertiesBuilder setQuotaClassLRU() {
        setQuotaClass(QuotaLRU.class);
        return this;
    }

    public KeyspacePropertiesBuilder setQuotaClassLFU() {
        setQuotaClass(QuotaLFU.class);
        return this;
    }


    public long getQuota() {
        // Long.MAX_VALUE means no size was set; calulateUsedSpace counts such an entry as the
        // whole allowed quota.
        return mProperties.containsKey(KEYSPACE_QUOTA_SIZE) ? Long.parseLong(mProperties.get(KEYSPACE_QUOTA_SIZE)) : Long.MAX_VALUE;
    }

    public long getQuotaInitValue() {
        return mProperties.containsKey(QUOTA_META_INIT_VALUE) ? Long.parseLong(mProperties.get(QUOTA_META_INIT_VALUE)) : Long.MAX_VALUE;
    }

    public boolean hasQuota() {
        // Only the quota class decides this: a map with a size but no class is left out of the
        // pool's quota sums and redistribution.
        return mProperties.containsKey(KEYSPACE_QUOTA_CLASS);
    }

    public KeyspacePropertiesBuilder setStorageDirectory(File dir) {
        // The absolute path is stored so the saved value does not depend on the working directory.
        mProperties.put(KEYSPACE_FOLDER, dir.getAbsolutePath());
        return this;
    }

    public KeyspacePropertiesBuilder setStorageFile(File file) {
        mProperties.put(KEYSPACE_FILE, file.getAbsolutePath());
        return this;
    }


    public KeyspacePropertiesBuilder setQuotaDirectory(File dir) {
        mProperties.put(QUOTA_FOLDER, dir.getAbsolutePath());
        return this;
    }

    public KeyspacePropertiesBuilder setId(String keyspace) {
        mProperties.put(KEYSPACE_ID, keyspace);
        return this;
    }

    public String getId() {
        return mProperties.get(KEYSPACE_ID);
    }

    /**
     * Specify a hint, specific to the underlying keyspace implementation,
     * in order to help digesting the persisted data.
     *
     * @param type the hint, e.g. {@link #ADT_NONE}, {@link #ADT_MD5} or {@link #ADT_ZIP}
     */
    public void setADTHint(byte type) {
        mProperties.put(KEYSPACE_ADT_HINT, "" + type);
    }

    public byte getADTHint() {
        String v = mProperties.get(KEYSPACE_ADT_HINT);
        // With no hint set, the result is ADT_NONE.
        return v == null ? ADT_NONE : Byte.parseByte(v);
    }

    public File getStorageDirectory() {
        String v = mProperties.get(KEYSPACE_FOLDER);
        return v == null ? null : new File(v);
    }

    public File getStorageFile() {
        String v = mProperties.get(KEYSPACE_FILE);
        return v == null ? null : new File(v);
    }

    public File getQuotaDirectory() {
        String v = mProperties.get(QUOTA_FOLDER);
        return v == null ? null : new File(v);
    }

    public Map<String, String> getProperties() {
        // This returns the live map itself; addKeyspace(builder) adds this same map to the pool.
        return mProperties;
    }

    public KeyspacePropertiesBuilder setBlocksMax(int maxChunks) {
        mProperties.put(KEYSPACE_CHUNKS_MAX, "" + maxChunks);
        return this;
    }

    public int getBlocksMax() {
        String v = mProperties.get(KEYSPACE_CHUNKS_MAX);
        // Defaults when unset: no limit on chunks, 4096 for chunk size, and 1 preallocated chunk.
        return v == null ? Integer.MAX_VALUE : Integer.parseInt(v);
    }


    public KeyspacePropertiesBuilder setBlocksSize(int chunkSize) {
        mProperties.put(KEYSPACE_CHUNKS_SIZE, "" + chunkSize);
        return this;
    }

    public int getBlocksSize() {
        String v = mProperties.get(KEYSPACE_CHUNKS_SIZE);
        return v == null ? 4096 : Integer.parseInt(v);
    }

    public KeyspacePropertiesBuilder setBlocksPrealloc(int preallocChunks) {
        mProperties.put(KEYSPACE_CHUNKS_PREALLOCATE, "" + preallocChunks);
        return this;
    }

    public int getBlocksPrealloc() {
        String v = mProperties.get(KEYSPACE_CHUNKS_PREALLOCATE);
        return v == null ? 1 : Integer.parseInt(v);
    }


    public KeyspacePropertiesBuilder setCommitMode(FlushMode mode) {
        mProperties.put(KEYSPACE_COMMIT_MODE, mode.toString());
        return this;
    }

    /**
     * Returns the commit mode. Unknown values fall back to FLUSH_DELAYED.
     *
     * @return the parsed FlushMode. Defaults to FLUSH_DELAYED.
     */
    public FlushMode getCommitMode() {
        String v = mProperties.get(KEYSPACE_COMMIT_MODE);
        FlushMode mode = null;
        if (v == null) {
            mode = FlushMode.FLUSH_DELAYED;
        } else {
            try {
                // valueOf needs the exact constant name, which is what setCommitMode writes
                // through the enum's default toString.
                mode = FlushMode.valueOf(v);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
                mode = FlushMode.FLUSH_DELAYED;
            }
        }

        return mode;
    }


    public enum PurgeMode {
        LFU, ARC, MRU, RR, LRU, NONE;
    }

    public enum FlushMode {
        FLUSH_NEVER, FLUSH_IMMEDIATE, FLUSH_DELAYED
    }

}
