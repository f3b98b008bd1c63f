package de.brilaro.android.core.marketing;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives the store's com.android.vending.INSTALL_REFERRER broadcast and stores its campaign. An app registers it in
 * its manifest for that action.
 */
public class ReferrerReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		CampaignTracker.processIntent(context.getApplicationContext(), intent, CampaignTracker.CT_SRC.BROADCAST, null);
	}
}
