/*
 * Binds bitmap storage to the generic typed keyspace. Reads use StoreBitmapRead with the pool
 * handed in, writes use StoreBitmapWrite, and neither stage looks at the key. prepareDefaultValue
 * copies a caller-supplied default into a fresh or pooled bitmap instead of handing back the
 * default itself.
 */
package de.brilaro.android.bitmap.kv;

import android.graphics.Bitmap;

import de.brilaro.android.bitmap.WDYBitmapBuffer;
import de.brilaro.core.concurrent.ListeningExecutorService;
import de.brilaro.core.pool.KeyedObjectPool;
import de.brilaro.graphics.BitmapFactoryFactory;
import de.brilaro.graphics.IBitmap;
import de.brilaro.keyvalue.ICustomTransactionStage;
import de.brilaro.keyvalue.IKeyspace;
import de.brilaro.keyvalue.IReadContext;
import de.brilaro.keyvalue.IWriteContext;
import de.brilaro.keyvalue.internal.AbsTypedKeyspace;

@Deprecated
public class TypedKeyspaceBitmap extends AbsTypedKeyspace<KBitmap, Bitmap> {

    public TypedKeyspaceBitmap(IKeyspace mKeyspace, ListeningExecutorService mThreadsRead,
                               ListeningExecutorService mThreadsWrite) {
        super(mKeyspace, mThreadsRead, mThreadsWrite);
    }

    public TypedKeyspaceBitmap(IKeyspace keyspace) {
        super(keyspace);
    }

    public TypedKeyspaceBitmap(String name, IKeyspace keyspace) {
        super(name, keyspace);
    }

    @Override
    protected ICustomTransactionStage<IReadContext, Bitmap> createReadStage(KBitmap key, KeyedObjectPool<KBitmap,Bitmap> objectPool) {
        return new StoreBitmapRead(objectPool);
    }

    @Override
    protected ICustomTransactionStage<IWriteContext, Void> createWriteStage(KBitmap key, Bitmap data) {
        return new StoreBitmapWrite(data);
    }

    @Override
    protected Bitmap prepareDefaultValue(KBitmap key, Bitmap defaultValue, KeyedObjectPool<KBitmap,Bitmap> objectPool) throws Throwable {
        Bitmap bmp;
        // A null default stays null, and no pool object is borrowed.
        if (defaultValue == null) {
            bmp = null;
        } else {
            if(objectPool == null) {
                // Without a pool, Bitmap.copy makes a mutable bitmap in the same config.
                bmp = defaultValue.copy(defaultValue.getConfig(), true); // we return a copy, what else?
            } else {

                /** MANUELLER SICHERER KOPIERVORGANG */

                bmp = objectPool.borrowObject(key);

                IBitmap src = WDYBitmapBuffer.createBitmapBuffer(defaultValue);
                IBitmap dst = WDYBitmapBuffer.createBitmapBuffer(bmp);
                BitmapFactoryFactory.getInstance().getBitmapFactory().copy(src, dst);
            }
        }

        return bmp;
    }

}
