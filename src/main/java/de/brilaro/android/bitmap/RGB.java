package de.brilaro.android.bitmap;

/**
 * Red, green and blue values, as the native white balance measurement returns them (JNI builds it
 * by name and sets the fields).
 */
public class RGB {
	public int r, g, b;
}
