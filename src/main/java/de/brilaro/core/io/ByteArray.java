/*
 * Exposes a window of a byte array, defined by an offset and a length, without copying the array
 * when wrapping it. Single bytes are read relative to the window start, while the bulk get methods
 * copy only the window out.
 */
package de.brilaro.core.io;

import java.util.Arrays;

/**
 * A convenient way to reuse existing byte arrays.
 * <p>
 * Remember: this class represents a byte array and should be immutable.
 * 
 * Package: de.brilaro.core.io
 */
public final class ByteArray
{
	private final byte[] array;
	private final int offset;
	private final int length;
	
	public static ByteArray wrap(byte[] data)
	{
		// The window covers the whole array; a null data array throws NullPointerException when
		// its length is read.
		return new ByteArray(data, 0, data.length);
	}
	
	private ByteArray(byte[] array, int offset, int length)
	{
		this.array = array;
		this.offset = offset;
		this.length = length;
	}
	
	public int length()
	{
		return length;
	}
	
	public byte get(int pos)
	{
		// pos is relative to the window start, so with offset 4, pos 2 reads array[6].
		return array[offset+pos];
	}
	
	public byte[] get()
	{
		byte[] data = new byte[length];
		System.arraycopy(array, offset, data, 0, length);
		return data;
	}
	
	public void get(byte[] other)
	{
		// other must hold at least length bytes, or System.arraycopy throws
		// IndexOutOfBoundsException.
		System.arraycopy(array, offset, other, 0, length);
	}

	@Override
	public int hashCode()
	{
		final int prime = 31;
		int result = 1;
		result = prime * result + hashCode(array,offset,length);
		result = prime * result + length;
		result = prime * result + offset;
		return result;
	}

	/**
	 * Uses the same 31-based recurrence as Arrays.hashCode, but only over indices offset to
	 * offset+length-1. A null array hashes to 0.
	 */
	public static int hashCode(byte[] array, int offset, int length)
	{
		int result; 
		if(array == null)
		{
			result = 0;
		}
		else
		{
			result = 1;
			int s = offset + length;
			for(int i = offset; i < s;i++)
			{
				result = 31 * result + (int)array[i];
			}
		}
		
		return result;
	}

	@Override
	public boolean equals(Object obj)
	{
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		ByteArray other = (ByteArray) obj;
		if (length != other.length)
			return false;
		if (offset != other.offset)
			return false;
		if (!Arrays.equals(array, other.array))
			return false;
		return true;
	}
	
	
}
