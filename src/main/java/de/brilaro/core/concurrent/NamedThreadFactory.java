/*
 * Supplies threads named name-N, where N counts up from 1 for each factory instance, each with the
 * stored priority and daemon flag.
 */
package de.brilaro.core.concurrent;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Creates threads named after the factory plus a counter, with the given priority.
 */
public class NamedThreadFactory implements ThreadFactory {
	/**
	 * Atomic, so concurrent newThread calls get distinct numbers; for example the first thread of
	 * the shared pool is futureThread-1.
	 */
	private final AtomicInteger mCounter = new AtomicInteger();
	private final String mName;
	private final int mPriority;
	private final boolean mDaemon;

	/**
	 * Makes non-daemon threads, which keep the JVM running while they are alive.
	 */
	public NamedThreadFactory(String name, int priority) {
		this(name, priority, false);
	}

	public NamedThreadFactory(String name, int priority, boolean daemon) {
		mName = name;
		mPriority = priority;
		mDaemon = daemon;
	}

	@Override
	public Thread newThread(Runnable r) {
		Thread t = new Thread(r, mName + "-" + mCounter.incrementAndGet());
		t.setPriority(mPriority);
		t.setDaemon(mDaemon);
		return t;
	}
}
