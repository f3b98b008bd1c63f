/*
 * Reads a string written by StoreStringWrite: a boolean flag that is true for null, otherwise a
 * writeUTF-encoded string with a two-byte length prefix.
 */
package de.brilaro.keyvalue.stages;

import de.brilaro.keyvalue.ICustomTransactionStage;
import de.brilaro.keyvalue.IReadContext;

import java.io.DataInputStream;

public class StoreStringRead implements
		ICustomTransactionStage<IReadContext, String> {

	@Override
	public String process(IReadContext data) throws Exception {
		DataInputStream in = new DataInputStream(data.getAsInputStream());
		try {
			boolean isNull = in.readBoolean();
			if (isNull) {
				return null;
			} else {
				return in.readUTF();
			}

		} finally {
			in.close();
		}
	}

}
