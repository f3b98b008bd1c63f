/*
 * Marks a field to be written as an XML attribute of its object's element. RUNTIME retention is
 * what lets AnnotationScanProvider read it through reflection.
 */
package de.brilaro.xml.serializer.reflection;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;


@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface Attribute {
	/** The attribute name; empty means the field name. */
	String name() default "";

	/**
	 * Copied unchanged into AAttributeInformation.required.
	 */
	boolean required() default false;

	/** Booleans are written as 1 and 0 instead of true and false. */
	boolean boolNumber() default false;

	/** SimpleDateFormat pattern for Date fields. */
	String datePattern() default "yyyy-MM-dd HH:mm:ss";
}
