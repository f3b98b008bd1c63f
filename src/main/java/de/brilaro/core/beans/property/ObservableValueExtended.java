package de.brilaro.core.beans.property;

/**
 * All special functionality not needed by an observable value (like change event).
 * 
 */
public interface ObservableValueExtended<T, M> {

	/**
	 * add the listener to this property; the listener is not persisted
	 * 
	 * @param listener
	 * 
	 * @deprecated use {@link #addListener(ChangedListener)}
	 */
	@Deprecated
	void addListener(AssignedListener<? super T> listener);
	/**
	 * remove the listener from this property
	 * 
	 * @param listener
	 * 
	 * @deprecated use {@link #removeListener(ChangedListener)}
	 */
	@Deprecated
	void removeListener(AssignedListener<? super T> listener);

	/**
	 * add the listener to this property; the listener is not persisted
	 * 
	 * @param listener
	 * 
	 * @deprecated use {@link #addListener(ChangedListener)}
	 */
	@Deprecated
	void addListener(DataChangedListener<? super T> listener);
	/**
	 * remove the listener from this property
	 * 
	 * @param listener
	 * 
	 * @deprecated use {@link #removeListener(ChangedListener)}
	 */
	@Deprecated
	void removeListener(DataChangedListener<? super T> listener);

	/**
	 * add the listener to this property; the listener is not persisted
	 * 
	 * @param listener
	 */

	void addListener(ChangedListener<T, M> listener);

	/**
	 * Counterpart of addListener(ChangedListener). In ObjectPropertyExtended both calls take
	 * effect asynchronously on the default handler, so neither is visible right after it returns.
	 */
	void removeListener(ChangedListener<T, M> listener);

}
