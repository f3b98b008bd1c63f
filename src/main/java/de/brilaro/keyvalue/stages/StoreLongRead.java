/*
 * Reads one big-endian 8-byte long, as written by StoreLongWrite, from the context's input stream
 * and closes it.
 */
package de.brilaro.keyvalue.stages;

import de.brilaro.keyvalue.ICustomTransactionStage;
import de.brilaro.keyvalue.IReadContext;

import java.io.DataInputStream;

public class StoreLongRead implements
		ICustomTransactionStage<IReadContext, Long> {

	@Override
	public Long process(IReadContext data) throws Exception {
		DataInputStream in = new DataInputStream(data.getAsInputStream());
		try {
			return in.readLong();
		} finally {
			in.close();
		}
	}

}
