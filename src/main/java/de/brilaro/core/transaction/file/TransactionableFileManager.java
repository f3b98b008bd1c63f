/*
 * Runs file changes as transactions: writes go to temporary files and replace the originals only
 * on commit. transactionStart hands out an ImplTransaction. Its open returns the file to work on,
 * a temporary file for write and rewrite and the original for read, and takes a lock through
 * Filesystem. close releases that lock and records the write. commit closes anything still open,
 * replaces originals and performs deletes while holding this manager's monitor, then removes the
 * transaction's temporary folder. rollback only removes that folder. All transactions of one
 * manager share the folder counter and the monitor, and a transaction works only on the thread
 * that created it.
 */
package de.brilaro.core.transaction.file;

import de.brilaro.core.io.files.Filesystem;
import de.brilaro.core.transaction.TransactionFailedException;
import de.brilaro.core.transaction.Transactions;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A simple manager which manages your transactions regarding a file system relative to a base folder.
 */
public class TransactionableFileManager {
   /**
    * Counter shared by all transactions of this manager, created on first use under the manager's
    * monitor, so each transaction gets its own numbered folder.
    */
   private AtomicInteger sequence;
   /**
    * Base folder: each transaction creates its own subfolder here only when it first needs a
    * temporary file.
    */
   private File tmpFolder;
   
   public TransactionableFileManager(File tmpFolder) {
      this.tmpFolder = tmpFolder;
   }
   
   /**
    * The returned transaction belongs to the calling thread; a read-only transaction never creates
    * a folder on disk.
    */
   public IFileTransaction transactionStart() throws IOException {
      return createTransaction(tmpFolder);
   }
   
   public void transactionCommit(IFileTransaction transaction) throws IOException{
      transaction.commit();
   }
   
   public void transactionRollback(IFileTransaction transaction) throws IOException{
      transaction.rollback();
   }
   
   /**
    * Subclasses can override this to supply another IFileTransaction; the default binds the
    * transaction to this manager's counter and monitor.
    */
   protected IFileTransaction createTransaction(File tmpFolder){
      return new ImplTransaction(tmpFolder);
   }
   
   /**
    * One open file of a transaction: the target file, its temporary copy (null for reads) and the
    * mode, where 0 is write, 1 is read and 2 is rewrite.
    */
   private static class FOpen{
      File src;
      File tmp;
      int mode;

      public FOpen(File src, File tmp,int mode) {
         this.src = src;
         this.tmp = tmp;
         this.mode = mode;
      }

      /**
       * Reads lock the original file; write and rewrite lock only the temporary file, because the
       * original is not touched until commit.
       */
      public void open() {
         switch (mode) {
            case 1: // read
               Filesystem.getInstance().lockRead(src);
               break;
            case 0: // write
            case 2: // rewrite
               Filesystem.getInstance().lockWrite(tmp);
               break;
            default:
               throw new IllegalArgumentException("mode unkown " + mode);
         }
      }
      
      public void close(){
         switch (mode) {
            case 1: // read
               Filesystem.getInstance().unlockRead(src);
               break;
            case 0: // write
            case 2: // rewrite
               Filesystem.getInstance().unlockWrite(tmp);
               break;
            default:
               throw new IllegalArgumentException("mode unkown " + mode);
         }
      }
   }
   

   /**
    * Records open files, finished writes and pending deletes; the disk changes only in commit.
    */
   public class ImplTransaction implements IFileTransaction {

      /**
       * Finished writes keyed by target file; commit copies each entry's temporary file over its
       * target.
       */
      private HashMap<File, FOpen> fWrites;
      private HashMap<File, FOpen> fOpen;
      /**
       * Used as a set of files to delete on commit; the values are always null.
       */
      private HashMap<File, Void> fDeletes;
      /**
       * Per-transaction counter for temporary file names: 1.tmp, 2.tmp, and so on.
       */
      private int fSeq;
      /**
       * Lazily created transaction folder, which stays null until the first write or rewrite.
       */
      private File tmpFolder;
      private int isolationLevel = Transactions.ISOLATION_LEVEL_READ_COMMITTED;
      private File baseFolder;
      /**
       * Holds true only for the creating thread. Any other thread reads null, and commit or
       * rollback clears it, so checkThread rejects further use.
       */
      private ThreadLocal<Boolean> transactionValidForThread;

      public ImplTransaction(File tmpFolder) {
         this.baseFolder = tmpFolder;
         transactionValidForThread = new ThreadLocal<Boolean>();
         transactionValidForThread.set(true);
      }

      /**
       * A later open in write or rewrite mode takes the file off the delete list again.
       */
      @Override
      public void delete(File f) throws IOException {
         checkThread();
         if (fOpen != null && fOpen.containsKey(f)) {
            throw new IOException("cannot delete open file " + f);
         }
         // Dropping a recorded write keeps commit from writing a file that it then deletes.
         if (fDeletes == null) {
            fDeletes = new HashMap<File, Void>();
         }
         fDeletes.put(f, null);
         if (fWrites != null) {
            fWrites.remove(f);
         }
      }

      /**
       * Names the folder after the shared counter, so two transactions never share a folder. Only
       * the counter's creation needs the monitor, since incrementAndGet is atomic.
       */
      private void ensureTmpFolder() {
         if (tmpFolder == null) {
            synchronized (TransactionableFileManager.this) {
               if (sequence == null) {
                  sequence = new AtomicInteger();
               }
            }
            // Example: the first transaction of a manager gets "1_tx" under the base folder, the
            // next one "2_tx".
            tmpFolder = new File(baseFolder, sequence.incrementAndGet() + "_tx");
            Filesystem.getInstance().mkDirs(tmpFolder);
         }
      }

      private File createTmpFile() {
         ensureTmpFolder();
         fSeq++;
         return new File(tmpFolder, fSeq + ".tmp");
      }

      /**
       * A file deleted in this transaction reports false. Anything else is answered from disk, so
       * a file written only in this transaction is not seen before commit.
       */
      @Override
      public boolean exists(File f) throws IOException {
         checkThread();
         if (fDeletes != null && fDeletes.containsKey(f)) {
            return false;
         }
         return Filesystem.getInstance().exists(f);
      }

      /**
       * Returns the path to use: a fresh temporary file for mode 0, a copy of the original for
       * mode 2, and the original itself for mode 1. Unknown modes throw IllegalArgumentException.
       */
      @Override
      public File open(File f, int mode) throws IOException {
         checkThread();
         // One entry per file: a second open of the same file before close fails, even in the same
         // mode.
         if (fOpen != null && fOpen.containsKey(f)) {
            throw new IllegalStateException(
                     "for deadlock protection, this implementation does not allows you to open a single file multiple times per transaction. File is "
                              + f);
         }
         if (fOpen == null) {
            fOpen = new HashMap<File, FOpen>();
         }
         switch (mode) {
            // The temporary path starts out without the original's content; whatever the caller
            // writes there replaces the original on commit.
            case 0: { // write into a new temporary file
               if (fDeletes != null) {
                  fDeletes.remove(f);
               }
               FOpen pendingOpen = fOpen.get(f);
               if (pendingOpen != null && pendingOpen.mode == mode) {
                  return pendingOpen.tmp;
               }
               File tmp = createTmpFile();
               FOpen fopen = new FOpen(f, tmp, mode);
               fOpen.put(f, fopen);
               fopen.open();
               return tmp;
            }
            case 2: { // rewrite a temporary copy of the file
               if (fDeletes != null) {
                  fDeletes.remove(f);
               }
               FOpen pendingOpen = fOpen.get(f);
               if (pendingOpen != null && pendingOpen.mode == mode) {
                  return pendingOpen.tmp;
               }
               File tmp = createTmpFile();
               // Rewrite starts from a copy of the current original, so the caller edits existing
               // content.
               Filesystem.getInstance().copyFile(f, tmp);
               FOpen fopen = new FOpen(f, tmp, mode);
               fOpen.put(f, fopen);
               fopen.open();
               return tmp;
            }
            case 1: { // read the original file
               // exists honours pending deletes, so reading a file deleted in this transaction
               // throws FileNotFoundException.
               if (!exists(f)) {
                  throw new FileNotFoundException(f.toString());
               }
               FOpen fopen = new FOpen(f, null, mode);
               fOpen.put(f, fopen);
               fopen.open();
               return f;
            }
            default:
               throw new IllegalArgumentException("unkown mode " + mode);
         }
      }

      /**
       * Does not call checkThread. The lock is released right away, but a write reaches the
       * original only on commit. Reopening and closing a file replaces its earlier recorded write.
       */
      @Override
      public void close(File f) throws IOException {
         // Closing a file that is not open fails with IllegalStateException, so double closes are
         // caught.
         if (fOpen == null || fOpen != null && !fOpen.containsKey(f)) {
            throw new IllegalStateException("your are trying close a file which is not open: " + fOpen);
         }
         FOpen fopen = fOpen.remove(f);
         fopen.close();
         switch (fopen.mode) {
            case 0:
            case 2:
               if (fWrites == null) {
                  fWrites = new HashMap<File, FOpen>();
               }
               fWrites.put(f, fopen);
               break;
            case 1:
               break;
            default:
               throw new IllegalArgumentException("mode unkown " + fopen.mode);
         }

      }

      /**
       * Order matters: closing first records every write and releases every lock; then
       * replacements run, then deletes, then the folder is removed.
       */
      @Override
      public void commit() throws IOException {
         checkThread();
         closeAll();
         // Skips the monitor entirely when nothing was written or deleted.
         if (!hasOnlyRead()) {
            // The manager's monitor keeps commits of this manager's transactions from interleaving
            // their replacements and deletes.
            synchronized (TransactionableFileManager.this) {
               // ############### very critical part, crash and consequences not
               // covered.
               if (fWrites != null) {
                  for (FOpen file : fWrites.values()) {
                     Filesystem.getInstance().replace(file.tmp, file.src);
                  }
               }
               if (fDeletes != null) {
                  for (File f : fDeletes.keySet()) {
                     // Deletes run after the replacements; a file cannot be in both maps, because
                     // delete removes its write and a later write removes its delete.
                     Filesystem.getInstance().delete(f);
                  }
               }
            }
         }
         if (tmpFolder != null) {
            Filesystem.getInstance().deleteRecursive(tmpFolder);
         }
         // Marks the transaction finished for this thread, so any further call except close throws
         // TransactionFailedException.
         transactionValidForThread.set(null);
      }

      /**
       * Originals were never modified, so discarding the temporary folder undoes all writes and
       * forgets all deletes.
       */
      @Override
      public void rollback() throws IOException {
         checkThread();
         closeAll();
         if (tmpFolder != null) {
            Filesystem.getInstance().deleteRecursive(tmpFolder);
         }
         tmpFolder = null;
         transactionValidForThread.set(null);
      }

      /**
       * Throws the unchecked TransactionFailedException instead of IOException, for both a foreign
       * thread and a finished transaction.
       */
      private void checkThread() {
         if(transactionValidForThread.get() == null){
            throw new TransactionFailedException("the current transaction is not valid for the calling thread. You can only use a transaction from within the same. This can also happen if transaction has been already committed or rolled back.");
         }
      }

      private void closeAll() throws IOException {
         if (fOpen != null) {
            // close() removes entries from fOpen, so iterate over a copy
            for (File f : new ArrayList<File>(fOpen.keySet())) {
               close(f);
            }
         }

      }

      /**
       * Always READ_COMMITTED, because the field is never reassigned.
       */
      @Override
      public int getIsolationLevel() {
         return isolationLevel;
      }
      
      /**
       * Indicates that this transaction does neither have written nor deleted anything.
       */
      protected boolean hasOnlyRead(){
         return (fWrites == null || fWrites.size() == 0)
            && (fDeletes == null || fDeletes.size() == 0);
      }
   }
}
