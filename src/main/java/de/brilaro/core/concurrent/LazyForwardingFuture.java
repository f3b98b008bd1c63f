package de.brilaro.core.concurrent;

import de.brilaro.core.Preconditions;

/**
 * A future proxy implementation which forwards the completion state of a lazy loaded future to a settable future.
 */
@Deprecated
public class LazyForwardingFuture<V> extends ForwardingFuture<V> {
    /**
     * Null until setLazyFuture. All completion states are reported from delegate.
     */
    private ListenableFuture<V> lazyFuture;
    private SettableFuture<V> delegate = SettableFuture.create();
    private boolean cancel;
    private boolean mayInterruptIfRunning;

    /**
     * Sets the lazy future to synchronized with.
     *
     * @param future the loaded future, lazily
     * @throws java.lang.IllegalStateException if this method is called multiple times
     */
    public void setLazyFuture(ListenableFuture<V> future) {
        // Shares the lock with cancel, so a cancel issued before this call is not lost.
        synchronized (this) {
            Preconditions.checkNotNull(future);
            // May be set only once.
            if (lazyFuture != null) {
                throw new IllegalStateException("lazy future is already set");
            }
            lazyFuture = future;
            // A cancellation requested earlier is applied now with the interrupt flag it was
            // requested with.
            if (cancel) {
                lazyFuture.cancel(mayInterruptIfRunning);
            }
            // Success and failure of the lazy future are copied into delegate.
            lazyFuture.addCallback(new FutureCallback<V>() {
                @Override
                public void onSuccess(V result) {
                    delegate.set(result);
                }

                @Override
                public void onFailure(Throwable t) {
                    delegate.setException(t);
                }
            });
        }
    }

    @Override
    public boolean cancel(boolean mayInterruptIfRunning) {
        synchronized (this) {
            cancel = true;
            this.mayInterruptIfRunning = mayInterruptIfRunning;
            if (lazyFuture != null) {
                lazyFuture.cancel(mayInterruptIfRunning);
            }
        }
        // Called outside the lock; the state this proxy reports comes from delegate().
        return super.cancel(mayInterruptIfRunning);
    }

    @Override
    protected ListenableFuture<V> delegate() {
        return delegate;
    }

    /**
     * Returns the lazy future instance which is content of this forwarder.
     *
     * @return may be null, if {@link #setLazyFuture(ListenableFuture)} has not been called yet
     */
    public ListenableFuture<V> getLazyFuture() {
        return lazyFuture;
    }
}
