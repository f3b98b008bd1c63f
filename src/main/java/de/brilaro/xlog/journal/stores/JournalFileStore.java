package de.brilaro.xlog.journal.stores;

import de.brilaro.core.io.UtilFile;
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
 * I am a journal store which persists all log entry objects into xml files on the file system.
 * 
 * 
 * 
 */
public class JournalFileStore implements JournalStore {
	private OutputStream mOutputStream;
	private FastXMLSerializer mSerializer;
	/**
	 * This flag is false and never changes in this class, so the constructor always takes the
	 * non-rotating branch.
	 */
	private boolean mLogRotate=false;
	private int mMaxRotate=4;
	private String mLogName;
	private File mFolder,mLogFile;
	private File[] mRotatedLogs;
	
	/**
	 * I will open a log file inside the given folder to log all entries to it in xml format.
	 * 
	 * @param f the folder to log into
	 * @param logName the base name of the log files
	 * @throws IOException can be thrown if opening or rotating files
	 */
	public JournalFileStore(File f,String logName) throws IOException{
		mLogName=logName;
		mFolder = f;
		// The folder must already exist; this check runs before any file is opened.
		if (!f.exists()){
			throw new IllegalArgumentException("journal store folder not available "+f);
		}
		
		if (mLogRotate){
			rotateLogs();
		}else{
			// Without rotation the log is always <logName>0.log. It is opened without append, so
			// earlier contents are overwritten.
			mLogFile = new File(mFolder, mLogName+"0.log");
			mRotatedLogs=new File[1];
			mRotatedLogs[0]=mLogFile;
			
		}
		openLog();
	}
	
	private void openLog() throws IOException{
		mOutputStream = new BufferedOutputStream(new FileOutputStream(mLogFile));
		mSerializer = new FastXMLSerializer();
		mSerializer.setOutput(mOutputStream, "UTF-8");
	}
	
	/**
	 * Renaming happens in two passes. First every existing file goes to a "_tmp" name, then each
	 * one moves up one index, so no rename overwrites a file that has not moved yet. For example,
	 * with name "app": app0.log becomes app0.log_tmp, then app1.log.
	 */
	private void rotateLogs(){
		File[] logs =new File[mMaxRotate];
		File[] tmps=new File[mMaxRotate];
		File[] newLogs = new File[mMaxRotate];
		for (int i =0;i<logs.length;i++){
			logs[i]= new File(mFolder, mLogName+i+".log");
			if (logs[i].exists()){
				tmps[i]= new File(logs[i].getAbsolutePath()+"_tmp");
				logs[i].renameTo(tmps[i]);
			}
		}
		for (int i =0;i<logs.length;i++){
			File tmp = tmps[i];
			// Shifting stops at the first index that had no existing file.
			if (tmp==null)
				break;
			
			File newLog =new File(mFolder,mLogName+(i+1)+".log");
			tmp.renameTo(newLog);
			newLogs[i+1]=newLog;
		}

		mLogFile = new File(mFolder,mLogName+"0.log");
		newLogs[0]=mLogFile;

		if (newLogs[mMaxRotate]!=null){
			UtilFile.delete(newLogs[mMaxRotate]);
			newLogs[mMaxRotate]=null;
		}
		mRotatedLogs=newLogs;
	}

	@Override
	public synchronized void log(JournalEntry entry) throws IllegalArgumentException,
			IllegalStateException, IOException {
		entry.write(mSerializer);
		// Flushing after every entry puts the data on disk before transfer reads the files.
		mOutputStream.flush();
	}

	@Override
	public synchronized void transfer(OutputStream out) throws IOException {
		// Files are copied in array order, index 0 first, one after another into out; null slots
		// are skipped.
		for (File fLog : mRotatedLogs){
			if (fLog!=null){
				//rotated out?
				FileInputStream fin =new FileInputStream(fLog);
				byte[] buffer = new byte[8*1024];
				int read=0;
				while ((read=fin.read(buffer))!=-1){
					out.write(buffer, 0, read);
				}
				fin.close();
			}
		}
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
