/*
 * Stores a nullable string as a boolean null flag, followed for non-null values by writeUTF's
 * two-byte length and modified UTF-8 bytes. For example, "hi" becomes 00 00 02 68 69.
 */
package de.brilaro.keyvalue.stages;

import de.brilaro.keyvalue.ICustomTransactionStage;
import de.brilaro.keyvalue.IWriteContext;

import java.io.DataOutputStream;

public class StoreStringWrite implements
		ICustomTransactionStage<IWriteContext, Void> {
	private String mData;

	public StoreStringWrite(String data) {
		mData = data;
	}

	@Override
	public Void process(IWriteContext data) throws Exception {
		DataOutputStream dos = new DataOutputStream(data.getAsOutputStream());
		try {
			if(mData == null){
				dos.writeBoolean(true);
			}else{
				dos.writeBoolean(false);
				dos.writeUTF(mData);
			}
			dos.flush();
		} finally {
			dos.close();
		}
		return null;
	}

}
