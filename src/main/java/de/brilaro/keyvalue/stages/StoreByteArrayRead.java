/*
 * Copies the whole stored record into a byte array sized by the context's reported size.
 */
package de.brilaro.keyvalue.stages;

import de.brilaro.keyvalue.ICustomTransactionStage;
import de.brilaro.keyvalue.IReadContext;

import java.io.InputStream;

public class StoreByteArrayRead implements
		ICustomTransactionStage<IReadContext, byte[]> {

	@Override
	public byte[] process(IReadContext data) throws Exception {
		int size = (int) data.getSize();
		byte[] tmp = new byte[size];
		InputStream in = data.getAsInputStream();
		try {
			int off = 0;
			// A single read may return fewer bytes than asked, so the loop repeats until size
			// bytes arrive. If the stream ends early, the remaining bytes stay zero.
			while (off < size) {
				int n = in.read(tmp, off, size - off);
				if (n < 0) {
					break;
				}
				off += n;
			}
		} finally {
			in.close();
		}
		return tmp;
	}

}
