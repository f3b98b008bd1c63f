/*
 * Stores each value as a record in a ChunkStore and keeps a key index in a DefaultKeymanager,
 * whose entries hold the record's address in payload0 and its byte length in payload1. create()
 * claims the storage directory in a static per-JVM registry and builds both stores with their own
 * flushing switched off. A FlushHelper, set to the configured commit mode, then decides when
 * persistenceFlush() writes both stores. Each MyTx pairs a key-map transaction with a chunk
 * transaction. Reads, writes, commit and rollback run under the keyspace's monitor, and commit
 * releases the records that the keymanager's backed map held for every key written in the
 * transaction. destroy() or crashDown() gives the directory claim back.
 */
package de.brilaro.keyvalue.keyspaces;

import de.brilaro.core.io.files.Filesystem;
import de.brilaro.core.transaction.memory.TransactionableMap;
import de.brilaro.keyvalue.ICustomTransactionStage;
import de.brilaro.keyvalue.IKey;
import de.brilaro.keyvalue.IKeyspacePool;
import de.brilaro.keyvalue.IKeyspaceTransaction;
import de.brilaro.keyvalue.IReadContext;
import de.brilaro.keyvalue.IWriteContext;
import de.brilaro.keyvalue.KeyspacePropertiesBuilder;
import de.brilaro.keyvalue.internal.AbsKeyspace;
import de.brilaro.keyvalue.internal.ChunkStore;
import de.brilaro.keyvalue.internal.DATEntry;
import de.brilaro.keyvalue.internal.DefaultKeymanager;
import de.brilaro.keyvalue.internal.FlushHelper;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

public class KeyspaceChunked extends AbsKeyspace {

    /**
     * Absolute paths of the directories held by a live instance in this JVM; only the keys matter,
     * and every value stored is null.
     */
    private static final Map<String, Void> sCheckMap = Collections.synchronizedMap(new HashMap<String, Void>());
    private DefaultKeymanager mKeymanager;
    private ChunkStore mDataStore;
    private Map<String, String> mProperties;
    private File mBaseFolder;
    private FlushHelper mFlushHelper;
    /**
     * Set by destroy() or crashDown(); it makes destroy() do its shutdown work at most once.
     */
    private boolean mDestroyed;

    @Override
    public void create(IKeyspacePool parent, Map<String, String> properties) throws Exception {
        super.create(parent, properties);
        mProperties = properties;
        KeyspacePropertiesBuilder builder = new KeyspacePropertiesBuilder(properties);
        byte adt = builder.getADTHint();
        mBaseFolder = builder.getStorageDirectory();

        // The check and the insert share one lock, so two concurrent create() calls on the same
        // path cannot both pass. The failure paths below remove the entry again, so a later
        // create() on that folder is not refused.
        synchronized (sCheckMap) {
            if (sCheckMap.containsKey(mBaseFolder.getAbsolutePath())) {
                throw new IllegalStateException("you are not allowed to create another instance on " + mBaseFolder);
            } else {
                sCheckMap.put(mBaseFolder.getAbsolutePath(), null);
            }
        }
        if (!Filesystem.getInstance().mkDirs(mBaseFolder)) {
            sCheckMap.remove(mBaseFolder.getAbsolutePath());
            throw new IOException("the directory is not available " + mBaseFolder);
        }
        // The ADT hint reaches the keymanager here; list() later reads it back through getADType()
        // to decide whether keys are wrapped in LocalKey.
        mKeymanager = new DefaultKeymanager(mBaseFolder, adt);

        int maxChunks = builder.getBlocksMax();
        int chunkSize = builder.getBlocksSize();
        int chunksPrealloc = builder.getBlocksPrealloc();

        // Only the chunk size is validated here; a zero or negative value is rejected before any
        // ChunkStore is built.
        if (chunkSize <= 0) {
            sCheckMap.remove(mBaseFolder.getAbsolutePath());
            throw new IllegalArgumentException("no valid chunksize specified");
        }
        mDataStore = create(mBaseFolder, maxChunks, chunkSize, chunksPrealloc);
        // Neither store flushes on its own: persistenceFlush() drives both together, and the
        // FlushHelper below decides when that happens.
        mDataStore.setCommitMode(KeyspacePropertiesBuilder.FlushMode.FLUSH_NEVER);
        mKeymanager.setCommitMode(KeyspacePropertiesBuilder.FlushMode.FLUSH_NEVER);

        mFlushHelper = new FlushHelper(getName(), new Callable<Void>() {

            @Override
            public Void call() throws Exception {
                persistenceFlush();
                return null;
            }
        });
        mFlushHelper.setFlushMode(builder.getCommitMode());
    }

    @Override
    public synchronized void persistenceFlush() throws Exception {
        mDataStore.persistenceFlush();
        mKeymanager.persistenceFlush();
    }

    /**
     * Called once from create(IKeyspacePool, Map), after the directory exists and the chunk size
     * is checked; being protected, it lets a subclass supply its own ChunkStore.
     */
    protected ChunkStore create(File folder, int maxChunks, int chunkSize, int chunksPrealloc) throws IOException {
        return new ChunkStore(mBaseFolder, maxChunks, chunkSize, chunksPrealloc);
    }

    @Override
    public IKeyspaceTransaction transactionStart() throws Exception {
        return new MyTx();
    }

    @Override
    public synchronized void destroy() throws Exception {
        if (!mDestroyed) {
            mFlushHelper.destroy();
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
    public String getName() {
        // Comes from the KEYSPACE_NAME property and is null when that property is missing; the
        // FlushHelper receives this value in create().
        return mProperties.get("KEYSPACE_NAME");
    }

    private long getDAddress(DATEntry e) {
        return e.getPayload0();
    }

    private long getDSize(DATEntry e) {
        return e.getPayload1();
    }

    @Override
    public void crashDown() throws Exception {
        System.out.println("crashdown");
        mDestroyed = true;
        mKeymanager.crashDown();
        mDataStore.crashDown();
        sCheckMap.remove(mBaseFolder.getAbsolutePath());
    }

    private void log(String s) {
        System.err.println(getClass().getName() + ": " + s);
    }

    @Override
    public synchronized boolean scrub(boolean repair) throws Exception {

        log("scrubbing...");
        // check if there are entrys which either are referencing not allocated blocks or referencing
        // free blocks
        final int blocksAllocated = mDataStore.getDebugStore().getDebugAllocatedBlocks();
        final List<Integer> blocksFree = mDataStore.getDebugStore().getDebugFreeBlocks();
        final List<Integer> blocksFreeMarked = mDataStore.getDebugStore().getDebugFreeBlocksMarked();

        final int blocksUsed = blocksAllocated - blocksFree.size() - blocksFreeMarked.size();

        final List<DATEntry> entries = mKeymanager.getAllValues();
        if (entries.size() != blocksUsed) {
            log("having entries " + entries.size() + " but active blocks are " + blocksUsed);
        }

        for (DATEntry e : entries) {
            final int adr = (int) getDAddress(e);
            final int size = (int) getDSize(e);

            if (adr < 0 || adr >= blocksAllocated) {
                log("entry is referencing to a block address which is outside of the allocated area: " + adr + " >= " + blocksAllocated);
            }
            if (blocksFree.contains(adr)) {
                log("entry is referencing to a freed block " + adr);
            }
            if (blocksFreeMarked.contains(adr)) {
                log("entry is referencing to a block marked as free " + adr);
            }
        }
        log("scrub complete");
        return super.scrub(repair);
    }

    /**
     * Wraps a key already in the keymanager's internal form; provideKey() unwraps it instead of
     * converting it again through createKey().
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

    /**
     * mOverwritten gathers every key written through this transaction; mComplete makes a second
     * commit or rollback throw.
     */
    private class MyTx implements IKeyspaceTransaction {

        private final TransactionableMap<IKey, DATEntry> mKeyTx;
        private final ChunkStore.ChunkTransaction mDataTx;
        private LinkedList<IKey> mOverwritten;
        private boolean mComplete;

        /**
         * Both sub-transactions are started before observers are notified.
         */
        public MyTx() throws IOException {
            mKeyTx = mKeymanager.transactionStart();
            mDataTx = mDataStore.transactionStart();
            notifyTransactionStart(MyTx.this);
        }

        @Override
        public <Type> Type read(IKey key, ICustomTransactionStage<IReadContext, Type> transferable) throws Exception {
            synchronized (KeyspaceChunked.this) {
                DATEntry entry = mKeyTx.get(provideKey(key));
                Type t;
                if (entry == null) {
                    t = null;
                } else {
                    int adr = (int) getDAddress(entry);
                    IReadContext read = mDataTx.read(adr, (int) getDSize(entry));
                    try {
                        t = transferable.process(read);
                        notifyTransactionRead(MyTx.this, key, getDSize(entry));
                    } finally {
                        mDataTx.close(adr, read);
                    }
                }
                return t;
            }
        }

        private DATEntry createD(IKey key, long adr, long size) {
            return mKeymanager.createEntry(key, false, adr, size);
        }

        private IKey provideKey(IKey key) {
            // The exact-class test means a subclass of LocalKey would still go through
            // createKey().
            return key.getClass() == LocalKey.class ? ((LocalKey) key).getKey() : mKeymanager.createKey(key, true);
        }

        @Override
        public void write(IKey key, ICustomTransactionStage<IWriteContext, Void> transferable) throws Exception {
            synchronized (KeyspaceChunked.this) {
                IKey mykey = provideKey(key);
                DATEntry entry = mKeyTx.get(mykey);

                if (mOverwritten == null) {
                    mOverwritten = new LinkedList<IKey>();
                }
                // Duplicates are allowed; commit() looks up each occurrence separately.
                mOverwritten.add(mykey);

                final int adr;
                final long oldSize;
                if (entry == null) {
                    adr = -1;
                    oldSize = 0;
                } else {
                    adr = (int) getDAddress(entry);
                    oldSize = getDSize(entry);
                }
                ChunkStore.XWriteContext write = mDataTx.write(adr);
                try {
                    transferable.process(write);
                } finally {
                    mDataTx.close(adr, write);
                }
                entry = createD(key, write.getNewAddress(), write.getWrittenBytes());
                mKeyTx.put(mykey, entry);
                notifyTransactionWritten(MyTx.this, key, oldSize, getDSize(entry));
            }
        }

        @Override
        public boolean exists(IKey key) throws Exception {
            notifyTransactionExists(MyTx.this, key);
            return mKeyTx.containsKey(provideKey(key));
        }

        @Override
        public long size(IKey key) throws Exception {
            DATEntry entry = mKeyTx.get(provideKey(key));
            return entry == null ? 0 : getDSize(entry);
        }

        @Override
        public void delete(IKey key) throws Exception {
            IKey myKey = provideKey(key);
            DATEntry entry = mKeyTx.get(myKey);
            if (entry != null) {
                mKeyTx.remove(myKey);
                mDataTx.delete((int) getDAddress(entry));
                notifyTransactionDeleted(MyTx.this, key, getDSize(entry));
            }
        }

        @Override
        public Iterator<IKey> list() throws Throwable {
            return new Iterator<IKey>() {

                private Iterator<IKey> it = mKeyTx.keySet().iterator();
                private IKey current;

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
                    // Iterator.remove() cannot throw checked exceptions, so failures are rethrown
                    // unchecked.
                    try {
                        DATEntry entry = mKeyTx.get(current);
                        mKeyTx.remove(current);
                        if (entry != null) {
                            mDataTx.delete((int) getDAddress(entry));
                        }
                    } catch (Exception e) {
                        throw new RuntimeException(e);
                    }

                }
            };
        }

        @Override
        public void clear() throws Exception {

            // The index is cleared before the data transaction.
            mKeyTx.clear();
            mDataTx.clear();
        }

        @Override
        public void rollback() throws Exception {
            if (mComplete) {
                throw new IllegalStateException("the transaction already completed.");
            }
            synchronized (KeyspaceChunked.this) {
                mKeyTx.rollbackTransaction();
                mDataTx.rollback();
                mComplete = true;
                try {
                    notifyTransactionRolledBack(MyTx.this);
                } catch (Throwable th) {
                    th.printStackTrace();
                }
            }
        }

        @Override
        public void commit() throws Exception {
            if (mComplete) {
                throw new IllegalStateException("the transaction already completed.");
            }
            synchronized (KeyspaceChunked.this) {

                if (mOverwritten != null) {
                    while (mOverwritten.size() > 0) {
                        IKey key = mOverwritten.remove();
                        // A key that is new to the backed map has no entry, so nothing is freed
                        // for it.
                        DATEntry entry = mKeymanager.getBackedMap().get(key);
                        if (entry != null) {
                            int adr = (int) getDAddress(entry);
                            mDataTx.delete(adr);
                        }
                    }
                }

                mKeyTx.commitTransaction();
                mDataTx.commit();
                mComplete = true;
                try {
                    notifyTransactionCommitted(MyTx.this);
                } catch (Throwable th) {
                    th.printStackTrace();
                }
            }
            mFlushHelper.dataChanged();
        }

        @Override
        protected void finalize() throws Throwable {
            super.finalize();
            if (!mComplete) {
                throw new IllegalStateException("finalizing on illegal transaction. You have to either commit or rollback a transaction.");
            }
        }

        @SuppressWarnings("unchecked")
        @Override
        public Iterator<IKey> iterator() {
            try {
                return list();
            } catch (Throwable e) {
                throw new RuntimeException(e);
            }
        }

    }

}
