/*
 * Test application whose module lists extend those of WDYApplication and WDYActivityFragment.
 * Tests fill the static sModules list before building ModulesActivity, because createModules
 * copies its entries when the activity is created; later changes to the list do not reach an
 * activity that already exists.
 */
package de.brilaro.android.core.modules;

import android.os.Bundle;

import de.brilaro.android.core.app.IActivityModule;
import de.brilaro.android.core.app.IApplicationModule;
import de.brilaro.android.core.app.WDYActivityFragment;
import de.brilaro.android.core.app.WDYApplication;
import de.brilaro.android.core.modules.application.ModAppMap;
import de.brilaro.android.core.modules.application.ModAppUIProperties;
import de.brilaro.android.core.modules.application.ModAppUtils;
import de.brilaro.android.core.ui.UIProperties;

import java.util.ArrayList;
import java.util.List;

/**
 * Application and activity of the module tests: the application registers the utility modules, the
 * activity the default modules plus those a test puts into {@link #sModules} before building it.
 */
public class CoreModulesApp extends WDYApplication
{
	/**
	 * Static and shared by all tests, so each test must clear it before adding its own modules.
	 */
	public static final List<IActivityModule>	sModules	= new ArrayList<IActivityModule>();

	@Override
	protected List<IApplicationModule> createModules()
	{
		List<IApplicationModule> mods = super.createModules();
		mods.add(new ModAppUIProperties(new UIProperties.Builder(this)));
		mods.add(new ModAppUtils());
		mods.add(new ModAppMap());
		return mods;
	}

	public static class ModulesActivity extends WDYActivityFragment<CoreModulesApp>
	{
		@Override
		protected void onCreate(Bundle savedInstanceState)
		{
			// the app's theme, as the manifest gives its activities
			setTheme(de.brilaro.plantiety.R.style.AppTheme);
			super.onCreate(savedInstanceState);
		}

		@Override
		protected List<IActivityModule> createModules()
		{
			// The superclass's default modules come first, and the test's modules follow in the
			// order they were added.
			List<IActivityModule> mods = super.createModules();
			mods.addAll(sModules);
			return mods;
		}
	}
}
