package de.brilaro.core.beans.property;

/**
 * Interceptor to do something before the new value is set (onInterceptAssignEvent), you can interrupt and prevent the
 * set process.
 */
public interface PropertyInterceptor<T> {

	/**
	 * This method is called for each assignment before the new value is stored (and before the listeners has been
	 * notified). If somebody registered more than one interceptor the order is undefined. If at least one interceptor
	 * implementation return only the first interceptor is executed and the last steps are skipped.
	 * 
	 * @param observable
	 *            the observable value which is assigned
	 * @param oldValue
	 *            the current value
	 * @param newValue
	 *            the value to assign
	 * @return true if the work of this interceptor is a success, even if a better one exists. false if the current
	 *         interceptor is really bad and all other interceptors still may try to succeed.
	 */
	boolean onInterceptAssignEvent(ObservableValue<? extends T> observable, T oldValue, T newValue);
}
