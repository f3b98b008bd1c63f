/*
 * Field annotation for an element's text content; its two settings are copied into
 * ATextInformation.
 */
package de.brilaro.xml.serializer.reflection;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * A field written as the text content of the element.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface Text {
	boolean required() default false;

	/** SimpleDateFormat pattern for Date fields. */
	String datePattern() default "yyyy-MM-dd HH:mm:ss";
}
