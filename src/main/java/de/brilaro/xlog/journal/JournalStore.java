/*
 * Storage contract for journal entries: entries are added one at a time, copied to a stream on
 * demand, and the store is closed when done. Every operation but isPersistent may throw
 * IOException.
 */
package de.brilaro.xlog.journal;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Where a JournalLog keeps its entries; transfer writes them out as XML fragments.
 */
public interface JournalStore {
	void log(JournalEntry entry) throws IOException;

	void transfer(OutputStream out) throws IOException;

	boolean isPersistent();

	void close() throws IOException;
}
