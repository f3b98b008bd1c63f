package de.brilaro.core.concurrent;

import de.brilaro.core.app.Environment;
import de.brilaro.core.lang.NotYetImplementedException;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.slf4j.LoggerFactory;

/**
 * Therefore the HandlerFactory is a port/os/plattform pattern
 * for a start point to collect the correct implementation of handler for each specific machine
 */
public class HandlerFactory {
    /**
     * Created lazily on the first getInstance call.
     */
    private static HandlerFactory mFactory;
    private Class<? extends IHandler> mHandlerClass;
    private IHandler mDefaultHandler;

    private HandlerFactory() {
        // hide this
    }

    public static HandlerFactory getInstance() {
        if (mFactory == null) {
            mFactory = new HandlerFactory();
        }
        return mFactory;
    }

    /**
     * Returns a new handler on each call; only the class is cached. The class needs a public
     * no-argument constructor for newInstance.
     */
    public IHandler createHandler() {
        if (mHandlerClass == null) {
            try {
                switch (Environment.getInstance().getPlatform().getType()) {
                    case JAVA_SE:
                        mHandlerClass = CommonHandler.class;
                        break;
                    case ANDROID:
                        // load via reflection the android handler, which is using the
                        // the thread specific instances to find out the current main thread
                        // use a synthetic class to prevent java se only applications to start failing
                        // due to a lookup of the android sdk
                        Class<? extends IHandler> clazz = (Class<? extends IHandler>) Class.forName("de.brilaro.lib.app2.HandlerAndroid");
                        mHandlerClass = clazz;
                        break;
                    default:
                        // Caught below, so unknown platforms also fall back to CommonHandler.
                        throw new RuntimeException("no handler for " + Environment.getInstance().getPlatform().getType());
                }
            } catch (Exception e) {
                // fall back to the common handler, if for some reason no class is found
                LoggerFactory.getLogger(getClass()).warn("cannot use any handler implementation", e);
                // Any failure ends up here with a warning, including a missing Android class.
                mHandlerClass = CommonHandler.class;

            }
        }

        try {
            IHandler handler = mHandlerClass.newInstance();
            return handler;
        } catch (Exception e) {
            // Instantiation failures are rethrown unchecked.
            throw new RuntimeException(e);
        }
    }

    /**
     * Replaces the shared handler, so later getDefaultHandler calls return it without creating
     * one.
     */
    public void setDefaultHandler(IHandler handler) {
        mDefaultHandler = handler;
    }

    /**
     * Created on first use and then shared by all callers, including FutureManager's posts.
     */
    public IHandler getDefaultHandler() {
        if (mDefaultHandler == null) {
            synchronized (this) {
                if (mDefaultHandler == null) {
                    mDefaultHandler = createHandler();
                }
            }
        }

        return mDefaultHandler;
    }

    /**
     * Runs posted tasks one at a time on a single named thread.
     */
    public static class CommonHandler implements IHandler {
        private ScheduledExecutorService service;
        private Thread handlerThread;

        public CommonHandler() {
            this("commonhandler");
        }

        public CommonHandler(String name) {
            service = Executors.newSingleThreadScheduledExecutor(new NamedThreadFactory(name, Thread.NORM_PRIORITY, true) {
                @Override
                public Thread newThread(Runnable r) {
                    // Records the thread for getHandlerThread. It stays null until the executor
                    // creates its thread for the first task.
                    handlerThread = super.newThread(r);
                    return handlerThread;
                }
            });
        }

        @Override
        public boolean post(Runnable r) {
            // After destroy() this throws RejectedExecutionException; otherwise it always returns
            // true.
            service.execute(r);
            return true;
        }

        public Thread getHandlerThread() {
            return handlerThread;
        }

        @Override
        public boolean postDelayed(final Runnable r, long delayMillis) {
            service.schedule(r, delayMillis, TimeUnit.MILLISECONDS);
            return true;
        }

        @Override
        public void removeCallbacks(Runnable r) {
            // nothing else to do than waiting until all tasks are finished
        }

        /**
         * Queued tasks still finish; later posts are rejected.
         */
        public void destroy() {
            service.shutdown();
        }
    }

    /**
     * Handler implementation for java awt applications. The Thread name is "awt_delayed" for any delayed operation.
     */
    public static class AWTHandler implements IHandler {
        /**
         * Used only to wait out delays. The task itself is then handed to post.
         */
        private ScheduledExecutorService service = Executors.newSingleThreadScheduledExecutor(new NamedThreadFactory("awt_delayed", Thread.NORM_PRIORITY));

        @Override
        public boolean post(Runnable r) {
            throw new NotYetImplementedException();
        }

        @Override
        public boolean postDelayed(final Runnable r, long delayMillis) {
            service.schedule(new Runnable() {
                @Override
                public void run() {
                    AWTHandler.this.post(r);
                }
            }, delayMillis, TimeUnit.MILLISECONDS);
            return true;
        }

        @Override
        public void removeCallbacks(Runnable r) {
            // nothing else to do than waiting until all tasks are finished
        }
    }

    /**
     * Subclasses supply post. Delays are waited out on this instance's own scheduler thread, which
     * then calls post.
     */
    public static abstract class AbstractScheduledHandler implements IHandler {
        private ScheduledExecutorService service = Executors.newSingleThreadScheduledExecutor(new NamedThreadFactory("abs_sched_handler", Thread.NORM_PRIORITY));

        @Override
        public boolean postDelayed(final Runnable r, long delayMillis) {
            service.schedule(new Runnable() {
                @Override
                public void run() {
                    AbstractScheduledHandler.this.post(r);
                }
            }, delayMillis, TimeUnit.MILLISECONDS);
            return true;
        }

        @Override
        public void removeCallbacks(Runnable r) {
            // nothing else to do than waiting until all tasks are finished
        }

        abstract public boolean post(Runnable r);
    }
}
