/*
 * Abstract base for the view that floats under the finger during a drag: subclasses draw
 * themselves and react to switchState, and mState holds the state they last switched to.
 */
package de.brilaro.android.core.ui.dnd;

import android.content.Context;
import android.view.View;

/**
 * The view shown while dragging; it follows the drag states of {@link DnDEvent}.
 */
public abstract class DnDView extends View {
	protected int mState;

	public DnDView(Context context) {
		super(context);
	}

	/**
	 * @param state one of the DnDEvent.STATE_ values
	 * @param immediate true to switch without animation
	 */
	public abstract void switchState(int state, boolean immediate);
}
