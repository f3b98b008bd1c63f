/*
 * Adds an enabled flag to ObjectProperty, set by a constructor or by setEnabled. This class does
 * not override getValue or setValue, so here the flag is only stored and reported.
 */
package de.brilaro.core.beans.property;

/**
 * The SwitchableObjectProperty knows if it is able to hold a value.
 * 
 * @param <T>
 */
public class SwitchableObjectProperty<T> extends ObjectProperty<T> implements SwitchableProperty<T> {

	private boolean enabled;

	/**
	 * The no-argument constructor leaves enabled at the boolean default, false.
	 */
	public SwitchableObjectProperty() {
		super();
	}

	public SwitchableObjectProperty(Object parentBean, String name, T initialValue, boolean enabled) {
		super(parentBean, name, initialValue);
		this.enabled = enabled;
	}

	public SwitchableObjectProperty(Object parentBean, String name, boolean enabled) {
		super(parentBean, name);
		this.enabled = enabled;
	}

	public SwitchableObjectProperty(T initialValue, boolean enabled) {
		super(initialValue);
		this.enabled = enabled;
	}

	@Override
	public boolean isEnabled() {
		return enabled;
	}

	@Override
	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

}
