/*
 * Non-instantiable holder for static checks; checkNotNull throws an exception without a message.
 */
package de.brilaro.core;

/**
 * Static guards for arguments and state.
 */
public final class Preconditions {
	private Preconditions() {
	}

	/**
	 * Returns the reference, or throws a {@link NullPointerException} if it is null.
	 */
	public static <T> T checkNotNull(T reference) {
		if (reference == null) {
			throw new NullPointerException();
		}
		return reference;
	}
}
