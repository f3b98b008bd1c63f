/*
 * Shows a plant's pictures as a full-screen gallery state. The constructor sets the action bar's
 * up action, titled with the plant's botanic name, and then builds the ViewGallery from the
 * pictures and the selected position. The up action and the back button both call goBackUIState,
 * which registers a backward switch that creates a UIS_Plant for the same plant. release frees the
 * gallery view after the base class has released.
 */
package de.brilaro.plantiety.ui.states.gallery;

import android.view.MenuItem;
import android.view.View;

import de.fenlerel.webservice.model.Pictures;
import de.fenlerel.webservice.model.PlantSearchItem;
import de.brilaro.android.core.ui.lifecycle.AbsUserInterfaceState;
import de.brilaro.android.core.ui.lifecycle.StandardActionbarConfigurator;
import de.brilaro.android.core.ui.lifecycle.SwitchingException;
import de.brilaro.plantiety.ui.UIController;
import de.brilaro.plantiety.ui.states.AbsUIS;
import de.brilaro.plantiety.ui.states.plant.UIS_Plant;

public class UIS_Gallery extends AbsUIS {
    private PlantSearchItem mPlant;
    private ViewGallery mContentView;

    public UIS_Gallery(UIController controller, String actionName, PlantSearchItem plant,
                       Pictures pictures, int posSelectedImage, View... viewsToExclude) throws SwitchingException {
        super(controller, actionName, viewsToExclude);
        // plant must not be null, since its botanic name is read right below.
        mPlant = plant;

        UIController.ActionbarConfigurator ac = getActionbarConfigurator();
        ac.setHierarchyUpAction(mPlant.getNameBotanic(), new StandardActionbarConfigurator.OnMenuItemClicked() {
            @Override
            public void onMenuItemClicked(MenuItem menuItem) {
                goBackUIState();
            }
        });
        ac.apply();
        initUI(pictures, posSelectedImage);
    }

    private void initUI(
            Pictures pictures, int posSelectedImage) {
        mContentView = new ViewGallery(mController, pictures, posSelectedImage);
        setContentView(mContentView);

    }

    @Override
    public boolean dispatchBackButtonClick() {
        // Returns true once the backward switch has been registered.
        goBackUIState();
        return true;
    }

    @Override
    protected void goBackUIState() {
        setGoingBackward(new AbsUserInterfaceState.OnSwitchState() {
            @Override
            public void switchState() throws SwitchingException {
                // The action name is built from the class, for example "back to:class
                // de.brilaro.plantiety.ui.states.plant.UIS_Plant".
                new UIS_Plant(mController, "back to:" + UIS_Plant.class, mPlant);
            }
        });
    }

    @Override
    public void reloadContent() {

    }

    @Override
    public String getName() {
        return "UIS_Gallery";
    }

    @Override
    protected void release() {
        super.release();
        if (mContentView != null) {
            mContentView.release();
        }
    }
}
