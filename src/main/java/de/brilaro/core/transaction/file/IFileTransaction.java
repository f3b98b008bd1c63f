/*
 * A contract for file access inside a transaction: open hands back the File to use for the chosen
 * mode, and commit or rollback decides whether writes and deletes take effect.
 */
package de.brilaro.core.transaction.file;

import java.io.File;
import java.io.IOException;

/**
 * A transaction over files. open modes: 0 writes a new temporary file, 1 reads the file itself, 2
 * rewrites a temporary copy. Writes and deletes take effect on commit.
 */
public interface IFileTransaction {

   /**
    * Callers should work on the returned File, which the mode description says is a temporary file
    * for modes 0 and 2.
    */
   File open(File f, int mode) throws IOException;

   void close(File f) throws IOException;

   void delete(File f) throws IOException;

   boolean exists(File f) throws IOException;

   void commit() throws IOException;

   void rollback() throws IOException;

   int getIsolationLevel();
}
