package de.brilaro.xlog.journal.entries;

import de.brilaro.core.xml.XmlSerializer;
import de.brilaro.xlog.journal.JournalEntryObject;

import java.io.IOException;

/**
 * I am a journal log entry to log a whole stack trace of an {@link Throwable} from your app to the
 * x-log journal.
 * 
 * 
 * 
 */
public class LogEntryThrowable extends JournalEntryObject {
	private JThrowable throwable;
	private Throwable originalThrowable;
	
	public LogEntryThrowable(String session, Class<?> sourceClass, Object sourceObject,String methodName, int priority, final Throwable throwable) {
		super(session, sourceClass,sourceObject, methodName, priority);
		// The throwable is converted at construction, so later changes to the original do not
		// reach the journal.
		this.throwable = new JThrowable(throwable);
		this.originalThrowable = throwable;
	}
	
	public JThrowable getThrowable(){
		return throwable;
	}
	@Override
	public void logConsole(){
		doConsoleLog(getSourceClass(), getMethodName(),originalThrowable);
		originalThrowable = null;
	}
	@Override
	public void writePayload(XmlSerializer xml)throws IOException{
		// The payload is the complete nested throwable element, including every cause.
		throwable.toXML(xml);
	}
}
