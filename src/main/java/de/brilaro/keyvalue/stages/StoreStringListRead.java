/*
 * Rebuilds a string list written by StoreStringListWrite: a boolean null flag, an int count, then
 * that many writeUTF-encoded strings. A true flag returns null instead of a list.
 */
package de.brilaro.keyvalue.stages;

import de.brilaro.keyvalue.ICustomTransactionStage;
import de.brilaro.keyvalue.IReadContext;

import java.io.DataInputStream;
import java.util.ArrayList;
import java.util.List;

public class StoreStringListRead implements
		ICustomTransactionStage<IReadContext, List<String>> {

	@Override
	public List<String> process(IReadContext data) throws Exception {
		DataInputStream in = new DataInputStream(data.getAsInputStream());
		try {
			boolean isNull = in.readBoolean();
			if (isNull) {
				return null;
			} else {
				int len = in.readInt();
				// The list is pre-sized to the stored count, and elements are read in stored
				// order.
				List<String> res = new ArrayList<String>(len);
				for (int i = 0; i < len; i++) {
					String s = in.readUTF();
					res.add(s);
				}
				return res;
			}

		} finally {
			in.close();
		}
	}

}
