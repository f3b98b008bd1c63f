/*
 * Stores variable-size blobs in two block managers: an inode store with 1024-byte blocks holding
 * each blob's size, block count, CRC32 and data-block indices, and a data store holding the blob
 * bytes. create allocates and clears an inode, and delete frees the inode together with its data
 * blocks. The write context's output stream collects the whole blob in memory; on close it
 * allocates fresh data blocks, writes them, rewrites the inode through a callback, and only then
 * frees the old blocks. The read context loads every block into memory and checks the CRC32 before
 * handing out a stream. One shared data buffer and one shared inode buffer are flagged while in
 * use, so a second take before the first is returned throws InternalError; at most one input or
 * output stream can be open at a time.
 */
package de.brilaro.keyvalue.internal;

import de.brilaro.core.concurrent.FutureProgress;
import de.brilaro.core.concurrent.GCD;
import de.brilaro.core.concurrent.ListenableProgressFuture;
import de.brilaro.core.concurrent.ProgressCallable;
import de.brilaro.core.io.ByteArrayOutputStream;
import de.brilaro.core.lang.Bits;
import de.brilaro.core.lang.Function;
import de.brilaro.core.lang.NotYetImplementedException;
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
import java.util.concurrent.Callable;
import java.util.zip.CRC32;

/**
 * block store keeping one inode per blob and the blob data in fixed-size data blocks.
 * 
 */
public class GenericBlockStoreSimple implements IPersistence {
    private static final boolean DEBUG            = false;
    /**
     * Inode block size; createOutputStream limits a blob to (1024-8)/8 = 127 data blocks with this
     * value.
     */
    private static final int     INODES_SIZE_BYTES= 1024 ;
    private static final boolean INTERNAL_CHECKS  = true;
    
    /**
     * Holds one inode block per blob, addressed by the index that create returns.
     */
    private BlockManager         mInodes;
    /**
     * Holds the blob bytes; the order of a blob's data blocks is the order of the indices in its
     * inode.
     */
    private BlockManager         mData;
    /**
     * Single data buffer shared by read, write and validate; it grows on demand and is held from
     * stream creation until close.
     */
    private BlobBuffer           mBufferData;
    /**
     * Single inode-sized buffer shared by create, delete, validate, read and write, and held only
     * for the length of one call.
     */
    private BlobBuffer           mBufferInode;
    private FlushHelper          mFlushHelper;

    /**
     * Shared checksum state; every user resets it before updating.
     */
    private CRC32                mCRC32     = new CRC32();
    /**
     * Scratch inode reused by create, delete and validate; each call overwrites all of its
     * fields.
     */
    private INode                mTmpNode   = new INode(-1);
 
    /**
     * The inode manager takes block count limit and physical expansion from the default
     * configuration, but uses its own block size and expands by 8 blocks; the data manager uses
     * the default configuration unchanged.
     */
    public GenericBlockStoreSimple(File dataFolder, BlockManager.BlockConfiguration defaultConfiguration) throws IOException {
       BlockManager.BlockConfiguration inodesCfg = new BlockManager.BlockConfiguration();
       inodesCfg.expandBlocks = 8;
       inodesCfg.blockSize   = INODES_SIZE_BYTES;
       inodesCfg.maxBlocks   = defaultConfiguration.maxBlocks;
       inodesCfg.expandPhysical= defaultConfiguration.expandPhysical;
       mInodes = new BlockManager(dataFolder, "inodes", inodesCfg);
       mData = new BlockManager(dataFolder, "blocks", defaultConfiguration);
       
       // flushing is driven by the flush helper of this store
       mInodes.setCommitMode(KeyspacePropertiesBuilder.FlushMode.FLUSH_NEVER);
       mData.setCommitMode(KeyspacePropertiesBuilder.FlushMode.FLUSH_NEVER);
       
       // The flush callback goes through the synchronized persistenceFlush, so helper-driven
       // flushes are serialized with the other synchronized store operations.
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
       // Complete only when both managers report completion.
       return mData.persistenceComplete() && mInodes.persistenceComplete();
    }
    
 
    @Override
    public synchronized void persistenceFlush()throws Exception {
       // Data blocks are flushed before the inodes that list them.
       mData.persistenceFlush();
       mInodes.persistenceFlush();
    }
 
    
    public synchronized void crashDown() throws Exception {
       mData.crashDown();
       mInodes.crashDown();
    }

    public void setCommitMode(KeyspacePropertiesBuilder.FlushMode mode) {
       // Only the flush helper sees the requested mode; both block managers stay on FLUSH_NEVER.
       mFlushHelper.setFlushMode(mode);
    }
    
    @Override
    public ListenableProgressFuture<FutureProgress, Boolean> persistenceScan(final boolean repair) {
       
       return GCD.submit("todo", new ProgressCallable<FutureProgress, Boolean>() {
         @Override
         public Boolean call() throws Exception {
            // Waits for the inode scan first; because of the short-circuit &&, the data scan is
            // not run when the inode scan yields false.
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
      mFlushHelper.destroy();      
      mInodes.destroy();
      mData.destroy();
   }

   @Override
   public boolean isDestroyed() {
      return mInodes.isDestroyed() || mData.isDestroyed();
   }
   

   /**
    * Lazily creates the shared array at the requested size and replaces it only when it is too
    * small, never shrinking it. Example: a first call with 100 allocates 100 bytes, a later call
    * with 50 reuses that array, and a call with 300 replaces it with a 300-byte array. Throws if
    * the buffer has not been returned since the last take.
    */
   private byte[] getThreadDataBuffer(int size){
      if(mBufferData==null){
         mBufferData = new BlobBuffer();
         mBufferData.buffer = new byte[size];
      }
      
      if(mBufferData.inUse){
         throw new InternalError("cannot use single buffer subsequently");
      }
      
      if(mBufferData.buffer.length < size)
         mBufferData.buffer = new byte[size];
      
      mBufferData.inUse = true;
      return mBufferData.buffer;
   }
   
   private void returnThreadDataBuffer(){
      mBufferData.inUse = false;
   }
   
   /**
    * Returns the buffer and adopts the given array as the new shared buffer, so a larger array
    * produced by a grown output stream is kept for later use.
    */
   private void returnThreadDataBuffer(byte[] data){
      mBufferData.inUse = false;
      mBufferData.buffer = data;
   }
   
   /**
    * Allocated once at the inode block size; taking it twice without returning it throws.
    */
   private byte[] getINodeBuffer() {
      if(mBufferInode==null){
         mBufferInode = new BlobBuffer();
         mBufferInode.buffer = new byte[mInodes.getBlockSize()];
      }
      if(mBufferInode.inUse){
         throw new InternalError("cannot use multiple inodes buffer subsequently");
      }
      mBufferInode.inUse = true;
      return mBufferInode.buffer;
   }
   
   private void returnINodeBuffer() {
      mBufferInode.inUse = false;
   }
   
   /**
    * The new inode is written with a zero size, count and CRC; bytes past offset 12 may still hold
    * data from an earlier inode in the shared buffer, but a count of 0 makes INode.read ignore
    * them.
    */
   public synchronized int create()throws IOException{
      Integer idx = mInodes.alloc();
      byte[] tmp = getINodeBuffer();
      try {
         mTmpNode.inodeIdx = idx;
         mTmpNode.clear(tmp);
         // write the cleared inode once
         mInodes.write(idx,0,tmp,0,tmp.length);
         
         return idx;
      } finally {
         returnINodeBuffer();
      }
   }
   
   public synchronized boolean exists(int adr) {
      return mInodes.isAllocated(adr);
   }
   
   /**
    * Decodes the inode to learn its block list, frees every listed data block, then frees the
    * inode itself.
    */
   public synchronized boolean delete(int adr) throws IOException {
      byte[] tmp = getINodeBuffer();
      try {
         // read the inode first
         mInodes.read(adr,0,tmp,0,tmp.length);
         mTmpNode.inodeIdx = adr;
         mTmpNode.read(tmp);
         
         //erase the blocks
         for(int i=0;i<mTmpNode.blocks.size();i++){
            mData.free(mTmpNode.blocks.get(i));
         }
         
         mInodes.free(adr);
      } finally {
         returnINodeBuffer();
      }
      
      
      
      return true;
   }

   
   /**
    * Packs the CRC stored in the inode and the CRC recomputed from the data blocks into one long
    * with Bits.asLong; scrub splits it again with asFirstInt and asSecondInt, and equal halves
    * mean the data matches.
    */
   public synchronized long validate(int adr) throws IOException {
      byte[] tmp = getINodeBuffer();
      try {
         // read the inode first
         mInodes.read(adr,0,tmp,0,tmp.length);
         mTmpNode.inodeIdx = adr;
         mTmpNode.read(tmp);
         int expected = mTmpNode.crc32;
         
         Blocks blocks = new Blocks(mTmpNode);
         int calculated = blocks.crc32(mData);
         return Bits.asLong(expected, calculated);
      } finally {
         returnINodeBuffer();
      }
   }
   
   public synchronized IReadContextCRC32 read(int adr) throws IOException {
      // read the inode first
      byte[] tmp = getINodeBuffer();
      try {
         mInodes.read(adr,0,tmp,0,tmp.length);
         // The inode is decoded into its own INode object, so the returned context stays usable
         // after the shared inode buffer is returned in finally.
         final INode node = new INode(adr);
         node.read(tmp);
      
         // The context reads size, CRC and blocks from its own copy of the inode.
         return new IReadContextCRC32() {
         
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
            public void read(long srcOffset, ByteBuffer dst, int dstOffset, int length) throws IOException, UnsupportedDataAccessException,
            BufferOverflowException {
               throw new UnsupportedDataAccessException();
            }
         
            @Override
            public long getSize() throws IOException {
               return node.blobSize;
            }
         
            @Override
            public InputStream getAsInputStream() throws IOException, UnsupportedDataAccessException {
               // Each call reloads and verifies the blob and takes the shared data buffer until
               // the returned stream is closed.
               Blocks blocks = new Blocks(node);
               return blocks.createInputStream(mData);
            }
         
            @Override
            public File getAsFile() throws IOException, UnsupportedDataAccessException {
               throw new UnsupportedDataAccessException();
            }
         
            @Override
            public int getCRC32() {
               return node.crc32;
            }
         
         };
      } finally {
         returnINodeBuffer();
      }
      
   }
   
   public synchronized IWriteContextWritten write(final int adr) throws IOException {
      // read the inode first
      byte[] tmp = getINodeBuffer();
      try {
         mInodes.read(adr,0,tmp,0,tmp.length);
         // Both copies are decoded from the same bytes: oldNode keeps the current block list so
         // those blocks can be freed later, while newNode's list is replaced by the output stream.
         final INode oldNode = new INode(adr);
         final INode newNode = new INode(adr);
         oldNode.read(tmp);
         newNode.read(tmp);
         
         return new IWriteContextWritten() {
            
            @Override
            public int getWrittenBytes() {
               // Until the output stream is closed, this and getCRC32 report the previous blob's
               // values.
               return newNode.blobSize;
            }
            
            @Override
            public int getCRC32() {
               return newNode.crc32;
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
               // nop
            }
            
            @Override
            public void write(long dstOffset, ByteBuffer src, int srcOffset, int length) throws IOException, UnsupportedDataAccessException {
               throw new NotYetImplementedException();
            }
            
            @Override
            public OutputStream getAsOutputStream() throws IOException, UnsupportedDataAccessException {
               Blocks blocks = new Blocks(newNode);
               // The callback runs inside the stream's close, after all new data blocks have been
               // written.
               return blocks.createOutputStream(mData, new Function<INode, Void>() {
                  @Override
                  public Void apply(INode value) {
                     //now we can erase/write the inode, which is the indicator on which data blocks should be used
                     try {
                        // write the inodes new state from a buffer of its own; the shared inode
                        // buffer was returned when write() ended and may be in use by another call
                        byte[] inode = new byte[mInodes.getBlockSize()];
                        value.write(inode);
                        mInodes.write(value.inodeIdx,0,inode,0,inode.length);
                        // now erase the blocks from the old state
                        while(oldNode.blocks.size()>0){
                           Integer adr = oldNode.blocks.remove();
                           mData.free(adr);
                        }
                        return null;
                     } catch (IOException e) {
                        // Function.apply cannot throw checked exceptions, so the IOException is
                        // wrapped and surfaces from the stream's close.
                        throw new RuntimeException(e);
                     }
                  }
               });
            }
            
            @Override
            public File getAsFile() throws IOException, UnsupportedDataAccessException {
               throw new UnsupportedDataAccessException();
            }
         };
      } finally {
         returnINodeBuffer();
      }
   }
   
   
   public BlockManager getDebugStore(){
      return mInodes;
   }
   
   private void log(String s) {
      System.err.println(this.getClass().getName() + ": " + s);
   }

   /**
    * Visits every allocated inode index below the manager's allocated block count and logs its
    * blocks. An inode is marked for deletion if any listed data block is not allocated, or if the
    * stored and recomputed CRC differ. With repair, a marked inode is deleted along with its
    * blocks; without repair the method only logs.
    */
   public synchronized boolean scrub(boolean repair)throws IOException {
      
      log("scrubbing...");
      
      byte[] tmp = new byte[mInodes.getBlockSize()];
      
      for(int i=0;i<mInodes.getDebugAllocatedBlocks();i++){
         boolean alloc = mInodes.isAllocated(i);
         boolean delete = false;
         if(alloc){
            mInodes.read(i, 0, tmp, 0, tmp.length);
            INode node = new INode(i);
            node.read(tmp);
            
            log("inode " + i + " has " + node.blocks.size() + " blocks for " + node.blobSize + " bytes:");
            
            for(int didx : node.blocks){
               if(!mData.isAllocated(didx)){
                  log("---> not allocated: " + didx);
                  delete = true;
                  continue;
               }
               log("   block exists " + didx);
               
            }
            
            if(repair && delete){
               log("deleting inode " + i);
               delete(i);
               // A deleted inode is not CRC-checked, since its blocks have already been freed.
               continue;
            }
            
            // now validate the crc
            long crc32s = validate(i);
            int crc32Expected = Bits.asFirstInt(crc32s);
            int crc32Calculated = Bits.asSecondInt(crc32s);
            if(crc32Expected!=crc32Calculated){
               log("fail: datacorruption detected for data of inode " + i +" ("+crc32Expected +" vs " +crc32Calculated + ")");
               delete = true;
            }
            else{
               log("ok: data blocks verified");
            }
            
            if(repair && delete){
               log("deleting inode " + i);
               delete(i);
            }
         }
      }
      
      
      log("scrub complete");
      return false;
   }
   
   /**
    * Exposes the size and CRC32 that the output stream recorded in the inode on close.
    */
   public interface IWriteContextWritten extends IWriteContext{
      int getCRC32 ();
      int getWrittenBytes ();
   }
   public interface IReadContextCRC32 extends IReadContext{
      int getCRC32 ();
   }
   /**
    * Reads and writes the data of one inode's block list against whichever BlockManager is passed
    * in.
    */
   private class Blocks {
      private INode node;
      
      public Blocks(INode node) {
         this.node = node;
      }
      
      public void read(BlockManager data,long srcOffset,ByteBuffer dst,int dstOffset,int length){
         throw new NotYetImplementedException();
      }
      
      public InputStream createInputStream(BlockManager data) throws IOException{
         // Example: a 2500-byte blob with 1024-byte blocks needs ceil(2.44) = 3 blocks, read as
         // 1024, 1024 and 452 bytes; an empty blob needs 0 blocks.
         int blocksNeeded = (int)Math.ceil((double)node.blobSize/data.getBlockSize());
         if(blocksNeeded!=node.blocks.size()){
            throw new InternalError(blocksNeeded + " blocks needed for size " + node.blobSize + " but got " + node.blocks.size());
         }
         
         if(node.blobSize>0 && node.blocks.size()==0){
            throw new InternalError("blobsize is " + node.blobSize + " not blocklist");
         }
         
         // The buffer stays taken while the stream is open and is returned by its close.
         byte[] buffer = getThreadDataBuffer(node.blobSize);
         // Zeroes the whole reused array, including any bytes past blobSize left over from
         // earlier, larger blobs.
         Arrays.fill(buffer, (byte)0);
         
         int read = 0;
         for(Integer idx: node.blocks){
            int len = Math.min(node.blobSize-read, data.getBlockSize()); 
            data.read(idx,0,buffer,read,len);
            read += len;
         }
         
         // calculate crc32 and compare it with the inode
         mCRC32.reset();
         mCRC32.update(buffer,0,node.blobSize);
         int crc32 = (int)mCRC32.getValue();
         if(crc32!=node.crc32){
            // The buffer is returned before the throw, because the caller never receives a stream
            // to close.
            returnThreadDataBuffer();
            throw new IOException("CRC32 mismatch between block data and inode crc");
         }
         
         // The stream is bounded to blobSize, because the shared array can be longer than the
         // blob.
         return new ByteArrayInputStream(buffer,0,node.blobSize){
            @Override
            public void close() throws IOException {
               super.close();
               returnThreadDataBuffer();
            }
         };
      }
      
      /**
       * Reads the same way as createInputStream but only returns the checksum; the finally block
       * returns the buffer on every path.
       */
      public int crc32(BlockManager data) throws IOException{
         int blocksNeeded = (int)Math.ceil((double)node.blobSize/data.getBlockSize());
         if(blocksNeeded!=node.blocks.size()){
            throw new InternalError(blocksNeeded + " blocks needed for size " + node.blobSize + " but got " + node.blocks.size());
         }
         
         if(node.blobSize>0 && node.blocks.size()==0){
            throw new InternalError("blobsize is " + node.blobSize + " not blocklist");
         }
         
         byte[] buffer = getThreadDataBuffer(node.blobSize);
         try{
            Arrays.fill(buffer, (byte)0);
            
            int read = 0;
            for(Integer idx: node.blocks){
               int len = Math.min(node.blobSize-read, data.getBlockSize()); 
               data.read(idx,0,buffer,read,len);
               read += len;
            }
            
            // calculate crc32 of the block data
            mCRC32.reset();
            mCRC32.update(buffer,0,node.blobSize);
            int crc32 = (int)mCRC32.getValue();
            return crc32;
         }finally{
            returnThreadDataBuffer();
         }
         
         
      }
      
      public void write(BlockManager data,long dstOffset,ByteBuffer src,int srcOffset,int length){
         throw new NotYetImplementedException();
      }
      
      public OutputStream createOutputStream(final BlockManager data,final Function<INode, Void> allocatedBlocksCallback) {
         // The shared buffer, sized to the blob's current length, becomes the initial back buffer
         // of the stream.
         final byte[] buffer = getThreadDataBuffer(node.blobSize);
         
         //reset the block list, the blocks are allocated anew on close
         node.blocks = new LinkedList<Integer>();
         
         // The stream is the project's own ByteArrayOutputStream; bbavail chooses between reading
         // the original shared array directly and a copy from toByteArray, and in the second case
         // that copy becomes the new shared buffer.
         return new ByteArrayOutputStream(buffer){
            private boolean mClosed;
            @Override
            public void close() throws IOException {
               // The flag makes a second close do nothing, so blocks are not allocated twice and
               // the callback runs only once.
               if(!mClosed){
                  
                  super.close();
                  
                  mClosed = true;
                  
                  final boolean bbavail = backbufferAvailable();
                  
                  final byte[] tmp = bbavail ? buffer : toByteArray();
                  final int length = getSize();
                  int blocksNeeded = (int)Math.ceil((double)length/data.getBlockSize());
                  // Example: a 200000-byte blob with 1024-byte data blocks needs 196 blocks, more
                  // than the 127 allowed with 1024-byte inodes, so the write fails before any
                  // block is allocated.
                  int blocksPossible = (mInodes.getBlockSize()-8)/8;
                  if(blocksNeeded>blocksPossible){
                     returnThreadDataBuffer();
                     throw new INodeBlockAddressOverflow("needing " + blocksNeeded + " blocks but can only address " + blocksPossible + ". total blob-size is " + length + ". To avoid this, increase either the INode-block-size or the data-block-size.");
                  } 
                 
                  mCRC32.reset();
                  mCRC32.update(tmp, 0, length);
                  
                  int written = 0;
                  // Every block is newly allocated, and only the last one can be partial: for 2500
                  // bytes the writes are 1024, 1024 and 452.
                  for(int i=0;i<blocksNeeded;i++){
                     Integer idx = data.alloc();
                     int len = Math.min(length-written, data.getBlockSize());
                     data.write(idx,0,tmp,written,len);
                     written+=len;
                     node.blocks.add(idx);
                  }
                  node.blobSize = written;
                  node.crc32 = (int)mCRC32.getValue();
                  // Hands the filled node to the callback, which persists the inode and frees the
                  // previous blocks.
                  allocatedBlocksCallback.apply(node);
                  
                  if(bbavail){
                     returnThreadDataBuffer();
                  }else{
                     returnThreadDataBuffer(tmp);
                  }
                  
               }
            }
         };
      }
   }
   
   private static class BlobBuffer {
      byte[] buffer;
      boolean inUse;
   }
   
   /**
    * Thrown from an output stream's close when a blob needs more data blocks than one inode may
    * list.
    */
   public static class INodeBlockAddressOverflow extends IOException{

      public INodeBlockAddressOverflow(String message) {
         super(message);
      }
      
   }
   
   
   /**
    * Encodes the inode block as the blob size at offset 0, the block count at 4 and the CRC32 at
    * 8, followed by 4-byte data block indices from offset 12; three blocks occupy bytes 12 to 23.
    */
   private static class INode {
      int inodeIdx;
      int blobSize;
      int crc32;
      LinkedList<Integer> blocks;
      public INode(int inodeIdx) {
         this.inodeIdx = inodeIdx;
      }
      
      //from block
      public void read(byte[] d){
         blobSize = Bits.readInt(d, 0);
         int num = Bits.readInt(d, 4);
         crc32 = Bits.readInt(d, 8);
         blocks = new LinkedList<Integer>();
         int off = 12;
         for(int i=0;i< num; i++){
            int idx = Bits.readInt(d, off);
            blocks.add(idx);
            off+=4;
         }
         if(blobSize>0 && blocks.size()==0){
            throw new InternalError("blobSize is " + blobSize + " but got no blocks");
         }
      }
      
      //to block
      public void write(byte[] d){
         // A null block list is written as an all-zero header, which read decodes as an empty blob
         // with no blocks.
         if(blocks==null){
            Bits.writeInt(0, d, 0);
            Bits.writeInt(0, d, 4);
            Bits.writeInt(0, d, 8);
            
         }
         else{
            Bits.writeInt(blobSize, d, 0);
            Bits.writeInt(blocks.size(), d, 4);
            Bits.writeInt(crc32, d, 8);
            int off = 12;
            for (int i = 0; i < blocks.size(); i++) {
               Bits.writeInt(blocks.get(i), d, off);
               off += 4;
            }
         }
         
         // With a null block list, blobSize is 0 here, so the && stops before blocks.size() is
         // called.
         if(blobSize>0 && blocks.size()==0){
            throw new InternalError("blobSize is " + blobSize + " but got no declared blocks");
         }
      }
      
      public void clear(byte[] d){
         blocks = null;
         blobSize = 0;
         write(d);
      }

      @Override
      public String toString() {
         return "INode [inodeIdx=" + inodeIdx + ", blobSize=" + blobSize + ", blocks=" + blocks + "]";
      }
      
      
      
      
   }



}
