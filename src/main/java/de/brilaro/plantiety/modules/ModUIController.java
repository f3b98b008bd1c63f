/*
 * Activity module that owns the app's UIController and hands it to the activity. The controller is
 * built together with a DefaultFutureManager, and the two are linked both ways. The first UI state
 * is a UIS_Start. Every time the activity pauses, all sessions are flushed to the device.
 */
package de.brilaro.plantiety.modules;

import android.util.Log;

import de.brilaro.android.core.app.ActivityModuleManager;
import de.brilaro.android.core.modules.activity.AbsModUIController;
import de.brilaro.android.core.ui.lifecycle.SwitchingException;
import de.brilaro.core.app.ModuleDependency;
import de.brilaro.core.app.ModuleLifecycle;
import de.brilaro.jkvc.SessionManager;
import de.brilaro.plantiety.ActivityPlantiety;
import de.brilaro.plantiety.ui.UIController;
import de.brilaro.plantiety.ui.states.start.UIS_Start;
import de.brilaro.plantiety.ui.views.DefaultFutureManager;

public class ModUIController extends AbsModUIController<UIController> {


    public UIController mController;

    public ModUIController(String id, ModuleDependency... dependency) {
        super(id, dependency);
    }

    @Override
    protected UIController createUIController() {
        DefaultFutureManager futureManager = new DefaultFutureManager();
        // The cast requires the module's context to be an ActivityPlantiety.
        UIController uiController = new UIController((ActivityPlantiety) getContext(), futureManager);
        // The manager must exist before the controller, because the controller's constructor takes
        // it, so the back-reference is set afterwards.
        futureManager.setUIController(uiController);
        return uiController;

    }


    @Override
    public ModuleLifecycle onModuleCreate(ActivityModuleManager moduleManager) {
        // The controller is created before the base class's onModuleCreate runs, and a null result
        // stops creation with a RuntimeException.
        mController = createUIController();
        if (mController == null) {
            throw new RuntimeException("controller is null");
        }
        return super.onModuleCreate(moduleManager);
    }

    @Override
    public void onActivityResume(ActivityModuleManager moduleManager) {
        super.onActivityResume(moduleManager);
    }

    @Override
    public UIController getUIController() {
        // This returns null until onModuleCreate has run.
        return mController;
    }

    @Override
    protected void createFirstUIS(UIController uiController) throws SwitchingException {
        // The new state object is not kept here; it is constructed with the controller and the
        // startup message.
        new UIS_Start(uiController, "starting app...");
    }

    @Override
    public void onActivityDestroy(ActivityModuleManager modulManager) {
        super.onActivityDestroy(modulManager);
        Log.d(ModUIController.MOD_ID_UICONTROLLER, "## called onActivityDestroy.. ");
    }

    @Override
    public void onActivityPause(ActivityModuleManager moduleManager) {
        super.onActivityPause(moduleManager);
        Log.d(ModUIController.MOD_ID_UICONTROLLER, "## called onActivityPause. Save sessions on device. ");
        // Flushing on every pause saves session data before the activity might be stopped or
        // destroyed.
        SessionManager.flushAll();
    }
}
