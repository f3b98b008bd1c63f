/*
 * Turns the serializer annotations on a class into AnnotationInformation records. scanClass
 * returns the class's Root annotation, or null. scanFields walks the class chain and produces one
 * record per annotated instance field. Each record copies the annotation's settings into a
 * subclass whose type code says which annotation it came from. ReflectionCache calls both methods
 * and caches the results.
 */
package de.brilaro.xml.serializer.reflection;

import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Reads the serializer annotations of a class: its Root and the annotated declared fields, which
 * it makes accessible.
 */
public class AnnotationScanProvider {

	public Annotation scanClass(Class<?> c) {
		return c.getAnnotation(Root.class);
	}

	/**
	 * Returns the annotated fields of c and its superclasses, or an empty list.
	 */
	public ArrayList<AnnotationInformation> scanFields(Class<?> c) {
		ArrayList<AnnotationInformation> res = new ArrayList<AnnotationInformation>();
		// Recursing first puts superclass fields ahead of the class's own. Object, or a class
		// without a superclass, ends the walk.
		if (c.getSuperclass() != null && c.getSuperclass() != Object.class) {
			res.addAll(scanFields(c.getSuperclass()));
		}
		for (Field f : c.getDeclaredFields()) {
			// Static fields are left out even when annotated.
			if (Modifier.isStatic(f.getModifiers())) {
				continue;
			}
			AnnotationInformation info = scanField(f);
			if (info != null) {
				info.field = f;
				// Made accessible once here, so code using the record can read and write private
				// fields.
				f.setAccessible(true);
				res.add(info);
			}
		}
		return res;
	}

	private AnnotationInformation scanField(Field f) {
		Element e = f.getAnnotation(Element.class);
		if (e != null) {
			AElementInformation i = new AElementInformation();
			i.name = e.name();
			i.required = e.required();
			return i;
		}
		Attribute a = f.getAnnotation(Attribute.class);
		if (a != null) {
			AAttributeInformation i = new AAttributeInformation();
			i.name = a.name();
			i.required = a.required();
			i.boolNumber = a.boolNumber();
			i.datePattern = a.datePattern();
			return i;
		}
		ElementList l = f.getAnnotation(ElementList.class);
		if (l != null) {
			AElementListInformation i = new AElementListInformation();
			i.entry = l.entry();
			i.required = l.required();
			return i;
		}
		Text t = f.getAnnotation(Text.class);
		if (t != null) {
			ATextInformation i = new ATextInformation();
			i.required = t.required();
			i.datePattern = t.datePattern();
			return i;
		}
		CDATA cd = f.getAnnotation(CDATA.class);
		if (cd != null) {
			ACDATAInformation i = new ACDATAInformation();
			i.required = cd.required();
			return i;
		}
		MashedElementList m = f.getAnnotation(MashedElementList.class);
		if (m != null) {
			AMashedElementListInformation i = new AMashedElementListInformation();
			for (Class<?> entry : m.entries()) {
				// Entries are keyed by their Root element name. If two entry classes share a name,
				// only the later one stays in the map.
				i.entries.put(XMLMarshaller.getRootName(entry), entry);
			}
			return i;
		}
		return null;
	}

	public static class AElementInformation extends AnnotationInformation {
		public String name;
		public boolean required;

		public AElementInformation() {
			type = 0;
		}
	}

	public static class AAttributeInformation extends AnnotationInformation {
		public String name;
		public boolean required;
		public boolean boolNumber;
		public String datePattern;

		public AAttributeInformation() {
			type = 1;
		}
	}

	public static class AElementListInformation extends AnnotationInformation {
		public String entry;
		public boolean required;

		public AElementListInformation() {
			type = 2;
		}
	}

	public static class ATextInformation extends AnnotationInformation {
		public boolean required;
		public String datePattern;

		public ATextInformation() {
			type = 4;
		}
	}

	public static class ACDATAInformation extends AnnotationInformation {
		public boolean required;

		public ACDATAInformation() {
			type = 5;
		}
	}

	public static class AMashedElementListInformation extends AnnotationInformation {
		public Map<String, Class<?>> entries = new HashMap<String, Class<?>>();

		public AMashedElementListInformation() {
			type = 6;
		}
	}
}
