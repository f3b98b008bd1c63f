package de.brilaro.android.core.ui.mvw.modstate;

import android.view.MotionEvent;
import android.view.View;

/**
 * The core/ui/mvw package is used for implementing extended view groups, which extends every view
 * group
 * by a mode a specific mode which can be implemented as own component for the specific view group.
 * This interface is needed to implement several component for several views with generic modes
 * 
 */
public interface ModularChildrenStateHandler {
	/**
	 * Will be called if a view child was redrawn, which is part of the view group for specific mode
	 * and a
	 * view child instance has been newly created for org. item instance
	 */
	public void restoreState(View child);

	/**
	 * See ViewGroup.onTouchEvent
	 */
	public boolean onTouchEvent(MotionEvent event);
}
