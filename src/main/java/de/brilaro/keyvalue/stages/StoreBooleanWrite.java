/*
 * Stores one boolean as a single byte, 1 for true and 0 for false, through a DataOutputStream over
 * the context's output stream. StoreBooleanRead reads it back.
 */
package de.brilaro.keyvalue.stages;

import de.brilaro.keyvalue.ICustomTransactionStage;
import de.brilaro.keyvalue.IWriteContext;

import java.io.DataOutputStream;

public class StoreBooleanWrite implements
		ICustomTransactionStage<IWriteContext, Void> {
	private boolean mData;
	
	public StoreBooleanWrite(boolean data){
		mData = data;
	}

	@Override
	public Void process(IWriteContext data) throws Exception {
		DataOutputStream dos = new DataOutputStream(data.getAsOutputStream());
		try {
			dos.writeBoolean(mData);
			dos.flush();
		} finally {
			dos.close();
		}
		return null;
	}

}
