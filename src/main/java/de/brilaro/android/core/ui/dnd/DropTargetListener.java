/*
 * Callbacks a target receives: accepts judges an event, enter, over, exit and action changes
 * follow, and drop reports the outcome.
 */
package de.brilaro.android.core.ui.dnd;

/**
 * Follows a drag from its target's side.
 */
public interface DropTargetListener {
	boolean accepts(DnDEvent event);

	void dragEnter(DnDEvent event);

	void dragOver(DnDEvent event);

	void dragExit(DnDEvent event);

	void dropActionChanged(DnDEvent event);

	/**
	 * @return true if the drop succeeded
	 */
	boolean drop(DnDEvent event);
}
