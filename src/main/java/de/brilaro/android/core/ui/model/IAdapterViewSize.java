/*
 * Lets a list size an item from a separate view, which may be recycled through convertView.
 */
package de.brilaro.android.core.ui.model;

import android.view.View;
import android.view.ViewGroup;

/**
 * Adapter that supplies a view just for measuring an item.
 */
public interface IAdapterViewSize
{
	View getSize(int position, View convertView, ViewGroup parent);
}
