/*
 * Events ApplicationModuleManager sends to every application module; since all return void, no
 * module can stop dispatch.
 */
package de.brilaro.android.core.app;

import android.content.res.Configuration;

import de.brilaro.core.app.IModule;
import de.brilaro.core.app.ModuleLifecycle;

public interface IApplicationModule extends IModule< ApplicationModuleManager > {

	public void onApplicationCrash(ApplicationModuleManager applicationModuleManager, Thread thread,
								   Throwable throwable);

	public void onApplicationLowMemory(ApplicationModuleManager amm);

	public void onApplicationCreate(ApplicationModuleManager amm);

	/**
	 * After all modules get this, the manager resets state to CREATED and reruns
	 * startModuleCreation.
	 */
	public void onActivityRegistered(ApplicationModuleManager amm, IActivity activity);

	public void onActivityUnregistered(ApplicationModuleManager amm, IActivity activity);

	public void onApplicationConfigurationChanged(ApplicationModuleManager amm, Configuration configuration);

	@Override
	ModuleLifecycle onModuleCreate(ApplicationModuleManager applicationModuleManager);

	/**
	 * Takes an ActivityModuleManager, unlike the other methods here.
	 */
	void onModuleReady(ActivityModuleManager activityModuleManager);
}
