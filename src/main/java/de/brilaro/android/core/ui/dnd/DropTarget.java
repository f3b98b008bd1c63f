/*
 * Contract of a drop target: whether it imports, a hit test for moves, its listener and its import
 * handler.
 */
package de.brilaro.android.core.ui.dnd;

import android.view.MotionEvent;

/**
 * Something a drag can be dropped on.
 */
public interface DropTarget {
	boolean canImport();

	/**
	 * True while the event lies over this target.
	 */
	boolean movedOver(MotionEvent event);

	DropTargetListener getDropTargetListener();

	ImportHandler getImportHandler();
}
