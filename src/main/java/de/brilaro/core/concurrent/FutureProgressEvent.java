package de.brilaro.core.concurrent;

import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;

/**
 * default event trigger from/to any thread. This class is
 * implemented so that the publishResult method may never
 * be called more than once. You can call <code>getFuture().addCallback</code>
 * to receive a notification on the provided handler.
 * <pre>
 * FutureProgressEvent<Progress, Result> event = new FutureProgressEvent<Progress, Result>();
 *
 * mRunner.start(event);
 *
 * event.publishResult(new DataResult());
 *
 * ...
 *
 * public class MyRunner extends Thread{
 *  public start(final FutureProgressEvent event){
 *      new Thread(new Runnable(){
 *         public void run(){
 *
 *              Result r = doSomeWorkWhichReturnsSuccessfully();
 *              event.publishResult(r);
 *         }
 *      }).start();
 *  }
 * }
 * </pre>
 */
public class FutureProgressEvent<Progress, V> implements Callable<V> {
    /**
     * The task calls back into this object's call(), so publishResult runs it on the caller's
     * thread.
     */
    private ListenableFutureTask<Progress, V> mFuture = new ListenableFutureTask<Progress, V>(this);
    private V mResult;
    private boolean mRun, mCancel;
    private Exception mException;

    public ListenableProgressFuture<Progress, V> getFuture() {
        return mFuture;
    }

    public void publishResult(V result) {
        mResult = result;
        mFuture.run();
    }

    public void publishProgress(Progress value) {
        mFuture.progressPublish(value);
    }

    @Override
    public synchronized V call() throws Exception {
        if (mRun) {
            throw new RuntimeException("you may not call publishResult multiple times");
        }

        mRun = true;

        // A stored exception takes precedence over cancellation.
        if (mException != null) {
            throw mException;
        }

        if (mCancel) {
            throw new CancellationException(
                    "future runs although it has been canceled already");
        }


        return mResult;
    }

    /**
     * Stores the exception and then runs the task, so call() throws it and the future completes
     * exceptionally. Null is rejected.
     */
    public void fail(Exception t) {
        if (t == null) {
            throw new RuntimeException("it is not allowed to fail without an exception instance");
        }

        mException = t;
        publishResult(null);
    }

    /**
     * Calling this method is an alternative to <code>getFuture().cancel()</code>
     */
    public void cancel() {
        // The flag is set before the task runs, so call() throws CancellationException if it still
        // runs. cancel(false) never interrupts.
        mCancel = true;
        mFuture.cancel(false);
        publishResult(null);
    }

}
