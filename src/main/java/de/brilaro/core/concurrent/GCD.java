package de.brilaro.core.concurrent;

import java.util.concurrent.Callable;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * The global caching executor allows the submission of async tasks for
 * short time delayed tasks. You should submit tasks if you want to
 * describe sub routines or otherwise long running operations which
 * cannot be provided by the main thread, i.e. because of blocking operations
 */
public class GCD {
    /**
     * Name of pool threads while no job runs; jobs rename them for their duration.
     */
    private static final String THREAD_IDLE_NAME = "GCD_IDLE";
    private static final int CORE_POOL_SIZE = 2;
    private static final ListeningExecutorService sGCDExecutor;

    static {
        ThreadFactory threadFactory = new ThreadFactory() {
            public Thread newThread(Runnable r) {
                Thread t = new Thread(r);
                t.setName(THREAD_IDLE_NAME);
                return t;
            }
        };

        // Two core threads stay alive. A SynchronousQueue holds no tasks, so each submission
        // without an idle thread starts a new one, with no upper bound. Extra threads end after
        // 120 s idle.
        ThreadPoolExecutor exec = new ThreadPoolExecutor(CORE_POOL_SIZE, Integer.MAX_VALUE, 120L, TimeUnit.SECONDS, new SynchronousQueue<Runnable>(), threadFactory);
        sGCDExecutor = MoreExecutors.listeningDecorator(exec);
    }

    /**
     * Submits a task for execution on the GCD executor
     */
    public static <Progress, Result> ListenableProgressFuture<Progress, Result> submit(String jobName, ProgressCallable<Progress, Result> callable) {
        return sGCDExecutor.submit(new DelegateProgressCallable<Progress, Result>(jobName, callable));
    }

    /**
     * Submits a task for execution on the GCD executor
     */
    public static <Result> ListenableFuture<Result> submit(String jobName, final Callable<Result> callable) {
        ListenableFuture<Result> future = sGCDExecutor.submit(new DelegateCallable<Result>(jobName, callable));
        return future;
    }

    /**
     * Releases any resources including all threads. This method must
     * be called in server environments before the application
     * is closed, otherwise it is possible that threads (and
     * therefore the class loader) leaks into other environments.
     */
    public static void shutdown() {
        // Shuts down both the GCD pool and the shared future thread executor; later submissions to
        // them are rejected.
        sGCDExecutor.shutdown();
        MoreExecutors.futureThreadExecutor().shutdown();
    }

    /**
     * Internal wrapper for callables to report the state of work in progress, i.e. to notify external tools which thread
     * runs currently on which task.
     */
    public static class DelegateProgressCallable<Progress, Result> extends ProgressCallable<Progress, Result> {
        private String name;
        private ProgressCallable<Progress, Result> delegate;

        public DelegateProgressCallable(String name, ProgressCallable<Progress, Result> delegate) {
            this.delegate = delegate;
            this.name = name;
        }

        @Override
        void init(ListenableFutureTask<Progress, Result> future) {
            // Forwards the future to the wrapped callable so its progress reaches that future.
            delegate.init(future);
        }

        public Result call() throws Exception {
            // The thread carries the job name while the job runs. The finally resets it even when
            // the job throws.
            Thread.currentThread().setName(name);
            try {
                return delegate.call();
            } finally {
                Thread.currentThread().setName(THREAD_IDLE_NAME);
            }
        }

    }

    /**
     * See {@link DelegateProgressCallable} documentation.
     */
    public static class DelegateCallable<Result> implements Callable<Result> {
        private String name;
        private Callable<Result> delegate;

        public DelegateCallable(String name, Callable<Result> delegate) {
            this.name = name;
            this.delegate = delegate;
        }

        public Result call() throws Exception {
            // Same renaming as in DelegateProgressCallable; the idle name is restored on every
            // exit.
            Thread.currentThread().setName(name);
            try {
                return delegate.call();
            } finally {
                Thread.currentThread().setName(THREAD_IDLE_NAME);
            }
        }
    }
}
