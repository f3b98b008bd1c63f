/*
 * Wraps any Future in a builder that collects per-future options and then routes the future's
 * outcome to a FutureManagerCallback. The constructor turns the given future into a
 * ListenableFuture and notes whether it reports progress. attach() then posts onAttached to the
 * default handler and registers callbacks for the outcome and, for progress-capable futures, for
 * progress. Failures pass through the optional interceptor, whose answer chooses between
 * onErrorIntercepted and onFailure. The backtrace setting is read when attach() runs, while the
 * interceptor and manager callback are read only when a callback fires.
 */
package de.brilaro.core.concurrent;

import java.util.concurrent.Callable;
import java.util.concurrent.Future;

public interface FutureManager {
    <V> FutureEnvironmentBuilder<V> prepare(final Future<V> f);

    /**
     * The returned boolean picks the manager notification. True leads to onErrorIntercepted, and
     * false leads to onFailure.
     */
    interface FailedFutureInterceptor {
        /**
         * @return returns true if everything is ok and further notifications can be suspended
         */
        boolean intercept(final ListenableFuture<?> f, final Throwable t);
    }

    public class FutureEnvironmentBuilder<Result> {
        private final ListenableFuture<Result> future;
        private boolean hasProgress;
        private boolean cancelable;
        private FutureManagerCallback<Result> managerCallback;
        private FailedFutureInterceptor interceptor;
        /**
         * When this is non-null, attach() also registers it on the future and prints the stack
         * trace of any failure.
         */
        private CalledHereCallback backtrace;
        private Object messageObject;
        private Runnable futureFailedCancelTask;
        private Runnable futureFailedTryAgainTask;

        @SuppressWarnings("unchecked")
        protected FutureEnvironmentBuilder(Future<Result> future, FutureManagerCallback<Result> callback) {
            // The callback may be null, so every forwarding site below checks it before use.
            managerCallback = callback;
            if (future == null) {
                throw new IllegalArgumentException();
            }

            // Progress support depends on the type. A ListenableFutureTask is asked directly, any
            // other ListenableProgressFuture counts as progress-capable, and a plain
            // ListenableFuture does not.
            if (future instanceof ListenableFutureTask<?, ?>) {
                hasProgress = ((ListenableFutureTask<?, ?>) future).hasProgress();
                this.future = (ListenableFutureTask<?, Result>) future;
            } else if (future instanceof ListenableProgressFuture<?, ?>) {
                hasProgress = true;
                this.future = (ListenableFuture<Result>) future;
            } else if (future instanceof ListenableFuture<?>) {
                hasProgress = false;
                this.future = (ListenableFuture<Result>) future;
            } else {
                // use a work around, because its not a future, which we can handle ;-)
                // create to wrapper, which handle the fasade
                this.future = GCD.submit("wrapFuture", new Callable<Result>() {

                    @Override
                    public Result call() throws Exception {
                        return future.get();
                    }
                });
            }
        }

        public Runnable getFutureFailedCancelTask() {
            return futureFailedCancelTask;
        }

        public FutureEnvironmentBuilder<Result> setFutureFailedCancelTask(Runnable futureFailedCancelTask) {
            this.futureFailedCancelTask = futureFailedCancelTask;

            return this;
        }

        public Runnable getFutureFailedTryAgainTask() {
            return futureFailedTryAgainTask;
        }

        public FutureEnvironmentBuilder<Result> setFutureFailedTryAgainTask(Runnable futureFailedTryAgainTask) {
            this.futureFailedTryAgainTask = futureFailedTryAgainTask;

            return this;
        }

        public boolean isCancelable() {
            return cancelable;
        }

        public FutureEnvironmentBuilder<Result> setCancelable(boolean cancelable) {
            this.cancelable = cancelable;

            return this;
        }

        public ListenableFuture<Result> getFuture() {
            return future;
        }

        public boolean hasProgress() {
            return hasProgress;
        }

        public FutureEnvironmentBuilder<Result> backtrace() {
            // This must be called before attach() to take effect, because attach() checks the
            // field only once.
            backtrace = new CalledHereCallback("", false, true);

            return this;
        }

        public FutureEnvironmentBuilder<Result> setMessageObject(Object msg) {
            messageObject = msg;
            return this;
        }

        public Object getMessageObject() {
            return messageObject;
        }

        public FutureEnvironmentBuilder<Result> setThrowableInterceptor(FailedFutureInterceptor interceptor) {
            this.interceptor = interceptor;
            return this;
        }

        @SuppressWarnings("unchecked")
        public ListenableFuture<Result> attach() {
            // onAttached is posted rather than called, so it runs on the default handler's thread
            // and not the caller's.
            HandlerFactory.getInstance().getDefaultHandler().post(new Runnable() {
                public void run() {

                    if (managerCallback != null) {
                        managerCallback.onAttached((FutureEnvironmentBuilder<Result>) FutureEnvironmentBuilder.this);
                    }
                }
            });

            if (backtrace != null) {
                future.addCallback(backtrace);
            }

            future.addCallback(new PostFutureCallback<Result>() {
                @Override
                protected void onFailed(Throwable t) {
                    if (backtrace != null) {
                        t.printStackTrace();
                    }

                    // With an interceptor that returns true, a failure t produces
                    // onErrorIntercepted(t). If it returns false, or if there is no interceptor,
                    // the result is onFailure(t).
                    if (interceptor != null) {
                        if (interceptor.intercept(future, t)) {
                            if (managerCallback != null) {
                                managerCallback.onErrorIntercepted(t);
                            }
                        } else {
                            if (managerCallback != null) {
                                managerCallback.onFailure(t);
                            }
                        }
                    } else {
                        if (managerCallback != null) {
                            managerCallback.onFailure(t);
                        }
                    }
                }

                @Override
                protected void onCancelled(Result result) {
                    if (managerCallback != null) {
                        managerCallback.onCancelled(result);
                    }
                }

                @Override
                protected void onCompleted(Result result) {
                    if (managerCallback != null) {
                        managerCallback.onSuccess(result);
                    }
                }

            });

            // Only progress-capable futures get this second callback. Its onSuccess and onFailure
            // are empty because the outcome callback above already forwards those events.
            if (hasProgress) {
                ListenableProgressFuture<?, ?> pFuture = (ListenableProgressFuture<?, ?>) future;
                pFuture.addCallback(new FutureProgressCallback<Object, Object>() {

                    @Override
                    public void onSuccess(Object result) {
                    }

                    @Override
                    public void onFailure(Throwable t) {
                    }

                    @Override
                    public void onProgressUpdate(final Object value) {
                        // Each progress value is posted to the default handler, so onProgress runs
                        // there instead of on the thread that published the value.
                        HandlerFactory.getInstance().getDefaultHandler().post(new Runnable() {

                            public void run() {

                                if (managerCallback != null) {
                                    managerCallback.onProgress(value);
                                }
                            }
                        });
                    }
                });
            }

            // The caller gets back the normalized future, which is the wrapper for a foreign
            // Future, not necessarily the instance passed in.
            return future;
        }
    }

    /**
     * onProgress takes Object because the builder does not track the future's progress type.
     */
    interface FutureManagerCallback<V> {
        void onSuccess(V result);

        void onProgress(Object result);

        void onFailure(Throwable t);

        void onErrorIntercepted(Throwable t);

        void onCancelled(V result);

        /**
         * onAttached receives the configured builder, so getMessageObject(), isCancelable() and
         * the failure tasks can be read there.
         */
        void onAttached(FutureEnvironmentBuilder<V> builder);
    }
}
