package de.brilaro.xlog.journal.stores;

import de.brilaro.core.xml.FastXMLSerializer;
import de.brilaro.xlog.journal.JournalEntry;
import de.brilaro.xlog.journal.JournalStore;

import java.io.IOException;
import java.io.OutputStream;

/**
 * I am a journal store which persists all log entry objects into a given outputstream in xml.
 * 
 * 
 * 
 */
public class JournalOutputstream implements JournalStore {
	private FastXMLSerializer mSerializer;
	private OutputStream mOutputStream;
	
	/**
	 * I open the given {@link OutputStream} to log for it.
	 * 
	 * @throws IOException 
	 */
	public JournalOutputstream(OutputStream out) throws IOException{
		// The caller's stream is used as given and is closed by close().
		mOutputStream = out;
		openLog();
		
	}
	
	private void openLog() throws IOException{
		mSerializer = new FastXMLSerializer();
		mSerializer.setOutput(mOutputStream, "UTF-8");
	}

	@Override
	public synchronized void log(JournalEntry entry) throws IllegalArgumentException,
			IllegalStateException, IOException {
		entry.write(mSerializer);
		// Flushing after each entry makes every record reach the stream immediately.
		mOutputStream.flush();
	}

	@Override
	public synchronized void transfer(OutputStream out) throws IOException {
		// This store only writes to the stream, so transfer always fails.
		throw new IOException("transfer not supported");		
	}
	
	@Override
	public boolean isPersistent() {
		return true;
	}

	@Override
	public void close() throws IOException {
		mOutputStream.close();
	}

}
