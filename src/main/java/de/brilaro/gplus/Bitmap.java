/*
 * Holds the pixel buffer of an image; IntArrayAllocator sets it and later resets it to null.
 */
package de.brilaro.gplus;

public class Bitmap<Type> {
	private PixelBuffer<Type> pixelBuffer;

	public PixelBuffer<Type> getPixelBuffer() {
		return pixelBuffer;
	}

	public void setPixelBuffer(PixelBuffer<Type> pixelBuffer) {
		this.pixelBuffer = pixelBuffer;
	}

}
