/*
 * Fans out activity lifecycle events to a list of registered IActivityEventCallback listeners, so
 * code outside the module system can follow an activity. Each lifecycle override first calls the
 * superclass and then calls every listener on a copy of the list, in registration order. Listeners
 * may therefore register or unregister themselves while an event is being dispatched. Registration
 * can optionally replay past lifecycle states, so a late listener still receives the calls it
 * missed. Static helpers find the ActivityModuleManager behind a Context and look up this module
 * there, returning false instead of throwing when either is missing. The list is cleared after the
 * destroy event is dispatched, so all listeners are dropped once the activity ends.
 */
package de.brilaro.android.core.modules.activity;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import de.brilaro.android.core.app.ActivityModuleManager;
import de.brilaro.android.core.app.IActivity;
import de.brilaro.android.core.app.WDYApplication;
import de.brilaro.core.app.AbsModuleManager;
import de.brilaro.core.app.ModuleDependency;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.LoggerFactory;

/**
 * The EventDispatcher also keeps track of the registered listeners. Be careful, that everything is unregistered when the corresponding activity is destroyed to prevent (indirect) memory leaks.
 */
public class ModActEventDispatcher extends AbsModule {
    /**
     * Module id used by the no-argument constructor. It is the fully qualified class name.
     */
    public static final String MOD_ID = ModActEventDispatcher.class.getName();

    /**
     * The list holds every registered listener in registration order, which is also the dispatch
     * order. register() guarantees it holds no duplicates.
     */
    private List<IActivityEventCallback> mCallbacks = new ArrayList<>();

    public ModActEventDispatcher() {
        super(MOD_ID);
    }

    public ModActEventDispatcher(@NonNull String moduleID, @NonNull ModuleDependency... moduleDependencies) {
        super(moduleID, moduleDependencies);
    }

    /**
     * Removes the callback first, so registering the same callback twice leaves one entry, now at
     * the end of the list. With emitLifeCycles the replay runs on the caller's thread while
     * holding this object's lock.
     */
    public synchronized void register(@NonNull IActivityEventCallback cb, boolean emitLifeCycles) {
        unregister(cb);
        mCallbacks.add(cb);

        if (emitLifeCycles) {
            AbsModuleManager.ModuleState activityLeafState = getModuleManager().getActivityState();

            //replay all lifecycle states up to the current one
            for (int i = 0; i <= activityLeafState.ordinal(); i++) {
                AbsModuleManager.ModuleState state = AbsModuleManager.ModuleState.values()[i];
                switch (state) {
                    case CREATED:
                        cb.onActivityCreate(getModuleManager());
                        break;
                    case RESTARTED:
                        cb.onActivityRestart(getModuleManager());
                        break;
                    case STARTED:
                        cb.onActivityStart(getModuleManager());
                        break;
                    case PAUSED:
                        cb.onActivityPause(getModuleManager());
                        break;
                    case RESUMED:
                        cb.onActivityResume(getModuleManager());
                        break;
                    case STOPPED:
                        cb.onActivityStop(getModuleManager());
                        break;
                    case DESTROYED:
                        cb.onActivityDestroy(getModuleManager());
                        break;
                    // Constants without a matching callback method are skipped during the replay.
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Removes the first entry equal to cb, and does nothing if it is not registered. The no-op
     * case is what lets register() call this unconditionally.
     */
    public synchronized void unregister(@NonNull IActivityEventCallback cb) {
        mCallbacks.remove(cb);
    }

    /**
     * Looks up the activity module manager of the given context, or of the active activity of a WDYApplication.
     * Will return null, if none can be found.
     */
    @Nullable
    public static ActivityModuleManager getModuleManager(@NonNull Context ctx) {
        // An IActivity context yields its own manager directly. Any other context goes through the
        // application context to the active activity of a WDYApplication. Every failure is logged
        // and returns null. That includes an exception from getModuleManager and a null active
        // activity, whose NullPointerException the catch also handles.
        if (ctx instanceof IActivity) {
            IActivity ac = (IActivity) ctx;
            try {
                return ac.getModuleManager();
            } catch (Exception e) {
                LoggerFactory.getLogger(ModActEventDispatcher.class).error("failed to get activity modulemanager: {}", e.toString());
            }
        } else {
            Context act = ctx.getApplicationContext();
            if (act instanceof WDYApplication) {
                WDYApplication app = (WDYApplication) act;
                try {
                    return app.getActiveActivity().getModuleManager();
                } catch (Exception e) {
                    LoggerFactory.getLogger(ModActEventDispatcher.class).error("failed to get active modulemanager: {}", e.toString());
                }
            } else {
                LoggerFactory.getLogger(ModActEventDispatcher.class).warn("no wdy activity nor wdy application has been found");
            }
        }
        return null;
    }

    /**
     * Returns false in two cases: no manager is found, or the module lookup fails. A module that
     * is missing or of another type throws inside the try, through a null dereference or a
     * ClassCastException, and is logged. true means the callback was added and any replay has
     * already run.
     */
    public static boolean register(@NonNull Context ctx, @NonNull IActivityEventCallback cb, boolean emitLifeCycles) {
        ActivityModuleManager acm = getModuleManager(ctx);
        if (acm == null) {
            return false;
        }
        try {
            ModActEventDispatcher dispatcher = (ModActEventDispatcher) acm.getModule(ModActEventDispatcher.class);
            dispatcher.register(cb, emitLifeCycles);
        } catch (Exception e) {
            LoggerFactory.getLogger(ModActEventDispatcher.class).warn("no ModActEventDispatcher available: {}", e.toString());
            return false;
        }
        return true;
    }

    /**
     * Mirrors the static register(): false when no manager or dispatcher can be reached. true also
     * covers a callback that was never registered, because unregister ignores unknown callbacks.
     */
    public static boolean unregister(@NonNull Context ctx, @NonNull IActivityEventCallback cb) {
        ActivityModuleManager acm = getModuleManager(ctx);
        if (acm == null) {
            return false;
        }
        try {
            ModActEventDispatcher dispatcher = (ModActEventDispatcher) acm.getModule(ModActEventDispatcher.class);
            dispatcher.unregister(cb);
        } catch (Exception e) {
            LoggerFactory.getLogger(ModActEventDispatcher.class).warn("no ModActEventDispatcher available: {}", e.toString());
            return false;
        }
        return true;
    }


    @Override
    public int getPriority() {
        // Fixed priority value that this module reports to the module manager.
        return 1000;
    }

    @Override
    public void onActivityCreate(ActivityModuleManager moduleManager) {
        // The superclass runs before any listener, and every override below keeps this order.
        super.onActivityCreate(moduleManager);

        // Iterates over a copy, so a listener that unregisters itself or adds another during
        // dispatch causes no ConcurrentModificationException. A listener added during this loop
        // first receives the next event.
        for (IActivityEventCallback cb : getClonedList()) {
            cb.onActivityCreate(moduleManager);
        }
    }


    @Override
    public void onActivityDestroy(ActivityModuleManager moduleManager) {
        super.onActivityDestroy(moduleManager);
        for (IActivityEventCallback cb : getClonedList()) {
            cb.onActivityDestroy(moduleManager);
        }
        //we are at the end
        mCallbacks.clear();
    }

    /**
     * Shallow copy of the list. The callbacks themselves are shared, only the list is new.
     */
    private List<IActivityEventCallback> getClonedList() {
        return new ArrayList<IActivityEventCallback>(mCallbacks);
    }

    @Override
    public void onActivityPostCreate(ActivityModuleManager moduleManager, Bundle savedInstanceState) {
        super.onActivityPostCreate(moduleManager, savedInstanceState);
        for (IActivityEventCallback cb : getClonedList()) {
            cb.onActivityPostCreate(moduleManager, savedInstanceState);
        }
    }

    @Override
    public void onActivityStart(ActivityModuleManager moduleManager) {
        super.onActivityStart(moduleManager);
        for (IActivityEventCallback cb : getClonedList()) {
            cb.onActivityStart(moduleManager);
        }
    }

    @Override
    public void onActivityRestart(ActivityModuleManager moduleManager) {
        super.onActivityRestart(moduleManager);
        for (IActivityEventCallback cb : getClonedList()) {
            cb.onActivityRestart(moduleManager);
        }
    }

    @Override
    public void onActivityStop(ActivityModuleManager moduleManager) {
        super.onActivityStop(moduleManager);
        for (IActivityEventCallback cb : getClonedList()) {
            cb.onActivityStop(moduleManager);
        }
    }

    @Override
    public void onActivityResume(ActivityModuleManager moduleManager) {
        super.onActivityResume(moduleManager);
        for (IActivityEventCallback cb : getClonedList()) {
            cb.onActivityResume(moduleManager);
        }
    }



    @Override
    public void onActivityPause(ActivityModuleManager moduleManager) {
        super.onActivityPause(moduleManager);

        for (IActivityEventCallback cb : getClonedList()) {
            cb.onActivityPause(moduleManager);
        }

    }


    @Override
    public void onActivityConfigurationChanged(ActivityModuleManager moduleManager, Configuration newConfig) {
        super.onActivityConfigurationChanged(moduleManager, newConfig);
        for (IActivityEventCallback cb : getClonedList()) {
            cb.onActivityConfigurationChanged(moduleManager, newConfig);
        }
    }

    /**
     * No-op adapter for IActivityEventCallback. Every void method does nothing and every boolean
     * method returns false, so a subclass overrides only the events it needs.
     */
    public static class ActivityEventCallback implements IActivityEventCallback {

        @Override
        public void onCrash(ActivityModuleManager manager, Thread thread, Throwable ex) {

        }

        @Override
        public void onActivityCreate(ActivityModuleManager moduleManager) {

        }

        @Override
        public void onActivityPostCreate(ActivityModuleManager moduleManager, Bundle savedInstanceState) {

        }

        @Override
        public void onActivityTitleChanged(ActivityModuleManager moduleManager, CharSequence title, int color) {

        }

        @Override
        public boolean onActivityDispatchKeyEvent(ActivityModuleManager moduleManager, KeyEvent event) {
            // The boolean callbacks all default to false in this adapter.
            return false;
        }

        @Override
        public void onActivitySaveInstanceState(ActivityModuleManager moduleManager, Bundle outState) {

        }

        @Override
        public void onActivityRestoreInstanceState(ActivityModuleManager moduleManager, Bundle savedInstanceState) {

        }

        @Override
        public void onActivityStart(ActivityModuleManager moduleManager) {

        }

        @Override
        public void onActivityRestart(ActivityModuleManager moduleManager) {

        }

        @Override
        public void onActivityResume(ActivityModuleManager moduleManager) {

        }

        @Override
        public void onActivityPostResume(ActivityModuleManager moduleManager) {

        }

        @Override
        public void onActivityConfigurationChanged(ActivityModuleManager moduleManager, Configuration newConfig) {

        }

        @Override
        public void onActivityPause(ActivityModuleManager moduleManager) {

        }

        @Override
        public void onActivityStop(ActivityModuleManager moduleManager) {

        }

        @Override
        public void onActivityDestroy(ActivityModuleManager moduleManager) {

        }



        @Override
        public boolean onActivityKeyUp(@NonNull ActivityModuleManager moduleManager, int keyCode, @NonNull KeyEvent event) {
            return false;
        }

        @Override
        public boolean onActivityKeyDown(@NonNull ActivityModuleManager moduleManager, int keyCode, @NonNull KeyEvent event) {
            return false;
        }

        @Override
        public boolean onActivityResult(@NonNull ActivityModuleManager moduleManager, int requestCode, int resultCode, Intent data) {
            return false;
        }

        @Override
        public boolean onActivityCreatePanelMenu(@NonNull ActivityModuleManager moduleManager, int featureId, @NonNull Menu menu) {
            return false;
        }

        @Override
        public boolean onActivityPreparePanel(@NonNull ActivityModuleManager moduleManager, int featureId, View view, @NonNull Menu menu) {
            return false;
        }

        @Override
        public boolean onActivityMenuItemSelected(@NonNull ActivityModuleManager moduleManager, int featureId, @NonNull MenuItem item) {
            return false;
        }

        @Override
        public boolean onActivityMenuOpened(@NonNull ActivityModuleManager moduleManager, int featureId, @NonNull Menu menu) {
            return false;
        }

        @Override
        public void onActivityPanelClosed(@NonNull ActivityModuleManager moduleManager, int featureId, @NonNull Menu menu) {

        }

        @Override
        public void onActivityCloseOptionsMenu(@NonNull ActivityModuleManager moduleManager) {

        }

        @Override
        public void onActivityOpenOptionsMenu(@NonNull ActivityModuleManager moduleManager) {

        }

        @Override
        public boolean onActivityOptionsItemSelected(@NonNull ActivityModuleManager moduleManager, @NonNull MenuItem item) {
            return false;
        }

        @Override
        public boolean onActivityPrepareOptionsMenu(@NonNull ActivityModuleManager moduleManager, @NonNull Menu menu) {
            return false;
        }

        @Override
        public boolean onActivityCreateOptionsMenu(@NonNull ActivityModuleManager moduleManager, @NonNull Menu menu) {
            return false;
        }
    }




    /**
     * Events which are required in a standard activity.
     */
    public interface IActivityEventCallback {


        /**
         * The overrides of this dispatcher never call onCrash, or the title, key, menu, result and
         * instance-state callbacks. Only lifecycle and configuration events are forwarded by them.
         */
        void onCrash(@NonNull ActivityModuleManager manager, @NonNull Thread thread, @NonNull Throwable ex);

        /**
         * Called on the real create event, and again during a replay when CREATED lies at or
         * before the current state.
         */
        void onActivityCreate(@NonNull ActivityModuleManager moduleManager);

        /**
         * Forwarded only on the live post-create event. The register replay never produces it
         * because its switch has no case for it.
         */
        void onActivityPostCreate(ActivityModuleManager activityModuleManager, Bundle savedInstanceState);

        void onActivityTitleChanged(@NonNull ActivityModuleManager moduleManager, CharSequence title, int color);

        boolean onActivityDispatchKeyEvent(@NonNull ActivityModuleManager moduleManager, KeyEvent event);

        void onActivitySaveInstanceState(@NonNull ActivityModuleManager moduleManager, Bundle outState);

        void onActivityRestoreInstanceState(@NonNull ActivityModuleManager moduleManager, Bundle savedInstanceState);


        void onActivityStart(@NonNull ActivityModuleManager moduleManager);

        void onActivityRestart(@NonNull ActivityModuleManager moduleManager);

        void onActivityResume(@NonNull ActivityModuleManager moduleManager);

        /**
         * The dispatcher's overrides do not forward onActivityPostResume.
         */
        void onActivityPostResume(@NonNull ActivityModuleManager moduleManager);

        void onActivityConfigurationChanged(@NonNull ActivityModuleManager moduleManager, Configuration newConfig);

        void onActivityPause(@NonNull ActivityModuleManager moduleManager);

        void onActivityStop(@NonNull ActivityModuleManager moduleManager);

        /**
         * After this call the dispatcher drops all listeners, so a callback does not need to
         * unregister itself here.
         */
        void onActivityDestroy(@NonNull ActivityModuleManager moduleManager);


        boolean onActivityKeyUp(@NonNull ActivityModuleManager moduleManager, int keyCode, @NonNull KeyEvent event);

        boolean onActivityKeyDown(@NonNull ActivityModuleManager moduleManager, int keyCode, @NonNull KeyEvent event);
        boolean onActivityResult(@NonNull ActivityModuleManager moduleManager, int requestCode, int resultCode, Intent data);

        boolean onActivityCreatePanelMenu(@NonNull ActivityModuleManager moduleManager, int featureId, @NonNull Menu menu);

        boolean onActivityPreparePanel(@NonNull ActivityModuleManager moduleManager, int featureId, View view, @NonNull Menu menu);

        boolean onActivityMenuItemSelected(@NonNull ActivityModuleManager moduleManager, int featureId, @NonNull MenuItem item);

        boolean onActivityMenuOpened(@NonNull ActivityModuleManager moduleManager, int featureId, @NonNull Menu menu);

        void onActivityPanelClosed(@NonNull ActivityModuleManager moduleManager, int featureId, @NonNull Menu menu);

        void onActivityCloseOptionsMenu(@NonNull ActivityModuleManager moduleManager);

        void onActivityOpenOptionsMenu(@NonNull ActivityModuleManager moduleManager);

        boolean onActivityOptionsItemSelected(@NonNull ActivityModuleManager moduleManager, @NonNull MenuItem item);

        boolean onActivityPrepareOptionsMenu(@NonNull ActivityModuleManager moduleManager, @NonNull Menu menu);

        boolean onActivityCreateOptionsMenu(@NonNull ActivityModuleManager moduleManager, @NonNull Menu menu);
    }

}
