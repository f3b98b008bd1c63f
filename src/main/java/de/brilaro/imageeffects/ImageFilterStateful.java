/*
 * Adds per-image setup and teardown hooks to an image filter, called in pairs around each run.
 */
package de.brilaro.imageeffects;

/**
 * A filter that needs to set itself up for an image: {@link FilterStack} calls prepare before
 * each run and unprepare after it, even when the run fails.
 */
public interface ImageFilterStateful extends ImageFilter {
	void prepare(Image img);

	void unprepare();
}
