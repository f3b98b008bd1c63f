/*
 * Callback that gets only the observable whose data changed, with no old or new value.
 */
package de.brilaro.core.beans.property;

public interface DataChangedListener<T> {
	public void dataChangedListener(ObservableValue<? extends T> observable);
}
