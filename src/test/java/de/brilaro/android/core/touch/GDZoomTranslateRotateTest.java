/*
 * Feeds built MotionEvents into GDZoomTranslateRotate and reads its current matrix. One finger
 * pans. Two fingers zoom with panning and rotation switched off in GDOptions. zoomBy scales each
 * axis by its own factor, and minimumZoom and maximumZoom bound a pinch.
 */
package de.brilaro.android.core.touch;

import static org.junit.Assert.assertEquals;

import android.graphics.Matrix;
import android.view.MotionEvent;

import de.brilaro.test.AndroidHostTest;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class GDZoomTranslateRotateTest extends AndroidHostTest
{
	private static MotionEvent event(int action, float... xy)
	{
		// The coordinates come as x,y pairs, one pair per pointer, and pointer ids run from 0 in
		// order.
		int n = xy.length / 2;
		MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[n];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
		for (int i = 0; i < n; i++)
		{
			props[i] = new MotionEvent.PointerProperties();
			props[i].id = i;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = xy[2 * i];
			coords[i].y = xy[2 * i + 1];
		}
		// Both times are 0, both precisions are 1 and every other field is 0, so events differ
		// only in action, pointer count and positions.
		return MotionEvent.obtain(0, 0, action, n, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
	}

	private static float[] values(GDZoomTranslateRotate gd)
	{
		float[] v = new float[9];
		gd.getCurrentMatrix().getValues(v);
		return v;
	}

	@Test
	public void oneFingerPansAndTwoFingersZoom()
	{
		GDZoomTranslateRotate gd = new GDZoomTranslateRotate(RuntimeEnvironment.getApplication());
		final List<String> seen = new ArrayList<String>();
		gd.setOnGestureListener(new GDZoomTranslateRotate.GDListener()
		{
			@Override
			public void onInteractionStart(boolean fromTouch)
			{
				seen.add("start");
			}

			@Override
			public void onMatrixChanged(Matrix matrix, boolean fromTouch)
			{
			}

			@Override
			public void onInteractionEnd(boolean fromTouch)
			{
				seen.add("end");
			}
		});
		// the first move past the touch slop only arms the pan, as the first two-finger move arms the zoom
		gd.onTouchEvent(event(MotionEvent.ACTION_DOWN, 100, 100));
		gd.onTouchEvent(event(MotionEvent.ACTION_MOVE, 200, 100));
		gd.onTouchEvent(event(MotionEvent.ACTION_MOVE, 250, 150));
		gd.onTouchEvent(event(MotionEvent.ACTION_UP, 250, 150));
		// The pan counts from 200,100, where the arming move ended, to 250,150, which gives 50 on
		// each axis; the listener sees one start and one end.
		assertEquals(50, values(gd)[Matrix.MTRANS_X], 0.01);
		assertEquals(50, values(gd)[Matrix.MTRANS_Y], 0.01);
		assertEquals(List.of("start", "end"), seen);

		GDZoomTranslateRotate.GDOptions noPanNoTurn = new GDZoomTranslateRotate.GDOptions();
		noPanNoTurn.panMatrixWith2Pointers = false;
		noPanNoTurn.rotateMatrixWith2Pointers = false;
		gd.setGestureOptions(noPanNoTurn);
		gd.setCurrentMatrix(new Matrix());
		gd.onTouchEvent(event(MotionEvent.ACTION_DOWN, 100, 100));
		// The pointer-down action carries index 1 in its pointer-index bits; the two fingers start
		// 100 apart.
		gd.onTouchEvent(event(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 100, 100, 200, 100));
		gd.onTouchEvent(event(MotionEvent.ACTION_MOVE, 100, 100, 200, 100));
		// The second finger moving from 200 to 300 doubles their distance from 100 to 200, which
		// gives a scale of 2 on both axes; the unchanged move before it only arms the zoom.
		gd.onTouchEvent(event(MotionEvent.ACTION_MOVE, 100, 100, 300, 100));
		assertEquals(2, values(gd)[Matrix.MSCALE_X], 0.01);
		assertEquals(2, values(gd)[Matrix.MSCALE_Y], 0.01);

		gd.setCurrentMatrix(new Matrix());
		// Separate factors: 2 for x and 3 for y, from an identity matrix.
		gd.zoomBy(2, 3);
		assertEquals(2, values(gd)[Matrix.MSCALE_X], 0.01);
		assertEquals(3, values(gd)[Matrix.MSCALE_Y], 0.01);
	}

	@Test
	public void twoFingerZoomStopsAtTheOptionsLimits()
	{
		GDZoomTranslateRotate gd = new GDZoomTranslateRotate(RuntimeEnvironment.getApplication());
		GDZoomTranslateRotate.GDOptions limits = new GDZoomTranslateRotate.GDOptions();
		limits.panMatrixWith2Pointers = false;
		limits.rotateMatrixWith2Pointers = false;
		limits.minimumZoom = 0.75f;
		limits.maximumZoom = 1.5f;
		gd.setGestureOptions(limits);
		gd.onTouchEvent(event(MotionEvent.ACTION_DOWN, 100, 100));
		gd.onTouchEvent(event(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 100, 100, 200, 100));
		gd.onTouchEvent(event(MotionEvent.ACTION_MOVE, 100, 100, 200, 100));
		gd.onTouchEvent(event(MotionEvent.ACTION_MOVE, 100, 100, 300, 100));
		// The same doubling would give 2 but stops at maximumZoom 1.5.
		assertEquals(1.5, values(gd)[Matrix.MSCALE_X], 0.01);
		// At 150 the fingers are 50 apart, half of the starting 100, which would give 0.5; the
		// scale stops at minimumZoom 0.75.
		gd.onTouchEvent(event(MotionEvent.ACTION_MOVE, 100, 100, 150, 100));
		assertEquals(0.75, values(gd)[Matrix.MSCALE_X], 0.01);
	}
}
