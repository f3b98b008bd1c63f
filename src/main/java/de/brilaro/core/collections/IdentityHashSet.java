/*
 * A Set backed by the keys of an IdentityHashMap, so membership uses == and identity hash codes,
 * not equals and hashCode. Two equal but distinct objects are both kept. Every key maps to null.
 */
package de.brilaro.core.collections;

import java.util.Collection;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.Set;

public class IdentityHashSet<K> implements Set<K> {


	private IdentityHashMap<K, K> mMap = new IdentityHashMap<K, K>();

	public IdentityHashSet(){
		
	}
	
	@Override
	public boolean add(K object) {
		// Always returns true, whether or not the object was already present.
		mMap.put(object, null);
		return true;
	}

	@Override
	public boolean addAll(Collection<? extends K> arg0) {
		for (K k : arg0) {
			add(k);
		}
		return true;
	}

	@Override
	public boolean contains(Object object) {
		return mMap.containsKey(object);
	}

	@Override
	public boolean containsAll(Collection<?> arg0) {
		
		//not implemented
		throw new RuntimeException("todo implement");
	}

	@Override
	public Iterator<K> iterator() {

		// Iterates the map's key-set view; calling remove on this iterator deletes the key from
		// the map.
		return mMap.keySet().iterator();
	}


	@Override
	public boolean removeAll(Collection<?> arg0) {
		//not implemented
		throw new RuntimeException("todo implement");
	}

	@Override
	public boolean retainAll(Collection<?> arg0) {
		//not implemented
		throw new RuntimeException("todo implement");
	}

	@Override
	public Object[] toArray() {
		return mMap.keySet().toArray();
	}

	@Override
	public <T> T[] toArray(T[] array) {
		return mMap.keySet().toArray(array);
	}

	@Override
	public void clear() {
		mMap.clear();
	}

	@Override
	public boolean isEmpty() {
		return mMap.isEmpty();
	}

	@Override
	public boolean remove(Object object) {
		// Every stored value is null, so the map's remove result cannot show whether the key
		// existed; containsKey is checked first.
		boolean contains = mMap.containsKey(object);
		mMap.remove(object);
		return contains;
	}

	@Override
	public int size() {
		return mMap.size();
	}

	
}
