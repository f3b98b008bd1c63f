/*
 * Reads primitive values from a file through a DataInputStream layered over a FileInputStream. By
 * default it first takes a read lock on the file from the Filesystem singleton and releases that
 * lock in close. Callers construct an instance, perform their reads, then call close once. If
 * opening the file fails, the constructor releases the lock before propagating the error.
 */
package de.brilaro.core.io;

import de.brilaro.core.io.files.Filesystem;

import java.io.DataInput;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Wraps an existing input stream to a <code>DataInputstream</code>,
 * but with a convenient <code>java.io.File</code> form of access. 
 * <p>
 * 
 * Package: de.brilaro.core.io
 */
public class FileDataInputStream implements DataInput
{
    private final File file;
    /**
     * This flag is fixed at construction and decides both whether the constructor takes the read
     * lock and whether close releases it.
     */
    private boolean mLocking;
    private FileInputStream fin;
    private DataInputStream din;

    public FileDataInputStream(File f) throws IOException
    {
        // The one-argument form always locks.
        this(f,true);
    }
    
    public FileDataInputStream(File f, boolean useLocking) throws IOException
    {
        this.file = f;
        this.mLocking = useLocking;
        // The lock is taken before the file is opened, so every failure path below must go through
        // close to release it.
        if(mLocking)
        	Filesystem.getInstance().lockRead(file);
        
        try
        {
            fin = new FileInputStream(file);
            din = new DataInputStream(fin);
        }
        catch (IOException e)
        {
            // din is null when opening failed, so close only releases the lock taken above.
            close();
            // The original IOException is rethrown unchanged once the lock has been released.
            throw e;
        }
        catch (Throwable e)
        {
            close();
            // Other throwables are wrapped because the constructor declares only IOException.
            throw new RuntimeException(e);
        }
    }

    public void close() throws IOException
    {
        // Closing din also closes the underlying FileInputStream.
        if (din != null)
            din.close();
        
        if(mLocking)
        	Filesystem.getInstance().unlockRead(file);
    }

    @Override
    public void readFully(byte[] b) throws IOException
    {
        // Blocks until b is completely filled, or throws EOFException if the file ends first.
        din.readFully(b);
    }

    @Override
    public void readFully(byte[] b, int off, int len) throws IOException
    {
        din.readFully(b, off, len);
    }

    @Override
    public int skipBytes(int n) throws IOException
    {
        // May skip fewer than n bytes; the return value is the number actually skipped.
        return din.skipBytes(n);
    }

    @Override
    public boolean readBoolean() throws IOException
    {
        return din.readBoolean();
    }

    @Override
    public byte readByte() throws IOException
    {
        return din.readByte();
    }

    @Override
    public int readUnsignedByte() throws IOException
    {
        return din.readUnsignedByte();
    }

    @Override
    public short readShort() throws IOException
    {
        return din.readShort();
    }

    @Override
    public int readUnsignedShort() throws IOException
    {
        return din.readUnsignedShort();
    }

    @Override
    public char readChar() throws IOException
    {
        return din.readChar();
    }

    @Override
    public int readInt() throws IOException
    {
        return din.readInt();
    }

    @Override
    public long readLong() throws IOException
    {
        return din.readLong();
    }

    @Override
    public float readFloat() throws IOException
    {
        return din.readFloat();
    }

    @Override
    public double readDouble() throws IOException
    {
        return din.readDouble();
    }

    @Override
    public String readLine() throws IOException
    {
        return din.readLine();
    }

    @Override
    public String readUTF() throws IOException
    {
        // Reads a two-byte length prefix, then that many bytes of modified UTF-8.
        return din.readUTF();
    }


}
