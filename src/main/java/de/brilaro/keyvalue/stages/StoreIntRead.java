/*
 * Reads one big-endian 4-byte int, as written by StoreIntWrite, from the context's input stream
 * and closes it.
 */
package de.brilaro.keyvalue.stages;

import de.brilaro.keyvalue.ICustomTransactionStage;
import de.brilaro.keyvalue.IReadContext;

import java.io.DataInputStream;

public class StoreIntRead implements
		ICustomTransactionStage<IReadContext, Integer> {

	@Override
	public Integer process(IReadContext data) throws Exception {
		DataInputStream in = new DataInputStream(data.getAsInputStream());
		try {
			return in.readInt();
		} finally {
			in.close();
		}
	}

}
