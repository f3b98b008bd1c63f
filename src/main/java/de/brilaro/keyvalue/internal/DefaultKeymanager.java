/*
 * Keeps every DAT entry of a keyspace in an in-memory ConcurrentHashMap, loaded from fat.bin by
 * readAll when the manager is built. Transactions are TransactionalMapWrapper views over that map;
 * a commit first marks the store dirty (field plus dirty.flag file), applies the changes, then
 * tells the FlushHelper, whose callback runs persistenceFlush. persistenceFlush calls writeAll
 * only while dirty, and writeAll rewrites fat.bin through a temporary file and then clears the
 * dirty state and flag file. destroy flushes once and then shuts down the FlushHelper.
 */
package de.brilaro.keyvalue.internal;

import de.brilaro.core.concurrent.FutureProgress;
import de.brilaro.core.concurrent.GCD;
import de.brilaro.core.concurrent.ListenableProgressFuture;
import de.brilaro.core.concurrent.ProgressCallable;
import de.brilaro.core.io.FileDataInputStream;
import de.brilaro.core.io.FileDataOutputStream;
import de.brilaro.core.io.UtilFile;
import de.brilaro.core.io.files.Filesystem;
import de.brilaro.core.lang.Destroyable;
import de.brilaro.core.transaction.TransactionFailedException;
import de.brilaro.core.transaction.memory.TransactionableMap;
import de.brilaro.core.transaction.memory.TransactionalMapWrapper;
import de.brilaro.keyvalue.IKey;
import de.brilaro.keyvalue.IKeymanager;
import de.brilaro.keyvalue.InconsistenceException;
import de.brilaro.keyvalue.Key;
import de.brilaro.keyvalue.KeyspacePropertiesBuilder;

import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The default keymanager keeps its DAT structure in a single file and is
 * simple to access on direct keys. This implementation is totally simple,
 * every entry is completely read to the Heap and transactions are performed on
 * heap. Consistency is ensured due to a dirty flag which is set on every
 * commit, no matter if something was actually changed or not.
 *
 */
public class DefaultKeymanager implements IKeymanager, Destroyable {

    private static final int BUFFERSIZE_BYTES = 32 * 1024;
    /**
     * Because this is true, log prints on every load and every persistenceFlush call.
     */
    private static final boolean DEBUG = true;
    /**
     * Passed to DATEntry.convertAddress by createEntry and createKey; only ADT_NONE and ADT_MD5
     * are accepted there, any other value makes those calls throw IllegalArgumentException.
     */
    private byte mAdtType;

    private boolean mDestroyed;
    /**
     * Keyed by Key objects over the already converted address bytes. readAll assigns a new map
     * instance when fat.bin holds data, but clears the current instance when the file is missing
     * or truncated.
     */
    private ConcurrentHashMap<IKey, DATEntry> mEntries;

    private File mStore;

    /**
     * if true, this store has been manipulated since the last write
     */
    private boolean mDirty;

    private ThreadLocal<Key> mKeyWrapper = new ThreadLocal<Key>();
    /**
     * Exists on disk from the first commit after a clean write until the next successful writeAll.
     */
    private File mDirtyFlagFile;

    /**
     * Its callback is persistenceFlush; commits report changes to it through dataChanged, and
     * setCommitMode hands it the flush mode.
     */
    private FlushHelper mFlushHelper;


    public DefaultKeymanager(File store, byte adtType) throws IOException {
        if (store == null) {
            throw new IllegalArgumentException("null not allowed as store");
        }



        if (!Filesystem.getInstance().mkDirs(store)) {
            throw new IOException("the directory is not available " + store);
        }
        mEntries = new ConcurrentHashMap<IKey, DATEntry>();
        mAdtType = adtType;
        mStore = store;
        mDirtyFlagFile = new File(store, "dirty.flag");
        // A flag left behind by an earlier run starts the manager dirty, so persistenceComplete
        // reports false and the next flush rewrites fat.bin.
        mDirty = mDirtyFlagFile.exists();
        // Must follow the assignment of mStore, since readAll resolves fat.bin inside it.
        readAll();

        mFlushHelper = new FlushHelper(store.getName(),new Callable<Void>() {
            
            @Override
            public Void call() throws Exception {
                persistenceFlush();      
                return null;

            }
        });
    }

    private void log(String s) {
        if (DEBUG) {
            System.out.println(getClass().getName() + ": " + s);
        }

    }

    public ConcurrentHashMap<IKey, DATEntry> getBackedMap() {
        return mEntries;
    }

    /**
     * Sets only the field and creates no flag file, so it forces the next persistenceFlush to
     * rewrite fat.bin without marking the disk state.
     */
    public void invalidate() {
        mDirty = true;
    }

    /**
     * returns a snapshot of all entries
     *
     * @return
     */
    public ArrayList<DATEntry> getAllValues() {
        ArrayList<DATEntry> entries = new ArrayList<DATEntry>();
        synchronized (this) {
            // Copying under the same monitor that commits and writeAll hold gives a snapshot with
            // no half-applied commit.
            entries.addAll(mEntries.values());
        }
        return entries;
    }

    @Override
    public TransactionableMap<IKey, DATEntry> transactionStart() {
        checkThrowState();
        TransactionalMapWrapper mapWrapper = new TransactionalMapWrapper(mEntries) {

            @Override
            public void commitTransaction() {
                // This check is outside the lock, so a destroy running at the same moment is not
                // excluded by it.
                if (mDestroyed) {
                    throw new TransactionFailedException("cannot commit transaction, already closed");
                }
                synchronized (DefaultKeymanager.this) {
                    // The flag file is created before super.commitTransaction changes the map, so
                    // a crash after the change always leaves the flag on disk.
                    if (!mDirty) {
                        mDirty = true;
                        try {
                            mDirtyFlagFile.createNewFile();
                        } catch (Exception e) {
                            throw new TransactionFailedException("failed to write dirty flag into filesystem: " + mDirtyFlagFile, e);
                        }
                    }
                    super.commitTransaction();
                }
                try {
                    // If dataChanged throws, readAll reloads the last written fat.bin, discarding
                    // the just committed changes from memory, and the commit still fails with
                    // TransactionFailedException; if reloading also fails, InconsistenceException
                    // is thrown instead.
                    mFlushHelper.dataChanged();

                } catch (Exception e) {
                    e.printStackTrace();
                    try {
                        //flushing failed, so re-read the last persisted data
                        readAll();
                    } catch (Exception e1) {
                        throw new InconsistenceException("failed to write committed transaction AND failed to read back the original stuff.", e1);
                    }
                    throw new TransactionFailedException("failed to write the transaction however was able to read back the original data. I'm still consistent :-) ");
                }

            }
        };
        // The wrapper is returned with its transaction already started.
        mapWrapper.startTransaction();
        return mapWrapper;
    }

    /**
     * drops the store without flushing it
     * 
     * @throws Exception
     */
    public synchronized void crashDown() throws Exception  {

        // Skips persistenceFlush, so a dirty.flag on disk stays and the next manager on this
        // folder starts dirty; the FlushHelper is not destroyed here.
        mDestroyed = true;
        mDirty = false;
        mStore = null;
    }

    public synchronized void setCommitMode(KeyspacePropertiesBuilder.FlushMode mode) {
        checkThrowState();

        mFlushHelper.setFlushMode(mode);
    }

    @Override
    public <K, V> void transactionRollback(TransactionableMap<K, V> map) {
        map.rollbackTransaction();
    }

    @Override
    public <K, V> void transactionCommit(TransactionableMap<K, V> map) throws IOException {
        map.commitTransaction();
    }

    /**
     * writes all entries into a temporary file which then replaces fat.bin
     *
     * @throws IOException
     */
    private void writeAll() throws IOException {
        synchronized (this) {
            checkThrowState();
            // The temporary name comes from the current time in milliseconds, e.g.
            // 1700000000000.bin, in the same folder so the rename stays within one directory.
            File tmpFile = new File(mStore, System.currentTimeMillis() + ".bin");
            try {
                FileDataOutputStream dout = new FileDataOutputStream(tmpFile);
                try {
                    synchronized (this) {
                        Set<Map.Entry<IKey, DATEntry>> entries = mEntries.entrySet();
                        // Layout is a count followed by each DATEntry.write record; readAll relies
                        // on exactly this order.
                        dout.writeInt(entries.size());
                        for (Map.Entry<IKey, DATEntry> entry : entries) {
                            entry.getValue().write(dout);
                        }
                    }
                    // Synced before the rename so fat.bin is never replaced by a file whose bytes
                    // are not yet on disk.
                    dout.sync();
                } finally {
                    dout.close();
                }
                File existingFile = new File(mStore, "fat.bin");
                if (!tmpFile.renameTo(existingFile)) {
                    // When the plain rename fails, the old fat.bin is deleted and verifiedRename
                    // retries.
                    existingFile.delete();
                    UtilFile.verifiedRename(tmpFile, existingFile);
                }
                mDirty = false;
                mDirtyFlagFile.delete();

            } catch (IOException e) {
                // On failure the temporary file is removed and mDirty stays true, so a later flush
                // tries again.
                tmpFile.delete();
                throw e;
            }

        }
    }

    private String dumpShortInfo() {
        return "entries: " + mEntries.size();
    }

    private synchronized void readAll() throws IOException {
        File dataFile = new File(mStore, "fat.bin");

        if (!dataFile.exists()) {
            //no data file yet, start empty
            mEntries.clear();
        } else {

            FileDataInputStream din = new FileDataInputStream(dataFile);
            try {
                int entries = din.readInt();
                // A negative count is handled as a broken file by the EOFException branch below.
                if (entries < 0) {
                    throw new EOFException("BUUUUG: " + entries);
                }
                // Sized so the map does not resize while loading, e.g. 100 entries give capacity
                // 134; a repeated key overwrites the earlier entry.
                ConcurrentHashMap<IKey, DATEntry> tmp = new ConcurrentHashMap<IKey, DATEntry>((int) Math.ceil(entries / 0.75));
                for (int i = 0; i < entries; i++) {
                    DATEntry entry = new DATEntry(din);
                    tmp.put(new Key(entry.getKey()), entry);
                }
                mEntries = tmp;

            } catch (EOFException e) {
                //the file is broken, must delete it and clear our datastore
                e.printStackTrace();
                dataFile.delete();
                mEntries.clear();
                return;
            } finally {
                din.close();
            }
            log("load: " + dumpShortInfo());
        }
    }

    public byte getADType() {
        return mAdtType;
    }

    @Override
    public void destroy() throws Exception {
        synchronized (this) {
            if (mDestroyed) {
                return;
            }
            // Runs under the lock, so no commit can change the map while the final write happens.
            persistenceFlush();
            mDestroyed = true;
        }
        mFlushHelper.destroy();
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
    public DATEntry createEntry(IKey key, boolean free, long payload0, long payload1) {
        // The key data is converted by the address type before storing, e.g. with ADT_MD5 any key
        // becomes a 16-byte digest.
        return new DATEntry(free, getADType(), payload0, payload1, DATEntry.convertAddress(key.getData(), getADType()), false);
    }

    @Override
    public IKey createKey(DATEntry entry) {
        // Uses the stored bytes as they are, since entry keys are already converted; the other
        // createKey converts and ignores reuse.
        return new Key(entry.getKey());
    }

    @Override
    public IKey createKey(IKey key, boolean reuse) {
        return new Key(DATEntry.convertAddress(key.getData(), getADType()));
    }

    @Override
    public boolean persistenceComplete() {
        return !mDirty;
    }

    @Override
    public void persistenceFlush() throws Exception {
        log("save " + mDirty + " " + dumpShortInfo());
        // A clean store causes no disk write, so repeated flushes after one write cost nothing.
        if (mDirty) {
            writeAll();
        }
    }

    private void checkThrowState() {
        if (mDestroyed) {
            throw new IllegalStateException("keymanager is already destroyed");
        }
    }

    @Override
    public ListenableProgressFuture<FutureProgress, Boolean> persistenceScan(boolean repair) {
        return GCD.submit(this.toString(), new ProgressCallable<FutureProgress, Boolean>() {

            @Override
            public Boolean call() throws Exception {

                // Always reports success and ignores repair.
                return true;

            }
        });
    }
}
