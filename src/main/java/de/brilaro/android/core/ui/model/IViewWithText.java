/*
 * Lets the adapters pass a text colour to a composite item view.
 */
package de.brilaro.android.core.ui.model;

/**
 * A view that shows text in a colour.
 */
public interface IViewWithText
{
	void setTextColor(int color);
}
