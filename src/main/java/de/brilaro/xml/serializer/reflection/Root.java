/*
 * Names the XML element a class maps to. scanClass returns it, and XMLMarshaller.getRootName reads
 * it when mashed lists key their entry classes.
 */
package de.brilaro.xml.serializer.reflection;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;


@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Root {
	/** The element name; empty means the simple class name. */
	String name() default "";
}
