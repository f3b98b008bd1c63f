/*
 * Keeps entries in memory as a map from lowercased id to a map from field name to value. put
 * builds a fresh value map and replaces the whole entry, while merge updates the stored map in
 * place. get wraps the live map in ImplRes, so later merges show through a Result already handed
 * out. Transactions, flush and close do nothing, and getSize always reports 0.
 */
package de.brilaro.jkvc.mem;

import de.brilaro.jkvc.Entry;
import de.brilaro.jkvc.Field;
import de.brilaro.jkvc.KVCException;
import de.brilaro.jkvc.Result;
import de.brilaro.jkvc.Session;
import de.brilaro.jkvc.Transaction;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class MemSession implements Session{
	/**
	 * The outer map is created with 100 slots, a 0.9 load factor and concurrency level 1.
	 */
	private Map<String,Map<String,Object>> data = new ConcurrentHashMap<String,Map<String,Object>>(100,0.9f,1);
	

	@Override
	public Transaction beginTransaction() throws KVCException {
		// Writes take effect at once, so commit and rollback have nothing to do and rollback
		// undoes nothing.
		return new Transaction() {
			@Override
			public void rollback() throws KVCException {}
			
			@Override
			public void commit() throws KVCException {}
		};
	}

	private Map<String,Object> newValueMap(){
	return	new ConcurrentHashMap<String,Object>(20,0.9f,1);
	}
	@Override
	public void put(String id, Entry entry) throws KVCException {
		// Ids are lowercased on every path, so "Key" and "key" name the same entry.
		String s = id.toLowerCase();
		// The new map is filled before the lock is taken, so readers see either the old entry or
		// the complete new one, never a half-built map.
		Map<String,Object> values = newValueMap();
		for(Field f:entry.getValues()){
			putValue(values, f);
		}
		synchronized (data){
			data.put(s,values);
		}
	}

	private static void putValue(Map<String,Object> values, Field f){
		// ConcurrentHashMap holds no null, so a null value removes the field: it reads as absent.
		Object v = f.getGenericValue();
		if (v == null){
			values.remove(f.getName());
		} else {
			values.put(f.getName(), v);
		}
	}

	@Override
	public void merge(String id, Entry entry) throws KVCException {
		String s = id.toLowerCase();
		// An existing map is updated in place; a new map is stored before its fields are
		// written.
		Map<String,Object> values;
		// The lookup and insert run under one lock, so two merges on a new id share a single map
		// instead of one overwriting the other.
		synchronized (data){
			values = data.get(s);
			if (values==null){
				values=newValueMap();
				data.put(s,values);
			}
		}
		// Fields are written after the lock is released, so a concurrent get can see some of a
		// merge's fields but not others.
		for(Field f:entry.getValues()){
			putValue(values, f);
		}
	}

	@Override
	public void remove(String id) throws KVCException {
		data.remove(id.toLowerCase());
	}

	@Override
	public void removeAll() throws KVCException {
		data.clear();
	}

	@Override
	public Result get(String id) throws KVCException {
		String s = id.toLowerCase();
		Map<String,Object> values = data.get(s);
		// An unknown id yields null, as the Session contract says.
		if (values==null){
			return null;
		}
		return new ImplRes(s, values);
	}

	@Override
	public void close() throws KVCException {		
	}

	@Override
	public void flush() throws KVCException {
	}

	@Override
	public long getSize() throws KVCException {
		return 0;
	}
	

	/**
	 * Reads go to the shared map itself, not a snapshot; a wrong stored type becomes a
	 * KVCException through the ClassCastException catch.
	 */
	private static class ImplRes implements Result{
		private final String id;
		private final Map<String,Object> values;
		
		public ImplRes(String id,Map<String,Object> values) {
			this.id=id;
			this.values = values;
		}

		@Override
		public String getId() throws KVCException {
			return id;
		}

		@Override
		public String getString(String name) throws KVCException {
			String s = name.toLowerCase();
			try{
				return (String)values.get(s);
			} catch (ClassCastException e){
				throw new KVCException(e);
			}

		}

		@Override
		public int getInteger(String name) throws KVCException {
			String s = name.toLowerCase();
			try{
				// Entry stores int as Long; an absent field reads as 0.
				Long v = (Long)values.get(s);
				// intValue keeps only the low 32 bits: a stored 4294967301 (2^32+5) reads as 5.
				return v == null ? 0 : v.intValue();
			} catch (ClassCastException e){
				throw new KVCException(e);
			}
		}

		@Override
		public long getLong(String name) throws KVCException {
			String s = name.toLowerCase();
			try{
				Long v = (Long)values.get(s);
				return v == null ? 0L : v;
			} catch (ClassCastException e){
				throw new KVCException(e);
			}
		}

		@Override
		public float getFloat(String name) throws KVCException {
			String s = name.toLowerCase();
			try{
				// Entry stores float as Double.
				Double v = (Double)values.get(s);
				return v == null ? 0f : v.floatValue();
			} catch (ClassCastException e){
				throw new KVCException(e);
			}
		}

		@Override
		public double getDouble(String name) throws KVCException {
			String s = name.toLowerCase();
			try{
				Double v = (Double)values.get(s);
				return v == null ? 0d : v;
			} catch (ClassCastException e){
				throw new KVCException(e);
			}
		}

		@Override
		public byte[] getBytes(String name) throws KVCException {
			String s = name.toLowerCase();
			try{
				return (byte[])values.get(s);
			} catch (ClassCastException e){
				throw new KVCException(e);
			}
		}

		@Override
		public boolean getBoolean(String name) throws KVCException {
			String s = name.toLowerCase();
			try{
				Boolean v = (Boolean)values.get(s);
				// An absent field reads as false rather than null.
				return v != null && v;
			} catch (ClassCastException e){
				throw new KVCException(e);
			}
		}

		@Override
		public Date getDate(String name) throws KVCException {
			String s = name.toLowerCase();
			try{
				// Entry stores a Date as its milliseconds.
				Long v = (Long)values.get(s);
				return v == null ? null : new Date(v);
			} catch (ClassCastException e){
				throw new KVCException(e);
			}
		}

		@Override
		public Object getObject(String name) throws KVCException {
			String s = name.toLowerCase();
			try{
				return values.get(s);
			} catch (ClassCastException e){
				throw new KVCException(e);
			}
		}

		@Override
		public InputStream getBinaryStream(String name) throws KVCException {
			String s = name.toLowerCase();
			try{
				// Entry's stream fields hold the bytes they were read to.
				byte[] v = (byte[])values.get(s);
				return v == null ? null : new ByteArrayInputStream(v);
			} catch (ClassCastException e){
				throw new KVCException(e);
			}
		}

		@Override
		public long getSize() throws KVCException {
			// Counts stored fields, not bytes: an entry with a name and an age reports 2.
			return values.size();
		}
		
	}

	
}
