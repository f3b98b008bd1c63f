/*
 * Write stage that serialises a Bitmap as a 12-byte header of width, height and type, followed by
 * its raw pixel bytes, which is the layout StoreBitmapRead expects. A null bitmap writes nothing.
 */
package de.brilaro.android.bitmap.kv;

import android.graphics.Bitmap;

import de.brilaro.android.bitmap.WDYBitmapBuffer;
import de.brilaro.graphics.IBitmap;
import de.brilaro.keyvalue.ICustomTransactionStage;
import de.brilaro.keyvalue.IWriteContext;

import java.nio.ByteBuffer;
import java.nio.IntBuffer;

@Deprecated
public class StoreBitmapWrite implements ICustomTransactionStage<IWriteContext, Void> {

    private Bitmap mData;

    public StoreBitmapWrite(Bitmap data) {
        super();
        this.mData = data;
    }

    @Override
    public Void process(IWriteContext data) throws Exception {
        if (mData != null) {
            IBitmap ibmp = WDYBitmapBuffer.createBitmapBuffer(mData);
            ByteBuffer buffer = ibmp.lockData();
            try {
                // Reserves room for the header plus the pixel bytes before any write, so a
                // 65536-byte pixel buffer gives 65548.
                data.prepare(buffer.capacity() + 3 * 4);
                KBitmap k = new KBitmap(mData);
                // header: width, height, type
                ByteBuffer header = ByteBuffer.allocate(3 * 4);
                IntBuffer intView = header.asIntBuffer();
                intView.put(mData.getWidth());
                intView.put(mData.getHeight());
                intView.put(k.getType());
                header.rewind();
                data.write(0, header, 0, header.capacity());
                // The pixels go after the header while the buffer is still locked, and unlockData
                // runs in finally even if a write fails.
                data.write(header.capacity(), buffer, 0, buffer.capacity());
            } finally {
                ibmp.unlockData(buffer);
            }
        }
        return null;
    }
}
