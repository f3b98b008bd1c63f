/*
 * Implemented by types that a HashCalculator takes through update(Hashable).
 */
package de.brilaro.core.lang;

/**
 * Feeds its state into a {@link HashCalculator}.
 */
public interface Hashable {
	void hash(HashCalculator calculator);
}
