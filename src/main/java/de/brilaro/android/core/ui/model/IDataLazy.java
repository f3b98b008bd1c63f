/*
 * Lets a caller ask whether a view's background load has finished.
 */
package de.brilaro.android.core.ui.model;

/**
 * A view whose data loads in the background.
 */
public interface IDataLazy
{
	boolean hasFinishedLoading();
}
