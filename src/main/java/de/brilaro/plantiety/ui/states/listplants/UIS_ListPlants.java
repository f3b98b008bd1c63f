/*
 * Shows a plant list for an optional group and search text, backed by a ViewListPlants content
 * view. A tapped item switches forward to a UIS_Plant for that item. The view's own back request,
 * the action bar up item and the hardware back button all lead to goBackUIState. Going back also
 * clears the persisted search text in the view's cache.
 */
package de.brilaro.plantiety.ui.states.listplants;

import android.view.MenuItem;
import android.view.View;

import de.fenlerel.webservice.model.PlantGroup;
import de.fenlerel.webservice.model.PlantSearchItem;
import de.brilaro.android.core.ui.lifecycle.AbsUserInterfaceState;
import de.brilaro.android.core.ui.lifecycle.StandardActionbarConfigurator;
import de.brilaro.android.core.ui.lifecycle.SwitchingException;
import de.brilaro.plantiety.ui.UIController;
import de.brilaro.plantiety.ui.states.AbsUIS;
import de.brilaro.plantiety.ui.states.plant.UIS_Plant;

public class UIS_ListPlants extends AbsUIS{

	static final String ID_PERSISTENCE_SEARCH = "search_listplants";
	
	private ViewListPlants mContentView;
	
	
	public UIS_ListPlants(	UIController controller,
							String actionName, 
							PlantGroup plantGroup,
							String textSearch,
							View... viewsToExclude) throws SwitchingException {
		super(controller,
		      actionName, 
		      viewsToExclude);
		
		// This must run before the action bar setup below, because the up action's title is read
		// from mContentView.
		initUI(plantGroup, textSearch);
		
		UIController.ActionbarConfigurator ac = getActionbarConfigurator();
		ac.setHierarchyUpAction(mContentView.getTitleActionbar(), new StandardActionbarConfigurator.OnMenuItemClicked() {
			@Override
			public void onMenuItemClicked(final MenuItem menuItem) {
				goBackUIState();
			}
		});
		ac.apply();
	}

	
	private void initUI(PlantGroup plantGroup, String textSearch){
		mContentView = new ViewListPlants(mController,plantGroup, textSearch);
		mContentView.setListener(new ViewListPlants.IViewListPlants() {
			@Override
			public void onItemClicked(PlantSearchItem plantSearchItem) {
				goToPlant(plantSearchItem);
			}
			@Override
			public void backToGroupPlant() {
				goBackUIState();
			}
		});
		setContentView(mContentView);
	}


	/**
	 * The user goes to the plant
	 */
	private void goToPlant(final PlantSearchItem plantSearchItem) {
		setGoingForward(
				new AbsUserInterfaceState.OnSwitchState() {
					@Override
					public void switchState() throws SwitchingException {
						// The switch only constructs a UIS_Plant for the clicked item; this state
						// keeps no reference to it.
						new UIS_Plant(mController,"going to group..",plantSearchItem);
					}
				}
		);
	}
	@Override
	public boolean dispatchBackButtonClick() {
		goBackUIState();
		// Returning true marks the back press as handled, so it is not passed on further.
		return true;
	}

	@Override
	protected void goBackUIState() {
		super.goBackUIState();
		// This stores an empty search text, so a later restore in ViewListPlants.loadContent takes
		// the cached group path instead of the search path.
		mContentView.clearTextSearch();
	}
	@Override
	public void reloadContent() {
	    mContentView.loadContent();
	}


	@Override
	public String getName() {
		return this.getClass().getSimpleName();
	}

	@Override
	protected void release() {
		super.release();
		// The null guard covers a release before initUI has assigned the view.
		if (mContentView != null) mContentView.release();
	}
}
