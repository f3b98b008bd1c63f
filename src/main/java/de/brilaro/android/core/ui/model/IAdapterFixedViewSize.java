/*
 * Lets a list read one fixed width and height instead of measuring each item.
 */
package de.brilaro.android.core.ui.model;

/**
 * Adapter whose item views all have one size.
 */
public interface IAdapterFixedViewSize
{
	int getViewWidth();

	int getViewHeight();
}
