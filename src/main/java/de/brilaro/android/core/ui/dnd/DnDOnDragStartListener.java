package de.brilaro.android.core.ui.dnd;

import android.view.MotionEvent;

/**
 * Told when a gesture turns into a drag.
 */
public interface DnDOnDragStartListener {
	void startAsDrag(MotionEvent event);
}
