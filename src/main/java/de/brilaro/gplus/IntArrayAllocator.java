/*
 * Gives a bitmap an ArrayPixelBuffer over an empty int array and, on deallocation, sets the
 * bitmap's buffer back to null.
 */
package de.brilaro.gplus;

public class IntArrayAllocator implements Allocator<int[]> {

	public void allocateBuffer(Bitmap<int[]> bitmap) {
		PixelBuffer<int[]> buffer = new ArrayPixelBuffer<int[]>(new int[] {}, 0, 0);
		bitmap.setPixelBuffer(buffer);
	}

	public void deallocateBuffer(Bitmap<int[]> bitmap) {
		ArrayPixelBuffer pixelBuffer = (ArrayPixelBuffer) bitmap.getPixelBuffer();
		bitmap.setPixelBuffer(null);
	}

}
