package de.brilaro.xlog.journal.stores;

import de.brilaro.core.xml.FastXMLSerializer;
import de.brilaro.xlog.journal.JournalEntry;
import de.brilaro.xlog.journal.JournalStore;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * I am a journal store which persists all log entry objects into an xml file on the file system.
 * 
 * 
 * 
 */
public class JournalSimpleFileStore implements JournalStore {
	private OutputStream mOutputStream;
	private FastXMLSerializer mSerializer;
	private File mLogFile;
	private boolean mAppend;
	
	/**
	 * I will open the given File to log all entries to the given file in xml format.
	 * 
	 * @param f the log file to log to
	 * @param append whether to append to an existing file
	 * @throws IOException can be thrown if the file cannot be opened
	 */
	public JournalSimpleFileStore(File f,boolean append) throws IOException{
		mLogFile = f;
		mAppend=append;
		openLog();
	}
	
	private void openLog() throws IOException{
		// With append false an existing file is truncated; with true, new entries follow the old
		// contents.
		mOutputStream = new BufferedOutputStream(new FileOutputStream(mLogFile,mAppend));
		mSerializer = new FastXMLSerializer();
		mSerializer.setOutput(mOutputStream, "UTF-8");
	}
	
	@Override
	public synchronized void log(JournalEntry entry) throws IllegalArgumentException,
			IllegalStateException, IOException {
		entry.write(mSerializer);
		// Flushing after each entry means transfer sees every logged entry.
		mOutputStream.flush();
	}

	@Override
	public synchronized void transfer(OutputStream out) throws IOException {
		// The file is read through its own stream. Because this method is synchronized with log,
		// no entry is written while the copy runs.
		FileInputStream fin =new FileInputStream(mLogFile);
		byte[] buffer = new byte[8*1024];
		int read=0;
		while ((read=fin.read(buffer))!=-1){
			out.write(buffer, 0, read);
		}
		fin.close();
	}
	
	@Override
	public boolean isPersistent() {
		return true;
	}

	@Override
	public void close() throws IOException {
		// Closing the buffered stream also closes the file stream beneath it.
		mOutputStream.close();
	}

}
