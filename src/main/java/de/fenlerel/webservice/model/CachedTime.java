/*
 * Pairs a cached object with a caller-supplied long timestamp. Both are set once in the
 * constructor and then only read.
 */
package de.fenlerel.webservice.model;

import java.io.Serializable;

public class CachedTime<T> implements Serializable {
	
	private T objCached;
	
	private long date;

	public CachedTime(T objCached, long date) {
		this.objCached = objCached;
		this.date = date;
	}

	public T getObjCached() {
		return objCached;
	}

	public long getDate() {
		return date;
	}

	
}
