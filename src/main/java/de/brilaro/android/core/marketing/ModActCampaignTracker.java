/*
 * Activity module that feeds the launching intent of each created activity to CampaignTracker with
 * source ACTIVITY_START, using the application context and the processor given at construction.
 */
package de.brilaro.android.core.marketing;

import android.app.Activity;
import android.content.Intent;

import de.brilaro.android.core.app.ActivityModuleManager;
import de.brilaro.android.core.modules.activity.AbsModule;

public class ModActCampaignTracker extends AbsModule {

	private CampaignTracker.ProcessReferrer mProcessReferer;

	public ModActCampaignTracker(CampaignTracker.ProcessReferrer processRef) {
		super(ModActCampaignTracker.class.getName());
		mProcessReferer=processRef;
	}

	@Override
	public void onActivityCreate(ActivityModuleManager modulManager) {
		super.onActivityCreate(modulManager);
		Activity act = modulManager.getContext();
		Intent i = act.getIntent();
		// Passing the application rather than the activity keeps the getApplicationContext cast to
		// IApplication inside CampaignTracker valid.
		CampaignTracker.processIntent(getContext().getApplication(), i, CampaignTracker.CT_SRC.ACTIVITY_START, mProcessReferer);
		
	}


}
