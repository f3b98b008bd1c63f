/*
 * Forwards application-level events to each IApplicationModule in the order prioritize returns,
 * recording the latest event in mApplicationState. Every event method except onCrash sets the
 * state to CREATED, notifies the modules and then calls startModuleCreation again. For example,
 * WDYActivityFragment calls registerActivity on its WDYApplication from onResume, and if that
 * reaches onActivityRegistered here, module creation runs once more. Delayed work goes to the
 * shared default handler from HandlerFactory.
 */
package de.brilaro.android.core.app;

import android.app.Application;
import android.content.res.Configuration;

import de.brilaro.core.app.AbsModuleManager;
import de.brilaro.core.concurrent.HandlerFactory;

import java.util.List;

public class ApplicationModuleManager extends AbsModuleManager<IApplicationModule> {
	
	
	/**
	 * Stays null until an event method first runs, because the constructor does not set it.
	 */
	private ModuleState mApplicationState;
	private Application mContext;
	
	public ApplicationModuleManager(Application context, List<IApplicationModule> modules) {
		super(modules);
		mContext = context;
	}
	
	/**
	 * Returns the Application context
	 */
	public Application getContext() {
		return mContext;
	}

	/**
	 * The state is set before the modules are notified, so getApplicationState already reads
	 * CREATED inside onApplicationCreate.
	 */
	public void onCreate() {
		mApplicationState = ModuleState.CREATED;
		for (ModuleHolder holder : prioritize(mLookup.values())) {
			((IApplicationModule)holder.module).onApplicationCreate(this);
		}
		startModuleCreation();
	}

	public void onCrash(Thread thread, Throwable throwable) {
		mApplicationState = ModuleState.CRASHED;
		for (ModuleHolder holder : prioritize(mLookup.values())) {
			((IApplicationModule)holder.module).onApplicationCrash(this, thread, throwable);
		}
	}

	/**
	 * Low memory sets the state back to CREATED as well.
	 */
	public void onLowMemory() {
		mApplicationState = ModuleState.CREATED;
		for (ModuleHolder holder : prioritize(mLookup.values())) {
			((IApplicationModule)holder.module).onApplicationLowMemory(this);
		}
		startModuleCreation();
	}

	public void onActivityRegistered(IActivity activity) {
		mApplicationState = ModuleState.CREATED;
		for (ModuleHolder holder : prioritize(mLookup.values())) {
			((IApplicationModule)holder.module).onActivityRegistered(this, activity);
		}
		startModuleCreation();
	}

	public void onActivityUnregistered(IActivity activity) {
		mApplicationState = ModuleState.CREATED;
		for (ModuleHolder holder : prioritize(mLookup.values())) {
			((IApplicationModule)holder.module).onActivityUnregistered(this, activity);
		}
		startModuleCreation();
	}

	public void onConfigurationChanged(Configuration configuration) {
		mApplicationState = ModuleState.CREATED;
		for (ModuleHolder holder : prioritize(mLookup.values())) {
			((IApplicationModule)holder.module).onApplicationConfigurationChanged(this, configuration);
		}
		startModuleCreation();
	}

	public ModuleState getApplicationState() {
		return mApplicationState;
	}
	
	/**
	 * Goes to the HandlerFactory default handler rather than the inherited mHandler, which is why
	 * removeCallbacks below must use that same handler to cancel a runnable posted here.
	 */
	@Override
	public boolean postDelayed(Runnable r, long delayMillis) {
		return HandlerFactory.getInstance().getDefaultHandler().postDelayed(r, delayMillis);
	}
	
	@Override
	public void removeCallbacks(Runnable r) {
		HandlerFactory.getInstance().getDefaultHandler().removeCallbacks(r);
	}
}
