/*
 * Adapts the Logger interface to a JournalLog by supplying the remembered source object; the
 * one-argument forms pass a null method name.
 */
package de.brilaro.xlog.journal;

import java.lang.ref.WeakReference;

public class LoggerJournalLogImpl implements Logger {

	private final JournalLog mLog;
	/**
	 * Held weakly so the logger does not keep its source alive, matching the weak keys of the
	 * LogFactory cache.
	 */
	private final WeakReference<Object> mSrc;
	
	public LoggerJournalLogImpl(JournalLog log, Object obj) {
		mLog = log;
		mSrc = new WeakReference<Object>(obj);
	}

	@Override
	public void d(String method, String message) {
		mLog.d(mSrc.get(), method, message);
	}

	@Override
	public void e(String method, Throwable t) {
		mLog.e(mSrc.get(), method, t);
	}

	@Override
	public void d(String message) {
		mLog.d(mSrc.get(), null, message);
	}

	@Override
	public void e(Throwable t) {
		mLog.e(mSrc.get(), null, t);
	}

}
