/*
 * Wraps a pixel array, its dimensions and a validity flag that the owner sets; a null array always
 * reports the buffer as invalid.
 */
package de.brilaro.gplus;

/**
 * A pixel buffer over an array of width * height pixels.
 */
public class ArrayPixelBuffer<Type> implements PixelBuffer<Type> {

	/**
	 * Type is the array type itself, for example int[]; it is kept by reference, so writes through
	 * getData change the caller's array.
	 */
	private final Type data;
	private final int width;
	private final int height;
	/**
	 * Starts false, so a new buffer reports invalid until setValid(true) is called.
	 */
	private boolean valid;

	public ArrayPixelBuffer(Type data, int width, int height) {
		this.data = data;
		this.width = width;
		this.height = height;
	}

	/**
	 * Does nothing in this buffer type.
	 */
	@Override
	public void notifyPixelsChanged() {

	}

	@Override
	public Type getData() {
		return data;
	}

	@Override
	public void setValid(boolean valid) {
		this.valid = valid;
	}

	@Override
	public boolean isValid() {
		return valid && data != null;
	}
}
