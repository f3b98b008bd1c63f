/*
 * Forwards every InputStream operation of a delegate stream to the JDBCExecutor worker thread, one
 * blocking task per call, so stream access is serialised with the other database work on that
 * executor and waits on any transaction lock another thread holds. Each method submits a Callable
 * through execute, waits for its result and rethrows failures as IOException where the signature
 * allows a checked exception. mark and markSupported, whose signatures allow none, rethrow them as
 * RuntimeException.
 */
package de.brilaro.core.jdbc.queue;

import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.Callable;

public class QueuedInputStream extends InputStream {
    private final InputStream  mDelegate;
    private final JDBCExecutor mExec;

    public QueuedInputStream(InputStream delegate, JDBCExecutor executor) {
        this.mDelegate = delegate;
        this.mExec = executor;
    }

    @Override
    public int read() throws IOException {
        try {
            // The delegate's value is returned unchanged, so -1 at end of stream reaches the
            // caller as is; a delegate IOException arrives as the cause of an ExecutionException,
            // which is itself wrapped in the new IOException.
            return mExec.execute(new Callable<Integer>() {
                @Override
                public Integer call() throws Exception {
                    return mDelegate.read();
                }
            });
        } catch (Exception e) {
            throw new IOException(e);
        }
    }

    @Override
    public int read(final byte[] b) throws IOException {
        try {
            // The delegate fills the caller's array on the worker thread; completion of the Future
            // happens-before get() returns, so the bytes are visible to the caller once read
            // returns.
            return mExec.execute(new Callable<Integer>() {
                @Override
                public Integer call() throws Exception {
                    return mDelegate.read(b);
                }
            });
        } catch (Exception e) {
            throw new IOException(e);
        }
    }

    @Override
    public int read(
            final byte[] b,
            final int off,
            final int len
    ) throws IOException {
        try {
            return mExec.execute(new Callable<Integer>() {
                @Override
                public Integer call() throws Exception {
                    return mDelegate.read(b, off, len);
                }
            });
        } catch (Exception e) {
            throw new IOException(e);
        }
    }

    @Override
    public void reset() throws IOException {
        try {
            mExec.execute(new Callable<Void>() {
                @Override
                public Void call() throws Exception {
                    mDelegate.reset();
                    return null;
                }
            });
        } catch (Exception e) {
            throw new IOException(e);
        }
    }

    @Override
    public void close() throws IOException {
        try {
            // Closes only the delegate stream; the executor and its worker thread keep running.
            mExec.execute(new Callable<Void>() {
                @Override
                public Void call() throws Exception {
                    mDelegate.close();
                    return null;
                }
            });
        } catch (Exception e) {
            throw new IOException(e);
        }
    }

    @Override
    public int available() throws IOException {
        try {
            return mExec.execute(new Callable<Integer>() {
                @Override
                public Integer call() throws Exception {
                    return mDelegate.available();
                }
            });
        } catch (Exception e) {
            throw new IOException(e);
        }
    }

    @Override
    public void mark(final int readlimit) {
        try {
            mExec.execute(new Callable<Void>() {
                @Override
                public Void call() throws Exception {
                    mDelegate.mark(readlimit);
                    return null;
                }
            });
        } catch (Exception e) {
            // mark declares no checked exception, so an interrupt or delegate failure is rethrown
            // unchecked here.
            throw new RuntimeException(e);
        }
    }

    @Override
    public boolean markSupported() {
        try {
            return mExec.execute(new Callable<Boolean>() {
                @Override
                public Boolean call() throws Exception {
                    return mDelegate.markSupported();
                }
            });
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public long skip(final long n) throws IOException {
        try {
            return mExec.execute(new Callable<Long>() {
                @Override
                public Long call() throws Exception {
                    return mDelegate.skip(n);
                }
            });
        } catch (Exception e) {
            throw new IOException(e);
        }
    }
}
