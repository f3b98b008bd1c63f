/*
 * Mutable bean for a ticket: its id, creation time, the app id and version code it was filed for,
 * a varKey, and a map of further parameters. All fields start at Java defaults, so id and
 * createdAt are 0 and the strings and map are null until set.
 */
package de.brilaro.supportiety.client.model;

import java.util.Map;

public class Ticket {
	private long id;
	private long createdAt;
	private String varKey;
	private int versionCode;
	private String appId;
	/**
	 * setParams keeps the map it is given, so later changes to that map show through getParams.
	 */
	private Map<String, String> params;

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public long getCreatedAt() {
		return createdAt;
	}

	public void setCreatedAt(long createdAt) {
		this.createdAt = createdAt;
	}

	public String getVarKey() {
		return varKey;
	}

	public void setVarKey(String varKey) {
		this.varKey = varKey;
	}

	public int getVersionCode() {
		return versionCode;
	}

	public void setVersionCode(int versionCode) {
		this.versionCode = versionCode;
	}

	public String getAppId() {
		return appId;
	}

	public void setAppId(String appId) {
		this.appId = appId;
	}

	public Map<String, String> getParams() {
		return params;
	}

	public void setParams(Map<String, String> params) {
		this.params = params;
	}
}
