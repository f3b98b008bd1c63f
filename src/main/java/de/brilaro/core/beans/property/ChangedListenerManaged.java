/*
 * Lifecycle-bound ChangedListener for a PropertyExtended: construction registers it on the
 * property and, if given, with a DestroyableContext, while destroy unregisters it once. Private
 * constructors leave the addListener factories as the only way to create one. These wrap the
 * caller's listener in an anonymous subclass and can fire an initial event.
 */
package de.brilaro.core.beans.property;

import de.brilaro.core.lang.Destroyable;
import de.brilaro.core.lang.DestroyableContext;

public abstract class ChangedListenerManaged<A, T> implements ChangedListener<A, T>, Destroyable
{
	private PropertyExtended<A, T>	property;
	private boolean								destroyed;

	private ChangedListenerManaged(PropertyExtended<A, T> property)
	{
		this(null, property, false);
	}

	private ChangedListenerManaged(DestroyableContext context, PropertyExtended<A, T> property)
	{
		this(context, property, false);
	}

	private ChangedListenerManaged(DestroyableContext context, PropertyExtended<A, T> property, boolean changeEventOnInitialize)
	{

		if (context != null)
			context.track(this);

		attach(property, changeEventOnInitialize);
	}

	private void attach(PropertyExtended<A, T> property, boolean immediateEvent)
	{
		this.property = property;
		property.addListener(this);

		if (immediateEvent)
			changed(ChangeEvent.obtain(property, ChangeEvent.ACTION_ASSIGN, property.getValue(), property.getValue(), null));
	}

	@Override
	public synchronized void destroy() throws Exception
	{
		// Repeated calls do nothing, because destroyed stays true and property stays null.
		if (!isDestroyed())
		{
			property.removeListener(this);
			property = null;
			destroyed = true;
		}
	}

	@Override
	public synchronized void finalize() throws Throwable
	{
		destroy();
		super.finalize();
	}

	@Override
	public synchronized boolean isDestroyed()
	{
		return destroyed;
	}

	/**
	 * Without a context nothing tracks the listener, so the caller must keep the returned object
	 * to destroy it.
	 */
	public static <A, T> ChangedListenerManaged<A, T> addListener(PropertyExtended<A, T> property,
			final ChangedListener<A, T> changeListener)
	{
		return addListener(null, property, false, changeListener);
	}

	public static <A, T> ChangedListenerManaged<A, T> addListener(DestroyableContext context, PropertyExtended<A, T> property,
			final ChangedListener<A, T> changeListener)
	{
		return addListener(context, property, false, changeListener);
	}

	public static <A, T> ChangedListenerManaged<A, T> addListener(DestroyableContext context, PropertyExtended<A, T> property,
			boolean fireEventOnInitialize, final ChangedListener<A, T> changeListener)
	{

		return new ChangedListenerManaged<A, T>(context, property, fireEventOnInitialize)
		{
			@Override
			public void changed(ChangeEvent<A, T> event)
			{
				changeListener.changed(event);
			}
		};
	}
}
