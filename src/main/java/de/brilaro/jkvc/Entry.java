/*
 * Holds named, typed values as Field objects in a map keyed by the lowercased name. Each setter
 * normalizes the name through checkId and refuses to change the type already stored under that
 * key. It then replaces the field. The narrower setters funnel into the wider ones, so ints and
 * dates become LONG, floats DOUBLE and byte ranges STREAM.
 */
package de.brilaro.jkvc;

import de.brilaro.core.io.UtilIO;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.LoggerFactory;

/**
 * An entry maps keys to values.
 */
public class Entry {
	
	/**
	 * Keyed by the lowercased name from checkId, so "Name" and "name" address the same field.
	 */
	private Map<String,Field> values = new HashMap<>();
	
	public Entry(){
		
	}
	
	public Entry(String id,String data){
		setString(id, data);
	}
	
	public void setString(String name, String value){
		String s = checkId(name);
		Field other = values.get(s);
		if(other != null){
			LoggerFactory.getLogger(getClass()).warn("reset the field {}", s);
			// Same-type replacement is allowed with a warning; a different type fails, e.g.
			// setLong("count",1) followed by setString("count","x") throws IllegalStateException
			// and keeps the LONG field.
			if(other.getType()!=Type.STRING){
				throw new IllegalStateException("you did some non-sense: cannot reset "+s+" of "+other.getType()+" with "+Type.STRING);
			}
		}
		values.put(s,new FString(s, value));
	}
	
	public void setLong(String name, long value){
		String s = checkId(name);
		Field other = values.get(s);
		if(other != null){
			LoggerFactory.getLogger(getClass()).warn("reset the field {}", s);
			if(other.getType()!=Type.LONG){
				throw new IllegalStateException("you did some non-sense: cannot reset "+s+" of "+other.getType()+" with "+Type.LONG);
			}
		}
		values.put(s,new FLong(s, value));
	}
	
	/**
	 * Widened to long and stored as LONG, so a later setLong on the same name is a legal reset
	 * while setDouble on it throws.
	 */
	public void setInt(String name, int value){
		setLong(name, value);
	}
	
	/**
	 * Stored as DOUBLE after widening, so 0.1f is kept with its float rounding and reads back as
	 * 0.10000000149011612.
	 */
	public void setFloat(String name, float value){
		setDouble(name, value);
	}
	
	public void setDouble(String name, double value){
		String s = checkId(name);
		Field other = values.get(s);
		if(other != null){
			LoggerFactory.getLogger(getClass()).warn("reset the field {}", s);
			if(other.getType()!=Type.DOUBLE){
				throw new IllegalStateException("you did some non-sense: cannot reset "+s+" of "+other.getType()+" with "+Type.DOUBLE);
			}
		}
		values.put(s,new FDouble(s, value));
		
	}
	
	/**
	 * ByteArrayInputStream reads from the given array without copying it, so changes to data
	 * before the stream is read show up in the stored bytes.
	 */
	public void setBytes(String name, byte[] data, int offset, int length){
		setBinaryStream(name, new ByteArrayInputStream(data,offset,length));
	}
	
	public void setBoolean(String name, boolean value){
		String s = checkId(name);
		Field other = values.get(s);
		if(other != null){
			LoggerFactory.getLogger(getClass()).warn("reset the field {}", s);
			if(other.getType()!=Type.BOOL){
				throw new IllegalStateException("you did some non-sense: cannot reset "+s+" of "+other.getType()+" with "+Type.BOOL);
			}
		}
		values.put(s,new FBool(s, value));
	}
	
	/**
	 * Stores the milliseconds since the epoch as LONG; a null date throws NullPointerException
	 * before the name is checked.
	 */
	public void setDate(String name, Date d){
		setLong(name, d.getTime());
	}
	
	public void setObject(String name, Object object){
		String s = checkId(name);
		Field other = values.get(s);
		if(other != null){
			LoggerFactory.getLogger(getClass()).warn("reset the field {}", s);
			if(other.getType()!=Type.OBJECT){
				throw new IllegalStateException("you did some non-sense: cannot reset "+s+" of "+other.getType()+" with "+Type.OBJECT);
			}
		}
		values.put(s,new FObject(s, object));
	}
	
	/**
	 * The stream is held unread; it is consumed only when something reads it, such as
	 * FStream.getGenericValue.
	 */
	public void setBinaryStream(String name, InputStream in){
		String s = checkId(name);
		Field other = values.get(s);
		if(other != null){
			LoggerFactory.getLogger(getClass()).warn("reset the field {}", s);
			if(other.getType()!=Type.STREAM){
				throw new IllegalStateException("you did some non-sense: cannot reset "+s+" of "+other.getType()+" with "+Type.STREAM);
			}
		}
		values.put(s,new FStream(s, in));
	}
	
	public void setByteBuffer(String name, ByteBuffer bf){
		String s = checkId(name);
		Field other = values.get(s);
		if(other != null){
			LoggerFactory.getLogger(getClass()).warn("reset the field {}", s);
			if(other.getType()!=Type.BYTEBUFFER){
				throw new IllegalStateException("you did some non-sense: cannot reset "+s+" of "+other.getType()+" with "+Type.BYTEBUFFER);
			}
		}
		values.put(s,new FByteBuffer(s, bf));
	}
	
	/**
	 * Null raises IllegalArgumentException, a name in Type.RESERVED ("id", "rowsize",
	 * "rowlastaccess") raises RuntimeException, and otherwise the lowercase form becomes the map
	 * key.
	 */
	private String checkId(String name){
		if(name == null){
			throw new IllegalArgumentException("name cannot be null");
		}
		if(Type.RESERVED.contains(name)){
			throw new RuntimeException("name not allowed "+name);
		}
		return name.toLowerCase();
	}
	
	/**
	 * Returns a new list, so adding to or removing from it leaves the entry unchanged; its order
	 * follows the HashMap and is not defined.
	 */
	public List<Field> getValues(){
		return new ArrayList<>(values.values());
	}
	
	/**
	 * Returns the internal map itself, so changes made through it alter this entry directly
	 * without passing checkId or the type checks.
	 */
	public Map<String,Field> getFields(){
		return values;
	}
	
	public static final class FLong extends Field{
		private final long value;

		public FLong(String name, long value) {
			super(name);
			this.value = value;
		}
		
		public long getValue() {
			return value;
		}

		@Override
		public Type getType() {
			return Type.LONG;
		}

		@Override
		public Object getGenericValue() {
			return value;
		}
	}
	
	public static final class FBool extends Field{
		private final boolean value;

		public FBool(String name, boolean value) {
			super(name);
			this.value = value;
		}
		
		public boolean getValue() {
			return value;
		}

		@Override
		public Type getType() {
			return Type.BOOL;
		}
		
		@Override
		public Object getGenericValue() {
			return value;
		}
	}
	
	/**
	 * The only one of these field classes whose value can change after construction, through
	 * setValue.
	 */
	public static final class FDouble extends Field{
		private double value;

		public FDouble(String name, double value) {
			super(name);
			this.value = value;
		}
		
		public double getValue() {
			return value;
		}
		
		public void setValue(double value) {
			this.value = value;
		}

		@Override
		public Type getType() {
			return Type.DOUBLE;
		}
		
		@Override
		public Object getGenericValue() {
			return value;
		}
	}
	
	public static final class FString extends Field{
		private final String value;

		public FString(String name, String value) {
			super(name);
			this.value = value;
		}
		
		public String getValue() {
			return value;
		}

		@Override
		public Type getType() {
			return Type.STRING;
		}
		
		@Override
		public Object getGenericValue() {
			return value;
		}
	}
	
	public static final class FStream extends Field{
		private final InputStream value;

		public FStream(String name, InputStream value) {
			super(name);
			this.value = value;
		}
		
		public InputStream getValue() {
			return value;
		}

		@Override
		public Type getType() {
			return Type.STREAM;
		}
		
		/**
		 * Builds a byte array from what UtilIO.transfer writes from the held stream into an
		 * in-memory buffer; an IOException is rethrown wrapped in a RuntimeException.
		 */
		@Override
		public Object getGenericValue() {
			ByteArrayOutputStream bout = new ByteArrayOutputStream();
			try {
				UtilIO.transfer(this.value, bout);
			} catch (IOException e) {
				throw new RuntimeException(e);
			}
			return bout.toByteArray();
		}
	}
	
	public static final class FByteBuffer extends Field{
		private final ByteBuffer value;

		public FByteBuffer(String name, ByteBuffer value) {
			super(name);
			this.value = value;
		}
		
		public ByteBuffer getValue() {
			return value;
		}

		@Override
		public Type getType() {
			return Type.BYTEBUFFER;
		}
		
		@Override
		public Object getGenericValue() {
			return value;
		}
	}
	
	public static final class FObject extends Field{
		private final Object value;

		public FObject(String name, Object value) {
			super(name);
			this.value = value;
		}
		
		public Object getValue() {
			return value;
		}

		@Override
		public Type getType() {
			return Type.OBJECT;
		}
		
		@Override
		public Object getGenericValue() {
			return value;
		}
	}
}
