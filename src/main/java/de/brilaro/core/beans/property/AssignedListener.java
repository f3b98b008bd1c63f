/*
 * Callback given the observable plus the value it held before and after an assignment.
 */
package de.brilaro.core.beans.property;

public interface AssignedListener<T> {
	public void assigned(ObservableValue<? extends T> observable, T oldValue,
			T newValue);
}
