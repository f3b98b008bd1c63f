/*
 * Adds the emitting class name, a hash tag for the emitting object and the method name to a
 * journal entry, written as extra attributes on the entry element.
 */
package de.brilaro.xlog.journal;

import de.brilaro.core.xml.XmlSerializer;

import java.io.IOException;

public abstract class JournalEntryObject extends JournalEntry {
	private String sourceClass;
	private String sourceObject;
	private String methodName;

	public JournalEntryObject(String session, Class<?> sourceClass,
			Object sourceObject, String methodName, int priority) {
		super(session, priority);
		this.sourceClass = sourceClass != null ? sourceClass.getName() : "";
		// Stored as @ followed by the object's hashCode, for example @12345; a null object or null
		// class yields an empty string instead.
		this.sourceObject = sourceObject != null ? "@" + sourceObject.hashCode() : "";
		this.methodName = methodName;
	}

	public String getSourceClass() {
		return sourceClass;
	}

	public String getSourceObject() {
		return sourceObject;
	}

	public String getMethodName() {
		return methodName;
	}

	@Override
    public void writePayload(XmlSerializer xml) throws IOException
    {
        xml.attribute(null, "sourceClass", sourceClass);
        xml.attribute(null, "sourceObject", sourceObject);

        xml.attribute(null, "methodName", methodName);
    }
}
