/*
 * Stores values in a generic block store and maps each key to a DAT entry. The entry's first
 * payload packs the block address and byte size, and its second payload holds a CRC32 of the data.
 * Reads and writes look up the entry through the key manager, pass a block context to the caller's
 * stage, then check or record the CRC32. The instance acts as its own transaction:
 * transactionStart creates an on-disk dirty flag, commit signals the flush helper, and
 * persistenceFlush writes both stores before removing the flag. A static map of absolute folder
 * paths allows one open instance per storage directory, and create scrubs the stores when it finds
 * a dirty flag left by a run that never flushed.
 */
package de.brilaro.keyvalue.keyspaces;

import de.brilaro.core.io.files.Filesystem;
import de.brilaro.core.lang.Bits;
import de.brilaro.core.lang.NotYetImplementedException;
import de.brilaro.keyvalue.ICustomTransactionStage;
import de.brilaro.keyvalue.IKey;
import de.brilaro.keyvalue.IKeyspacePool;
import de.brilaro.keyvalue.IKeyspaceTransaction;
import de.brilaro.keyvalue.IReadContext;
import de.brilaro.keyvalue.IWriteContext;
import de.brilaro.keyvalue.KeyspacePropertiesBuilder;
import de.brilaro.keyvalue.internal.AbsKeyspace;
import de.brilaro.keyvalue.internal.BlockManager;
import de.brilaro.keyvalue.internal.DATEntry;
import de.brilaro.keyvalue.internal.DefaultKeymanager;
import de.brilaro.keyvalue.internal.FlushHelper;
import de.brilaro.keyvalue.internal.GenericBlockStoreSimple;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

/**
 * This implementation uses the generic block store for data storage and the default key manager for key->d handling.
 * <p>
 * Transactionless means, that we do not support transactions with any isolation level or durability.
 * <p>
 * Therefore the transaction is just the same API as the underlying keyspace.
 */
public class KeyspaceGenericBlocksTransactionless extends AbsKeyspace implements IKeyspaceTransaction {
    /**
     * Gates only the final "scrub complete" message; the warnings scrub logs are written
     * regardless of this flag.
     */
    private final static boolean DEBUG = true;
    // checks if someone tries to create a second transactionless
    private final static Map<String, Void> sCheckMap = Collections.synchronizedMap(new HashMap<String, Void>());

    /**
     * Storage directory whose absolute path is the key in sCheckMap, so create, destroy and
     * crashDown all add or remove the claim through this same File.
     */
    private File mBaseFolder;
    /**
     * The "open.flag" file in the base folder. If it exists on disk, data changed after the last
     * persistenceFlush, and the next create runs a scrub.
     */
    private File mDirtyFlag;
    private DefaultKeymanager mKeymanager;
    private GenericBlockStoreSimple mDataStore;

    private boolean mDestroyed;
    private FlushHelper mFlushHelper;
    private Map<String, String> mProperties;

    /**
     * True once transactionStart has created the flag file after the last flush, so the file is
     * created only once per flush cycle.
     */
    private boolean mDirty;

    @Override
    public void create(IKeyspacePool parent, Map<String, String> properties) throws Exception {
        super.create(parent, properties);
        mProperties = properties;

        final KeyspacePropertiesBuilder builder = new KeyspacePropertiesBuilder(properties);
        byte adt = builder.getADTHint();

        // initialize basefolder
        mBaseFolder = builder.getStorageDirectory();
        // The check and the put run under the map's own lock so they happen as one step; a second
        // create on the same absolute path throws before any file is touched.
        synchronized (sCheckMap) {
            if (sCheckMap.containsKey(mBaseFolder.getAbsolutePath())) {
                throw new IllegalStateException("you are not allowed to create another instance on " + mBaseFolder);
            }
            sCheckMap.put(mBaseFolder.getAbsolutePath(), null);
        }

        // Each failure after the claim removes the path again; otherwise no later instance could
        // open this folder while the JVM runs.
        if (!Filesystem.getInstance().mkDirs(mBaseFolder)) {
            sCheckMap.remove(mBaseFolder.getAbsolutePath());
            throw new IOException("the directory is not available " + mBaseFolder);
        }
        mDirtyFlag = new File(builder.getStorageDirectory(), "open.flag");

        int maxChunks = builder.getBlocksMax();
        int chunkSize = builder.getBlocksSize();
        int chunksPrealloc = builder.getBlocksPrealloc();

        // Only the block size is validated; maxChunks and chunksPrealloc are passed into the block
        // configuration as given.
        if (chunkSize <= 0) {
            sCheckMap.remove(mBaseFolder.getAbsolutePath());
            throw new IllegalArgumentException("no valid chunksize specified");
        }


        mKeymanager = new DefaultKeymanager(mBaseFolder, adt);
        final BlockManager.BlockConfiguration cfg = new BlockManager.BlockConfiguration();
        cfg.expandBlocks = chunksPrealloc;
        cfg.blockSize = chunkSize;
        cfg.maxBlocks = maxChunks;

        mDataStore = new GenericBlockStoreSimple(mBaseFolder, cfg);
        // do not flush manually here
        mDataStore.setCommitMode(KeyspacePropertiesBuilder.FlushMode.FLUSH_NEVER);
        // Neither store flushes on its own, so persistence happens only through the FlushHelper or
        // an explicit persistenceFlush, which keeps both stores and the dirty flag in step.
        mKeymanager.setCommitMode(KeyspacePropertiesBuilder.FlushMode.FLUSH_NEVER);

        // A leftover flag means the previous instance never reached persistenceFlush, so keys and
        // blocks may disagree; scrub removes entries that no longer match. Both stores must
        // already exist at this point.
        if (mDirtyFlag.exists()) {
            log("WARNING: keyspace has dirty flag");
            scrub(true);
        }
        // Recreated at once, so a freshly opened keyspace counts as dirty on disk until its first
        // flush, even though mDirty is still false.
        mDirtyFlag.createNewFile();

        // The helper calls persistenceFlush when its flush mode decides after commit reports
        // changed data; setCommitMode must come after this line because it uses the helper.
        mFlushHelper = new FlushHelper(builder.getId(), new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                persistenceFlush();
                return null;
            }
        });
        setCommitMode(builder.getCommitMode());
    }

    public void setCommitMode(final KeyspacePropertiesBuilder.FlushMode mode) {
        mFlushHelper.setFlushMode(mode);
    }

    /**
     * Payload0 holds the address in its first int and the size in its second; createD(key, 7,
     * 1024, crc) stores Bits.asLong(7, 1024), and getDAddress and getDSize recover 7 and 1024.
     */
    private int getDAddress(DATEntry e) {
        return Bits.asFirstInt(e.getPayload0());
    }

    private int getDSize(DATEntry e) {
        return Bits.asSecondInt(e.getPayload0());
    }

    private int getCRC32(DATEntry e) {
        return Bits.asFirstInt(e.getPayload1());
    }

    @Override
    public synchronized Iterator<IKey> iterator() {
        return new Iterator<IKey>() {
            private IKey current;
            private Iterator<IKey> it = mKeymanager.getBackedMap().keySet().iterator();

            @Override
            public boolean hasNext() {
                return it.hasNext();
            }

            @Override
            public IKey next() {
                current = it.next();
                return mKeymanager.getADType() == 0 ? current : new LocalKey(current);
            }

            @Override
            public void remove() {
                // Removing also frees the entry's data block and invalidates the key manager; a
                // key already missing from the map leaves the store untouched.
                if (current == null) {
                    throw new IllegalStateException("you are before the first entry");
                } else {
                    try {
                        DATEntry entry = mKeymanager.getBackedMap().remove(current);
                        if (entry != null) {
                            mDataStore.delete(getDAddress(entry));
                            mKeymanager.invalidate();
                        }
                    } catch (Exception e) {
                        throw new RuntimeException(e);
                    }
                }
            }
        };
    }

    @Override
    public synchronized <Type> Type read(IKey key, ICustomTransactionStage<IReadContext, Type> transferable) throws Exception {
        final Type result;
        final IKey mykey = provideKey(key);
        final DATEntry entry = mKeymanager.getBackedMap().get(mykey);
        if (entry == null) {
            result = null;
        } else {
            int adr = getDAddress(entry);
            long size = getDSize(entry);
            // let the user read the data from a given address
            GenericBlockStoreSimple.IReadContextCRC32 read = mDataStore.read(adr);

            result = transferable.process(read);

            if (getCRC32(entry) != read.getCRC32()) {
                throw new IOException("crc32 does not match returned data. Usually this happens if key data is not in sync with data. Do a scrub to repair.");
            }
            notifyTransactionRead(this, key, size);
        }

        return result;
    }

    /**
     * The second payload carries the CRC32 in its first int and zero in its second.
     */
    private DATEntry createD(IKey key, int adr, int size, int crc32) {
        return mKeymanager.createEntry(key, false, Bits.asLong(adr, size), Bits.asLong(crc32, 0));
    }

    @Override
    public synchronized void write(IKey key, ICustomTransactionStage<IWriteContext, Void> transferable) throws Exception {
        IKey mykey = provideKey(key);
        DATEntry entry = mKeymanager.getBackedMap().get(mykey);
        final boolean created;
        final long oldSize;
        final int adr;
        if (entry == null) {
            adr = mDataStore.create();
            created = true;
            oldSize = 0;
        } else {
            adr = getDAddress(entry);
            oldSize = getDSize(entry);
            created = false;
        }

        try {
            final GenericBlockStoreSimple.IWriteContextWritten write = mDataStore.write(adr);
            transferable.process(write);
            // Size and CRC come from the write context after process, so they describe the bytes
            // actually written rather than any size the caller announced.
            entry = createD(key, adr, write.getWrittenBytes(), write.getCRC32());
            mKeymanager.getBackedMap().put(mykey, entry);
            mKeymanager.invalidate();
            notifyTransactionWritten(this, key, oldSize, getDSize(entry));
        } catch (Exception e) {
            if (created) {
                // rollback adding this block of data
                mDataStore.delete(adr);
            }
            throw e;
        }
    }

    /**
     * LocalKey instances come from this keyspace's iterator and already hold the manager's key, so
     * they are unwrapped; any other key goes through createKey. The exact class comparison matches
     * only LocalKey itself.
     */
    private IKey provideKey(IKey key) {
        IKey mykey;
        if (key.getClass() == LocalKey.class) {
            mykey = ((LocalKey) key).getKey();
        } else {
            mykey = mKeymanager.createKey(key, true);
        }
        return mykey;
    }

    @Override
    public synchronized boolean exists(IKey key) throws Exception {
        IKey mykey = provideKey(key);

        return mKeymanager.getBackedMap().containsKey(mykey);
    }

    @Override
    public synchronized long size(IKey key) throws Exception {
        IKey mykey = provideKey(key);
        DATEntry entry = mKeymanager.getBackedMap().get(mykey);

        // An absent key reports 0, the same as an empty value; exists tells the two apart.
        return entry == null ? 0 : getDSize(entry);
    }

    @Override
    public synchronized void delete(IKey key) throws Exception {
        IKey mykey = provideKey(key);
        DATEntry entry = mKeymanager.getBackedMap().remove(mykey);
        if (entry != null) {
            // delete data
            mDataStore.delete(getDAddress(entry));
            mKeymanager.invalidate();
            notifyTransactionDeleted(this, key, getDSize(entry));
        }


    }

    @Override
    public Iterator<IKey> list() throws Throwable {
        return iterator();
    }

    @Override
    public void clear() throws Exception {
        throw new NotYetImplementedException("yet");
    }

    @Override
    public void rollback() throws Exception {
        // no rollback... delegate to event handling
        notifyTransactionRolledBack(this);
    }

    @Override
    public void commit() throws Exception {
        // Listeners are notified first; the flush helper then decides by its mode whether to
        // persist now.
        notifyTransactionCommitted(this);
        // but make the commit request to any flush helper
        mFlushHelper.dataChanged();
    }

    @Override
    public IKeyspaceTransaction transactionStart() throws Exception {
        if (!mDirty) {
            mDirty = true;
            mDirtyFlag.createNewFile();
        }
        notifyTransactionStart(this);
        return this;
    }


    @Override
    public synchronized void destroy() throws Exception {
        if (!mDestroyed) {
            persistenceFlush();
            mKeymanager.destroy();
            mDataStore.destroy();
            sCheckMap.remove(mBaseFolder.getAbsolutePath());
            mDestroyed = true;
        }
    }

    @Override
    public boolean isDestroyed() {
        return mDestroyed;
    }


    @Override
    public void finalize() throws Throwable {
        destroy();
        super.finalize();
    }

    @Override
    public synchronized void persistenceFlush() throws Exception {
        mDataStore.persistenceFlush();
        mKeymanager.persistenceFlush();
        mDirtyFlag.delete();
        mDirty = false;
    }

    @Override
    public String getName() {
        return mProperties.get("KEYSPACE_NAME");
    }


    @Override
    public synchronized void crashDown() throws Exception {
        mDestroyed = true;
        mKeymanager.crashDown();
        mDataStore.crashDown();
        sCheckMap.remove(mBaseFolder.getAbsolutePath());
    }

    private void log(String s) {
        System.err.println(getClass().getName() + ": " + s);
    }

    @Override
    public boolean scrub(boolean repair) throws Exception {
        log("scrubbing...");
        // repairs are always applied
        final boolean repairs = true;

        // scrub the data layer first
        final GenericBlockStoreSimple store = mDataStore;
        // The block store first repairs itself; the loop below then checks each key entry against
        // the resulting allocation.
        store.scrub(repairs);

        // and now we check every dat entry against the datastore blocks
        final int blocksAllocated = store.getDebugStore().getDebugAllocatedBlocks();
        final List<Integer> blocksFree = store.getDebugStore().getDebugFreeBlocks();
        // For example, 10 allocated and 3 free blocks give 7 used; a key count other than 7 is
        // only logged.
        final int blocksUsed = blocksAllocated - blocksFree.size();
        final List<DATEntry> entries = mKeymanager.getAllValues();
        if (entries.size() != blocksUsed) {
            log("having entries " + entries.size() + " but active blocks are " + blocksUsed);
        }
        for (DATEntry e : entries) {
            boolean delete = false;
            final int adr = getDAddress(e);
            final int size = getDSize(e);
            // Entries pointing outside the allocated area or at a freed block are removed before
            // validate runs, so validate only sees allocated, in-use addresses.
            if (adr < 0 || adr >= blocksAllocated) {
                log("entry is referencing to a block address which is outside of the allocated area: " + adr + " >= " + blocksAllocated);
                delete = true;
            }
            if (blocksFree.contains(adr)) {
                log("entry is referencing to a freed block " + adr);
                delete = true;
            }

            if (delete && repairs) {
                log("deleting entry " + e.getKey());
                // Only the key is removed from the backed map; no block is freed here.
                mKeymanager.getBackedMap().remove(mKeymanager.createKey(e));
                continue;
            }

            // validate returns two CRCs packed in one long: first the CRC stored with the block,
            // second the one recomputed from its data. A mismatch between those two means the
            // block is corrupt; a mismatch between the stored CRC and the entry's CRC means keys
            // and data are out of sync. Either case removes the entry.
            long crc32s = store.validate(adr);
            int crc32Expected = Bits.asFirstInt(crc32s);
            int crc32Calculated = Bits.asSecondInt(crc32s);
            int myCrc32 = getCRC32(e);

            if (crc32Expected != crc32Calculated) {
                log("datacorruption inside of the store: crc32 mismatch on " + adr);
                delete = true;
            }

            if (crc32Expected != myCrc32) {
                log("key/store data desync: crc32 mismatch on " + adr);
                delete = true;
            }

            if (delete && repairs) {
                log("deleting entry " + e.getKey());
                mKeymanager.getBackedMap().remove(mKeymanager.createKey(e));
            }
        }
        if (DEBUG) {
            log("scrub complete");
        }
        return false;
    }

    /**
     * Marks a key as already belonging to this keyspace's key manager; getData delegates to the
     * wrapped key.
     */
    public static final class LocalKey implements IKey, Serializable {
        private static final long serialVersionUID = -3212068701722783098L;
        private final IKey key;

        public LocalKey(IKey key) {
            this.key = key;
        }

        @Override
        public byte[] getData() {
            return key.getData();
        }

        public IKey getKey() {
            return key;
        }
    }
}
