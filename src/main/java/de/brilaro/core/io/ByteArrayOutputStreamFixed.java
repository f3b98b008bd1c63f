package de.brilaro.core.io;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Extends the existing byte array output stream, but writes into an existing fixed sized buffer without copying the 
 * filled buffer again after finishing the write.
 * <p>
 * 
 * Package: de.brilaro.core.io
 */
public class ByteArrayOutputStreamFixed extends OutputStream {
	
	private int mPos;
	private byte[] mData;

	public ByteArrayOutputStreamFixed(byte[] buffer) {
		mData = buffer;
	}
	
	@Override
	public void write(int b) throws IOException {
		// The buffer never grows; writing past its end throws an index out-of-bounds exception.
		mData[mPos] = (byte)b;
		mPos++;
	}
	
	@Override
	public void write(byte[] b, int off, int len) throws IOException {
		System.arraycopy(b, off, mData, mPos, len);
		mPos+=len;
	}
	
	@Override
	public void write(byte[] b) throws IOException {
		write(b, 0, b.length);
	}
	
	public int getSize() {
		// Capacity of the buffer, not the amount written; getWrittenBytes gives that.
		return mData.length;
	}
	
	public int getWrittenBytes(){
		return this.mPos;
	}

    /**
     * Return the internal backing buffer.
     * 
     * Warning: The buffer can be larger than the actual size of data contained in it. 
     * Read the buffer until the size of the stream.
     *  
     * @return
     */
    public byte[] getBackedBuffer(){
    	return mData;
    }
}
