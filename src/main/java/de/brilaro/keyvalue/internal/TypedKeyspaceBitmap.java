/*
 * Binds bitmap values to a keyspace by filling in the base class's hooks: the read stage gets the
 * object pool, the write stage gets the bitmap, and the default-value step copies the given
 * bitmap. Constructors pass straight through.
 */
package de.brilaro.keyvalue.internal;

import de.brilaro.core.concurrent.ListeningExecutorService;
import de.brilaro.core.pool.KeyedObjectPool;
import de.brilaro.graphics.BitmapFactoryFactory;
import de.brilaro.graphics.IBitmap;
import de.brilaro.keyvalue.ICustomTransactionStage;
import de.brilaro.keyvalue.IKeyspace;
import de.brilaro.keyvalue.IReadContext;
import de.brilaro.keyvalue.IWriteContext;
import de.brilaro.keyvalue.KBitmap;
import de.brilaro.keyvalue.stages.StoreBitmapRead;
import de.brilaro.keyvalue.stages.StoreBitmapWrite;

public class TypedKeyspaceBitmap<Key extends KBitmap> extends AbsTypedKeyspace<Key, IBitmap> {

  public TypedKeyspaceBitmap(IKeyspace keyspace) {
    super(keyspace);
  }

  public TypedKeyspaceBitmap(String name, IKeyspace keyspace) {
    super(name, keyspace);
  }

  public TypedKeyspaceBitmap(IKeyspace mKeyspace, ListeningExecutorService mThreadsRead,
                             ListeningExecutorService mThreadsWrite) {
    super(mKeyspace, mThreadsRead, mThreadsWrite);
  }

  @Override
  protected ICustomTransactionStage<IReadContext, IBitmap> createReadStage(final Key key, final KeyedObjectPool<Key, IBitmap> objectPool) {
    return new StoreBitmapRead<>(objectPool);
  }

  @Override
  protected ICustomTransactionStage<IWriteContext, Void> createWriteStage(Key key, IBitmap data) {
    return new StoreBitmapWrite(data);
  }

  @Override
  protected IBitmap prepareDefaultValue(Key key, IBitmap bmp, KeyedObjectPool<Key, IBitmap> objectPool) throws Throwable {
    if (bmp == null)
      return null;

    if (objectPool == null)
      return BitmapFactoryFactory.getInstance().getBitmapFactory().copy(bmp);

    IBitmap dst = objectPool.borrowObject(key);
    BitmapFactoryFactory.getInstance().getBitmapFactory().copy(bmp, dst);
    return dst;
  }
}
