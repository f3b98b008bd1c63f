/*
 * Field annotation for a nested child element. ReflectionCache.scan also scans the field's
 * declared type, so the nested class is ready too.
 */
package de.brilaro.xml.serializer.reflection;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * A field written as a child element; its type must be an annotated class.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface Element {
	/** The child element name; empty means the field name. */
	String name() default "";

	/**
	 * Copied into AElementInformation.required.
	 */
	boolean required() default false;
}
