/*
 * Immutable holder: all three values are fixed in the constructor and only read afterwards.
 */
package de.brilaro.supportiety.client;

/**
 * The application a ticket is filed for: its id, version code and ticket prefix.
 */
public class AppInfo {
	private final String appId;
	private final int versionCode;
	private final String prefix;

	public AppInfo(String appId, int versionCode, String prefix) {
		this.appId = appId;
		this.versionCode = versionCode;
		this.prefix = prefix;
	}

	public String getAppId() {
		return appId;
	}

	public int getVersionCode() {
		return versionCode;
	}

	public String getPrefix() {
		return prefix;
	}
}
