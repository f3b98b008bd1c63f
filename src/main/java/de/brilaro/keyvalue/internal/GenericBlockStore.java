/*
 * Stores variable-sized blobs on top of two BlockManager instances: one holds fixed 1024-byte
 * inode records and the other holds the data blocks a blob is split into. An inode record stores
 * the blob size and the ordered list of data block indices. A BlockTransaction stages inode
 * creation, rewrites and deletions, applies them to both managers on commit, and frees created
 * inodes and blocks on rollback. Blob contents pass through a per-thread byte buffer that a stream
 * holds until it is closed. Per-inode read/write locks guard an inode while a read or write
 * context is open. Flushing goes through a FlushHelper whose job flushes the data manager and then
 * the inode manager.
 */
package de.brilaro.keyvalue.internal;

import de.brilaro.core.concurrent.FutureProgress;
import de.brilaro.core.concurrent.GCD;
import de.brilaro.core.concurrent.ListenableProgressFuture;
import de.brilaro.core.concurrent.ProgressCallable;
import de.brilaro.core.concurrent.ReentrantReadWriteLockManager;
import de.brilaro.core.io.ByteArrayOutputStream;
import de.brilaro.core.lang.Bits;
import de.brilaro.core.lang.Function;
import de.brilaro.core.lang.NotYetImplementedException;
import de.brilaro.core.lang.Pair;
import de.brilaro.keyvalue.IPersistence;
import de.brilaro.keyvalue.IReadContext;
import de.brilaro.keyvalue.IWriteContext;
import de.brilaro.keyvalue.KeyspacePropertiesBuilder;
import de.brilaro.keyvalue.UnsupportedDataAccessException;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.BufferOverflowException;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.Callable;

public class GenericBlockStore implements IPersistence {
    private final static boolean DEBUG = false;
    private final static boolean INTERNAL_CHECKS = true;

    /**
     * Block size of the inode manager; it also bounds how many data block pointers a blob may need
     * (see createOutputStream).
     */
    private final static int INODES_SIZE_BYTES = 1024;


    private BlockManager mInodes;
    private BlockManager mData;

    /**
     * Per-thread scratch buffers, one for blob contents and one sized to an inode block; the blob
     * buffer is flagged as in use while a stream holds it.
     */
    private ThreadLocal<BlobBuffer> mBlockBuffer;
    private ThreadLocal<BlobBuffer> mInodeBuffer;
    private ReentrantReadWriteLockManager<Integer> mInodeLocking;
    private FlushHelper mFlushHelper;

    public GenericBlockStore(File dataFolder, BlockManager.BlockConfiguration defaultConfiguration) throws IOException {

        // The inode manager shares the data manager's block limit and physical growth setting, but
        // uses its own block size and grows 8 blocks at a time.
        BlockManager.BlockConfiguration inodesCfg = new BlockManager.BlockConfiguration();
        inodesCfg.expandBlocks = 8;
        inodesCfg.blockSize = INODES_SIZE_BYTES;
        inodesCfg.maxBlocks = defaultConfiguration.maxBlocks;
        inodesCfg.expandPhysical = defaultConfiguration.expandPhysical;

        mInodes = new BlockManager(dataFolder, "inodes", inodesCfg);
        mData = new BlockManager(dataFolder, "blocks", defaultConfiguration);
        mBlockBuffer = new ThreadLocal<BlobBuffer>();
        mInodeBuffer = new ThreadLocal<BlobBuffer>();
        mInodeLocking = new ReentrantReadWriteLockManager<Integer>();

        // Both managers are set to FLUSH_NEVER, so their writes reach storage through
        // persistenceFlush, which the flush helper's job calls.
        mInodes.setCommitMode(KeyspacePropertiesBuilder.FlushMode.FLUSH_NEVER);
        mData.setCommitMode(KeyspacePropertiesBuilder.FlushMode.FLUSH_NEVER);

        mFlushHelper = new FlushHelper(dataFolder.getName(), new Callable<Void>() {
            @Override
            public Void call() throws Exception {

                persistenceFlush();

                return null;
            }
        });

    }

    @Override
    public boolean persistenceComplete() {
        return mData.persistenceComplete() && mInodes.persistenceComplete();
    }

    @Override
    public void persistenceFlush() throws Exception {
        mData.persistenceFlush();
        mInodes.persistenceFlush();
    }


    public synchronized void crashDown() throws Exception {
        mData.crashDown();
        mInodes.crashDown();
    }

    public void setCommitMode(KeyspacePropertiesBuilder.FlushMode mode) {

    }

    /**
     * A transaction takes no locks itself; locking happens per inode inside its read and write
     * contexts, and for commit and rollback on the store's monitor.
     */
    public BlockTransaction transactionStart() {
        return new BlockTransaction();
    }

    @Override
    public ListenableProgressFuture<FutureProgress, Boolean> persistenceScan(final boolean repair) {
        return GCD.submit("todo", new ProgressCallable<FutureProgress, Boolean>() {
            @Override
            public Boolean call() throws Exception {
                // The inode scan runs first and is waited for; because of &&, the data scan is not
                // started when the inode scan yields false.
                return mInodes.persistenceScan(repair).get() && mData.persistenceScan(repair).get();
            }
        });
    }

    @Override
    public void finalize() throws Throwable {
        destroy();
        super.finalize();
    }

    @Override
    public synchronized void destroy() throws Exception {

        // The flush helper is destroyed first, so any dirty state is flushed while both managers
        // are still alive; remove() clears only the calling thread's buffers.
        mFlushHelper.destroy();
        mInodes.destroy();
        mData.destroy();
        mInodeBuffer.remove();
        mBlockBuffer.remove();
    }

    @Override
    public boolean isDestroyed() {
        // Reports destroyed as soon as either manager is.
        return mInodes.isDestroyed() || mData.isDestroyed();
    }

// --------- helper methods ------------

    private byte[] getThreadDataBuffer(int size) {
        // Lazily creates this thread's buffer at the first requested size and replaces it only
        // when a larger size is requested; for example, after a 3000-byte buffer exists, a
        // 5000-byte request allocates a new 5000-byte array, while a later 2000-byte request
        // reuses it, so the array can be longer than size.
        BlobBuffer bb = mBlockBuffer.get();
        if (bb == null) {
            bb = new BlobBuffer();
            bb.buffer = new byte[size];
            mBlockBuffer.set(bb);
        }

        // The inUse flag is set below and cleared only by returnThreadDataBuffer, so a second
        // request before release fails here.
        if (bb.inUse) {
            throw new InternalError("cannot use single buffer subsequently");
        }

        if (bb.buffer.length < size) {
            bb.buffer = new byte[size];
        }

        bb.inUse = true;
        return bb.buffer;
    }

    private void returnThreadDataBuffer() {
        mBlockBuffer.get().inUse = false;
    }

    private void returnThreadDataBuffer(byte[] data) {

        BlobBuffer bb = mBlockBuffer.get();
        bb.inUse = false;
        // Adopts the array the output stream ended up with, so a buffer that grew during writing
        // is kept for later calls on this thread.
        bb.buffer = data;

    }

    private byte[] getINodeBuffer() {
        BlobBuffer bb = mInodeBuffer.get();
        if (bb == null) {
            bb = new BlobBuffer();
            // Sized to exactly one inode block, so whole inode records can be read and written
            // using tmp.length.
            bb.buffer = new byte[mInodes.getBlockSize()];
            mInodeBuffer.set(bb);
        }

        if (bb.inUse) {
            throw new InternalError("cannot use multiple inodes buffer subsequently");
        }

        return bb.buffer;
    }

    private void returnINodeBuffer() {
        mInodeBuffer.get().inUse = false;
    }

//----------------------- private classes ------------------------

    private static class BlobBuffer {
        byte[] buffer;
        boolean inUse;
    }

    /**
     * In-memory form of one inode record: the blob size in bytes and the ordered data block
     * indices holding it.
     */
    private static class INode {
        int inodeIdx;
        int blobSize;
        LinkedList<Integer> blocks;

        public INode(int inodeIdx) {
            this.inodeIdx = inodeIdx;
        }

        public void read(byte[] data) {

            // layout:
            // int blob size in bytes
            // int number of block pointers J
            // list of J pointers to data blocks

            blobSize = Bits.readInt(data, 0);
            int num = Bits.readInt(data, 4);
            blocks = new LinkedList<Integer>();
            int off = 8;
            for (int i = 0; i < num; i++) {
                int idx = Bits.readInt(data, off);
                blocks.add(idx);
                off += 4;
            }

            // A non-empty blob must have at least one block; an inconsistent record is reported as
            // an InternalError.
            if (blobSize > 0 && blocks.size() == 0) {
                throw new InternalError("blobSize is " + blobSize + " but got no blocks");
            }
        }

        public void write(byte[] data) {

            // A node without a block list is written as an empty record, with size 0 and 0
            // pointers.
            if (blocks == null) {
                Bits.writeInt(0, data, 0);
                Bits.writeInt(0, data, 4);
            } else {
                Bits.writeInt(blobSize, data, 0);
                Bits.writeInt(blocks.size(), data, 4);
                int off = 8;
                for (int i = 0; i < blocks.size(); i++) {
                    Bits.writeInt(blocks.get(i), data, off);
                    off += 4;
                }
            }
            if (blobSize > 0 && blocks.size() == 0) {
                throw new InternalError("blobSize is " + blobSize + " but got no declared blocks");
            }

        }

        public void clear(byte[] data) {
            // Used when freeing an inode, so that its stored record no longer lists the data
            // blocks being freed.
            blocks = null;
            blobSize = 0;
            write(data);
        }

        @Override
        public String toString() {
            return "INode [inodeIdx=" + inodeIdx + ", blobSize=" + blobSize + ", blocks=" + blocks + "]";
        }
    }


    /**
     * Moves a blob between an inode's block list and a stream, using the thread's data buffer as
     * the staging area.
     */
    private class Blocks {
        private INode node;

        public Blocks(INode node) {
            this.node = node;
        }

        public void read(BlockManager data, long srcOffset, ByteBuffer dst, int dstOffset, int length) {
            throw new NotYetImplementedException();
        }

        public InputStream createInputStream(BlockManager data) throws IOException {

            // The block list must match the size exactly; for example, a 10000-byte blob with
            // 4096-byte blocks needs ceil(2.44) = 3 blocks.
            int blocksNeeded = (int) Math.ceil((double) node.blobSize / data.getBlockSize());

            if (blocksNeeded != node.blocks.size()) {
                throw new InternalError(blocksNeeded + " blocks needed for size " + node.blobSize + " but got " + node.blocks.size());
            }

            if (node.blobSize > 0 && node.blocks.size() == 0) {
                throw new InternalError("blobsize is " + node.blobSize + " not blocklist");
            }

            // The stream reads from this thread's shared data buffer. Until it is closed, another
            // read or write stream on the same thread throws InternalError.
            byte[] buffer = getThreadDataBuffer(node.blobSize);

            // reset to zero
            Arrays.fill(buffer, (byte) 0);

            int read = 0;
            for (Integer idx : node.blocks) {

                // Every block is read in full except possibly the last; in the 10000-byte example
                // the reads are 4096, 4096 and 1808 bytes, packed back to back into the buffer.
                int len = Math.min(node.blobSize - read, data.getBlockSize());
                data.read(idx, 0, buffer, read, len);
                read += len;
            }

            // Exposes only the first blobSize bytes, even when the buffer is longer; close() hands
            // the thread buffer back.
            return new ByteArrayInputStream(buffer, 0, node.blobSize) {
                @Override
                public void close() throws IOException {
                    super.close();
                    returnThreadDataBuffer();
                }
            };
        }

        public void write(BlockManager data, long dstOffset, ByteBuffer src, int srcOffset, int length) {
            throw new NotYetImplementedException();
        }

        public OutputStream createOutputStream(final BlockManager data, final Function<INode, Void> allocatedBlocksCallback) {

            // Writes go into the thread buffer, and the block list starts empty; nothing reaches
            // the data manager until close.
            byte[] buffer = getThreadDataBuffer(node.blobSize);
            node.blocks = new LinkedList<Integer>();

            return new ByteArrayOutputStream(buffer) {
                private boolean mClosed;

                @Override
                public void close() throws IOException {
                    // Guarded so that blocks are allocated and the buffer is released only on the
                    // first close.
                    if (mClosed) {
                        return;
                    }
                    super.close();
                    mClosed = true;

                    // If the stream is still writing into the original buffer, that buffer is read
                    // directly; otherwise the contents are taken with toByteArray(), and that
                    // array later replaces the thread buffer.
                    boolean bbavail = backbufferAvailable();
                    byte[] tmp;
                    if (bbavail) {
                        tmp = buffer;
                    } else {
                        tmp = toByteArray();
                    }

                    int length = getSize();
                    int blocksNeeded = (int) Math.ceil((double) length / data.getBlockSize());

                    // With 1024-byte inode blocks this allows (1024 - 8) / 8 = 127 blocks; a
                    // larger blob releases the buffer and fails before any data block is
                    // allocated.
                    int blocksPossible = (mInodes.getBlockSize() - 8) / 8;
                    if (blocksNeeded > blocksPossible) {
                        returnThreadDataBuffer();
                        throw new INodeBlockAddressOverflow("needing "
                                + blocksNeeded
                                + " blocks but can only address "
                                + blocksPossible
                                + ". total blob-size is "
                                + length
                                + ". To avoid this, increase either the INode-block-size or the data-block-size.");
                    }

                    int written = 0;

                    // Each block is freshly allocated, so the inode's previous blocks stay intact
                    // until commit frees them.
                    for (int i = 0; i < blocksNeeded; i++) {
                        Integer idx = data.alloc();

                        int len = Math.min(length - written, data.getBlockSize());
                        data.write(idx, 0, tmp, written, len);
                        written += len;

                        node.blocks.add(idx);
                    }

                    Blocks.this.node.blobSize = written;
                    // Hands the node to the transaction, which records the new blocks for rollback
                    // and queues the inode record to be written on commit.
                    allocatedBlocksCallback.apply(node);

                    if (bbavail) {
                        returnThreadDataBuffer();
                    } else {
                        returnThreadDataBuffer(tmp);
                    }

                }


            };
        }
    }

    /**
     * Thrown by a write stream's close when the blob needs more data blocks than the limit
     * computed from the inode block size.
     */
    public static class INodeBlockAddressOverflow extends IOException {
        public INodeBlockAddressOverflow(String message) {
            super(message);
        }
    }

    public interface INodeReadContext extends IReadContext {
        void close();
    }

    public interface INodeWriteContext extends IWriteContext {
        void close();

        int getWrittenSize();
    }

    // this is the main transaction object
    public class BlockTransaction implements Function<INode, Void> {

        /**
         * Inode indices from create(); they are allocated immediately in the inode manager and are
         * freed again by rollback.
         */
        LinkedList<Integer> mINodeCreate;
        /**
         * Pending inode records, one entry per node object; they are written on commit, and read
         * and write consult them before the stored record.
         */
        LinkedList<INode> mInodeUpdates;
        LinkedList<Integer> mInodeDelete;
        /**
         * Blocks an inode listed before it was rewritten; freed on commit.
         */
        LinkedList<Integer> mBlockDeletes;
        /**
         * Blocks written during this transaction; freed on rollback.
         */
        LinkedList<Integer> mBlocksCreated;


        public Integer create() throws IOException {
            if (mINodeCreate == null) {
                mINodeCreate = new LinkedList<Integer>();
            }
            Integer i = mInodes.alloc();
            mINodeCreate.add(i);
            return i;
        }

        private static final boolean CLEAR_INODES = true;

        public void commit() throws IOException {
            // Updated records are written first, so an inode that was both rewritten and deleted
            // lists its new blocks when deleteINodeAndData reads it back; its old blocks sit in
            // mBlockDeletes and are freed last.
            synchronized (GenericBlockStore.this) {
                if (mInodeUpdates != null) {
                    updateINodes(mInodeUpdates);
                }

                if (mInodeDelete != null) {
                    deleteINodeAndData(mInodeDelete);
                }

                if (mBlockDeletes != null) {
                    deleteData(mBlockDeletes);
                }
            }
        }

        public void rollback() throws IOException {
            synchronized (GenericBlockStore.this) {
                // Frees each created inode together with any blocks its stored record lists;
                // pending records are dropped unwritten, so blocks from new writes are freed
                // through mBlocksCreated.
                if (mINodeCreate != null) {
                    deleteINodeAndData(mINodeCreate);
                }

                if (mBlocksCreated != null) {
                    deleteData(mBlocksCreated);
                }

                mInodeUpdates = null;
            }
        }


        private void updateINodesPair(List<Pair<Integer, byte[]>> inodes) throws IOException {
            for (int i = 0; i < inodes.size(); i++) {
                Pair<Integer, byte[]> pair = inodes.get(i);
                mInodes.write(pair.getFirst(), 0, pair.getSecond(), 0, pair.getSecond().length);
            }
        }

        private void updateINodes(List<INode> inodes) throws IOException {

            // One inode buffer is reused for all nodes; each record is serialized and written
            // under that inode's write lock.
            byte[] tmp = getINodeBuffer();
            for (int i = 0; i < inodes.size(); i++) {
                INode node = inodes.get(i);

                mInodeLocking.lockWrite(node.inodeIdx);
                try {
                    node.write(tmp);
                    mInodes.write(node.inodeIdx, 0, tmp, 0, tmp.length);
                } finally {
                    mInodeLocking.unlockWrite(node.inodeIdx);
                }
            }

            returnINodeBuffer();
        }

        private void deleteData(List<Integer> blocks) throws IOException {
            for (int i = 0; i < blocks.size(); i++) {
                mData.free(blocks.get(i));
            }
        }

        private void deleteINodeAndData(List<Integer> inodes) throws IOException {

            synchronized (GenericBlockStore.this) {

                byte[] tmp = getINodeBuffer();
                // A single scratch INode serves every address, because read() replaces its size
                // and block list each time.
                INode nodeTmp = new INode(-1);


                for (Integer adr : inodes) {

                    mInodeLocking.lockWrite(adr);
                    try {
                        mInodes.read(adr, 0, tmp, 0, tmp.length);
                        nodeTmp.read(tmp);

                        for (int i = 0; i < nodeTmp.blocks.size(); i++) {
                            mData.free(nodeTmp.blocks.get(i));
                        }

                        // Zeroes the record before the index is freed, so the stored inode no
                        // longer lists the freed data blocks.
                        nodeTmp.clear(tmp);
                        mInodes.write(adr, 0, tmp, 0, tmp.length);
                        mInodes.free(adr);
                    } finally {
                        mInodeLocking.unlockWrite(adr);
                    }
                }

                returnINodeBuffer();

            }


        }

        public boolean exists(int adr) {
            Integer i = new Integer(adr);
            boolean result = true;

            // An inode created in this transaction counts as existing even before any record is
            // written; any other index must be allocated in the inode manager and must not be
            // queued for deletion.
            if (mINodeCreate != null && mINodeCreate.contains(i)) {
                return true;
            }

            if (!mInodes.isAllocated(i)) {
                return false;
            }

            if (mInodeDelete != null) {
                if (mInodeDelete.contains(i)) {
                    result = false;
                }
            }

            return result;
        }

        public void delete(int adr) {
            if (mInodeDelete == null) {
                mInodeDelete = new LinkedList<Integer>();
            }

            mInodeDelete.add(adr);

            // A created-then-deleted inode is removed from the created list and kept only in the
            // delete list.
            if (mINodeCreate != null) {
                mINodeCreate.remove(new Integer(adr));
            }
        }

        /**
         * Linear search over the pending records; returns null when none is pending for adr.
         */
        private INode getNodeFromUpdated(int adr) {
            if (mInodeUpdates != null) {
                for (int i = 0; i < mInodeUpdates.size(); i++) {
                    INode node = mInodeUpdates.get(i);
                    if (node.inodeIdx == adr) {
                        return node;
                    }
                }

                return null;
            }

            return null;
        }

        public INodeReadContext read(int adr) throws IOException {
            // The read lock stays held until the context is closed; a pending record of this
            // transaction takes precedence over the stored one.
            mInodeLocking.lockRead(adr);

            INode ntmp = getNodeFromUpdated(adr);
            INode node;

            if (ntmp != null) {
                node = ntmp;
            } else {
                node = new INode(adr);
                byte[] tmp = getINodeBuffer();
                mInodes.read(adr, 0, tmp, 0, tmp.length);
                node.read(tmp);
                returnINodeBuffer();
            }

            return new INodeReadContext() {
                @Override
                public boolean supportsRead() {
                    return true;
                }

                @Override
                public boolean supportsInputStream() {
                    return true;
                }

                @Override
                public boolean supportsFile() {
                    return false;
                }

                @Override
                public void read(long srcOffset, ByteBuffer dst, int dstOffset, int length) throws IOException, UnsupportedDataAccessException, BufferOverflowException {
                    throw new UnsupportedDataAccessException();
                }

                @Override
                public long getSize() throws IOException {
                    return node.blobSize;
                }

                @Override
                public InputStream getAsInputStream() throws IOException, UnsupportedDataAccessException {
                    // Each call builds a new stream on the thread buffer, so the previous stream
                    // must be closed first.
                    Blocks blocks = new Blocks(node);
                    return blocks.createInputStream(mData);
                }

                @Override
                public File getAsFile() throws IOException, UnsupportedDataAccessException {
                    throw new UnsupportedDataAccessException();
                }

                @Override
                public void close() {
                    mInodeLocking.unlockRead(node.inodeIdx);
                }
            };
        }

        public INodeWriteContext write(int adr) throws IOException {
            // The write lock is held until the returned context is closed. The pending update of
            // this inode, or else the stored inode, is read so its current blocks can be queued
            // for deletion.
            mInodeLocking.lockWrite(adr);

            INode pending = getNodeFromUpdated(adr);
            final INode node = pending != null ? pending : new INode(adr);
            if (pending == null) {
                byte[] tmp = getINodeBuffer();
                mInodes.read(adr, 0, tmp, 0, tmp.length);

                node.read(tmp);
                returnINodeBuffer();
            }

            return new INodeWriteContext() {

                private void markNodeBlocksForDeletion() {
                    // mark all current blocks of this node for deletion,
                    // they are freed when the transaction is committed

                    if (mBlockDeletes == null) {
                        mBlockDeletes = new LinkedList<Integer>();
                    }

                    for (int i = 0; i < node.blocks.size(); i++) {
                        mBlockDeletes.add(node.blocks.get(i));
                    }
                }

                @Override
                public boolean supportsWrite() {
                    return true;
                }

                @Override
                public boolean supportsOutputStream() {
                    return true;
                }

                @Override
                public boolean supportsFile() {
                    return false;
                }

                @Override
                public void prepare(long bytes) throws IOException {
                    // nothing to do
                }

                @Override
                public void write(long dstOffset, ByteBuffer src, int srcOffset, int length) throws IOException, UnsupportedDataAccessException {
                    throw new NotYetImplementedException();
                }

                @Override
                public OutputStream getAsOutputStream() throws IOException, UnsupportedDataAccessException {

                    // The node's current blocks are queued for freeing on commit before the stream
                    // replaces its block list.
                    markNodeBlocksForDeletion();
                    Blocks blocks = new Blocks(node);
                    return blocks.createOutputStream(mData, BlockTransaction.this);
                }

                @Override
                public File getAsFile() throws IOException, UnsupportedDataAccessException {
                    throw new UnsupportedDataAccessException();
                }

                @Override
                public int getWrittenSize() {
                    // Meaningful once the output stream is closed, when blobSize holds the number
                    // of bytes written.
                    return node.blobSize;
                }

                @Override
                public void close() {
                    mInodeLocking.unlockWrite(node.inodeIdx);

                }
            };
        }

        @Override
        public Void apply(INode value) {
            if (mBlocksCreated == null) {
                mBlocksCreated = new LinkedList<Integer>();
            }

            // Records the new blocks so that rollback can free them.
            mBlocksCreated.addAll(value.blocks);

            if (mInodeUpdates == null) {
                mInodeUpdates = new LinkedList<INode>();
            }

            // Removing and then adding keeps one entry per node object and moves it to the end;
            // the write context reuses the pending object, so a second write to the same inode
            // replaces its entry instead of duplicating it.
            mInodeUpdates.remove(value);
            mInodeUpdates.add(value);

            return null;
        }

        public void clear() throws IOException {

            throw new NotYetImplementedException();
        }
    }
}
