/*
 * Callbacks a source receives through a drag, from its start, over entering, crossing and leaving
 * targets, to rejection or the end.
 */
package de.brilaro.android.core.ui.dnd;

/**
 * Follows a drag from its source's side.
 */
public interface DragSourceListener {
	void dragStart(DnDEvent event);

	void onDrag(DnDEvent event);

	void dragEnter(DnDEvent event);

	void dragOver(DnDEvent event);

	void dragExit(DnDEvent event);

	void dropActionChanged(DnDEvent event);

	void dragDropRejected(DnDEvent event);

	void dragDropEnd(DnDEvent event);
}
