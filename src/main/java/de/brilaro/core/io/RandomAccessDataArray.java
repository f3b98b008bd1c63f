/*
 * Provides DataInput/DataOutput-style access to an in-memory byte array, using absolute offsets
 * plus a cursor pos. Writes and setPosition call ensureLength, which replaces the array with a
 * larger copy when needed. Only the boolean and byte accessors do real work; every other read
 * method throws NotYetImplementedException.
 */
package de.brilaro.core.io;

import de.brilaro.core.lang.NotYetImplementedException;

import java.nio.charset.Charset;

/**
 * In-memory buffer which uses a byte array to serialize i.e. to provide 
 * reading and writing of basic data types like a <code>DataInput</code> and
 * <code>DataOutput</code> do.
 *
 */
public final class RandomAccessDataArray
{
    /**
     * After growth, this array is a new copy, so the caller's original buffer no longer sees later
     * writes.
     */
    private byte[]  bb;
    /**
     * Starts at the buffer length and is reset to the required end offset whenever the array
     * grows.
     */
    private int     size;
    /**
     * Starts at 0 and is advanced only by the no-argument readBoolean.
     */
    private int     pos;
    
    private final static Charset utf8 = Charset.forName("UTF-8");

    /**
     * Creates a new instance which is backed by the given array.
     * @param buffer
     */
    public RandomAccessDataArray(byte[] buffer)
    {
        bb = buffer;
        size = buffer.length;
    }

    public boolean readBoolean()
    {
        // Reads at the cursor, then moves it forward by one.
        return readBoolean(pos++);
    }

    public boolean readBoolean(int offset)
    {
        // Only positive bytes count as true, so 0 and any negative byte such as -1 read as false.
        return bb[offset] > 0;
    }

    public void writeBoolean(int offset, boolean b)
    {
        ensureLength(offset, 1);
        bb[offset] = (byte) (b? 1 : 0);
    }
    
    public byte readByte(int offset)
    {
        return bb[offset];
    }
    
    public void writeByte(int offset, byte value)
    {
        ensureLength(offset, 1);
        bb[offset] = value;
    }

    public char readChar()
    {
        throw new NotYetImplementedException();
    }

    public double readDouble()
    {
        throw new NotYetImplementedException();
    }

    public float readFloat()
    {
        throw new NotYetImplementedException();
    }

    public void readFully(byte[] b)
    {
        throw new NotYetImplementedException();
    }

    public void readFully(byte[] b, int off, int len)
    {
        throw new NotYetImplementedException();
    }

    public int readInt()
    {
        throw new NotYetImplementedException();
    }

    public String readLine()
    {
        throw new NotYetImplementedException();
    }

    public long readLong()
    {
        throw new NotYetImplementedException();
    }

    public short readShort()
    {
        throw new NotYetImplementedException();
    }

    public String readUTF()
    {
        // Uses the cursor but does not advance it.
        return readUTF(pos);
    }

    public String readUTF(int offset)
    {
        throw new NotYetImplementedException();
    }

    public int readUnsignedByte()
    {
        throw new NotYetImplementedException();
    }

    public int readUnsignedShort()
    {
        throw new NotYetImplementedException();
    }

    public void setPosition(int n)
    {
        // Moving past the end grows the array; for example, a length of 8 and n = 10 grows it to
        // 16.
        ensureLength(n, 0);
        pos = n;
    }
    
    private void ensureLength(int offset, int writeBytes)
    {
        if(offset + writeBytes > bb.length)
        {
            // grow at least to the required length
            byte[] cpy = new byte[Math.max(bb.length * 2, offset + writeBytes)];
            System.arraycopy(bb, 0, cpy, 0, bb.length);
            this.bb = cpy;
            // size is the required end, which can be smaller than the new array length.
            size = offset+writeBytes;
        }
    }
}
