/*
 * Binds Serializable values to a keyspace through the serializable read and write stages.
 * Constructors pass straight through to the base class.
 */
package de.brilaro.keyvalue.internal;

import de.brilaro.core.concurrent.ListeningExecutorService;
import de.brilaro.core.pool.KeyedObjectPool;
import de.brilaro.keyvalue.ICustomTransactionStage;
import de.brilaro.keyvalue.IKey;
import de.brilaro.keyvalue.IKeyspace;
import de.brilaro.keyvalue.IReadContext;
import de.brilaro.keyvalue.IWriteContext;
import de.brilaro.keyvalue.stages.StoreSerializableRead;
import de.brilaro.keyvalue.stages.StoreSerializableWrite;

import java.io.Serializable;

public class TypedKeyspaceSerializable<Type extends Serializable> extends AbsTypedKeyspace<IKey, Type> {

  public TypedKeyspaceSerializable(IKeyspace keyspace) {
    super(keyspace);
  }

  public TypedKeyspaceSerializable(String name, IKeyspace keyspace) {
    super(name, keyspace);
  }

  public TypedKeyspaceSerializable(IKeyspace mKeyspace, ListeningExecutorService mThreadsRead,
                                   ListeningExecutorService mThreadsWrite) {
    super(mKeyspace, mThreadsRead, mThreadsWrite);
  }

  @Override
  protected ICustomTransactionStage<IReadContext, Type> createReadStage(IKey key, KeyedObjectPool<IKey, Type> objectPool) {
    return new StoreSerializableRead<>();
  }

  @Override
  protected ICustomTransactionStage<IWriteContext, Void> createWriteStage(IKey key, Type data) {
    return new StoreSerializableWrite(data);
  }

  @Override
  protected Type prepareDefaultValue(IKey key, Type data, KeyedObjectPool<IKey, Type> objectPool) throws Throwable {
    return data;
  }
}
