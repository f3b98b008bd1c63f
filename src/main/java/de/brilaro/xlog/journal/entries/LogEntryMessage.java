package de.brilaro.xlog.journal.entries;

import de.brilaro.core.xml.XmlSerializer;
import de.brilaro.xlog.journal.JournalEntryObject;

import java.io.IOException;

/**
 * I am a journal entry log which logs a message from your application to the journal log.
 * 
 * 
 * 
 */
public class LogEntryMessage extends JournalEntryObject {
	private String message;
	
	/**
	 * I will create a journal entry which will contain a message created by your application
	 * 
	 * @param session the client's session id
	 * @param sourceObject the source object which sent the message
	 * @param methodName the method name of the source object
	 * @param priority the message priority
	 * @param message the message
	 */
	public LogEntryMessage(String session, Object sourceObject,String methodName, int priority, String message) {
		// sourceObject must not be null, because its class is read here; a null object throws
		// NullPointerException.
		this(session,sourceObject.getClass(), sourceObject, methodName, priority, message);
	}
	
	/**
	 * I will create a journal entry which will contain a message created by your application
	 * 
	 * @param session the client's session id
	 * @param sourceClass the source class which sent the message
	 * @param methodName the method name of the source object
	 * @param priority the message priority
	 * @param message the message
	 */
	public LogEntryMessage(String session, Class<?> sourceClass,Object sourceObject,String methodName, int priority, String message) {
		// Unlike the other constructor, this one accepts a class independent of sourceObject.
		super(session, sourceClass,sourceObject, methodName, priority);
		this.message=message;
	}

	/**
	 * @return the message you created and delivered to the journal.
	 */
	public String getMessage() {
		return message;
	}
	
	@Override
	public void logConsole(){
		// The console line is the method name and the message, separated by one space; a null
		// message prints as "null".
		doConsoleLog(this.getSourceClass(), getMethodName()+" "+message);
	}
	
	@Override
	public void writePayload(XmlSerializer xml)throws IOException{
		// The payload is the bare message text, with no wrapping element of its own.
		xml.text(message);
	}
}
