/*
 * Forwards every PreparedStatement call to the driver's statement through the shared JDBCExecutor,
 * each call packed into a lambda for executeSQL. Plain Statement calls are inherited from
 * QueuedStatement, which is given the same executor, parent connection and delegate.
 */
package de.brilaro.core.jdbc.queue;

import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.net.URL;
import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Date;
import java.sql.NClob;
import java.sql.ParameterMetaData;
import java.sql.PreparedStatement;
import java.sql.Ref;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLXML;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Calendar;

/**
 * PreparedStatement wrapper whose every call for mDelegate runs through mExec, like
 * {@link QueuedStatement} does for the plain statement calls. Results are the delegate's own
 * objects and are not wrapped.
 */
public class QueuedPreparedStatement extends QueuedStatement implements PreparedStatement
{
    /**
     * Typed as PreparedStatement and holding the same objects the superclass receives, so the
     * methods below call PreparedStatement-only methods without a cast.
     */
    private final JDBCExecutor mExec;
    private final PreparedStatement mDelegate;

    public QueuedPreparedStatement(JDBCExecutor exec, QueuedConnection parent, PreparedStatement delegate)
    {
        super(exec, parent, delegate);
        mExec = exec;
        mDelegate = delegate;
    }

    /**
     * A QueuedBlob is unwrapped: the delegate reads it on the worker thread, where a queued call
     * would wait for that thread itself.
     */
    @Override
    public void setBlob(final int parameterIndex, final Blob x) throws SQLException
    {
        // A QueuedBlob is swapped for the blob it wraps; any other Blob, or null, for which
        // instanceof is false, is passed through unchanged.
        final Blob blob = x instanceof QueuedBlob ? ((QueuedBlob) x).getDelegate() : x;
        mExec.executeSQL(() -> {
            mDelegate.setBlob(parameterIndex, blob);
            // The void setters return null only because executeSQL takes a lambda that returns a
            // value; the caller discards it.
            return null;
        });
    }

    @Override
    public ResultSet executeQuery() throws SQLException
    {
        // The driver's ResultSet comes back as is, so later calls on it do not pass through mExec.
        return mExec.executeSQL(() -> mDelegate.executeQuery());
    }

    @Override
    public int executeUpdate() throws SQLException
    {
        // Returns the driver's row count, or 0 for statements that return nothing.
        return mExec.executeSQL(() -> mDelegate.executeUpdate());
    }

    @Override
    public boolean execute() throws SQLException
    {
        // True means the first result is a ResultSet to fetch with getResultSet; false means an
        // update count or no result.
        return mExec.executeSQL(() -> mDelegate.execute());
    }

    @Override
    public void addBatch() throws SQLException
    {
        // Adds the current parameter values as one batch entry; they stay in force, so the next
        // entry needs only the values that change.
        mExec.executeSQL(() -> {
            mDelegate.addBatch();
            return null;
        });
    }

    @Override
    public void clearParameters() throws SQLException
    {
        // Clears all parameters at once; without it, values from an earlier execution stay in
        // force.
        mExec.executeSQL(() -> {
            mDelegate.clearParameters();
            return null;
        });
    }

    @Override
    public ResultSetMetaData getMetaData() throws SQLException
    {
        // Describes the result columns; a driver may return null when it cannot tell before
        // execution.
        return mExec.executeSQL(() -> mDelegate.getMetaData());
    }

    @Override
    public ParameterMetaData getParameterMetaData() throws SQLException
    {
        // Describes the parameter markers: how many there are, with their types and nullability.
        return mExec.executeSQL(() -> mDelegate.getParameterMetaData());
    }

    @Override
    public void setNull(final int parameterIndex, final int sqlType) throws SQLException
    {
        // sqlType is a java.sql.Types constant, for example Types.INTEGER when binding NULL for an
        // int column.
        mExec.executeSQL(() -> {
            mDelegate.setNull(parameterIndex, sqlType);
            return null;
        });
    }

    @Override
    public void setNull(final int parameterIndex, final int sqlType, final String typeName) throws SQLException
    {
        // typeName names the SQL type for user-defined and REF parameters; for other types a
        // driver may ignore it.
        mExec.executeSQL(() -> {
            mDelegate.setNull(parameterIndex, sqlType, typeName);
            return null;
        });
    }

    @Override
    public void setBoolean(final int parameterIndex, final boolean x) throws SQLException
    {
        // Primitive arguments are captured by value, so the lambda binds x as it was at call time,
        // whichever thread runs it.
        mExec.executeSQL(() -> {
            mDelegate.setBoolean(parameterIndex, x);
            return null;
        });
    }

    @Override
    public void setByte(final int parameterIndex, final byte x) throws SQLException
    {
        // This and the numeric setters below differ only in the driver method they call;
        // parameterIndex counts from 1.
        mExec.executeSQL(() -> {
            mDelegate.setByte(parameterIndex, x);
            return null;
        });
    }

    @Override
    public void setShort(final int parameterIndex, final short x) throws SQLException
    {
        mExec.executeSQL(() -> {
            mDelegate.setShort(parameterIndex, x);
            return null;
        });
    }

    @Override
    public void setInt(final int parameterIndex, final int x) throws SQLException
    {
        // Example: for "SELECT * FROM t WHERE id = ?", setInt(1, 42) binds 42 to the only marker.
        mExec.executeSQL(() -> {
            mDelegate.setInt(parameterIndex, x);
            return null;
        });
    }

    @Override
    public void setLong(final int parameterIndex, final long x) throws SQLException
    {
        mExec.executeSQL(() -> {
            mDelegate.setLong(parameterIndex, x);
            return null;
        });
    }

    @Override
    public void setFloat(final int parameterIndex, final float x) throws SQLException
    {
        mExec.executeSQL(() -> {
            mDelegate.setFloat(parameterIndex, x);
            return null;
        });
    }

    @Override
    public void setDouble(final int parameterIndex, final double x) throws SQLException
    {
        mExec.executeSQL(() -> {
            mDelegate.setDouble(parameterIndex, x);
            return null;
        });
    }

    @Override
    public void setBigDecimal(final int parameterIndex, final BigDecimal x) throws SQLException
    {
        // BigDecimal keeps exact decimal digits that setDouble would round, for example 0.1.
        mExec.executeSQL(() -> {
            mDelegate.setBigDecimal(parameterIndex, x);
            return null;
        });
    }

    @Override
    public void setString(final int parameterIndex, final String x) throws SQLException
    {
        mExec.executeSQL(() -> {
            mDelegate.setString(parameterIndex, x);
            return null;
        });
    }

    @Override
    public void setNString(final int parameterIndex, final String x) throws SQLException
    {
        // For national character columns such as NCHAR and NVARCHAR; setString covers ordinary
        // ones.
        mExec.executeSQL(() -> {
            mDelegate.setNString(parameterIndex, x);
            return null;
        });
    }

    @Override
    public void setBytes(final int parameterIndex, final byte[] x) throws SQLException
    {
        mExec.executeSQL(() -> {
            mDelegate.setBytes(parameterIndex, x);
            return null;
        });
    }

    @Override
    public void setDate(final int parameterIndex, final Date x) throws SQLException
    {
        // Without a Calendar, the driver builds the SQL value in the JVM's default time zone.
        mExec.executeSQL(() -> {
            mDelegate.setDate(parameterIndex, x);
            return null;
        });
    }

    @Override
    public void setDate(final int parameterIndex, final Date x, final Calendar cal) throws SQLException
    {
        // The Calendar supplies the time zone in which the driver interprets x.
        mExec.executeSQL(() -> {
            mDelegate.setDate(parameterIndex, x, cal);
            return null;
        });
    }

    @Override
    public void setTime(final int parameterIndex, final Time x) throws SQLException
    {
        mExec.executeSQL(() -> {
            mDelegate.setTime(parameterIndex, x);
            return null;
        });
    }

    @Override
    public void setTime(final int parameterIndex, final Time x, final Calendar cal) throws SQLException
    {
        mExec.executeSQL(() -> {
            mDelegate.setTime(parameterIndex, x, cal);
            return null;
        });
    }

    @Override
    public void setTimestamp(final int parameterIndex, final Timestamp x) throws SQLException
    {
        // Timestamp adds fractional seconds, down to nanoseconds, over Date and Time.
        mExec.executeSQL(() -> {
            mDelegate.setTimestamp(parameterIndex, x);
            return null;
        });
    }

    @Override
    public void setTimestamp(final int parameterIndex, final Timestamp x, final Calendar cal) throws SQLException
    {
        mExec.executeSQL(() -> {
            mDelegate.setTimestamp(parameterIndex, x, cal);
            return null;
        });
    }

    @Override
    public void setAsciiStream(final int parameterIndex, final InputStream x) throws SQLException
    {
        // Streams and readers are captured as given, so the driver reads them wherever mExec runs
        // its calls, not on the caller's thread.
        mExec.executeSQL(() -> {
            mDelegate.setAsciiStream(parameterIndex, x);
            return null;
        });
    }

    @Override
    public void setAsciiStream(final int parameterIndex, final InputStream x, final int length) throws SQLException
    {
        // The int and long length overloads differ only in the type of the count; both tell the
        // driver how many bytes of x to read.
        mExec.executeSQL(() -> {
            mDelegate.setAsciiStream(parameterIndex, x, length);
            return null;
        });
    }

    @Override
    public void setAsciiStream(final int parameterIndex, final InputStream x, final long length) throws SQLException
    {
        mExec.executeSQL(() -> {
            mDelegate.setAsciiStream(parameterIndex, x, length);
            return null;
        });
    }

    @Override
    public void setUnicodeStream(final int parameterIndex, final InputStream x, final int length) throws SQLException
    {
        // Deprecated in java.sql; forwarded unchanged because PreparedStatement still declares it.
        mExec.executeSQL(() -> {
            mDelegate.setUnicodeStream(parameterIndex, x, length);
            return null;
        });
    }

    @Override
    public void setBinaryStream(final int parameterIndex, final InputStream x) throws SQLException
    {
        // With no length given, the driver reads x up to the end of the stream.
        mExec.executeSQL(() -> {
            mDelegate.setBinaryStream(parameterIndex, x);
            return null;
        });
    }

    @Override
    public void setBinaryStream(final int parameterIndex, final InputStream x, final int length) throws SQLException
    {
        mExec.executeSQL(() -> {
            mDelegate.setBinaryStream(parameterIndex, x, length);
            return null;
        });
    }

    @Override
    public void setBinaryStream(final int parameterIndex, final InputStream x, final long length) throws SQLException
    {
        mExec.executeSQL(() -> {
            mDelegate.setBinaryStream(parameterIndex, x, length);
            return null;
        });
    }

    @Override
    public void setCharacterStream(final int parameterIndex, final Reader reader) throws SQLException
    {
        // Takes a Reader, so the driver receives characters, not bytes as with setBinaryStream.
        mExec.executeSQL(() -> {
            mDelegate.setCharacterStream(parameterIndex, reader);
            return null;
        });
    }

    @Override
    public void setCharacterStream(final int parameterIndex, final Reader reader, final int length) throws SQLException
    {
        // Here length counts characters, not bytes.
        mExec.executeSQL(() -> {
            mDelegate.setCharacterStream(parameterIndex, reader, length);
            return null;
        });
    }

    @Override
    public void setCharacterStream(final int parameterIndex, final Reader reader, final long length) throws SQLException
    {
        mExec.executeSQL(() -> {
            mDelegate.setCharacterStream(parameterIndex, reader, length);
            return null;
        });
    }

    @Override
    public void setNCharacterStream(final int parameterIndex, final Reader value) throws SQLException
    {
        // The national character counterpart of setCharacterStream, as setNString is to setString.
        mExec.executeSQL(() -> {
            mDelegate.setNCharacterStream(parameterIndex, value);
            return null;
        });
    }

    @Override
    public void setNCharacterStream(final int parameterIndex, final Reader value, final long length) throws SQLException
    {
        mExec.executeSQL(() -> {
            mDelegate.setNCharacterStream(parameterIndex, value, length);
            return null;
        });
    }

    @Override
    public void setObject(final int parameterIndex, final Object x) throws SQLException
    {
        // With no target type, the driver maps x by its Java class, for example Integer to
        // INTEGER.
        mExec.executeSQL(() -> {
            mDelegate.setObject(parameterIndex, x);
            return null;
        });
    }

    @Override
    public void setObject(final int parameterIndex, final Object x, final int targetSqlType) throws SQLException
    {
        // targetSqlType is a java.sql.Types constant; the driver converts x to that type before
        // sending it.
        mExec.executeSQL(() -> {
            mDelegate.setObject(parameterIndex, x, targetSqlType);
            return null;
        });
    }

    @Override
    public void setObject(final int parameterIndex, final Object x, final int targetSqlType, final int scaleOrLength) throws SQLException
    {
        // scaleOrLength is the number of digits after the decimal point for DECIMAL and NUMERIC,
        // or the length for stream and reader values, and is ignored otherwise.
        mExec.executeSQL(() -> {
            mDelegate.setObject(parameterIndex, x, targetSqlType, scaleOrLength);
            return null;
        });
    }

    @Override
    public void setRef(final int parameterIndex, final Ref x) throws SQLException
    {
        mExec.executeSQL(() -> {
            mDelegate.setRef(parameterIndex, x);
            return null;
        });
    }

    @Override
    public void setBlob(final int parameterIndex, final InputStream inputStream) throws SQLException
    {
        // Takes a stream rather than a Blob, so the unwrapping in the Blob overload does not
        // apply.
        mExec.executeSQL(() -> {
            mDelegate.setBlob(parameterIndex, inputStream);
            return null;
        });
    }

    @Override
    public void setBlob(final int parameterIndex, final InputStream inputStream, final long length) throws SQLException
    {
        // length is the number of bytes the driver reads from inputStream for the blob.
        mExec.executeSQL(() -> {
            mDelegate.setBlob(parameterIndex, inputStream, length);
            return null;
        });
    }

    @Override
    public void setClob(final int parameterIndex, final Clob x) throws SQLException
    {
        mExec.executeSQL(() -> {
            mDelegate.setClob(parameterIndex, x);
            return null;
        });
    }

    @Override
    public void setClob(final int parameterIndex, final Reader reader) throws SQLException
    {
        mExec.executeSQL(() -> {
            mDelegate.setClob(parameterIndex, reader);
            return null;
        });
    }

    @Override
    public void setClob(final int parameterIndex, final Reader reader, final long length) throws SQLException
    {
        // length is the number of characters the driver reads from reader for the clob.
        mExec.executeSQL(() -> {
            mDelegate.setClob(parameterIndex, reader, length);
            return null;
        });
    }

    @Override
    public void setNClob(final int parameterIndex, final NClob value) throws SQLException
    {
        mExec.executeSQL(() -> {
            mDelegate.setNClob(parameterIndex, value);
            return null;
        });
    }

    @Override
    public void setNClob(final int parameterIndex, final Reader reader) throws SQLException
    {
        mExec.executeSQL(() -> {
            mDelegate.setNClob(parameterIndex, reader);
            return null;
        });
    }

    @Override
    public void setNClob(final int parameterIndex, final Reader reader, final long length) throws SQLException
    {
        mExec.executeSQL(() -> {
            mDelegate.setNClob(parameterIndex, reader, length);
            return null;
        });
    }

    @Override
    public void setArray(final int parameterIndex, final Array x) throws SQLException
    {
        mExec.executeSQL(() -> {
            mDelegate.setArray(parameterIndex, x);
            return null;
        });
    }

    @Override
    public void setURL(final int parameterIndex, final URL x) throws SQLException
    {
        mExec.executeSQL(() -> {
            mDelegate.setURL(parameterIndex, x);
            return null;
        });
    }

    @Override
    public void setRowId(final int parameterIndex, final RowId x) throws SQLException
    {
        mExec.executeSQL(() -> {
            mDelegate.setRowId(parameterIndex, x);
            return null;
        });
    }

    @Override
    public void setSQLXML(final int parameterIndex, final SQLXML xmlObject) throws SQLException
    {
        // Like every setter here, it queues one driver call; the XML object is passed as received.
        mExec.executeSQL(() -> {
            mDelegate.setSQLXML(parameterIndex, xmlObject);
            return null;
        });
    }
}
