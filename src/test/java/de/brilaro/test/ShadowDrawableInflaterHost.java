/*
 * A Robolectric shadow replacing DrawableInflater.inflateFromClass. It loads the named class
 * through the class loader of Drawable, requires the class to be a Drawable, and builds it with
 * its public no-argument constructor.
 */
package de.brilaro.test;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import android.graphics.drawable.Drawable;
import android.graphics.drawable.DrawableInflater;

/**
 * Part of the host. Android loads the framework drawables that a drawable XML names by class (the progress bars'
 * AnimationScaleListDrawable among them) with the framework's own class loader. Here the resources hand the
 * system class loader, which finds the jar's uninstrumented copy, and every ProgressBar fails; this loads the
 * class where the framework itself lives.
 */
@Implements(DrawableInflater.class)
public class ShadowDrawableInflaterHost
{
	@Implementation
	protected Drawable inflateFromClass(String className)
	{
		try
		{
			// Drawable's own loader is the one holding the instrumented framework, not the loader
			// the resources hand over.
			ClassLoader framework = Drawable.class.getClassLoader();
			// Passing true initializes the class as it is loaded, before its constructor is
			// called.
			return Class.forName(className, true, framework).asSubclass(Drawable.class).getConstructor().newInstance();
		} catch (ReflectiveOperationException e)
		{
			// Reflective failures, such as a missing class, a missing constructor or a failed
			// construction, become an InflateException that names the class.
			throw new android.view.InflateException("Class not found or not a drawable " + className, e);
		}
	}
}
