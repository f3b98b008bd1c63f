/*
 * Wraps a byte array as a key with a hash code computed once when the bytes are set. Equality
 * compares the bytes and also requires the exact same class, so two subclasses holding the same
 * bytes are not equal even though their hash codes match.
 */
package de.brilaro.keyvalue;

import java.io.Serializable;
import java.util.Arrays;

public class Key implements Serializable, IKey {
	private static final long serialVersionUID = 7920084928708699860L;
	protected byte[] mKey;
	protected int mHashcode;

	public Key(byte[] keyData) {
		updateKey(keyData);
	}


	/**
	 * Concatenates the arrays in order; {1,2} and {3} give {1,2,3}. A call with a single byte[]
	 * binds to Key(byte[]) instead.
	 */
	public Key(byte[]... key) {
		int len = 0;
		for (byte[] k : key) {
			len += k.length;
		}
		mKey = new byte[len];
		int idx = 0;
		for (byte[] k : key) {
			System.arraycopy(k, 0, mKey, idx, k.length);
			idx += k.length;
		}
		updateKey(mKey);
	}

	protected Key() {
	}

	@Override
	public byte[] getData() {
		return mKey;
	}

	@Override
	public int hashCode() {
		return mHashcode;
	}

	/**
	 * Stores the given array itself, not a copy, and recomputes the hash code from it.
	 */
	protected void updateKey(byte[] key) {
		mKey = key;
		precalcHashCode();
	}

	private void precalcHashCode() {
		final int prime = 31;
		int result = 1;
		// Result = 31 + Arrays.hashCode(mKey).
		result = prime * result + Arrays.hashCode(mKey);
		mHashcode = result;
	}

	/**
	 * Sets the bytes and hash code directly without recomputing, so the caller must pass a hash
	 * code that matches the data.
	 */
	void set(byte[] data, int hashCode) {
		mKey = data;
		mHashcode = hashCode;
	}

	@Override
	public String toString() {
		return "Key [mKey=" + Arrays.toString(mKey) + ", mHashcode=" + mHashcode + "]";
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		if (getClass() != obj.getClass()) {
			return false;
		}
		Key other = (Key) obj;
		if (!Arrays.equals(mKey, other.mKey)) {
			return false;
		}
		return true;
	}

	public static void overrideData(Key key, byte[] data, int hashCode) {
		key.set(data, hashCode);
	}
}
