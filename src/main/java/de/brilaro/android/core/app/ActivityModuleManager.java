package de.brilaro.android.core.app;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import de.brilaro.core.app.AbsModuleManager;

import java.lang.ref.WeakReference;
import java.util.List;

/**
 * A ActivityModuleManager implements the event dispatching of android activites so that modules are informed about 
 * the state. Internally, this manager is using a handler to deliver the callbacks to the main thread.
 */
public class ActivityModuleManager extends AbsModuleManager< IActivityModule > {
	
	/**
	 * Optional parameter for deferred callbacks. If an activity is paused, the deferred messages cannot be delivered. 
	 * A delivery point could be (onResume) but in Android this could be too late, because in the meantime the
	 * Activity might get finished. You always should prefer POST_SECURE.
	 */
	public enum MessageOption{
		/**
		 * Optional parameter for deferred callbacks. Runs the message immediate and not through the handler queue.
		 */
		IMMEDIATE,
		/**
		 * Optional parameter for deferred callbacks. Delivers the message asynchronous unconditionally, but the 
		 * runnable is not properly executed if the activitiy is finishing.
		 */
		POST,
		/**
		 * Optional parameter for deferred callbacks. Delivers the message asynchronous in a secure manner, means the
		 * runnable is only executed while the activity is resumed; otherwise it is deferred until the next time the
		 * resumed state is received.
		 */
		POST_SECURE;
	}
	

	/**
	 * Wrapper queued for delayed posts. The MessageOption is applied when the delay ends, not when
	 * posting, so POST_SECURE checks the activity state at fire time.
	 */
	public static class DelayedRunnable implements Runnable{

		private WeakReference< ActivityModuleManager > mParent;
		private Runnable mOther;
		private MessageOption mOption;

		/**
		 * Holds a strong reference on other, while parent is held only weakly.
		 * @param parent
		 * @param other
		 * @param option
		 */
		public DelayedRunnable(ActivityModuleManager parent, Runnable other,
				MessageOption option) {
			// Held weakly so that a pending delay does not keep the manager, and through it the
			// activity, alive until the message fires.
			this.mParent = new WeakReference<ActivityModuleManager>(parent);
			this.mOther = other;
			this.mOption = option;
		}

		@Override
		public void run() {
			ActivityModuleManager parent = mParent.get();
			// If the manager has been collected, the wrapped runnable is silently dropped.
			if(parent != null)
				parent.handle(mOther,mOption);
		}

		/**
		 * Returns the runnable this wrapper was created for, so callers can match a queued wrapper
		 * to it.
		 */
		public Runnable getOther(){
			return mOther;
		}
	
	}

	/**
	 * Each lifecycle method sets this before notifying modules, so modules already see the new
	 * state. onPostCreate and onPostResume leave it unchanged.
	 */
	private ModuleState mActivityState;
	private Activity mContext;
	private DeferredCallHandler mDeferredCallHandler;

	public ActivityModuleManager(Activity context, List< IActivityModule > modules) {
		super(modules);
		this.mContext = context;
		mDeferredCallHandler = new DeferredCallHandler();
		// Stays UNKOWN until onCreate. Any POST_SECURE message before the first onResume goes to
		// the deferred list.
		mActivityState = ModuleState.UNKOWN;
	}
	
	/**
	 * Returns the Activity context
	 */
	public Activity getContext() {
		return mContext;
	}
	
	
	@Override
	public boolean post(final Runnable r) {
		// Always returns true, even when the runnable is only deferred until the next onResume.
		handle(r, MessageOption.POST_SECURE);
		return true;
	}
	
	@Override
	public void removeCallbacks(Runnable r) {
		// Matches only the exact object queued on the handler. For delayed posts that object is
		// the DelayedRunnable returned by postDelayedSecure. Runnables in the deferred list are
		// not affected.
		mHandler.removeCallbacks(r);
	}
	
	/**
	 * Executes a message on the this ModuleManagers Handler and provides the MessageOption behaviour.
	 * @see MessageOption
	 * @param runnable
	 * @param option
	 */
	public void handle(final Runnable runnable, final MessageOption option){
		// A null runnable is ignored for every option.
		if(runnable != null){
			switch(option){
				case IMMEDIATE:
					// Runs synchronously on the calling thread, whatever the activity state.
					runnable.run();
					break;
				case POST:
					// No state check, so the runnable also runs while the activity is paused or
					// finishing.
					mHandler.post(runnable);
					break;
				case POST_SECURE:
					// The state is checked again when the handler runs the message, because the
					// activity may pause in between. In that case the runnable waits in the
					// deferred list for the next onResume.
					if(mActivityState == ModuleState.RESUMED){
						mHandler.post(new Runnable() {
							@Override
							public void run() {
								if(mActivityState == ModuleState.RESUMED){
									runnable.run();
								} else {
									mDeferredCallHandler.add(runnable);
								}
							}
						});
					} else {
						mDeferredCallHandler.add(runnable);
					}
					break;
			}		
		}
	}

	@Override
	public boolean postDelayed(Runnable r, long delayMillis) {
		// Always returns true. The option is POST_SECURE, so a runnable that fires while the
		// activity is paused is deferred.
		postDelayed(r, MessageOption.POST_SECURE, delayMillis);
		return true;
	}
	
	
	/**
	 * Compound method for postDelayed with a given {@link MessageOption}.
	 * @param runnable
	 * @param option
	 * @param delayMillis
	 */
	public void postDelayed(Runnable runnable, final MessageOption option, long delayMillis){	
		// Example: post with POST_SECURE and 500 ms while resumed, then the activity pauses at 300
		// ms. The runnable is deferred until the next onResume.
		mHandler.postDelayed(new DelayedRunnable(this, runnable, option), delayMillis);
	}

	/**
	 * Compound method for postDelayed with the secure {@link MessageOption}. 
	 * @param runnable
	 * @param delayMillis
	 * @return DelayedRunnable
	 */
	public DelayedRunnable postDelayedSecure(Runnable runnable, long delayMillis){
		// Returned so the caller can pass this exact object to removeCallbacks.
		DelayedRunnable dr = new DelayedRunnable(this, runnable, MessageOption.POST_SECURE);
		mHandler.postDelayed(dr, delayMillis);
		return dr;
	}
	

	public void onCreate() {
		mActivityState = ModuleState.CREATED;
		// Modules get onActivityCreate before startModuleCreation is called.
		for (ModuleHolder holder : prioritize(mLookup.values())) {
			((IActivityModule)holder.module).onActivityCreate(this);
		}
		startModuleCreation();
	}

	public void onStart() {
		mActivityState = ModuleState.STARTED;
		for (ModuleHolder holder : prioritize(mLookup.values())) {
			((IActivityModule)holder.module).onActivityStart(this);
		}
	}

	public void onResume() {
		mActivityState = ModuleState.RESUMED;
		for (ModuleHolder holder : prioritize(mLookup.values())) {
			((IActivityModule)holder.module).onActivityResume(this);
		}
		// Deferred runnables run only after every module has received onActivityResume. On the
		// main thread they run inline.
		mDeferredCallHandler.execute();
	}
	
	public void onPostResume() {
		for (ModuleHolder holder : prioritize(mLookup.values())) {
			((IActivityModule)holder.module).onActivityPostResume(this);
		}
	}
	
	public void onPostCreate(Bundle savedInstanceState){
		for (ModuleHolder holder : prioritize(mLookup.values())) {
			((IActivityModule)holder.module).onActivityPostCreate(this, savedInstanceState);
		}
	}

	public void onPause() {
		mActivityState = ModuleState.PAUSED;
		for (ModuleHolder holder : prioritize(mLookup.values())) {
			((IActivityModule)holder.module).onActivityPause(this);
		}
	}
	
	public void onConfigurationChanged(Configuration newConfig) {
		for (ModuleHolder holder : prioritize(mLookup.values())) {
			((IActivityModule)holder.module).onActivityConfigurationChanged(this, newConfig);
		}
	}

	public void onStop() {
		mActivityState = ModuleState.STOPPED;
		for (ModuleHolder holder : prioritize(mLookup.values())) {
			((IActivityModule)holder.module).onActivityStop(this);
		}
	}

	public void onDestroy() {
		mActivityState = ModuleState.DESTROYED;
		for (ModuleHolder holder : prioritize(mLookup.values())) {
			((IActivityModule)holder.module).onActivityDestroy(this);
		}
		// Called after the modules' onActivityDestroy. Later POST_SECURE runnables are logged and
		// dropped, and getContext returns null from here on.
		mDeferredCallHandler.destroy();
		mContext = null;
	}

	public void onRestart() {
		mActivityState = ModuleState.RESTARTED;
		for (ModuleHolder holder : prioritize(mLookup.values())) {
			((IActivityModule)holder.module).onActivityRestart(this);
		}
	}

	public void onCrash(Thread thread, Throwable throwable) {
		mActivityState = ModuleState.CRASHED;
		for (ModuleHolder holder : prioritize(mLookup.values())) {
			((IActivityModule)holder.module).onCrash(this, thread, throwable);
		}
	}

	public void onTitleChanged(CharSequence title, int color) {
		for (ModuleHolder holder : prioritize(mLookup.values())) {
			((IActivityModule)holder.module).onActivityTitleChanged(this, title, color);
		}
	}

	public boolean dispatchKeyEvent(KeyEvent event) {
		// The first module in priority order that returns true consumes the event, and later
		// modules are not called. Returns false if no module handles it.
		for (ModuleHolder holder : prioritize(mLookup.values())) {
			if(((IActivityModule)holder.module).onActivityDispatchKeyEvent(this, event)){
				return true;
			}
		}
		return false;
	}

	public boolean onKeyUp(int keyCode, KeyEvent event) {
		for (ModuleHolder holder : prioritize(mLookup.values())) {
			if(((IActivityModule)holder.module).onActivityKeyUp(this, keyCode, event)){
				return true;
			}
		}
		return false;
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		for (ModuleHolder holder : prioritize(mLookup.values())) {
			if(((IActivityModule)holder.module).onActivityKeyDown(this, keyCode, event)){
				return true;
			}
		}
		return false;
	}

	public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
		for (ModuleHolder holder : prioritize(mLookup.values())) {
			if(((IActivityModule)holder.module).onActivityResult(this, requestCode, resultCode, data)){
				return true;
			}
		}
		return false;
	}

	public boolean onCreatePanelMenu(int featureId, Menu menu) {
		for (ModuleHolder holder : prioritize(mLookup.values())) {
			if(((IActivityModule)holder.module).onActivityCreatePanelMenu(this, featureId, menu)){
				return true;
			}
		}
		return false;
	}

	public boolean onPreparePanel(int featureId, View view, Menu menu) {
		for (ModuleHolder holder : prioritize(mLookup.values())) {
			if(((IActivityModule)holder.module).onActivityPreparePanel(this, featureId, view, menu)){
				return true;
			}
		}
		return false;
	}

	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		for (ModuleHolder holder : prioritize(mLookup.values())) {
			if(((IActivityModule)holder.module).onActivityMenuItemSelected(this, featureId, item)){
				return true;
			}
		}
		return false;
	}

	public boolean onMenuOpened(int featureId, Menu menu) {
		for (ModuleHolder holder : prioritize(mLookup.values())) {
			if(((IActivityModule)holder.module).onActivityMenuOpened(this, featureId, menu)){
				return true;
			}
		}
		return false;
	}

	public ModuleState getActivityState() {
		return mActivityState;
	}

	public void onSaveInstanceState(Bundle outState) {
		for (ModuleHolder holder : prioritize(mLookup.values())) {
			((IActivityModule)holder.module).onActivitySaveInstanceState(this, outState);
		}
	}

	public void onRestoreInstanceState(Bundle savedInstanceState) {
		for (ModuleHolder holder : prioritize(mLookup.values())) {
			((IActivityModule)holder.module).onActivityRestoreInstanceState(this, savedInstanceState);
		}
	}

	public void onPanelClosed(int featureId, Menu menu) {
		for (ModuleHolder holder : prioritize(mLookup.values())) {
			((IActivityModule)holder.module).onActivityPanelClosed(this, featureId, menu);
		}
	}

	public void closeOptionsMenu() {
		for (ModuleHolder holder : prioritize(mLookup.values())) {
			((IActivityModule)holder.module).onActivityCloseOptionsMenu(this);
		}
	}

	public void openOptionsMenu() {
		for (ModuleHolder holder : prioritize(mLookup.values())) {
			((IActivityModule)holder.module).onActivityOpenOptionsMenu(this);
		}
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		for (ModuleHolder holder : prioritize(mLookup.values())) {
			if(((IActivityModule)holder.module).onActivityOptionsItemSelected(this, item)){
				return true;
			}
		}
		return false;
	}

	public boolean onPrepareOptionsMenu(Menu menu) {
		for (ModuleHolder holder : prioritize(mLookup.values())) {
			if(((IActivityModule)holder.module).onActivityPrepareOptionsMenu(this, menu)){
				return true;
			}
		}
		return false;
	}

	public boolean onCreateOptionsMenu(Menu menu) {
		for (ModuleHolder holder : prioritize(mLookup.values())) {
			if(((IActivityModule)holder.module).onActivityCreateOptionsMenu(this, menu)){
				return true;
			}
		}
		return false;
	}

}
