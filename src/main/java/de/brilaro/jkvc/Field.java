/*
 * Base of a named entry value: the name is fixed at construction, and subclasses give the type and
 * the value as an Object.
 */
package de.brilaro.jkvc;

/**
 * A named value of an Entry; the subclasses in Entry fix the type.
 */
public abstract class Field {
	private final String name;

	public Field(String name){
		this.name = name;
	}

	public String getName(){
		return name;
	}

	public abstract Type getType();

	public abstract Object getGenericValue();
}
