package de.brilaro.keyvalue.internal;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

/**
 * this represents the entry which is internal to the DAT, a user should have no access to this
 *
 */
public class DATEntry {

	/**
	 * adress type none means that the original adress is taken
	 */
	public static final byte ADT_NONE = 0;
	/**
	 * adress type MD5 means that a MD5 hash is calculated over the original key
	 */
	public static final byte ADT_MD5 = 1;
	/**
	 * adress type ZIP, not supported by {@link #convertAddress(byte[], byte)}
	 */
	public static final byte ADT_ZIP = 2;
	
	
	/**
	 * MessageDigest instances keep internal state, so each thread gets its own, created the first
	 * time that thread hashes an address.
	 */
	private static final ThreadLocal<MessageDigest> sMD_MD5 = new ThreadLocal<MessageDigest>();
	
	/**
	 * this is true, if there is no user entry at all
	 */
	private boolean free;
	/**
	 * the adress type of this entry, it is not persisted by {@link #write(DataOutput)}
	 */
	private byte type;
	/**
	 * what ever is stored inside here (conversion depends on the keyspace type
	 */
	private long payload0;
	/**
	 * what ever is stored inside here (conversion depends on the keyspace type
	 */
	private long payload1;
	/**
	 * the internal view on the key data, it is also the origin access point for any operation
	 */
	private byte[] key;
	/**
	 * stored only as RAM helper, it is not persisted
	 */
	private transient boolean dirty;
	
	/**
	 * The key array is kept as given and getKey returns that same array, so changing its bytes
	 * changes what equals and any map keyed by it see.
	 */
	public DATEntry(boolean free, byte type, long payload0, long payload1,
			byte[] key, boolean dirty) {
		super();
		this.free = free;
		this.type = type;
		this.payload0 = payload0;
		this.payload1 = payload1;
		this.key = key;
		this.dirty = dirty;
	}
	
	DATEntry(DataInput in) throws IOException{
		read(in);
	}
	
	boolean equals(byte[] other){
		return Arrays.equals(key,other);
	}
	
	/**
	 * Layout is free, payload0, payload1, key length, key bytes, which makes 21 + n bytes per
	 * entry (a 16-byte MD5 key gives 37). Type and dirty are not written. read must follow the
	 * same order.
	 */
	public void write(DataOutput out) throws IOException{
		out.writeBoolean(free);
		out.writeLong(payload0);
		out.writeLong(payload1);
		out.writeInt(key.length);
		out.write(key);
	}
	
	/**
	 * Type is not read, so it stays 0 here. A stream that ends early fails in readFully with
	 * EOFException.
	 */
	private void read(DataInput in) throws IOException{
		free = in.readBoolean();
		payload0 = in.readLong();
		payload1 = in.readLong();
		key = new byte[in.readInt()];
		in.readFully(key);
	}

	public boolean isFree() {
		return free;
	}

	public byte getType() {
		return type;
	}

	public long getPayload0() {
		return payload0;
	}

	public long getPayload1() {
		return payload1;
	}

	public byte[] getKey() {
		return key;
	}

	public boolean isDirty() {
		return dirty;
	}
	
	/**
	 * ADT_MD5 returns a new 16-byte digest. ADT_NONE returns the same array it was given. Every
	 * other type, ADT_ZIP included, throws IllegalArgumentException.
	 */
	public static byte[] convertAddress(byte[] address, byte adtype){
		switch (adtype) {
		case ADT_MD5:
			MessageDigest md5 = sMD_MD5.get();
			if(md5 == null){
				try {
					 md5 = MessageDigest.getInstance("MD5");
					 sMD_MD5.set(md5);
				} catch (NoSuchAlgorithmException e) {				
					throw new RuntimeException("no MD5",e);
				}
				
			}
			address = md5.digest(address);
			// Leaves this thread's digest empty for its next call.
			md5.reset();
			
			break;
		case ADT_NONE:
			
			break;
		default:
			throw new IllegalArgumentException("type is unkown " + adtype);
		}
		return address;
	}

	@Override
	public String toString() {
		return "DATEntry [free=" + free + ", type=" + type + ", payload0="
				+ payload0 + ", payload1=" + payload1 + ", key="
				+ Arrays.toString(key) + "]";
	}

	
}
