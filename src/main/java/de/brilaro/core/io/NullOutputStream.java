package de.brilaro.core.io;

import java.io.IOException;
import java.io.OutputStream;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Empty [preferably] fast implementation of an {@link OutputStream}.
 * 
 * This means this OutputStream writes any bits and pieces to /dev/null.
 * 
 * The implementation can be used to determine the size of inputs, just copy some inputs to this /dev/null 
 *
 */
public class NullOutputStream extends OutputStream {
	
	private AtomicLong size = new AtomicLong();

	@Override
	public void write(int b) throws IOException {
		// Only counts. The inherited array write methods call this once per byte, so every byte is
		// counted.
		size.incrementAndGet();
	}
	
	public long getSize(){
		return this.size.get();
	}

}
