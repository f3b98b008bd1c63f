/*
 * Sets up the about screen as a UI state. The constructor gives the action bar an up action,
 * titled with the about string, that calls goBackUIState, then applies the bar. It then shows a
 * LicensesMenu whose header is a ViewAbout. The hardware back button takes the same goBackUIState
 * path and returns true. reloadContent has nothing to refresh because the content is built once
 * from resources.
 */
package de.brilaro.plantiety.ui.states.about;

import android.view.MenuItem;
import android.view.View;

import de.brilaro.android.core.ui.lifecycle.StandardActionbarConfigurator;
import de.brilaro.android.core.ui.lifecycle.SwitchingException;
import de.brilaro.plantiety.R;
import de.brilaro.plantiety.ui.UIController;
import de.brilaro.plantiety.ui.states.AbsUIS;
import de.brilaro.plantiety.ui.states.about.licenses.LicensesMenu;

public class UIS_About extends AbsUIS
{
    public UIS_About(UIController controller, String actionName, View... viewsToExclude) throws SwitchingException
    {
        super(controller, actionName, viewsToExclude);

        UIController.ActionbarConfigurator ac = getActionbarConfigurator();
        ac.setHierarchyUpAction(R.string.about, new StandardActionbarConfigurator.OnMenuItemClicked()
        {
            @Override
            public void onMenuItemClicked(MenuItem menuItem)
            {
                goBackUIState();
            }
        });
        // The up action is registered before apply, so the applied bar carries it.
        ac.apply();

        initUI();
    }

    @Override
    public void reloadContent()
    {
        //nothing to do here
    }

    private void initUI()
    {
        // ViewAbout is the list's header, so the licences follow the contact data and both scroll.
        LicensesMenu licenses = new LicensesMenu(mController);
        licenses.addHeaderView(new ViewAbout(mController));
        setContentView(licenses);
    }

    @Override
    public String getName()
    {
        return UIS_About.class.getSimpleName();
    }

    @Override
    public boolean dispatchBackButtonClick()
    {
        goBackUIState();
        return true;
    }
}
