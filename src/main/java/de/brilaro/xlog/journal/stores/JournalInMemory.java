/*
 * Keeps journal entries as objects in a list in memory and serializes them only on transfer,
 * reporting itself as not persistent.
 */
package de.brilaro.xlog.journal.stores;

import de.brilaro.core.xml.FastXMLSerializer;
import de.brilaro.xlog.journal.JournalEntry;
import de.brilaro.xlog.journal.JournalStore;

import java.io.IOException;
import java.io.OutputStream;
import java.util.LinkedList;

/**
 * I do not persist any logs, but store them inside main memory.
 * 
 * 
 * 
 */
public class JournalInMemory implements JournalStore {
	private LinkedList<JournalEntry> mEntries= new LinkedList<JournalEntry>();
	/**
	 * The limit is checked in log; at Integer.MAX_VALUE the list has in effect no bound.
	 */
	private int mMaxEntries=Integer.MAX_VALUE;
	
	public JournalInMemory(){
	}
	
	@Override
	public synchronized void log(JournalEntry entry) throws IOException {
		mEntries.addLast(entry);
		
		// Drops the oldest entry once the limit is exceeded; for example, with a limit of 3 a
		// fourth entry removes the first.
		if (mEntries.size()>mMaxEntries){
			mEntries.removeFirst();			
		}
	}

	@Override
	public synchronized void transfer(OutputStream out) throws IOException {
		// Each transfer gets a new serializer, writes the entries oldest first and then flushes;
		// synchronization keeps log from changing the list during the transfer.
		FastXMLSerializer xml = new FastXMLSerializer();
		xml.setOutput(out, "UTF-8");
		for (JournalEntry entry : mEntries){
			entry.write(xml);
		}
		xml.flush();
	}
	
	@Override
	public boolean isPersistent() {
		return false;
	}

	@Override
	public void close() throws IOException {
	}

}
