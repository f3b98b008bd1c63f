/*
 * Hook for an object to prepare its fields just before XMLMarshaller reads them.
 */
package de.brilaro.xml.serializer.reflection;

/**
 * Called by XMLMarshaller before the object's fields are read.
 */
public interface MarshalledObject {
	void beforeMarshal();
}
