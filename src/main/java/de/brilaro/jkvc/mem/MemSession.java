package de.brilaro.jkvc.mem;

import de.brilaro.jkvc.Entry;
import de.brilaro.jkvc.Field;
import de.brilaro.jkvc.KVCException;
import de.brilaro.jkvc.Result;
import de.brilaro.jkvc.Session;
import de.brilaro.jkvc.Transaction;

import java.io.InputStream;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Keeps every entry in memory, keyed by lowercased id. Writes are visible at once.
 */
public class MemSession implements Session{
	private Map<String,Map<String,Object>> data = new ConcurrentHashMap<String,Map<String,Object>>(100,0.9f,1);
	

	@Override
	public Transaction beginTransaction() throws KVCException {
		// Both methods do nothing, so rollback cannot undo a write made inside the transaction.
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
		// put replaces the whole value map, so fields missing from entry are dropped; merge keeps
		// them.
		String s = id.toLowerCase();
		Map<String,Object> values = newValueMap();
		for(Field f:entry.getValues()){
			// ConcurrentHashMap rejects null keys and values, so a field with a null name or null
			// value throws NullPointerException.
			values.put(f.getName(),f.getGenericValue());
		}
		data.put(s,values);
	}

	@Override
	public void merge(String id, Entry entry) throws KVCException {
		String s = id.toLowerCase();
		// An existing map is updated in place; the put below matters only when a new map was
		// created.
		Map<String,Object> values = data.get(s);
		if (values==null){
			values=newValueMap();
		}
		for(Field f:entry.getValues()){
			values.put(f.getName(),f.getGenericValue());
		}
		data.put(s,values);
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
		// An unknown id yields an empty result rather than null, and that empty map is not stored.
		if (values==null){
			values = newValueMap();
		}
		// The result holds the live map, so a later merge on the same id shows through it, while a
		// later put does not.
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
				// An absent field returns null, and unboxing it throws NullPointerException, not
				// KVCException.
				return (Integer)values.get(s);
			} catch (ClassCastException e){
				throw new KVCException(e);
			}
		}

		@Override
		public long getLong(String name) throws KVCException {
			String s = name.toLowerCase();
			try{
				return (Long)values.get(s);
			} catch (ClassCastException e){
				throw new KVCException(e);
			}
		}

		@Override
		public float getFloat(String name) throws KVCException {
			String s = name.toLowerCase();
			try{
				return (Float)values.get(s);
			} catch (ClassCastException e){
				throw new KVCException(e);
			}
		}

		@Override
		public double getDouble(String name) throws KVCException {
			String s = name.toLowerCase();
			try{
				return (Double)values.get(s);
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
				return (Boolean)values.get(s);
			} catch (ClassCastException e){
				throw new KVCException(e);
			}
		}

		@Override
		public Date getDate(String name) throws KVCException {
			String s = name.toLowerCase();
			try{
				return (Date)values.get(s);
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
				return (InputStream)values.get(s);
			} catch (ClassCastException e){
				throw new KVCException(e);
			}
		}

		@Override
		public long getSize() throws KVCException {
			// Counts fields, not bytes.
			return values.size();
		}
		
	}

	
}
