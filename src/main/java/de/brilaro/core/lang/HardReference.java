/*
 * Holds one value that get returns and set replaces; it is null until set.
 */
package de.brilaro.core.lang;

/**
 * A mutable holder of a strong reference.
 */
public class HardReference<T> {
	private T mValue;

	public HardReference() {
	}

	public HardReference(T value) {
		mValue = value;
	}

	public T get() {
		return mValue;
	}

	public void set(T value) {
		mValue = value;
	}
}
