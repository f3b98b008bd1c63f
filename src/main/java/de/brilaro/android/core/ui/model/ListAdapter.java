/*
 * Extends the platform Adapter with view creation off the main thread and with expanding and
 * contracting single items.
 */
package de.brilaro.android.core.ui.model;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;

/**
 * Adapter of the modular list widgets.
 */
public interface ListAdapter extends Adapter
{
	/**
	 * Like getView, for a caller that is not the main thread.
	 */
	View getViewInThread(int position, View convertView, ViewGroup parent);

	/**
	 * Lets a caller check an item before calling expandContractItem on it.
	 */
	boolean isItemExpandable(int position);

	/**
	 * Expands or contracts the item; true if it changed.
	 */
	boolean expandContractItem(int position);
}
