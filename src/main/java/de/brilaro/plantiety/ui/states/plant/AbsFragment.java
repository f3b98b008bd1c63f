/*
 * Base for the plant tab fragments: subclasses build their content in getUI, which runs only once
 * a UIController and a plant are both known. setPlant stores the plant in the cache under
 * session_plant/plant. At onCreateView, empty fields are filled from the host activity and from
 * that cache entry; if either is still missing, an empty View is returned instead.
 */
package de.brilaro.plantiety.ui.states.plant;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import de.fenlerel.webservice.model.PlantSearchItem;
import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.plantiety.ActivityPlantiety;
import de.brilaro.plantiety.ui.UIController;

public abstract class AbsFragment extends Fragment {

	protected UIController mController;
	protected PlantSearchItem mPlant;

	private void ensureController() {
		if (mController == null) {
			mController = ((ActivityPlantiety) getActivity()).getUIController();
		}
	}

	private void ensurePlant() {
		if (mPlant == null) {
			// Relies on mController, which is why onCreateView calls ensureController first; every
			// instance uses the same cache key, so the last setPlant wins.
			mPlant = mController.getCacheController().loadObject("session_plant", "plant", PlantSearchItem.class);
		}
	}

	public void setPlant(UIController controller, PlantSearchItem plant) {
		this.mController = controller;
		mController.getCacheController().persistObject("session_plant", "plant", plant);
		this.mPlant = plant;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		ensureController();
		ensurePlant();
		View view;
		if (mController != null && mPlant != null) {
			view = getUI();

			int pad = UIProperties.GetPadding();
			view.setPadding(pad, pad, pad, pad);
		} else {
			view = new View(getActivity());
		}
		return view;
	}

	protected abstract View getUI();
}
