package de.brilaro.android.core.concurrent;

/**
 * Runnable, whose {@link #runOnce()} is executed only on the first call of {@link #run()}. The check is not
 * synchronized.
 * <p>
 * may be used to execute only code once in Application#onCreate() of a brilaro application
 */
public abstract class RunnableOnce implements Runnable
{
	/**
	 * set on the first call of {@link #run()}.
	 */
	private boolean mRan = false;

	@Override
	final public void run()
	{
		// The flag is set before runOnce, so a reentrant run() from inside runOnce does nothing,
		// and a throwing runOnce is not retried.
		if (!mRan)
		{
			mRan = true;
			runOnce();
		}
	}

	/**
	 * do your initialization code here.
	 * <p>
	 * Note: this is a concurrently executed method, e.g. make sure, that the execution is correctly synchronized and
	 * that every other needed code, which may be executed in parallel during execution is threadsafe.
	 */
	protected abstract void runOnce();

}
