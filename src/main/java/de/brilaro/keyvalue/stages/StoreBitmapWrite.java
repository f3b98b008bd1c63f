/*
 * Writes a bitmap as a 12-byte header holding width, height and color space, followed by its
 * locked pixel bytes. A null bitmap writes nothing and does not prepare the context.
 */
package de.brilaro.keyvalue.stages;

import de.brilaro.graphics.IBitmap;
import de.brilaro.keyvalue.ICustomTransactionStage;
import de.brilaro.keyvalue.IWriteContext;

import java.nio.ByteBuffer;
import java.nio.IntBuffer;

public class StoreBitmapWrite implements
		ICustomTransactionStage<IWriteContext, Void> {
	private IBitmap mData;

	public StoreBitmapWrite(IBitmap data) {
		mData = data;
	}

	@Override
	public Void process(IWriteContext data) throws Exception {
		if (mData != null) {
			ByteBuffer buffer = mData.lockData();
			try {
				// Reserves room for the pixels plus the header; for example, 400 pixel bytes
				// reserve 412.
				data.prepare(buffer.capacity() + 3 * 4);

				ByteBuffer header = ByteBuffer.allocate(3 * 4);
				IntBuffer intView = header.asIntBuffer();
				intView.put(mData.getWidth());
				intView.put(mData.getHeight());
				intView.put(mData.getColorSpace());
				header.rewind();
				data.write(0, header, 0, header.capacity());

				data.write(header.capacity(), buffer, 0, buffer.capacity());

			} finally {
				// Released in finally so the bitmap is unlocked even when a write fails.
				mData.unlockData(buffer);
			}
		}
		return null;
	}

}
