/*
 * Copies a rectangle's four edges from src into dst through the RectF interface.
 */
package de.brilaro.gplus;

public class UtilRectF {
	public static void set(RectF src, RectF dst) {
		dst.set(src.getLeft(), src.getTop(), src.getRight(), src.getBottom());
	}
}
