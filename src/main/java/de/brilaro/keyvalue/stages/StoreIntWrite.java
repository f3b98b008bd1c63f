/*
 * Stores one int as four big-endian bytes through a DataOutputStream; for example, 258 becomes 00
 * 00 01 02. StoreIntRead reads it back.
 */
package de.brilaro.keyvalue.stages;

import de.brilaro.keyvalue.ICustomTransactionStage;
import de.brilaro.keyvalue.IWriteContext;

import java.io.DataOutputStream;

public class StoreIntWrite implements
		ICustomTransactionStage<IWriteContext, Void> {
	private int mData;

	public StoreIntWrite(int data) {
		mData = data;
	}

	@Override
	public Void process(IWriteContext data) throws Exception {
		DataOutputStream dos = new DataOutputStream(data.getAsOutputStream());
		try {
			dos.writeInt(mData);
			dos.flush();
		} finally {
			dos.close();
		}
		return null;
	}

}
