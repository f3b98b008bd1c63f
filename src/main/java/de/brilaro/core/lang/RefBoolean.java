package de.brilaro.core.lang;

import java.io.Serializable;

/**
 * Instances of the class don't provide any performance improvement or differences
 * in comparison to boolean primitive. The intention to provide the class is to provide
 * a primitive boolean in order to reduce type pollution.
 * 
 *
 */
public class RefBoolean implements Serializable, Comparable<RefBoolean> {

	private static final long serialVersionUID = 6463865463091071493L;
	private boolean value;
	
	public RefBoolean() {}
	public RefBoolean(boolean value) {
		this.value = value;
	}

	@Override
	public int compareTo(RefBoolean o) {
		// false sorts before true, so false compared to true gives -1. A null o throws
		// NullPointerException.
		return o.value == value ? 0 : value ? 1 : -1;
	}

	/**
	 * The value can be changed, so code holding the same instance sees the update.
	 */
	public void set(boolean b) {
		this.value = b;
	}
	
	public boolean get() {
		return value;
	}

}
