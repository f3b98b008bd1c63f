/*
 * Front end of the journal: each JournalLog binds one session id, taken from the provider at
 * construction, to a JournalStore. log filters entries by priority, optionally prints them, and
 * hands them to the store; d and e are shortcuts that build message and throwable entries. report
 * wraps the store's contents in a journalReport document written to a stream.
 */
package de.brilaro.xlog.journal;

import de.brilaro.core.xml.FastXMLSerializer;
import de.brilaro.xlog.journal.entries.LogEntryMessage;
import de.brilaro.xlog.journal.entries.LogEntryThrowable;

import java.io.IOException;
import java.io.OutputStream;

public class JournalLog
{
    public static final String LOG_XML_CHARSET = "UTF-8";
    
    /*
     * Priorities (these are ordered)
     */
    
    public static final int  EMERGENCY        = 0; /* system is unusable */
    public static final int  ALERT            = 1; /* action must be taken immediately */
    public static final int  CRITICAL         = 2; /* critical conditions */
    public static final int  ERROR            = 3; /* error conditions */
    public static final int  WARNING          = 4; /* warning conditions */
    public static final int  NOTICE           = 5; /* normal but signification condition */
    public static final int  INFORMATIONAL    = 6; /* informational */
    public static final int  DEBUG            = 7; /* debug-level messages */
    
    private JournalStore mJournalStore;
    private String       mSession;
    /**
     * Lower numbers are more severe; entries with a number above this are dropped, and the default
     * DEBUG lets all eight levels through.
     */
    private int          mMinimumPriority = DEBUG;
    private boolean      mPrintToConsole=true;

    public JournalLog(JournalLogSessionProvider sessionProvider, JournalStore store)
    {
        mJournalStore = store;
        // Read once, so every entry from this instance carries the same session.
        mSession = sessionProvider.getSession();
    }

    public JournalStore getJournalStore()
    {
        return mJournalStore;
    }
    
    public String getSession()
    {
        return mSession;
    }

    /**
     * Synchronized so that console output and store writes from concurrent callers do not
     * interleave; any exception from either is printed and swallowed rather than passed to the
     * caller.
     */
    synchronized public void log(JournalEntry entry)
    {
        if(entry == null) return;
        
        // For example, with a minimum of WARNING (4), NOTICE, INFORMATIONAL and DEBUG entries (5
        // to 7) return here.
        if(entry.priority> mMinimumPriority) return; // filter entries that are not interesting
        
        
        try 
        {
            if(mPrintToConsole){
            	entry.logConsole();
            }
            mJournalStore.log(entry);            
        } 
        catch (Exception e)
        {
            System.out.println(this.getClass().getName()+":"+e);
        }
        
    }
    
    public void d(Object source, String method, String message)
    {
        // Checked before the entry is built so that filtered calls allocate nothing; source must
        // be non-null because its class is read.
        if(DEBUG<=getMinimumPriority())
            log(new LogEntryMessage(mSession, source.getClass(), source, method, DEBUG, message));
    }
    
    public void e(Object source, String method, Throwable t)
    {
        if(ERROR<=getMinimumPriority())
            log(new LogEntryThrowable(mSession, source.getClass(), source, method, ERROR, t));
    }

	public void setPrintToConsole(boolean b) {
		this.mPrintToConsole = b;
	}

	public void report(OutputStream out) throws IOException
    {
        FastXMLSerializer xml = new FastXMLSerializer();
        xml.setOutput(out, LOG_XML_CHARSET);

        // that's the journal report
        xml.startDocument(LOG_XML_CHARSET, true);
        xml.startTag(null, "journalReport");
        xml.attribute(null, "version", "1.0");
        
        // that's the journal
        xml.startTag(null, "journal");
        xml.text(""); // make sure it's not just a short endTag 
        // Flushing sends the opening tags to out before the store writes its bytes straight to the
        // same stream, which keeps the document in order.
        xml.flush();
        
        mJournalStore.transfer(out);
        
        xml.endTag(null, "journal");
        xml.endTag(null, "journalReport");
        xml.endDocument();
    }

    public int getMinimumPriority() {
        return mMinimumPriority;
    }
}
