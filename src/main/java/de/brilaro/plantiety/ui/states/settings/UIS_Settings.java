/*
 * Provides the settings screen as a UI state. The constructor sets up the action bar with a titled
 * up action that returns to the previous state, then places a ViewSettings inside a ScrollView as
 * the content. When the view reports a language change, the action bar is applied again so its
 * title uses the new language; the back button also returns to the previous state.
 */
package de.brilaro.plantiety.ui.states.settings;

import android.view.MenuItem;
import android.view.View;
import android.widget.ScrollView;

import de.brilaro.android.core.ui.lifecycle.StandardActionbarConfigurator;
import de.brilaro.android.core.ui.lifecycle.SwitchingException;
import de.brilaro.plantiety.R;
import de.brilaro.plantiety.ui.UIController;
import de.brilaro.plantiety.ui.states.AbsUIS;

public class UIS_Settings extends AbsUIS {

    private ViewSettings mContentView;

    public UIS_Settings(final UIController controller, String actionName, View... viewsToExclude) throws SwitchingException {
        super(controller, actionName, viewsToExclude);
        applyActionBar();
        initUI();
    }

    private void applyActionBar() {
        UIController.ActionbarConfigurator ac = getActionbarConfigurator();
        ac.setHierarchyUpAction(R.string.settings, new StandardActionbarConfigurator.OnMenuItemClicked() {
            @Override
            public void onMenuItemClicked(MenuItem menuItem) {
                goBackUIState();
            }
        });
        ac.apply();
    }

    @Override
    public void reloadContent() {
        mContentView.loadContent();
    }

    private void initUI() {
        mContentView = new ViewSettings(mController);
        mContentView.setListener(new ViewSettings.IViewSettings() {
            @Override
            public void onChangeLanguage() {
                // Rebuilding the action bar re-reads R.string.settings, so the title appears in
                // the newly chosen language.
                applyActionBar(); // reload to apply new language in the title
            }
        });
        // The ScrollView lets the settings content scroll when it is taller than the screen.
        ScrollView scrollView = new ScrollView(mContext);
        scrollView.addView(mContentView);
        setContentView(scrollView);
    }

    @Override
    public String getName() {
        return UIS_Settings.class.getSimpleName();
    }

    @Override
    public boolean dispatchBackButtonClick() {
        goBackUIState();
        // Returning true reports the back press as handled after switching back.
        return true;
    }

}
