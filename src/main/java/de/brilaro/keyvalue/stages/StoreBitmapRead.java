/*
 * Rebuilds a bitmap from a stored record laid out as a 12-byte header of three ints (width,
 * height, color space) followed by raw pixel bytes, the layout StoreBitmapWrite produces. An empty
 * record yields null. Otherwise the bitmap is borrowed from the pool when one was given, or
 * created by the platform bitmap factory, and then filled with the stored pixels.
 */
package de.brilaro.keyvalue.stages;

import de.brilaro.core.pool.KeyedObjectPool;
import de.brilaro.graphics.BitmapFactoryFactory;
import de.brilaro.graphics.IBitmap;
import de.brilaro.keyvalue.ICustomTransactionStage;
import de.brilaro.keyvalue.IReadContext;
import de.brilaro.keyvalue.KBitmap;

import java.nio.ByteBuffer;
import java.nio.IntBuffer;

public class StoreBitmapRead<Key> implements
		ICustomTransactionStage<IReadContext, IBitmap> {
	private KeyedObjectPool<Key, IBitmap> mObjectPool;

	public StoreBitmapRead(KeyedObjectPool<Key, IBitmap> objectPool) {
		mObjectPool = objectPool;
	}

	@Override
	public IBitmap process(IReadContext data) throws Exception {
		IBitmap bmp;
		if (data.getSize() == 0) {
			bmp = null;
		} else {
			// read meta data and create bitmap
			ByteBuffer header = ByteBuffer.allocateDirect(4 * 3);
			data.read(0, header, 0, header.capacity());
			// The int view starts at the buffer's current position, so rewinding makes it read the
			// three ints from offset 0.
			header.rewind();
			IntBuffer intView = header.asIntBuffer();
			int width = intView.get();
			int height = intView.get();
			int colorSpace = intView.get();

			Key newKey = null;
			newKey = (Key) new KBitmap(width, height, colorSpace);

			if (mObjectPool == null) {
				bmp = BitmapFactoryFactory
						.getInstance()
						.getBitmapFactory()
						.create(width, height, colorSpace, IBitmap.DS_PLATFORM_IMAGE);
			} else {
				// The pool key carries the header's width, height and color space.
				bmp = mObjectPool.borrowObject(newKey);
			}

			ByteBuffer bitmapData = bmp.lockData();
			try {
				// Pixels start right after the 12-byte header, and the byte count read is the
				// locked buffer's capacity.
				data.read(header.capacity(), bitmapData, 0,
						bitmapData.capacity());
			} finally {
				// Unlocking in finally keeps the bitmap from staying locked if the read throws.
				bmp.unlockData(bitmapData);
			}

		}
		return bmp;
	}

}
