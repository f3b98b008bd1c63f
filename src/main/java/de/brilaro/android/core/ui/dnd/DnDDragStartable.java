package de.brilaro.android.core.ui.dnd;

/**
 * A view that can report the start of a drag.
 */
public interface DnDDragStartable {
	void registerOnDragStartListener(DnDOnDragStartListener listener);

	void unRegisterOnDragStartListener(DnDOnDragStartListener listener);
}
