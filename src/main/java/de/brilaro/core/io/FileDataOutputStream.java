/*
 * Writes primitive values to a file through a DataOutputStream layered over a FileOutputStream. By
 * default it holds a write lock from the Filesystem singleton between construction and close. The
 * flush method moves buffered data to the file stream, and sync additionally forces it to the
 * storage device. Callers construct an instance, write, optionally flush or sync, then call close.
 * The finally block in close releases the lock even when closing the stream throws.
 */
package de.brilaro.core.io;

import de.brilaro.core.io.files.Filesystem;

import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Wraps an existing output stream to a <code>DataOutputStream</code>,
 * but with a convenient <code>java.io.File</code> form of access. 
 * <p>
 * 
 * Package: de.brilaro.core.io
 */
public class FileDataOutputStream implements DataOutput
{
    private final File file;
    private boolean mLocking;
    private FileOutputStream fout;
    private DataOutputStream dout;

    public FileDataOutputStream(File f) throws IOException
    {
        // The one-argument form always locks.
        this(f,true);
    }
    
    public FileDataOutputStream(File f, boolean useLocking) throws IOException
    {
        this.file = f;
        this.mLocking = useLocking;
        // The lock is taken before the file is opened, so every failure path below must call close
        // to release it.
        if(mLocking)
        	Filesystem.getInstance().lockWrite(file);
        
        try
        {
            // FileOutputStream(File) creates the file, or truncates it if it already exists.
            fout = new FileOutputStream(file);
            dout = new DataOutputStream(fout);
        }
        catch (IOException e)
        {
            // dout is still null here, so close only releases the lock.
            close();
            throw e;
        }
        catch (Throwable e)
        {
            close();
            // Non-IO throwables are wrapped because the constructor declares only IOException.
            throw new RuntimeException(e);
        }
    }

    public void close() throws IOException
    {
        try
        {
            if (dout != null)
                dout.close();
        }
        finally
        {
            // Runs even if dout.close throws, so the write lock is always released.
            if(mLocking)
            	Filesystem.getInstance().unlockWrite(file);
        }
    }

    public void flush() throws IOException
    {
        // dout is flushed first so its buffered bytes reach fout before fout is flushed.
        dout.flush();
        fout.flush();
    }

    public void sync() throws IOException
    {
        flush();
        // After the flush, FileDescriptor.sync forces the written bytes to the storage device.
        fout.getFD().sync();
    }

    @Override
    public void write(int b) throws IOException
    {
        dout.write(b);
    }

    @Override
    public void write(byte[] b) throws IOException
    {
        dout.write(b);
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException
    {
        dout.write(b, off, len);
    }

    @Override
    public void writeBoolean(boolean v) throws IOException
    {
        dout.writeBoolean(v);
    }

    @Override
    public void writeByte(int v) throws IOException
    {
        dout.writeByte(v);
    }

    @Override
    public void writeShort(int v) throws IOException
    {
        dout.writeShort(v);
    }

    @Override
    public void writeChar(int v) throws IOException
    {
        dout.writeChar(v);
    }

    @Override
    public void writeInt(int v) throws IOException
    {
        dout.writeInt(v);
    }

    @Override
    public void writeLong(long v) throws IOException
    {
        dout.writeLong(v);
    }

    @Override
    public void writeFloat(float v) throws IOException
    {
        dout.writeFloat(v);
    }

    @Override
    public void writeDouble(double v) throws IOException
    {
        dout.writeDouble(v);
    }

    @Override
    public void writeBytes(String s) throws IOException
    {
        // Writes only the low byte of each char, so characters above 255 lose their high byte.
        dout.writeBytes(s);
    }

    @Override
    public void writeChars(String s) throws IOException
    {
        // Writes two bytes per char, high byte first.
        dout.writeChars(s);
    }

    @Override
    public void writeUTF(String s) throws IOException
    {
        // Writes a two-byte length prefix, then modified UTF-8; it throws UTFDataFormatException
        // if the encoding exceeds 65535 bytes.
        dout.writeUTF(s);
    }

	
}
