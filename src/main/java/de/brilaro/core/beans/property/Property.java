package de.brilaro.core.beans.property;

/**
 * A complete property, containing fields and behaviour, including name, type, listeners...
 */
public interface Property<T> extends ReadOnlyProperty<T>, WriteableValue<T>, ObservableValue<T> {

	// DUMMY Interface
}
