/*
 * Builds a ticket file entry from a JSONObject with parse and exposes it through getters. name,
 * path and folder can be changed afterwards; size and lastMod are set only by parse.
 */
package de.brilaro.supportiety.client.model;

import de.brilaro.core.json.JSONObject;

/**
 * One attachment of a ticket as the server lists it: {name, path, size, lastMod, folder}.
 */
public class TicketFile {
	private String name;
	private String path;
	private boolean folder;
	private long size;
	private long lastMod;

	public static TicketFile parse(JSONObject obj) {
		TicketFile tf = new TicketFile();
		tf.name = obj.getString("name");
		// A missing path falls back to the name.
		tf.path = obj.optString("path", tf.name);
		// Going through toString accepts both a JSON boolean and the string "true". Any other
		// value, or a missing key, gives false.
		tf.folder = obj.has("folder") && Boolean.parseBoolean(obj.get("folder").toString());
		// Missing size and lastMod both become 0.
		tf.size = obj.has("size") ? obj.getLong("size") : 0;
		tf.lastMod = obj.has("lastMod") ? obj.getLong("lastMod") : 0;
		return tf;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public boolean isFolder() {
		return folder;
	}

	public void setFolder(boolean folder) {
		this.folder = folder;
	}

	public long getSize() {
		return size;
	}

	public long getLastMod() {
		return lastMod;
	}
}
