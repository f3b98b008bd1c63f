/*
 * Declares posting runnables now or after a delay, and withdrawing ones that are still pending.
 */
package de.brilaro.core.concurrent;

/**
 * A platform independent message queue which runs posted runnables on its own thread, like android.os.Handler.
 */
public interface IHandler {
	boolean post(Runnable r);

	boolean postDelayed(Runnable r, long delayMillis);

	void removeCallbacks(Runnable r);
}
