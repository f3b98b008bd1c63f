/*
 * Margin layout parameters that also carry a view type, which ModularRecycleBin reads to choose a
 * scrap list. Constructors without a type leave it at 0.
 */
package de.brilaro.android.core.ui.mvw;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;

public class ModularLayoutParams extends ViewGroup.MarginLayoutParams {
	int viewType;
	
	public ModularLayoutParams(Context c, AttributeSet attrs) {
		super(c, attrs);
	}

	public ModularLayoutParams(int w, int h) {
		super(w, h);
	}
	
	public ModularLayoutParams(final int w, final int h, final int viewType) {
		super(w, h);
		this.viewType=viewType;
	}

	public ModularLayoutParams(android.view.ViewGroup.LayoutParams source) {
		super(source);
	}



}
