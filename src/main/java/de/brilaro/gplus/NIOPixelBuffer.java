/*
 * Implements PixelBuffer for ByteBuffer data with empty methods: getData returns null and isValid
 * returns false.
 */
package de.brilaro.gplus;

import java.nio.ByteBuffer;

public class NIOPixelBuffer implements PixelBuffer<ByteBuffer> {

	@Override
	public void notifyPixelsChanged() {

	}

	@Override
	public ByteBuffer getData() {

		return null;
	}

	@Override
	public void setValid(boolean valid) {

	}

	@Override
	public boolean isValid() {

		return false;
	}

}
