/*
 * Routes each Blob call through mExec to the driver's blob and returns the results. Streams are
 * wrapped so that their later calls are routed through the same executor.
 */
package de.brilaro.core.jdbc.queue;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.Blob;
import java.sql.SQLException;
import java.util.concurrent.Callable;

/**
 * Blob wrapper whose calls run on the executor's worker thread. Input streams are wrapped in
 * {@link QueuedInputStream}, output streams forward their calls through the executor as well.
 */
public class QueuedBlob implements Blob
{
    private final JDBCExecutor mExec;
    private final Blob mDelegate;

    public QueuedBlob(JDBCExecutor exec, Blob delegate)
    {
        mExec = exec;
        mDelegate = delegate;
    }

    /**
     * Package-private; lets QueuedPreparedStatement.setBlob and position(Blob) hand the driver its
     * own blob.
     */
    Blob getDelegate()
    {
        return mDelegate;
    }

    @Override
    public long length() throws SQLException
    {
        return mExec.executeSQL(() -> mDelegate.length());
    }

    @Override
    public byte[] getBytes(final long pos, final int length) throws SQLException
    {
        return mExec.executeSQL(() -> mDelegate.getBytes(pos, length));
    }

    @Override
    public InputStream getBinaryStream() throws SQLException
    {
        // The driver's stream is fetched through mExec and then wrapped with the same executor.
        return new QueuedInputStream(mExec.executeSQL(() -> mDelegate.getBinaryStream()), mExec);
    }

    @Override
    public InputStream getBinaryStream(final long pos, final long length) throws SQLException
    {
        return new QueuedInputStream(mExec.executeSQL(() -> mDelegate.getBinaryStream(pos, length)), mExec);
    }

    @Override
    public long position(final byte[] pattern, final long start) throws SQLException
    {
        return mExec.executeSQL(() -> mDelegate.position(pattern, start));
    }

    @Override
    public long position(final Blob pattern, final long start) throws SQLException
    {
        // Unwrapped as in QueuedPreparedStatement.setBlob, because the driver reads the pattern
        // inside the queued call.
        final Blob p = pattern instanceof QueuedBlob ? ((QueuedBlob) pattern).getDelegate() : pattern;
        return mExec.executeSQL(() -> mDelegate.position(p, start));
    }

    @Override
    public int setBytes(final long pos, final byte[] bytes) throws SQLException
    {
        return mExec.executeSQL(() -> mDelegate.setBytes(pos, bytes));
    }

    @Override
    public int setBytes(final long pos, final byte[] bytes, final int offset, final int len) throws SQLException
    {
        return mExec.executeSQL(() -> mDelegate.setBytes(pos, bytes, offset, len));
    }

    @Override
    public OutputStream setBinaryStream(final long pos) throws SQLException
    {
        // Fetched once through mExec; the anonymous wrapper below queues each write, flush and
        // close as its own call.
        final OutputStream out = mExec.executeSQL(() -> mDelegate.setBinaryStream(pos));
        return new OutputStream()
        {
            @Override
            public void write(final int b) throws IOException
            {
                run(() -> {
                    out.write(b);
                    return null;
                });
            }

            @Override
            public void write(final byte[] b, final int off, final int len) throws IOException
            {
                // OutputStream.write(byte[]) lands here, so a whole array costs one queued call
                // while write(int) costs one per byte.
                run(() -> {
                    out.write(b, off, len);
                    return null;
                });
            }

            @Override
            public void flush() throws IOException
            {
                run(() -> {
                    out.flush();
                    return null;
                });
            }

            @Override
            public void close() throws IOException
            {
                run(() -> {
                    out.close();
                    return null;
                });
            }

            private void run(Callable<Void> c) throws IOException
            {
                try
                {
                    // Any Exception, checked or not, becomes a java.io.IOException, the only
                    // checked type these OutputStream methods may throw.
                    mExec.execute(c);
                }
                catch (Exception e)
                {
                    throw new IOException(e);
                }
            }
        };
    }

    @Override
    public void truncate(final long len) throws SQLException
    {
        // Void Blob calls return null only because executeSQL takes a lambda that returns a value.
        mExec.executeSQL(() -> {
            mDelegate.truncate(len);
            return null;
        });
    }

    @Override
    public void free() throws SQLException
    {
        mExec.executeSQL(() -> {
            mDelegate.free();
            return null;
        });
    }
}
