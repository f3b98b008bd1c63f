/*
 * Article tab: builds a ViewPlantArticle for the plant's id and keeps it so the adapter can push
 * profile data into it.
 */
package de.brilaro.plantiety.ui.states.plant;

import android.view.View;

public class FragmentArticle extends AbsFragment {

	private ViewPlantArticle mContentView;

	@Override
	protected View getUI() {
		mContentView = new ViewPlantArticle(mController, mPlant.getId());

		return mContentView;
	}
	
	public ViewPlantArticle getViewPlantArticle(){
		return mContentView;
	}

}
