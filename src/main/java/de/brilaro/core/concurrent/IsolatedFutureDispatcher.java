package de.brilaro.core.concurrent;

import java.lang.ref.WeakReference;
import java.util.concurrent.Callable;

import org.slf4j.LoggerFactory;

/**
 * Collapses concurrent requests into one pending future. The data provider is held only weakly.
 */
public class IsolatedFutureDispatcher<E, Context> {
    private SettableFuture<E> pending;
    private Object lock = new Object();
    /**
     * Last context passed to execute, reused when a provider is set later.
     */
    private Context lastContext;
    private WeakReference<DataProvider<E, Context>> weakDataProvider = new WeakReference<IsolatedFutureDispatcher.DataProvider<E, Context>>(null);
    private final String name;

    public static interface DataProvider<E, Context> {
        public void getData(Context ctx, SettableFuture<E> future) throws Exception;
    }

    public IsolatedFutureDispatcher(String name) {
        this.name = name;
    }

    public ListenableFuture<E> request(final Context ctx) {
        synchronized (lock) {

            // invalidate a broken future which cannot handled the
            // callback (an unbound weak reference or bugs! caused a never return)
            // this is especially true, if somehow an exception has been thrown in the executed job
            if (pending != null && pending.isDone()) {
                // A done future is dropped even if its callback has not cleared it yet, so a new
                // request starts fresh.
                pending = null;
            }

            // Only the first request builds a future. While it is pending, later requests get the
            // same one and their context is ignored.
            if (pending == null) {

                final SettableFuture<E> future = SettableFuture.create();
                pending = future;
                // Clears pending on either outcome, so the next request starts a new fetch.
                future.addCallback(new FutureCallback<E>() {
                    @Override
                    public void onSuccess(E result) {
                        synchronized (lock) {
                            pending = null;
                        }
                    }

                    @Override
                    public void onFailure(Throwable t) {
                        synchronized (lock) {
                            pending = null;
                        }
                    }

                });
                // this ensures that it is not a same thread executor or something which executes
                // it instantly
                if (pending == null) {
                    // If the callback already ran during registration, pending is null here and
                    // the request is refused.
                    throw new RuntimeException("same-thread executor/futures are not supported");

                }
                // Started while the lock is held, so the job is submitted before another request
                // can see pending.
                execute(future, ctx);


                return this.pending;
            } else {
                return pending;
            }
        }

    }

    private void execute(final SettableFuture<E> future, final Context context) {
        lastContext = context;
        // The strong reference keeps the provider reachable while the job runs.
        final DataProvider<E, Context> hardReference = weakDataProvider.get();
        if (hardReference != null) {
            GCD.submit("IsolatedFutureDispatcher_" + name, new Callable<Void>() {
                @Override
                public Void call() throws Exception {
                    try {
                        hardReference.getData(context, future);
                    } catch (Exception e) {
                        // setException returns false when the future is already complete, e.g.
                        // when the provider set it before throwing. The error is then only logged.
                        if (!future.setException(e)) {
                            LoggerFactory.getLogger(getClass()).error("failed to provide data and failed to forward exception", e);
                        }
                    }

                    return null;
                }
            });
        } else {
            // The future stays pending until setWeakProvider supplies a provider and re-runs it.
            LoggerFactory.getLogger(getClass()).warn("expected to produce " + name + ", however no producer is currently available. Suspending...");
        }
    }

    /**
     * Returns the pending future or null
     * if no future is pending. Therefore
     * you must not use this, if you
     * want to schedule or update any logic
     * or use this in a circumstance it is
     * not clear if your code is called before
     * or after {@link #request(Object)}
     * has been called.
     */
    public ListenableFuture<E> getPendingFuture() {
        return pending;
    }

    /**
     * Returns true if an open future is present.
     * Therefore you
     * must not use this, if you
     * want to schedule or update any logic
     * or use this in a circumstance it is
     * not clear if your code is called before
     * or after {@link #request(Object)}
     * has been called.
     */
    public boolean awaitsResult() {
        return pending != null;
    }

    public void setWeakProvider(DataProvider<E, Context> provider) {
        synchronized (lock) {
            weakDataProvider = new WeakReference<DataProvider<E, Context>>(provider);
            // The local copy shadows the field.
            SettableFuture<E> pending = this.pending;

            if (pending != null) {
                // A pending request, including one suspended for lack of a provider, is re-run
                // with the last context.
                execute(pending, lastContext);
            }
        }
    }
}
