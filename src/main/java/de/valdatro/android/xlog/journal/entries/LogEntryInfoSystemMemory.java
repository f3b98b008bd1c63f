/*
 * Journal entry that records system memory for a source class, object and method. After the
 * inherited payload it writes the available and total memory, the threshold and the low-memory
 * flag. Then come every key and value of the info's memory map, all in one InfoXML block closed by
 * end().
 */
package de.valdatro.android.xlog.journal.entries;

import de.brilaro.android.core.info.InfoSystemMemory;
import de.brilaro.core.xml.XmlSerializer;
import de.brilaro.xlog.journal.JournalEntryObject;

import java.io.IOException;
import java.util.Map;

public class LogEntryInfoSystemMemory extends JournalEntryObject {
	private final InfoSystemMemory info;

	public LogEntryInfoSystemMemory(String session, Class<?> sourceClass, Object sourceObject, String methodName, int priority, InfoSystemMemory info) {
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
		x.value("availMem", info.getAvailMem()).value("totalMem", info.getTotalMem())
				.value("threshold", info.getThreshold()).value("lowMemory", info.isLowMemory());
		// Map entries follow the fixed fields, in the map's iteration order. A map key equal to
		// one of the four names above is written as a second value with that name.
		for (Map.Entry<String, String> e : info.getMemInfo().entrySet()) {
			x.value(e.getKey(), e.getValue());
		}
		x.end();
	}
}
