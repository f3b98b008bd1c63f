package de.brilaro.android.core.modules.activity;

import de.brilaro.android.core.app.IActivityModule;
import de.brilaro.android.core.ui.lifecycle.UIController;

/**
 * This {@link de.brilaro.android.core.app.IActivityModule} provides the {@link de.brilaro.android.core.ui.lifecycle.UIController} as
 * feature.
 * 
 * @param <Controller>
 */
public interface IModUIController<Controller extends UIController<?>> extends IActivityModule {

    /**
     * Id under which this module is registered: the fully qualified interface name.
     */
    public static final String MOD_ID_UICONTROLLER=IModUIController.class.getName();

    /**
     * May return null, if not yet initialized. 
     * @return the Activity specific IUIController instance or null, if not yet initialized.
     */
    Controller getUIController();

}
