/*
 * Journal entry that records storage space for a source class, object and method. After the
 * inherited payload it writes one value per storage area it finds, named by the area's path. All
 * values go in a single InfoXML block closed by end().
 */
package de.valdatro.android.xlog.journal.entries;

import de.brilaro.android.core.info.InfoDeviceStorage;
import de.brilaro.core.xml.XmlSerializer;
import de.brilaro.xlog.journal.JournalEntryObject;

import java.io.IOException;

public class LogEntryInfoDeviceStorage extends JournalEntryObject {
	private final InfoDeviceStorage info;

	public LogEntryInfoDeviceStorage(String session, Class<?> sourceClass, Object sourceObject, String methodName, int priority, InfoDeviceStorage info) {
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
		// Only the internal memory and the first external one are looked at, and a null area is
		// skipped. For a present area the value reads like "size=100 free=40 used=60".
		for (InfoDeviceStorage.StorageInfo si : new InfoDeviceStorage.StorageInfo[] { info.getInternalMemory(),
				info.getFirstExternalMemory() }) {
			if (si != null) {
				x.value(si.path, "size=" + si.size + " free=" + si.free + " used=" + si.used);
			}
		}
		// end() is called even when both areas were null.
		x.end();
	}
}
