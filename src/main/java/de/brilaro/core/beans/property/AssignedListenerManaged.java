/*
 * Assignment listener whose registration on a Property is tied to a lifecycle. Creating it adds it
 * to the property, and to a DestroyableContext if one is given; destroy removes it again. Because
 * every constructor is private, instances come only from addListener, which builds an anonymous
 * subclass forwarding each assignment to the caller's listener.
 */
package de.brilaro.core.beans.property;

import de.brilaro.core.lang.Destroyable;
import de.brilaro.core.lang.DestroyableContext;

public abstract class AssignedListenerManaged<T> implements
		AssignedListener<T>, Destroyable {
	private Property<T> property;
	private boolean destroyed;

	private AssignedListenerManaged(Property<T> property) {
		this(null, property, false);
	}

	private AssignedListenerManaged(DestroyableContext context,
			Property<T> property) {
		this(context, property, false);
	}

	private AssignedListenerManaged(DestroyableContext context,
			Property<T> property, boolean assignOnInitialize) {

		if (context != null) {
			context.track(this);
		}
		attach(property, assignOnInitialize);
	}

	private void attach(Property<T> property, boolean immediateAssign) {
		this.property = property;
		property.addListener(this);
		if (immediateAssign) {
			// The current value is passed as both old and new, so this first call reports no
			// difference.
			assigned(property, property.getValue(), property.getValue());
		}

	}

	@Override
	public synchronized void destroy() throws Exception {
		// After the first destroy the property reference is null and destroyed is true, so later
		// calls do nothing.
		if (!isDestroyed()) {
			property.removeListener(this);
			property = null;
			destroyed = true;
		}
	}

	@Override
	public synchronized void finalize() throws Throwable {
		destroy();
		super.finalize();
	}

	@Override
	public synchronized boolean isDestroyed() {
		return destroyed;
	}

	public static <T> AssignedListenerManaged<T> addListener(
			DestroyableContext context, Property<T> property,
			final AssignedListener<T> assignListener) {
		return addListener(context, property, false, assignListener);
	}

	public static <T> AssignedListenerManaged<T> addListener(
			DestroyableContext context, Property<T> property,
			boolean assignOnInitialize, final AssignedListener<T> assignListener) {

		return new AssignedListenerManaged<T>(context, property,
				assignOnInitialize) {

			@Override
			public void assigned(ObservableValue<? extends T> observable,
					T oldValue, T newValue) {
				assignListener.assigned(observable, oldValue, newValue);

			}
		};
	}

	@Override
	public abstract void assigned(ObservableValue<? extends T> observable,
			T oldValue, T newValue);

}
