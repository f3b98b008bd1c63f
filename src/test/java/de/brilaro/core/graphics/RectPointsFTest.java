/*
 * Checks RectPointsF: a rectangle's four corners are mapped through a Matrix3f, the bounding box
 * of the mapped points is taken, and intersection is tested against integer and float rectangles.
 * The static reset and enlargeToContain build a union box from nothing.
 */
package de.brilaro.core.graphics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import de.brilaro.core.math.Matrix3f;

import org.junit.Test;

public class RectPointsFTest
{
	@Test
	public void boundingBoxOfTransformedRectAndEnlargingFromReset()
	{
		RectPointsF points = new RectPointsF(new RectF(0, 0, 2, 1));
		// rotate by 90 degrees: (x, y) -> (-y, x)
		points.mapRect(new Matrix3f(new float[] { 0, -1, 0, 1, 0, 0, 0, 0, 1 }));
		// The 2 by 1 rectangle's corners go to (0,0), (0,2), (-1,2) and (-1,0), so the box spans x
		// from -1 to 0 and y from 0 to 2.
		RectF box = new RectF();
		points.getBoundingBox(box);
		assertEquals(-1f, box.left, 0f);
		assertEquals(0f, box.top, 0f);
		assertEquals(0f, box.right, 0f);
		assertEquals(2f, box.bottom, 0f);
		assertTrue(points.intersects(new Rect(-3, 1, 3, 3)));
		assertFalse(points.intersects(new RectF(5, 5, 6, 6)));

		RectF all = new RectF();
		RectPointsF.reset(all);
		// After reset, enlarging by a single box yields exactly that box.
		RectPointsF.enlargeToContain(all, box);
		assertEquals(0f, all.right, 0f);
		assertEquals(-1f, all.left, 0f);
		assertEquals(2f, all.bottom, 0f);
	}
}
