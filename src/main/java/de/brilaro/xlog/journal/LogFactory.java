/*
 * Process-wide factory that caches one Logger per source object, all backed by a single root
 * JournalLog; if no root was set, the first request creates an in-memory journal with a random
 * session.
 */
package de.brilaro.xlog.journal;

import de.brilaro.xlog.journal.stores.JournalInMemory;

import java.util.WeakHashMap;

public class LogFactory {
	/**
	 * Weak keys let a source object be collected along with its cached Logger entry.
	 */
	private WeakHashMap<Object, Logger> mLogger = new WeakHashMap<Object, Logger>();
	private static LogFactory sFactory;
	private JournalLog mLog;

	public Logger getLogger(Object logSource) {
		Logger logger = getInstance().mLogger.get(logSource);
		if (logger == null) {
			logger = new LoggerJournalLogImpl(getInstance().getRootJournal(),
					logSource);
			getInstance().mLogger.put(logSource, logger);
		}
		return logger;
	}

	public static LogFactory getInstance() {
		if (sFactory == null) {
			sFactory = new LogFactory();
		}
		return sFactory;
	}

	public void setRootJournal(JournalLog log) {
		this.mLog = log;
	}

	public JournalLog getRootJournal() {
		if (mLog == null) {
			System.err.println("WARN: no setup of Journal");
			mLog = new JournalLog(new RandomSessionProvider(),
					new JournalInMemory());
		}
		return mLog;
	}
}
