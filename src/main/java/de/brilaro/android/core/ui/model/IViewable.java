/*
 * Lets an item build, or reuse, its own view of type V.
 */
package de.brilaro.android.core.ui.model;

import android.content.Context;
import android.view.View;

/**
 * An item that supplies its own view; convertView is a view it made before, or null.
 */
public interface IViewable<V extends View>
{
	V getView(Context context, V convertView);
}
