/*
 * Wraps the list of annotated fields for one class. getFields returns that list itself, which
 * ReflectionCache shares with its cached entry, so callers must not change it.
 */
package de.brilaro.xml.serializer.reflection;

import java.util.ArrayList;

/**
 * The annotated fields of one class, superclass fields first, each in declaration order.
 */
public class ReflectedFieldInformation {
	private final ArrayList<AnnotationInformation> fields;

	public ReflectedFieldInformation(ArrayList<AnnotationInformation> fields) {
		this.fields = fields;
	}

	public ArrayList<AnnotationInformation> getFields() {
		return fields;
	}
}
