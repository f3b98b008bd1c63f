package de.brilaro.keyvalue.internal;

import de.brilaro.core.io.FileDataInputStream;
import de.brilaro.core.io.FileDataOutputStream;
import de.brilaro.core.lang.Bits;
import de.brilaro.core.lang.NotYetImplementedException;
import de.brilaro.core.transaction.memory.TransactionableMap;
import de.brilaro.keyvalue.IKey;
import de.brilaro.keyvalue.IKeyspaceBackend;
import de.brilaro.keyvalue.IKeyspacePool;
import de.brilaro.keyvalue.IKeyspaceTransaction;
import de.brilaro.keyvalue.IQuota;
import de.brilaro.keyvalue.Key;
import de.brilaro.keyvalue.KeyspacePropertiesBuilder;
import de.brilaro.keyvalue.QuotaException;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.Comparator;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

public abstract class AbsQuota implements IQuota {


    private static final boolean DEBUG = false;
    private IKeyspaceBackend        mKeyspace;
    private File                    mDir;
    private boolean                 mDestroyed;
    private long                    mMaxSize;
    private DefaultKeymanager             mKeymanager;
    private KeyspacePropertiesBuilder.PurgeMode         mPurgeMode;
    private AtomicLong              mCurrentBytesUsed;
    private Comparator<DATEntry> mComp;


    /**
     * In order to avoid collecting too often, we try to over gc in the complete keyspace at
     * once. This value describes the factor from total space to overgc.
     */
    private float mOverGCFromTotalFactor = 0.3f;
    /**
     * Keyed by identity, so each transaction object maps to its own tracker however transactions
     * define equals. The synchronized wrapper lets concurrent transactions add and remove
     * trackers.
     */
    private Map<IKeyspaceTransaction, TransactionTracker> mRunningTransactions;


    public AbsQuota() {
        mRunningTransactions = Collections.synchronizedMap(new IdentityHashMap<IKeyspaceTransaction, TransactionTracker>());
    }

    @Override
    public void create(IKeyspacePool store, IKeyspaceBackend keyspace, Map<String, String> properties) throws Exception {
        KeyspacePropertiesBuilder builder = new KeyspacePropertiesBuilder(properties);
        mDir = builder.getQuotaDirectory();
        //TODO makeshift
        mKeymanager = new DefaultKeymanager(mDir, (byte) 0);
        mKeymanager.setCommitMode(builder.getCommitMode());

        mMaxSize = builder.getQuota();
        mKeyspace = keyspace;
        mPurgeMode = createPurgeMode();

        // The comparators sort ascending, so the least often read (LFU) or longest unread (LRU)
        // entries come first and are purged first. NONE leaves mComp null, and enforceQuota
        // returns before using it.
        switch (mPurgeMode) {
            case LFU:
                mComp = new Comparator<DATEntry>() {
                    @Override
                    public int compare(DATEntry lhs, DATEntry rhs) {
                        long diff = getReadCount(lhs) - getReadCount(rhs);
                        // The sign of the difference is returned instead of a narrowing cast,
                        // which could flip the sign.
                        return diff > 0 ? 1 : (diff < 0 ? -1 : 0);
                    }
                };
                break;
            case LRU:
                mComp = new Comparator<DATEntry>() {
                    @Override
                    public int compare(DATEntry lhs, DATEntry rhs) {
                        long diff = getLastRead(lhs) - getLastRead(rhs);
                        return diff > 0 ? 1 : (diff < 0 ? -1 : 0);
                    }
                };
                break;
            case NONE:
                break;
            default:
                throw new NotYetImplementedException();

        }

        mCurrentBytesUsed = new AtomicLong();

        //consistency check
        long lastUsed = readAndDelete();
        if (lastUsed == -1) {//unknown state
            // Rebuilding deletes every key in the keyspace and restarts the accounting at 0 bytes.
            lastUsed = rebuild(); //TODO really necessary
        }
        mCurrentBytesUsed.set(lastUsed); //set

        //register itself
        mKeyspace.registerObserver(this);
    }

    private long rebuild() throws Exception {
        System.out.println("REBUILDING QUOTA: DELETE ALL FROM KEYSPACE...");
        //TODO this is more than bad
        IKeyspaceTransaction tx = mKeyspace.transactionStart();
        try {
            Iterator<IKey> it = tx.iterator();
            while (it.hasNext()) {
                it.next();
                it.remove();
            }
            tx.commit();
        } catch (Exception e) {
            tx.rollback();
            throw new RuntimeException(e);
        }

        //TODO has to be reinitialized as well

        return 0;
    }

    /**
     * Returns the stored byte count, or -1 when no file exists. The file is deleted even when
     * reading it fails.
     */
    private long readAndDelete() throws IOException {
        File f = new File(mDir, "quotameta.bin");
        if (!f.exists()) {
            return -1;
        } else {
            FileDataInputStream fin = new FileDataInputStream(f);
            try {
                return fin.readLong();
            } finally {
                fin.close();
                f.delete();
            }
        }
    }

    private void writeAndCreate(long l) throws IOException {
        File f = new File(mDir, "quotameta.bin");
        FileDataOutputStream fout = new FileDataOutputStream(f);
        try {
            fout.writeLong(l);
        } finally {
            fout.close();
        }


    }


    @Override
    public void onTransactionStarted(IKeyspaceBackend keyspace,
                                     IKeyspaceTransaction transaction) {
        TransactionTracker tracker = new TransactionTracker();
        mRunningTransactions.put(transaction, tracker);
    }

    @Override
    public void onTransactionWritten(IKeyspaceBackend keyspace,
                                     IKeyspaceTransaction transaction, IKey key, long oldSize, long newSize) throws QuotaException {
        // onTransactionStarted must have run for this transaction, or get returns null. The change
        // is tracked as a delta narrowed to int: oldSize 100 and newSize 40 record -60.
        mRunningTransactions.get(transaction).write(key, (int) (newSize - oldSize), (int) newSize);
    }

    @Override
    public void onTransactionRead(IKeyspaceBackend keyspace,
                                  IKeyspaceTransaction transaction, IKey key, long readBytes) throws QuotaException {
        mRunningTransactions.get(transaction).read(key, (int) readBytes);
    }

    @Override
    public void onTransactionDeleted(IKeyspaceBackend keyspace, IKeyspaceTransaction transaction, IKey key, long size) throws QuotaException {
        mRunningTransactions.get(transaction).delete(key, (int) size);

    }

    @Override
    public void onTransactionExists(IKeyspaceBackend keyspace, IKeyspaceTransaction transaction, IKey key) throws QuotaException {

    }

    @Override
    public void onCommitted(IKeyspaceBackend keyspace, IKeyspaceTransaction transaction) throws Exception {
        TransactionTracker tracker = mRunningTransactions.remove(transaction);
        // A transaction with no tracked ops touches neither the meta store nor the quota.
        if (tracker.mOps.size() == 0) {
            return;
        }

        /*
         * make the meta store consistent, apply all offline operations
         */
        synchronized (this) {
            // Commits are serialized on this quota, so meta updates and quota enforcement from
            // concurrent transactions do not interleave.
            TransactionableMap<IKey, DATEntry> tx = mKeymanager.transactionStart();

            // All ops of one commit share this timestamp as their last-read time.
            long ts = System.currentTimeMillis();
            try {
                Entry e;
                while (tracker.mOps.size() > 0) {
                    e = tracker.mOps.remove();
                    // every op carries the byte change of all ops on its key in this transaction
                    mCurrentBytesUsed.getAndAdd(e.delta);
                    switch (e.op) {
                        case Entry.WRITE:

                            DATEntry entry = tx.get(e.key);
                            if (entry == null) {
                                entry = create(e.key, ts, 1, e.size);
                            } else {
                                // A write counts as an access, so it raises the read count just as
                                // a read does.
                                int readCount = getReadCount(entry) + 1;
                                entry = create(e.key, ts, readCount, e.size);
                            }
                            tx.put(e.key, entry);

                            break;
                        case Entry.READ:

                            entry = tx.get(e.key);
                            if (entry == null) {
                                //TODO this is an anomaly, why was the keyspace tx able to read then
                                entry = create(e.key, ts, 1, e.size);
                            } else {
                                int readCount = getReadCount(entry) + 1;
                                entry = create(e.key, ts, readCount, e.size);
                            }
                            tx.put(e.key, entry);
                            break;
                        case Entry.DELETE:
                            tx.remove(e.key);
                            break;
                        default:
                            throw new InternalError();

                    }
                }
            } finally {
                // The meta transaction is committed even when applying an op throws, so ops
                // applied before the failure are kept.
                tx.commitTransaction();

            }


            //enforce the quota (maybe)
            enforceQuota();

        }
    }


    /**
     * Wraps the key's data in a new Key, so tracked ops hold no caller key instance and compare by
     * Key equality.
     */
    private IKey provideKey(IKey key) {
        return new Key(key.getData());
    }

    /**
     * Creates the DATEntry with the given parameters.
     *
     * @param lastRead in the case of the LFU or LRU implementation, the number of milliseconds since 1970 act as
     *                 the timestamp value.
     */
    public DATEntry create(IKey key, long lastRead, int howOftenRead, int size) {
        // Read count and size share payload1, the count in the first int and the size in the
        // second. For example, count 3 and size 512 come back as 3 from getReadCount and 512 from
        // getSize.
        return mKeymanager.createEntry(key, false, lastRead, Bits.asLong(howOftenRead, size));
    }

    /**
     * Must be a millis from 1970 timestamp, if LRU or LFU,
     * otherwise anything - see {@link #create(de.brilaro.keyvalue.IKey, long, int, int)}
     */
    public long getLastRead(DATEntry entry) {
        return entry.getPayload0();
    }

    public int getReadCount(DATEntry entry) {
        long v = entry.getPayload1();
        return Bits.asFirstInt(v);
    }

    public int getSize(DATEntry entry) {
        long v = entry.getPayload1();
        return Bits.asSecondInt(v);
    }

    /**
     * The quota is checked or enforced. If the used bytes exceed the maximum, entries are deleted,
     * which means both, the registry and keyspace entries.
     * <p>
     * To prevent the rather heavy iteration and removal, an additional
     * share of the current size is purged at once.
     *
     * @throws Exception
     */
    private void enforceQuota() throws Exception {
        if (mPurgeMode == KeyspacePropertiesBuilder.PurgeMode.NONE) {
            return;
        }
        long current = mCurrentBytesUsed.longValue();
        // Example: mMaxSize 1000 and current 1200 give needFree 200 + 0.3 * 1200 = 560 bytes to
        // purge.
        long needFree = current - mMaxSize;
        if (needFree > 0) {
            //we have to delete entries
            needFree += (long) (mOverGCFromTotalFactor * (float) current);

            IKeyspaceTransaction dataTx = mKeyspace.transactionStart();
            try {
                long alreadyPurged = 0;
                //TODO not in the same tx !!
                //TODO what happens with a crash in between!!???
                TransactionableMap<IKey, DATEntry> metaTx = mKeymanager.transactionStart();
                try {


                    switch (mPurgeMode) {
                        case LFU:
                        case LRU:
                            List<DATEntry> entries = mKeymanager.getAllValues();
                            Collections.sort(entries, mComp);
                            //now creates first deleter strategy
                            int pos = 0;
                            IKey key = null;
                            // Stops once the summed sizes of purged entries reach needFree. If the
                            // sorted entries run out first, less than needFree is freed.
                            while (alreadyPurged < needFree) {
                                if (pos >= entries.size()) {
                                    System.out.println("Internal problem: need more space, however no meta-entries any more. Had " + entries.size());
                                    break;
                                }
                                DATEntry entry = entries.get(pos);
                                // The key is rebuilt from the meta entry and removed from both the
                                // meta transaction and the keyspace transaction.
                                key = mKeymanager.createKey(entry);
                                //now remove both, no matter if there are problems

                                metaTx.remove(key);
                                dataTx.delete(key);

                                alreadyPurged += getSize(entry);
                                pos++;
                            }
                            // Meta removals are committed before the keyspace deletions. An
                            // exception inside rolls back the meta transaction and then, in the
                            // outer handler, the keyspace transaction.
                            metaTx.commitTransaction();
                            break;
                        default:
                            throw new NotYetImplementedException("unkown purge mode: " + mPurgeMode);
                    } //switch purge mode


                } catch (Exception e) {
                    metaTx.rollbackTransaction();
                    throw e;
                }
                dataTx.commit();


            } catch (Exception e) {
                dataTx.rollback();
                throw e;
            }
        } //if needfree > 0
    }


    /**
     * Diagnostic only. It counts meta entries missing from the keyspace and the keyspace total,
     * prints them, and always rolls back since it changes nothing.
     */
    private void checkConsistency() throws Exception {
        /*
         * check consistency between keymanager and keyspace, there must be a one to one mapping
         */

        IKeyspaceTransaction tx = mKeyspace.transactionStart();
        int keymanagerCount = 0;
        int keyspaceCount = 0;
        int quotaContainsKeyWhichKSDoesNotHave = 0;
        try {
            for (DATEntry entry : mKeymanager.getAllValues()) {
                IKey key = new Key(entry.getKey());
                keymanagerCount++;
                if (!tx.exists(key)) {
                    quotaContainsKeyWhichKSDoesNotHave++;
                    System.out.println("keyspace has not the key I have: " + key);
                }
            }

            for (IKey key : tx) {
                keyspaceCount++;
            }

            System.out.println("keymanager: " + keymanagerCount + " keyspace: " + keyspaceCount + " mismatching: " + quotaContainsKeyWhichKSDoesNotHave);
        } finally {
            tx.rollback();
        }


    }

    @Override
    public void onRolledback(IKeyspaceBackend keyspace, IKeyspaceTransaction transaction) throws Exception {
        //just delete the set, it will no longer be in sync, however the keyspace will not have any rollback senseless persisted data
        mRunningTransactions.remove(transaction);

    }


    /*
     * does nothing
     */
    @Override
    public void onFatalCorruption(IKeyspaceBackend keyspace, Throwable t) {
    }


    public KeyspacePropertiesBuilder.PurgeMode getPurgeMode() {
        return mPurgeMode;
    }

    /**
     * Applies the mode, which implementation style to use.
     */
    protected abstract KeyspacePropertiesBuilder.PurgeMode createPurgeMode();

    /**
     * Idempotent, so finalize can call it after an explicit destroy. Flushing first writes
     * quotameta.bin, so the next create restores the byte count instead of rebuilding.
     */
    @Override
    public synchronized void destroy() throws Exception {
        if (mDestroyed) {
            return;
        }
        flush();

        mKeyspace.unregisterObserver(this);
        mDestroyed = true;

        mKeymanager.destroy();
    }

    @Override
    public void flush() throws Exception {
        // The meta store is flushed before the byte count file is written.
        mKeymanager.persistenceFlush();
        //do the consistency stuff

        writeAndCreate(mCurrentBytesUsed.longValue());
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

    /**
     * Equality and hash use only the key, so a tracker's list holds at most one op per key
     * whatever its type or size.
     */
    private static class Entry {
        static final byte WRITE = 0, READ = 1, DELETE = 2;
        IKey key;
        int  size;
        /** the byte change of all ops on this key in the transaction so far */
        int  delta;
        byte op;

        public Entry(IKey key, byte op, int size, int delta) {
            this.key = key;
            this.size = size;
            this.delta = delta;
            this.op = op;
        }

        @Override
        public int hashCode() {
            return key.hashCode();
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj)
                return true;
            if (obj == null)
                return false;
            if (getClass() != obj.getClass())
                return false;
            Entry other = (Entry) obj;

            if (key == null) {
                if (other.key != null)
                    return false;
            } else if (!key.equals(other.key))
                return false;
            return true;
        }
    }

    /**
     * This class keeps siutations as the follwoing under control in a simple way:<ul>
     * <li>put, get, put: only one put should appear</li>
     * <li>delete, write: should result in one write call</li>
     * <li>delete, write, delete, should in one delete call</li></ul>
     * The aim is to reduce number of store operations, however without violating any invariants
     * or introducing race conditions.
     */
    private class TransactionTracker {
        /**
         * Each call removes the earlier op on the same key and appends the new one. Only the last
         * op per key survives, and the list is ordered by each key's last access; the byte changes
         * of the earlier ops are carried over into it. A read after a write stays a write.
         */
        private LinkedList<Entry> mOps;

        public TransactionTracker() {
            mOps = new LinkedList<Entry>();
        }

        public void read(IKey key, int size) {
            Entry prev = previous(key);
            byte op = prev != null && prev.op == Entry.WRITE ? Entry.WRITE : Entry.READ;
            mOps.add(new Entry(provideKey(key), op, size, prev == null ? 0 : prev.delta));
        }

        public void write(IKey key, int delta, int size) {
            Entry prev = previous(key);
            mOps.add(new Entry(provideKey(key), Entry.WRITE, size, delta + (prev == null ? 0 : prev.delta)));
        }

        public void delete(IKey key, int size) {
            Entry prev = previous(key);
            mOps.add(new Entry(provideKey(key), Entry.DELETE, size, -size + (prev == null ? 0 : prev.delta)));
        }

        private Entry previous(IKey key) {
            IKey k = provideKey(key);
            for (Iterator<Entry> it = mOps.iterator(); it.hasNext();) {
                Entry e = it.next();
                if (e.key.equals(k)) {
                    it.remove();
                    return e;
                }
            }
            return null;
        }
    }
}
