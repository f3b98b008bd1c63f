/*
 * Funnels database work onto one worker thread: each execute variant takes the reentrant lock on
 * the caller's thread, submits the task, blocks on the Future for its result and releases one hold
 * in finally. Because the lock is reentrant, a caller that already holds it through
 * startTransaction can keep submitting work, while other threads wait in lock() until that outer
 * hold is released with endTransaction. The variants differ only in what they submit and how
 * failures are rethrown.
 */
package de.brilaro.core.jdbc.queue;

import de.brilaro.core.concurrent.NamedThreadFactory;
import de.brilaro.core.jdbc.SQLRuntimeException;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.locks.ReentrantLock;

public class JDBCExecutor {
    /**
     * A pool of exactly one thread, so submitted tasks run strictly one after another in
     * submission order.
     */
    private ExecutorService mExecutor = Executors.newFixedThreadPool(1, new NamedThreadFactory(
            "JDBCQueue", Thread.NORM_PRIORITY, true));
    private Connection      mConnection;
    private ReentrantLock   mLock     = new ReentrantLock();

    public JDBCExecutor(Connection c) {
        this.mConnection = c;
    }

    public static interface JDBCRunnable {
        public void run() throws Exception;
    }

    public <Input, E> E execute(JDBCFunction<Input, E> func, final Input in)
            throws SQLRuntimeException {
        startTransaction();
        try {
            return mExecutor.submit(new Callable<E>() {
                @Override
                public E call() throws Exception {
                    return func.apply(in);
                }
            }).get();
        } catch (Exception e) {
            // Catches the InterruptedException or ExecutionException from get(); for a failing
            // func, the original exception sits two causes deep, as the cause of the
            // ExecutionException.
            throw new SQLRuntimeException(e);
        } finally {
            endTransaction();
        }
    }

    public <E> E execute(JDBCFunction<Connection, E> func) throws SQLRuntimeException {
        return execute(func, mConnection);
    }

    public <Input, E> E executeSQL(JDBCFunction<Input, E> func, final Input in)
            throws SQLException {
        try {
            return execute(func, in);
        } catch (SQLRuntimeException e) {
            throw new SQLException(e);
        }
    }

    public <E> E executeSQL(Callable<E> func) throws SQLException {
        startTransaction();
        try {
            return mExecutor.submit(func).get();
        } catch (Exception e) {
            throw new SQLException(e);
        } finally {
            endTransaction();
        }
    }

    public <E> E execute(Callable<E> func) throws InterruptedException, ExecutionException {
        startTransaction();
        try {
            return mExecutor.submit(func).get();
        } finally {
            endTransaction();
        }
    }

    public void startTransaction() {
        mLock.lock();
    }

    public void endTransaction() {
        // A thread with no hold skips unlock, so calling this twice, or without startTransaction,
        // does not throw IllegalMonitorStateException.
        if (mLock.isHeldByCurrentThread()) {
            mLock.unlock();
        }
    }

    public boolean holdsTransaction() {
        return mLock.isHeldByCurrentThread();
    }
}
