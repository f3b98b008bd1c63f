package de.brilaro.gplus;

public interface PixelBuffer<Type> {

	/**
	 * notifies to recompute the display cache etc. Call when pixels have
	 * changed.
	 */
	void notifyPixelsChanged();

	/**
	 * return the current data.
	 */
	Type getData();

	/**
	 * informs the rendering engine, that the data is valid or not.
	 */
	void setValid(boolean valid);

	/**
	 * returns true if the data has been set (and nobody removed it) and if
	 * {@link #setValid(boolean)} was called with <code>true</code>. Otherwise
	 * false will be returned.
	 */
	boolean isValid();
}
