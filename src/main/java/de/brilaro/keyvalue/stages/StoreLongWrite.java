/*
 * Stores one long as eight big-endian bytes through a DataOutputStream; for example, 1 becomes
 * seven zero bytes followed by 01. StoreLongRead reads it back.
 */
package de.brilaro.keyvalue.stages;

import de.brilaro.keyvalue.ICustomTransactionStage;
import de.brilaro.keyvalue.IWriteContext;

import java.io.DataOutputStream;

public class StoreLongWrite implements
		ICustomTransactionStage<IWriteContext, Void> {
	private long mData;

	public StoreLongWrite(long data) {
		mData = data;
	}

	@Override
	public Void process(IWriteContext data) throws Exception {
		DataOutputStream dos = new DataOutputStream(data.getAsOutputStream());
		try {
			dos.writeLong(mData);
			dos.flush();
		} finally {
			dos.close();
		}
		return null;
	}

}
