/*
 * Field annotation for repeated child elements. ReflectionCache.scan follows only the list's first
 * type argument, so the field needs a concrete element class, such as List<Item>.
 */
package de.brilaro.xml.serializer.reflection;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * A java.util.List field written as sibling entry elements directly under the parent, without a
 * wrapper element.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface ElementList {
	/** The name of each entry element; empty means the field name. */
	String entry() default "";

	boolean required() default false;
}
