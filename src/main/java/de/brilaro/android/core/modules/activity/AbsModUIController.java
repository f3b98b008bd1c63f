package de.brilaro.android.core.modules.activity;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;

import de.brilaro.android.core.app.ActivityModuleManager;
import de.brilaro.android.core.ui.lifecycle.SwitchingException;
import de.brilaro.android.core.ui.lifecycle.UIController;
import de.brilaro.core.app.ModuleDependency;
import de.brilaro.core.app.ModuleLifecycle;
import de.brilaro.core.log.Log;

/**
 * This {@link de.brilaro.android.core.app.IActivityModule} handles any Activity lifecylce events and forwards them to
 * the {@link UIController}. Additionally it provides default implementation for
 * {@link IActivityModule#onActivityPause(de.brilaro.android.core.app.ActivityModuleManager)} and
 * {@link IActivityModule#onActivityResume(de.brilaro.android.core.app.ActivityModuleManager)} by calling
 * {@link de.brilaro.android.core.ui.lifecycle.UIController#activityOnResume()} or
 * {@link de.brilaro.android.core.ui.lifecycle.UIController#activityOnPause()} in such cases.
 * 
 * 
 * 
 * @param <Controller>
 */
public abstract class AbsModUIController<Controller extends UIController<?>> extends AbsModule implements
        IModUIController<Controller> {

    /**
     * Null before onModuleReady and after reset, which is why every callback checks it first.
     */
    protected Controller mUIController;

    /**
     * may be overwritten to change backButton and force back button to finish the activity if there is no child ui or
     * pop back. If not set, the default value is true. If set to false, the backbutton must be handled by the
     * applications java code.
     */
    protected boolean mFinishActivityWhenLeaving = true;

    /**
     * True from onModuleReady until the next pause, so the onActivityResume that follows startup
     * does not resume the controller twice.
     */
    protected boolean mResumed;

    /**
     * Below moduleDependencies are simply passed to {@link AbsModule#AbsModule(String, ModuleDependency...)}
     * 
     * @param id
     * @param moduleDependencies
     */
    public AbsModUIController(String id, ModuleDependency... moduleDependencies) {
        super(id, moduleDependencies);
    }

    /**
     * {@inheritDoc} This is implemented in {@link AbsModUIController}
     * 
     * @see AbsModule#onModuleCreate(de.brilaro.android.core.app.ActivityModuleManager)
     */
    @Override
    public ModuleLifecycle onModuleCreate(ActivityModuleManager moduleManager) {
        // Reports init complete at once and runs a synchronous lifecycle.
        moduleManager.setInitComplete(this);
        return ModuleLifecycle.SYNCHRONOUS;
    }

    /**
     * implementation enforces non null check of created UIController by
     * {@link #createUIController()}
     * 
     * @see AbsModule#onModuleReady(de.brilaro.android.core.app.ActivityModuleManager)
     */
    @Override
    public void onModuleReady(ActivityModuleManager moduleManager) {
        Log.d(this.getClass(), "finishStartup");
        // Order matters: get or create the controller, build its first UIs, then attach its
        // content view and resume it.
        // One controller: a subclass that already created it (see getUIController) shares it.
        mUIController = getUIController();
        if (mUIController == null) {
            mUIController = createUIController();
        }
        if (mUIController == null) {
            throw new IllegalStateException(
                    "UIController can't be null! Please check the method createUIController in your Activity!");
        }
        try {
            createFirstUIS(mUIController);
        } catch (SwitchingException e) {
            // A failed first switch is rethrown unchecked, which aborts module startup.
            throw new IllegalStateException(e);
        }
        finishStartup();
        // Resumed here directly; mResumed makes the next onActivityResume skip a second call.
        mUIController.activityOnResume();
        mResumed = true;
    }

    /**
     * Sets the controller's view as the activity content and goes fullscreen.
     */
    private void finishStartup() {
        getModuleManager().getContext().setContentView(mUIController.getContentView());

        getModuleManager().getContext().getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        mUIController.getContentView().requestLayout();
        /*
         * fullscreen flag and layout request are applied again after 5 seconds
         */
        getModuleManager().postDelayed(new Runnable() {
            @Override
            public void run() {
                getModuleManager().getContext().getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                        WindowManager.LayoutParams.FLAG_FULLSCREEN);
                mUIController.getContentView().requestLayout();
            }
        }, ActivityModuleManager.MessageOption.POST_SECURE, 5000);
    }

    /**
     * If overwritten to react on all lifecycle messages, this implementation should be called! Forwards the resume
     * event to {@link UIController#activityOnResume()}
     * 
     * @see de.brilaro.android.core.app.IActivityModule#onActivityResume(de.brilaro.android.core.app.ActivityModuleManager)
     */
    @Override
    public void onActivityResume(ActivityModuleManager moduleManager) {
        // Resume events arriving before onModuleReady are ignored.
        if (mUIController != null) {
            // skipped if the controller is still resumed from onModuleReady
            if (!mResumed) {
                mUIController.activityOnResume();
            }
        }
    }

    /**
     * If overwritten to react on all lifecycle messages, this implementation should be called! Forwards the pause event
     * to {@link UIController#activityOnPause()}
     * 
     * @see de.brilaro.android.core.app.IActivityModule#onActivityPause(de.brilaro.android.core.app.ActivityModuleManager)
     */
    @Override
    public void onActivityPause(ActivityModuleManager moduleManager) {
        if (mUIController != null) {
            mUIController.activityOnPause();
            // Cleared so that the next resume is forwarded to the controller.
            mResumed = false;
        }

    }

    /**
     * If overwritten to react on all lifecycle messages, this implementation should be called! Forwards the crash event
     * to {@link UIController#onCrash(Thread, Throwable)}
     * 
     * @see de.brilaro.android.core.app.IActivityModule#onCrash(de.brilaro.android.core.app.ActivityModuleManager,
     *      java.lang.Thread, java.lang.Throwable)
     */
    @Override
    public void onCrash(ActivityModuleManager moduleManager, Thread thread, Throwable throwable) {
        // The base implementation runs first, then the controller is told.
        super.onCrash(moduleManager, thread, throwable);
        if (mUIController != null) {
            mUIController.onCrash(thread, throwable);
        }
    }

    /**
     * The activity instance may create it's UIController here.
     * 
     * @return
     */
    protected abstract Controller createUIController();

    /**
     * called right after {@link #createUIController()} to create the first UIs of the controller
     * 
     * @param controller
     * @throws SwitchingException
     */
    protected abstract void createFirstUIS(Controller controller) throws SwitchingException;

    @Override
    public Controller getUIController() {
        return mUIController;
    }

    /**
     * @see de.brilaro.android.core.ui.lifecycle.UIController#dispatchKeyDownVolumeUpClick()
     */
    @Override
    public boolean onActivityKeyDown(ActivityModuleManager moduleManager, int keyCode, KeyEvent event) {
        if (mUIController != null) {
            // Only the volume keys are offered to the controller. Anything it does not consume
            // falls through to the base, which returns false.
            if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
                if (mUIController.dispatchKeyDownVolumeUpClick()) {
                    return true;
                }
                return super.onActivityKeyDown(moduleManager, keyCode, event);
            }

            if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
                if (mUIController.dispatchKeyDownVolumeDownClick()) {
                    return true;
                }
                return super.onActivityKeyDown(moduleManager, keyCode, event);
            }
        }
        return super.onActivityKeyDown(moduleManager, keyCode, event);
    }

    /**
     * 
     * @see de.brilaro.android.core.ui.lifecycle.UIController#dispatchBackButtonClick()
     * @see de.brilaro.android.core.ui.lifecycle.UIController#dispatchKeyUpVolumeUpClick()
     * @see de.brilaro.android.core.ui.lifecycle.UIController#dispatchKeyUpVolumeDownClick()
     */
    @Override
    public boolean onActivityKeyUp(ActivityModuleManager moduleManager, int keyCode, KeyEvent event) {
        if (mUIController != null) {
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                if (mUIController.dispatchBackButtonClick()) {
                    return true;
                }

                // The activity finishes when the controller does not consume back, yet the base
                // result (false in AbsModule) is still returned, so the key is not reported as
                // consumed.
                if (mFinishActivityWhenLeaving) {
                    getContext().finish();
                }
                return super.onActivityKeyUp(moduleManager, keyCode, event);
            }

            if (keyCode == KeyEvent.KEYCODE_MENU) {
                if (mUIController.dispatchMenuButtonClick()) {
                    return true;
                }
                return super.onActivityKeyUp(moduleManager, keyCode, event);
            }

            if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
                if (mUIController.dispatchKeyUpVolumeUpClick()) {
                    return true;
                }
                return super.onActivityKeyUp(moduleManager, keyCode, event);
            }

            if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
                if (mUIController.dispatchKeyUpVolumeDownClick()) {
                    return true;
                }
                return super.onActivityKeyUp(moduleManager, keyCode, event);
            }
        }
        return super.onActivityKeyUp(moduleManager, keyCode, event);
    }

    @Override
    public boolean onActivityCreateOptionsMenu(ActivityModuleManager moduleManager, Menu menu) {
        // With a controller present, its answer is returned as is and the base is not consulted.
        return mUIController != null ? mUIController.dispatchCreateOptionsMenu(menu) : super
                .onActivityCreateOptionsMenu(moduleManager, menu);
    }

    @Override
    public boolean onActivityOptionsItemSelected(ActivityModuleManager moduleManager, MenuItem item) {
        return mUIController != null ? mUIController.dispatchOptionsItemSelected(item) : super
                .onActivityOptionsItemSelected(moduleManager, item);
    }

    @Override
    public void onActivityPostCreate(ActivityModuleManager moduleManager, Bundle savedInstanceState) {
        if (mUIController != null) {
            // The controller receives post-create before the base implementation.
            mUIController.dispatchActivityPostCreate(savedInstanceState);
        }
        super.onActivityPostCreate(moduleManager, savedInstanceState);
    }

    @Override
    public void reset(ActivityModuleManager moduleManager) {
        // Destroys and drops the controller. The empty View replaces the old content so the
        // destroyed controller's view is no longer shown.
        super.reset(moduleManager);
        mResumed = false;
        if (mUIController != null) {
            mUIController.destroy();
        }
        mUIController = null;
        getModuleManager().getContext().setContentView(new View(getModuleManager().getContext()));
    }

}
