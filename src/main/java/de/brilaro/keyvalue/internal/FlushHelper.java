/*
 * Runs a caller-supplied flush job according to a flush mode whenever dataChanged reports a
 * change, and runs it once more on destroy if changes are still unflushed. In FLUSH_NEVER mode a
 * change only sets the dirty flag. FLUSH_IMMEDIATE runs the job on the calling thread.
 * FLUSH_DELAYED starts a named Timer that fires after mDelayedInterval milliseconds, cancels
 * itself and runs the job once. The dirty flag and the timer are shared by callers, the timer
 * thread and destroy, and the timer handoff is guarded by the helper's monitor.
 */
package de.brilaro.keyvalue.internal;

import de.brilaro.core.lang.Destroyable;
import de.brilaro.keyvalue.KeyspacePropertiesBuilder;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Callable;

public class FlushHelper implements Destroyable {

    private static final boolean DEBUG = true;

    private boolean mDestroyed;

    private Timer mTimer;

    private KeyspacePropertiesBuilder.FlushMode mFlushMode = KeyspacePropertiesBuilder.FlushMode.FLUSH_NEVER;
    /**
     * Serves as both the initial delay and the period of the delayed timer; the task cancels its
     * timer on its first run, so a change is flushed about 15000 ms after the change that started
     * the timer.
     */
    private long mDelayedInterval = 15000; // flush every 15 seconds

    private Callable<Void> mFlushJob;

    private String mName;
    private boolean mDirty;


    public FlushHelper(String name, Callable<Void> flushJob) {

        mName = name;
        mFlushJob = flushJob;
    }

    private void logD(String text) {
        if (DEBUG) {
            System.out.println(getClass().getName() + ": " + text);
        }
    }

    public void dataChanged() throws Exception {

        // Set before dispatching so that destroy still flushes when the mode never flushes or the
        // job fails.
        mDirty = true;
        switch (mFlushMode) {
            case FLUSH_NEVER:
                return;
            case FLUSH_IMMEDIATE: {
                logD("flush immediate " + mName);
                mFlushJob.call();
                // Cleared only after the job returns; if call() throws, the flag stays set and the
                // exception propagates to the caller.
                mDirty = false;
                return;
            }
            case FLUSH_DELAYED:
                synchronized (this) {
                    // At most one timer is pending, so later changes are covered by the same
                    // flush; for example, 100 changes within 15 s lead to one job run.
                    if (mTimer == null) {
                        mTimer = new Timer("flush_delayed_" + mName);
                        mTimer.scheduleAtFixedRate(new TimerTask() {
                                                       @Override
                                                       public void run() {
                                                           try {
                                                               Callable<Void> job;
                                                               synchronized (FlushHelper.this) {
                                                                   // The timer is cancelled and cleared under the lock
                                                                   // so that the next dataChanged starts a fresh one;
                                                                   // the job runs outside the lock, so callers are not
                                                                   // blocked while it flushes.
                                                                   mTimer.cancel();
                                                                   mTimer.purge();
                                                                   mTimer = null;
                                                                   mDirty = false;
                                                                   job = mFlushJob;

                                                                   logD("flush thread " + mName + " will be destroyed...");
                                                               }

                                                               logD("flush delayed " + mName);
                                                               job.call();
                                                           } catch (Exception e) {
                                                               // A failed flush marks the data dirty again so that
                                                               // destroy retries it.
                                                               mDirty = true;
                                                               e.printStackTrace();
                                                           }

                                                       }
                                                   }, mDelayedInterval
                                , mDelayedInterval);
                    }
                }
                return;
            default:
                throw new IllegalArgumentException("unkown flush mode: " + mFlushMode);
        }
    }

    public void setFlushMode(KeyspacePropertiesBuilder.FlushMode mode) {
        mFlushMode = mode;
    }


    @Override
    public synchronized void destroy() throws Exception {
        if (!mDestroyed) {
            // Pending changes are flushed before the timer is cancelled and the job reference is
            // dropped; repeated calls then do nothing.
            if (mDirty) {
                mFlushJob.call();
            }

            mDestroyed = true;
            if (mTimer != null) {
                mTimer.cancel();
                mTimer.purge();
                mTimer = null;
            }
            mFlushJob = null;
        }
    }

    @Override
    public boolean isDestroyed() {
        return mDestroyed;
    }

    @Override
    public void finalize() throws Throwable {
        destroy();
        super.finalize();
    }
}
