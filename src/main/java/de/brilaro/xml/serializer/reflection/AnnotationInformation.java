/*
 * Base record that AnnotationScanProvider fills for each annotated field. Its subclasses set type
 * in their constructors, and ReflectionCache.scan branches on that code.
 */
package de.brilaro.xml.serializer.reflection;

import java.lang.reflect.Field;

/**
 * One annotated field. type: 0 element, 1 attribute, 2 element list, 4 text, 5 CDATA, 6 mashed
 * element list.
 */
public class AnnotationInformation {
	public Field field;
	public int type;
}
