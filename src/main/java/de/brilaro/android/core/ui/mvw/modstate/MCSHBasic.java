package de.brilaro.android.core.ui.mvw.modstate;

import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;

import de.brilaro.android.core.ui.mvw.ModularViewGroup;

/**
 * Shared base for handlers that need to hit-test children of the modular view group; mVG is taken
 * once from mvg in the constructor.
 */
public abstract class MCSHBasic implements ModularChildrenStateHandler {
	protected final ModularViewGroup mMVG;
	protected final ViewGroup mVG;///< cached instance
	private Rect mRect = new Rect();///< cached object

	public MCSHBasic(ModularViewGroup mvg) {
		mMVG = mvg;
		mVG = mvg.getViewGroup();
	}

	/**
	 * Loops over the children view getting first view which is clicked at touch event coordinate
	 */
	protected View getFirstChildHit(int x, int y) {
		View child = null;
		int childCount = mVG.getChildCount();
		// Children are tested in index order, so where hit rectangles overlap the lowest index
		// wins; null when nothing is hit.
		for (int i = 0; i < childCount; i++) {
			child = mVG.getChildAt(i);
			child.getHitRect(mRect);
			if (mRect.contains(x, y)) {
				return child;
			}
		}

		return null;
	}

	public abstract void clear();
}
