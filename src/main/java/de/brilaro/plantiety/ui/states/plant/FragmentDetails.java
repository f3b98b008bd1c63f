/*
 * Details tab: wraps a ViewPlantDetails for the plant in a ScrollView and relays the view's image
 * selections to the IFragmentDetails listener, so the adapter can reach the details view and react
 * to image taps.
 */
package de.brilaro.plantiety.ui.states.plant;

import android.view.View;
import android.widget.ScrollView;

import de.fenlerel.webservice.model.PlantSearchItem;

public class FragmentDetails extends AbsFragment {

	private ViewPlantDetails mContentView;
	private IFragmentDetails mListener;

	public interface IFragmentDetails {
		void goToImages(PlantSearchItem plant, int posSelectedImage);
	}

	@Override
	protected View getUI() {
		ScrollView scrollViewDetails = new ScrollView(mController.getContext());

		mContentView = new ViewPlantDetails(mController, mPlant);
		mContentView.setListener(new ViewPlantDetails.IViewPlantDetails() {
			@Override
			public void goToImages(PlantSearchItem plant, int posSelectedImage) {
				// The listener may be set after the view is built, or not at all; taps are dropped
				// while it is null.
				if (mListener != null) {
					mListener.goToImages(plant, posSelectedImage);
				}
			}
		});

		scrollViewDetails.addView(mContentView);

		return scrollViewDetails;
	}

	public void setListener(IFragmentDetails l) {
		mListener = l;
	}

	public ViewPlantDetails getViewPlantDetails() {
		return mContentView;
	}

}
