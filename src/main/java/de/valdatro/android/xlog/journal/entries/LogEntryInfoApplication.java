/*
 * Journal entry that records the application's identity. The version name is passed in separately
 * from the info. It is used twice: in the console line after the info's name, and as the first
 * payload value. The rest of the payload comes from the info, inside one InfoXML block closed by
 * end().
 */
package de.valdatro.android.xlog.journal.entries;

import de.brilaro.android.core.info.InfoApplication;
import de.brilaro.core.xml.XmlSerializer;
import de.brilaro.xlog.journal.JournalEntry;

import java.io.IOException;

public class LogEntryInfoApplication extends JournalEntry {
	private final String versionName;
	private final InfoApplication info;

	public LogEntryInfoApplication(String session, int priority, String versionName, InfoApplication info) {
		super(session, priority);
		this.versionName = versionName;
		this.info = info;
	}

	@Override
	public void logConsole() {
		doConsoleLog(getJournalType(), info.getName() + " " + versionName);
	}

	@Override
	protected void writePayload(XmlSerializer xml) throws IOException {
		InfoXML x = new InfoXML(xml, info);
		// Without package info, the package name is passed to value as null instead of failing on
		// the dereference.
		x.value("versionName", versionName)
				.value("packageName", info.getPackageInfo() != null ? info.getPackageInfo().packageName : null)
				.value("androidId", info.getAndroidID()).value("displaySize", info.getDisplaySize())
				.value("runningInTestHarness", info.isRunningInTestHarness()).value("userAMonkey", info.isIsUserAMonkey());
		x.end();
	}
}
