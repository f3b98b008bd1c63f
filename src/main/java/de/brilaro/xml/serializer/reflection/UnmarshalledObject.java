/*
 * Hook for an object to finish its setup once reading from XML has filled it.
 */
package de.brilaro.xml.serializer.reflection;

/**
 * Called by XMLUnmarshaller after all fields of the object have been set.
 */
public interface UnmarshalledObject {
	void unmarshalComplete();
}
