/*
 * Lets a list ask whether the item at a position is selected.
 */
package de.brilaro.android.core.ui.model;

/**
 * Adapter whose items can be selected.
 */
public interface IAdapterSelectable
{
	boolean isSelected(int position);
}
