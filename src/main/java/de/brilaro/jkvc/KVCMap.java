/*
 * Presents a key-value store, reached through SessionManager under an alias, as a Map with String
 * keys. Each value is stored as one object field, named by valueName, inside an Entry saved under
 * the key. Each shown operation opens its own session for the current alias and closes it in a
 * finally block.
 */
package de.brilaro.jkvc;

import de.brilaro.core.lang.NotYetImplementedException;

import java.util.Collection;
import java.util.Map;
import java.util.Set;

/**
 * A Map implementation based on a KVC.
 *
 * @param <Value> the type of the stored values
 */
public class KVCMap<Value> implements Map<String,Value> {
	/**
	 * Field name used inside each stored Entry; changing it after writes makes get read a
	 * different field of the same rows.
	 */
	private String valueName = "value";
	private String alias;

	public KVCMap(String contextAlias){
		alias=contextAlias;
	}
	
	public String getAlias() {
		return alias;
	}

	public void setAlias(String alias) {
		this.alias = alias;
	}

	public String getValueName() {
		return valueName;
	}

	public void setValueName(String valueName) {
		this.valueName = valueName;
	}

	@Override
	public void clear() {
		Session session = SessionManager.createSession(alias);
		try{
			session.removeAll();
		}finally{
			session.close();
		}
	}

	@Override
	public boolean containsKey(Object key) {
		Session s = SessionManager.createSession(alias);
		try{
			// A row counts as present whenever the session returns a Result, whether or not it
			// holds the value field.
			Result r = s.get(key.toString());
			return (r != null);
		}finally{
			s.close();
		}
	}

	@Override
	public boolean containsValue(Object value) {
		throw new NotYetImplementedException();
	}

	@Override
	public Set<java.util.Map.Entry<String, Value>> entrySet() {
		throw new NotYetImplementedException();
	}

	@SuppressWarnings("unchecked")
	@Override
	public Value get(Object key) {
		Session s = SessionManager.createSession(alias);
		try{
			Result r = s.get(key.toString());
			if(r==null){
				return null;
			}
			else{
				// The cast is unchecked, so a stored value of another type fails with
				// ClassCastException where the caller uses it, not here.
				return (Value) r.getObject(valueName);
			}
		}finally{
			s.close();
		}
	}

	@Override
	public boolean isEmpty() {
		throw new NotYetImplementedException();
	}

	@Override
	public Set<String> keySet() {
		throw new NotYetImplementedException();
	}

	@Override
	public Value put(String key, Value value) {
		// Reads the previous value in a separate session before writing, so put opens two sessions
		// and putAll of three entries opens six.
		Value prev = get(key);;
		Session session = SessionManager.createSession(alias);
		try{
			// fully qualified, since the inherited Map.Entry shadows the package class
			de.brilaro.jkvc.Entry e = new de.brilaro.jkvc.Entry();
			e.setObject(valueName, value);
			session.put(key, e);
		}finally{
			session.close();
		}
		return prev;
	}

	@Override
	public void putAll(Map<? extends String, ? extends Value> m) {
		for(Map.Entry<? extends String, ? extends Value> e : m.entrySet()){
			put(e.getKey(),e.getValue());
		}
	}

	@Override
	public Value remove(Object key) {
		Value prev = get(key);
		Session s = SessionManager.createSession(alias);
		try{
			s.remove(key.toString());
		}finally{
			s.close();
		}
		return prev;
	}

	@Override
	public int size() {
		throw new NotYetImplementedException();
	}

	@Override
	public Collection<Value> values() {
		throw new NotYetImplementedException();
	}

}
