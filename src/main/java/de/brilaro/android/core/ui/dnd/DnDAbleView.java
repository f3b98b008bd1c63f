package de.brilaro.android.core.ui.dnd;

import android.graphics.Canvas;

/**
 * A view that can be dragged: it draws its drag image and hides itself while dragged.
 */
public interface DnDAbleView {
	void drawDnD(Canvas canvas);

	int getDnDWidth();

	int getDnDHeight();

	void setDraggingVisible(boolean visible);

	boolean isDragable();
}
