package de.brilaro.core.beans.property;

/**
 * A {@link ReadOnlyProperty} with a parent java bean, a name, and a value.
 * 
 * Be careful if you do not wrap the given value.
 */
public final class ObjectPropertyReadOnly<T> implements ReadOnlyProperty<T>, PropertyTyped<T> {

	private final Object mParent;
	private final String mName;
	private final T mValue;
	private final Class<T> mType;

	/**
	 * No argument is checked; null parent, name, type or value are stored as given and never
	 * change afterwards.
	 */
	public ObjectPropertyReadOnly(Object parentBean, String name, Class<T> type, T value) {

		this.mParent = parentBean;
		this.mName = name;
		this.mValue = value;
		this.mType = type;
	}

	@Override
	public Object getBean() {

		return this.mParent;
	}

	@Override
	public String getName() {

		return this.mName;
	}

	@Override
	public T getValue() {

		return this.mValue;
	}

	@Override
	public Class<T> getType() {
		return this.mType;
	}

}
