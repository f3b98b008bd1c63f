package de.brilaro.core.beans.property;

/**
 * Ein FireAndForgetListener feuert nur für die nächste Zuweisung des
 * übergebenen Observables und trägt sich danach selbst aus.
 *
 * @param <T>
 */
public abstract class FireAndForgetChangeListener<T> implements
		AssignedListener<T> {

	private ObservableValue<T> mObservable;

	public FireAndForgetChangeListener(ObservableValue<T> observable) {
		this.mObservable = observable;
	}

	@Override
	public final void assigned(ObservableValue<? extends T> observable,
			T oldValue, T newValue) {
		// onChanged runs before removal, so if it throws the listener stays registered; removal
		// targets the constructor's observable, not the notifying one.
		onChanged(observable, oldValue, newValue);
		mObservable.removeListener(this);

	}

	public abstract void onChanged(ObservableValue<? extends T> observable,
			T oldValue, T newValue);

}
