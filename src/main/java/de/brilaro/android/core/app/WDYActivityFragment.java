package de.brilaro.android.core.app;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;

import de.brilaro.android.core.modules.activity.ModActEventDispatcher;

import java.util.ArrayList;
import java.util.List;

/**
 * Activity built on the support library that dispatches its lifecycle to an {@link ActivityModuleManager}
 * and registers itself at the WDYApplication while resumed.
 */
public class WDYActivityFragment<App extends WDYApplication> extends ActionBarActivity implements IActivity {

	/**
	 * Created in onCreate and null before that.
	 */
	private ActivityModuleManager mModulManager;
	private App mWDYApplication;

	@SuppressWarnings("unchecked")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Unchecked cast: the application must be an instance of App.
		mWDYApplication = (App) getApplication();
		mModulManager = new ActivityModuleManager(this, createModules());
		// Runs after super.onCreate, so modules see a fully created activity.
		mModulManager.onCreate();
	}

	@SuppressWarnings("unchecked")
	public App getWDYApplication() {
		return (App) getApplication();
	}

	/**
	 * Returns the ActivityModuleManager of this WDYActivityFragment.
	 */
	@Override
	public ActivityModuleManager getModuleManager() {
		return mModulManager;
	}

	/**
	 * The base class provides simple-minded default implementation. <br />
	 * May be overridden in subclasses.
	 *
	 * @return the modules of this WDYActivityFragment.
	 */
	protected List<IActivityModule> createModules() {
		// The default list holds only ModActEventDispatcher. An override replaces it completely.
		ArrayList<IActivityModule> modules = new ArrayList<IActivityModule>(0);
		modules.add(new ModActEventDispatcher());
		return modules;
	}

	/**
	 * Triggers onCrash of all added activity-related modules
	 */
	@Override
	public void onCrash(Thread thread, Throwable throwable) {
		mModulManager.onCrash(thread, throwable);
	}

	/**
	 * Triggers onDestroy of all added activity-related modules
	 */
	@Override
	protected void onDestroy() {
		// Modules are notified before super.onDestroy, while the activity is still intact.
		mModulManager.onDestroy();
		super.onDestroy();
	}

	/**
	 * Registers this {@link android.app.Activity} by calling {@link WDYApplication#registerActivity(IActivity)}, so all modules
	 * attached to the application are able to process a registered activity during onResume().
	 * After that the onResume method of the {@link ActivityModuleManager} will be called.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		// Registration comes first, so application modules see the activity before activity
		// modules resume and deferred runnables run.
		mWDYApplication.registerActivity(this);
		mModulManager.onResume();
	}

	/**
	 * Triggers onPause of all added activity-related modules
	 */
	@Override
	protected void onPause() {
		// Pausing first makes the state PAUSED before unregistering, so POST_SECURE messages are
		// deferred from here on.
		mModulManager.onPause();
		mWDYApplication.unregisterActivity(this);
		super.onPause();
	}

	/**
	 * Triggers onStart of all added activity-related modules
	 */
	@Override
	protected void onStart() {
		mModulManager.onStart();
		super.onStart();
	}

	/**
	 * Triggers onStop of all added activity-related modules
	 */
	@Override
	protected void onStop() {
		mModulManager.onStop();
		super.onStop();
	}

	/**
	 * Triggers onRestart of all added activity-related modules
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		mModulManager.onRestart();
	}

	/**
	 * Triggers onKeyDown of all added activity-related modules
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The superclass is asked only if no module consumed the key.
		return mModulManager.onKeyDown(keyCode, event) ? true : super.onKeyDown(keyCode, event);
	}

	/**
	 * Triggers onActivityResult of all added activity-related modules
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The superclass runs only when no module handled the result.
		if (!mModulManager.onActivityResult(requestCode, resultCode, data)) {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	/**
	 * Triggers onKeyUp of all added activity-related modules
	 */
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		return mModulManager.onKeyUp(keyCode, event) ? true : super.onKeyUp(keyCode, event);
	}

	/**
	 * Triggers onOptionsItemSelected of all added activity-related modules
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The superclass is never called, so this returns false when no module handles the item.
		return mModulManager.onOptionsItemSelected(item);
	}

	/**
	 * Triggers onCreateOptionsMenu of all added activity-related modules
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The module result is ignored, and the superclass decides whether the menu is shown.
		mModulManager.onCreateOptionsMenu(menu);
		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Triggers onConfigurationChanged of all added activity-related modules
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		mModulManager.onConfigurationChanged(newConfig);
		super.onConfigurationChanged(newConfig);
	}

	/**
	 * Triggers onPostCreate of all added activity-related modules
	 */
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		mModulManager.onPostCreate(savedInstanceState);
		super.onPostCreate(savedInstanceState);
	}

	@Override
	protected void onPostResume() {
		super.onPostResume();
		mModulManager.onPostResume();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		mModulManager.onSaveInstanceState(outState);
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		mModulManager.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// As with onKeyDown/onKeyUp, the superclass only gets the event no module consumed.
		return mModulManager.dispatchKeyEvent(event) ? true : super.dispatchKeyEvent(event);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// As with onCreateOptionsMenu, the superclass decides whether the menu is shown.
		mModulManager.onPrepareOptionsMenu(menu);
		return super.onPrepareOptionsMenu(menu);
	}


}
