/*
 * Contract a drag source fulfils: it lets the drag code hook its touches, says whether it may
 * export, and hands out its export handler, listener and preview drawing.
 */
package de.brilaro.android.core.ui.dnd;

import android.graphics.Canvas;
import android.view.View;

/**
 * Something a drag can start from.
 */
public interface DragSource {
	void addOnTouchListener(View.OnTouchListener listener);

	boolean canExport();

	ExportHandler getExportHandler();

	DragSourceListener getDragSourceListener();

	PreviewRenderer getPreviewRenderer();

	/**
	 * Draws the drag preview over the screen.
	 */
	interface PreviewRenderer {
		void draw(Canvas canvas, DnDEvent event);
	}
}
