/*
 * Base class for journal entries: session, priority and creation time are fixed at construction.
 * write emits one entry element with those values as attributes, then lets the subclass add its
 * own attributes through writePayload. The isAndroid checks sort the numeric priority into levels
 * so that doConsoleLog can pick a branch when printing.
 */
package de.brilaro.xlog.journal;

import de.brilaro.core.xml.XmlSerializer;

import java.io.IOException;
import java.text.SimpleDateFormat;

public abstract class JournalEntry {
	static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSSZ");

	/**
	 * Taken when the entry is constructed, not when it is written, so a later write keeps the
	 * original time.
	 */
	final long timestamp = System.currentTimeMillis();
	final String session;
	final int priority;

	public JournalEntry(String session, int priority) {
		this.session = session;
		this.priority = priority;
	}
	
	public int getPriority() {
		return priority;
	}

	/**
	 * All attributes must be written while the entry tag is still open, so writePayload runs after
	 * the common ones and before endTag; the flush pushes each entry out as soon as it is
	 * complete.
	 */
	public void write(XmlSerializer xml) throws IllegalArgumentException, IllegalStateException, IOException
    {
        xml.startTag(null, "entry");
        xml.attribute(null, "session", session);
        xml.attribute(null, "priority", Integer.toString(priority));
        xml.attribute(null, "timestamp", Long.toString(timestamp));
        
        xml.attribute(null, "journalEntryType", getJournalType());

        writePayload(xml);

        xml.endTag(null, "entry");
        xml.flush();
    }
	
	public String getJournalType()
	{
		return getClass().getSimpleName();
	}

	protected abstract void writePayload(XmlSerializer xml) throws IOException;

	/**
	 * Priority 0 to 3 counts as error, 4 as warn, 5 or 6 as info and 7 as debug, matching the
	 * JournalLog constants.
	 */
	public boolean isAndroidWarn(){
		return priority == 4;
	}

	public boolean isAndroidError(){
		return priority < 4;
	}

	public boolean isAndroidInfo(){
		return priority == 5 || priority == 6;
	}

	public boolean isAndroidDebug(){
		return priority == 7;
	}


	public abstract void logConsole();

	/**
	 * A priority above 7 matches no branch, so nothing is printed.
	 */
	protected void doConsoleLog(String tag, String msg){
		if(isAndroidDebug()){
			System.out.println(tag+": "+msg);
		}else
		if(isAndroidInfo()){
			System.out.println(tag+": "+msg);
		}else 
		if(isAndroidWarn()){
			System.out.println(tag+": "+msg);
		}else
		if(isAndroidError()){
			System.out.println(tag+": "+msg);
		}
	}

	protected void doConsoleLog(String tag, String msg, Throwable t){
		if(isAndroidDebug()){
			System.out.println(tag+": "+msg);
		}else
		if(isAndroidInfo()){
			System.out.println(tag+": "+msg);
		}else 
		if(isAndroidWarn()){
			System.out.println(tag+": "+msg);
		}else
		if(isAndroidError()){
			System.out.println(tag+": "+msg);
		}
	}
	
}
