/*
 * Checks that destroy() marks a context as destroyed even when it tracks nothing. It also checks
 * that destroying a context destroys every context passed to its track(), which stays live until
 * then.
 */
package de.brilaro.core.lang;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class DestroyableContextImplementationTest
{
	@Test
	public void destroysTrackedObjectsAndMarksItselfDestroyed() throws Exception
	{
		DestroyableContextImplementation empty = new DestroyableContextImplementation();
		empty.destroy();
		assertTrue(empty.isDestroyed());

		DestroyableContextImplementation outer = new DestroyableContextImplementation();
		DestroyableContextImplementation inner = new DestroyableContextImplementation();
		outer.track(inner);
		assertFalse(inner.isDestroyed());
		outer.destroy();
		assertTrue(inner.isDestroyed() && outer.isDestroyed());
	}
}
