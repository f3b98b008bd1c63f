package de.brilaro.keyvalue;

import de.brilaro.core.lang.Bits;

/**
 * The key of a pooled bitmap shape: width, height and colour space.
 */
public class KBitmap extends Key {
	private static final long serialVersionUID = 1L;

	public KBitmap(int width, int height, int colorSpace) {
		super(Bits.getBytes(width), Bits.getBytes(height), Bits.getBytes(colorSpace));
	}
}
