package de.brilaro.keyvalue.internal;

import de.brilaro.core.codec.binary.Base32;
import de.brilaro.core.collections.Arrays;
import de.brilaro.core.concurrent.FutureProgress;
import de.brilaro.core.concurrent.GCD;
import de.brilaro.core.concurrent.ListenableProgressFuture;
import de.brilaro.core.concurrent.ProgressCallable;
import de.brilaro.core.io.FileDataInputStream;
import de.brilaro.core.io.FileDataOutputStream;
import de.brilaro.core.io.files.Filesystem;
import de.brilaro.core.lang.Bits;
import de.brilaro.core.transaction.TransactionFailedException;
import de.brilaro.core.transaction.file.IFileTransaction;
import de.brilaro.core.transaction.file.TransactionableFileManager;
import de.brilaro.keyvalue.IPersistence;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * Stores blobs as single files below a base folder. Transactions are handled by
 * a {@link TransactionableFileManager} which works in a separate transaction
 * folder.
 * <p>
 * If the process dies while committing, there is no chance to recover at all,
 * we can just recognize that a crashdown has occurred. For that, a commit flag
 * file is created before and deleted after every writing commit. If the flag
 * exists on startup, the store is marked as irrecoverably broken and
 * {@link #persistenceScan(boolean)} reports the failure.
 *
 */
public class DefaultFileStore implements IPersistence {

    private File mBase;
    //this is our folder where we do the transactions
    private File mTx;

    //this is the store for every single file (with some internal structure due to filesystem limitations, see distributeHandleToDirectory())
    private File mData;
    //meta data, persistence etc..
    private File mCommitFlagFile;
    /**
     * True from the first writing commit after a flush until writeLastId runs again; while true,
     * the id file is absent.
     */
    private boolean mDirty;
    private File mIdFile;
    private boolean mIrrecoverableBroken;
    private boolean mDestroyed;
    private MyTransactionableFileManager mFileManager;
    private AtomicLong mLastId;

    private FileStoreConfiguration mConfig;
    
    /**
     * Each running transaction holds a read lock; destroy and crashDown take the write lock, so
     * they wait until every transaction has committed or rolled back.
     */
    private ReentrantReadWriteLock mRunningTxSync = new ReentrantReadWriteLock();
    
    public DefaultFileStore(FileStoreConfiguration config) throws IOException {
        this.mConfig = config;
        mBase = new File(config.dataFolder);

        if (!Filesystem.getInstance().mkDirs(mBase)) {
            throw new IllegalArgumentException("the folder is not available and cannot be created " + mBase);
        }

        //hold a read lock on the base folder for the whole lifetime of the store
        Filesystem.getInstance().lockRead(mBase);

        mData = new File(mBase, "d");
        mTx = new File(mBase, "tx");


        if (!Filesystem.getInstance().mkDirs(mData)) {
            throw new IllegalArgumentException("the data folder cannot be created " + mData);
        }
        // Leftovers from transactions of an earlier run are thrown away, never replayed.
        Filesystem.getInstance().deleteRecursive(mTx);

        if (!Filesystem.getInstance().mkDirs(mTx)) {
            throw new IllegalArgumentException("the transaction folder cannot be created " + mTx);
        }

        mCommitFlagFile = new File(mBase, "commit.flag");
        mIdFile = new File(mBase, "id.bin");

        // The flag is only created and deleted around a writing commit, so finding it here means
        // an earlier process stopped inside one. This instance then stays reported as broken.
        mIrrecoverableBroken = mCommitFlagFile.exists();
        if (mIrrecoverableBroken) {
            System.out.println("commit flag exists, store is broken because it has been interrupted while committing: " + mCommitFlagFile);
        }
        mFileManager = new MyTransactionableFileManager(mTx);
        
        mLastId = new AtomicLong();
        // Taken from id.bin, or from a scan of the data tree when that file is missing.
        mLastId.set(readLastId());
    }

    public BlobStoreTransaction transactionStart() throws IOException {
        return new BlobStoreTransaction(mFileManager.transactionStart());
    }

    public void transactionRollback(BlobStoreTransaction tx) throws IOException {
        tx.rollback();
    }

    public void transactionCommit(BlobStoreTransaction tx) throws IOException {
        tx.commit();
    }

    @Override
    public boolean persistenceComplete() {
        return !mIrrecoverableBroken && !mDirty;
    }

    @Override
    public void persistenceFlush() throws Exception {
        writeLastId();
    }

    /**
     * A missing id file means a commit ran after the last flush, so the counter is rebuilt from
     * the largest handle found on disk.
     */
    private long readLastId() throws IOException {
        if (!Filesystem.getInstance().exists(mIdFile)) {
            return resolveLargestId(mData, mConfig.treeDepth, mConfig.branchingFactor);
        } else {
            final FileDataInputStream fin = new FileDataInputStream(mIdFile);
            try {
                return fin.readLong();
            } finally {
                fin.close();
            }
        }
    }

    private synchronized void writeLastId() throws IOException {
        FileDataOutputStream fout = new FileDataOutputStream(mIdFile);
        try {
            fout.writeLong(mLastId.longValue());
        } finally {
            fout.close();
        }
        mDirty = false;
    }

    /**
     * Only the first commit after a flush deletes the id file, so a crash before the next flush
     * forces a rescan instead of a stale counter.
     */
    private synchronized void markLastIdInvalid() {
        if (!mDirty) {
            mDirty = true;
            Filesystem.getInstance().delete(mIdFile); 
        }
    }

    @Override
    public ListenableProgressFuture<FutureProgress, Boolean> persistenceScan(boolean repair) {
        return GCD.submit("DefaultFileStore", new ProgressCallable<FutureProgress, Boolean>() {

            @Override
            public Boolean call() throws Exception {
                return !mIrrecoverableBroken;
            }
        });
    }

    @Override
    public void destroy() throws Exception {
        mRunningTxSync.writeLock().lock();
        try {
            synchronized (this) {
                if (!mDestroyed) {
                    persistenceFlush();
                    Filesystem.getInstance().unlockRead(mBase);
                    mDestroyed = true;
                }
            }
        } finally {
            mRunningTxSync.writeLock().unlock();
        }
    }

    /** drops the store without flushing it
     */
    public void crashDown() throws Exception {
	    mRunningTxSync.writeLock().lock();
	    try {
	    	synchronized (this) {
	    		Filesystem.getInstance().unlockRead(mBase);
	    		mDestroyed = true;
	    	}
	    } finally {
	    	mRunningTxSync.writeLock().unlock();
	    }
    }

    @Override
    public synchronized boolean isDestroyed() {
        return mDestroyed;
    }

    @Override
    public void finalize() throws Throwable {
        destroy();
        super.finalize();
    }

    /**
     * resolves the distribution directory for one handle
     * <p>
     * This is a simple {@link Filesystem} workaround due to the fact that
     * filesystems exist which do not support a lot of files in one folder.
     * The handle is distributed over a directory tree and the file name is the
     * Base32 encoded handle.
     * 
     * @param base the data folder
     * @param hnd the handle
     * @param treeDepth the depth of the directory tree
     * @param branchingFactor the number of subfolders per node
     * @return the file representation of this structure
     */
    public static File distributeHandleToDirectory(File base, long hnd, int treeDepth, int branchingFactor) {
        final int[] nodes = new int[treeDepth];
        for (int i = 0; i < nodes.length; i++) {
            nodes[i] = ((int) (hnd >>> i * 8) % branchingFactor);
        }
        byte[] data;
        if (hnd < Byte.MAX_VALUE) {
            data = new byte[]{(byte) hnd};
        } else if (hnd < Short.MAX_VALUE) {
            data = Bits.getBytes((short) hnd);
        } else if (hnd < Integer.MAX_VALUE) {
            data = Bits.getBytes((int) hnd);
        } else {
            data = Bits.getBytes(hnd);
        }
        final String s32 = Base32.encode(data);
        final File dir = new File(base, Arrays.implode(nodes, "/"));
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return new File(dir, s32);
    }

    /**
     * Every file name below root is decoded into a handle; names that fail to decode are printed
     * and skipped.
     */
    public static void reverseHandleResolution(final File root, final List<Long> handles, final int treeDepth, final int branchingFactor) {
        File[] files = root.listFiles();
        if (files != null) {
            for (File f : files) {
                if (f.isDirectory()) {
                    reverseHandleResolution(f, handles, treeDepth, branchingFactor);
                } else {
                    try {
                        final byte[] data = Base32.decode(f.getName());
                        long hnd = Bits.getLongVar(data);
                        handles.add(hnd);

                    } catch (Exception e) {
                        System.out.println("was not able to decode handle " + f);
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * resolves the largest id which is currently allocated, in other words: the
     * maximum id managed by the store
     *
     * @param root the folder to scan recursively
     * @param treeDepth
     * @param branchingFactor
     * @return the largest id, or 0 if there is none
     */
    public static long resolveLargestId(final File root, final int treeDepth, final int branchingFactor) {
        // An unreadable or missing folder counts as 0, so an empty store starts its ids at 1.
        File[] files = root.listFiles();
        if (files == null) {
            return 0;
        }
        long id = 0;
        for (File f : files) {
            if (f.isDirectory()) {
                long t = resolveLargestId(f, treeDepth, branchingFactor);
                if (t > id) {
                    id = t;
                }
            } else {
                try {
                    final byte[] data = Base32.decode(f.getName());
                    long hnd = Bits.getLongVar(data);
                    if (hnd > id) {
                        id = hnd;
                    }
                } catch (Exception e) {
                    System.out.println("was not able to decode handle " + f);
                    e.printStackTrace();
                }
            }
        }
        return id;
    }

    private class MyTransactionableFileManager extends TransactionableFileManager {

        public MyTransactionableFileManager(File tmpFolder) {
            super(tmpFolder);
        }

        @Override
        protected IFileTransaction createTransaction(File tmpFolder) {
            return new MyTxImpl(tmpFolder);
        }

        protected class MyTxImpl extends ImplTransaction {

            public MyTxImpl(File tmpFolder) {
                super(tmpFolder);
                //hold a read lock while the transaction runs, so destroy and crashDown wait for it
                mRunningTxSync.readLock().lock();
            }

            @Override
            public void commit() throws IOException {
                if (mDestroyed) {
                    throw new TransactionFailedException("cannot commit transaction, already closed");
                }
                // Read-only commits write nothing and skip the flag.
                if (!hasOnlyRead()) {
                    // The store monitor serializes writing commits, so one commit's flag delete
                    // cannot hide another still running. If super.commit throws, the flag stays
                    // and the next start reports the store broken.
                    synchronized (DefaultFileStore.this) {
                        Filesystem.getInstance().createNewFile(mCommitFlagFile);
                        super.commit();
                        Filesystem.getInstance().delete(mCommitFlagFile);
                    }
                } else {
                    super.commit();
                }
                // A failed commit keeps the read lock: the callers roll back then, which releases it.
                mRunningTxSync.readLock().unlock();
            }
            
            @Override
            public void rollback() throws IOException {
            	try {
            		super.rollback();
            	} finally {
            		mRunningTxSync.readLock().unlock();
            	}
            }
        }
    }

    public class BlobStoreTransaction {

        IFileTransaction tx;

        public BlobStoreTransaction(IFileTransaction tx) {
            this.tx = tx;
        }

        public void delete(long id) throws IOException {
            File f = distributeHandleToDirectory(mData, id, mConfig.treeDepth, mConfig.branchingFactor);
            tx.delete(f);
        }

        public long create() throws IOException {
        	// Ids come only from the counter and touch no file; an id from a rolled-back
        	// transaction is not handed out again.
        	return mLastId.incrementAndGet();
        }

        public File open(long id, int mode) throws IOException {
            File f = distributeHandleToDirectory(mData, id, mConfig.treeDepth, mConfig.branchingFactor);
            return tx.open(f, mode);
        }

        public void close(long id) throws IOException {
            File f = distributeHandleToDirectory(mData, id, mConfig.treeDepth, mConfig.branchingFactor);
            tx.close(f);
        }

        public void commit() throws IOException {
        	// The id file goes before the data changes, so it cannot outlive a commit that created
        	// new handles.
        	markLastIdInvalid();
            tx.commit();

        }

        public void rollback() throws IOException {
            tx.rollback();
        }

        /**
         * Deletes every stored handle within this transaction
         *
         * @throws java.io.IOException
         */
        public void clear() throws IOException {
            // Only files already in the data folder are found; the deletes take effect when this
            // transaction commits.
            ArrayList<Long> handles = new ArrayList<Long>();

            reverseHandleResolution(mData, handles, mConfig.treeDepth, mConfig.branchingFactor);

            for (Long hnd : handles) {
                delete(hnd);
            }


        }
    }

    /**
     * Simple configuration for the filestore
     *
     */
    public static class FileStoreConfiguration {

        /**
         * Defaults for the single-argument constructor. Changing depth or factor for existing data
         * moves every computed path away from the stored files.
         */
        private int treeDepth = 2;
        private int branchingFactor = 5;
        private String dataFolder;

        public FileStoreConfiguration(int treeDepth, int branchingFactor, String dataFolder) {
            this.treeDepth = treeDepth;
            this.branchingFactor = branchingFactor;
            this.dataFolder = dataFolder;
        }

        public FileStoreConfiguration(String dataFolder) {
            this.dataFolder = dataFolder;
        }

        public int getTreeDepth() {
            return treeDepth;
        }

        /**
         * defines the treeDepth
         *
         * @param treeDepth
         */
        public void setTreeDepth(int treeDepth) {
            this.treeDepth = treeDepth;
        }

        public int getBranchingFactor() {
            return branchingFactor;
        }

        /**
         * defines the branching factor in the tree
         *
         * @param branchingFactor
         */
        public void setBranchingFactor(int branchingFactor) {
            this.branchingFactor = branchingFactor;
        }

        public String getDataFolder() {
            return dataFolder;
        }

        /**
         * the folder where this store saves its data
         *
         * @param dataFolder
         */
        public void setDataFolder(String dataFolder) {
            this.dataFolder = dataFolder;
        }
    }
}
