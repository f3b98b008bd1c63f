package de.brilaro.gplus;

public class UtilRectF {
	public static void set(RectF src, RectF dst) {
		src.set(dst.getLeft(), dst.getTop(), dst.getRight(), dst.getBottom());
	}
}
