package de.brilaro.core.beans.property;

/**
 * Erweiterte Variante um das {@link ChangedListener} und {@link ChangeEvent} weitergeben zu können
 */
public interface PropertyExtended<T, M> extends ObservableValueExtended<T, M>, Property<T> {

}
