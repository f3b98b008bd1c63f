package de.brilaro.core.compression.wdy;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PushbackInputStream;
import java.io.RandomAccessFile;
import java.util.Iterator;

/**
 * Reads fixed layout entries, such as string indices or strings, from a file with random access or sequentially
 * from a stream.
 */
public class StringDeflater
{
	private RandomAccessFile mFile;

	public StringDeflater(RandomAccessFile file)
	{
		mFile = file;
	}

	/**
	 * index is a byte offset for seek, not an entry number. The method is synchronized because
	 * seek and read share the file pointer. Without reuse, a new entry is created through the
	 * no-argument constructor.
	 */
	public synchronized <E extends ReadableEntry> E read(int index, E reuse, Class<E> type)
			throws InstantiationException,
			IllegalAccessException, IOException
	{
		if (reuse == null) {
			reuse = type.newInstance();
		}
		mFile.seek(index);
		reuse.read(mFile);
		return reuse;
	}

	public static <E extends ReadableEntry> Iterator<E> iterator(final InputStream in, final Class<E> type,
			final boolean reuse)
			throws InstantiationException,
			IllegalAccessException
	{
		// With reuse, every next() returns the same instance overwritten with new data, so values
		// must be copied before the next call.
		final ReadableEntry obj = reuse ? type.newInstance() : null;
		return new Iterator<E>()
		{

			private PushbackInputStream peek = new PushbackInputStream(in);

			private DataInputStream input = new DataInputStream(peek);

			@Override
			public boolean hasNext()
			{
				try {
					// Iteration ends once the stream reaches its end.
					int b = peek.read();
					if (b < 0) {
						return false;
					}
					peek.unread(b);
					return true;
				}
				catch (IOException e) {
					throw new RuntimeException(e);
				}
			}

			@Override
			public E next()
			{
				try {
					ReadableEntry entry;
					if (obj == null) {
						entry = type.newInstance();
					}
					else {
						entry = obj;
					}
					entry.read(input);
					return (E) entry;
				}
				catch (Exception e) {
					// Iterator methods cannot throw checked exceptions, so read and instantiation
					// failures are wrapped in RuntimeException.
					throw new RuntimeException(e);
				}
			}

			@Override
			public void remove()
			{
				throw new RuntimeException("not supported");

			}
		};
	}

	/**
	 * An entry which can read itself from a stream or a random access file.
	 */
	public interface ReadableEntry
	{
		public void read(DataInputStream in) throws IOException;

		public void read(RandomAccessFile in) throws IOException;
	}

	/**
	 * An entry holding a single string value.
	 */
	public static class IndexedStringEntry implements ReadableEntry
	{
		private String value;

		/**
		 * Delivers the string value of this entry
		 *
		 * @return
		 */
		public String getValue()
		{
			return value;
		}

		@Override
		public final void read(DataInputStream in) throws IOException
		{
			// readUTF expects a two-byte length followed by modified UTF-8 bytes.
			value = in.readUTF();
		}

		@Override
		public final void read(RandomAccessFile in) throws IOException
		{
			value = in.readUTF();
		}
	}

	/**
	 * An entry holding three indices.
	 */
	public static class TripleIndexEntry implements ReadableEntry
	{

		private int index0;
		private int index1;
		private int index2;

		/**
		 * @return the first index
		 */
		public int getIndex0()
		{
			return index0;
		}

		/**
		 * @return the second index
		 */
		public int getIndex1()
		{
			return index1;
		}

		/**
		 * @return the third index
		 */
		public int getIndex2()
		{
			return index2;
		}

		@Override
		public final void read(DataInputStream in) throws IOException
		{
			// Entry layout: three big-endian ints, 12 bytes in total, in this order.
			index0 = in.readInt();
			index1 = in.readInt();
			index2 = in.readInt();
		}

		@Override
		public final void read(RandomAccessFile in) throws IOException
		{
			index0 = in.readInt();
			index1 = in.readInt();
			index2 = in.readInt();

		}
	}

	/**
	 * An entry which is only a single index.
	 */
	public static class SingleIndexEntry implements ReadableEntry
	{
		private int index;

		public int getIndex()
		{
			return index;
		}

		@Override
		public final void read(DataInputStream in) throws IOException
		{
			index = in.readInt();
		}

		@Override
		public final void read(RandomAccessFile in) throws IOException
		{
			index = in.readInt();
		}

	}
}
