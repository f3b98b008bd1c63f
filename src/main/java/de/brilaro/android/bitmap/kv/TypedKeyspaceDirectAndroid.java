/*
 * Adds Bitmap put and get to a direct keyspace by passing the StoreBitmapWrite and StoreBitmapRead
 * stages to putX and getX. A null pool makes reads allocate new bitmaps.
 */
package de.brilaro.android.bitmap.kv;

import android.graphics.Bitmap;

import de.brilaro.core.pool.KeyedObjectPool;
import de.brilaro.keyvalue.IKey;
import de.brilaro.keyvalue.IKeyspace;
import de.brilaro.keyvalue.keyspaces.TypedKeyspaceDirect;

@Deprecated
public class TypedKeyspaceDirectAndroid extends TypedKeyspaceDirect {


    public TypedKeyspaceDirectAndroid(IKeyspace delegate) {
        super(delegate);
    }

    public void putBitmapAndroid(IKey key, Bitmap data) {
        putX(key, new StoreBitmapWrite(data));
    }

    public Bitmap getBitmapAndroid(IKey key,Bitmap defaultValue, KeyedObjectPool<KBitmap,Bitmap> pool) {
        return getX(key,defaultValue,new StoreBitmapRead(pool));
    }
}
