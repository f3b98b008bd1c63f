/*
 * Journal entry that records the application's memory state. The console line shows only the
 * info's name. The XML payload opens an InfoXML block on the info, writes its memory classes, the
 * optional memory snapshot and the live Java heap figures, and closes the block with end().
 */
package de.valdatro.android.xlog.journal.entries;

import de.brilaro.android.core.info.InfoApplicationMemory;
import de.brilaro.core.xml.XmlSerializer;
import de.brilaro.xlog.journal.JournalEntry;

import java.io.IOException;

public class LogEntryInfoAppMemory extends JournalEntry {
	private final InfoApplicationMemory info;

	public LogEntryInfoAppMemory(String session, int priority, InfoApplicationMemory info) {
		super(session, priority);
		this.info = info;
	}

	@Override
	public void logConsole() {
		doConsoleLog(getJournalType(), info.getName());
	}

	@Override
	protected void writePayload(XmlSerializer xml) throws IOException {
		InfoXML x = new InfoXML(xml, info);
		x.value("memoryClass", info.getMemoryClass()).value("memoryLargeClass", info.getMemoryLargeClass());
		// The snapshot may be missing; its two fields are then left out rather than written empty.
		if (info.getMemoryInfo() != null) {
			x.value("availMem", info.getMemoryInfo().availMem).value("lowMemory", info.getMemoryInfo().lowMemory);
		}
		// Heap figures come from the Runtime at the moment the payload is written, not when the
		// entry was built.
		Runtime rt = Runtime.getRuntime();
		x.value("heapMax", rt.maxMemory()).value("heapTotal", rt.totalMemory()).value("heapFree", rt.freeMemory());
		x.end();
	}
}
