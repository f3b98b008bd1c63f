package de.brilaro.xml.serializer.reflection;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * A List field holding the element children of mixed types, in document order.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface MashedElementList {
	/** The classes of the entries; each element child is read with the class whose Root name is its tag, others are skipped. */
	Class<?>[] entries();
}
