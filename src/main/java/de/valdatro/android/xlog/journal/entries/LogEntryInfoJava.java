/*
 * Journal entry that records the running Java environment for a source class, object and method.
 * After the inherited payload it writes five system properties and the Runtime's current heap
 * figures into one InfoXML block, closed by end(). The info is used only for its name and to open
 * the block.
 */
package de.valdatro.android.xlog.journal.entries;

import de.brilaro.android.core.info.InfoJava;
import de.brilaro.core.xml.XmlSerializer;
import de.brilaro.xlog.journal.JournalEntryObject;

import java.io.IOException;

public class LogEntryInfoJava extends JournalEntryObject {
	private final InfoJava info;

	public LogEntryInfoJava(String session, Class<?> sourceClass, Object sourceObject, String methodName, int priority, InfoJava info) {
		super(session, sourceClass, sourceObject, methodName, priority);
		this.info = info;
	}

	@Override
	public void logConsole() {
		doConsoleLog(getSourceClass(), info.getName());
	}

	@Override
	public void writePayload(XmlSerializer xml) throws IOException {
		super.writePayload(xml);
		InfoXML x = new InfoXML(xml, info);
		// System.getProperty returns null for a property that is not set, and that null is passed
		// to value as is.
		for (String key : new String[] { "java.vm.name", "java.vm.version", "java.version", "java.vendor", "os.arch" }) {
			x.value(key, System.getProperty(key));
		}
		Runtime rt = Runtime.getRuntime();
		// Read when the payload is written, so they show the heap at writing time.
		x.value("maxMemory", rt.maxMemory()).value("totalMemory", rt.totalMemory()).value("freeMemory", rt.freeMemory());
		x.end();
	}
}
