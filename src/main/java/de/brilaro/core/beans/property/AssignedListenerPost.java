/*
 * Moves handling of an assignment off the notifying call: assigned only posts a Runnable to an
 * IHandler, by default the HandlerFactory's default handler. The subclass's postAssigned runs
 * later with the observable and values captured at assignment time.
 */
package de.brilaro.core.beans.property;

import de.brilaro.core.concurrent.HandlerFactory;
import de.brilaro.core.concurrent.IHandler;

public abstract class AssignedListenerPost<T> implements AssignedListener<T> {

	private IHandler mHandler;

	public AssignedListenerPost() {
		mHandler = HandlerFactory.getInstance().getDefaultHandler();

	}

	public AssignedListenerPost(IHandler handler) {
		mHandler = handler;
	}

	@Override
	public void assigned(final ObservableValue<? extends T> observable,
			final T oldValue, final T newValue) {
		mHandler.post(new Runnable() {

			@Override
			public void run() {
				postAssigned(observable, oldValue, newValue);

			}
		});

	}

	public abstract void postAssigned(ObservableValue<? extends T> observable,
			T oldValue, T newValue);
}
