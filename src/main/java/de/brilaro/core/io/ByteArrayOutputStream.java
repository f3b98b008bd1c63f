package de.brilaro.core.io;

/**
 * Extends the existing byte array output stream
 * <p>
 * 
 * Package: de.brilaro.core.io
 */
public class ByteArrayOutputStream extends java.io.ByteArrayOutputStream {

	private int backBufferSize=0;
	
	public ByteArrayOutputStream() {
		super();
	}

	public ByteArrayOutputStream(int size) {
		super(size);
	}

	public ByteArrayOutputStream(byte[] buffer) {
		// Size 0 avoids allocating a buffer that the next line replaces with the caller's array.
		super(0); // keep the internal buffer empty by now
		this.buf = buffer;
		backBufferSize = buffer.length;
	}
	
	public boolean backbufferAvailable(){
		// True while the written data still fits the caller's array; once the stream grows, buf is
		// a new, larger array.
		return size() <= backBufferSize;
	}
	
	public int getSize(){
		return this.count;
	}

    /**
     * Return the internal backing buffer.
     * 
     * Warning: The buffer can be larger than the actual size of data contained in it. 
     * Read the buffer until the size of the stream.
     *  
     * @return
     */
    public byte[] getBackingBuffer(){
    	return this.buf;
    }
}
