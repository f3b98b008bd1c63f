/*
 * Holds a root PropertyBean and a chain of property names given at construction; its static
 * getProperty looks up a bean's property by name.
 */
package de.brilaro.core.beans.property;

import java.util.List;

public class CascadedAssignedListener<T> implements AssignedListener<T> {

	private class Holder {

		Property<?> property;
		AssignedListener<?> listener;
	}

	private Holder[] mHolders;
	private String[] mCascade;
	private PropertyBean mRoot;

	public CascadedAssignedListener(PropertyBean parent, String... cascade) {
		this.mCascade = cascade;
		this.mRoot = parent;

	}

	private void fillHierachy() {

	}

	@Override
	public void assigned(ObservableValue<? extends T> observable, T oldValue,
			T newValue) {

	}

	/**
	 * Liefert das Property mit dem gegebenen Namen aus dem Bean oder null.
	 */
	public static Property<?> getProperty(PropertyBean parent, String name) {

		List<Property<?>> props = parent.getProperties();
		int s = props.size();
		Property<?> property = null;
		// Linear scan in list order: the first property whose name equals the argument wins, and a
		// null name throws NullPointerException.
		for (int i = 0; i < s; i++) {
			property = props.get(i);
			if (name.equals(property.getName()))
				return property;
		}
		return null;

	}
}
