/*
 * Takes values one at a time through the update overloads and yields the result as a string from
 * getHash; reset starts over. Hashable values feed themselves.
 */
package de.brilaro.core.lang;

import java.util.Collection;

/**
 * Builds a hash from a sequence of values.
 */
public interface HashCalculator {
	void update(String v);

	void update(long v);

	void update(int v);

	void update(float v);

	void update(double v);

	void update(boolean v);

	void update(Boolean v);

	void update(Float v);

	void update(byte[] v);

	void update(byte[] v, int offset, int length);

	void update(Hashable v);

	void update(Collection<? extends Hashable> list);

	void reset();

	String getHash();
}
