/*
 * Supplies a base activity module whose callbacks do nothing, whose boolean callbacks return
 * false, and which reports its initialisation as complete synchronously. It keeps the module
 * manager from onActivityCreate until onActivityDestroy, and getModuleManager, getContext and the
 * posting methods go through that reference. Outside that window they throw, or, for posting after
 * destroy, return false. Subclasses override single callbacks and must call super in
 * onActivityCreate and onActivityDestroy to keep this state correct.
 */
package de.brilaro.android.core.modules.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import de.brilaro.android.core.app.ActivityModuleManager;
import de.brilaro.android.core.app.IActivityModule;
import de.brilaro.android.core.app.IApplication;
import de.brilaro.core.app.ModuleDependency;
import de.brilaro.core.app.ModuleLifecycle;
import de.brilaro.core.concurrent.IHandler;

import java.util.ArrayList;
import java.util.List;

public class AbsModule implements IActivityModule, IHandler {
    /**
     * Stays null only when the constructor got a null array; addModuleDependency then creates it
     * on first use.
     */
    private List<ModuleDependency> mModuleDependencies;
    private String mId;
    private ActivityModuleManager mActivityModuleManager;
    /**
     * Set in onActivityDestroy and never cleared, not even by reset, so a destroyed module stays
     * unusable through getModuleManager.
     */
    private boolean mDestroyed;

    /**
     * Below moduleDependencies are added to the dependencies of this module
     * 
     * @param id
     * @param moduleDependencies
     */
    public AbsModule(String id, ModuleDependency... moduleDependencies) {
        // A call with no dependencies passes an empty array and yields an empty list; only an
        // explicit null array skips this.
        if (moduleDependencies != null) {
            mModuleDependencies = new ArrayList<ModuleDependency>(moduleDependencies.length);
            for (ModuleDependency d : moduleDependencies) {
                mModuleDependencies.add(d);
            }
        }
        mId = id;
    }

    @Override
    public void onActivityCreate(ActivityModuleManager modulManager) {
        // The only place the manager is stored; an override that skips super leaves
        // getModuleManager throwing its "context is null" message.
        mActivityModuleManager = modulManager;
    }

    protected final void addModuleDependency(ModuleDependency md) {
        if (mModuleDependencies == null) {
            mModuleDependencies = new ArrayList<ModuleDependency>();
        }
        mModuleDependencies.add(md);
    }

    @Override
    public void onActivityPostCreate(ActivityModuleManager moduleManager, Bundle savedInstanceState) {
        // do nothing
    }

    @Override
    public void onActivityTitleChanged(ActivityModuleManager moduleManager, CharSequence title, int color) {
        // do nothing

    }

    @Override
    public boolean onActivityDispatchKeyEvent(ActivityModuleManager moduleManager, KeyEvent event) {
        // Returns false to mark the event as not handled here, as do the other boolean callbacks
        // below.
        return false;
    }

    @Override
    public void onActivitySaveInstanceState(ActivityModuleManager moduleManager, Bundle outState) {
        // do nothing
    }

    @Override
    public void onActivityRestoreInstanceState(ActivityModuleManager moduleManager, Bundle savedInstanceState) {
        // do nothing
    }

    @Override
    public void onActivityStart(ActivityModuleManager modulManager) {
    }

    @Override
    public void onActivityRestart(ActivityModuleManager modulManager) {
        // do nothing
    }

    @Override
    public void onActivityResume(ActivityModuleManager modulManager) {
    }

    @Override
    public void onActivityPostResume(ActivityModuleManager modulManager) {
        // do nothing
    }

    @Override
    public void onActivityConfigurationChanged(ActivityModuleManager moduleManager, Configuration newConfig) {
        // do nothing
    }

    @Override
    public void onActivityPause(ActivityModuleManager modulManager) {
    }

    @Override
    public void onActivityStop(ActivityModuleManager modulManager) {
    }

    @Override
    public void onActivityDestroy(ActivityModuleManager modulManager) {
        // The flag and the reference are cleared together, and the flag is checked first, so later
        // accessor calls report the destroyed activity rather than a missing initialisation.
        mDestroyed = true;
        mActivityModuleManager = null;
    }

    @Override
    public void onCrash(ActivityModuleManager modulManager, Thread thread, Throwable throwable) {
    }


    @Override
    public ModuleLifecycle onModuleCreate(ActivityModuleManager moduleManager) {
        // Reports completion at once, matching the SYNCHRONOUS value returned.
        moduleManager.setInitComplete(this);
        return ModuleLifecycle.SYNCHRONOUS;
    }

    @Override
    public void onModuleReady(ActivityModuleManager moduleManager) {
    }

    @Override
    public String getId() {
        return mId;
    }

    @Override
    public List<ModuleDependency> getDependencies() {
        // Returns the internal list itself, not a copy, so callers can change this module's
        // dependencies; it is null if the module was constructed with a null array.
        return mModuleDependencies;
    }

    public IApplication getIApplication() {
        Activity ac = getContext();
        // Throws a descriptive exception when the application does not implement IApplication,
        // rather than failing on the cast below.
        if (!(ac.getApplication() instanceof IApplication)) {
            throw new RuntimeException("parent application is not an IApplication.");
        }
        return (IApplication) ac.getApplication();
    }

    public ActivityModuleManager getModuleManager() {
        // Destroyed is checked before null, so after onActivityDestroy the message names the
        // destroyed activity.
        if (mDestroyed) {
            throw new RuntimeException("the activity is already destroyed");
        }
        if (mActivityModuleManager == null) {
            throw new RuntimeException(
                    "context is null, check if module has been already initialized and that you called super in each method");
        }
        return mActivityModuleManager;
    }

    public Activity getContext() {
        if (mDestroyed) {
            throw new RuntimeException("the activity is already destroyed");
        }
        if (mActivityModuleManager == null) {
            throw new RuntimeException(
                    "context is null, check if module has been already initialized and that you called super in each method");
        }
        // Repeats the same two checks before delegating, so getContext and getModuleManager fail
        // the same way.
        return getModuleManager().getContext();
    }

    @Override
    public boolean onActivityKeyUp(ActivityModuleManager moduleManager, int keyCode, KeyEvent event) {
        return false;
    }

    @Override
    public int getPriority() {
        // Every module built on this base has priority 0 unless a subclass overrides this.
        return 0;
    }

    @Override
    public boolean onActivityKeyDown(ActivityModuleManager moduleManager, int keyCode, KeyEvent event) {
        return false;
    }

    @Override
    public boolean onActivityResult(ActivityModuleManager moduleManager, int requestCode, int resultCode, Intent data) {
        return false;
    }

    @Override
    public boolean onActivityCreatePanelMenu(ActivityModuleManager moduleManager, int featureId, Menu menu) {
        return false;
    }

    @Override
    public boolean onActivityMenuItemSelected(ActivityModuleManager moduleManager, int featureId, MenuItem item) {
        return false;
    }

    @Override
    public boolean onActivityMenuOpened(ActivityModuleManager moduleManager, int featureId, Menu menu) {
        return false;
    }

    @Override
    public boolean onActivityPreparePanel(ActivityModuleManager moduleManager, int featureId, View v, Menu menu) {
        return false;
    }

    @Override
    public void onActivityPanelClosed(ActivityModuleManager moduleManager, int featureId, Menu menu) {
    }

    @Override
    public void onActivityCloseOptionsMenu(ActivityModuleManager moduleManager) {
    }

    @Override
    public void onActivityOpenOptionsMenu(ActivityModuleManager moduleManager) {
    }

    @Override
    public boolean onActivityOptionsItemSelected(ActivityModuleManager moduleManager, MenuItem item) {
        return false;
    }

    @Override
    public boolean onActivityPrepareOptionsMenu(ActivityModuleManager moduleManager, Menu menu) {
        return false;
    }

    @Override
    public boolean onActivityCreateOptionsMenu(ActivityModuleManager moduleManager, Menu menu) {
        return false;
    }

    @Override
    public boolean post(final Runnable r) {
        // After destroy, posting returns false instead of throwing; before onActivityCreate,
        // getModuleManager still throws.
        if (mDestroyed) {
            return false;
        }
        return getModuleManager().post(r);
    }

    @Override
    public boolean postDelayed(final Runnable r, long delayMillis) {
        if (mDestroyed) {
            return false;
        }
        return getModuleManager().postDelayed(r, delayMillis);
    }

    @Override
    public void removeCallbacks(Runnable r) {
        // Has no destroyed check, so a call after onActivityDestroy throws from getModuleManager.
        getModuleManager().removeCallbacks(r);
    }

    /**
     * Holds no state to reset; AbsModUIController overrides this and calls super first.
     */
    @Override
    public void reset(ActivityModuleManager moduleManager) {
        // do nothing
    }

}
