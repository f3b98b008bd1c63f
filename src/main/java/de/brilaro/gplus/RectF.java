/*
 * Describes a float rectangle through its left, top, right and bottom edges, with queries such as
 * center, size and containment, in-place mutators such as offset and inset, and intersection and
 * union operations. Implementations own the edge values; UtilRectF copies one rectangle into
 * another using only the four getters and the four-value set.
 */
package de.brilaro.gplus;

public interface RectF {

	public abstract float centerX();

	public abstract float centerY();

	public abstract boolean contains(float x, float y);

	public abstract boolean contains(float left, float top, float right,
			float bottom);

	public abstract boolean contains(RectF r);

	public abstract float getBottom();

	public abstract float getLeft();

	public abstract float getRight();

	public abstract float getTop();

	public abstract float height();

	public abstract void inset(float dx, float dy);

	public abstract boolean intersect(float left, float top, float right,
			float bottom);

	public abstract boolean intersect(RectF r);

	public abstract boolean intersects(float left, float top, float right,
			float bottom);

	public abstract boolean isEmpty();

	public abstract void offset(float dx, float dy);

	public abstract void offsetTo(float newLeft, float newTop);

	/**
	 * UtilRectF passes the edges to this method in left, top, right, bottom order, so
	 * implementations must read them in that order.
	 */
	public abstract void set(float left, float top, float right, float bottom);

	public abstract void set(RectF src);

	public abstract void setBottom(float bottom);

	public abstract void setEmpty();

	public abstract boolean setIntersect(RectF a, RectF b);

	public abstract void setLeft(float left);

	public abstract void setRight(float right);

	public abstract void setTop(float top);

	public abstract void sort();

	public abstract void union(float x, float y);

	public abstract void union(float left, float top, float right, float bottom);

	public abstract void union(RectF r);

	public abstract float width();

}
