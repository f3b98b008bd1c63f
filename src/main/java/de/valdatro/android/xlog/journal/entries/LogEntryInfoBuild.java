/*
 * Journal entry that records build details for a source class, object and method. The inherited
 * payload is written first. Then comes an InfoXML block with the sdk value and every key and value
 * of every bundle the info holds, closed by end().
 */
package de.valdatro.android.xlog.journal.entries;

import de.brilaro.android.core.info.InfoBuild;
import de.brilaro.core.xml.XmlSerializer;
import de.brilaro.xlog.journal.JournalEntryObject;

import java.io.IOException;
import java.util.Map;

public class LogEntryInfoBuild extends JournalEntryObject {
	private final InfoBuild info;

	public LogEntryInfoBuild(String session, Class<?> sourceClass, Object sourceObject, String methodName, int priority, InfoBuild info) {
		super(session, sourceClass, sourceObject, methodName, priority);
		this.info = info;
	}

	@Override
	public void logConsole() {
		doConsoleLog(getSourceClass(), info.getName());
	}

	@Override
	public void writePayload(XmlSerializer xml) throws IOException {
		// Runs before the InfoXML block opens, so the inherited content comes ahead of the build
		// values in the output.
		super.writePayload(xml);
		InfoXML x = new InfoXML(xml, info);
		x.value("sdk", info.getSuccesValue(null));
		// Bundles are flattened into the one block in list order; a key found in two bundles is
		// passed to value twice.
		for (Map<String, String> bundle : info.getBundleList()) {
			for (Map.Entry<String, String> e : bundle.entrySet()) {
				x.value(e.getKey(), e.getValue());
			}
		}
		x.end();
	}
}
