/*
 * A journal entry for a tracked event made of category, action, label and value strings, kept as
 * given and written either as one console line or as four XML attributes.
 */
package de.brilaro.xlog.journal.entries;

import de.brilaro.core.xml.XmlSerializer;
import de.brilaro.xlog.journal.JournalEntryObject;

import java.io.IOException;

public class LogEntryTrackEvent extends JournalEntryObject {
	private String category,action,label,value;
	
	public LogEntryTrackEvent(String session,
			Class<?> sourceClass, Object sourceObject, String methodName,
			int priority, String category, String action, String label, String value) {
		super(session, sourceClass, sourceObject, methodName, priority);
		this.category = category;
		this.action = action;
		this.label = label;
		this.value = value;
	}
	
	public String getCategory() {
		return category;
	}
	
	public String getAction() {
		return action;
	}
	
	public String getLabel() {
		return label;
	}
	
	public String getValue() {
		return value;
	}
	
	@Override
	public void logConsole() {
		// The four values are joined by single spaces; string concatenation prints a null value as
		// "null".
		doConsoleLog(this.getSourceClass(), category+" "+action+" "+label+" "+value);
	}

	@Override
	public void writePayload(XmlSerializer xml) throws IOException {
		// Only attributes are written, with no text or child elements, so the whole payload sits
		// on the element that is open when this is called.
		xml.attribute(null, "category", category);
		xml.attribute(null, "action", action);
		xml.attribute(null, "label", label);
		xml.attribute(null, "value", value);
	}

}
