/*
 * Lets an item carry its own tap action, run through runOnClick.
 */
package de.brilaro.android.core.ui.model;

/**
 * An item that knows what to do when it is tapped.
 */
public interface IOnClickRunnable
{
	void runOnClick();
}
