package de.brilaro.gplus;

public interface Allocator<Type> {
	/**
	 * the implementation need to set pixels buffer value to suitable value (for
	 * e.g. null) if the allocation did not succeed
	 */
	void allocateBuffer(Bitmap<Type> bitmap);

	void deallocateBuffer(Bitmap<Type> bitmap);
}
