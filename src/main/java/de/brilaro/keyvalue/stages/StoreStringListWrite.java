/*
 * Writes a nullable string list as a boolean null flag, the element count and each element through
 * writeUTF. For example, ["a"] becomes flag 00, count 00 00 00 01, length 00 01, then byte 61.
 */
package de.brilaro.keyvalue.stages;

import de.brilaro.keyvalue.ICustomTransactionStage;
import de.brilaro.keyvalue.IWriteContext;

import java.io.DataOutputStream;
import java.util.List;

public class StoreStringListWrite implements
		ICustomTransactionStage<IWriteContext, Void> {
	private List<String> mData;

	public StoreStringListWrite(List<String> data) {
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
				dos.writeInt(mData.size());
				for(int i=0;i<mData.size();i++){
					// writeUTF throws UTFDataFormatException for an element whose encoding exceeds
					// 65535 bytes.
					dos.writeUTF(mData.get(i));
				}
			}
			dos.flush();
		} finally {
			dos.close();
		}
		return null;
	}

}
