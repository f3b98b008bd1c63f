package de.brilaro.keyvalue;

import de.brilaro.core.collections.Collections;
import de.brilaro.core.collections.Maps;
import de.brilaro.core.io.FileDataInputStream;
import de.brilaro.core.io.FileDataOutputStream;
import de.brilaro.core.io.UtilFile;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Manages the configurations of a pool of keyspaces, persisted as a single file
 * named after the pool inside the pool folder.
 */
public class KeyspacePoolManager {
    /**
     * Every save and load prints its file path to standard output while this is true.
     */
    private static final boolean DEBUG = true;
    public static final String DEFAULT_KEYSPACE_FOLDER = "DEFAULT_KEYSPACE_FOLDER";
    public static final String POOL_SETTINGS = "POOL_SETTINGS";

    private List<Map<String, String>> mKeyspaces = new ArrayList<Map<String, String>>();
    private String mName;
    private File mFolder;
    private long mTotalAllowedQuota;
    private ArrayList<IKeyspaceConfigurationObserver> mObservers = new ArrayList<IKeyspaceConfigurationObserver>(3);

    public KeyspacePoolManager(File directory, String keyspacePoolName, long totalAllowedQuota) {
        mTotalAllowedQuota = totalAllowedQuota;
        mFolder = directory;
        mName = keyspacePoolName;
    }

    public KeyspacePoolManager(File directory, String keyspacePoolName) {
        this(directory, keyspacePoolName, Long.MAX_VALUE);
    }

    public void setTotalAllowedQuota(long totalAllowedQuota) {
        mTotalAllowedQuota = totalAllowedQuota;
        redistributeQuota();
    }

    /**
     * Create a builder instance, for easier configuration construction without any values set
     *
     * @return new builder instance
     */
    public KeyspacePropertiesBuilder createBuilder() {
        return new KeyspacePropertiesBuilder();
    }

    /**
     * Redistributes the keyspace quotas proportionally, so that no more space than allowed is used.
     */
    public void redistributeQuota() {
        // Sums the initial quota values rather than the current ones, so earlier shrinking does
        // not hide what the keyspaces originally asked for.
        long usedBytes = calulateUsedSpace(true);

        // Within the limit, quotas are left as they are, and a quota shrunk earlier is not raised
        // back here.
        if (usedBytes > mTotalAllowedQuota) {
            // redistibute
            final long allInUse = usedBytes;
            // Percentage of the allowed space that is claimed. For example, 10MB claimed against
            // 5MB allowed gives 200, and each quota becomes init / 200 * 100, which is half its
            // initial value.
            final float factor = ((float) (allInUse * 100L)) / ((float) mTotalAllowedQuota);

            // e.g. we have a 5MB allowed size. there are 10MB 'in use'. so
            // the new maximum size must be (5/10) * myOldQuota.
            for (int i = 0; i < getKeyspaces().size(); i++) {
                // The builder wraps the stored map itself, since getKeyspaces() copies only the
                // list, so setQuota below writes straight into the pool config.
                KeyspacePropertiesBuilder b = new KeyspacePropertiesBuilder(getKeyspaces().get(i));
                if (b.hasQuota()) {

                    // Scaling always starts from the initial value, so repeated calls give the
                    // same result instead of shrinking further each time. A keyspace without an
                    // initial value counts as the whole pool quota.
                    long newQuota = (long) ((b.getQuotaInitValue() == Long.MAX_VALUE ? mTotalAllowedQuota : b.getQuotaInitValue()) / factor * 100);
                    b.setQuota(newQuota);
                }
            }
        }

        // Saves even when no quota changed. A write failure is only printed and never reaches the
        // caller.
        try {
            save();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the amount of claimed space.
     *
     * @param initValues if true, the sum of the max possible sizes will be returned, if false
     *                   the current sum of quota will be returned
     * @return the claimed space in bytes
     */
    public long calulateUsedSpace(boolean initValues) {
        long usedBytes = 0;
        for (int i = 0; i < getKeyspaces().size(); i++) {
            KeyspacePropertiesBuilder b = new KeyspacePropertiesBuilder(getKeyspaces().get(i));
            // Only keyspaces with a quota class take part. A size set without a class is ignored.
            if (b.hasQuota()) {
                if (initValues) {
                    // Long.MAX_VALUE means no value was set, and such a keyspace weighs as much as
                    // the full pool quota.
                    usedBytes += b.getQuotaInitValue() == Long.MAX_VALUE ? mTotalAllowedQuota : b.getQuotaInitValue();
                } else {
                    usedBytes += b.getQuota() == Long.MAX_VALUE ? mTotalAllowedQuota : b.getQuota();
                }

            }
        }
        return usedBytes;
    }

    /**
     * Returns the maximum value which can be claimed by keyspace quotas.
     *
     * @return the total allowed quota space
     */

    public long getTotalAllowedQuotaSpace() {
        return mTotalAllowedQuota;
    }


    /**
     * See {@link de.brilaro.keyvalue.KeyspacePoolManager#load(boolean)}.
     * The reset flag is set to true.
     *
     * @throws IOException if the configuration cannot be loaded
     */
    public synchronized void load() throws IOException {
        load(true);
    }

    /**
     * Loads the keyspace pool configuration from the filesystem to memory.
     * If the underlying configuration cannot be loaded, it may be deleted and
     * set to a different state.
     *
     * @param resetOnError if true, an incompatible or broken configuration file will be deleted
     *                     and a new empty configuration is used.
     * @throws IOException if the configuration cannot be loaded and resetOnError is false
     */
    public synchronized void load(boolean resetOnError) throws IOException {
        File f = new File(mFolder, mName);
        // A missing file is not an error and simply means an empty pool.
        if (!f.exists()) {
            mKeyspaces = new ArrayList<Map<String, String>>();
        } else {
            try {
                // Any exception, including runtime errors while parsing, counts as a broken file.
                mKeyspaces = load(f);
            } catch (Exception e) {
                if (!resetOnError) {
                    throw new IOException("cannot load " + f, e);
                } else {
                    e.printStackTrace();
                    // Drops the unreadable file and continues with an empty pool. The next save()
                    // writes a new file.
                    f.delete();
                    mKeyspaces = new ArrayList<Map<String, String>>();
                }
            }

        }
    }

    public void registerObserver(IKeyspaceConfigurationObserver o) {
        // Removing first means registering the same observer twice does not deliver each event
        // twice.
        unregisterObserver(o);
        mObservers.add(o);
    }

    public void unregisterObserver(IKeyspaceConfigurationObserver o) {
        mObservers.remove(o);
    }

    /**
     * Observers are called in registration order on the calling thread. An exception from one
     * stops the rest.
     */
    private void notifyUpdate(Map<String, String> oldV, Map<String, String> newV) {
        for (int i = 0; i < mObservers.size(); i++) {
            mObservers.get(i).onKeyspaceConfigurationChanged(this, oldV, newV);
        }
    }

    private void notifyRemove(Map<String, String> oldV) {
        for (int i = 0; i < mObservers.size(); i++) {
            mObservers.get(i).onKeyspaceConfigurationRemoved(this, oldV);
        }
    }

    private void notifyAdd(Map<String, String> oldV) {
        for (int i = 0; i < mObservers.size(); i++) {
            mObservers.get(i).onKeyspaceConfigurationAdded(this, oldV);
        }
    }


    /**
     * Save the current keymap to the filesystem at the
     * {@link de.brilaro.keyvalue.KeyspacePoolManager#mFolder}
     *
     * @throws IOException if writing fails
     */
    public synchronized void save() throws IOException {
        // Writes to a temp file first, so the target is only replaced after the whole list was
        // written. If writing throws, the previous file stays untouched and the temp file is
        // removed.
        File tmp = new File(mFolder, mName + ".tmp");
        try {
            save(mKeyspaces, tmp);
            File target = new File(mFolder, mName);
            if (!tmp.renameTo(target)) {
                UtilFile.delete(target);
                UtilFile.verifiedRename(tmp, target);
            }
        } finally {
            UtilFile.delete(tmp);
        }
    }

    public String getPoolName() {
        return mName;
    }

    /**
     * Returns all keyspaces from the pool configuration.
     * Thread safe.
     *
     * @return a new List instance
     */
    public synchronized List<Map<String, String>> getKeyspaces() {
        // The POOL_SETTINGS entry is left out. The list is new, but the maps are the stored
        // instances, so changing them changes the pool config.
        ArrayList<Map<String, String>> maps = new ArrayList<Map<String, String>>(mKeyspaces.size());
        for (Map<String, String> map : mKeyspaces) {
            if (!map.containsKey(POOL_SETTINGS)) {
                maps.add(map);
            }
        }
        return maps;
    }

    /**
     * Returns all keyspaces ids from the pool configuration.
     * Thread safe.
     *
     * @return a new List instance
     */
    public synchronized List<String> getKeyspaceIds() {
        ArrayList<String> maps = new ArrayList<String>(mKeyspaces.size());
        for (Map<String, String> map : mKeyspaces) {
            if (!map.containsKey(POOL_SETTINGS)) {
                maps.add(map.get(KeyspacePropertiesBuilder.KEYSPACE_ID));
            }
        }
        return maps;
    }

    /**
     * Returns the keyspace specific configuration
     * of a keyspace with the given id.
     * Thread safe.
     *
     * @param id the keyspace id
     * @return the configuration or null if not found
     */
    public synchronized Map<String, String> getKeyspace(String id) {
        // Unlike getKeyspaces(), this searches every entry, including the settings entry, which
        // getSettings() relies on.
        for (int i = 0; i < mKeyspaces.size(); i++) {
            String lid = mKeyspaces.get(i).get(KeyspacePropertiesBuilder.KEYSPACE_ID);
            if (lid.equals(id)) {
                return mKeyspaces.get(i);
            }
        }
        return null;
    }

    /**
     * Checks if the given id is already known in the configuration.
     *
     * @param id the keyspace id
     * @return true if a configuration with this id exists
     */
    public boolean exists(String id) {
        return getKeyspace(id) != null;
    }


    /**
     * Appends the configuration as a keyspace. For checking, see {@link de.brilaro.keyvalue.KeyspacePoolManager#exists(String)}.
     * After making changes, it is necessary to invoke {@link de.brilaro.keyvalue.KeyspacePoolManager#save()}, to
     * persist the changes to the filesystem.
     * Thread safe.
     *
     * @param config the keyspace configuration
     * @throws IllegalArgumentException if the id is not set or another keyspace with the same id is already present.
     */
    public void addKeyspace(Map<String, String> config) {
        // Observers are notified only after the synchronized insert succeeded. A rejected config
        // triggers no event.
        internalAdd(config);
        notifyAdd(config);
    }

    private synchronized void internalAdd(Map<String, String> config) {
        if (config == null) {
            throw new IllegalArgumentException("config cannot be null");
        }
        String id = config.get(KeyspacePropertiesBuilder.KEYSPACE_ID);
        if (id == null) {
            throw new IllegalArgumentException("keyspace id is missing " + KeyspacePropertiesBuilder.KEYSPACE_ID);
        }

        // checks if another keyspace entry with the same id is already present
        for (int i = 0; i < mKeyspaces.size(); i++) {
            String lid = mKeyspaces.get(i).get(KeyspacePropertiesBuilder.KEYSPACE_ID);
            if (lid.equals(id)) {
                throw new IllegalArgumentException("another keyspace with the same id is already defined: " + lid);
            }
        }

        mKeyspaces.add(config);
    }

    /**
     * See {@link #addKeyspace(java.util.Map)}.
     *
     * @param builder the builder holding the configuration
     */
    public void addKeyspace(KeyspacePropertiesBuilder builder) {
        addKeyspace(builder.getProperties());
    }

    /**
     * Removes a keyspace from the pool config.
     * Thread safe.
     *
     * @param id the keyspace id
     * @return the removed config instance or null if not found or already removed
     */
    public Map<String, String> removeKeyspace(String id) {
        Map<String, String> r = internalRemove(id);
        if (r != null) {
            notifyRemove(r);
        }
        return r;
    }

    private synchronized Map<String, String> internalRemove(String id) {
        if (id == null) {
            throw new IllegalArgumentException("id must not be null");
        }
        for (int i = 0; i < mKeyspaces.size(); i++) {
            String lid = mKeyspaces.get(i).get(KeyspacePropertiesBuilder.KEYSPACE_ID);
            if (lid.equals(id)) {
                return mKeyspaces.remove(i);
            }
        }

        return null;
    }

    /**
     * Updates or adds a keyspace. It also recomputes proportionally the quotas,
     * persists the changes to disk.
     * Thread safe.
     *
     * @param config the keyspace configuration
     * @return true if there really was an update, false otherwise
     * @throws IOException if config changed but write is failed
     */
    public boolean updateKeyspace(Map<String, String> config) throws IOException {
        String id = config.get(KeyspacePropertiesBuilder.KEYSPACE_ID);
        if (exists(id)) {
            Map<String, String> other = getKeyspace(id);
            // An unchanged config causes no notification and no second save.
            if (Collections.valuesEquals(config, other)) {
                // nothing changed
                return false;
            } else {
                // Removing and re-adding moves the entry to the end of the list. Both steps
                // run under one lock.
                Map<String, String> old;
                synchronized (this) {
                    old = internalRemove(id);
                    internalAdd(config);
                }
                redistributeQuota();
                notifyUpdate(old, config);
                save();
            }


        } else {
            addKeyspace(config);
            redistributeQuota();
            save();
        }
        return true;
    }

    /**
     * Builder sugar.
     * See {@link #updateKeyspace(java.util.Map)}.
     *
     * @param builder the builder holding the configuration
     */
    public void updateKeyspace(KeyspacePropertiesBuilder builder) throws IOException {
        updateKeyspace(builder.getProperties());
    }


    /**
     * Returns the special POOL_SETTINGS keyspace config, which may be null.
     * This keyspace is a virtual one, because it is not in the keyset list,
     * and not registered. It is this internal one, for configuring the keyspace
     * pool itself.
     * Thread safe.
     *
     * @return the settings properties map
     */
    public Map<String, String> getSettings() {
        return getKeyspace(POOL_SETTINGS);
    }

    /**
     * Update or add the pool settings config.
     * Thread safe.
     *
     * @param config the settings
     * @throws IOException if writing fails
     */
    public synchronized void updateSettings(Map<String, String> config) throws IOException {
        // Adds the marker keys to the caller's map, then stores a copy, so later changes by the
        // caller do not reach the stored entry.
        config.put(POOL_SETTINGS, "");
        config.put(KeyspacePropertiesBuilder.KEYSPACE_ID, POOL_SETTINGS);
        updateKeyspace(new HashMap<String, String>(config));
    }

    /**
     * Removes all keyspace configs.
     * This invokes {@link de.brilaro.keyvalue.KeyspacePoolManager#removeKeyspace(String)} for every keyspace found.
     * Thread safe.
     *
     * @return a list containing every previous keyspace config
     */
    public synchronized List<Map<String, String>> clear() {
        ArrayList<Map<String, String>> removed = new ArrayList<Map<String, String>>();
        // getKeyspaceIds() excludes the settings entry, so the pool settings survive clear().
        // Removals are not saved here, and each one notifies observers.
        for (String id : getKeyspaceIds()) {
            removed.add(removeKeyspace(id));
        }
        return removed;
    }

    public static void save(List<Map<String, String>> maps, File f) throws IOException {
        logD(KeyspacePoolManager.class, "save to " + f);
        FileDataOutputStream out = new FileDataOutputStream(f);
        try {
            Maps.write(maps, out);
        } finally {
            // Syncs in finally, so whatever was written reaches storage before close, even when
            // writing failed.
            out.sync();
            out.close();
        }
    }

    public static List<Map<String, String>> load(File f) throws IOException {
        logD(KeyspacePoolManager.class, "load from " + f);
        FileDataInputStream in = new FileDataInputStream(f);
        try {
            return Maps.read(in);
        } finally {
            in.close();
        }
    }

    private static void logD(Class<?> c, String s) {
        if (DEBUG) {
            System.out.println(c.getName() + ": " + s);
        }
    }
}
