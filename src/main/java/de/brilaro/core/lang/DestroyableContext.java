/*
 * track registers another Destroyable with this context.
 */
package de.brilaro.core.lang;

/**
 * A {@link Destroyable} which also destroys everything it tracks.
 */
public interface DestroyableContext extends Destroyable {
	void track(Destroyable destroyable);
}
