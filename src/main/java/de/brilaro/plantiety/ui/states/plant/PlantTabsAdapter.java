/*
 * Pager adapter for the two plant tabs, details at index 0 and article at index 1, matching the
 * order of the title resources in mTabs. getItem creates each fragment, hands it the controller
 * and plant, and keeps a reference to it. The set methods then push loaded data through those
 * references into the fragments' views. Image selections in the details tab bubble up through this
 * adapter's listener.
 */
package de.brilaro.plantiety.ui.states.plant;

import android.support.v4.app.FragmentStatePagerAdapter;

import de.fenlerel.webservice.model.Infos;
import de.fenlerel.webservice.model.Pictures;
import de.fenlerel.webservice.model.PlantProfileGeneral;
import de.fenlerel.webservice.model.PlantSearchItem;
import de.brilaro.plantiety.R;
import de.brilaro.plantiety.ui.UIController;

public class PlantTabsAdapter extends FragmentStatePagerAdapter {

	private static int[] mTabs = { R.string.tab_details, R.string.tab_article };

	private IPlantTabsAdapter mListener;
	private UIController mController;
	private PlantSearchItem mPlant;
	private FragmentDetails mFragmentDetails;
	private FragmentArticle mFragmentArticle;

	public PlantTabsAdapter(UIController controller, PlantSearchItem plantSearchItem) {
		super(controller.getActivity().getSupportFragmentManager());
		mController = controller;
		mPlant = plantSearchItem;
	}

	/**
	 * Profile data goes to both tabs, while pictures and infos below go only to details. A
	 * fragment whose view has not been built yet is skipped, so the data does not reach it.
	 */
	void setProfileGeneral(PlantProfileGeneral profileGeneral) {
		if (mFragmentDetails != null && mFragmentDetails.getViewPlantDetails() != null) {
			mFragmentDetails.getViewPlantDetails().setProfileGeneral(profileGeneral);
		}
		if (mFragmentArticle != null && mFragmentArticle.getViewPlantArticle() != null) {
			mFragmentArticle.getViewPlantArticle().setProfileGeneral(profileGeneral);
		}
	}

	void setPictures(Pictures pictures) {
		if (mFragmentDetails != null && mFragmentDetails.getViewPlantDetails() != null) {
			mFragmentDetails.getViewPlantDetails().setPictures(pictures);
		}
	}

	void setInfos(Infos infos) {
		if (mFragmentDetails != null && mFragmentDetails.getViewPlantDetails() != null) {
			mFragmentDetails.getViewPlantDetails().setInfos(infos);
		}

	}

	/**
	 * Each call makes a new fragment and replaces the stored reference, so only the latest
	 * fragment per tab receives later set calls.
	 */
	@Override
	public AbsFragment getItem(int index) {
		switch (index) {
		case 0: {
			mFragmentDetails = new FragmentDetails();
			mFragmentDetails.setPlant(mController, mPlant);
			mFragmentDetails.setListener(new FragmentDetails.IFragmentDetails() {
				@Override
				public void goToImages(PlantSearchItem plant, int posSelectedImage) {
					if (mListener != null) {
						mListener.goToImages(plant, posSelectedImage);
					}
				}

			});
			return mFragmentDetails;
		}
		case 1:
			mFragmentArticle = new FragmentArticle();
			mFragmentArticle.setPlant(mController, mPlant);
			return mFragmentArticle;
		}
		// Reached for any index other than 0 or 1, the same range getCount reports.
		throw new RuntimeException("No fragment defined to index " + index);
	}

	@Override
	public CharSequence getPageTitle(int position) {
		return mController.getResources().getString(mTabs[position]);
	}

	@Override
	public int getCount() {
		return mTabs.length;
	}

	public interface IPlantTabsAdapter {
		void goToImages(PlantSearchItem plant, int posSelectedImage);
	}

	public void setListener(IPlantTabsAdapter l) {
		mListener = l;
	}

	public void release() {
		if (mFragmentDetails != null) {
			mFragmentDetails.getViewPlantDetails().release();
		}
	}
}
