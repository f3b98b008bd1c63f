/*
 * Writes any object with Java serialization, preceded by a boolean null flag so a null value
 * round-trips. StoreSerializableRead expects the flag first, then the object.
 */
package de.brilaro.keyvalue.stages;

import de.brilaro.keyvalue.ICustomTransactionStage;
import de.brilaro.keyvalue.IWriteContext;

import java.io.BufferedOutputStream;
import java.io.ObjectOutputStream;

public class StoreSerializableWrite implements
		ICustomTransactionStage<IWriteContext, Void> {
	private Object mData;

	public StoreSerializableWrite(Object data) {
		mData = data;
	}

	@Override
	public Void process(IWriteContext data) throws Exception {
		BufferedOutputStream bout = new BufferedOutputStream(
				data.getAsOutputStream());
		ObjectOutputStream out = new ObjectOutputStream(bout);
		try {
			// A null value stores only the flag true, and writeObject is skipped.
			if (mData == null) {
				out.writeBoolean(true);
			} else {
				out.writeBoolean(false);
				out.writeObject(mData);
			}
			// The object stream is flushed first, then the buffered stream, so every byte reaches
			// the context stream.
			out.flush();
			bout.flush();
		} finally {
			out.close();
		}
		return null;
	}

}
