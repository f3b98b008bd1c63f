package de.brilaro.jkvc;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Type defines the types of fields. You can use this enum to know, which 
 * type is persisted. The generic getter of Field has a returntype of Object, so
 * just check which type before cast.
 */
public enum Type{
	/**
	 * Entry stores int and Date values as LONG, float as DOUBLE, and byte ranges as STREAM.
	 */
	STRING,
	LONG,
	BOOL,
	DOUBLE,
	STREAM,
	BYTEBUFFER,
	OBJECT;
	
	/**
	 * Row level column names; Entry refuses them as field names.
	 */
	public static final String R_ID = "id";
	public static final String R_LASTACCESS = "rowlastaccess";
	public static final String R_SIZE = "rowsize";
	
	public static final List<String> RESERVED;
	static{
		ArrayList<String> tmp = new ArrayList<>();
		tmp.add(R_ID);
		tmp.add(R_SIZE);
		tmp.add(R_LASTACCESS);
		RESERVED = Collections.unmodifiableList(tmp);
	}
}
