/*
 * A journal entry that writes a string map as child elements under "customProperties", the same
 * layout as the Properties-based entry, and prints nothing to the console.
 */
package de.brilaro.xlog.journal.entries;

import de.brilaro.core.xml.XmlSerializer;
import de.brilaro.xlog.journal.JournalEntryObject;

import java.io.IOException;
import java.util.Map;

public class LogEntryMap extends JournalEntryObject {
	private Map<String, String> mProperties;
	
	public LogEntryMap(String session, Class<?> sourceClass, Object sourceObject, String methodName, int priority, Map<String, String> properties){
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
		// Elements appear in the map's own iteration order; each key becomes a tag name with its
		// value as the text.
		for (String key : mProperties.keySet()){
			xml.startTag(null, key);
			xml.text(mProperties.get(key));
			xml.endTag(null, key);
		}
		xml.endTag(null, "customProperties");
	}

}
