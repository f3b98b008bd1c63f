/*
 * A journal entry that carries a set of properties, writes each one as its own child element under
 * "customProperties" and prints nothing to the console.
 */
package de.brilaro.xlog.journal.entries;

import de.brilaro.core.xml.XmlSerializer;
import de.brilaro.xlog.journal.JournalEntryObject;

import java.io.IOException;
import java.util.Properties;

public class LogEntryCustomProperties extends JournalEntryObject {
	private Properties mProperties;
	
	public LogEntryCustomProperties(String session, Class<?> sourceClass, Object sourceObject, String methodName, int priority, Properties properties){
		super(session, sourceClass, sourceObject, methodName, priority);
		mProperties = properties;
	}
	
	@Override
	public void logConsole(){
		// not to be logged
	}
	
	@Override
	public void writePayload(XmlSerializer xml)throws IOException{
		xml.startTag(null, "customProperties");
		// stringPropertyNames also includes default properties and skips pairs that are not
		// strings; each key is used directly as an element tag name.
		for (String key : mProperties.stringPropertyNames()){
			xml.startTag(null, key);
			xml.text(mProperties.getProperty(key));
			xml.endTag(null, key);
		}
		xml.endTag(null, "customProperties");
	}

}
