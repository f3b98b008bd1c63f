/*
 * Journal entry that carries an InfoFileDescriptors. On the console it logs only the info's name.
 * In XML it writes the base payload, then an info element with one fd value per open file.
 */
package de.valdatro.android.xlog.journal.entries;

import de.brilaro.android.core.info.InfoFileDescriptors;
import de.brilaro.core.xml.XmlSerializer;
import de.brilaro.xlog.journal.JournalEntryObject;

import java.io.IOException;

public class LogEntryFileDescriptors extends JournalEntryObject {
	private final InfoFileDescriptors info;

	public LogEntryFileDescriptors(String session, Class<?> sourceClass, Object sourceObject, String methodName, int priority, InfoFileDescriptors info) {
		super(session, sourceClass, sourceObject, methodName, priority);
		this.info = info;
	}

	@Override
	public void logConsole() {
		doConsoleLog(getSourceClass(), info.getName());
	}

	@Override
	public void writePayload(XmlSerializer xml) throws IOException {
		// The base payload comes first, so the info element follows it within the entry.
		super.writePayload(xml);
		InfoXML x = new InfoXML(xml, info);
		// With no open-file list, the info element is still written, just empty.
		if (info.getOpenFiles() != null) {
			for (String f : info.getOpenFiles()) {
				x.value("fd", f);
			}
		}
		x.end();
	}
}
