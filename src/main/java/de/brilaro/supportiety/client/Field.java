/*
 * Each constant carries its key as a field, so renaming a constant does not change what is sent.
 */
package de.brilaro.supportiety.client;

/**
 * Ticket attribute keys; toString gives the key sent to the server.
 */
public enum Field {
	/**
	 * TYPE takes its key from Type.getName, so the two keys cannot drift apart.
	 */
	CATEGORY("category"), TYPE(Type.getName()), EVENT_ID("event_id"), ERROR_ID("error_id"), MESSAGE("message");

	private final String key;

	private Field(String key) {
		this.key = key;
	}

	@Override
	public String toString() {
		return key;
	}
}
