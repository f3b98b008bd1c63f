package de.brilaro.plantiety.service;

import android.content.Context;

import de.brilaro.plantiety.R;
import de.fenlerel.webservice.config.ICustomerConfig;

/**
 * The web-service account the app ships with, read from its settings (res/values/webservice.xml).
 */
public class CustomerConfig implements ICustomerConfig {

	private final Context mContext;

	public CustomerConfig(Context context) {
		mContext = context;
	}

	@Override
	public String getUserName() {
		return mContext.getString(R.string.webservice_user_name);
	}

	@Override
	public String getPassword() {
		return mContext.getString(R.string.webservice_password);
	}

	@Override
	public String getVendorKey() {
		return mContext.getString(R.string.webservice_vendor_key);
	}

	@Override
	public int getDesign() {
		// the app has one design
		return 0;
	}
}
