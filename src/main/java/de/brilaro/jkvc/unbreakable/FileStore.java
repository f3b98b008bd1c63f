/*
 * Reads named binary fields from a DataInput, where each record is a UTF name, an int length and
 * then that many bytes. The subclasses run the base parse first and then turn the bytes into a
 * long through Bits or into a String.
 */
package de.brilaro.jkvc.unbreakable;

import de.brilaro.core.lang.Bits;

import java.io.DataInput;
import java.io.File;
import java.io.IOException;

public class FileStore {
	private File mBaseDir;
	
	static class LongDataField extends DataField{
		private long value;
		@Override
		public void parse(DataInput in) throws IOException{
			super.parse(in);
			value = Bits.readLong(data, 0);
		}
	}
	static class StringDataField extends DataField{
		private String value;
		@Override
		public void parse(DataInput in) throws IOException{
			super.parse(in);
			// All bytes are decoded as UTF-8, so a length of 0 gives an empty string.
			value = new String(data,"UTF-8");
		}
	}
	
	private static class DataField{
		byte[] data;
		String name;
		public void parse(DataInput in) throws IOException{
			name = in.readUTF();
			// A negative length makes the array allocation throw, and a short input makes
			// readFully throw EOFException.
			int length = in.readInt();
			data = new byte[length];
			in.readFully(data);
		}
	}

}
