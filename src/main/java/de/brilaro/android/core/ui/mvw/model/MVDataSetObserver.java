/*
 * Extends DataSetObserver with an add-only notice, which falls back to a full invalidation unless
 * a subclass overrides it.
 */
package de.brilaro.android.core.ui.mvw.model;

import android.database.DataSetObserver;

/**
 * DataSetObserver that is also told when items were only added.
 */
public abstract class MVDataSetObserver extends DataSetObserver
{
	/**
	 * Items were added; by default the same as onInvalidated.
	 */
	public void onAdded()
	{
		onInvalidated();
	}
}
