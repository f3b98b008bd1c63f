/*
 * Callbacks that ActivityModuleManager sends to each module, passing itself so a module can reach
 * the Activity through getContext or queue work through handle. For the boolean methods, the first
 * module in priority order that returns true stops the dispatch, and later modules are not called.
 * For the void methods, every module is called. Whether WDYActivityFragment then calls its
 * superclass depends on the method.
 */
package de.brilaro.android.core.app;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import de.brilaro.core.app.IModule;
import de.brilaro.core.app.ModuleLifecycle;

/**
 * This interface declares the most important methods of the {@link android.app.Activity}, like onCreate(),
 * onStart(), ....
 */
public interface IActivityModule extends IModule< ActivityModuleManager > {
	
	/**
	 * The manager sets the state to CREATED first, then calls this on every module, and only after
	 * that calls startModuleCreation.
	 */
	public void onActivityCreate(ActivityModuleManager am);

	
	public void onActivityStart(ActivityModuleManager am);

	
	/**
	 * The state is already RESUMED here, and runnables deferred through POST_SECURE run only after
	 * every module has returned.
	 */
	public void onActivityResume(ActivityModuleManager am);

	
	public void onActivityPostResume(ActivityModuleManager am);

	
	public void onActivityPostCreate(ActivityModuleManager am, Bundle savedInstanceState);

	
	public void onActivityPause(ActivityModuleManager am);

	
	public void onActivityConfigurationChanged(ActivityModuleManager am, Configuration newConfig);

	
	public void onActivityStop(ActivityModuleManager am);

	
	/**
	 * Once every module returns, the manager clears its deferred runnables and sets its Activity
	 * to null, so getContext returns null from then on.
	 */
	public void onActivityDestroy(ActivityModuleManager am);

	
	public void onActivityRestart(ActivityModuleManager am);

	
	public void onCrash(ActivityModuleManager am, Thread thread, Throwable throwable);

	
	public void onActivityTitleChanged(ActivityModuleManager am, CharSequence title, int color);

	
	/**
	 * Returning true makes WDYActivityFragment skip super.dispatchKeyEvent.
	 */
	public boolean onActivityDispatchKeyEvent(ActivityModuleManager am, KeyEvent event);

	
	public boolean onActivityKeyUp(ActivityModuleManager am, int keyCode, KeyEvent event);

	
	public boolean onActivityKeyDown(ActivityModuleManager am, int keyCode, KeyEvent event);

	
	public boolean onActivityResult(ActivityModuleManager am, int requestCode, int resultCode, Intent data);

	
	public boolean onActivityCreatePanelMenu(ActivityModuleManager am, int featureId, Menu menu);

	
	public boolean onActivityPreparePanel(ActivityModuleManager am, int featureId, View view, Menu menu);

	
	public boolean onActivityMenuItemSelected(ActivityModuleManager am, int featureId, MenuItem item);

	
	public boolean onActivityMenuOpened(ActivityModuleManager am, int featureId, Menu menu);


	public void onActivitySaveInstanceState(ActivityModuleManager am, Bundle outState);


	public void onActivityRestoreInstanceState(ActivityModuleManager am, Bundle savedInstanceState);


	public void onActivityPanelClosed(ActivityModuleManager am, int featureId, Menu menu);


	public void onActivityCloseOptionsMenu(ActivityModuleManager am);


	public void onActivityOpenOptionsMenu(ActivityModuleManager am);


	/**
	 * WDYActivityFragment returns this result as is, without calling the superclass.
	 */
	public boolean onActivityOptionsItemSelected(ActivityModuleManager am, MenuItem item);


	public boolean onActivityPrepareOptionsMenu(ActivityModuleManager am, Menu menu);


	/**
	 * WDYActivityFragment ignores this result and returns the superclass value.
	 */
	public boolean onActivityCreateOptionsMenu(ActivityModuleManager am, Menu menu);

	@Override
	ModuleLifecycle onModuleCreate(ActivityModuleManager activityModuleManager);

	@Override
	void onModuleReady(ActivityModuleManager activityModuleManager);
}
