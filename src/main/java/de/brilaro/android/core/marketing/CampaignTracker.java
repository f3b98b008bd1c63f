/*
 * Records marketing campaign referrers delivered either by the Play install-referrer broadcast or
 * by the data URI of a launching intent. processIntent extracts the referrer, optionally
 * transforms it through a ProcessReferrer, then stores source and campaign, resets the handled
 * flag to false and pushes the value into a shared ObjectProperty. That property is cached in the
 * application's ModAppMap module and lazily loaded from Storage, so getCampaign reads memory while
 * the source and handled flag read Storage directly. Consumers are expected to read the campaign,
 * then call setValueIsHandeled.
 */
package de.brilaro.android.core.marketing;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import de.brilaro.android.core.app.IApplication;
import de.brilaro.android.core.io.Storage;
import de.brilaro.android.core.modules.application.ModAppMap;
import de.brilaro.core.beans.property.ObjectProperty;

import java.net.URLDecoder;

import org.slf4j.LoggerFactory;

public class CampaignTracker {

	public enum CT_SRC {
		BROADCAST, ACTIVITY_START
	}

	private static final String CT_SRC = "ct_src";
	private static final String CT_CAMPAIGN = "ct_campaign";
	private static final String CT_VALUE_HANDELED = "ct_value_handeled";

	/**
	 * Wenn sich eine Kampagne anbietet, dann diese zusammen mit der Quelle speichern.
	 * 
	 * @param context
	 * @param intent
	 * @param src
	 * @param processRef
	 */
	public static void processIntent(Context context, Intent intent, CT_SRC src, ProcessReferrer processRef) {
		LoggerFactory.getLogger(CampaignTracker.class).debug("ReferrerReceiver.onReceive(Context, Intent)", intent);
		try {
			if (intent != null) {
				// Broadcast path: the referrer comes from the "referrer" extra and is stored even
				// when no processor is supplied.
				if ("com.android.vending.INSTALL_REFERRER".equals(intent.getAction())) {
					// hier ist es ein broadcast-intent
					String rawReferrer = intent.getStringExtra("referrer");
					if (rawReferrer != null) {
						// Decoding happens before the processor sees the value, so process(String)
						// receives the URL-decoded text, e.g. "%3D" becomes "=".
						String referrer = URLDecoder.decode(rawReferrer, "UTF-8");
						LoggerFactory.getLogger(CampaignTracker.class).debug("ReferrerReceiver.onReceive(Context, Intent)\nRaw referrer: " + rawReferrer + "\nReferrer: " + referrer);

						String referrerProcessed = referrer;
						try {
							if (processRef != null) {
								referrerProcessed = processRef.process(referrer);
							}
							// A null from the processor falls back to the decoded raw referrer, so
							// this path stores something whenever the extra is present.
							if (referrerProcessed == null) {
								// liefert die Verarbeitung null, wird der unverarbeitete referrer gespeichert
								Storage.setStringValue(context, src.name(), CT_SRC);
								Storage.setStringValue(context, referrer, CT_CAMPAIGN);
								Storage.setBooleanValue(context, false, CT_VALUE_HANDELED);
								// Setting the cached property lets current holders of it see the
								// new campaign without reloading from Storage.
								getPropCampaign(context).setValue(referrer);
							} else {
				
								Storage.setStringValue(context, src.name(), CT_SRC);
								Storage.setStringValue(context, referrerProcessed, CT_CAMPAIGN);
								Storage.setBooleanValue(context, false, CT_VALUE_HANDELED);
								getPropCampaign(context).setValue(referrerProcessed);
							}

						} catch (Exception e) {
							// A failing processor or Storage write is only printed; the handled
							// flag and campaign remain as before if the failure happened before
							// the writes.
							e.printStackTrace();
						}

					}
				} else {
					// Intent path: only the data URI is considered, and unlike the broadcast path
					// nothing is stored unless a processor exists and returns non-null.
					Uri uri = intent.getData();
					if (uri != null) {
						String referrer = null;
						try {
							if (processRef != null) {
								referrer = processRef.process(uri);
							}
							if (referrer != null) {
								
								Storage.setStringValue(context, src.name(), CT_SRC);
								Storage.setStringValue(context, referrer, CT_CAMPAIGN);
								Storage.setBooleanValue(context, false, CT_VALUE_HANDELED);
								getPropCampaign(context).setValue(referrer);
							}

						} catch (Exception e) {
							e.printStackTrace();
						}

					}
				}
			}
		} catch (Exception e) {
			// Catches failures outside the inner blocks, such as an unsupported encoding or a
			// missing IApplication, so processIntent never throws.
			LoggerFactory.getLogger(CampaignTracker.class).warn("failed", e);
		}
	}

	public static ObjectProperty<String> getPropCampaign(Context context){
		Context app = context.getApplicationContext();
		// Precondition: the application context must implement IApplication and provide a
		// ModAppMap module, otherwise this cast or lookup fails.
		ModAppMap amm = ((IApplication)app).getModuleManager().getModule(ModAppMap.class);
		ObjectProperty<String> propCampaign;
		// The property is created once per map and seeded from Storage; later calls return the
		// same instance until clear removes it.
		if(!amm.containsKey(CT_CAMPAIGN)){
			propCampaign = new ObjectProperty<String>(Storage.getStringValue(app, CT_CAMPAIGN, null));
			amm.put(CT_CAMPAIGN, propCampaign);
		}else{
			propCampaign=(ObjectProperty<String>) amm.get(CT_CAMPAIGN);
		}
		return propCampaign;
		
	}
	
	public static String getCampaign(Context context) {
		return getPropCampaign(context).getValue();
	}

	public static String getCampaignTrackerSource(Context context) {
		return Storage.getStringValue(context, CT_SRC, null);
	}

	public static boolean isValueHandled(Context context) {
		// With nothing stored the default true means "nothing pending", so a fresh install reports
		// no unhandled campaign.
		return Storage.getBooleanValue(context, CT_VALUE_HANDELED, true);
	}

	public static void setValueIsHandeled(Context context) {
		Storage.setBooleanValue(context, true, CT_VALUE_HANDELED);
	}
	
	/**
	 * Drops the cached property so the next getPropCampaign reloads from storage; the handled flag
	 * is kept.
	 */
	public static void clear(Context context){
		Storage.remove(context, CT_SRC);
		Storage.remove(context, CT_CAMPAIGN);
		ModAppMap amm = ((IApplication)context.getApplicationContext()).getModuleManager().getModule(ModAppMap.class);
		if(amm.containsKey(CT_CAMPAIGN)){
			amm.remove(CT_CAMPAIGN);
		}
	}
	 
	/**
	 * The String overload serves the broadcast path and the Uri overload the intent-data path;
	 * returning null means "use raw" in the former and "store nothing" in the latter.
	 */
	public static interface ProcessReferrer {

		public String process(String referrer) throws Exception;

		public String process(Uri referrer) throws Exception;

	}
}
