/*
 * Journal entry that records processor details for a source class, object and method. After the
 * inherited payload it writes one InfoXML block from the info: the CPU count, model, frequencies,
 * scaling range and governor. It then closes the block with end(). The console line shows only the
 * info's name.
 */
package de.valdatro.android.xlog.journal.entries;

import de.brilaro.android.core.info.InfoCPU;
import de.brilaro.core.xml.XmlSerializer;
import de.brilaro.xlog.journal.JournalEntryObject;

import java.io.IOException;

public class LogEntryInfoCPU extends JournalEntryObject {
	private final InfoCPU info;

	public LogEntryInfoCPU(String session, Class<?> sourceClass, Object sourceObject, String methodName, int priority, InfoCPU info) {
		super(session, sourceClass, sourceObject, methodName, priority);
		this.info = info;
	}

	@Override
	public void logConsole() {
		doConsoleLog(getSourceClass(), info.getName());
	}

	@Override
	public void writePayload(XmlSerializer xml) throws IOException {
		// Must come first so the inherited content precedes the CPU block.
		super.writePayload(xml);
		InfoXML x = new InfoXML(xml, info);
		x.value("cpus", info.getCPUs()).value("bogoMIPS", info.getBogoMIPS()).value("model", info.getModel())
				.value("currentFrequency", info.getCurrentFrequency()).value("cpuMin", info.getCPUMin())
				.value("cpuMax", info.getCPUMax()).value("scaleMin", info.getScaleMin())
				.value("scaleMax", info.getScaleMax()).value("governor", info.getGovernor());
		x.end();
	}
}
