/*
 * Subclass of the com.astuetz strip that adds no behaviour. Its three constructors pass straight
 * through, so layouts can inflate it under this package's name.
 */
package de.brilaro.plantiety.ui.views;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The tab strip above the plant's pages (layout tabs_view), on the served com.astuetz library.
 */
public class PagerSlidingTabStrip extends com.astuetz.PagerSlidingTabStrip {

	public PagerSlidingTabStrip(Context context) {
		super(context);
	}

	public PagerSlidingTabStrip(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public PagerSlidingTabStrip(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
}
