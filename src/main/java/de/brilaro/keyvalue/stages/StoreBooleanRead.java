/*
 * Reads back one boolean written by StoreBooleanWrite, stored as a single byte where any nonzero
 * value means true, then closes the stream.
 */
package de.brilaro.keyvalue.stages;

import de.brilaro.keyvalue.ICustomTransactionStage;
import de.brilaro.keyvalue.IReadContext;

import java.io.DataInputStream;

public class StoreBooleanRead implements
		ICustomTransactionStage<IReadContext, Boolean> {

	@Override
	public Boolean process(IReadContext data) throws Exception {
		DataInputStream in = new DataInputStream(data.getAsInputStream());
		try {
			return in.readBoolean();
		} finally {
			in.close();
		}
	}

}
