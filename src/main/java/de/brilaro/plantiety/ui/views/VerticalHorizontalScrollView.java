/*
 * Nests a HorizontalScrollView as the single child of this ScrollView and reroutes addView(View)
 * into it.
 */
package de.brilaro.plantiety.ui.views;

import android.content.Context;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.ScrollView;

/**
 * Scrolls its content both ways: vertically itself, horizontally through an inner
 * HorizontalScrollView that holds the view given to addView.
 */
public class VerticalHorizontalScrollView extends ScrollView {

	private final HorizontalScrollView mHorizontal;

	public VerticalHorizontalScrollView(Context context) {
		super(context);
		mHorizontal = new HorizontalScrollView(context);
		// super.addView is needed here, because the overridden addView would try to put the
		// horizontal view inside itself.
		super.addView(mHorizontal);
	}

	@Override
	public void addView(View child) {
		mHorizontal.addView(child);
	}
}
