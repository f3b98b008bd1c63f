package de.brilaro.gplus;

/**
 * represents a flip operation, which can be applied to an image.
 * 
 */
public enum ImageFlip {
	None, Horizontal, Vertical
}
