/*
 * Read stage that turns a stored record back into a Bitmap. The record is a 12-byte header of
 * width, height and type ints, followed by raw pixel bytes that are copied straight into the
 * bitmap's locked buffer. An empty record yields null.
 */
package de.brilaro.android.bitmap.kv;

import android.graphics.Bitmap;

import de.brilaro.android.bitmap.WDYBitmapBuffer;
import de.brilaro.core.pool.KeyedObjectPool;
import de.brilaro.graphics.IBitmap;
import de.brilaro.keyvalue.ICustomTransactionStage;
import de.brilaro.keyvalue.IReadContext;

import java.nio.ByteBuffer;
import java.nio.IntBuffer;

@Deprecated
public class StoreBitmapRead implements ICustomTransactionStage<IReadContext, Bitmap> {

    private KeyedObjectPool<KBitmap,Bitmap> mObjectPool;

    public StoreBitmapRead(KeyedObjectPool<KBitmap,Bitmap> objectPool) {
        super();
        mObjectPool = objectPool;
    }

    @Override
    public Bitmap process(IReadContext data) throws Exception {
        // get the data
        Bitmap bmp;
        if (data.getSize() == 0) {
            bmp = null;
        } else {
            // Uses the default big-endian order, which matches the header that StoreBitmapWrite
            // writes.
            ByteBuffer header = ByteBuffer.allocateDirect(3 * 4);
            data.read(0, header, 0, header.capacity());
            header.rewind();
            IntBuffer intView = header.asIntBuffer();
            int w = intView.get();
            int h = intView.get();
            int type = intView.get();

            KBitmap newKey = new KBitmap(w, h, type);
            // Without a pool a fresh bitmap is allocated. With a pool, a bitmap matching the
            // header's key is borrowed and then overwritten below.
            if(mObjectPool == null) {
                bmp = Bitmap.createBitmap(w, h, newKey.getConfig());
            } else {
                bmp = mObjectPool.borrowObject(newKey);
            }


            IBitmap ibmp = WDYBitmapBuffer.createBitmapBuffer(bmp);
            ByteBuffer buffer = ibmp.lockData();
            try {
                // Reads exactly the target buffer's capacity starting after the header, so the
                // stored pixel block must be at least that long.
                data.read(header.capacity(), buffer, 0, buffer.capacity());
            } finally {
                ibmp.unlockData(buffer);
            }
        }

        return bmp;
    }
}
